/*
 * Presents a driver's binary value as java.sql.Blob. length, getBytes, position by byte pattern,
 * setBytes and truncate go straight to the wrapped ImplBlob, and getBinaryStream reads the value
 * in pieces through getBytes. The other Blob methods throw SQLFeatureNotSupportedException through
 * JdbcConnection.unsupported.
 */
package macromedia.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/** The shared java.sql.Blob over a driver's {@link ImplBlob}. */
public class JdbcBlob implements Blob {

    private final ImplBlob impl;

    public JdbcBlob(ImplBlob impl) {
        this.impl = impl;
    }

    @Override
    public long length() throws SQLException {
        return impl.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return impl.getBytes(pos, length);
    }

    /** The bytes from the start, read from the driver as the reader asks for them. */
    @Override
    public InputStream getBinaryStream() {
        return new InputStream() {
            // Next 1-based position to read. Each read moves it on by the bytes actually returned,
            // so a request for 4096 at position 1 that gets 100 bytes leaves it at 101.
            private long pos = 1;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Reads through the array form. The mask puts the signed byte in the 0..255 range
                // the stream contract needs, so byte -1 comes back as 255.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    byte[] chunk = impl.getBytes(pos, len);
                    // An empty chunk for a nonzero request counts as the end. A zero-length
                    // request still asks the driver and returns 0.
                    if (chunk.length == 0 && len > 0) {
                        return -1;
                    }
                    System.arraycopy(chunk, 0, b, off, chunk.length);
                    pos += chunk.length;
                    return chunk.length;
                } catch (SQLException e) {
                    // InputStream methods may only throw IOException, so the SQLException is
                    // wrapped and kept as the cause.
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return impl.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw JdbcConnection.unsupported("position(Blob)");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // Writes the whole array: offset 0, length bytes.length.
        return impl.setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return impl.setBytes(pos, bytes, offset, len);
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw JdbcConnection.unsupported("setBinaryStream");
    }

    @Override
    public void truncate(long len) throws SQLException {
        impl.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        throw JdbcConnection.unsupported("free");
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw JdbcConnection.unsupported("getBinaryStream(pos, length)");
    }
}
