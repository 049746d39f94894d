/*
 * Supplies the type-specific steps of a DOUBLE or FLOAT parameter. convert coerces the bound
 * object to Double, and the value travels as its 64-bit pattern in both directions.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A DOUBLE parameter (and FLOAT): Double. */
public class SequeLinkDoubleParameter extends SequeLinkParameter {

    public SequeLinkDoubleParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.DOUBLE);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Double.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // doubleToLongBits turns every NaN into one canonical pattern; every other value, -0.0
        // included, keeps its exact bits and reads back unchanged.
        ssp.writeLong(Double.doubleToLongBits((Double) value));
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return Double.longBitsToDouble(ssp.readLong());
    }
}
