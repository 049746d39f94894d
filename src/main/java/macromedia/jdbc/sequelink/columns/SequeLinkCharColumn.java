package macromedia.jdbc.sequelink.columns;

import macromedia.sequelink.ctxt.stmt.StatementContext;

/** A CHAR column: String, as padded by the server. */
public class SequeLinkCharColumn extends SequeLinkColumn {

    /**
     * Decoded by the base class's readString; any padding is kept as sent.
     */
    public SequeLinkCharColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }
}
