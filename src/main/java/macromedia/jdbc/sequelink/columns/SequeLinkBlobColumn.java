package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.jdbc.base.JdbcBlob;
import macromedia.jdbc.sequelink.SequeLinkImplConnection;
import macromedia.jdbc.sequelink.SequeLinkLob;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.SspLob;

/**
 * A BLOB column: the server sends a locator (long) and the length (long) of each value, which is
 * a java.sql.Blob over the connection's LOB operations.
 */
public class SequeLinkBlobColumn extends SequeLinkColumn {

    private final SequeLinkImplConnection implCon;

    public SequeLinkBlobColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, SequeLinkImplConnection implCon) {
        // LOB values are not cut, so the field size is 0 (no limit).
        super(stmtCtxt, d, 0);
        this.implCon = implCon;
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The locator is read before the length. Both must be consumed here, or the rest of the
        // row would be read out of step. The Blob keeps implCon to reach the server later.
        return new JdbcBlob(new SequeLinkLob(implCon, new SspLob(ssp.readLong(), ssp.readLong())));
    }
}
