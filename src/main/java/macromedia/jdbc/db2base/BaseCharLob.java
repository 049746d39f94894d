package macromedia.jdbc.db2base;

import java.sql.SQLException;

/** A character LOB value of a result: its characters read, written and searched by position. */
public abstract class BaseCharLob {

    protected final DB2ErrorFactory exceptions;

    protected BaseCharLob(DB2ErrorFactory exceptions) {
        this.exceptions = exceptions;
    }

    /** The position of the first character in its source. */
    public abstract long getStartOffset();

    public abstract long getLength() throws SQLException;

    public abstract void release() throws SQLException;

    /** Reads count chars from position (1-based) into dest; -1 at the end. */
    public abstract int readChars(char[] dest, int destOffset, long position, int count) throws SQLException;

    public abstract int writeChars(long position, char[] chars, int offset, int count) throws SQLException;

    public abstract boolean isUpdatable();

    public abstract long position(String pattern, long start) throws SQLException;

    public abstract void truncate(long length) throws SQLException;
}
