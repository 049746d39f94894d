package macromedia.jdbc.sequelink.columns;

import macromedia.sequelink.ctxt.stmt.StatementContext;

/**
 * The DATA_TYPE column of a catalog result: the server's type code as a java.sql.Types code; the
 * server sends java.sql.Types codes, so the value is the integer it sends.
 */
public class SequeLinkDatatypeColumn extends SequeLinkIntegerColumn {

    /**
     * Decoding is inherited from SequeLinkIntegerColumn; the code is not mapped.
     */
    public SequeLinkDatatypeColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }
}
