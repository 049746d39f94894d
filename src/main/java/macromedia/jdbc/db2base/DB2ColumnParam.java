package macromedia.jdbc.db2base;

/** The description of one parameter of a DB2 statement, from the server or the catalog. */
public class DB2ColumnParam extends DrdaSqlVariableMetadata implements ColumnMetadata {

    /** 1 input, 2 input and output, 4 output. */
    public int direction;
    public int jdbcType;
    public int bufferLength;
    /** -1 when described from the catalog rather than by the server. */
    public int ordinal;
    public boolean isNull;

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public int getTypeCode() {
        // The type code is the description's sqlType.
        return sqlType;
    }
}
