/*
 * Converts a VARBINARY parameter to byte[] through the shared conversion, then writes and reads it
 * with the protocol's byte methods, with no character set involved.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A VARBINARY parameter (and BINARY): bytes. */
public class SequeLinkVarbinaryParameter extends SequeLinkParameter {

    public SequeLinkVarbinaryParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.VARBINARY);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, byte[].class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // The bytes go unchanged because encode is not called, unlike in the character types, so a
        // character set given to overrideEncoding has no effect here.
        ssp.writeBytes((byte[]) value);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readBytes();
    }
}
