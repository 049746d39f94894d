/*
 * Decodes each non-null INTEGER, TINYINT or SMALLINT value.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** An INTEGER column (and TINYINT, SMALLINT): Integer. */
public class SequeLinkIntegerColumn extends SequeLinkColumn {

    public SequeLinkIntegerColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // Every width is read with readInt, so the value is an Integer even when setType reports
        // SMALLINT or TINYINT.
        return ssp.readInt();
    }
}
