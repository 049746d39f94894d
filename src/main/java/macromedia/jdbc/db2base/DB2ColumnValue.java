package macromedia.jdbc.db2base;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.base.Values;

/**
 * A column value of a catalog row as DB2ColumnMetaData reads and rewrites it: the server's value as
 * its Java object, or a string, an int or other value set in its place.
 */
public class DB2ColumnValue extends DrdaValue {

    /** VARCHAR or INTEGER for a value made to hold a string or an int; OTHER for any. */
    private int jdbcType;
    private Object value;

    public DB2ColumnValue(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    /** The server's value. */
    public DB2ColumnValue(DrdaValue read) throws SQLException {
        this(Types.OTHER);
        // Created as OTHER, so getObject returns the value converted only to Object.
        value = read.getObject();
    }

    public void setString(String s) {
        value = s;
    }

    /**
     * setString and setInt keep jdbcType; only setObject changes it.
     */
    public void setInt(int i) {
        value = i;
    }

    public void setNull() {
        value = null;
    }

    public void setObject(int jdbcType, Object value) {
        this.jdbcType = jdbcType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getString() throws SQLException {
        return (String) getObject(String.class);
    }

    /** The value as an int; 0 for SQL NULL. */
    public int getInt() throws SQLException {
        // The null check is needed before unboxing: SQL NULL reads as 0, as JDBC getInt returns.
        return value == null ? 0 : (Integer) getObject(Integer.class);
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public Object getObject() throws SQLException {
        // INTEGER values come back as Integer and VARCHAR values as String; any other type as
        // Object.
        return getObject(jdbcType == Types.INTEGER ? Integer.class : jdbcType == Types.VARCHAR ? String.class : Object.class);
    }

    @Override
    public Object getObject(Class<?> type) throws SQLException {
        return Values.convert(value, type);
    }

    @Override
    public String toTimeString() {
        // A NULL value gives the text "null".
        return String.valueOf(value);
    }
}
