package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/**
 * A NUMERIC parameter (and DECIMAL): BigDecimal, sent as its text, which carries the value's scale;
 * the given scale is that of an output value.
 */
public class SequeLinkNumericParameter extends SequeLinkParameter {

    public SequeLinkNumericParameter(StatementContext stmtCtxt, int voc, int scale, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.NUMERIC);
        // Kept for an output value; an input value carries its own scale in its text.
        this.scale = scale;
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, BigDecimal.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // toPlainString, not toString, so no exponent goes to the server: 1E+3 is sent as 1000.
        ssp.writeString(((BigDecimal) value).toPlainString());
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return new BigDecimal(ssp.readString());
    }
}
