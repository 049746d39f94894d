/*
 * Decodes each non-null NUMERIC or DECIMAL value from its decimal text.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;
import java.math.BigDecimal;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A NUMERIC column (and DECIMAL): BigDecimal, sent as its text. */
public class SequeLinkNumericColumn extends SequeLinkColumn {

    public SequeLinkNumericColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // new BigDecimal keeps the scale of the text, so "12.50" gives scale 2 rather than 12.5;
        // non-numeric text throws NumberFormatException.
        return new BigDecimal(ssp.readString());
    }
}
