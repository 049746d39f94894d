/*
 * Decodes each non-null TIME value from its text form.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;
import java.sql.Time;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A TIME column: java.sql.Time, sent as hh:mm:ss. */
public class SequeLinkTimeColumn extends SequeLinkColumn {

    public SequeLinkTimeColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Time.valueOf accepts only hh:mm:ss, so "13:05:00" gives that time; fractional seconds or
        // any other layout throw IllegalArgumentException.
        return Time.valueOf(ssp.readString());
    }
}
