package macromedia.jdbc.slbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.ImplStatement;
import macromedia.sequelink.util.UnSyncVector;

/**
 * The front end's statement over a driver statement that runs in steps: SQL text is set (and
 * prepared), the statement executes with its parameter sets, then its results are walked by type
 * (0 result set, 1 update count, 2 neither, 3 end), each result set described by describeColumns.
 * A catalog call runs as a statement of a catalog kind (databaseMetaDataResultSet) whose arguments
 * are the filter's restrictions and whose columns are described by the caller.
 */
public abstract class BaseImplStatement implements ImplStatement {

    /** The Java classes of values given without a type (setObject), and the JDBC type each goes as. */
    private static final Class<?>[] CLASSES = {Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
        Float.class, Double.class, BigDecimal.class, String.class, byte[].class, Date.class, Time.class,
        Timestamp.class, Blob.class, Clob.class, Reader.class, InputStream.class};
    /**
     * Parallel to CLASSES: entry i is the type of class i, so both arrays keep the same order and
     * length; the first class that matches wins.
     */
    private static final int[] CLASS_TYPES = {Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.VARBINARY, Types.DATE, Types.TIME,
        Types.TIMESTAMP, Types.BLOB, Types.CLOB, Types.LONGVARCHAR, Types.LONGVARBINARY};

    protected final BaseWarnings warnings = new BaseWarnings();
    protected BaseSQL sql;
    protected int maxRows;
    protected int maxFieldSize;
    protected int databaseMetaDataResultSet;
    protected UnSyncVector parameterSets;
    protected BaseFilterDescriptor filterDescriptor;
    protected BaseSortDescriptor sortDescriptor;

    private final Map<Integer, BaseParameter> outParameters = new HashMap<>();
    private BaseColumns catalogColumns;
    private BaseImplResultSet resultSet;
    /**
     * -1 means no update count: the current result is a result set or there are no more.
     */
    private int updateCount = -1;

    protected void setSQL(BaseSQL s) throws SQLException {
        sql = s;
    }

    public abstract void prepare() throws SQLException;

    public abstract void execute() throws SQLException;

    public abstract void executeBatch() throws BatchUpdateException;

    public abstract int getNextResultType() throws SQLException;

    public abstract int getNextRowsAffectedCount() throws SQLException;

    public abstract BaseImplResultSet getNextResultSet() throws SQLException;

    public abstract BaseColumns describeColumns(BaseColumns bc) throws SQLException;

    public abstract void describeParameters(BaseParameters p) throws SQLException;

    public abstract void reset() throws SQLException;

    public abstract int getRequiredSQLProcessing(String sql);

    public abstract boolean supportsBatchParameters();

    public abstract int[] getBatchRowsAffectedCount() throws SQLException;

    private BaseSQL text(String text) {
        return new BaseSQL(text, getRequiredSQLProcessing(text));
    }

    @Override
    public boolean execute(String text) throws SQLException {
        setSQL(text(text));
        // Parameter sets of an earlier execution must not go with this text.
        parameterSets = null;
        return run();
    }

    @Override
    public void prepare(String text) throws SQLException {
        setSQL(text(text));
        prepare();
    }

    @Override
    public boolean execute(Object[] values, int[] types) throws SQLException {
        // A single execution is one parameter set.
        parameterSets = new UnSyncVector();
        parameterSets.addElement(parameters(values, types));
        return run();
    }

    /**
     * One set of parameters: a value given is an input, a registration an output (both: in/out);
     * a parameter neither given nor registered is an input NULL of no type, which goes as a VARCHAR
     * NULL. A value given without a type (JAVA_OBJECT) goes as the type of its Java class. A BOOLEAN
     * value goes as BIT, the type the driver's parameter classes know.
     */
    private BaseParameters parameters(Object[] values, int[] types) {
        // The count comes from the current SQL: values past it are ignored and missing ones become
        // NULLs.
        BaseParameters p = new BaseParameters(sql.getParameterCount());
        for (int voc = 1; voc <= p.count(); voc++) {
            BaseParameter out = outParameters.get(voc);
            // A null value with a type other than NULL still counts as given and goes as a NULL of
            // that type.
            boolean given = voc <= values.length && (values[voc - 1] != null || types[voc - 1] != Types.NULL);
            // An output-only parameter gets no input entry; one neither given nor registered still
            // needs an input.
            if (given || out == null) {
                // setObject(1, 5L) with JAVA_OBJECT goes as BIGINT; a parameter not given goes as
                // VARCHAR.
                int type = !given ? Types.VARCHAR : types[voc - 1] == Types.JAVA_OBJECT ? typeOf(values[voc - 1]) : types[voc - 1];
                p.set(voc, 1, new BaseParameter(type == Types.BOOLEAN ? Types.BIT : type, given ? values[voc - 1] : null));
            }
            // A null out leaves the parameter without an output.
            p.set(voc, 2, out);
        }
        return p;
    }

    /** The JDBC type of a value's Java class; JAVA_OBJECT for a class of none. */
    private static int typeOf(Object value) {
        for (int i = 0; i < CLASSES.length; i++) {
            if (CLASSES[i].isInstance(value)) {
                return CLASS_TYPES[i];
            }
        }
        return Types.JAVA_OBJECT;
    }

    private boolean run() throws SQLException {
        warnings.clear();
        // reset drops the previous results before execute, and the first result is fetched at once
        // so the return tells whether it is a result set.
        reset();
        execute();
        return getMoreResults();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        resultSet = null;
        // Cleared before the loop, so at the end both read as none.
        updateCount = -1;
        while (true) {
            switch (getNextResultType()) {
                case 0:
                    resultSet = getNextResultSet();
                    // catalogColumns is null outside a catalog call, so the server describes the
                    // columns then.
                    resultSet.columns = describeColumns(catalogColumns);
                    return true;
                case 1:
                    updateCount = getNextRowsAffectedCount();
                    return false;
                case 3:
                    return false;
                default:
                    // 2: a result with neither rows nor a count; the next one is asked for
            }
        }
    }

    @Override
    public ImplResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    /** Runs every parameter set in one request, when the driver can; the update count of each. */
    @Override
    public int[] executeBatch(List<Object[]> values, List<int[]> types) throws SQLException {
        if (!supportsBatchParameters()) {
            return ImplStatement.super.executeBatch(values, types);
        }
        // No sets: no request and an empty count array.
        if (values.isEmpty()) {
            return new int[0];
        }
        parameterSets = new UnSyncVector();
        for (int i = 0; i < values.size(); i++) {
            parameterSets.addElement(parameters(values.get(i), types.get(i)));
        }
        warnings.clear();
        reset();
        executeBatch();
        return getBatchRowsAffectedCount();
    }

    /** Runs SQL texts as one statement batch; the update count of each. */
    public int[] executeBatch(List<String> texts) throws SQLException {
        setSQL(new BaseSQL(texts));
        executeBatch();
        return getBatchRowsAffectedCount();
    }

    /**
     * A catalog call of the given kind; the result set closes this statement when it is closed.
     */
    public ImplResultSet catalog(int kind, Object[] arguments, BaseColumns description) throws SQLException {
        databaseMetaDataResultSet = kind;
        filterDescriptor = new BaseFilterDescriptor(arguments);
        // Kept for every result of this statement, including those reached by getMoreResults.
        catalogColumns = description;
        try {
            run();
        } catch (SQLException e) {
            // No result set will own the statement on failure, so it closes here.
            close();
            throw e;
        }
        // From here the result set closes this statement when it is closed.
        resultSet.catalogStatement = this;
        return resultSet;
    }

    @Override
    public void setMaxRows(int max) {
        maxRows = max;
    }

    @Override
    public void setMaxFieldSize(int max) {
        maxFieldSize = max;
    }

    @Override
    public void registerOutParameter(int index, int sqlType) {
        // Scale 0 when none is given.
        registerOutParameter(index, sqlType, 0);
    }

    @Override
    public void registerOutParameter(int index, int sqlType, int scale) {
        // A new registration replaces an earlier one for the same index, and its value.
        BaseParameter out = new BaseParameter(sqlType, null);
        out.scale = scale;
        // Registrations stay for later executions; parameters reads them each time.
        outParameters.put(index, out);
    }

    @Override
    public Object getOutParameter(int index) throws SQLException {
        BaseParameter out = outParameters.get(index);
        if (out == null) {
            throw new SQLException("Parameter " + index + " is not registered for output", "07009");
        }
        // null until an execution fills it, and for an SQL NULL output.
        return out.value;
    }

    /** The columns of the open result set, else the server's description of the prepared statement's; null if it has none. */
    @Override
    public ImplResultSet getMetaData() throws SQLException {
        // An empty result set carries the columns, so the metadata needs no rows.
        BaseImplResultSet description = new BaseImplResultSetClientSideEmpty();
        description.columns = resultSet != null ? resultSet.columns : describeColumns(null);
        return description.columns == null ? null : description;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Sized from the current SQL's marker count; describeParameters fills it.
        BaseParameters p = new BaseParameters(sql.getParameterCount());
        describeParameters(p);
        return p;
    }

    @Override
    public SQLWarning getWarnings() {
        return warnings.get();
    }

    @Override
    public void clearWarnings() {
        warnings.clear();
    }
}
