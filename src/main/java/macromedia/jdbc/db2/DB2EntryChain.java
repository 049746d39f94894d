package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import macromedia.db2util.LobValue;
import macromedia.jdbc.db2base.BaseLobEntry;

/** A BLOB value of a result row, linked to the LOB values fetched after it. */
public class DB2EntryChain extends BaseLobEntry implements CacheChainNode<DB2EntryChain> {

    private final LobValue value;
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
}
