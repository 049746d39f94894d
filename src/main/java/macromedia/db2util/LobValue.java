/*
 * Keeps a binary LOB as a byte array plus a length: readBytes copies by 0-based position, readTo
 * hands out successive pieces from readPosition, and readChars rejects character reads with an
 * SQLException.
 */
package macromedia.db2util;

import java.sql.SQLException;

import macromedia.jdbc.db2.data.DataStream;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.DrdaNullableValue;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/** A LOB value held in memory: its bytes, read and sent by position. */
public class LobValue extends DataValue implements DataStream, DrdaNullableValue {

    protected byte[] data = new byte[0];
    private int length;
    private int readPosition;

    public LobValue() {
        this(0);
    }

    public LobValue(int chunkSize) {
        this(null, chunkSize);
    }

    protected LobValue(DB2ConnectionBase context, int chunkSize) {
        super(context);
        // Preallocates chunkSize bytes, but length stays 0 until setValueBytes sets it.
        data = new byte[chunkSize];
    }

    public long getLobLength() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public int getLength(ValueConverter converter) throws SQLException {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void setValueBytes(byte[] bytes) {
        // Keeps the given array itself, not a copy, and rewinds readTo to the start.
        data = bytes;
        length = bytes.length;
        readPosition = 0;
    }

    public int readBytes(long position, byte[] target, int offset, int count) {
        // At or past the end this returns -1; otherwise at most count bytes, e.g. length 10,
        // position 8, count 5 gives 2.
        if (position >= length) {
            return -1;
        }
        int n = (int) Math.min(count, length - position);
        System.arraycopy(data, (int) position, target, offset, n);
        return n;
    }

    public int readChars(long position, char[] target, int offset, int count) throws SQLException {
        throw new SQLException("Binary data has no characters", "HY000");
    }

    public int readTo(ChunkSink sink, byte[] target, int offset, int room, boolean first) throws UtilException {
        if (first) {
            readPosition = 0;
        }
        int n = readBytes(readPosition, target, offset, room);
        // Math.max keeps readPosition from moving back when readBytes returns -1.
        readPosition += Math.max(n, 0);
        return n;
    }
}
