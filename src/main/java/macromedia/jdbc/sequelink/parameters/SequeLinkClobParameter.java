package macromedia.jdbc.sequelink.parameters;

import java.sql.Types;

import macromedia.jdbc.sequelink.SequeLinkImplConnection;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.ssp.Message;

/** A CLOB parameter for a server with LOBs of its own: sent as long data, typed CLOB. */
public class SequeLinkClobParameter extends SequeLinkLongvarcharParameter {

    public SequeLinkClobParameter(StatementContext stmtCtxt, int voc, int mode, Message exceptions, SequeLinkImplConnection implCon) {
        super(stmtCtxt, voc, mode, exceptions);
        // Replaces the LONGVARCHAR type given by the super call. Conversion and chunked sending
        // stay those of LONGVARCHAR.
        setType(Types.CLOB);
    }
}
