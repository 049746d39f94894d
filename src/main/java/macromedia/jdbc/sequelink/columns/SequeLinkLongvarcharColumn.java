package macromedia.jdbc.sequelink.columns;

import java.sql.SQLException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.DiagnosticList;

/**
 * A LONGVARCHAR column of more than 4096 characters: String, not defined on the server but read for the
 * current row through GET_LONG.
 */
public class SequeLinkLongvarcharColumn extends SequeLinkColumn {

    public SequeLinkLongvarcharColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d) {
        super(stmtCtxt, d, 0);
    }

    @Override
    public boolean isLong() {
        return true;
    }

    @Override
    protected Object value(int row, DiagnosticList diagnostics) throws SQLException {
        // Asks the server for the current row's value; row is ignored. true here, where the
        // LONGVARBINARY column passes false. cacheData keeps this to one call per row.
        return stmtCtxt.getLongData(voc, true, diagnostics);
    }
}
