/*
 * Converts a TIME parameter to java.sql.Time and carries it both ways as text in the hh:mm:ss
 * form.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.sql.Time;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A TIME parameter: java.sql.Time as hh:mm:ss. */
public class SequeLinkTimeParameter extends SequeLinkParameter {

    public SequeLinkTimeParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.TIME);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Time.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // Time.toString has no fraction of a second, so any milliseconds are not sent:
        // 13:05:09.250 goes as 13:05:09.
        ssp.writeString(value.toString());
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Time.valueOf throws IllegalArgumentException for text that is not in the hh:mm:ss form.
        return Time.valueOf(ssp.readString());
    }
}
