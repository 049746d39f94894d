package macromedia.jdbc.db2base;

import java.sql.SQLException;

import macromedia.jdbc.base.ImplClob;

/**
 * A character LOB value of a result: its characters read, written and searched by position; the
 * front end's java.sql.Clob works through it.
 */
public abstract class BaseCharLob implements ImplClob {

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

    @Override
    public long length() throws SQLException {
        return getLength();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // The request is clamped to the chars left from pos. Example: length 10 at pos 8 of a
        // 12-char value gives 5; a pos past the end gives 0.
        char[] chars = new char[(int) Math.max(0, Math.min(length, getLength() - pos + 1))];
        // An empty request skips readChars. A -1 (end) from readChars yields an empty string.
        int read = chars.length == 0 ? 0 : readChars(chars, 0, pos, chars.length);
        return new String(chars, 0, Math.max(read, 0));
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // offset and len index into str, not into the LOB.
        return writeChars(pos, str.toCharArray(), offset, len);
    }
}
