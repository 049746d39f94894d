/*
 * Decodes each non-null DOUBLE or FLOAT value.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A DOUBLE column (and FLOAT): Double. */
public class SequeLinkDoubleColumn extends SequeLinkColumn {

    public SequeLinkDoubleColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The long carries the double's IEEE 754 bits, which longBitsToDouble reinterprets
        // exactly; for example, the long 0 gives 0.0.
        return Double.longBitsToDouble(ssp.readLong());
    }
}
