/*
 * Supplies the type-specific steps of a DATE parameter. convert coerces the bound object to
 * java.sql.Date, writeValue sends it as text, and readValue parses returned text back into a Date.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A DATE parameter: java.sql.Date as yyyy-mm-dd. */
public class SequeLinkDateParameter extends SequeLinkParameter {

    public SequeLinkDateParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.DATE);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Date.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // Date.toString gives yyyy-mm-dd, the form Date.valueOf parses in readValue, so a sent
        // value reads back unchanged.
        ssp.writeString(value.toString());
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return Date.valueOf(ssp.readString());
    }
}
