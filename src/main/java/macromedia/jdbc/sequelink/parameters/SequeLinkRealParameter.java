/*
 * Converts a REAL parameter to Float and carries it both ways as the 32 bits of that float,
 * through the protocol's integer methods.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A REAL parameter: Float. */
public class SequeLinkRealParameter extends SequeLinkParameter {

    public SequeLinkRealParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.REAL);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Float.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // floatToIntBits gives every NaN one canonical bit pattern; any other value comes back
        // exactly through intBitsToFloat, e.g. 1.5f travels as 0x3FC00000.
        ssp.writeInt(Float.floatToIntBits((Float) value));
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return Float.intBitsToFloat(ssp.readInt());
    }
}
