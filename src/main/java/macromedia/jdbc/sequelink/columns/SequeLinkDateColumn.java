/*
 * Decodes each non-null DATE value from its text form.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;
import java.sql.Date;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A DATE column: java.sql.Date, sent as yyyy-mm-dd. */
public class SequeLinkDateColumn extends SequeLinkColumn {

    public SequeLinkDateColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Date.valueOf accepts only yyyy-[m]m-[d]d text; any other layout throws
        // IllegalArgumentException, an unchecked exception outside the IOException signature.
        return Date.valueOf(ssp.readString());
    }
}
