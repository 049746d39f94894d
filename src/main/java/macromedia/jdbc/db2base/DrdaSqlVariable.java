package macromedia.jdbc.db2base;

import macromedia.db2util.CharacterConverter;
import macromedia.jdbc.db2.data.DataValue;

/** One entry of a descriptor area: a parameter's value as the application set it, and its type. */
public class DrdaSqlVariable extends BaseParameter {

    protected final DB2ConnectionBase context;
    /** The kind of value held (4 an int, 2 bytes, 14 a byte stream, 15 a char stream, ...). */
    public int type;
    public CharacterConverter description;
    private DataValue value;
    /**
     * -1 means no length was given.
     */
    private long length = -1;

    public DrdaSqlVariable(DB2ConnectionBase context) {
        this.context = context;
    }

    /** A variable described by its java.sql.Types code, length and name, without a value. */
    public DrdaSqlVariable(int sqlType, long length, String name, DB2ConnectionBase context) {
        this(context);
        this.sqlType = sqlType;
        this.length = length;
        this.name = name;
    }

    /** Sets the value, a Java object of the kind given (null for SQL NULL). */
    public void setValue(int type, Object value) {
        this.type = type;
        // Even a null value is wrapped, so after setValue getValue is never null and isNull asks
        // the DataValue.
        this.value = new DataValue(context, value);
    }

    public DataValue getValue() {
        return value;
    }

    public boolean isNull() {
        // True also before any value has been set.
        return value == null || value.isNull();
    }

    public int getSqlType() {
        // Returns the held kind (type), not the sqlType field.
        return type;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
