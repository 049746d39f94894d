package macromedia.jdbc.db2base;

import java.sql.SQLException;
import java.sql.SQLWarning;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.ImplStatement;

/**
 * A statement of the DB2 driver as the front end drives it. Each execution binds a query request,
 * describes the parameters (bindParams), sends the request (executeStatement) and reads its first
 * result (executeStep: 2 a result set, 3 an update count, 1 done); a result set is read through
 * the cursor openCursor makes.
 */
public abstract class DB2ImplStatement implements ImplStatement {

    public DB2ConnectionBase baseConnection;
    /** The request bound last; null before the first execution. */
    protected DB2QueryRequest request;
    /** Where the replies of the statement report warnings. */
    public ReplyListener executionContext;
    /** 0: forward-only cursors. */
    protected int cursorMode;
    /** 1: only the first row is wanted. */
    protected int fetchMode;
    protected DB2ParamBatches paramBatches;
    protected boolean isCallable;
    protected DB2ImplStatement callableStatement;
    public int maxRows;
    public int fetchSize;
    /**
     * The catalog call whose rows DB2ColumnMetaData rewrites (1 getTables, 2 getColumns, 5
     * getProcedures, 6 getProcedureColumns, 7 getBestRowIdentifier, ...); 0 for other statements.
     */
    public int stmtType;
    /**
     * The result set of the current result; null when that result is an update count or the end,
     * because each step clears it first.
     */
    private DB2AbstractStatement resultSet;
    /** The type of an output parameter's entry. */
    static final int OUTPUT = -100008;
    /** The java.sql.Types of the registered output parameters, by index (1-based). */
    private final java.util.Map<Integer, Integer> outTypes = new java.util.TreeMap<>();

    public abstract void setConnection(DB2ConnectionBase connection);

    protected abstract void bindStatement(DB2QueryRequest request) throws SQLException;

    public abstract void bindParams(DB2ParamBlock params) throws SQLException;

    public abstract void executeStatement() throws SQLException;

    public abstract int executeStep() throws SQLException;

    public abstract DB2AbstractStatement openCursor() throws SQLException;

    public abstract void closeAll() throws SQLException;

    public abstract void flushCursor() throws SQLException;

    public abstract boolean usesCursorCache();

    public abstract boolean usesCursorCacheFlag();

    public abstract DB2ResultSetData fetchResult(DB2ResultSetData defaultResult) throws SQLException;

    public abstract DB2ResultSetData fetchIdentity() throws SQLException;

    public abstract DB2AbstractStatement buildResultSet() throws SQLException;

    public abstract int pendingResult();

    public abstract int[] getCursorRowCounts() throws SQLException;

    public abstract void executeBatch() throws SQLException;

    public abstract void releaseConnection() throws SQLException;

    public abstract void attachCursor(DB2AbstractStatement cursor) throws SQLException;

    public abstract DB2AbstractStatement[] getCursors();

    public abstract int[] getOutputIndexes();

    public abstract DB2ResultSetData getResultMeta(int index) throws SQLException;

    /** Forgets the request and its parameters. */
    public void resetState() throws SQLException {
        request = null;
        paramBatches = null;
    }

    /** A failed batch may be sent again row by row: the statement has parameter rows. */
    protected boolean cursorIndexAllowed() {
        return paramBatches != null;
    }

    /** Describes the parameters of the first parameter block. */
    public void describeParameters() throws SQLException {
        // Needs at least one parameter block: a statement run by execute(String) has none, and
        // getBlock(0) then fails.
        bindParams(paramBatches.getBlock(0));
    }

    private DB2QueryRequest newRequest(String sql) {
        // Kind 0 and a null connection: getVerb and getType give the request's kind from its text.
        return new DB2QueryRequest(sql, 0, baseConnection.escapeOptions, null, baseConnection.sqlParser);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Dropping the parameter rows also makes getOutParameter fail with 07009 until a
        // parameterised execution runs again.
        paramBatches = null;
        bindStatement(newRequest(sql));
        return run();
    }

    @Override
    public void prepare(String sql) throws SQLException {
        bindStatement(newRequest(sql));
    }

    @Override
    public boolean execute(Object[] values, int[] types) throws SQLException {
        DB2ParamBlock block = newBlock(values, types);
        paramBatches = new DB2ParamBatches();
        paramBatches.add(block);
        // With no values the server is not asked to describe parameters, even when output
        // parameters are registered.
        if (values.length > 0) {
            bindParams(block);
        }
        return run();
    }

    /** Runs the prepared statement once per parameter row (chained EXCSQLSTT); the update counts. */
    @Override
    public int[] executeBatch(java.util.List<Object[]> values, java.util.List<int[]> types) throws SQLException {
        paramBatches = new DB2ParamBatches();
        for (int i = 0; i < values.size(); i++) {
            paramBatches.add(newBlock(values.get(i), types.get(i)));
        }
        // Both an empty batch and rows without parameters skip describing.
        if (!values.isEmpty() && values.get(0).length > 0) {
            // every row goes as the parameters the server describes for the first
            describeParameters();
            for (DB2ParamBlock block : paramBatches) {
                for (int j = 0; j < block.getCount(); j++) {
                    // Every block shares block 0's descriptor objects; a change to one descriptor
                    // shows in all rows.
                    block.setDescriptor(j, paramBatches.getBlock(0).getDescriptor(j));
                }
            }
        }
        // Warnings are cleared before the unit of work starts, so only this batch's replies are
        // reported.
        executionContext.clearWarnings();
        baseConnection.beginUnitOfWork();
        executeBatch();
        return getCursorRowCounts();
    }

    /** Runs SQL texts as one chain of EXCSQLIMM; the update counts. */
    public int[] executeBatch(java.util.List<String> texts) throws SQLException {
        paramBatches = null;
        // An empty list runs a request of ""; the first text is both the request's starting SQL
        // and batch entry 0.
        DB2QueryRequest batch = newRequest(texts.isEmpty() ? "" : texts.get(0));
        for (String text : texts) {
            batch.addBatch(text);
        }
        bindStatement(batch);
        executionContext.clearWarnings();
        baseConnection.beginUnitOfWork();
        executeBatch();
        return getCursorRowCounts();
    }

    /**
     * The parameters of one execution: values set are input (kind 1), registered output
     * parameters both input and output (4), of the type that marks them (OUTPUT); an output
     * parameter without a value goes as NULL.
     */
    private DB2ParamBlock newBlock(Object[] values, int[] types) throws SQLException {
        // The count covers the highest registered output index. For example, 2 values and outputs
        // at 1 and 3 give 3 entries, the third a NULL output.
        int count = outTypes.isEmpty() ? values.length : Math.max(values.length, ((java.util.TreeMap<Integer, Integer>) outTypes).lastKey());
        DB2ParamBlock block = new DB2ParamBlock(count, baseConnection.exceptions, baseConnection.jdbcConnection);
        for (int i = 0; i < count; i++) {
            // A position counts as set when it has a value or a non-zero type, so a typed NULL is
            // still sent as a value.
            boolean set = i < values.length && (values[i] != null || types[i] != 0);
            Integer out = outTypes.get(i + 1);
            if (out == null) {
                block.setParamInfo(i + 1, 1, new DB2ParamInfo(baseConnection, types[i], values[i]));
            } else {
                block.setParamInfo(i + 1, 4, new DB2ParamInfo(baseConnection, OUTPUT, set ? values[i] : null));
            }
        }
        return block;
    }

    @Override
    public void registerOutParameter(int index, int sqlType) {
        // Registrations stay across executions; resetState leaves them, and registering an index
        // again replaces its type.
        outTypes.put(index, sqlType);
    }

    @Override
    public void registerOutParameter(int index, int sqlType, int scale) {
        outTypes.put(index, sqlType);
    }

    /** An output parameter's value as the call returned it (the return status for index 1 of {? = call}). */
    @Override
    public Object getOutParameter(int index) throws SQLException {
        // Output values are read from the first block only, so after a batch they belong to its
        // first row.
        DB2ParamInfo parameter = paramBatches == null ? null : paramBatches.getBlock(0).getParameter(index);
        if (parameter == null) {
            throw new SQLException("Parameter " + index + " is not an output parameter", "07009");
        }
        return parameter.getValue() == null ? null : parameter.getValue().getObject();
    }

    /** The next result set of a call. */
    @Override
    public boolean getMoreResults() throws SQLException {
        // Cleared first, so when the call has no further result set, getResultSet returns null.
        resultSet = null;
        if (executeStep() != 2) {
            return false;
        }
        resultSet = openCursor();
        // The cursor is tied to this statement before it is handed out.
        resultSet.attach(this);
        return true;
    }

    /** Sends the bound request and reads its first result: true for a result set. */
    private boolean run() throws SQLException {
        resultSet = null;
        executionContext.clearWarnings();
        baseConnection.beginUnitOfWork();
        executeStatement();
        if (executeStep() != 2) {
            return false;
        }
        resultSet = openCursor();
        resultSet.attach(this);
        return true;
    }

    @Override
    public ImplResultSet getResultSet() {
        return resultSet;
    }

    /** The columns of the prepared query, described before it runs. */
    @Override
    public ImplResultSet getMetaData() throws SQLException {
        // A null description means the prepared text returns no rows, and the metadata is then
        // null.
        DB2ResultSetData data = fetchResult(null);
        return data == null ? null : new DB2EmptyResult(data);
    }

    /** The identity value the last insert generated, as a one-row result of column KEY_VALUE. */
    @Override
    public ImplResultSet getGeneratedKeys() throws SQLException {
        DB2ResultSetData columns = fetchIdentity();
        if (columns == null) {
            // Never null: a statement without an identity value gets an empty result.
            return new DB2EmptyResult();
        }
        DB2AbstractStatement keys = buildResultSet();
        // Only a values result takes the identity's column description; any other result keeps its
        // own.
        if (keys instanceof DB2ValuesResult) {
            ((DB2ValuesResult) keys).columns = columns;
        }
        return keys;
    }

    @Override
    public SQLWarning getWarnings() {
        return executionContext.getWarnings();
    }

    @Override
    public void clearWarnings() {
        executionContext.clearWarnings();
    }

    @Override
    public void setFetchSize(int rows) {
        fetchSize = rows;
    }

    @Override
    public void setMaxRows(int max) {
        maxRows = max;
    }

    @Override
    public void close() throws SQLException {
        closeAll();
    }
}
