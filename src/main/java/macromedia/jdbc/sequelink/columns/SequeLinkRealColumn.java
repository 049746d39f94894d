/*
 * Decodes each non-null REAL value.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A REAL column: Float. */
public class SequeLinkRealColumn extends SequeLinkColumn {

    public SequeLinkRealColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The int carries the float's IEEE 754 bits, which intBitsToFloat reinterprets exactly;
        // for example, 0x3F800000 gives 1.0f.
        return Float.intBitsToFloat(ssp.readInt());
    }
}
