package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a REAL column. */
public class RealValue extends DataValue {

    /**
     * Adds no fields; the context goes unchanged to DataValue.
     */
    public RealValue(DB2ConnectionBase context) {
        super(context);
    }
}
