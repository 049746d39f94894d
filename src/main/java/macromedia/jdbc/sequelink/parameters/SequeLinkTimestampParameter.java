/*
 * Converts a TIMESTAMP parameter to java.sql.Timestamp and carries it both ways as text in the
 * JDBC escape form.
 */
package macromedia.jdbc.sequelink.parameters;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.Ssp;

/** A TIMESTAMP parameter: java.sql.Timestamp as yyyy-mm-dd hh:mm:ss.fffffffff. */
public class SequeLinkTimestampParameter extends SequeLinkParameter {

    public SequeLinkTimestampParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions) {
        super(stmtCtxt, voc, mode, exceptions, Types.TIMESTAMP);
    }

    @Override
    protected Object convert(Object value) throws SQLException {
        return convert(value, Timestamp.class);
    }

    @Override
    protected void writeValue(Ssp ssp, Object value) throws IOException {
        // Timestamp.toString keeps the nanoseconds but drops trailing zeros, so half a second ends
        // in .5 and a whole second still ends in .0.
        ssp.writeString(value.toString());
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Timestamp.valueOf accepts 0 to 9 fraction digits and throws IllegalArgumentException on
        // other text.
        return Timestamp.valueOf(ssp.readString());
    }
}
