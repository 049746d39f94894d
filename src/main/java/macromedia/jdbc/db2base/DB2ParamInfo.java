package macromedia.jdbc.db2base;

/** A parameter value of a DB2 statement, with the scale the application gave. */
public class DB2ParamInfo extends DrdaSqlVariable {

    public int scale;

    public DB2ParamInfo(DB2ConnectionBase context, int sqlType, Object value) {
        super(context);
        this.sqlType = sqlType;
        setValue(sqlType, value);
    }
}
