package macromedia.jdbc.base;

import java.sql.SQLException;

/** What a driver's BLOB value does for the front end's java.sql.Blob ({@link JdbcBlob}); positions are 1-based. */
public interface ImplBlob {

    long length() throws SQLException;

    /** Up to {@code length} bytes from {@code pos}; fewer at the end, none past it. */
    byte[] getBytes(long pos, int length) throws SQLException;

    /** Where {@code pattern} starts at or after {@code start}, or -1. */
    long position(byte[] pattern, long start) throws SQLException;

    /**
     * Writes len bytes from bytes[offset] at pos, which is 1-based like the other positions.
     */
    int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException;

    /**
     * len is the new length in bytes.
     */
    void truncate(long len) throws SQLException;
}
