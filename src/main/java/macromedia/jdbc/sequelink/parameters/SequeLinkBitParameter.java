/*
 * Supplies the type-specific steps of a BIT parameter. convert coerces the bound object to
 * Boolean, writeValue sends it as one byte, and readValue decodes a returned byte.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A BIT parameter: Boolean, one byte. */
public class SequeLinkBitParameter extends SequeLinkParameter {

    public SequeLinkBitParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.BIT);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Boolean.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // true is sent as 1 and false as 0; readValue treats any nonzero byte as true, so a
        // returned 2 also reads as true.
        ssp.writeByte((Boolean) value ? 1 : 0);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readByte() != 0;
    }
}
