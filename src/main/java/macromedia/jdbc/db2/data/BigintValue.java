package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a BIGINT column. */
public class BigintValue extends DataValue {

    /**
     * Adds nothing to DataValue; the column type reads and writes the value.
     */
    public BigintValue(DB2ConnectionBase context) {
        super(context);
    }
}
