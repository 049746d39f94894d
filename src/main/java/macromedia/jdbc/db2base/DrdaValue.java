package macromedia.jdbc.db2base;

import java.sql.SQLException;

/**
 * A value the DB2 layer hands up: a column of the current row, an identity value, or a date-time
 * value a column type decodes or encodes.
 */
public abstract class DrdaValue {

    /**
     * True for SQL NULL, for which getObject returns null.
     */
    public abstract boolean isNull();

    /** The value as its natural Java object, null for SQL NULL. */
    public abstract Object getObject() throws SQLException;

    /** The value as the given Java class (String, Integer, BigDecimal, byte[], java.sql.Date, ...). */
    public abstract Object getObject(Class<?> type) throws SQLException;

    /** The time of a date-time value, hh:mm:ss. */
    public abstract String toTimeString();
}
