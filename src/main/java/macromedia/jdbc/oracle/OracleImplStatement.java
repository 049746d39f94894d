package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.regex.Pattern;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.oracle.net8.ExecuteRequest;
import macromedia.jdbc.oracle.net8.Session;
import macromedia.jdbc.oraclebase.Warnings;
import macromedia.oracleutil.NetException;

/**
 * The Oracle statement of the front end: each execute sends an execute request (parsing the SQL
 * text the first time); a query's rows come through an OracleCursor, other statements give their
 * update count. The server cursor stays parsed for the next execute of the same text and is
 * released when the text changes or the statement closes.
 */
public class OracleImplStatement extends OracleStatementHandle implements ImplStatement
{
	private static final Pattern QUERY = Pattern.compile("^[\\s(]*(SELECT|WITH)\\b", Pattern.CASE_INSENSITIVE);

	private final boolean scrollInsensitive;
	private String sql;
	private final Warnings warnings = new Warnings();
	private int updateCount = -1;
	private int fetchSize;
	private int maxRows;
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
		warnings.clear();
		updateCount = -1;
		if (invalidated)
		{
			releaseCursor();
			invalidated = false;
		}
		request = new ExecuteRequest(oracleConnection);
		request.setCursorId(cursorId);
		request.setOptions(oracleConnection.autoCommit ? 0x100 : 0);
		request.setSql(cursorId == 0 ? sql : null);
		request.setBinds(values);
		if (QUERY.matcher(sql).find())
		{
			OracleCursor cursor = new OracleCursor(this);
			cursor.statement = this;
			cursor.warnings = warnings;
			cursor.scrollInsensitive = scrollInsensitive;
			cursor.maxRows = cursor.prefetchSize = maxRows;
			cursor.setFetchSize(fetchSize);
			cursor.bindSession(this, cursorId);
			cursor.setProtocolRequest(request);
			activeCursor = cursor;
			prepared = true;
			return true;
		}
		requestQueue.add(request);
		attachRequests(requestQueue);
		requestQueue.send();
		requestQueue.receive();
		oracleConnection.readResponse(request, statusMessage);
		if (cursorId == 0)
			cursorId = statusMessage.getCursorId();
		if (statusMessage.hasWarning)
			warnings.add(7071);
		if (statusMessage.errorCode == 1013)
			throw session.exceptions.createException(6078);
		if (statusMessage.errorCode != 0)
			throw session.exceptions.createServerException(6001, new String[] { statusMessage.errorMessage }, statusMessage.getErrorOffset(), statusMessage.errorCode);
		prepared = true;
		updateCount = (int)statusMessage.rowCount;
		return false;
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
