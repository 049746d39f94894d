package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.db2util.ChunkSink;
import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;

/** The data of a LOB value, read by position as it is sent to the server. */
public interface DataStream {

    /** The length in bytes (chars for character data), -1 when unknown. */
    int getLength();

    /** The length once encoded by converter (raw bytes without one). */
    int getLength(ValueConverter converter) throws SQLException;

    boolean isEmpty();

    /** Copies up to count bytes from position; -1 at the end. */
    int readBytes(long position, byte[] target, int offset, int count) throws SQLException;

    /** Copies up to count chars from position; -1 at the end. */
    int readChars(long position, char[] target, int offset, int count) throws SQLException;

    /** Encodes the next chars through sink into at most room bytes; -1 at the end. */
    int readTo(ChunkSink sink, byte[] target, int offset, int room, boolean first) throws SQLException, UtilException;
}
