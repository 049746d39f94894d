package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a character column's value, of at most length bytes. */
public class StringValue extends DataValue {

    /**
     * Only the context is passed on to DataValue.
     */
    public StringValue(DB2ConnectionBase context, int length) {
        super(context);
    }
}
