package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.db2util.BinaryBuffer;
import macromedia.db2util.LobValue;
import macromedia.jdbc.db2.DB2EntryChain;
import macromedia.jdbc.db2.drda.DrdaCachedCursor;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * The value of a BLOB column: the bytes in line, or the 8-byte locator (or EXTDTA that follows the
 * row) through which they are fetched.
 */
public class BlobValue extends LobValue {

    private byte flag;
    private long lobLength;
    private byte[] cachedBytes;
    private DrdaCachedCursor cursor;
    private boolean pendingData;
    private boolean streamed = true;

    public BlobValue(DB2ConnectionBase context, DrdaConnection session) {
        // Starts empty; the row's length, locator or data sets it later.
        super(context, 0);
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public void setLength(long length) {
        lobLength = length;
    }

    @Override
    public long getLobLength() {
        return lobLength;
    }

    public byte[] allocateBytes(int length) {
        return new byte[length];
    }

    public void setBytes(byte[] bytes) {
        setValueBytes(bytes);
    }

    /** Bytes set (a parameter's, or a row's data once read) give the value its length. */
    @Override
    public void setValueBytes(byte[] bytes) {
        super.setValueBytes(bytes);
        // Keeps lobLength in step with the bytes, so getLength of a parameter or of a row already
        // read matches the data.
        lobLength = bytes.length;
    }

    @Override
    public void setPending(boolean pending) {
        super.setPending(pending);
        // A local copy is kept as well, because needsFetch reads it.
        pendingData = pending;
    }

    public byte[] getCachedBytes() {
        return cachedBytes;
    }

    /** The locator of the value. */
    public void setCachedBytes(byte[] bytes) {
        cachedBytes = bytes;
        setParamBytes(bytes);
    }

    public void setCursor(DrdaCachedCursor cursor) {
        this.cursor = cursor;
    }

    public void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }

    /** The data is not here yet: it follows the row (streamed) or waits behind a locator. */
    public boolean needsFetch() {
        // A pending value needs a fetch when its data follows the row (the default) or a cursor
        // holds its locator; with streaming off and no cursor it is never fetched.
        return pendingData && (streamed || cursor != null);
    }

    /** While the data is awaited, the length the row announced. */
    @Override
    public int getLength() {
        // Until the data comes, the length is the one the row announced, not that of the bytes
        // held.
        return needsFetch() ? (int) lobLength : super.getLength();
    }

    /** The EXTDTA of the value: its bytes. */
    @Override
    public void setBinaryBuffer(BinaryBuffer buffer) {
        super.setBinaryBuffer(buffer);
        // setValueBytes sets lobLength from the new bytes before pending is cleared, so getLength
        // reports the real data from then on.
        setValueBytes(buffer.toByteArray());
        setPending(false);
    }

    /** The value as a Blob: a chain over the bytes of this row. */
    @Override
    public Object getObject() throws SQLException {
        if (isNull()) {
            return null;
        }
        LobValue held = new LobValue();
        // The buffer is passed as is when its size equals the length; otherwise a trimmed copy is
        // passed, so a 16-byte buffer holding 10 bytes gives a 10-byte copy.
        held.setValueBytes(data.length == getLength() ? data : java.util.Arrays.copyOf(data, getLength()));
        return new DB2EntryChain(held);
    }

    /** The bytes as byte[] or an InputStream, the Blob as Object; no other conversion is supported. */
    @Override
    public Object getObject(Class<?> type) throws SQLException {
        if (isNull()) {
            return null;
        }
        if (type == byte[].class || type == java.io.InputStream.class) {
            // Each call makes a fresh copy, so changes to the returned array never reach the held
            // bytes.
            byte[] bytes = java.util.Arrays.copyOf(data, getLength());
            return type == byte[].class ? bytes : new java.io.ByteArrayInputStream(bytes);
        }
        if (type != Object.class) {
            // Any class other than byte[], InputStream or Object fails with the column type's
            // error.
            throw column.columnType.createUnsupportedError();
        }
        return getObject();
    }
}
