/*
 * Decodes each non-null BIGINT value of a fetched row as a Long; the base class readData has
 * already consumed the null marker byte.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A BIGINT column: Long. */
public class SequeLinkBigintColumn extends SequeLinkColumn {

    public SequeLinkBigintColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readLong();
    }
}
