/*
 * Turns a LONGVARCHAR input into a Reader when the value is set, then, during the chunked
 * transfer, reads that Reader in pieces and encodes each piece with the parameter's character set.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;

/** A LONGVARCHAR parameter: a Reader (or String, Clob) sent in chunks, in the parameter's character set. */
public class SequeLinkLongvarcharParameter extends SequeLinkStreamParameter {

    public SequeLinkLongvarcharParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.LONGVARCHAR);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        if (value instanceof Reader) {
            // A Reader is kept as it is and read only when the chunks are sent.
            return value;
        }
        if (value instanceof Clob) {
            return ((Clob) value).getCharacterStream();
        }
        // Any other value, such as a String, goes through the shared conversion, which refuses it
        // with message 7369 if it cannot become a String; the result is wrapped as a Reader.
        return new StringReader((String) convert(value, String.class));
    }

    @Override
    protected byte[] nextChunk(Object value, int length) throws IOException {
        char[] chars = new char[length];
        int n = ((Reader) value).read(chars);
        // A read of -1 at the end of the stream gives an empty chunk, which ends xfer's loop; a
        // short read encodes only the n characters read.
        return n <= 0 ? new byte[0] : encode(new String(chars, 0, n));
    }
}
