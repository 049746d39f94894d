package macromedia.jdbc.sequelink.columns;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.DiagnosticList;

/** A column of a catalog result that the server does not send: always NULL. */
public class SequeLinkPseudoColumn extends SequeLinkColumn {

    public SequeLinkPseudoColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d) {
        super(stmtCtxt, d, 0);
    }

    @Override
    public boolean isNormal() {
        // Not normal, so setData assigns it no rows and nothing is read for it from a fetched row.
        return false;
    }

    @Override
    protected Object value(int row, DiagnosticList diagnostics) {
        return null;
    }
}
