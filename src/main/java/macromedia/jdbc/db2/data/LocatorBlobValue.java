package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/** A BLOB parameter value set from bytes, sent after the parameter data as EXTDTA. */
public class LocatorBlobValue extends BlobValue {

    /**
     * Both the context and the session go unchanged to BlobValue.
     */
    public LocatorBlobValue(DB2ConnectionBase context, DrdaConnection session) {
        super(context, session);
    }
}
