package macromedia.jdbc.sequelink.columns;

import java.io.IOException;

import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Ssp;

/**
 * A VARCHAR column (and LONGVARCHAR of at most 4096 characters): String. A name column of a
 * catalog result is read as CHAR data: without the blanks a server pads its CHAR catalog columns
 * with.
 */
public class SequeLinkVarcharColumn extends SequeLinkColumn {

    private final boolean isCHAR;

    public SequeLinkVarcharColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize) {
        // A plain VARCHAR column keeps the value as sent.
        this(stmtCtxt, d, maxFieldSize, false);
    }

    public SequeLinkVarcharColumn(StatementContext stmtCtxt, SequeLinkColumnDescribe d, int maxFieldSize, boolean isCHAR) {
        super(stmtCtxt, d, maxFieldSize);
        this.isCHAR = isCHAR;
    }

    @Override
    protected Object readValue(Ssp ssp) throws IOException {
        String value = ssp.readString();
        // stripTrailing removes any trailing whitespace, not only blanks, and only when isCHAR.
        // For example, "ab  " becomes "ab".
        return isCHAR ? value.stripTrailing() : value;
    }
}
