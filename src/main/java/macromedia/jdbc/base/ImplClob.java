package macromedia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** What a driver's CLOB value does for the front end's java.sql.Clob ({@link JdbcClob}); positions are 1-based. */
public interface ImplClob {

    long length() throws SQLException;

    /** Up to {@code length} characters from {@code pos}; fewer at the end, none past it. */
    String getSubString(long pos, int length) throws SQLException;

    /** Where {@code searchstr} starts at or after {@code start}, or -1. */
    long position(String searchstr, long start) throws SQLException;

    /**
     * Writes len characters of str, starting at its index offset, at position pos; returns the
     * count written, as Clob.setString does.
     */
    int setString(long pos, String str, int offset, int len) throws SQLException;

    void truncate(long len) throws SQLException;

    /** Releases the value (a temporary one is freed on the server). */
    default void free() throws SQLException {
        // JdbcClob.free forwards here, so a driver that keeps this default makes Clob.free throw.
        throw new SQLFeatureNotSupportedException("free");
    }
}
