/*
 * Supplies the type-specific steps of a BIGINT parameter. convert coerces the bound object to Long
 * through the inherited two-argument convert, writeValue sends that Long, and readValue decodes a
 * returned value.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A BIGINT parameter: Long. */
public class SequeLinkBigintParameter extends SequeLinkParameter {

    public SequeLinkBigintParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.BIGINT);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Long.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // The cast relies on convert having already produced a Long; an object of any other type
        // throws ClassCastException here.
        ssp.writeLong((Long) value);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readLong();
    }
}
