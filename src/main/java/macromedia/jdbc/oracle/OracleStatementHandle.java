package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.CloseCursorRequest;
import macromedia.jdbc.oracle.net8.RequestQueue;
import macromedia.jdbc.oracle.net8.Session;
import macromedia.jdbc.oracle.net8.StatusMessage;

/** What a statement keeps of its server cursor, and what its OracleCursor works with. */
public class OracleStatementHandle extends OracleStatementState
{
	public final Session session;
	/** The statement's server cursor (0: none parsed yet). */
	public short cursorId;
	public final RequestQueue requestQueue;
	public final StatusMessage statusMessage;
	public CloseCursorRequest closeRequest;
	public OracleCursor activeCursor;
	/** Set when the next execute runs a cursor left open on the server. */
	public boolean reuseCursor;
	/** The most bytes a column value is counted for in a row's size (0: no limit). */
	public int maxFieldSize;
	public boolean arrayBindDefined;
	public boolean executing;
	/** Cleared and invalidated set when an error leaves the server cursor to be parsed again. */
	public boolean prepared;
	public boolean invalidated;
	/** Set to close a cursor on the server even after its rows have ended. */
	public boolean forceClose;
	private ColumnDescriptor[] columns;

	public OracleStatementHandle(OracleImplConnection connection)
	{
		// The connection is set before session is read from it.
		this.connection = oracleConnection = connection;
		session = connection.session;
		requestQueue = new RequestQueue(connection);
		statusMessage = new StatusMessage(connection);
	}

	/** The columns of the statement's query as last described, or null. */
	public ColumnDescriptor[] getColumnDescriptors()
	{
		return columns;
	}

	public void defineColumns(ColumnDescriptor[] columns)
	{
		this.columns = columns;
	}

	/** Adds the closes of cursors the connection has released, to go with the next call. */
	public void attachRequests(RequestQueue queue)
	{
		for (short id : oracleConnection.releasedCursors)
			queue.add(new CloseCursorRequest(id).piggyback());
		// Cleared after queuing, so each released cursor is closed only once.
		oracleConnection.releasedCursors.clear();
	}

	/** Reads the reply to a close into statusMessage. */
	public void processClose(CloseCursorRequest request) throws SQLException
	{
		oracleConnection.readResponse(request, statusMessage);
	}

	/**
	 * The most bytes a row of these columns takes (each value with its length byte), or -1 when
	 * a LONG or LONG RAW column makes it unbounded.
	 */
	public static int computeRowSize(ColumnDescriptor[] columns, int maxFieldSize)
	{
		// Example: maxLength 10 and 4000 with maxFieldSize 100 gives (1 + 10) + (1 + 100) = 112.
		int size = 0;
		for (ColumnDescriptor column : columns)
		{
			// Types 8 and 24 are the LONG and LONG RAW columns.
			if (column.typeCode == 8 || column.typeCode == 24)
				return -1;
			size += 1 + (maxFieldSize > 0 ? Math.min(column.maxLength, maxFieldSize) : column.maxLength);
		}
		return size;
	}
}
