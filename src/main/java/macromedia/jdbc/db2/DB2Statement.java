package macromedia.jdbc.db2;

import java.sql.BatchUpdateException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaDirectCommand;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaQueryOptions;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2.drda.datatypes.DrdaLengthType;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2BatchException;
import macromedia.jdbc.db2base.DB2ColumnParam;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DB2EmptyResult;
import macromedia.jdbc.db2base.DB2ErrorFactory;
import macromedia.jdbc.db2base.DB2ImplStatement;
import macromedia.jdbc.db2base.DB2ParamBlock;
import macromedia.jdbc.db2base.DB2ParamInfo;
import macromedia.jdbc.db2base.DB2QueryRequest;
import macromedia.jdbc.db2base.DB2ResultSetData;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DB2ValuesResult;

public class DB2Statement extends DB2ImplStatement
{
	private static String footprint = "$Revision: #16 $";

	/**
	 * The DRDA session used for processing DB2 requests
	 */
	public DrdaConnection session;

	/**
	 * The implementation Connection object that this
	 * Statement works on
	 */
	public DB2ImplConnection connection;

	/**
	 * The DRDA cursor currently used to process requests
	 */
	DRDAStatement activeCursor;

	/**
	 * The DRDA cursor structure for direct execution
	 */
	DrdaDirectCommand directCursor;

	/**
	 * The DRDA cursor structure for prepared execution
	 */
	DrdaExecuteCommand preparedCursor;

	/**
	 * Array of JDBC cursor objects that represent the result sets currently
	 * being processed by the DRDA cursor.
	 * Used in cases where a single DRDA cursor can represent multiple
	 * result sets (i.e. procedure call).
	 */
	DB2BaseStatement[] cursors;

	/**
	 * The index of the current ResultSet in the cursors array that's being
	 * processed
	 */
	int cursorIndex;

	/**
	 * The cursor object that is currently being processed. Cursor objects
	 * wrap around the DRDA cursor object to provide JDBC specific features.
	 */
	DB2BaseStatement currentCursor;

	// Values and flags associated with various states of this statement
	int state;

	/**
	 * Array of update counts returned by a batch execution
	 */
	int[] rowCounts;

	/**
	 * The update count returned when describing a procedure call
	 */
	int updateCount;

	/**
	 * Parameter descriptor information for the statement.
	 * Used to reset the parameter descriptor array when the
	 * statement is executed again.
	 */
	DB2ColumnParam[] paramDescriptors;

	/**
	 * Flag denoting whether the query options for this request have been initialized.
	 */
	boolean prepared;

	/**
	 * Flag denoting wheather or not this request has been executed before
	 */
	boolean executed;

	/**
	 * The SQL text associated with this request.
	 */
	String sqlText;

	/**
	 * The length of the SQL text.
	 */
	int sqlLength;

	/**
	 * The maximum length of EXECSQL string
	 */
	int maxSqlLength;

	/**
	 * Flag denoting whether parameter descriptors have been bound
	 */
	boolean started;

	/**
	 * Flag denoting whether this statement is using the cursor cache
	 */
	boolean usingCursorCache;

	/**
	 * Procedure name associated with procedure calls
	 */
	public String tableName;

	public String catalogName;

	/**
	 * Whether or not the parameter descriptors for this procedure have been loaded
	 */
	public boolean paramsLoaded;

	/**
	 * The statement-specific cursor name.
	 */
	String cursorName;

	/**
	 * The package id allocated for this statement's query options.
	 */
	String packageId;

	/**
	 * Control block used for query related options.
	 */
	public DrdaQueryOptions queryOptions;

	/**
	 * Connection identifier as specified when creating the statement.
	 */
	int connectionId;

	/**
	 * The result set type specified when creating the statement.
	 */
	int resultSetType;

	/**
	 * Factory class for generating DB2Exception objects
	 */
	public DB2ErrorFactory errorFactory;

	/**
	 * Removes the given cursor from the cursors of this statement
	 */
	public void removeCursor(DB2BaseStatement cursor) {
		// When several result sets are open, only the matching slot is cleared. A single open
		// cursor in state 2 sends the statement back to state 1, which means no pending result.
		if (cursors != null) {
			for (int i = 0; i < activeCursor.resultSetCount; i++) {
				if (cursors[i] == cursor)
					cursors[i] = null;
			}
		} else if (currentCursor == cursor && state == 2) {
			state = 1;
			currentCursor = null;
		}
	}

	/**
	 * The maximum SQL length depends on the server level: 2097152 characters from level 7,
	 * otherwise 32765.
	 */
	public DB2Statement(DB2ImplConnection connection, int connectionId, int resultType, DB2ErrorFactory errorFactory) throws SQLException {
		this.connection = connection;
		this.session = connection.drdaConnection;
		this.connectionId = connectionId;
		this.resultSetType = resultType;
		this.state = 0;
		this.errorFactory = errorFactory;
		needsDescribe = true;
		needsOpen = true;

		if (this.session.serverLevel >= 7)
			maxSqlLength = 2097152;
		else
			maxSqlLength = 32765;
	}

	/**
	 * Returns true if this statement has no parameter batches
	 * @return true if no parameter batches are set
	 */
	public boolean isEmpty() {
		return super.paramBatches == null;
	}

	/**
	 * Initiates the cursors for this statement to execute sql requests with.
	 * @param reader The DrdaReader object to associate with the cursor
	 * @param outBuffer The DrdaOutputBuffer object to associate with the cursor
	 * @param keepCache Flag passed to the cursors denoting whether or not to keep the cursor cache
	 */
	public void initCursors(DrdaReader reader, DrdaOutputBuffer outBuffer, boolean keepCache) {
		this.reader = reader;
		this.outputBuffer = outBuffer;

		// if any of the cursors are not initialized, init then now
		if (preparedCursor == null)
			preparedCursor = new DrdaExecuteCommand(connection, session, this.reader, this.outputBuffer, queryOptions, keepCache);
		if (directCursor == null)
			directCursor = new DrdaDirectCommand(connection, session, this.reader, this.outputBuffer, this, queryOptions, keepCache);

		// set the reader/writer of any existing cursors to new ones
		directCursor.stream = this.reader;
		preparedCursor.stream = this.reader;
		preparedCursor.writer = this.outputBuffer;
		directCursor.writer = this.outputBuffer;
	}

	/**
	 * Clears the cache of the direct cursor
	 */
	@Override
	public void flushCursor() throws SQLException {
		directCursor.clearCache();
	}

	/**
	 * Sets the statement-specific cursor name for future usage.
	 * @param cursorName The cursor name to use for this statement
	 */
	public void setCursorName(String cursorName) {
		this.cursorName = cursorName;
	}

	/**
	 * Returns true if this statement allows cursors to be reused, false if not.
	 * @return true if this statement allows cursors to be reused;false if not
	 */
	@Override
	public boolean usesCursorCache() {
		return session.cursorCacheEnabled;
	}

	@Override
	public boolean usesCursorCacheFlag() {
		return session.cursorCacheEnabled;
	}

	/**
	 * Returns the result set generated by a 'select' or procedure request.
	 * @param defaultResult The result data returned when no cursor result is available
	 * @return  The resultSet data for a 'select' statement
	 */
	@Override
	public DB2ResultSetData fetchResult(DB2ResultSetData defaultResult) throws SQLException {
		DB2ResultSetData result;
		String tablename = "";
		String schemaname = "";

		if (super.request != null) {

			if (this.connection.statementMode == 0) {

				tablename = super.request.getTableName(connection.jdbcConnection);
				if (tablename == null) {
					tablename = "";
				}
				// split off up to two qualifiers of the table name
				if (tablename != "") {
					int schemaloc = tablename.indexOf(".");
					if (schemaloc != -1) {
						schemaname = tablename.substring(0, schemaloc);
						tablename = tablename.substring(schemaloc + 1, tablename.length());
					}

					int schemaloc2 = tablename.indexOf(".");
					if (schemaloc2 != -1) {
						schemaname = tablename.substring(0, schemaloc2);
						tablename = tablename.substring(schemaloc2 + 1, tablename.length());
					}

				}

			}
			if (needsOpen) {
				// Close previous result set if needed
				if (activeCursor != null)
					activeCursor.clearResult();

				if (!prepared)
					initDescriptors();

				// Types 0 and 3 keep the current cursor. Type 1 prepares and describes a query
				// here. Any other type has no result metadata, so the default is returned.
				switch (super.request.getType()) {
					case 0 :
					case 3 :
						break;

					case 1 :
						activeCursor = preparedCursor;
						activeCursor.writePrepare(this.sqlText, true, true, true, this.resultSetType == 1007);
						activeCursor.finishRequest();
						activeCursor.operation = 2;
						activeCursor.processReplies(super.executionContext);
						needsDescribe = false;
						needsOpen = false;
						cursorPrepared = true;
						break;

					default :
						return defaultResult;
				}
			}

			// Case where result set retrieved from cursor cache
			if (this.usingCursorCache && currentCursor != null && super.cursorMode == 0) {

				if (currentCursor.closed)
					result = cursors[cursorIndex].getMetaData();
				else
					result = activeCursor.getMetaData();

			} else if (super.cursorMode == 0 && activeCursor != null) {
				result = activeCursor.getMetaData();
			} else {
				result = defaultResult;
			}
		} else {
			result = defaultResult;
		}

		if (result != null) {
			for (int j = 0; j < result.getColumnCount(0); j++) {
				if (this.connection.statementMode == 0) {
					result.getColumn(j + 1).tableName = tablename;
					result.getColumn(j + 1).schemaName = schemaname;
				}

				// activeCursor must not be null here when result has columns.
				if (activeCursor.stream.protocolVersion < 7 && session.legacyColumnFlags) {
					result.getColumn(j + 1).legacyFlag = true;
				}

				// Mode 1 copies the column name into the label, and mode 2 copies the label into
				// the name.
				if (connection.columnNameMode == 1) {
					result.getColumn(j + 1).label = result.getColumn(j + 1).name;
				} else if (connection.columnNameMode == 2) {
					result.getColumn(j + 1).name = result.getColumn(j + 1).label;
				}
			}
		}

		return result;
	}

	/**
	 * Fetches the identity value based on the DB2 types
	 * @return The resultSet containing the last identity value
	 * @throws SQLException
	 */
	@Override
	public DB2ResultSetData fetchIdentity() throws SQLException {

		identityStatement = (DB2Statement) connection.createImplStatement(connectionId, resultSetType);

		DB2QueryRequest request;
		// The identity query depends on the server type. For types 3 and 8 the column is renamed
		// afterwards, so callers always see KEY_VALUE.
		if (session.serverType == 3) {
			request = new DB2QueryRequest("select identity_val_local() from SYSIBM.SYSDUMMY1", 0, connection.escapeOptions, new DB2ConnectionWrapper(connection), connection.sqlParser);
		} else if (session.serverType == 8) {
			request = new DB2QueryRequest("select identity_val_local() from QSYS2.SYSPACKAGE WHERE PACKAGE_NAME = 'DDJC360A'", 0, connection.escapeOptions, new DB2ConnectionWrapper(connection), connection.sqlParser);
		} else {
			request = new DB2QueryRequest("select t.* from table(values(identity_val_local())) as t(key_value)", 0, connection.escapeOptions, new DB2ConnectionWrapper(connection), connection.sqlParser);
		}

		// Bind the identity request to a temporary statement and execute it.
		identityStatement.bindStatement(request);

		identityStatement.executeStatement();

		int retVal = identityStatement.executeStep();

		// The commit is sent before the result is read. The direct cursor is marked as the last
		// request so the commit can end the chain.
		if (session.closeOnCommit && connection.autoCommit) {
			connection.commit();
			directCursor.lastRequest = true;
		}
		// Only state 2, meaning a result set is pending, returns data. Otherwise the result is
		// null.
		if (retVal == 2) {
			if (session.serverType == 8 || session.serverType == 3) {
				DB2ResultSetData rsd = identityStatement.fetchResult((DB2ResultSetData) null);
				DrdaResultColumn rc = rsd.getColumn(1);

				// Use the same column name on all servers
				rsd.getColumn(1).label = "KEY_VALUE";
				rc.name = "KEY_VALUE";
				return rsd;
			}

			return identityStatement.fetchResult((DB2ResultSetData) null);
		}
		return null;
	}

	@Override
	public DB2AbstractStatement buildResultSet() throws SQLException {
		// Only the first value of the first row is read, as JDBC type 4. A null identity value
		// gives an empty result.
		DB2BaseStatement cursor = (DB2BaseStatement) identityStatement.openCursor();
		DB2AbstractStatement resultRS = null;
		if (cursor.advance(0)) {
			// Read the identity value from the first row
			DrdaValue[][] rows = new DrdaValue[1][1];
			rows[0][0] = cursor.fetch(1, 4);
			if (rows[0][0].isNull())
				resultRS = new DB2EmptyResult();
			else
				resultRS = new DB2ValuesResult(rows);
		} else {
			// Create an empty table
			resultRS = new DB2EmptyResult();
		}
		// The temporary statement is closed and cleared, so each call to fetchIdentity creates a
		// fresh one.
		identityStatement.closeAll();
		identityStatement = null;
		return resultRS;
	}

	/**
	 * Describes this statement and creates parameter
	 * descriptors for this statement.
	 * @param params The parameter block containing the parameter values
	 */
	@Override
	public void bindParams(DB2ParamBlock params) throws SQLException {
		// If the server does not describe input, parameters are sent as the application typed
		// them, and no round trip is made.
		if (!session.describeInput) {
			started = true;
		}
		// Procedure calls load their descriptors from the database metadata
		else if (super.request.getType() == 3 && !session.describeProcedures) {
			if (!paramsLoaded) {
				loadProcedureParams(params);
			}
		} else {
			if (!started) {
				paramDescriptors = new DB2ColumnParam[params.getCount()];
				for (int j = 0; j < params.getCount(); j++) {
					params.setDescriptor(j, new DB2ColumnParam());
				}

				if (!prepared)
					initDescriptors();

				// Re-describe if the session epoch changed
				if (session.epochCheck && !needsDescribe) {
					boolean epochChanged = lastEpoch != connection.epoch;
					lastEpoch = connection.epoch;
					if (epochChanged)
						needsDescribe = true;
				}

				// One reply is expected for the open. A describe sent in the same flush adds one
				// more.
				short openmessages = 1;

				if (needsDescribe) {
					openmessages++;

					switch (super.request.getType()) {
						case 1 :
							preparedCursor.resetStatement();
							preparedCursor.setParams(params);
							activeCursor = preparedCursor;
							activeCursor.writePrepare(sqlText, true, true, true, this.resultSetType == 1007);
							activeCursor.finishRequest();
							activeCursor.operation = 2;
							activeCursor.processReplies(super.executionContext);
							needsDescribe = false;
							needsOpen = false;
							cursorPrepared = true;
							break;

						default :
							directCursor.resetStatement();
							directCursor.setParams(params);
							activeCursor = directCursor;
							if (hasReturnValue) {
								activeCursor.writePrepare(returnSqlText, true, true, false, false);
							} else {
								activeCursor.writePrepare(sqlText, true, true, false, false);
							}
							activeCursor.finishRequest();
							activeCursor.operation = 2;
							activeCursor.processReplies(super.executionContext);
							needsDescribe = false;
							needsOpen = false;
							cursorPrepared = false;

							if (super.request.getType() == 3) {
								updateCount = activeCursor.getUpdateCount();
							}

							break;

					}
				}

				// Open execute fetch sequence
				activeCursor.setParams(params);
				activeCursor.writeDescribe(openmessages);
				activeCursor.finishRequest();
				activeCursor.operation = 4;
				activeCursor.processReplies(super.executionContext);

				// The server describes only the procedure arguments. The descriptors move up one
				// place, and slot 0 gets a nullable integer output for the return status.
				if (hasReturnValue) {

					// shift the descriptors to free the first position
					for (int j = params.getCount() - 1; j >= 1; j--) {
						params.setDescriptor(j, params.getDescriptor(j - 1));
					}

					// describe the return value of the procedure
					DrdaLengthType type = session.getDataType(3);
					DB2ColumnParam param = new DB2ColumnParam();
					param.direction = 4;
					param.sqlType = type.sqlType;
					// Precision 10 fits every 32-bit integer.
					param.precision = 10;
					param.nullable = 1;

					param.jdbcType = type.getJdbcType(param);
					param.bufferLength = type.bufferLengthFor(param);
					paramDescriptors[0] = param;
					params.setDescriptor(0, param);
				}
			}

			// Set all descriptors to definitions from server since we are up to date
			for (int j = 0; j < params.getCount(); j++) {
				paramDescriptors[j] = params.getDescriptor(j);
			}
		}

		// This is set on every path, so later executions reuse the descriptors until bindStatement
		// resets them.
		started = true;
	}

	/**
	 * Creates the underlying cursor objects to begin processing a result set and
	 * returns the currentCursor object.
	 * @return The cursor object that can be used to process the result set
	 */
	public DB2AbstractStatement createCursor() throws SQLException {
		if (super.request == null) {
			currentCursor = new DB2BaseStatement();
		} else {
			if (super.request.getType() == 3) {
				currentCursor = cursors[cursorIndex];
			} else if (activeCursor.stream.protocolVersion < 4) {
				if (activeCursor.cachedCursors == null) {
					DB2BaseStatement newcursor;
					if (super.cursorMode != 0)
						newcursor = new DB2ExtendedStatement(activeCursor, session);
					else
						newcursor = new DB2BaseStatement(activeCursor, session);
					currentCursor = newcursor;
					activeCursor.ownsResult = false;
				} else {
					cursors = activeCursor.cachedCursors;
					currentCursor = cursors[cursorIndex];
					usingCursorCache = true;
				}
			} else {
				if (super.cursorMode != 0)
					currentCursor = new DB2ExtendedStatement(activeCursor, session);
				else
					currentCursor = new DB2BaseStatement(activeCursor, session);
				activeCursor.ownsResult = false;
			}
		}
		return currentCursor;
	}

	/**
	 * Reads the pending replies, creates the underlying cursor objects to begin
	 * processing a result set and returns the currentCursor object.
	 * @return The cursor object that can be used to process the result set
	 */
	@Override
	public DB2AbstractStatement openCursor() throws SQLException {
		if (super.request == null) {
			currentCursor = new DB2BaseStatement();
		} else {
			if (super.request.getType() == 3) {
				// A procedure call without result sets has no cursor to open.
				if (cursors == null)
					return null;
				currentCursor = cursors[cursorIndex];
			} else if (activeCursor.stream.protocolVersion < 4) {
				if (activeCursor.cachedCursors == null) {
					DB2BaseStatement newcursor;
					if (super.cursorMode != 0)
						newcursor = new DB2ExtendedStatement(activeCursor, session);
					else
						newcursor = new DB2BaseStatement(activeCursor, session);
					currentCursor = newcursor;
					activeCursor.ownsResult = false;
				} else {
					cursors = activeCursor.cachedCursors;
					currentCursor = cursors[cursorIndex];
					usingCursorCache = true;
				}
				// Cursor cache not being used
			} else {
				try {
					activeCursor.processReplies(super.executionContext);
				} catch (SQLException ex) {
					// Re-describe and retry on a parameter mismatch
					if (ex.getErrorCode() == -301 && session.describeInput) {
						activeCursor.resendRequired = true;
						state = retryExecute();
					} else if (ex.getErrorCode() == 802) {
						currentCursor = new DB2BaseStatement(activeCursor, session);
						throw ex;
					} else {
						throw ex;
					}
				}

				// Wrap the statement on to a cursor object
				DB2BaseStatement newcursor;
				if (super.cursorMode != 0) {
					newcursor = new DB2ExtendedStatement(activeCursor, session);
				} else {
					newcursor = session.cursorFactory.create(stmtType != 0 ? DB2ColumnMetaData.class : DB2BaseStatement.class, activeCursor);
				}

				currentCursor = newcursor;
				activeCursor.ownsResult = false;
			}
		}
		return currentCursor;
	}

	/**
	 * Processes the next reply of the statement represented by this object.
	 * @return  An integer describing the current state of the statement
	 */
	@Override
	public int executeStep() throws SQLException {
		// State values used here: 0 = just executed, 1 = done, 2 = result set pending, 3 = update
		// count or more results pending.
		if (state == 1) {
			return 1;
		} else if (super.request == null)
			return 2;

		// Case where we must process a procedure call
		if (super.request.getType() == 3) {
			if (state == 0) {
				// Get initial result of procedure
				activeCursor.processReplies(super.executionContext);
				state = activeCursor.nextResultState();

				if (hasReturnValue) {
					currentParams.getParameter(1).setValue(4, (Object) null);
					if (activeCursor.hasReturnStatus) {
						currentParams.getParameter(1).setValue(4, new Integer(activeCursor.getReturnStatus()));
					}

					currentParams.getParameter(1).type = 4;
				}

				// A procedure that has finished is reported as 3, so its update count and output
				// parameters are read before the statement is done.
				if (state == 1)
					state = 3;

				// Case where procedure returned result sets
				if (activeCursor.resultSetCount >= 1) {
					cursors = activeCursor.cachedCursors;
				} else {
					try {
						// Without result sets, an autocommit procedure commits right away. Any
						// unread replies are drained first, so the commit reply is not mixed in
						// with them.
						if (connection.autoCommit) {
							if (activeCursor.stream.atEndOfData()) {
								connection.commit();
							} else {
								activeCursor.operation = 2;
								activeCursor.processReplies(super.executionContext);
								connection.commit();
							}
						}
					} catch (UtilException e) {
						throw session.errors.wrapException(e);
					}
				}

				// Process other result sets of the procedure call
			} else {
				if (state == 3)
					activeCursor.processReplies(super.executionContext);

				// Each call moves on to the next cached result set. State 1 follows after the last
				// one.
				if (activeCursor.resultSetCount - 1 <= cursorIndex) {
					state = 1;
				} else {
					cursorIndex++;
					state = 2;
				}
			}

		} else {
			// A pending result that nobody opened is opened and closed, so the reply stream moves
			// past it.
			if (state == 2) {
				if (currentCursor == null) {
					currentCursor = (DB2BaseStatement) openCursor();
					currentCursor.setContext(super.executionContext);
					currentCursor.attach(this);
				}
				currentCursor.close();
				currentCursor = null;
			}

			if (!cursorPrepared) {
				// Retrieve the update count first from the server
				try {
					activeCursor.processReplies(super.executionContext);

					// On the first step, an update count is reported as 3 and marked pending, so
					// the reply processor can finish it later.
					if (activeCursor.nextResultState() == 1 && state == 0) {
						activeCursor.updatePending = true;
						activeCursor.pendingState = 3;
						return 3;
					}
					state = activeCursor.nextResultState();
				} catch (SQLException ex) {
					// Re-describe and retry on a parameter mismatch
					if (session.describeInput && currentParams != null && currentParams.getCount() > 0
						&& (ex.getErrorCode() == -301 || ex.getErrorCode() == -332 || ex.getErrorCode() == -420)) {
						activeCursor.resendRequired = true;
						state = retryExecute();
					} else {
						throw ex;
					}
				}
			} else {
				// Prepared queries already sent their open, so the first step reports a result set
				// and the next step reports done.
				if (state == 0) {
					state = 2;
				} else {
					state = 1;
				}
			}
		}
		return state;
	}

	/**
	 * Returns a value describing whether a result set is pending
	 * for this statement still.
	 *
	 * @return An integer describing the result set status
	 */
	@Override
	public int pendingResult() {
		if (state == 2 && super.cursorMode != 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the last update count of this statement.
	 * @return An integer specifying the update count
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		// a statement whose results are all read has no update count
		if (state == 1)
			return -1;
		// Use the count from the describe of a procedure call if it is larger
		if (super.request.getType() == 3 && activeCursor.getUpdateCount() < updateCount) {
			return updateCount;
		}
		return activeCursor.getUpdateCount();
	}

	/**
	 * Accessor function for the batch row counts
	 * @return an array containing the update counts of the rows in a batch
	 */
	@Override
	public int[] getCursorRowCounts() throws SQLException {
		if (((DrdaDirectCommand) activeCursor).rowCounts == null)
			return new int[0];

		return ((DrdaDirectCommand) activeCursor).rowCounts;
	}

	private boolean needsDescribe;

	private boolean needsOpen;

	int previousStatementType;

	boolean cursorPrepared;
	/**
	 * Parameter data for prepared statements
	 */
	public DB2ParamBlock currentParams;

	public DrdaOutputBuffer outputBuffer;

	public DrdaReader reader;

	// Statement used to retrieve the auto increment value.
	private DB2Statement identityStatement;

	/**
	 * Flag denoting whether the prepared query has a return value or not.
	 */
	public boolean hasReturnValue;

	public String returnSqlText;
	/**
	 * Flag denoting that a SET statement is sent as a set request
	 */
	public boolean setFlag;

	int lastEpoch;

	/**
	 * Preparation steps for execute requests.
	 * Resets the cursor, re-initializes the query options if the
	 * statement type has changed and strips line breaks from the statement text.
	 */
	private final boolean prepareExecute() throws SQLException {
		// Without a bound request there is nothing to send, so the callers return quietly.
		if (super.request == null)
			return false;

		// Reset cursor information before processing
		resetCursor();

		if (queryOptions == null)
			initDescriptors();
		else if ((super.request.getType() != previousStatementType) && (previousStatementType != 0)) {
			connection.drdaConnection.sections.releaseSection(queryOptions.sectionNumber, usingCursorCache);
			initDescriptors();
		}

		// determines if re-describe is necessary
		if (session.epochCheck && !needsDescribe) {
			boolean epochChanged = lastEpoch != connection.epoch;
			lastEpoch = connection.epoch;
			// With server-side autocommit, the server may drop the prepared state at each commit.
			// The statement is then always described again.
			if (connection.autoCommit && connection.serverCommit) {
				needsDescribe = true;
			} else {
				needsDescribe = epochChanged;
			}
		}

		if (!connection.stripCommentsOption
				 .equalsIgnoreCase("false")) {
			sqlText = stripComments(sqlText);
		}

		// The limit depends on the server level: 2097152 characters from level 7, otherwise 32765.
		// sqlLength was taken at bind time.
		if (sqlLength > maxSqlLength) {
			String str[] = { Integer.toString(sqlLength), Integer.toString(maxSqlLength)};
			throw session.errors.createFormattedException(7093, str);
		}

		return true;
	}

	/**
	 * Prepares the parameters for procedure calls with a return value.
	 * @param params The parameters block to prepare
	 * @return The parameter block that has been prepared
	 */
	private final DB2ParamBlock adjustParams(DB2ParamBlock params) throws SQLException {
		// With a return value, parameter 1 of the JDBC call is the return status, which is not a
		// procedure argument. The block is rebuilt one slot shorter. For example, 3 JDBC
		// parameters become 2, and each slot's value comes from JDBC index i + 2.
		DB2ParamBlock adjustedParams = null;

		if (hasReturnValue) {
			sqlText = returnSqlText;

			int paramCount = params.getCount() - 1;
			adjustedParams = new DB2ParamBlock((params.getCount() - 1), errorFactory, connection.jdbcConnection);

			for (int i = 0; i < paramCount; i++) {
				DB2ColumnParam descriptor = params.getDescriptor(i + 1);
				adjustedParams.setDescriptor(i, descriptor);

				// Directions 1, 2 and 4 map to input, in-out and output. Each one copies the value
				// of the matching kind.
				switch (descriptor.direction) {
					case 1 :
						adjustedParams.setParamInfo(i + 1, 1, currentParams.getParamInfo(i + 2, 1));
						break;
					case 2 :
						adjustedParams.setParamInfo(i + 1, 4, currentParams.getParamInfo(i + 2, 4));
						break;
					case 4 :
						adjustedParams.setParamInfo(i + 1, 2, currentParams.getParamInfo(i + 2, 2));
						break;
					default :
						break;
				}
			}
		} else {
			adjustedParams = params;
		}
		return adjustedParams;
	}

	private final void selectResult(int index) throws SQLException {
		// This applies only when the batch block has parameters. The block becomes currentParams.
		// Descriptors that were already described or loaded are copied into it, so no new describe
		// is needed.
		if (super.paramBatches != null && ((DB2ParamBlock) super.paramBatches.getBlock(index)).getCount() > 0) {
			if (currentParams != null && (paramsLoaded || started)) {
				DB2ParamBlock params = (DB2ParamBlock) super.paramBatches.getBlock(index);
				for (int j = 0; j < params.getCount(); j++)
					params.setDescriptor(j, currentParams.getDescriptor(j));
				currentParams = params;
			} else {
				currentParams = (DB2ParamBlock) super.paramBatches.getBlock(index);
			}
		}
	}

	/**
	 * Executes all batched statements or parameter sets.
	 */
	@Override
	public void executeBatch() throws SQLException, BatchUpdateException {
		// Prepare execution mode
		if (!prepareExecute())
			return;

		boolean doingParams = false;
		int size = 0;

		if (super.paramBatches == null) {
			size = super.request.getBatchSize();
		} else {
			size = super.paramBatches.size();
			// A batch with one empty parameter block is treated as a batch of literal statements,
			// not as a parameter batch.
			if (size == 1 && ((DB2ParamBlock) super.paramBatches.getBlock(0)).getCount() == 0) {
				doingParams = false;
			} else {
				doingParams = true;
			}
		}
		rowCounts = new int[size];

		// An empty batch sends nothing. State 1 marks the statement as finished, and the null
		// rowCounts makes getCursorRowCounts return an empty array.
		if (size == 0) {
			state = 1;
			activeCursor = directCursor;
			directCursor.rowCounts = null;
			return;
		}
		cursorPrepared = false;

		directCursor.resetStatement();
		activeCursor = directCursor;
		directCursor.batchMode = true;
		directCursor.lastInBatch = false;
		directCursor.completedCount = 0;
		activeCursor.lastRequest = false;

		if (doingParams) {

			if (super.request.getType() == 1) {
				// Parameter batches of queries are rejected before anything is sent.
				throw new DB2BatchException(errorFactory.createException(6090), new int[0]);
			} else if (super.request.getType() == 3) {
				directCursor.batchMode = false;
				directCursor.lastInBatch = true;
				directCursor.lastRequest = true;
				executeBatchRows();
				return;
			}

			int parameterOffset = 1;
			directCursor.preparedBatch = false;
			directCursor.describedBatch = false;
			if (session.batchRequestCursors && super.paramBatches != null && super.paramBatches.size() > 0) {
				if (activeCursor.directExecution) {
					directCursor.describedBatch = true;
				} else {
					directCursor.preparedBatch = true;
				}
			}

			if (directCursor.preparedBatch) {
				currentParams = (DB2ParamBlock) super.paramBatches.getBlock(0);
				if (needsDescribe || (currentParams != null
					&& currentParams.getCount() > 0
					&& !(activeCursor.pendingColumns != null
								&& activeCursor.pendingColumns.size() != 0))) {
					bindParams(currentParams);
					needsDescribe = false;

					directCursor.batchMode = true;
					if (activeCursor.directExecution) {
						directCursor.preparedBatch = false;
						directCursor.lastInBatch = false;
						directCursor.describedBatch = true;
					} else {
						directCursor.preparedBatch = true;
					}
				} else {
					// Else use existing parameter descriptors.
					if (paramDescriptors != null)
						for (int j = 0; j < currentParams.getCount(); j++)
							currentParams.setDescriptor(j, paramDescriptors[j]);
				}

				if (directCursor.preparedBatch) {
					directCursor.lastRequest = true;
					directCursor.setParams((DB2ParamBlock) super.paramBatches.getBlock(0));
					directCursor.lastInBatch = true;
					directCursor.addExecute(1, true, super.paramBatches);
				}
			}
			if (!directCursor.preparedBatch) {
				if (needsDescribe) {
					directCursor.writePrepare(sqlText, false, false, false, false);
					directCursor.describePending = true;
					needsDescribe = false;
					// A prepare that goes ahead of the executes takes the first request position,
					// so every execute index moves up by one.
					++parameterOffset;
				}

				// On server type 3 above version 8, a multi-row batch first has its input described
				// (DSCSQLSTT, with row 0's block set; it runs nothing). This fills paramDescriptors
				// before every row, row 0 included, is chained.
				if (!directCursor.describedBatch && super.paramBatches.size() > 1 && session.serverType == 3 && session.serverVersion > 8) {
					// Describe the input with the first row's block before the rows are sent
					DB2ParamBlock TempParams = (DB2ParamBlock) super.paramBatches.getBlock(0);
					directCursor.setParams(TempParams);
					if (!started) {
						paramDescriptors = new DB2ColumnParam[TempParams.getCount()];
					}
					for (int j = 0; j < TempParams.getCount(); j++) {
						TempParams.setDescriptor(j, new DB2ColumnParam());
					}
					directCursor.writeDescribe((short) 2);
					directCursor.finishRequest();
					directCursor.operation = 4;
					directCursor.processReplies(super.executionContext);

					for (int j = 0; j < TempParams.getCount(); j++) {
						paramDescriptors[j] = TempParams.getDescriptor(j);
					}
					started = true;
					directCursor.describePending = false;
					directCursor.batchMode = true;
					directCursor.lastInBatch = false;
					directCursor.describedBatch = true;
				}

				for (int i = 0; i < size; i++) {
					// Only the final request of the chain is flagged as last, so the whole batch
					// goes out in one flush.
					if (i == size - 1) {
						directCursor.lastRequest = true;
						directCursor.lastInBatch = true;
					}
					directCursor.setParams((DB2ParamBlock) super.paramBatches.getBlock(i));
					directCursor.addExecute(i + parameterOffset, false, super.paramBatches);
				}
			}
		} else {
			// batches of literal statements
			for (int i = 0; i < size; i++) {
				if (i == size - 1) {
					activeCursor.lastRequest = true;
					directCursor.lastInBatch = true;
				}

				super.request.nextBatch();
				String batchedSql = super.request.getSql();

				if (!connection.stripCommentsOption
						 .equalsIgnoreCase("false")) {
					batchedSql = stripComments(batchedSql);
				}

				// Literal batch statements are always limited to 32765 characters. This is the
				// smaller limit, used whatever serverLevel is.
				if (batchedSql.length() > 32765) {
					String str[] = { Integer.toString(batchedSql.length()), Integer.toString(32765)};
					throw session.errors.createFormattedException(7093, str);
				}

				// Queries are not allowed in a batch
				if (super.request.getType() == 1) {
					// The partly built chain is cleared so it cannot be sent with a later request.
					try {
						outputBuffer.clear();
					} catch (UtilException e) {
						// ignored, the batch error below is reported instead
					}

					throw new DB2BatchException(errorFactory.createException(6053), new int[0]);
				}
				directCursor.addImmediate(batchedSql, i);
			}
		}
		directCursor.finishRequest();
		directCursor.operation = 0;

		// The reply processor writes counts into this same array, and the error path reads them
		// from it.
		directCursor.rowCounts = rowCounts;

		executed = true;
		try {
			directCursor.processReplies(super.executionContext);

		} catch (SQLException ex) {
			int errorcode = ex.getErrorCode();

			// Re-describe and retry the failed rows
			if (errorcode == -301 && (connection.retryOnDescribeError || cursorIndexAllowed())) {
				directCursor.resendRequired = true;
				executeWithRetry();
				return;
			}
			if (errorcode == -181 && cursorIndexAllowed()) {
				activeCursor.resendRequired = true;
				executeWithRetry();
				return;
			}
			// Only the counts of rows completed before the error are kept. For example, 5 rows
			// with completedCount 2 leave a 2-element array in the BatchUpdateException.
			if (directCursor.rowCounts.length > directCursor.completedCount) {
				// keep only the counts of the processed rows
				int trimmedRowCounts[] = new int[directCursor.completedCount];
				for (int i = 0; i < directCursor.completedCount; i++) {
					trimmedRowCounts[i] = directCursor.rowCounts[i];
				}
				directCursor.rowCounts = trimmedRowCounts;
			}
			throw new DB2BatchException(ex, directCursor.rowCounts);
		} finally {
			// determines if re-describe is necessary
			if (session.epochCheck && !needsDescribe) {
				boolean epochChanged = lastEpoch != connection.epoch;
				lastEpoch = connection.epoch;
				if (connection.autoCommit && connection.serverCommit) {
					needsDescribe = true;
				} else {
					needsDescribe = epochChanged;
				}
			}

			// The cursor is always returned to single-request mode, and state 3 is set, whether
			// the batch succeeded or threw.
			directCursor.batchMode = false;
			directCursor.lastInBatch = true;
			state = 3;
			started = false;
		}
	}

	/**
	 * Executes a batch of procedure calls one parameter set at a time.
	 */
	public void executeBatchRows() throws SQLException, BatchUpdateException {
		int size = super.paramBatches.size();
		usingCursorCache = true;
		cursorPrepared = false;

		rowCounts = new int[size];

		for (int i = 0; i < size; i++) {
			// Sets the currentParams to this set of batched parameters
			selectResult(i);
			if (!paramsLoaded && currentParams != null)
				loadProcedureParams(currentParams);
			DB2ParamBlock params = adjustParams(currentParams);
			directCursor.resetStatement();
			directCursor.setParams(params);
			directCursor.procedureCall = true;
			directCursor.procedureName = tableName;
			activeCursor = directCursor;

			if (session.describeProcedures) {
				if (needsDescribe) {
					directCursor.writePrepare(sqlText, false, false, false, false);
					needsDescribe = false;
					directCursor.addExecute(2, false, super.paramBatches);
				} else {
					directCursor.addExecute(1, false, super.paramBatches);
				}
			} else {
				directCursor.addExecute(1, false, super.paramBatches);
			}
			directCursor.operation = 0;
			directCursor.finishRequest();
			executed = true;
			needsOpen = false;
			directCursor.processReplies(super.executionContext);
			state = directCursor.nextResultState();

			if (hasReturnValue) {
				currentParams.getParameter(1).setValue(4, (Object) null);
				currentParams.getParameter(1).setValue(4, new Integer(activeCursor.getReturnStatus()));
				currentParams.getParameter(1).type = 4;
			}

			// Result sets are not allowed in a batch
			if (state == 1) {
				state = 3;
			} else if (state == 2 || activeCursor.resultSetCount > 0) {
				throw new DB2BatchException(errorFactory.createException(6053), new int[0]);
			}
			rowCounts[i] = -2;
		}

		directCursor.rowCounts = rowCounts;

	}

	/**
	 *  Executes the statement after all parameters have been bound.
	 */
	@Override
	public void executeStatement() throws SQLException {
		// Prepare execution mode
		if (!prepareExecute())
			return;

		selectResult(0);
		switch (super.request.getType()) {
			case 1 :
				preparedCursor.resetStatement();
				preparedCursor.setParams(currentParams);

				activeCursor = preparedCursor;

				if (needsDescribe) {
					// The query is closed and prepared again when it was never opened or has no
					// column metadata. Otherwise only the prepare is refreshed.
					if (needsOpen || activeCursor.columns == null) {
						preparedCursor.clearResult();
						preparedCursor.writePrepare(sqlText, true, false, true, this.resultSetType == 1007);
						preparedCursor.operation = 3;
					} else {
						preparedCursor.writePrepare(sqlText, false, false, true, this.resultSetType == 1007);
					}
					preparedCursor.writeQuery(super.executionContext, false, (short) 2);
				} else {
					preparedCursor.writeQuery(super.executionContext, false, (short) 1);
				}
				preparedCursor.finishRequest();
				// Replies are read here only on the first open. Later executions leave them for
				// executeStep.
				if (needsOpen) {
					preparedCursor.processReplies(super.executionContext);
					needsOpen = false;
				}

				preparedCursor.operation = 1;
				needsDescribe = false;
				cursorPrepared = true;
				break;

			case 3 : {
				usingCursorCache = true;
				cursorPrepared = false;
				activeCursor = directCursor;
				activeCursor.hasReturnStatus = false;

				// Only pull down descriptors once for this procedure
				if (!paramsLoaded && currentParams != null)
					bindParams(currentParams);

				DB2ParamBlock params = adjustParams(currentParams);

				directCursor.resetStatement();
				directCursor.setParams(params);
				directCursor.procedureCall = true;
				directCursor.procedureName = tableName;

				if (session.describeProcedures) {
					if (needsDescribe) {
						directCursor.writePrepare(sqlText, false, false, false, false);
						directCursor.addExecute(2, false, super.paramBatches);
					} else {
						directCursor.addExecute(1, false, super.paramBatches);
					}
				} else {
					directCursor.addExecute(1, false, super.paramBatches);
				}

				directCursor.operation = 0;
				directCursor.finishRequest();
				needsDescribe = false;
				needsOpen = false;
				break;
			}

			case 2 :
				// On server type 3 the cursor name is appended to the statement text as bound (its
				// first sqlLength chars), so each execution appends the name once.
				if (session.serverType == 3 && cursorName != null) {
					sqlText = sqlText.substring(0, sqlLength) + " " + cursorName;
				}
				// falls through

			// For all other requests
			default :
				cursorPrepared = false;

				directCursor.resetStatement();
				directCursor.setParams(currentParams);
				activeCursor = directCursor;
				if (session.closeOnCommit && super.isCallable) {
					directCursor.lastRequest = false;
				}

				// Case where no parameters
				if (currentParams == null && session.productCode != 6) {
					if (super.request.getVerb()
						.equalsIgnoreCase("SET") && setFlag) {
						directCursor.addSetStatement(sqlText, 0);
					}
					else {
						directCursor.addImmediate(sqlText, 0);
					}

					directCursor.finishRequest();
					directCursor.operation = 0;
					// Release the section of the query options
					session.sections.releaseSection(queryOptions.sectionNumber, usingCursorCache && !session.describeProcedures);
					queryOptions.sectionNumber = 0;
					if (queryOptions != null)
						queryOptions.sectionNumber = 0;

					prepared = false;

					// Case where statement has parameters
				} else {
					if (needsDescribe) {
						directCursor.writePrepare(sqlText, false, false, false, false);
						directCursor.addExecute(2, false, super.paramBatches);
					} else {
						directCursor.addExecute(1, false, super.paramBatches);
					}

					directCursor.finishRequest();
					needsDescribe = false;
					directCursor.operation = 0;
				}
				break;
		}

		// determines if re-describe is necessary
		if (session.epochCheck && !needsDescribe) {
			boolean epochChanged = lastEpoch != connection.epoch;
			lastEpoch = connection.epoch;
			if (connection.autoCommit && connection.serverCommit) {
				needsDescribe = true;
			} else {
				needsDescribe = epochChanged;
			}
		}

		executed = true;
		// State 0 tells executeStep that the replies are still unread.
		state = 0;
	}

	/**
	 * Loads parameter descriptors for procedure calls from the database metadata.
	 */
	public void loadProcedureParams(DB2ParamBlock params) throws SQLException {
		// This is set before the lookup, so a failed lookup is not repeated on every execute.
		paramsLoaded = true;

		String catalog = connection.catalog;
		String schema;
		String procedure;

		// The name may have 1, 2 or 3 parts. For example, "C.S.P" gives catalog C, schema S and
		// procedure P, and "S.P" gives schema S with the connection catalog.
		int separator = tableName.indexOf(".");
		if (separator == -1) {
			// On server type 8, an unqualified name is bound to the connection schema. tableName
			// is rewritten so later calls use the qualified name.
			if (session.serverType == 8) {
				schema = connection.schema;
				procedure = tableName;
				tableName = connection.schema + "." + tableName;
			} else {
				procedure = tableName;
				if (connection.schemaList != null && connection.schemaList.length() != 0)
				{
					// When a schema list is configured, every schema is searched.
					schema = "%";
				} else {
					schema = connection.defaultSchema;
				}
			}
		} else {
			int separator2 = tableName.indexOf(".", separator + 1);
			if (separator2 == -1) {
				schema = tableName.substring(0, separator);
				procedure = tableName.substring(separator + 1);
			} else {
				catalog = tableName.substring(0, separator);
				schema = tableName.substring(separator + 1, separator2);
				procedure = tableName.substring(separator2 + 1);
			}
		}

		DatabaseMetaData odbcmetadata = connection.jdbcConnection.getMetaData();
		// All parts are upper-cased because the metadata lookup is case sensitive. A mixed-case
		// procedure name will not be found.
		ResultSet odbcrs = odbcmetadata.getProcedureColumns(
			catalog.toUpperCase(),
			schema.toUpperCase(),
			procedure.toUpperCase(),
			"%");

		int paramlength = params.getCount();

		if (hasReturnValue) {
			// the return value is not a procedure column
			paramlength = paramlength - 1;

			// add the return value info to the paramblock
			DrdaLengthType type = session.getDataType(3);
			DB2ColumnParam param = new DB2ColumnParam();
			param.direction = 4;
			param.sqlType = type.sqlType;
			param.precision = type.defaultPrecision;
			param.nullable = 1;

			param.jdbcType = type.getJdbcType(param);
			param.bufferLength = type.bufferLengthFor(param);
			params.setDescriptor(0, param);
		}

		for (int i = 0; i < paramlength; i++) {
			// If no rows come back at all, the procedure is unknown, and the error names it. If
			// rows run out later, the server lists fewer parameters than the call supplies.
			if (!odbcrs.next()) {
				if (i == 0) {
					String str[] = { tableName };
					throw errorFactory.createSqlException(-10013, str, "HY000", -10013);
				}
				throw errorFactory.createException(7074);
			}

			DB2ColumnParam param = new DB2ColumnParam();

			param.isNull = false;

			switch (odbcrs.getInt(5)) // COLUMN_TYPE
				{
				case DatabaseMetaData.procedureColumnIn :
					param.direction = 1;
					break;
				case DatabaseMetaData.procedureColumnOut :
					param.direction = 4;
					break;
				case DatabaseMetaData.procedureColumnInOut :
					param.direction = 2;
					break;
				default :
					param.direction = 0;
					break;
			}

			String type = odbcrs.getString(7).trim(); // TYPE_NAME

			// -1 marks a descriptor that came from metadata rather than from a server describe.
			param.ordinal = -1;
			param.precision = odbcrs.getInt(8); // PRECISION
			param.scale = odbcrs.getInt(10); // SCALE

			int nullable = odbcrs.getInt(12); // NULLABLE
			if (nullable == DatabaseMetaData.procedureNullable) {
				param.nullable = 1;
			} else {
				param.nullable = 0;
			}

			int typeint = session.typeMap.typeCode(type);
			DrdaLengthType instance = session.getDataType(typeint);

			param.sqlType = instance.sqlType;
			param.jdbcType = instance.getJdbcType(param);
			param.bufferLength = instance.bufferLengthFor(param);

			if (hasReturnValue) {
				params.setDescriptor(i + 1, param);
			} else {
				params.setDescriptor(i, param);
			}

		}

		// Apply the described types to input values that are already set,
		// except for binary values
		for (int i = 0; i < paramlength; i++) {
			// Parameter info is 1-based, with one more step when slot 1 holds the return value.
			// For example, argument 0 with a return value is read at paramblockloc 2.
			int paramblockloc = i + 1;
			if (hasReturnValue) {
				paramblockloc += 1;
			}

			// Descriptors are 0-based: with a return value, argument 0 is descriptor 1.
			DB2ColumnParam param = params.getDescriptor(paramblockloc - 1);

			// Only input-only parameters with a value already set take the described JDBC type and
			// scale. Binary types -2, -3 and -4 keep the type the application gave them.
			if (params.getParamInfo(paramblockloc, 2) == null) {
				DB2ParamInfo p = params.getParamInfo(paramblockloc, 1);
				if (p != null) {
					if (p.sqlType != -2
						&& p.sqlType != -3
						&& p.sqlType != -4) {
						p.sqlType = param.jdbcType;
						p.scale = param.scale;
					}
				}
			}
		}

		odbcrs.close();
	}

	/**
	 * Initializes the query options for this statement
	 */
	private final void initDescriptors() throws SQLException {
		prepared = true;
		int dataForDataOptimization = 0;
		boolean firstrow = super.fetchMode == 1;

		if (super.request.getType() == 3 && !session.describeProcedures) {

			// Always use cursor cache for procedures
			usingCursorCache = true;

			// Procedures always use the cursor cache. Data optimization is 2 when the first batch
			// block has real arguments beyond the return value, and 1 when it has none.
			packageId = session.sections.selectPackageName(true, firstrow);

			if (super.paramBatches != null) {
				if ((hasReturnValue && ((DB2ParamBlock) super.paramBatches.getBlock(0)).getCount() > 1)
					|| (!hasReturnValue && ((DB2ParamBlock) super.paramBatches.getBlock(0)).getCount() > 0)) {
					dataForDataOptimization = 2;
				} else {
					dataForDataOptimization = 1;
				}
			}

		} else {
			// the sections of other statements come from the stack and go back to it
			usingCursorCache = false;
			packageId = session.sections.selectPackageName(false, firstrow);
		}

		queryOptions = new DrdaQueryOptions(connection.catalog, connection.schema, packageId, dataForDataOptimization, null);

		preparedCursor.statement = queryOptions;
		directCursor.statement = queryOptions;
		// Batch execution always takes a separate section with optimization 1.
		directCursor.batchQueryOptions = new DrdaQueryOptions(connection.catalog, connection.schema, session.sections.selectPackageNameInverted(false, firstrow), 1, null);
	}

	/**
	 * Binds the supplied request to this statement.
	 * @param r Bind the DB2QueryRequest object to this statement
	 */
	@Override
	protected void bindStatement(DB2QueryRequest r) throws SQLException {
		if (super.request != null) {
			// Remember the previous statement type
			previousStatementType = super.request.getType();
		}

		super.request = r;
		sqlText = r.getSql();
		sqlLength = sqlText.length();
		if (r.getType() == 3) {
			// a call: the procedure, and whether parameter 1 is its return status
			tableName = r.getProcedureName();
			hasReturnValue = r.hasReturnValue();
			returnSqlText = sqlText;
			paramsLoaded = false;
		}

		needsDescribe = true;
		needsOpen = true;

		prepared = false;
		started = false;
		paramDescriptors = null;
		executed = false;

		// A new request invalidates every earlier describe and prepare, so all of them are redone
		// on the next execute.
		preparedCursor.needsReset = true;
	}

	/**
	 * Send the release connection request to the server.
	 */
	@Override
	public void releaseConnection() throws SQLException {
		connection.prepareRelease();

		connection.releaseCommand.addRequest(connection.releaseRequest);
		connection.releaseCommand.finishRequest();
		connection.releaseCommand.processReplies(super.executionContext);
		connection.releaseCommand.linkedCommand.release();
		connection.releaseCommand.linkedCommand = null;
		connection.releaseCommand = null;
	}

	/**
	 * Closes the cursors of the previous execution.
	 */
	public void resetCursor() throws SQLException {
		if (currentCursor != null) {
			currentCursor.close();
			currentCursor = null;
		} else if (cursors != null) {
			for (int i = 0; i < activeCursor.resultSetCount; i++) {
				if (cursors[i] != null)
					cursors[i].close();
			}
			cursors = null;
			cursorIndex = 0;
		} else if (state == 2 && activeCursor.resultCursor == null) {
			currentCursor = (DB2BaseStatement) openCursor();
			if (currentCursor != null) {
				currentCursor.setContext(super.executionContext);
				currentCursor.attach(this);
				currentCursor.close();
				currentCursor = null;
			}
		}

		cursorIndex = 0;
	}

	/**
	 * Closes the Statement.  All cursors, buffers, and reader objects are closed and reset.
	 */
	@Override
	public void closeAll() throws SQLException {
		if (this.connection.openStatements != null && !this.connection.openStatements.isEmpty()) {
			this.connection.openStatements.remove(this);
		}

		// Sections of both cursors are given back before the cursors are closed, and each section
		// number is zeroed so it is not released again.
		if (preparedCursor != null && preparedCursor.statement != null) {
			connection.drdaConnection.sections.releaseSection(preparedCursor.statement.sectionNumber, usingCursorCache && !session.describeProcedures);
			preparedCursor.statement.sectionNumber = 0;
		}
		if (directCursor != null && directCursor.statement != null) {
			connection.drdaConnection.sections.releaseSection(directCursor.statement.sectionNumber, usingCursorCache && !session.describeProcedures);
			directCursor.statement.sectionNumber = 0;
		}

		// Errors while closing cursors are ignored, so that sections, the reader and the state are
		// still cleaned up.
		try {
			if (currentCursor != null) {
				try {
					currentCursor.close();
				} catch (Exception e2) {
					// ignored, the statement is being closed
				}
				if (currentCursor.request != null)
					currentCursor.request.reset();

				currentCursor = null;
			} else if (cursors != null) {
				for (int i = 0; i < activeCursor.resultSetCount; i++) {
					if (cursors[i] != null)
						cursors[i].close();
				}
				cursors = null;
				cursorIndex = 0;
			} else if (state == 2) {
				currentCursor = (DB2BaseStatement) openCursor();

				currentCursor.setContext(super.executionContext);
				currentCursor.attach(this);
				currentCursor.close();

				currentCursor = null;
			}
		} catch (Exception e) {
			// ignored, the statement is being closed
		}

		if (connection.autoCommit && connection.serverCommit && executed) {
			if (super.request != null) {
				if (super.request.getType() == 3) {
					connection.commit();
				} else if (super.request.getType() == 1 && (!connection.keepSelectOpen || cursors != null && cursors.length > 1)) {
					connection.commit();
				}

				if (executed) {
					connection.drdaConnection.sections.releaseSection(queryOptions.sectionNumber, usingCursorCache && !session.describeProcedures);
					queryOptions.sectionNumber = 0;
				}

			} else {
				connection.drdaConnection.sections.releaseSection(queryOptions.sectionNumber, usingCursorCache && !session.describeProcedures);
				queryOptions.sectionNumber = 0;
			}
		} else if (queryOptions != null) {
			connection.drdaConnection.sections.releaseSection(queryOptions.sectionNumber, usingCursorCache && !session.describeProcedures);
			queryOptions.sectionNumber = 0;
		}

		// close the underlying DRDA cursor
		if (activeCursor != null) {
			activeCursor.clearResult();
		}

		// Release the reader object
		try {
			if (reader != null) {
				session.releaseReader(reader);
				reader = null;
			}
		} catch (Exception e2) {
			// ignored, the statement is being closed
		}
		resetState();
	}

	/**
	 * Performs a reset on the variables for future calls to this statement.
	 */
	@Override
	public void resetState() throws SQLException {
		state = 0;
		cursorIndex = 0;
		paramsLoaded = false;
		started = false;

		try {
			directCursor.clearCache();
			outputBuffer.clear();
		} catch (UtilException e) {
			throw errorFactory.wrapException(e);
		}
		super.resetState();
	}

	/**
	 * Re-describes and re-executes the statement after a
	 * parameter mismatch.
	 * @return The state of the statement after the execution
	 */
	private final int retryExecute() throws SQLException {
		activeCursor.reset();
		// Descriptors cached from an earlier describe are reused first. A new describe round trip
		// is made only when no descriptors are cached.
		if (paramDescriptors != null) {
			for (int i = 0; i < currentParams.getCount(); i++) {
				currentParams.setDescriptor(i, paramDescriptors[i]);
			}
		} else {
			bindParams(currentParams);
		}
		checkBlobs();
		executeStatement();
		// executeStatement only sends the request. Its replies must be read here before
		// nextResultState reports the new state.
		activeCursor.processReplies(super.executionContext);
		return activeCursor.nextResultState();
	}

	/**
	 * Closes the input values of the current parameters before they are sent again.
	 * @throws SQLException
	 */
	private final void checkBlobs() throws SQLException {
		for (int j = 0; j < currentParams.getCount(); j++) {
			DB2ParamInfo info = currentParams.getParamInfo(j + 1, 1);
			if (!info.isNull()) {
				((DataValue) info.getValue()).close();
			}
		}
	}

	/**
	 * Re-executes the batch rows that failed (row count -3) one at a time.
	 */
	private final void executeWithRetry() throws SQLException {
		// Rows the server reported as -3 are sent again one at a time. All other counts are copied
		// as they are. For example, counts {1, -3, 1} lead to a single re-execution of row 1.
		int rowcounts[] = directCursor.rowCounts;
		int ourRowcounts[] = new int[rowcounts.length];

		directCursor.reset();
		directCursor.batchMode = false;
		directCursor.lastInBatch = true;
		if (session.epochCheck && connection.autoCommit && connection.serverCommit) {
			needsDescribe = true;
		}

		for (int i = 0; i < rowcounts.length; i++) {
			if (rowcounts[i] != -3) {
				ourRowcounts[i] = rowcounts[i];
				// A row that succeeded clears started. This makes the next failed row rebind from
				// paramDescriptors or describe again, instead of copying descriptors from a row
				// that was never re-executed.
				started = false;
			} else {
				currentParams = (DB2ParamBlock) super.paramBatches.getBlock(i);
				if (!started) {
					if (paramDescriptors != null) {
						for (int j = 0; j < currentParams.getCount(); j++) {
							currentParams.setDescriptor(j, paramDescriptors[j]);
						}
					} else if (!session.describeInput && super.callableStatement != null) {
						super.callableStatement.describeParameters();
					} else {
						bindParams(currentParams);
					}
				} else { // set the params to the previous row
					// When the descriptors are already bound, they are copied from the previous
					// batch row. Row 0 has no previous row, so it uses its own descriptors.
					int k = i == 0 ? 0 : i - 1;

					for (int j = 0; j < currentParams.getCount(); j++) {
						currentParams.setDescriptor(j, ((DB2ParamBlock) super.paramBatches.getBlock(k)).getDescriptor(j));
					}
				}

				// Input values were already consumed by the first send. They are closed here
				// before the row is sent again.
				checkBlobs();
				directCursor.resetStatement();
				directCursor.setParams(currentParams);
				if (needsDescribe) {
					directCursor.writePrepare(sqlText, false, false, false, false);
					needsDescribe = false;
					directCursor.addExecute(2, false, super.paramBatches);
				} else {
					directCursor.addExecute(1, false, super.paramBatches);
				}

				directCursor.finishRequest();

				directCursor.processReplies(super.executionContext);
				directCursor.operation = 0;
				ourRowcounts[i] = activeCursor.getUpdateCount();

				// With autocommit on the server side, every commit may invalidate the prepared
				// section. Each re-executed row therefore asks for a fresh describe.
				if (session.epochCheck && connection.autoCommit && connection.serverCommit) {
					needsDescribe = true;
				}
			}
		}

		directCursor.rowCounts = ourRowcounts;
	}

	/**
	 * Replaces line breaks and tabs outside of quoted literals and line comments with spaces.
	 */
	private final String stripComments(String text) throws SQLException {
		// Scans the text as a small state machine: 0 = plain SQL, 1 = one hyphen seen, 2 = inside
		// a "--" line comment, 3 = inside a single-quoted literal. Only newline, carriage return
		// and tab are replaced, always with a space, so the result has the same length as the
		// input and sqlLength stays valid.
		int length = text.length();
		int state = 0;
		StringBuilder consolidatedSql = new StringBuilder(text);

		for (int i = 0; i < length; i++) {
			char character = consolidatedSql.charAt(i);
			switch (state) {
				case 0 :
					switch (character) {
						case '-' : // first hyphen found
							state = 1;
							break;

						case '\'' : // single quote found
							state = 3;
							break;

						case '\n' : // newline found
							consolidatedSql.setCharAt(i, ' ');
							state = 0;
							break;

						case '\r' : // carriage return found
							consolidatedSql.setCharAt(i, ' ');
							state = 0;
							break;

						case '\t' : // tab found
							consolidatedSql.setCharAt(i, ' ');
							state = 0;
							break;

						default :
							state = 0;
							break;
					}
					break;

				case 1 :
					switch (character) {
						case '-' : // second hyphen found
							state = 2;
							break;

						case '\n' : // newline found
							consolidatedSql.setCharAt(i, ' ');
							state = 0;
							break;

						case '\r' : // carriage return found
							consolidatedSql.setCharAt(i, ' ');
							state = 0;
							break;

						// A tab between two hyphens is turned into a space, but the state stays at
						// 1. A following hyphen therefore still starts a line comment.
						case '\t' : // tab found, state unchanged
							consolidatedSql.setCharAt(i, ' ');
							break;

						default :
							state = 0;
							break;
					}
					break;

				// Line comment text is kept as it is. The newline that ends the comment is not
				// replaced here, because the state returns to 0 only after that character has been
				// consumed. This keeps the rest of the statement out of the comment.
				case 2 : // inside a line comment
					switch (character) {
						case '\n' : // newline found
							state = 0;
							break;

						case '\r' : // carriage return found
							state = 0;
							break;

						default :
							state = 2;
							break;
					}
					break;

				// A doubled quote inside a literal closes the literal and reopens it on the next
				// character. This gives the same result as treating it as an escaped quote.
				case 3 : // inside a quoted literal
					switch (character) {
						case '\'' : // closing quote found
							state = 0;
							break;

						default :
							state = 3;
							break;
					}
					break;
			}
		}

		return consolidatedSql.toString();
	}

	@Override
	public void setConnection(DB2ConnectionBase conn) {
		super.baseConnection = conn;
		connection = (DB2ImplConnection) conn;
		session = ((DB2ImplConnection) conn).drdaConnection;

		// An existing direct cursor keeps its cache flag. Otherwise the flag comes from the cache
		// mode of the new connection.
		boolean ecsFlag = (connection.getCacheMode() == 1) ? true : false;
		if (directCursor != null)
			ecsFlag = directCursor.cursorHeld;

		// Recreate the cursors for the new connection
		activeCursor = null;
		directCursor = null;
		preparedCursor = null;
		initCursors(session.getReader(), connection.outputBuffer, ecsFlag);

		if (session.serverLevel >= 7)
			maxSqlLength = 2097152;
		else
			maxSqlLength = 32765;
	}

	/**
	 * Attaches the supplied cursor to this statement object as the current cursor.
	 * @param cursor A cursor object that implements the DB2AbstractStatement interface
	 */
	@Override
	public void attachCursor(DB2AbstractStatement cursor) throws SQLException {
		DB2BaseStatement statement = (DB2BaseStatement) cursor;

		statement.reuse();
		currentCursor = statement;
	}

	/**
	 * Returns an array of active cursors associated with this statement
	 * @return An array of cursor objects associated with this statement
	 */
	@Override
	public DB2AbstractStatement[] getCursors() {

		return activeCursor.resultCursors;
	}

	/**
	 * Returns the indexes of the output parameters in the param block.
	 * @return An array containing the indexes of the output parameters, padded with -1
	 */
	@Override
	public int[] getOutputIndexes() {
		// The output indexes fill the front of the array, and the remaining entries stay -1. For
		// example, if only entries 1 and 3 are outputs, the result is {1, 3, -1, -1}.
		int[] outIndexes = new int[currentParams.paramInfos.length];

		int u = 0;
		for (int j = 0; j < currentParams.paramInfos.length; j++) {
			outIndexes[j] = -1;
			if (currentParams.paramInfos[j] != null && currentParams.paramInfos[j].sqlType == -100008) {
				outIndexes[u] = j;
				u++;
			}
		}
		return outIndexes;
	}

	/**
	 * Returns the number of output parameters for this statement
	 * @return The number of output parameters
	 */
	public int countOutputParams() {
		int numParams = 0;
		if (currentParams != null) {
			for (int i = 0; i < currentParams.paramInfos.length; i++)
				if (currentParams.paramInfos[i] != null && currentParams.paramInfos[i].sqlType == -100008)
					numParams++;
		}
		return numParams;
	}

	/**
	 * Builds the column metadata for the result set at the given index.
	 * @param index The index of the result set
	 * @return The column metadata of the result set
	 */
	@Override
	public DB2ResultSetData getResultMeta(int index) throws SQLException {
		ColumnInfo[] resultMetaData = activeCursor.resultCursors[index].request.columns;
		DB2ResultSetData resultSet = new DB2ResultSetData();

		int len = resultMetaData.length;
		for (int i = 0; i < len; i++) {
			DrdaResultColumn meta = new DrdaResultColumn();
			ColumnInfo colInfo = resultMetaData[i];
			DrdaConstants.describeColumn(meta, colInfo, session.properties.nameMode);

			meta.updatable = colInfo.updatable;
			meta.precision = colInfo.descriptor.precision;

			meta.typeName = colInfo.typeName;
			meta.nullable = (colInfo.nullable) ? 1 : 0;
			meta.scale = colInfo.scale;
			meta.name = colInfo.name;
			meta.label = colInfo.label;
			meta.catalogName = colInfo.catalogName;
			meta.baseName = colInfo.baseName;
			meta.tableName = colInfo.tableName;
			meta.schemaName = colInfo.schema;
			meta.sqlType = ((DrdaLengthType) colInfo.dataType).sqlType;

			// Type codes 30 and 31 always report a display size of 1.
			if (((DrdaLengthType) colInfo.dataType).typeCode != 30
				&& ((DrdaLengthType) colInfo.dataType).typeCode != 31) {
				meta.displaySize = colInfo.displaySize;
			} else {
				meta.displaySize = 1;
			}

			if (activeCursor.stream.protocolVersion < 7 && session.legacyColumnFlags) {
				meta.legacyFlag = true;
			}
			resultSet.addColumn(meta);
		}
		return resultSet;
	}
}
