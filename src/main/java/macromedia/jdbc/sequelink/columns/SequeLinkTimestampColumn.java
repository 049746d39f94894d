/*
 * Decodes each non-null TIMESTAMP value from its text form.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;
import java.sql.Timestamp;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A TIMESTAMP column: java.sql.Timestamp, sent as yyyy-mm-dd hh:mm:ss.fffffffff. */
public class SequeLinkTimestampColumn extends SequeLinkColumn {

    public SequeLinkTimestampColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Timestamp.valueOf takes yyyy-[m]m-[d]d hh:mm:ss with an optional fraction of up to nine
        // digits, so nanoseconds survive; any other layout throws IllegalArgumentException.
        return Timestamp.valueOf(ssp.readString());
    }
}
