package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The value of a binary column's value, of at most length bytes. */
public class BinaryValue extends DataValue {

    /**
     * Adds nothing to DataValue; the column type reads and writes the bytes.
     */
    public BinaryValue(DB2ConnectionBase context, int length) {
        super(context);
    }
}
