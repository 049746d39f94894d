/*
 * Presents one LOB value as a read-only Blob and links such entries into a singly linked chain
 * through parent, where attach adds each new entry at the tail. writeTo and readFrom store and
 * restore a value as a long byte count followed by the bytes, which lets an entry be rebuilt from
 * a file. Reads use JDBC's 1-based positions, and any attempt to change the value throws
 * SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import macromedia.db2util.LobValue;
import macromedia.jdbc.base.ImplBlob;
import macromedia.jdbc.db2base.BaseLobEntry;

/**
 * A BLOB value of a result row, linked to the LOB values fetched after it; the front end's
 * java.sql.Blob reads it.
 */
public class DB2EntryChain extends BaseLobEntry implements CacheChainNode<DB2EntryChain>, ImplBlob {

    private final LobValue value;
    /**
     * The next entry in the chain; null marks the tail.
     */
    private DB2EntryChain parent;

    public DB2EntryChain(LobValue value) {
        this.value = value;
    }

    public DB2EntryChain unwrap() {
        return this;
    }

    public CacheChainNode<DB2EntryChain> getNode() {
        return this;
    }

    public DB2EntryChain getParent() {
        return parent;
    }

    public void attach(Object node) {
        // Walks from this entry to the tail, so the links already in place are kept and the new
        // node goes last.
        DB2EntryChain last = this;
        while (last.parent != null) {
            last = last.parent;
        }
        last.parent = (DB2EntryChain) node;
    }

    /** The bytes are all held once the value is no longer waiting for its data. */
    public boolean isLoaded() {
        return !value.isStreaming();
    }

    public void ensureLoaded() throws SQLException {
        if (!isLoaded()) {
            throw new SQLException("The LOB data has not been read", "HY000");
        }
    }

    /** Writes the byte count and the bytes; readFrom reads this layout back. */
    public void writeTo(RandomAccessFile file) throws SQLException {
        try {
            // Reads the whole value into one array before writing it.
            byte[] bytes = new byte[(int) value.getLength()];
            value.readBytes(0, bytes, 0, bytes.length);
            file.writeLong(bytes.length);
            file.write(bytes);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public static BaseLobEntry readFrom(RandomAccessFile file, DB2ImplConnection connection) throws IOException {
        byte[] bytes = new byte[(int) file.readLong()];
        file.readFully(bytes);
        LobValue value = new LobValue();
        value.setValueBytes(bytes);
        return new DB2EntryChain(value);
    }

    @Override
    public long length() {
        return value.getLength();
    }

    @Override
    public byte[] getBytes(long pos, int length) {
        // Clamps the count to the bytes left from pos, or 0 past the end; e.g. length 10, pos 8,
        // length 5 gives min(5, 3) = 3 bytes read from offset 7.
        byte[] bytes = new byte[(int) Math.max(0, Math.min(length, value.getLength() - pos + 1))];
        value.readBytes(pos - 1, bytes, 0, bytes.length);
        return bytes;
    }

    @Override
    public long position(byte[] pattern, long start) {
        byte[] bytes = getBytes(1, value.getLength());
        // Scans from the 1-based start and returns the 1-based match, e.g. a match at index 2
        // returns 3, or -1 when there is no match.
        for (int i = (int) start - 1; i + pattern.length <= bytes.length; i++) {
            if (java.util.Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("Blob.setBytes");
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("Blob.truncate");
    }
}
