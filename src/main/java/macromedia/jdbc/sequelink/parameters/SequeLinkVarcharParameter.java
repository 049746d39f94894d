/*
 * Converts a VARCHAR parameter to String, sends it as bytes in the parameter's character set, and
 * reads an output value back as a String.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A VARCHAR parameter (and CHAR): String, in the parameter's character set. */
public class SequeLinkVarcharParameter extends SequeLinkParameter {

    public SequeLinkVarcharParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.VARCHAR);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, String.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // encode uses the character set given to overrideEncoding, or the connection's
        // transliteration when that is null or empty.
        ssp.writeBytes(encode((String) value));
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The output value is read with readString, not through the character set given to
        // overrideEncoding.
        return ssp.readString();
    }
}
