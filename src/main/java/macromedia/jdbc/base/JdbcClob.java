/*
 * Presents a driver's character value as java.sql.Clob. length, getSubString, position by string,
 * setString, truncate and free go to the wrapped ImplClob, and getCharacterStream reads the value
 * in pieces through getSubString. The ASCII streams, the writer, the Clob-pattern search and the
 * ranged reader throw SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/** The shared java.sql.Clob over a driver's {@link ImplClob}. */
public class JdbcClob implements Clob {

    private final ImplClob impl;

    public JdbcClob(ImplClob impl) {
        this.impl = impl;
    }

    @Override
    public long length() throws SQLException {
        return impl.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return impl.getSubString(pos, length);
    }

    /** The characters from the start, read from the driver as the reader asks for them. */
    @Override
    public Reader getCharacterStream() {
        return new Reader() {
            // Next 1-based character position. It moves on by the characters actually returned,
            // not by the count asked for.
            private long pos = 1;
            // Once set, every later read throws IOException. Nothing is released on the driver
            // side.
            private boolean closed;

            @Override
            public int read(char[] b, int off, int len) throws IOException {
                if (closed) {
                    throw new IOException("Reader is closed");
                }
                try {
                    String chunk = impl.getSubString(pos, len);
                    // Per ImplClob.getSubString, an empty chunk means the position is past the
                    // end, so a request for 1024 at length+1 returns -1. A zero-length request
                    // returns 0 without ending the stream.
                    if (chunk.isEmpty() && len > 0) {
                        return -1;
                    }
                    chunk.getChars(0, chunk.length(), b, off);
                    pos += chunk.length();
                    return chunk.length();
                } catch (SQLException e) {
                    // Reader methods may only throw IOException, so the SQLException is wrapped as
                    // the cause.
                    throw new IOException(e.getMessage(), e);
                }
            }

            @Override
            public void close() {
                // Only sets the flag, so close can be called again without effect.
                closed = true;
            }
        };
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        throw JdbcConnection.unsupported("getAsciiStream");
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return impl.position(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        throw JdbcConnection.unsupported("position(Clob)");
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        // Writes the whole string: offset 0, length str.length().
        return impl.setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return impl.setString(pos, str, offset, len);
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw JdbcConnection.unsupported("setCharacterStream");
    }

    @Override
    public void truncate(long len) throws SQLException {
        impl.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        // Goes to the driver's free. Its interface default throws SQLFeatureNotSupportedException
        // unless the driver overrides it.
        impl.free();
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw JdbcConnection.unsupported("getCharacterStream(pos, length)");
    }
}
