package macromedia.jdbc.db2base;

/**
 * The parameter values of one execution of a DB2 statement, by position (1-based) and kind (1
 * input, 2 output, 4 input and output), with their descriptions (0-based).
 */
public class DB2ParamBlock extends DrdaSqlDescriptorArea {

    /**
     * This is the same array as variables, so an input set here is what getVariable returns.
     */
    public final DB2ParamInfo[] paramInfos;
    private final DB2ErrorFactory errors;
    private final java.sql.Connection jdbcConnection;

    public DB2ParamBlock(int count, DB2ErrorFactory errors, java.sql.Connection jdbcConnection) {
        super(count);
        this.errors = errors;
        this.jdbcConnection = jdbcConnection;
        paramInfos = new DB2ParamInfo[count];
        variables = paramInfos;
        // The output array is replaced by a DB2ParamInfo[]; storing any other DrdaSqlVariable in
        // it raises ArrayStoreException.
        parameters = new DB2ParamInfo[count];
    }

    @Override
    public DB2ParamInfo getParameter(int index) {
        return (DB2ParamInfo) super.getParameter(index);
    }

    public DB2ParamInfo getParamInfo(int index, int kind) {
        // Kind 2 reads the output entry; kinds 1 and 4 read the input entry.
        return kind == 2 ? getParameter(index) : paramInfos[index - 1];
    }

    /** Kind 1 sets the input, 2 the output, 4 both. */
    public void setParamInfo(int index, int kind, DB2ParamInfo info) {
        if (kind != 2) {
            paramInfos[index - 1] = info;
        }
        if (kind != 1) {
            parameters[index - 1] = info;
        }
        // Marks the block changed, so the statement builds its parameter columns again.
        dirty = true;
    }

    public DB2ColumnParam getDescriptor(int index) {
        // The index is 0-based, unlike parameter positions: parameter 1's descriptor is at 0.
        return (DB2ColumnParam) metadata[index];
    }

    public void setDescriptor(int index, DB2ColumnParam descriptor) {
        metadata[index] = descriptor;
    }
}
