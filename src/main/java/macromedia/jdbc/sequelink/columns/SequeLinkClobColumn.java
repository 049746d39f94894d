package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.jdbc.base.JdbcClob;
import macromedia.jdbc.sequelink.SequeLinkImplConnection;
import macromedia.jdbc.sequelink.SequeLinkLob;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.SspLob;

/**
 * A CLOB column: the server sends a locator (long) and the length (long) of each value, which is
 * a java.sql.Clob over the connection's LOB operations.
 */
public class SequeLinkClobColumn extends SequeLinkColumn {

    private final SequeLinkImplConnection implCon;

    public SequeLinkClobColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, SequeLinkImplConnection implCon) {
        // LOB values are not cut, so the field size is 0 (no limit).
        super(stmtCtxt, d, 0);
        this.implCon = implCon;
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The locator is read before the length. Both must be consumed here, or the rest of the
        // row would be read out of step. The Clob keeps implCon to reach the server later.
        return new JdbcClob(new SequeLinkLob(implCon, new SspLob(ssp.readLong(), ssp.readLong())));
    }
}
