package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.jdbc.sequelink.SequeLinkImplConnection;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.SspLob;

/** A CLOB column: the server sends a locator (long) and the length (long) of each value. */
public class SequeLinkClobColumn extends SequeLinkColumn {

    private final SequeLinkImplConnection implCon;

    public SequeLinkClobColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, SequeLinkImplConnection implCon) {
        super(stmtCtxt, d, 0);
        this.implCon = implCon;
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return new SspLob(ssp.readLong(), ssp.readLong());
    }
}
