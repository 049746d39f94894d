package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.ByteStore;
import macromedia.db2util.CharacterConverter;
import macromedia.db2util.UtilException;

/**
 * The reader of replies whose numbers come in the server's byte order (SQLCA, SQLDA, rows), as
 * named by the reply's TYPDEFNAM: big-endian when nativeEncoding is set, little-endian otherwise.
 */
public class DrdaStatementReply extends DrdaReader {

    public boolean nativeEncoding = true;
    /** The section the replies read by this reader are for. */
    public int section;

    public DrdaStatementReply(CharacterConverter converter, DrdaConnection connection) {
        super(converter, connection);
    }

    /** A reader of the first length bytes of store, replies kept earlier. */
    public DrdaStatementReply(ByteStore store, int length, CharacterConverter converter, DrdaConnection connection) throws UtilException {
        super(store, length, converter, connection);
    }

    @Override
    public int readIntValue() throws UtilException, SQLException {
        int value = readInt();
        // readInt takes the bytes big-endian, and reversing gives the little-endian value, so
        // bytes 01 00 00 00 read as 1 rather than 16777216.
        return nativeEncoding ? value : Integer.reverseBytes(value);
    }

    @Override
    public short readShortValue() throws UtilException, SQLException {
        short value = readShort();
        return nativeEncoding ? value : Short.reverseBytes(value);
    }

    @Override
    public int readIntBits() throws UtilException, SQLException {
        // Bit patterns follow the same byte order as plain ints.
        return readIntValue();
    }

    @Override
    public long readLongBits() throws UtilException, SQLException {
        long value = readLong();
        return nativeEncoding ? value : Long.reverseBytes(value);
    }

    /** The replies left unread may be cached, so that another request can go first. */
    public boolean isCacheEnabled() {
        return connection.cachingEnabled;
    }

    /** Reads bytes kept from a reply (a column value) in place of the socket. */
    public DrdaStatementReply replay(byte[] bytes) {
        currentBuf = bytes;
        // The mark moves back to the start too, so no mark from the socket data survives.
        currentPos = markPos = 0;
        // Limit and available both cover the whole array, so reads end at its last byte.
        currentLimit = available = bytes.length;
        return this;
    }
}
