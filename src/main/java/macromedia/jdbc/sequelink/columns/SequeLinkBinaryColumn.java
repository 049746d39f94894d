/*
 * Decodes each non-null BINARY value as the byte array that the stream sends; maxFieldSize is only
 * passed on, and getLength reports it.
 */
package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/** A BINARY column: bytes. */
public class SequeLinkBinaryColumn extends SequeLinkColumn {

    public SequeLinkBinaryColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        super(stmtCtxt, d, maxFieldSize);
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        return ssp.readBytes();
    }
}
