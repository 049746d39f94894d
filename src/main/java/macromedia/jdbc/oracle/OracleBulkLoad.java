/*
 * Loads rows from a row source into a server table over the connection's network channel, sending
 * them in batches through a cursor opened on that table. fetchRows drives the work: it either
 * reuses the cursor and row batch left by an earlier call (statement-supplied mode without
 * explicit setup), or it parses the table name, takes or describes the columns, reorders them with
 * buildColumnOrder, opens the cursor with defineCursor and builds a RowBatch. Rows are then bound
 * one at a time, and sendFetch sends the batch whenever it fills, the source runs out or the row
 * limit is reached; the server's row count is added to rowsLoaded each time. Every request follows
 * the same order: write, mark it as the connection's current request, flush, start receiving,
 * clear the shared response's error code, then read the reply. At the end the cursor is closed
 * with sendCursorAction, or it is left open and the load is handed back to the connection when a
 * statement supplied it and cursors are not closed.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oracle.net8.Net8Response;
import macromedia.jdbc.oracle.net8.OracleCloseRequest;
import macromedia.jdbc.oracle.net8.OracleFetchRequest;
import macromedia.jdbc.oracle.net8.OracleQueryRequest;
import macromedia.jdbc.oracle.net8.ResponseReader;

public class OracleBulkLoad extends macromedia.jdbc.oraclebase.BaseBulkLoad
{
    private static String footprint = "$Revision: #4 $";

    private OracleImplConnection connection;
    private RequestContext errorHandler;
    /**
     * Each instance builds its own reader on the connection's session, and every request this load
     * makes goes through it.
     */
    private ResponseReader channel;

    /**
     * The statement that supplies the load, or null when the load was built from a connection; in
     * statement-supplied mode, rows that fail to bind are reported to it.
     */
    private OracleImplStatement source;
    /**
     * One response object is reused for every request. Its errorCode is cleared before each read
     * so that an earlier failure is not reported again. It is the connection's default response or
     * the statement's status message.
     */
    private Net8Response response;

    /**
     * Columns to load, in the caller's or the described order; null means they are described from
     * the server the next time fetchRows sets up the cursor.
     */
    private ColumnDescriptor[] columns;
    /**
     * Filled by buildColumnOrder: orderedColumns[k] is the column sent in position k, and
     * columnIndexes[k] is that column's index in columns, which RowBatch uses to take values from
     * the row source.
     */
    private ColumnDescriptor[] orderedColumns;
    private int[] columnIndexes;

    /**
     * Batch of bound rows; it is created after the cursor is defined and reset after each send so
     * it can be filled again.
     */
    private RowBatch rowFetcher;
    /**
     * Replaced by the query request's stream version once the cursor is defined.
     */
    private short streamVersion = 300;
    /**
     * True from a successful defineCursor until the cursor is closed. While it is false,
     * sendCursorAction sends nothing, and fetchRows defines the cursor only while it is false.
     */
    public boolean cursorOpen = false;

    /**
     * These requests are created lazily on first use and kept for later loads on this instance.
     */
    private OracleQueryRequest queryRequest;
    private OracleFetchRequest fetchRequest;
    private OracleCloseRequest closeRequest;
    /**
     * Cursor number read from the query request after definition; it is stamped on every fetch and
     * close request.
     */
    private short cursorId;

    /**
     * fromSource is fixed by the constructor and is true when a statement supplies the load.
     * fromSourceExplicit starts with the same value and is changed by setSourceMode. fetchRows
     * skips cursor setup only when fromSource is true and fromSourceExplicit is false.
     */
    boolean fromSource;
    boolean fromSourceExplicit;

    // **********************************************************************************************
    /**
    * OracleBulkLoad
    * @param connection The OracleConnection which created this request.
    */
    // **********************************************************************************************
    public OracleBulkLoad(OracleImplConnection connection)
    {
        super(connection.baseConnection);

        this.connection = connection;
        this.source = null;
        channel = new macromedia.jdbc.oracle.net8.ResponseReader(this.connection.session);
        // The response and exception factory come from the connection itself, and both source
        // flags start false, so every fetchRows sets up the cursor path.
        response = this.connection.defaultResponse;
        errorHandler = this.connection.exceptionFactory;
        fromSource = false;
        fromSourceExplicit = false;
    }

    // **********************************************************************************************
    /**
    * OracleBulkLoad
    * @param source The statement which supplies the connection and the response.
    */
    // **********************************************************************************************
    public OracleBulkLoad(OracleImplStatement source)
    {
        super(source.connection.baseConnection);

        // Same wiring as the connection form, but the response is the statement's status message
        // and both flags start true, so the first fetchRows still sets up the cursor.
        this.source = source;
        connection = source.oracleConnection;
        channel = new macromedia.jdbc.oracle.net8.ResponseReader(connection.session);
        response = this.source.statusMessage;
        errorHandler = connection.session.exceptionFactory;
        fromSource = true;
        fromSourceExplicit = true;
    }


    // **********************************************************************************************
    /**
    * setColumns
    * Sets the columns that need to be loaded. If not set i.e. is <code>null</code>
    * the columns of the target table are described from the server.
    *
    * @param columns An array of ColumnDescriptor.
    */
    // **********************************************************************************************
    public void setColumns(ColumnDescriptor[] columns)
    {

        // Takes effect only on a fetchRows that sets up the cursor, because buildColumnOrder reads
        // this array there.
        this.columns = columns;
    }


    // **********************************************************************************************
    /**
    * setSourceMode
    * @param mode False means fetchRows will only bind rows from the row source, while true means
    * it will first set up the cursor for the target table.
    */
    // **********************************************************************************************
    public void setSourceMode(boolean mode)
    {
        // This has an effect only for a load built from a statement, because fetchRows also needs
        // fromSource to be true before it skips setup.
        fromSourceExplicit = mode;
    }


    // **********************************************************************************************
    /**
    * buildColumnOrder
    * Plain columns first, then LOBs, then the LONG column last.
    */
    // **********************************************************************************************
    private final void buildColumnOrder()
    {
        // Both arrays are rebuilt with one slot per column. Example: type codes [2, 112, 8, 1]
        // give orderedColumns [c0, c3, c1, c2] and columnIndexes [0, 3, 1, 2]. Plain columns keep
        // their order, then come those with codes 112 or 113, then the column with code 8 or 24.
        columnIndexes = new int[columns.length];
        orderedColumns = new ColumnDescriptor[columns.length];

        int orderPtr = 0;
        // Index of the column with code 8 or 24 that goes last, or -1 when there is none.
        int discPos = -1;
        int[] lobs = new int[columns.length];
        // lobLen is the index of the last filled slot in lobs, so -1 means the list is empty and
        // the count of entries is lobLen + 1.
        int lobLen = -1;

        for(int i=0; i<columns.length; i++)
        {
            ColumnDescriptor column = columns[i];
            if (column.typeCode == 8 ||
                column.typeCode == 24)
            {
                discPos = i;
            }
            else if (column.typeCode == 112 ||
                column.typeCode == 113) {
                lobs[++lobLen] = i;
            }
            else
            {
                orderedColumns[orderPtr] = column;
                columnIndexes[orderPtr] = i;
                orderPtr++;
            }
        }
        if (lobLen != -1)
        {
            for(int i=0; i<=lobLen; i++)
            {
                orderedColumns[orderPtr] = columns[lobs[i]];
                columnIndexes[orderPtr] = lobs[i];
                orderPtr++;
            }
        }
        if (discPos != -1)
        {
            orderedColumns[orderPtr] = columns[discPos];
            columnIndexes[orderPtr] = discPos;
        }
    }


    // **********************************************************************************************
    /**
    * defineCursor
    * @exception Throws SQLException if network stream fails.
    */
    // **********************************************************************************************
    private final void defineCursor()
        throws SQLException
    {
        // The query request must carry the reordered columns, so buildColumnOrder has to run
        // before this method.
        queryRequest.setColumns(orderedColumns);
        channel.write(queryRequest);

        connection.currentRequest = queryRequest;
        channel.flush();
        channel.startReceive();

        // Cleared first because the response object is shared and may still hold an error code
        // from an earlier request.
        response.errorCode = 0;
        connection.readResponse(queryRequest, response);
        // The debug check compares the cursor id held by the request with the one the response
        // reports.
        cursorId = queryRequest.getCursorId();
        macromedia.oracleutil.DebugAssert.check("cursor IDs don't match",
            (cursorId == response.getCursorId()));

        // Read before the error check, so it is updated even when definition fails; sendFetch
        // stamps it on each fetch.
        streamVersion = queryRequest.getStreamVersion();
        if(response.errorCode != 0)
        {
            // Server error 600 is reported as error 7059 naming the table. Any other code becomes
            // error 6001 carrying the server message, the SQL state and the code.
            if ( response.errorCode == 600 )
            {
                String args[] = { getTableName() };
                throw errorHandler.createError(7059, args);
            }
            else
            {
                String args[] = { response.errorMessage };
                throw errorHandler.createServerError(6001, args, response.getSqlState(), response.errorCode);
            }
        }

        // Set only after an error-free reply, so a failed definition leaves the cursor marked
        // closed and no close is ever sent for it.
        cursorOpen = true;
    }


    // **********************************************************************************************
    /**
    * sendFetch
    * @exception Throws SQLException if network stream fails.
    */
    // **********************************************************************************************
    private final void sendFetch()
        throws SQLException
    {
        // Sends the rows currently bound in rowFetcher under the open cursor; the caller reads
        // response.rowCount afterwards to count the rows loaded.
        fetchRequest.setCursorId(cursorId);
        fetchRequest.setRowBatch(rowFetcher);
        fetchRequest.setStreamVersion(streamVersion);

        channel.write(fetchRequest);

        connection.currentRequest = fetchRequest;
        channel.flush();
        channel.startReceive();

        response.errorCode = 0;
        connection.readResponse(fetchRequest, response);
        if(response.errorCode != 0)
        {
            String args[] = { response.errorMessage };
            throw errorHandler.createServerError(6001, args,
                response.getSqlState(), response.errorCode);
        }
    }


    // **********************************************************************************************
    /**
    * sendCursorAction
    * @param action Cursor action code sent to the server.
    * @exception throws SQLException if network stream fails.
    */
    // **********************************************************************************************
    public void sendCursorAction(byte action)
        throws SQLException
    {
        // Without an open cursor there is nothing to act on, so no request is sent. fetchRows uses
        // action 2 after a finished load and action 1 after a failure.
        if(!cursorOpen)
            return;
        closeRequest.setCursorId(cursorId);
        closeRequest.setAction(action);

        channel.write(closeRequest);

        connection.currentRequest = closeRequest;
        channel.flush();
        channel.startReceive();

        response.errorCode = 0;
        connection.readResponse(closeRequest, response);
        if(response.errorCode != 0)
        {
            String args[] = { response.errorMessage };
            throw errorHandler.createServerError(6001, args,
                response.getSqlState(), response.errorCode);
        }
    }


    // **********************************************************************************************
    /**
    * fetchRows
    * @exception throws SQLException if network stream fails.
    */
    // **********************************************************************************************
    @Override
    protected long fetchRows()
        throws SQLException
    {
        // The socket timeout is set in milliseconds and applies only for this call; the finally
        // block resets it to 0. If setting it fails, the failure is ignored and the load runs
        // without a timeout.
        if (super.timeoutSeconds > 0)
        {
            try
            {
                connection.session.socket.setSoTimeout((int) super.timeoutSeconds * 1000);
            }
            catch (Exception exx)
            {
            }
        }

        try
        {
            // Reuse path: the cursor, the rowFetcher and the column order from an earlier call are
            // kept, and only the batch is cleared and pointed at the current row source. An empty
            // source returns 0 without touching the cursor.
            if(fromSource && !fromSourceExplicit )
            {
                // ************************************************************************************
                // rows only come from the row source, the cursor is already set up
                // ************************************************************************************
                if(!super.rowSource.advance())
                    return 0;
                rowFetcher.reset();
                rowFetcher.rowSource = super.rowSource;
            }
            else
            {
                String type;   // optional.table

                // The table name may have an owner prefix. "HR.ORDERS" gives owner "HR" and type
                // "ORDERS". Only the first dot splits the name, and both parts are trimmed.
                type = getTableName(); // optional.table
                int separator = type.indexOf('.', 0);
                String owner = null;
                if(separator != -1)
                {
                    owner = type.substring(0, separator).trim();
                    type = type.substring(separator+1).trim();
                }
                else
                {
                    type = type.trim();
                }

                        // optional; default is all
                if(columns == null)
                {
                    // The description uses the owner-qualified name when there is one; a null
                    // result fails with error 6167.
                    columns = connection.describeColumns(
                        (owner == null) ? type : (owner + "." + type), "*");
                    if (columns == null)
                    {
                        throw super.parent.getExceptions().newException(6167);
                    }
                    // For servers that report a version below this threshold, column sets flagged
                    // by needsGenericLoad are loaded by the base class instead, which bypasses the
                    // cursor path entirely.
                    if(connection.serverVersion < 902000000L)
                    {
                        if(OracleImplConnection.needsGenericLoad(columns))
                            return super.fetchRows();
                    }
                }
                // Rebuilt on every setup call, because columns may have been set or described
                // since the last load.
                buildColumnOrder();

                // The first row is reached before any request is built, so an empty source sends
                // nothing and returns 0.
                if(!super.rowSource.advance())
                    return 0;

                if(queryRequest == null)
                    queryRequest = new OracleQueryRequest(connection);

                // Bit 0x80 of the inherited options is passed on as the load option.
                queryRequest.setLoadOption((((options & 0x80) != 0)));
                queryRequest.setTable(owner, type);
                // defineCursor runs only when no cursor is open; a cursor left open by a previous
                // load is reused.
                if (!cursorOpen)
                    defineCursor();
                // The batch size is narrowed to int. The batch reads values through columnIndexes,
                // in the order the cursor was defined with.
                rowFetcher = macromedia.jdbc.oracle.RowBatch.create(connection,
                    queryRequest.getColumnInfo(),
                    errorHandler,
                    super.rowSource,
                    columnIndexes,
                    (int) getBatchSize(),
                    queryRequest.getStreamVersion());
                if(fetchRequest == null)
                    fetchRequest = new OracleFetchRequest();
                if(closeRequest == null)
                    closeRequest = new OracleCloseRequest();
            }

            long max;
            // A maxRows of -1 means no limit and maps to Integer.MAX_VALUE, so the rowCount < max
            // test does not stop the loop.
            if(super.maxRows == -1)//unlimited
                max = Integer.MAX_VALUE;
            else
                max = super.maxRows;
            // currentRow counts every row tried, failed ones included, while rowCount counts only
            // the rows bound without error; max limits rowCount.
            super.currentRow = 0;
            int rowCount = 0;
            boolean canBind = true;

            // This covers the reuse path, where a cursor closed at the end of an earlier load has
            // to be defined again before binding.
            if (!cursorOpen)
                defineCursor();

            while(canBind){

                super.currentRow++;    // current row number

                try
                {
                    // bindRow and finishRow act on the row the source is positioned on, and
                    // advance is called only after binding.
                    rowFetcher.bindRow();
                    rowFetcher.finishRow();
                    rowCount++;
                }
                catch(SQLException ex)
                {
                    // don't let one bad row stop the load;
                    // rethrow the exception once the error tolerance is exceeded
                    if(fromSource)
                    {
                        // A statement-supplied load hands each bad row's exception to the
                        // statement and carries on; no tolerance limit applies here.
                        source.addError(ex);
                    }
                    else
                    {
                        // In position mode 1, the failing row's position is added to
                        // failedRowOffsets. Either way the error is logged and counted.
                        if ( super.rowSource.getPositionMode() == 1 )
                        {
                            failedRowOffsets.add(
                                  new Long(
                                           super.rowSource.getPosition() ) );
                        }

                        logError(ex);

                        errorCount++;

                        // An errorTolerance of -1 means no limit. With a tolerance of 2, the third
                        // failed row stops the load with error 6175 and state HY000.
                        if ( errorTolerance != -1 &&
                             errorCount > errorTolerance )
                        {
                            logMessage("Error tolerance limit exceeded.\n", null);
                            throw errorHandler.createStateError(
                                                  6175,
                                                  "HY000");
                        }
                    }
                }

                boolean sendRequest = false;

                // Below the limit, the source is advanced. A request is sent when the batch has no
                // room left, or when the source is exhausted and rows are still bound. A full
                // batch is sent even if more rows follow.
                if( rowCount < max )
                {
                    canBind = super.rowSource.advance();

                    if(rowFetcher.hasRoom())
                    {
                        // If no more rows come from the source,
                        // send the request

                        if(!canBind)
                            sendRequest = (( rowFetcher.getRowCount() > 0)?true:false);
                    }
                    else
                    {
                        sendRequest = true;
                    }
                }
                else
                {   //we've got right number of rows or more
                    // Limit reached: what is bound is sent and the loop ends. If the source still
                    // has a row and a positive maxRows is not above currentRow, warning 6173 is
                    // logged, added and printed. Example: maxRows 3 with no failures leaves
                    // currentRow at 3, so a fourth source row gives 3 - 3 = 0 and triggers the
                    // warning.
                    sendRequest = true;
                    canBind = false;
                    if(super.rowSource.advance() && super.maxRows > 0)
                    {
                        if(((super.maxRows- super.currentRow) <=0))
                        {
                            SQLException exception = super.parent.getExceptions().newException(
                                6173
                            );
                            logError(exception);
                            warnings.addWarning(exception);

                            System.out.println( warnings.get().getMessage() );
                            System.err.println( warnings.get().getMessage() );
                        }

                    }
                }

                if( sendRequest )
                {
                    sendFetch();
                    // rowsLoaded grows by the count the server reports for this batch, not by the
                    // number of rows bound locally.
                    super.rowsLoaded += response.rowCount;
                    rowFetcher.reset();
                }
            }

            // A statement-supplied load either closes the cursor, when the connection closes
            // cursors, or is handed back to the connection with its cursor still open for reuse.
            // Other loads close the cursor every time.
            if(fromSource)
            {
                if ( connection.baseConnection.closeCursors )
                {
                    sendCursorAction((byte) 2);
                    cursorOpen = false;
                }
                else
                {
                    connection.releaseBulkLoad(this);
                }
            }
            else
            {
                sendCursorAction((byte) 2);
                cursorOpen = false;
            }

            return super.rowsLoaded;
        }
        catch (Exception ex2)
        {
            // A message containing SOCKETTIMEOUT marks a socket timeout. The pending request is
            // cancelled, the connection is flagged as timed out, and error 6161 with state HYT00
            // is thrown without closing the cursor.
            if (ex2.getMessage() != null && ex2.getMessage().indexOf("SOCKETTIMEOUT") != -1)
            {
                try
                {
                    channel.cancel(connection);
                }
                catch (macromedia.oracleutil.NetException nex)
                {
                }
                connection.socketTimedOut = true;
                throw super.parent.getExceptions().newStateException(6161, "HYT00");
            }

            // Any other failure closes an open cursor with action 1, ignoring errors from that
            // close, and marks it closed so the next fetchRows defines a new one.
            if (cursorOpen)
            {
                try
                {
                    sendCursorAction((byte) 1);
                }
                catch (Exception ex3)
                {
                }
                cursorOpen = false;
            }
            // SQL exceptions pass through unchanged; any other exception is wrapped by the
            // exception factory.
            if (ex2 instanceof SQLException)
            {
                throw (SQLException) ex2;
            }

            throw errorHandler.wrap(ex2);
        }
        finally
        {
            if (super.timeoutSeconds > 0)
            {
                try
                {
                    connection.session.socket.setSoTimeout(0);
                }
                catch (Exception eex)
                {
                }
            }
        }
    }


    // **********************************************************************************************
    /**
    * dispose
    */
    // **********************************************************************************************
    @Override
    public void dispose()
    {
        super.dispose();
        // Clearing columns makes the next setup describe the table again, unless setColumns is
        // called first.
        columns = null;
    }
}
