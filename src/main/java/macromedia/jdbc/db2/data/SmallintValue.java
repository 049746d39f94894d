package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a SMALLINT column. */
public class SmallintValue extends DataValue {

    /**
     * Adds no fields; the context goes unchanged to DataValue.
     */
    public SmallintValue(DB2ConnectionBase context) {
        super(context);
    }
}
