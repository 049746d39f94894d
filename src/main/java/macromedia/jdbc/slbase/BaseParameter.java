package macromedia.jdbc.slbase;

import java.sql.Connection;

/** One parameter value: its java.sql.Types code, scale and Java value (null for SQL NULL). */
public class BaseParameter {

    public int sqlType;
    public int scale;
    public Object value;

    /**
     * {@code mappedType} (4 Integer, 9 Boolean, 10 String) and the connection are the caller's view
     * of the value; the driver's parameter classes convert the value by their own type, so neither is
     * kept.
     */
    public BaseParameter(int sqlType, int mappedType, Object value, Connection connection) {
        this(sqlType, value);
    }

    public BaseParameter(int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }
}
