package macromedia.jdbc.db2.drda.datatypes;

import macromedia.jdbc.db2.drda.DrdaConnection;

/** The base of the variable-length column types. */
public abstract class DrdaDataType extends DrdaType {

    /**
     * Adds nothing to DrdaType; all arguments pass through unchanged.
     */
    public DrdaDataType(DrdaConnection conn, short t, int p, String sqln, int jdbcType) {
        super(conn, t, p, sqln, jdbcType);
    }
}
