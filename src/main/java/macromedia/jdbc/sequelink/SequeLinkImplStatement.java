/*
 * Runs SQL for one connection through a server statement context and turns the replies into the
 * framework's result, parameter and row objects. A statement can run directly, run after
 * prepare(), be prepared and run together, run as a batch, or run as a numbered catalog request
 * built from the framework's metadata kind and filter values. The prepared and sqlChanged flags
 * pick the execute path. The columnsAreBound and parametersAreBound flags, with cursorVariables,
 * parameterVariables and boundTypes, record what is defined on the server. The fetch counters and
 * the prefetched flag track the position in the current block of rows. execute() must come before
 * result sets are read, and describeColumns() before fetchRow(), because bindColumns() needs
 * cursorVariables. After each server call, addWarnings() moves the server's warnings into the
 * framework's warning list.
 */
package macromedia.jdbc.sequelink;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import macromedia.jdbc.sequelink.columns.SequeLinkBigintColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkBinaryColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkBitColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkBlobColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkCharColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkClobColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkColumnDescribe;
import macromedia.jdbc.sequelink.columns.SequeLinkColumns;
import macromedia.jdbc.sequelink.columns.SequeLinkDatatypeColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkDateColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkDoubleColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkIntegerColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkLongvarbinaryColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkLongvarcharColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkNumericColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkPseudoColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkRealColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkTimeColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkTimestampColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkVarbinaryColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkVarcharColumn;
import macromedia.jdbc.sequelink.parameters.SequeLinkBigintParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkBitParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkBlobParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkClobParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkDateParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkDoubleParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkIntegerParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkLongvarbinaryParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkLongvarcharParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkNumericParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkParamDescribe;
import macromedia.jdbc.sequelink.parameters.SequeLinkParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkParameters;
import macromedia.jdbc.sequelink.parameters.SequeLinkRealParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkStreamParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkTimeParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkTimestampParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkVarbinaryParameter;
import macromedia.jdbc.sequelink.parameters.SequeLinkVarcharParameter;
import macromedia.jdbc.slbase.BaseColumns;
import macromedia.jdbc.slbase.BaseData;
import macromedia.jdbc.slbase.BaseImplResultSet;
import macromedia.jdbc.slbase.BaseImplResultSetClientSideEmpty;
import macromedia.jdbc.slbase.BaseImplStatement;
import macromedia.jdbc.slbase.BaseParameter;
import macromedia.jdbc.slbase.BaseParameterInfo;
import macromedia.jdbc.slbase.BaseParameters;
import macromedia.jdbc.slbase.BaseSQL;
import macromedia.sequelink.ctxt.stmt.StatementContext;
import macromedia.sequelink.describe.VariableDescriptor;
import macromedia.sequelink.ssp.Diagnostic;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.util.UnSyncVector;

/**
 * Every server call takes diagnosticList, and addWarnings() empties it afterwards. Fields reset by
 * execute(), executeBatch() and reset() must stay consistent with the result currently open on
 * stmtCtxt.
 */
public final class SequeLinkImplStatement extends BaseImplStatement {

    /**
     * Owning connection; close() sets it to null.
     */
    private SequeLinkImplConnection implCon;
    /**
     * Server-side statement context that receives every associate, execute, fetch and free
     * request; close() deactivates it and sets it to null.
     */
    private StatementContext stmtCtxt;
    /**
     * Collects warnings from server calls until addWarnings() copies them out.
     */
    private DiagnosticList diagnosticList;
    // true if the sql has been prepared
    private boolean prepared;
    // true if the sql has changed - used to decide whether to prepare at execute
    private boolean sqlChanged;
    // true if the driver has bound columns
    private boolean columnsAreBound;
    // true if the driver has bound parameters
    private boolean parametersAreBound;
    // describe info for columns
    private SequeLinkColumns cursorVariables;
    // describe info for parameters
    private SequeLinkParameters parameterVariables;
    // types of the parameter set the parameters are bound for
    private List<Integer> boundTypes;

    // rows fetched into buffers in fetch (0..fetchBatchSize)
    private int rowsInBatch;
    // 1 if fetched not end, 0 otherwise
    private int fetchFlag;
    // position number in batch
    private int fetchedFromBatch;
    // number of rows fetched from cursor in fetch
    private int fetchedFromCursor;

    // true if the statement has produced further results
    private boolean multipleResults;
    // rsn of database metadata query
    private int rsn;

    // update counts of the last batch execution
    private int[] updateCounts;
    // rowid column name
    private String rowid;
    
    /**
     * Row cap for the open result set. getNextResultSet() copies it from maxRows, so a later
     * change to maxRows only affects result sets opened afterwards. The value 0 means no cap, and
     * reset() sets it back to 0.
     */
    private int myMaxRows;

    // True if it is desirable and feasible to retrieve multiple rows at once
    private boolean allowBlockFetch;
    // True if bigint parameters should be mapped to decimal
    private boolean MSSMapLongToDecimal;
    // True if ORACLE NUMBERs with no scale or precision are returned as numeric
    private boolean ORANumber0IsNumeric;
    // Flags whether or not catalog is supported
    private boolean supportsCatalogs;
    // status of the last execute
    private Result result;
    // Server version that we connected to.
    private int serverVersion;
    
    // TRUE once the statement has been closed.
    private boolean alreadyClosed = false;
    // TRUE if there is currently an open prefetch on the statement
    private boolean prefetched;
    // TRUE if driver supports prefetch
    private boolean allowPrefetch;
    // Default encoding for sending parameters if DESCRIBE PARAMETER
    // is not supported.
    private String defaultParameterEncoding;
    
    /**
     * Highest column of the current row already cached through getData(). fetchRow() sets it back
     * to 0, so caching restarts for each row.
     */
    private int lastAccessedColumn;
    
    // Workaround flag passed on to the parameter describes.
    private boolean isBadDescribeParam54;
    
    /**
     * Reads every per-connection option once, so later changes to the connection context do not
     * affect a statement that already exists.
     */
    SequeLinkImplStatement(SequeLinkImplConnection implCon) {
        this.implCon = implCon;
        // Each statement gets its own context built on the connection's context, so its cursor and
        // bindings are separate from those of other statements.
        stmtCtxt = new StatementContext(implCon.conCtxt);
        diagnosticList = new DiagnosticList();
        allowBlockFetch = implCon.conCtxt.allowBlockFetch();
        MSSMapLongToDecimal = implCon.conCtxt.MSSMapLongToDecimal();
        ORANumber0IsNumeric = implCon.conCtxt.ORANumber0IsNumeric();
        serverVersion = implCon.conCtxt.getServerVersion();
        // The row id column name is looked up once here and stored for getRowIdColumnName(); an
        // empty name is stored as null.
        rowid = _getRowIdColumnName();
        allowPrefetch = implCon.conCtxt.allowPrefetch();
        // disable prefetch if block fetch is disabled
        allowPrefetch  &= allowBlockFetch;
        
        try {
            // Warnings from these two setup queries go to a throwaway list and never reach the
            // statement's warnings.
            DiagnosticList tempDG = DiagnosticList.GetADummyList();
            defaultParameterEncoding = implCon.conCtxt.getDefaultParameterEncoding(tempDG);
            supportsCatalogs = implCon.conCtxt.supportsCatalogs(tempDG);
        } catch (SQLException ex) {
            // If the setup query fails, parameters fall back to an empty encoding, which
            // bindParametersNormal() passes to overrideEncoding() when the server cannot describe
            // parameters.
            defaultParameterEncoding = "";
            // If the query fails, assume catalogs are supported.
            supportsCatalogs = true;
        }
        isBadDescribeParam54 = implCon.conCtxt.WABadDescribeParam54();
    }

    /**
     * Lets other driver classes of this package reach the owning connection.
     */
    SequeLinkImplConnection getImplConnection() {
        return implCon;
    }
    
    /**
     * Any outstanding prefetch is dropped first, because its reply would otherwise still be
     * pending when the context is deactivated. Warnings are collected before diagnosticList is set
     * to null, and then the other references are released.
     */
    public void close() throws SQLException {
        if( prefetched ) {
            stmtCtxt.discardFetch( diagnosticList );
            prefetched = false;
        }
        stmtCtxt.deactivate( diagnosticList );
        addWarnings();
        if( cursorVariables != null ) {
            cursorVariables.cleanUp();
            cursorVariables = null;
        }
        parameterVariables = null;
        updateCounts = null;
        diagnosticList = null;
        implCon = null;
        stmtCtxt = null;
        
        // closeCursor() checks this flag and returns early, because the context and parameter
        // objects have been released.
        alreadyClosed = true;
    }

    /**
     * Copies each chained SQLWarning into the framework's warnings as message 6001, with the
     * warning text as its only token and the original SQLState and error code. It then clears the
     * list so the next call does not add the same warnings again.
     */
    private void addWarnings() {
        SQLWarning warning = diagnosticList.getSQLWarning();
        if (warning != null) {
            String[] tokens = new String[1];
            do {
                tokens[0] = warning.getMessage();
                warnings.add(6001, tokens,
                        warning.getSQLState(), warning.getErrorCode());
                warning = warning.getNextWarning();
            } while (warning != null);
            diagnosticList.clear();
        }
    }

    /**
     * An rsn of 999 means the catalog request has no server result. It is set by
     * mapDatabaseMetaDataResultSetToRsn() or by an empty string-list filter, and it yields an
     * empty client-side result set without asking the server for rows.
     */
    public BaseImplResultSet getNextResultSet() throws SQLException {
        
        if( this.rsn == 999 ) {
            return new BaseImplResultSetClientSideEmpty();
        }
        
        // Fixes the row cap for the rows of this result set, which calculateBatchSize() and
        // fetchBatch() compare with fetchedFromCursor.
        this.myMaxRows = this.maxRows;
        
        return new SequeLinkImplResultSet(this);
    }

    /**
     * Moves the server to the next result of the last execution and resets the block counters so
     * fetchBatch() starts fresh. fetchFlag is 1 only when the new result is a result set, so
     * fetchBatch() never fetches on an update count or on the end of results.
     */
    private void nextResult() throws SQLException {
        stmtCtxt.nextResult(parameterVariables.getNormalOutputParams(),
                diagnosticList);
        addWarnings();
        rowsInBatch = 0;
        fetchedFromBatch = 0;
        result.setResult(stmtCtxt.getResultType(), stmtCtxt.getRowCount());
        if (result.isResultSet()) {
            fetchFlag = 1;
        } else {
            fetchFlag = 0;
        }
        // Setting multipleResults makes the next execute() free the column bindings. A new result
        // set has its own columns, so the old bindings are freed at once, and fetchRow() binds
        // again after the next describe.
        if (!result.isEnd()) {
            multipleResults = true;
            if (result.isResultSet()) {
                invalidateCursorVariables();
            }
        }
    }

    /**
     * Closing the current cursor means moving on to the next result. The steps match nextResult()
     * but are skipped for a closed statement or a catalog result set.
     */
    void closeCursor() throws SQLException {
        if( prefetched ) {
            stmtCtxt.discardFetch( diagnosticList );
            prefetched = false;
        }
        
        if (alreadyClosed) {
            return;
        }
        
        // Database metadata result sets have no further results to advance to.
        if( databaseMetaDataResultSet != 0 ) {
            return;
        }
        stmtCtxt.nextResult(parameterVariables.getNormalOutputParams(),
                diagnosticList);
        addWarnings();
        result.setResult(stmtCtxt.getResultType(), stmtCtxt.getRowCount());
        rowsInBatch = 0;
        fetchedFromBatch = 0;
        if (result.isResultSet()) {
            fetchFlag = 1;
        } else {
            fetchFlag = 0;
        }
        if (!result.isEnd()) {
            multipleResults = true;
            if (result.isResultSet()) {
                invalidateCursorVariables();
            }
        }
    }

    /**
     * Result code 104 means the next result has not been fetched from the server yet, so
     * nextResult() advances and the code is read again. For example, if the code is 104 and after
     * advancing it is 101, the method returns 2. Codes 100 to 103 map one-to-one to framework
     * codes; any other code is an internal error.
     */
    public int getNextResultType() throws SQLException {
        int type = result.getNextResultType();
        if (type == 104) {
            nextResult();
            type = result.getNextResultType();
        }

        switch (type) {
            case 100:
                return 3;
            case 101:
                return 2;
            case 102:
                return 0;
            case 103:
                return 1;
            default:
                throw new InternalError(getClass().getName() +
                        " getNextResultType");
        }
    }

    /**
     * Row count of the current result as the server reported it, as recorded in result.
     */
    public int getNextRowsAffectedCount() throws SQLException {
        return result.getRowCount();
    }

    /**
     * Turns the framework's metadata kind into the server request number passed to execRsn(). For
     * example, kind 8 gives 105, or 999 when catalogs are not supported, and getNextResultSet()
     * then returns an empty result. Kind 17 and any kind not listed also give 999.
     */
    private int mapDatabaseMetaDataResultSetToRsn() {
        switch (databaseMetaDataResultSet) {
            case 1:
                return 103;
            case 2:
                return 107;
            case 3:
                return 116;
            case 4:
                return 106;
            case 5:
                return 101;
            case 6:
                return 102;
            case 7:
                return 110;
            case 8:
                if (!supportsCatalogs) {
                    return 999;
                }
                return 105;
            case 9:
                return 108;
            case 10:
                return 115;
            case 11:
                return 114;
            case 12:
                return 113;
            case 13:
                return 117;
            case 14:
                return 112;
            case 15:
                // older servers only know the original request number
                if (serverVersion < 84082688) {
                    return 104;
                }
                return 118;
            case 16:
                return 109;
            case 18:
                return 111;
        }

        return 999;
    }

    /**
     * Frees the server's column definitions (variable kind 1) and the local column objects, but
     * only when they were bound. Unbound describe data is left alone, because describeColumns()
     * replaces it anyway.
     */
    private void invalidateCursorVariables() throws SQLException {
        if (columnsAreBound) {
            stmtCtxt.freeVariables(1, diagnosticList);
            cursorVariables.cleanUp();
            cursorVariables = null;
            columnsAreBound = false;
        }
    }

    /**
     * Server parameter variables (kind 2) are freed only when some were defined as normal
     * parameters. Clearing parametersAreBound forces bindParameters() to bind again even when
     * boundTypes still matches.
     */
    private void invalidateParameterVariables() throws SQLException {
        if (parametersAreBound) {
            if (parameterVariables != null &&
                    parameterVariables.containsNormalParameters()) {
                stmtCtxt.freeVariables(2, 
                        diagnosticList);
            }
            parameterVariables = null;
            parametersAreBound = false;
        }
    }

    /**
     * Marking the text as changed makes prepare() drop the old bindings, and makes execute() use
     * prepareAndExecute() on an already prepared statement.
     */
    protected void setSQL(BaseSQL s) throws SQLException {
        super.setSQL(s);
        sqlChanged = true;
    }

    /**
     * Rows of an earlier result that were prefetched are dropped, because the new text replaces
     * that result.
     */
    public void prepare() throws SQLException {
        if( prefetched ) {
            stmtCtxt.discardFetch( diagnosticList );
            prefetched = false;
        }
        
        updateCounts = null;

        // A second prepare() of the same unchanged text with bindings still present is treated as
        // an internal error, not as a no-op.
        if (sqlChanged) {
            invalidateCursorVariables();
            invalidateParameterVariables();
        } else if (columnsAreBound || parametersAreBound) {
            throw new InternalError(
                    "not expected: sqlChanged == false, columnsAreBound == " +
                    columnsAreBound + ", parametersAreBound == " +
                    parametersAreBound);
        }

        // The server is told whether the text has placeholders. The count comes from the
        // framework's parsed SQL, not from a server describe.
        boolean hasParams = (sql.getParameterCount() != 0);
        stmtCtxt.associate(sql.getFormatted(), hasParams, diagnosticList);

        addWarnings();
        prepared = true;
        sqlChanged = false;
    }

    /**
     * The path depends on the flags. With no prepare(), the text runs through execDirect(). After
     * prepare() followed by setSQL(), it runs through prepareAndExecute(). After prepare() with no
     * change, execute() reuses the server statement. Catalog requests always go through execRsn()
     * with the mapped request number.
     */
    public void execute() throws SQLException {
        if( prefetched ) {
            stmtCtxt.discardFetch( diagnosticList );
            prefetched = false;
        }
        
        updateCounts = null;

        // Column bindings left over from a statement that returned several results are freed,
        // because the new execution may describe different columns.
        if (multipleResults) {
            invalidateCursorVariables();
            multipleResults = false;
        }

        // The request number is computed before parameters are bound, because bindParametersDDA()
        // can replace it with 999 for an empty string-list filter.
        if (databaseMetaDataResultSet != 0) {
            rsn = mapDatabaseMetaDataResultSetToRsn();
        }

        // Parameters are bound once per SQL text and types of the values; later executions only
        // transfer the new values.
        bindParameters();

        // Copies the current values of every parameter set into the bound parameter objects; long
        // values are streamed to the server at this step.
        bindParameterData();

        if (databaseMetaDataResultSet == 0) {
            if (!prepared) {
                invalidateCursorVariables();
                // parameterVariables is never null here, because bindParameters() above always
                // creates it, even when there are no parameters.
                stmtCtxt.execDirect(sql.getFormatted(), sql.resultType(),
                        parameterVariables.getNormalInputParams(),
                        parameterVariables.getNormalOutputParams(),
                        diagnosticList);
            } else {
                if (sqlChanged) {
                    invalidateCursorVariables();
                    boolean hasParams = (sql.getParameterCount() != 0);
                    stmtCtxt.prepareAndExecute(
                            sql.getFormatted(), sql.resultType(), hasParams,
                            parameterVariables.getNormalInputParams(),
                            parameterVariables.getNormalOutputParams(),
                            diagnosticList);
                    // The text now matches the server statement, so later calls with no setSQL()
                    // take the plain execute path.
                    sqlChanged = false;
                } else {
                    stmtCtxt
                            .execute(sql.resultType(),
                                    parameterVariables.getNormalInputParams(),
                                    parameterVariables
                                            .getNormalOutputParams(),
                                    diagnosticList);
                }
            }
        } else {
            stmtCtxt.execRsn(rsn,
                    parameterVariables.getNormalInputParams(),
                    parameterVariables.getNormalOutputParams(), diagnosticList);
        }

        addWarnings();
        // A fresh Result holds the server's first result type and row count. fetchedFromCursor is
        // reset so the max-rows count starts again for this execution.
        result = new Result();
        result.setResult(stmtCtxt.getResultType(), stmtCtxt.getRowCount());
        rowsInBatch = 0;
        fetchedFromBatch = 0;
        fetchedFromCursor = 0;
        fetchFlag = 1;
    }

    /**
     * Batches of SQL texts go to the connection as a whole. Batches of parameter sets are split
     * into runs of sets that share parameter types, and each run is bound and sent as one server
     * batch. Any other SQLException is wrapped in a BatchUpdateException that carries the counts
     * gathered so far.
     */
    public void executeBatch() throws BatchUpdateException {
        try {
            updateCounts = null;
            if (sql.isBatch()) {
                // nextBatchStatement() moves the SQL object to the next batched text, so
                // getFormatted() returns a different text on each pass.
                UnSyncVector v = new UnSyncVector();
                int batchSize = sql.batchSize();
                for (int i = 0; i < batchSize; i++) {
                    sql.nextBatchStatement();
                    v.addElement(sql.getFormatted());
                }
                updateCounts = implCon.executeBatch(v, diagnosticList);
            } else {
                // Each run of parameter sets of the same types is bound for them and goes as one
                // batch; the update counts of the runs follow each other.
                UnSyncVector sets = parameterSets;
                updateCounts = new int[0];
                // Example: if sets 0 and 1 have types [4, -1] and set 2 has [12, -1], the runs are
                // sets 0 to 1 and then set 2. The counts of the two server batches, for instance
                // [1, 1] and [1], are joined into [1, 1, 1].
                for (int from = 0, to; from < sets.size(); from = to) {
                    to = from + 1;
                    while (to < sets.size() && parameterTypes(sets, to).equals(parameterTypes(sets, from))) {
                        to++;
                    }
                    // bindParameters() and bindParameterData() read parameterSets, so the field is
                    // pointed at the current run before they are called.
                    parameterSets = new UnSyncVector();
                    parameterSets.addAll(sets.subList(from, to));
                    bindParameters();
                    int batchSize = bindParameterData();
                    int[] done = updateCounts;
                    try {
                        updateCounts = concat(done, stmtCtxt.executeBatch(batchSize,
                                parameterVariables.getNormalInputParams(),
                                diagnosticList));
                    } catch (BatchUpdateException ex) {
                        // When a later run fails, the exception is rebuilt with the counts of the
                        // earlier runs placed before the failed run's partial counts. The counts
                        // then line up with the whole batch, and the message, state, code and
                        // cause are kept.
                        throw new BatchUpdateException(ex.getMessage(), ex.getSQLState(),
                                ex.getErrorCode(), concat(done, ex.getUpdateCounts()), ex.getCause());
                    }
                }
            }
            addWarnings();
            result = new Result();
            // A batch leaves no result set: the Result gets type 0 and row count -1, and the fetch
            // counters are reset as after execute().
            result.setResult(0, -1);
            rowsInBatch = 0;
            fetchedFromBatch = 0;
            fetchedFromCursor = 0;
            fetchFlag = 1;
        } catch (java.sql.BatchUpdateException ex) {
            throw ex;
        } catch (SQLException ex) {
            // If there are no batch updates the updateCounts will be null.
            // Need to create an integer array with 0 elements.
            if (updateCounts == null) {
                updateCounts = new int[0];
            }
            BatchUpdateException buex = new BatchUpdateException(ex.getMessage(),
                                    ex.getSQLState(), ex.getErrorCode(), 
                                    updateCounts);
            buex.setNextException(ex.getNextException());            
            throw buex;
        }
    }

    /**
     * Returns the statement to an unexecuted state while keeping the server context, the bindings
     * and the prepared text. Because result is set to null, result calls need a new execute().
     */
    public void reset() throws SQLException {
        if( prefetched ) {
            stmtCtxt.discardFetch( diagnosticList );
            prefetched = false;
        }

        updateCounts = null;
        result = null;
        diagnosticList.clear();
        rowsInBatch = 0;
        fetchFlag = 0;
        fetchedFromBatch = 0;
        fetchedFromCursor = 0;
        myMaxRows = 0;
    }

    /**
     * Picks the column class for a described column. For long binary and long character columns, a
     * maximum field size of 1 to 4096, or a precision of at most 4096, gives a buffered
     * variable-length column that still reports the long type. For example, maxFieldSize 0 and
     * precision 2000 give a buffered column, while precision 100000 gives a long column. An
     * unsupported type raises client error 7369.
     */
    private SequeLinkColumn makeColumn(SequeLinkColumnDescribe sqColDesc,
            boolean isDataType, boolean isCHAR) throws SQLException {
        SequeLinkColumn column;
        int type = sqColDesc.getType();

        switch (type) {
            case Types.BINARY:
                column = new SequeLinkBinaryColumn(stmtCtxt, sqColDesc, maxFieldSize);
                break;
            case Types.VARBINARY:
                column = new SequeLinkVarbinaryColumn(stmtCtxt, sqColDesc, maxFieldSize);
                break;
            case Types.LONGVARBINARY:
                if (maxFieldSize > 0 && maxFieldSize <= 4096) {
                    column = new SequeLinkVarbinaryColumn(stmtCtxt, sqColDesc, maxFieldSize);
                    column.setType(type);
                } else if (sqColDesc.getPrecision() <= 4096) {
                    column = new SequeLinkVarbinaryColumn(stmtCtxt, sqColDesc, maxFieldSize);
                    column.setType(type);
                } else  {
                        column = new SequeLinkLongvarbinaryColumn(stmtCtxt, sqColDesc);
                }
                break;
            case Types.BIT:
                column = new SequeLinkBitColumn(stmtCtxt, sqColDesc, maxFieldSize);
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                column = (isDataType) ? new SequeLinkDatatypeColumn(stmtCtxt,
                        sqColDesc, maxFieldSize) : new SequeLinkIntegerColumn(
                        stmtCtxt, sqColDesc, maxFieldSize);
                // Several JDBC types share one column class, and setType() keeps the type reported
                // to callers equal to the described type when it differs from the class's own
                // type.
                if (type != Types.INTEGER) {
                    column.setType(type);
                }
                break;
            case Types.BIGINT:
                column = new SequeLinkBigintColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                column = new SequeLinkDoubleColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                if (type != Types.DOUBLE) {
                    column.setType(type);
                }
                break;
            case Types.REAL:
                column = new SequeLinkRealColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                column = new SequeLinkNumericColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                if (type != Types.NUMERIC) {
                    column.setType(type);
                }
                break;
            case Types.CHAR:
                column = new SequeLinkCharColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.VARCHAR:
                // The extra isCHAR flag is passed only for catalog result sets, where
                // describeColumns() sets it for each column position.
                if (databaseMetaDataResultSet == 0) {
                    column = new SequeLinkVarcharColumn(stmtCtxt, sqColDesc, maxFieldSize);
                } else {
                    column = new SequeLinkVarcharColumn(stmtCtxt, sqColDesc, maxFieldSize, isCHAR);                
                }
                break;
            case Types.LONGVARCHAR:
                if (maxFieldSize > 0 && maxFieldSize <= 4096) {
                    column = new SequeLinkVarcharColumn(stmtCtxt, sqColDesc, maxFieldSize);
                    column.setType(type);
                } else if (sqColDesc.getPrecision() <= 4096) {
                    column = new SequeLinkVarcharColumn(stmtCtxt, sqColDesc, maxFieldSize);
                    column.setType(type);
                } else {
                    column = new SequeLinkLongvarcharColumn(stmtCtxt, sqColDesc);
                }
                break;
            case Types.TIMESTAMP:
                column = new SequeLinkTimestampColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.DATE:
                column = new SequeLinkDateColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.TIME:
                column = new SequeLinkTimeColumn(stmtCtxt, sqColDesc,
                        maxFieldSize);
                break;
            case Types.CLOB:
                column = new SequeLinkClobColumn(stmtCtxt, sqColDesc, implCon);
                break;
            case Types.BLOB:
                column = new SequeLinkBlobColumn(stmtCtxt, sqColDesc, implCon);
                break;
            default:
                throw Diagnostic.ClientCoreError(7369);
        }

        return column;
    }

    /**
     * Builds the parameter object for one position from its JDBC type and mode code. The scale is
     * used only for NUMERIC and DECIMAL. When the option is set, BIGINT goes as a DECIMAL with
     * scale 0. When the connection has no native LOB support, CLOB and BLOB fall back to the long
     * character and long binary forms. Unsupported types raise client error 7369.
     */
    private SequeLinkParameter makeParameter(int voc, int sqlType, int scale,
            int mType) throws SQLException {
        SequeLinkParameter parameter;

        switch (sqlType) {
            case Types.BIT:
                parameter = new SequeLinkBitParameter(stmtCtxt, voc, mType,
                        implCon.exceptions);
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                parameter = new SequeLinkIntegerParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                if (sqlType != Types.INTEGER) {
                    parameter.setType(sqlType);
                }
                break;
            case Types.BIGINT:
                if( MSSMapLongToDecimal ) {
                    parameter = new SequeLinkNumericParameter(stmtCtxt, voc, 0,
                        mType, implCon.exceptions);
                    parameter.setType(Types.DECIMAL);
                } else {
                    parameter = new SequeLinkBigintParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                parameter = new SequeLinkDoubleParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                if (sqlType != Types.DOUBLE) {
                    parameter.setType(sqlType);
                }
                break;
            case Types.REAL:
                parameter = new SequeLinkRealParameter(stmtCtxt, voc, mType,
                        implCon.exceptions);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                parameter = new SequeLinkNumericParameter(stmtCtxt, voc,
                        scale,
                        mType, implCon.exceptions);
                if (sqlType != Types.NUMERIC) {
                    parameter.setType(sqlType);
                }
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                parameter = new SequeLinkVarcharParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                if (sqlType != Types.VARCHAR) {
                    parameter.setType(sqlType);
                }
                break;
            case Types.LONGVARCHAR:
                parameter = new SequeLinkLongvarcharParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                break;
            case Types.DATE:
                parameter = new SequeLinkDateParameter(stmtCtxt, voc, mType,
                        implCon.exceptions);
                break;
            case Types.TIME:
                parameter = new SequeLinkTimeParameter(stmtCtxt, voc, mType,
                        implCon.exceptions);
                break;
            case Types.TIMESTAMP:
                parameter = new SequeLinkTimestampParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                parameter = new SequeLinkVarbinaryParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                if (sqlType != Types.VARBINARY) {
                    parameter.setType(sqlType);
                }
                break;
            case Types.LONGVARBINARY:
                parameter = new SequeLinkLongvarbinaryParameter(stmtCtxt, voc,
                        mType, implCon.exceptions);
                break;
            case Types.CLOB:
                if (implCon.supportsLobsNatively()) {
                    parameter = new SequeLinkClobParameter(stmtCtxt, voc,
                            mType, implCon.exceptions, implCon);
                } else {
                    parameter = new SequeLinkLongvarcharParameter(stmtCtxt,
                            voc, mType, implCon.exceptions);
                }
                break;
            case Types.BLOB:
                if (implCon.supportsLobsNatively()) {
                    parameter = new SequeLinkBlobParameter(stmtCtxt, voc,
                            mType, implCon.exceptions, implCon);
                } else {
                    parameter = new SequeLinkLongvarbinaryParameter(stmtCtxt,
                            voc, mType, implCon.exceptions);
                }
                break;
            default:
                throw Diagnostic.ClientCoreError(7369);
        }

        return parameter;
    }

    /**
     * With no framework columns (bc null), the columns of a normal query come from the server's
     * cursor describe; a null describe means no result columns, and the method returns null. For
     * catalog results, the framework's column list is used: the leading columns become real
     * columns, flagged as character or data-type columns by kind and position, and any others
     * become pseudo columns.
     */
    public BaseColumns describeColumns(BaseColumns bc) throws SQLException {
        int numCols;
        int rsncols;

        // Any earlier column objects are released before being replaced, even when the replacement
        // turns out empty.
        if (cursorVariables != null) {
            cursorVariables.cleanUp();
        }
        cursorVariables = new SequeLinkColumns();

        if (bc == null) {
            VariableDescriptor[][] colDef = stmtCtxt
                    .getDescribeCursor(diagnosticList);
            if (colDef == null) {
                return null;
            }
            numCols = colDef.length;
            for (int i = 0; i < numCols; i++) {
                // column numbering is 1-based
                int voc = i + 1;
                SequeLinkColumnDescribe sqlColDesc = new SequeLinkColumnDescribe(
                        implCon, colDef[voc - 1], voc, ORANumber0IsNumeric);
                SequeLinkColumn column = makeColumn(sqlColDesc, false, false);
                cursorVariables.add(column);
            }
        } else {
            boolean isCHAR = false;
            boolean isDataType = false;
            // Kinds 7 and 18 always have 8 columns and kind 13 always has 13; other kinds take the
            // framework's count.
            if (databaseMetaDataResultSet == 7) {
                rsncols = 8;
            } else if (databaseMetaDataResultSet == 18) {
                rsncols = 8;
            } else if (databaseMetaDataResultSet == 13) {
                rsncols = 13;
            } else {
                rsncols = bc.count(0);
            }            

            numCols = rsncols;
            // Only the leading numCols columns become real columns;
            // the rest are added as pseudo columns below
            if (databaseMetaDataResultSet == 15) {
                // Example: kind 15 on a server below the version threshold gets request 104, so
                // only column 1 is real. The remaining rsncols - 1 columns are pseudo columns in
                // the loop below.
                if (rsn == 104) {
                    numCols = 1;
                }
            } else if (databaseMetaDataResultSet == 2) {
                // Kind 2 keeps 18 real columns and kind 1 keeps 5; any further framework columns
                // become pseudo columns.
                numCols = 18;
            } else if (databaseMetaDataResultSet == 1) {
                numCols = 5;
            }
            for (int i = 0; i < numCols; i++) {
                // column numbering is 1-based
                int voc = i + 1;
                isCHAR = false;
                isDataType = false;
                switch (databaseMetaDataResultSet) {
                case 1:
                    // Example: for kind 1, columns 1, 2 and 4 are flagged as character columns,
                    // and column 3 and any other column are not.
                    isCHAR = (voc <= 2) | (voc == 4);
                    break;
                case 2:
                    isCHAR = (voc <= 3) | (voc == 18);
                    isDataType = (voc == 5);
                    break;
                case 5:
                    isCHAR = (voc <= 2);
                    break;
                case 6:
                    isCHAR = (voc <= 3);
                    isDataType = (voc == 6);
                    break;
                case 7:
                    isDataType = (voc == 3);
                    break;
                case 9:
                    isCHAR = (voc <= 4) | (voc == 8);
                    break;
                case 10:
                    isCHAR = (voc >= 1) && (voc <= 8);
                    break;
                case 11:
                    isCHAR = (voc >= 1) && (voc <= 8);
                    break;
                case 12:
                    isCHAR = (voc >= 1) && (voc <= 8);
                    break;
                case 13:
                    isCHAR = (voc <= 3) | (voc == 5) | (voc == 10);
                    break;
                case 14:
                    isCHAR = (voc <= 3);
                    break;
                case 16:
                    isCHAR = (voc <= 3) || (voc == 6);
                    break;
                case 17:
                    isCHAR = (voc <= 3);
                    isDataType = (voc == 5);
                    break;
                case 18:
                    isDataType = (voc == 3);
                    break;
                default:
                    break;
                }
                SequeLinkColumnDescribe sqlColDesc = new SequeLinkColumnDescribe(
                        implCon, bc.get(voc), voc);
                SequeLinkColumn column = makeColumn(sqlColDesc, isDataType, isCHAR);
                cursorVariables.add(column);
            }
            
            // If the filter descriptor exists then clear the columns
            // from the filter
            if( filterDescriptor != null ) {
                filterDescriptor.removeAllRestrictions();
            }
            // If the sort descriptor exists then set the columns indicator
            // to satisfied (true)
            if( sortDescriptor != null ) {
                sortDescriptor.setSatisfied();
            }
            
            // The remaining columns are added as pseudo columns
            for (int i = numCols; i < rsncols; i++) {
                // column numbering is 1-based
                int voc = i + 1;
                SequeLinkColumnDescribe sqlColDesc = new SequeLinkColumnDescribe(
                        implCon, bc.get(voc), voc);
                // Pseudo columns are not defined on the server; bindColumns() defines only the
                // normal columns.
                SequeLinkPseudoColumn column = new SequeLinkPseudoColumn (
                                                        stmtCtxt, sqlColDesc );
                cursorVariables.add(column);
            }
        }

        return cursorVariables;
    }

    /**
     * Moves to the next row and returns false when there is none. Column definitions are sent to
     * the server the first time a row is needed after a describe. fetchedFromBatch is the 1-based
     * position of the current row in the buffered block, and a new block is fetched only once
     * every buffered row has been used.
     */
    boolean fetchRow() throws SQLException {
        if (!columnsAreBound) {
            bindColumns();
            columnsAreBound = true;
        }
        lastAccessedColumn = 0;
        cursorVariables.clearCache();
        if (fetchedFromBatch < rowsInBatch) {
            fetchedFromBatch++;
            return true;
        }
        return fetchBatch();
    }

    /**
     * Rows to ask for in one fetch. With block fetch on and no long columns, the limit is only the
     * remaining row cap. Example: cap 10 with 7 rows already fetched gives 3. Long columns or no
     * block fetch give 1. A cap of 0 leaves the size unchanged.
     */
    private int calculateBatchSize() {
        int batchSize;

        if( allowBlockFetch && !cursorVariables.containsLongColumns()) {
            batchSize = Integer.MAX_VALUE;
        } else {
            batchSize = 1;
        }
        
        if( myMaxRows > 0 ) {
            batchSize = Math.min(myMaxRows - fetchedFromCursor, batchSize);
        }
        
        return batchSize;
    }
    
    /**
     * Fills the column buffers with the next block and makes its first row current. It stops when
     * the server has signalled the end (fetchFlag 0), or when a row cap is set and already
     * reached.
     */
    private boolean fetchBatch() throws SQLException {
        if (fetchFlag == 0) 
        {
            return false;
        }
        
        if( myMaxRows > 0 && myMaxRows == fetchedFromCursor )
        {
            return false;
        }

        // Old buffered values are cleared before the next block is written into them.
        cursorVariables.clearData();

        // Use the rows of an outstanding prefetch if there is one
        if( prefetched ) {
            // A pending prefetch already asked for this block, so its reply is completed instead
            // of sending a new fetch.
            stmtCtxt.postFetch( diagnosticList );
            prefetched = false;
        } else {
            stmtCtxt.fetch(calculateBatchSize(),
                    cursorVariables, parameterVariables.getNormalOutputParams(),
                    diagnosticList);
        }
        
        
        // The server's row count for this block sets the number of buffered rows and adds to the
        // total checked against the row cap.
        rowsInBatch = stmtCtxt.getRowCount();
        fetchedFromCursor += rowsInBatch;
        fetchFlag = stmtCtxt.getFetchFlag();

        // When more rows remain and there are no long columns, the next block is requested now,
        // and the next fetchBatch() completes it with postFetch(). The size is worked out after
        // fetchedFromCursor has been updated, so the row cap still holds.
        if( allowPrefetch && fetchFlag == 1 && !cursorVariables.containsLongColumns() ) {
            stmtCtxt.preFetch( calculateBatchSize(), cursorVariables,
                               parameterVariables.getNormalOutputParams(), diagnosticList );
            prefetched = true;
        }
        
        if (rowsInBatch == 0) {
            fetchedFromBatch = 0;
            return false;
        }
        // The first row of the new block is current, and fetchRow() serves the rest by advancing
        // fetchedFromBatch.
        fetchedFromBatch = 1;
        return true;
    }

    /**
     * Needs describeColumns() to have run first. A null cursorVariables is an internal error.
     */
    private void bindColumns() throws SQLException {
        if (cursorVariables == null) {
            throw new InternalError(getClass().getName() + " bindColumns");
        }

        // Check for normal columns
        if (cursorVariables.containsNormalColumns()) {
            stmtCtxt.extendedDefine(cursorVariables.getNormalColumns(), 
                    diagnosticList);
        }

    }

    /**
     * Takes the mode and type from which sides are present. Both sides give mode 6, with type and
     * scale taken from the output side. Input only gives mode 2 with scale 0, so an input DECIMAL
     * is built with scale 0. Output only gives mode 5. A parameter with neither side is an
     * internal error.
     */
    private SequeLinkParameter makeParameter(BaseParameter in,
            BaseParameter out, int voc) throws SQLException {
        int mType, sqlType, scale;

        if (in != null && out != null) {
            mType = 6;
            sqlType = out.sqlType;
            scale = out.scale;
        } else if (in != null) {
            mType = 2;
            sqlType = in.sqlType;
            scale = 0;
        } else if (out != null) {
            mType = 5;
            sqlType = out.sqlType;
            scale = out.scale;
        } else {
            throw new InternalError(getClass().getName() + " makeParameter");
        }
        return makeParameter(voc, sqlType, scale, mType);
    }

    /** The input and output type of each parameter of set {@code set}, which bindings are made for. */
    private static List<Integer> parameterTypes(UnSyncVector sets, int set) {
        // Two entries per parameter, input type then output type, with -1 for a missing side.
        // Example: an INTEGER input at position 1 and a VARCHAR output at position 2 give [4, -1,
        // -1, 12]. A null list or a null first set gives an empty list.
        List<Integer> types = new ArrayList<>();
        BaseParameters p = sets == null ? null : (BaseParameters) sets.elementAt(set);
        for (int voc = 1; p != null && voc <= p.count(); voc++) {
            types.add(p.get(voc, 1) == null ? -1 : p.get(voc, 1).sqlType);
            types.add(p.get(voc, 2) == null ? -1 : p.get(voc, 2).sqlType);
        }
        return types;
    }

    /**
     * Joins two count arrays in order; executeBatch() uses it to build the counts of all runs in
     * sequence.
     */
    private static int[] concat(int[] a, int[] b) {
        return IntStream.concat(Arrays.stream(a), Arrays.stream(b)).toArray();
    }

    /** Binds the parameters for the types of the first set, unless they are bound for those already. */
    private void bindParameters() throws SQLException {
        if (parametersAreBound && boundTypes.equals(parameterTypes(parameterSets, 0))) {
            return;
        }
        invalidateParameterVariables();
        boundTypes = parameterTypes(parameterSets, 0);
        // A fresh, possibly empty, parameter list is always created, so callers can ask it for
        // input and output parameters even for statements without placeholders.
        parameterVariables = new SequeLinkParameters();
        if (databaseMetaDataResultSet == 0) {
            bindParametersNormal();
        } else {
            bindParametersDDA();
        }

        // Check for normal parameters
        if (parameterVariables.containsNormalParameters()) {
            stmtCtxt.extendedDefine(parameterVariables.getNormalParams(), 
                        diagnosticList);
        }
        parametersAreBound = true;
    }

    /**
     * Builds one parameter object per position of the first set. With no sets, a null first set or
     * zero parameters, the list stays empty.
     */
    private void bindParametersNormal() throws SQLException {
        BaseParameters p;
        VariableDescriptor[][] varDesc = null;
        int np;

        if (parameterSets == null) {
            return;
        }
        p = (BaseParameters) parameterSets.elementAt(0);
        if (p == null) {
            return;
        }
        np = p.count();
        if (np == 0) {
            return;
        }
        
        // Use the server's parameter descriptions when they are available.
        if (stmtCtxt.hasDescribeParam()) {
            // Warnings from this describe go to a throwaway list and are not reported to the
            // application.
            varDesc = stmtCtxt.getDescribeParam(DiagnosticList.GetADummyList());
            // The framework's parameter count must match the server's describe, or binding would
            // pair descriptions with the wrong positions.
            if (varDesc.length != np) {
                throw new InternalError(
                        "Framework and SequeLink Server disagree on parameter count");
            }
        }
        
        for (int voc = 1; voc <= np; voc++) {
            SequeLinkParameter sqp = makeParameter(p.get(voc, 1), p
                    .get(voc, 2), voc);
            parameterVariables.add(sqp);
            // Use the described encoding, or the default one otherwise.
            if (varDesc != null) {
                 SequeLinkParamDescribe sqParamDesc = new SequeLinkParamDescribe(
                                    varDesc[voc-1], voc, isBadDescribeParam54);
                 sqp.overrideEncoding(sqParamDesc.getEncoding());
            } else {
                 sqp.overrideEncoding(defaultParameterEncoding);
            }
        }
    }

    /**
     * Takes a 0-based filter index and tells whether that restriction is a catalog name for the
     * current metadata kind. Example: for kind 10, indexes 0 and 3 are catalog restrictions, and
     * for kinds not listed none are.
     */
    private boolean isCatalogParam(int paramNumber) {
        int voc = paramNumber + 1;

        switch (databaseMetaDataResultSet) {
        case 1:
            return (voc == 1);
        case 2:
            return (voc == 1);
        case 5:
            return (voc == 1);
        case 6:
            return (voc == 1);
        case 7:
            return (voc == 1);
        case 9:
            return (voc == 1);
        case 10:
            return (voc == 1) || (voc == 4);
        case 11:
            return (voc == 1);
        case 12:
            return (voc == 1);
        case 13:
            return (voc == 1);
        case 14:
            return (voc == 1);
        case 16:
            return (voc == 1);
        case 18:
            return (voc == 1);
        }

        return false;
    }

    /**
     * Turns each filter restriction of a catalog request into an input parameter with its value
     * set at once. A non-null catalog restriction on a server without catalog support raises error
     * 7474, while a null one is sent as a VARCHAR. Values of any type other than String, Boolean,
     * Integer or String[] are an internal error.
     */
    private void bindParametersDDA() throws SQLException {
        int numDB = (filterDescriptor == null) ? 0 :
            filterDescriptor.getRestrictionCount();
        for (int i = 0; i < numDB; i++) {
            Object newValue = filterDescriptor.getRestrictionByIndex(i);
            int mappedType;
            int nativeType;            
            if (isCatalogParam(i) && !supportsCatalogs
                    && newValue != null) {
                throw Message.Gen.getSqlException(7474);
            }

            if ((newValue == null) || (newValue instanceof String)) {
                mappedType = 10;
                nativeType = Types.VARCHAR;
            } else if (newValue instanceof Boolean) {
                mappedType = 9;
                nativeType = Types.BIT;
            } else if (newValue instanceof Integer) {
                mappedType = 4;
                nativeType = Types.INTEGER;
            } else if (newValue instanceof String[]) {
                // A string array goes as one comma-separated VARCHAR. Example: {"TABLE", "VIEW"}
                // becomes "TABLE,VIEW".
                String strings[] = (String[]) newValue;
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < strings.length; j++) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(strings[j]);
                }
                // an empty list yields an empty result set
                if (sb.length() == 0) {
                    // execute() has already mapped the request number, so this value replaces it
                    // and getNextResultSet() then returns an empty result set.
                    rsn = 999;
                }
                mappedType = 10;
                newValue = sb.toString();
                nativeType = Types.VARCHAR;
            } else {
                throw new InternalError(getClass().getName() +
                        " bindParametersDDA" + " - unexpected object " +
                        newValue.getClass().getName());
            }
            BaseParameter in = new BaseParameter(nativeType, mappedType,
                    newValue, implCon.con);
            SequeLinkParameter sqp = makeParameter(in, null, i + 1);
            parameterVariables.add(sqp);
            // The value is stored at bind time because catalog requests take their values from the
            // filter, not from parameterSets.
            sqp.setDataIn(in);
        }
    }

    /**
     * Copies each parameter set's values into the bound parameter objects and returns the number
     * of sets. For each set, inputs and outputs are matched in position order to the separate
     * input and output lists, skipping missing sides. A null set or a set with no parameters ends
     * the loop early but still returns the full count.
     */
    private int bindParameterData() throws SQLException {
        int batchSize;
        
        if (parameterSets == null) {
            return 0;
        }

        batchSize = parameterSets.size();
        if (batchSize == 0) {
            return 0;
        }
        for (int i = 0; i < batchSize; i++) {
            boolean isBatch = (i > 0);
            BaseParameters p = (BaseParameters) parameterSets
                    .elementAt(i);
            if (p == null) {
                return batchSize;
            }
            int np = p.count();
            if (np == 0) {
                return batchSize;
            }
            int inj = 0;
            int outj = 0;
            UnSyncVector inputParams = parameterVariables.getInputParams();
            UnSyncVector outputParams = parameterVariables.getOutputParams();
            for (int voc = 1; voc <= np; voc++) {
                BaseParameter in = p.get(voc, 1);
                BaseParameter out = p.get(voc, 2);
                if (in != null) {
                    SequeLinkParameter sqp = (SequeLinkParameter) inputParams.elementAt(inj++);
                    // In a multi-set batch, only the first set's parameters are marked as batch
                    // parameters. Example: with 3 sets of 2 inputs, the two parameter objects are
                    // marked once, then given the values of sets 0, 1 and 2 in turn.
                    if( isBatch == false &&  (batchSize > 1)) {
                        sqp.setBatch();
                    }
                    sqp.setDataIn(in);
                    // Long values are streamed to the server as each set is copied, not with the
                    // execute request.
                    if (sqp.isLong()) {
                        ((SequeLinkStreamParameter) sqp).xfer(diagnosticList);
                    }
                }
                if (out != null) {
                    ((SequeLinkParameter) outputParams
                            .elementAt(outj++)).setDataOut(out);
                }
            }
        }
        return batchSize;
    }

    /**
     * Columns must be read from the buffer in order, so any columns before voc that were not yet
     * read are cached first. Example: after fetchRow(), getData(4, …) caches columns 1 to 3 and
     * then reads column 4. The row index passed on is the 0-based position of the current row in
     * the block.
     */
    BaseData getData(int voc, int fpos) throws SQLException {
        while(( lastAccessedColumn + 1 ) < voc) {
            lastAccessedColumn++;
            cursorVariables.cacheData( lastAccessedColumn, fetchedFromBatch - 1,
                    diagnosticList );
        }
        return cursorVariables.getData(voc, fpos, fetchedFromBatch - 1,
                diagnosticList);
    }

    /**
     * Returns the name looked up at construction: null when the connection reported none or an
     * empty name.
     */
    public String getRowIdColumnName() {
        return rowid;
    }

    private String _getRowIdColumnName() {
        String rid = implCon.getRowIdColumnName(diagnosticList);
        if( rid == null ) {
            return null;
        }
        if( rid.length() == 0 ) {
            return null;
        }
        return rid;
    }

    /**
     * Lists of SQL texts are supported; executeBatch() sends them through the connection.
     */
    public boolean supportsBatchStatements() {
        return true;
    }

    /**
     * Batches of parameter sets are supported; executeBatch() groups them into runs with the same
     * types.
     */
    public boolean supportsBatchParameters() {
        return true;
    }

    /**
     * Null after execute(), prepare(), reset() or close() until executeBatch() stores counts;
     * empty when a batch failed before any counts were returned.
     */
    public int [] getBatchRowsAffectedCount() throws SQLException {
        return updateCounts;
    }

    /**
     * Passes the request straight to the statement context, without diagnosticList.
     */
    public void cancel() throws SQLException {
        stmtCtxt.cancel();
    }
    
    /**
     * The timeout goes to the statement context, and any warnings stay in diagnosticList until the
     * next addWarnings().
     */
    public void setQueryTimeout(int value) throws SQLException {
        stmtCtxt.setQueryTimeout(value, diagnosticList);
    }

    /**
     * Returns 1 when the text contains a '?' anywhere and 0 otherwise. Example: "select 1" gives
     * 0.
     */
    public int getRequiredSQLProcessing(String sql) {
        int qmark = sql.indexOf('?');
        if (qmark >= 0) {
            return 1;
        } else {
            return 0;
        }
    }                
    
    /**
     * Fills the framework's parameter info from the server's describe, or does nothing when the
     * server cannot describe parameters. A null describe counts as zero parameters and must still
     * match p.count(). Descriptions are numbered from 1, but setParameterInfo() takes the 0-based
     * index.
     */
    public void describeParameters(BaseParameters p) throws SQLException {
        int np;
        
        if( !stmtCtxt.supportsDescribeParam() ) {
            return;
        }
        
        VariableDescriptor[][] varDesc = stmtCtxt
                    .getDescribeParam(diagnosticList);
        
        np = ( varDesc == null ) ? 0 : varDesc.length;
        
        if( np != p.count() ) {
            throw new InternalError("Framework and SequeLink Server disagree on parameter count");
        }
        
        for( int i=0; i<np; i++ ) {
            SequeLinkParamDescribe pd = 
                new SequeLinkParamDescribe(varDesc[i], i+1, isBadDescribeParam54);
            BaseParameterInfo pi = new BaseParameterInfo();
            pi.sqlType = pd.getType();
            pi.mode = pd.getMode();
            pi.nullable = pd.isNullable();
            pi.signed = pd.isSigned();
            pi.precision = pd.getPrecision();
            pi.scale = pd.getScale();
            pi.nativeTypeName = pd.getTypeName();
            pi.typeClassName = pd.getTypeClassName();
            p.setParameterInfo(i,pi);
        }
    }
    
}
