/*
 * Decodes each non-null VARBINARY value, and each LONGVARBINARY value short enough to come with
 * the fetched rows, as a byte array.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A VARBINARY column (and LONGVARBINARY of at most 4096 bytes): bytes. */
public class SequeLinkVarbinaryColumn extends SequeLinkColumn {

    public SequeLinkVarbinaryColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        // The bytes are returned exactly as read; any cut to getLength is made by the server.
        return ssp.readBytes();
    }
}
