package macromedia.jdbc.oracle;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.oracle.net8.ExecuteRequest;
import macromedia.jdbc.oraclebase.ParameterSource;
import macromedia.jdbc.oracle.net8.Session;
import macromedia.jdbc.oraclebase.Warnings;
import macromedia.oracleutil.NetException;

/**
 * The Oracle statement of the front end: each execute sends an execute request (parsing the SQL
 * text the first time); a query's rows come through an OracleCursor, other statements give their
 * update count. The server cursor stays parsed for the next execute of the same text and is
 * released when the text changes or the statement closes. A batch of an INSERT with the
 * APPEND_VALUES hint goes to its table by direct path (executeBatch).
 */
public class OracleImplStatement extends OracleStatementHandle implements ImplStatement
{
	/**
	 * Leading blanks and opening parentheses are skipped, so "(SELECT ..." and "WITH ..." count as
	 * queries; \b keeps a word like SELECTED from matching.
	 */
	private static final Pattern QUERY = Pattern.compile("^[\\s(]*(SELECT|WITH)\\b", Pattern.CASE_INSENSITIVE);
	/** An INSERT with the APPEND_VALUES hint into a table [(columns)] with only parameters as values: table and columns. */
	private static final Pattern DIRECT_INSERT = Pattern.compile(
		"\\s*INSERT\\s*/\\*\\+\\s*APPEND_VALUES\\s*\\*/\\s*INTO\\s+([\\w.$#]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\(\\s*\\?(?:\\s*,\\s*\\?)*\\s*\\)\\s*",
		Pattern.CASE_INSENSITIVE);

	private final boolean scrollInsensitive;
	private String sql;
	private final Warnings warnings = new Warnings();
	private int updateCount = -1;
	private int fetchSize;
	private int maxRows;
	private OracleBulkLoad bulkLoad;
	private ParameterSource batchRows;
	private final List<Long> failedRows = new ArrayList<>();
	private SQLException rowErrors;
	/** The request of the last execute, with the values of its output parameters. */
	protected ExecuteRequest request;

	public OracleImplStatement(OracleImplConnection connection, boolean scrollInsensitive)
	{
		super(connection);
		this.scrollInsensitive = scrollInsensitive;
	}

	@Override
	public void prepare(String sql)
	{
		// The same text keeps the parsed server cursor. sql must not be null.
		if (!sql.equals(this.sql))
		{
			releaseCursor();
			this.sql = sql;
		}
	}

	private void releaseCursor()
	{
		if (cursorId != 0)
			oracleConnection.releaseCursor(cursorId);
		// With cursorId 0 the next execute sends the text and the server parses it again.
		cursorId = 0;
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		prepare(sql);
		return execute(new Object[0], new int[0]);
	}

	@Override
	public boolean execute(Object[] values, int[] types) throws SQLException
	{
		// Warnings and the update count belong to one execute, so both are reset first.
		warnings.clear();
		updateCount = -1;
		// An invalidated cursor is dropped, so this execute parses the text again.
		if (invalidated)
		{
			releaseCursor();
			invalidated = false;
		}
		request = new ExecuteRequest(oracleConnection);
		request.setCursorId(cursorId);
		request.setOptions(oracleConnection.autoCommit ? 0x100 : 0);
		// The text goes only with a new cursor; a parsed cursor runs by its id.
		request.setSql(cursorId == 0 ? sql : null);
		request.setBinds(values);
		// A query returns without a round trip here: the request is handed to the cursor.
		if (QUERY.matcher(sql).find())
		{
			OracleCursor cursor = new OracleCursor(this);
			cursor.statement = this;
			cursor.warnings = warnings;
			cursor.scrollInsensitive = scrollInsensitive;
			// The row limit is also the prefetch size.
			cursor.maxRows = cursor.prefetchSize = maxRows;
			cursor.setFetchSize(fetchSize);
			cursor.bindSession(this, cursorId);
			cursor.setProtocolRequest(request);
			activeCursor = cursor;
			prepared = true;
			return true;
		}
		requestQueue.add(request);
		// Closes of released cursors ride in the same call, before it is sent.
		attachRequests(requestQueue);
		requestQueue.send();
		requestQueue.receive();
		oracleConnection.readResponse(request, statusMessage);
		if (cursorId == 0)
			cursorId = statusMessage.getCursorId();
		if (statusMessage.hasWarning)
			warnings.add(7071);
		// Checked before the general case, so error 1013 gives exception 6078 instead of the
		// server message.
		if (statusMessage.errorCode == 1013)
			throw session.exceptions.createException(6078);
		if (statusMessage.errorCode != 0)
			throw session.exceptions.createServerException(6001, new String[] { statusMessage.errorMessage }, statusMessage.getErrorOffset(), statusMessage.errorCode);
		prepared = true;
		// The server's row count is cut to an int.
		updateCount = (int)statusMessage.rowCount;
		return false;
	}

	/**
	 * A batch of an INSERT with the APPEND_VALUES hint and parameters for all its values is loaded
	 * by the statement's bulk load: the first batch prepares the load, later ones send rows only.
	 * The load stays open until the transaction ends, unless each statement commits (autocommit).
	 * A row that cannot be sent is left out, and the batch ends with a BatchUpdateException whose
	 * counts mark it failed. Other batches run their statements one by one.
	 */
	@Override
	public int[] executeBatch(List<Object[]> values, List<int[]> types) throws SQLException
	{
		Matcher insert = DIRECT_INSERT.matcher(sql);
		if (!insert.matches())
			return ImplStatement.super.executeBatch(values, types);
		// Made once, from the first matching batch; later batches reuse its table and columns.
		if (bulkLoad == null)
		{
			bulkLoad = new OracleBulkLoad(this);
			bulkLoad.setTableName(insert.group(1));
			if (insert.group(2) != null)
				bulkLoad.setColumns(oracleConnection.describeColumns(insert.group(1), insert.group(2)));
		}
		// Reset before load, because addError fills them while the load runs.
		batchRows = new ParameterSource(values, types);
		failedRows.clear();
		rowErrors = null;
		bulkLoad.load(batchRows);
		bulkLoad.setSourceMode(false);
		int[] counts = new int[values.size()];
		// Each row counts as one inserted row unless it failed.
		Arrays.fill(counts, 1);
		for (long row : failedRows)
			counts[(int)row - 1] = Statement.EXECUTE_FAILED;
		if (rowErrors != null)
			throw new BatchUpdateException(rowErrors.getMessage(), rowErrors.getSQLState(), rowErrors.getErrorCode(), counts, rowErrors);
		return counts;
	}

	/** A row of the batch that the bulk load could not send. */
	public void addError(SQLException e)
	{
		// The first error heads the chain, and later ones follow it in row order.
		failedRows.add(batchRows.getPosition());
		if (rowErrors == null)
			rowErrors = e;
		else
			rowErrors.setNextException(e);
	}

	/** The statement's session, with the character set form of its character data. */
	public Session getContext()
	{
		return session;
	}

	@Override
	public ImplResultSet getResultSet()
	{
		return activeCursor;
	}

	@Override
	public int getUpdateCount()
	{
		return updateCount;
	}

	@Override
	public void setFetchSize(int rows)
	{
		fetchSize = rows;
	}

	@Override
	public void setMaxRows(int max)
	{
		maxRows = max;
	}

	@Override
	public void setQueryTimeout(int seconds)
	{
		requestQueue.queryTimeout = seconds;
	}

	@Override
	public void cancel() throws SQLException
	{
		try
		{
			oracleConnection.channel.cancel(oracleConnection);
		}
		catch (NetException e)
		{
			throw session.exceptions.wrap(e);
		}
	}

	@Override
	public SQLWarning getWarnings()
	{
		return warnings.get();
	}

	@Override
	public void clearWarnings()
	{
		warnings.clear();
	}

	@Override
	public void close() throws SQLException
	{
		if (activeCursor != null)
			activeCursor.close();
		releaseCursor();
	}
}
