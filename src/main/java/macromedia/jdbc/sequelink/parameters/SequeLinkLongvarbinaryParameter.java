/*
 * Turns a bound LONGVARBINARY value into an InputStream that is sent chunk by chunk. convert keeps
 * a stream as it is, opens a Blob's binary stream, or wraps the bytes from the inherited convert.
 * nextChunk then reads each chunk from that stream.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;

/** A LONGVARBINARY parameter: an InputStream (or bytes, Blob) sent in chunks. */
public class SequeLinkLongvarbinaryParameter extends SequeLinkStreamParameter {

    public SequeLinkLongvarbinaryParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.LONGVARBINARY);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        if (value instanceof InputStream) {
            return value;
        }
        if (value instanceof Blob) {
            return ((Blob) value).getBinaryStream();
        }
        // Any other object goes through the inherited convert to byte[], then into a
        // ByteArrayInputStream, so all inputs share the stream path.
        return new ByteArrayInputStream((byte[]) convert(value, byte[].class));
    }

    @Override
    protected byte[] nextChunk(Object value, int length) throws IOException {
        // readNBytes reads until it has length bytes or the stream ends, so a chunk is short only
        // at the end; 10 bytes with length 4 give chunks of 4, 4, 2, then 0.
        return ((InputStream) value).readNBytes(length);
    }
}
