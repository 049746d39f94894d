/*
 * Supplies the type-specific steps of an INTEGER, TINYINT or SMALLINT parameter. convert coerces
 * the bound object to Integer, writeValue sends it, and readValue decodes a returned int.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** An INTEGER parameter (and TINYINT, SMALLINT): Integer. */
public class SequeLinkIntegerParameter extends SequeLinkParameter {

    public SequeLinkIntegerParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.INTEGER);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Integer.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // A value typed as TINYINT or SMALLINT still travels as an int; the cast needs convert to
        // have produced an Integer.
        ssp.writeInt((Integer) value);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readInt();
    }
}
