/*
 * Runs a server-side result cursor over the Net8 protocol for one statement handle. execute queues
 * an execute or fetch request, sends it, and reads responses until a row header arrives; fetchNext
 * then reads at most one row data message per call and retunes the batch size from the response
 * length. The session's pendingCursor field marks which cursor still has unread responses on the
 * shared stream, so setColumns, execute and close drain that cursor first through drainResponses.
 * describeResult reads the remaining responses through a separate describe reader and saves the
 * original stream, which fetchNext restores after the next row. Rows can be written to a
 * RandomAccessFile and read back, and physical row ids seen while fetching are registered with the
 * connection until releaseRowIds.
 */
package macromedia.jdbc.oracle;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import macromedia.jdbc.oracle.net8.ColumnBitVector;
import macromedia.jdbc.oracle.net8.DescribeInfo;
import macromedia.jdbc.oracle.net8.DescribeReader;
import macromedia.jdbc.oracle.net8.DescribeRequest;
import macromedia.jdbc.oracle.net8.FetchRequest;
import macromedia.jdbc.oracle.net8.Net8Request;
import macromedia.jdbc.oracle.net8.Net8Response;
import macromedia.jdbc.oracle.net8.ResponseReader;
import macromedia.jdbc.oracle.net8.RowDataMessage;
import macromedia.jdbc.oracle.net8.RowHeaderMessage;
import macromedia.jdbc.oracle.net8.ScrollableExecuteRequest;
import macromedia.jdbc.oracle.net8.ServerNotification;
import macromedia.jdbc.oracle.net8.StatusMessage;
import macromedia.jdbc.oraclebase.BaseConnection;
import macromedia.jdbc.oraclebase.BaseCursor;
import macromedia.jdbc.oraclebase.ColumnData;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.RowRecord;
import macromedia.jdbc.oraclebase.RowRecordLob;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.RowId;

public class OracleCursor extends BaseCursor
{
	private static String footprint = "$Revision: #52 $";

	/**
	 * Byte budget for one fetch response. The batch size is this divided by the computed row size:
	 * a row size of 200 gives 320 rows. describeResult also passes it to the describe request.
	 */
	protected static int maxFetchSize = 64000;
	private boolean useArrayBind;
	private boolean ownsConnection;
	private char[] rowBuffer = null;
	/**
	 * Set through setFetchSize; zero means the driver computes the size. When positive, execute
	 * uses it in place of the computed size, or as a cap under a row limit.
	 */
	public int userFetchSize = 0;

	// Set once an execute has left rows waiting to be read
	private boolean pendingFetch;
	/**
	 * True after fetchNext has read a row data message; fetch returns it.
	 */
	private boolean fetchDone;
	/**
	 * Rows read by fetchNext since the last execute; used to estimate row length when the batch is
	 * resized.
	 */
	private int fetchedRows;

	/**
	 * Execute or fetch request reused across calls. It is dropped by reset and when execute gets
	 * code 1403 at once, and is rebuilt by initRequest.
	 */
	private macromedia.jdbc.oracle.net8.Net8Request request;
	private macromedia.jdbc.oracle.net8.RowDataMessage rowMessage;
	/**
	 * Status message reader; execute zeroes its errorCode before reading, and callers of
	 * readResponse check it afterwards.
	 */
	private macromedia.jdbc.oracle.net8.StatusMessage responseReader;
	private macromedia.jdbc.oracle.net8.RowHeaderMessage rowReader;
	private macromedia.jdbc.oracle.net8.ColumnBitVector bitVectorReader;
	private macromedia.jdbc.oracle.net8.FetchRequest batchRequest;
	protected macromedia.jdbc.oracle.net8.DescribeRequest describeRequest;
	private macromedia.jdbc.oracle.net8.DescribeReader describeReader;
	/**
	 * Stream that was in use before describeResult moved responseHolder to the describe request;
	 * bindSession, execute and fetchNext put it back.
	 */
	private macromedia.jdbc.oracle.net8.Net8Stream savedStream;
	private macromedia.jdbc.oracle.net8.ResponseReader responseHolder;
	/**
	 * Set by describeResult and cleared by fetchNext once it restores savedStream; while set, a
	 * failed row read is deferred into pendingError.
	 */
	private boolean describeDone;

	@Override
	public int getMode()
	{
		return 2;
	}
	public void setRequestContext(RequestContext context)
	{
		this.requestContext = context;
	}

	/**
	 * Column bit vector from the latest row header or bit vector message, handed to each
	 * RowDataMessage.
	 */
	byte[] bitVector;
	byte[][] lobRows = null;
	int[] rowIds = null;

	/**
	 * Set at end of rows, on a server error, or when the cursor ends. While set, fetch returns
	 * false at once, and close skips the close request unless the handle forces it.
	 */
	private boolean closed;
	/**
	 * Rows per fetch. -1 means the row size could not be computed, so one row is fetched at a
	 * time. -2 means the columns are not known yet, so the request carries offset maxFetchSize and
	 * a row count of zero. 0 means the size is computed on the next execute.
	 */
	public int fetchSize;
	OracleStatementHandle statementState;
	/**
	 * Row limit; when positive, execute asks for no more rows than remain under it.
	 */
	protected int prefetchSize;
	/**
	 * Set by initRequest for scrollable cursors so the next execute adds column defines; execute
	 * clears it after queuing the request.
	 */
	protected boolean arrayMode = false;

	/**
	 * Row count placed in the next request; execute caps it at 25000.
	 */
	private int batchSize = 0;
	/**
	 * Server cursor id. It is zero until a status or request message reports one, and close and
	 * clearCursor set it back to zero.
	 */
	public short cursorId;

	/**
	 * Error deferred by describeResult or by a failed row read after describeResult; cleared by
	 * reset and bindSession.
	 */
	SQLException pendingError;
	/**
	 * Physical row ids registered with the connection during fetch; each one is registered once
	 * and unregistered by releaseRowIds.
	 */
	private Set<RowId> rowIdSet = null;

	/**
	 * Column descriptors of the result; may be null until the server sends a description.
	 */
	private ColumnDescriptor[] columns;

	/**
	 * Copies connection settings from the statement's connection and creates the readers reused
	 * for every response. firstRequest starts true, so the first execute sends a plain fetch
	 * request for the existing cursor.
	 */
	public OracleCursor(OracleStatementHandle sthdl)
	{
		statementState = sthdl;
		BaseConnection conn = sthdl.oracleConnection.baseConnection;
		useArrayBind = conn.useArrayBind();
		implConnection = conn.implConnection;
		ownsConnection = ((OracleImplConnection)implConnection).ownsConnection;
		firstRequest = true;
		responseHolder = new ResponseReader(statementState.session);
		responseHolder.stream = statementState.session.getStream();
		responseReader = new StatusMessage((OracleImplConnection)implConnection);
		rowReader = new RowHeaderMessage();
		bitVectorReader = new ColumnBitVector();
		pendingError = null;
	}

	public ColumnDescriptor[] getColumns()
	{
		return columns;
	}

	public void setColumns(ColumnDescriptor[] descList)
		throws SQLException
	{
		// Passing the same array changes nothing, so converters already bound stay in place.
		if (descList != columns)
		{
			// Switching column sets while this cursor still has unread responses would misread
			// them, so they are drained first; an error from draining is thrown.
			if (this.statementState.session.pendingCursor == this)
			{
				drainResponses();
			}
			columns = descList;
			// Makes execute configure converters for the new descriptors when the next row header
			// arrives.
			columnsBound = false;
		}
	}

	@Override
	public void reset()
	{
		// Kept across super.reset and put back afterwards.
		RequestContext sav = requestContext;
		super.reset();
		pendingFetch = fetchDone = closed = false;
		request = null;
		requestContext = sav;
		pendingError = null;
	}

	/**
	 * Attaches the cursor to a statement handle under a server cursor id. A reused cursor starts
	 * with firstRequest false, so its next execute sends a full execute request rather than a
	 * fetch.
	 */
	public void bindSession(OracleStatementHandle sthdl, short id) throws SQLException
	{
		cursorId = id;
		statementState = sthdl;
		firstRequest = true;
		if (statementState.reuseCursor)
		{
			scrollable = statementState.oracleConnection.useScrollableCursors;
			firstRequest = false;
		}
		if (request == null)
			initRequest();
		request.setCursorId(id);

		// If a describe was set up but its rows were not yet read, go back to the stream that was
		// in use before it.
		if (describeDone == false && savedStream != null)
			responseHolder.stream = savedStream;
		requestContext = implConnection.requestContext;
		pendingError = null;
	}


	@Override
	protected boolean supportsRowCount(int count)
		throws SQLException
	{
		return true;
	}

	/**
	 * Layout is a length int, then the row bytes, then the mark flag; readRecord reads them in the
	 * same order.
	 */
	@Override
	public void writeRecord(RandomAccessFile b, RowRecord r) 
		throws SQLException, IOException
	{
		b.writeInt(((RowRecordImpl)r).rowData.getLength());
		b.write(((RowRecordImpl)r).rowData.getBytes());
		b.writeBoolean(((RowRecordImpl)r).isMarked());
	}

	@Override
	public RowRecord readRecord(RandomAccessFile b) 
		throws SQLException, IOException
	{
		// The length prefix written by writeRecord sizes the buffer.
		byte r[] = new byte[b.readInt()];
		b.readFully(r);
		OracleRowData d = new OracleRowData(r, false,
			false, super.statement.getConnectionContext().getConverter(),
			((OracleStatementHandle)super.statement).oracleConnection);
		return new RowRecordImpl(d, ((OracleStatementHandle)super.statement).oracleConnection, b.readBoolean(), null);
	}

	/**
	 * Same layout as writeRecord without the mark flag; readRowLob mirrors it.
	 */
	@Override
	public void writeRowLob(RandomAccessFile b, RowRecordLob r) 
		throws SQLException, IOException
	{
		b.writeInt(((RowRecordLobImpl)r).rowData.getLength());
		b.write(((RowRecordLobImpl)r).rowData.getBytes());
	}

	@Override
	public RowRecordLob readRowLob(RandomAccessFile b) 
		throws SQLException, IOException
	{
		byte r[] = new byte[b.readInt()];
		b.read(r);
		OracleRowData d = new OracleRowData(r, false,
			true, super.statement.getConnectionContext().getConverter(),
			((OracleStatementHandle)super.statement).oracleConnection);
		return new RowRecordLobImpl(d, super.statement.connection, null);
	}

	/**
	 * True when the request function code is 71 or the connection uses scrollable cursors; passed
	 * to column configuration and row messages.
	 */
	public boolean scrollable;
	/**
	 * While true, execute queues a FetchRequest for the open cursor instead of an execute request.
	 * execute sets it true again after a row header, so later executes only fetch.
	 */
	public boolean firstRequest;

	/**
	 * Adopts a request built elsewhere as this cursor's request and executes it with registration.
	 * The cursor is marked scrollable when the function code is 71.
	 */
	public void setProtocolRequest(Net8Request r)
		throws SQLException
	{
		scrollable = r.functionCode == 71;
		firstRequest = false;
		cursorId = r.getCursorId();
		request = r;
		fetchDone = false;
		execute(true, r);
	}

	/**
	 * Executes the stored request under the given id without registration; if the request is null,
	 * execute builds one through initRequest.
	 */
	public void setCursorId(short id)
		throws SQLException
	{
		firstRequest = false;
		cursorId = id;
		execute(false, request);
	}

	/**
	 * Builds the execute request. Scrollable cursors get options 80 and leave their defines to
	 * execute through arrayMode. Otherwise the columns are loaded: if supportsArrayBind holds,
	 * each column is defined with options 32848, else options 64 is used.
	 */
	private final void initRequest()
		throws SQLException
	{
		if (statementState.oracleConnection.useScrollableCursors)
		{
			request = new ScrollableExecuteRequest(statementState.oracleConnection);
			request.setOptions(80);
			arrayMode = true;
		}
		else
		{
			request = new macromedia.jdbc.oracle.net8.ExecuteRequest(statementState.oracleConnection);
			setColumns(statementState.getColumnDescriptors());
			if (supportsArrayBind())
			{
				request.setOptions(32848);
				int nDefs = columns.length;
				request.setDefineCount(nDefs);
				statementState.defineColumns(columns);
				for (int i = 0; i < nDefs; i++)
				{
					request.setDefine(i + 1, columns[i]);
				}
				statementState.arrayBindDefined = true;
			}
			else
			{
				request.setOptions(64);
				statementState.arrayBindDefined = false;
			}
		}
		request.setCursorId(cursorId);
		request.setActive(true);
	}

	/**
	 * First reads a row left waiting by a prior execute. If no row was read and the cursor is
	 * still open, it executes again and reads the first row of the new response. Returns true only
	 * when a row was read.
	 */
	@Override
	public boolean fetch(int size)
		throws  SQLException
	{
		if (closed)
			return false;
		if (pendingFetch)
		{
			fetchNext();
		}
		if(fetchDone == false && !closed)
		{
			execute(false, request);
			if(!closed)
				fetchNext();
		}
		return fetchDone;
	}

	// Computes a fetch size.
	// Assumes that this cursor has a valid columns field. 
	private final void computeFetchSize()
	{
		int rowSize = OracleStatementHandle.computeRowSize(columns, statementState.maxFieldSize);
		if (rowSize == -1)
		{
			batchSize = 1;
			fetchSize = -1;
		}
		else
		{
			// For example, a 300-byte row gives 64000 / 300 = 213 rows; a row larger than 64000
			// bytes gives 0, which is raised to 1.
			batchSize = maxFetchSize / rowSize;
			if (batchSize == 0)
				batchSize = 1;
			fetchSize = batchSize;
		}
	}

	// Sends the execute or fetch request for this cursor and reads the
	// response up to the first row header.
	final void execute(boolean doregister, Net8Request optional)
	    throws SQLException
	{
		// Cleared again before each return and before the server errors below are thrown.
		statementState.executing = true;

		// Read any data still pending from a previous fetch before executing again.
		if (statementState.session.pendingCursor == this)
			drainResponses();
		boolean isAutoRegister = false;
		boolean needToDescribe = false;
		int rc;

		if (savedStream != null)
			responseHolder.stream = savedStream;

		// A follow-up on an open cursor needs only a FetchRequest naming the cursor; the else
		// branch sets up a full execute request.
		if (firstRequest)
		{
			isAutoRegister = true;
			if (batchRequest == null)
				batchRequest = new macromedia.jdbc.oracle.net8.FetchRequest();
			batchRequest.setCursorId(cursorId);
		}
		else
		{
			// Array-bind defines left from an earlier execute are dropped, and the -2 mode is used
			// so the columns are described again.
			if (statementState.arrayBindDefined && columns != null && statementState.pendingResult == null)
			{
				fetchSize = -2;
				statementState.arrayBindDefined = false;
			}

			closed = false;
			if (optional == null)
			{
				initRequest();
				optional = request;
			}
			optional.setCursorId(cursorId);
			optional.setActive(true);
			if (arrayMode)
			{
				// 0x10 is added only when arrayMode was set by initRequest; 0x40 is added on both
				// paths.
				optional.setOptions((optional.getOptions() | 0x10) | 0x40);
			} 
			else
			{
				optional.setOptions(optional.getOptions() | 0x40);
			}
			if (columns == null)
			{
				// A registering non-scrollable execute without columns waits for the server's
				// description in the -2 mode; otherwise the columns come from the handle and the
				// batch size is computed.
				if (doregister && !statementState.oracleConnection.useScrollableCursors)
				{
					fetchSize = -2;
				}
				else
				{
					setColumns(statementState.getColumnDescriptors());
					bitVectorReader.setColumnCount(columns.length);
					computeFetchSize();
				}
			}
			else
				bitVectorReader.setColumnCount(columns.length);
			// Defines each column on the scrollable request, numbered from 1.
			if (arrayMode)
			{
				int nDefs = columns.length;
				optional.setDefineCount(nDefs);
				statementState.defineColumns(columns);
				for (int i = 0; i < nDefs; i++)
				{
					((macromedia.jdbc.oracle.net8.ScrollableExecuteRequest)optional).setDefine(i + 1, columns[i]);	
				}

			}
		}

		int offset = 0;
		if (fetchSize == -1)
			batchSize = 1;
		else if (fetchSize == -2)
		{
			batchSize = 0;
			offset = maxFetchSize;
		}
		else
		{
			if (fetchSize == 0)
			{
				computeFetchSize();
			}
			int fetchedRows = getRowCount();
			// With a row limit, fetch no more than the rows still allowed.
			if (prefetchSize > 0)
			{
				// For example, prefetchSize 100 with 90 rows already read leaves 10; with
				// fetchSize 50 and no user size the batch becomes min(50, 10) = 10.
				batchSize = prefetchSize - fetchedRows;
				// protect against a zero or negative batch size
				if (batchSize <= 0)
					batchSize = 1;
				// get user fetchSize if set else driver fetchSize
				if (userFetchSize > 0)
					batchSize = Math.min(userFetchSize, batchSize);
				else
					batchSize = Math.min(fetchSize, batchSize);
			} 
			else
			{
				if(userFetchSize > 0)
					batchSize = userFetchSize;
				else 
					batchSize = fetchSize;
			}
			// Cap the batch at 25000 rows
			batchSize = batchSize > 25000 ? 25000 : batchSize;
		}
		// A plain fetch carries only the row count; the execute request also carries the offset.
		if (isAutoRegister)
		{
			batchRequest.setRowCount(batchSize);
			statementState.requestQueue.add(batchRequest);
		}
		else
		{
			optional.setOffset(offset);
			optional.setRowCount(batchSize);
			statementState.requestQueue.add(optional);
		}
		// arrayMode applies to one execute only.
		arrayMode = false;
		if (doregister)
		{
			// With registration, the handle's queued requests are attached before the queue is
			// sent.
			statementState.attachRequests(statementState.requestQueue);
		}

		statementState.requestQueue.send();

		responseHolder.stream.beginRead();
		responseHolder.prepare();

		// Read the response
		responseReader.errorCode = 0;

		rc = readResponse(optional); 

		// Deal with the error code
		if (responseReader.errorCode == 1403)
		{
			request = null;
			responseReader.errorCode = 0;
			closed = true;
			statementState.executing = false;
			return;
		} 

		if (responseReader.errorCode != 0)
		{
			// A fatal error marks the statement as not prepared and invalidated.
			if (responseReader.isFatal())
			{
				statementState.prepared = false;
				statementState.invalidated = true;
			}
			String messageArgs[] = new String[1];
			messageArgs[0] = responseReader.errorMessage;
			SQLException e = statementState.session.exceptions.createServerException(6001, messageArgs, responseReader.getErrorOffset(), responseReader.errorCode);
			statementState.executing = false;
			closed = true;
			throw e;
		}

		// Message type 16 carries column descriptions. They replace the columns, the -2 mode gets
		// a real batch size, and reading continues with the next message.
		if (rc == 16)
		{
			DescribeInfo innerRequest = new DescribeInfo(statementState.oracleConnection);
			responseHolder.read(innerRequest);
			setColumns(innerRequest.getColumns());
			if (fetchSize == -2)
				computeFetchSize();
			needToDescribe = true;
			bitVectorReader.setColumnCount(columns.length);
			rc = readResponse(optional);
			if (responseReader.errorCode != 0 && responseReader.errorCode != 1403)
			{
				if (responseReader.isFatal())
				{
					statementState.prepared = false;
					statementState.invalidated = true;
				}
				String messageArgs[] = new String[1];
				messageArgs[0] = responseReader.errorMessage;
				SQLException e = statementState.session.exceptions.createServerException(6001, messageArgs, responseReader.getErrorOffset(), responseReader.errorCode);
				statementState.executing = false;
				throw e;
			}
		}

		// Loops until readResponse returns type 6, the row header. Code 1403 here means no rows:
		// the cursor closes, and any new description is still defined on the handle.
		while (rc != 6)
		{
			if (responseReader.errorCode == 1403)
			{
				closed = true;
				if (needToDescribe)
				{
					statementState.defineColumns(columns);
				}
				statementState.executing = false;
				return;
			}
			if (responseReader.errorCode != 0 && responseReader.errorCode != 1403)
			{
				if (responseReader.isFatal())
				{
					statementState.prepared = false;
					statementState.invalidated = true;
				}
				String messageArgs[] = new String[1];
				messageArgs[0] = responseReader.errorMessage;
				SQLException e = statementState.session.exceptions.createServerException(6001, messageArgs, responseReader.getErrorOffset(), responseReader.errorCode);
				statementState.executing = false;
				throw e;
			} 

			// A registering execute sends a follow-up fetch request
			if (doregister && !statementState.oracleConnection.useScrollableCursors)
			{
				if (supportsArrayBind())
				{
					statementState.arrayBindDefined = true;
					optional.setOptions(0x8050);
					optional.setCursorId(statementState.cursorId);
					if (userFetchSize > 0 && userFetchSize < batchSize)
						batchSize = userFetchSize;
					optional.setRowCount(batchSize);
					int nDefs = columns.length;
					optional.setDefineCount(nDefs);
					statementState.defineColumns(columns);
					for (int i = 0; i < nDefs; i++)
					{
						optional.setDefine(i + 1, columns[i]);
					}
					statementState.requestQueue.add(optional);
				}
				else
				{
					statementState.arrayBindDefined = false;
					if (batchRequest == null)
						batchRequest = new FetchRequest ();
					batchRequest.setCursorId(statementState.cursorId);
					batchRequest.setRowCount(1);
					statementState.requestQueue.add(batchRequest);
				}
				statementState.requestQueue.send();
				responseHolder.stream.beginRead();
				responseHolder.prepare();
				rc = readResponse(optional);
			}
		}

		// Keeps the row header's bit vector. This cursor's row data is now unread on the session,
		// so other users of the session drain it first.
		responseHolder.read(rowReader);
		bitVector = rowReader.getBitVector();
		statementState.session.pendingCursor = this;

		// Later executes on this cursor send only a FetchRequest.
		firstRequest = true;
		// Converters are set once per column set; setColumns clears columnsBound when the set
		// changes.
		if (!columnsBound)
		{
			for (int i = 0, length = columns.length; i < length; i++)
			{
				ColumnDescriptor det = columns[i];
				det.configure(scrollable, ((OracleImplConnection)implConnection).serverVersion);
				// Type code 172 uses the LOB accessor; character columns get the converter and the
				// array-bind flag.
				if (det.data.getTypeCode() == 172)
				{
					((LobColumnAccessor)det.data).setConverter(statementState.getConnectionContext().getConverter());
				} 
				else if (det.data.usesCharset() || det.data.usesNationalCharset())
				{
					((ColumnAccessor)det.data).setConverter(statementState.getConnectionContext().getConverter());
					((ColumnAccessor)det.data).setArrayBind(statementState.arrayBindDefined); 
				}
			}
			columnsBound = true;
		}
		if(needToDescribe)
			statementState.defineColumns(columns);
		// fetchNext counts rows from zero for the batch resize.
		fetchedRows = 0;
		pendingFetch = true;
		statementState.executing = false;
	}

	// Determines if array bind is supported for this particular select                                           
	final boolean supportsArrayBind()
	{
		// Requires server version 1201000100 or later, a non-negative LOB prefetch size, and at
		// least one column with type code 112 or 113.
		return ((OracleImplConnection)implConnection).serverVersion >= 1201000100L
			&& ((OracleImplConnection)implConnection).lobPrefetchSize >= 0 
				&& columns != null && hasLobColumns(columns);
	}

	/**
	 * Null entries are skipped; an empty array gives false.
	 */
	final boolean hasLobColumns(ColumnDescriptor[] cols)
	{
		for (ColumnDescriptor cd : cols)
		{
			if (cd != null)
				if (cd.typeCode == 112 || cd.typeCode == 113)
					return true;
		}
		return false;
	}

	/**
	 * When the connection processes status flags, reads the stream flags and, if bit 0x08 is set,
	 * the trailer that follows. A NetException goes to the connection's protocol error handler
	 * instead of being thrown.
	 */
	public void cleanupRequest()
		throws SQLException
	{
		try
		{
			if(((OracleImplConnection)implConnection).processStatusFlags)
			{
				if((responseHolder.stream.readFlags() & 0x08) != 0)
				{
					responseHolder.stream.readTrailer();
				}
			}
		}
		catch(macromedia.oracleutil.NetException e)
		{
			statementState.connection.handleProtocolError();
		}
	}

	/**
	 * Same as cleanupRequest but on the describe reader's stream, so describeResult must already
	 * have created describeReader.
	 */
	public void cleanupLastRequest()
		throws SQLException
	{
		try
		{
			if(((OracleImplConnection)implConnection).processStatusFlags)
			{
				if ((describeReader.stream.readFlags() & 0x08) != 0)
				{
					describeReader.stream.readTrailer();
				}
			}
		}
		catch(macromedia.oracleutil.NetException e)
		{
			statementState.connection.handleProtocolError();
		}
	}

	/**
	 * True once execute has configured converters for the current columns.
	 */
	private boolean columnsBound;

	// Reads the remaining responses through the describe reader and keeps
	// the current stream so that later fetches can go back to it.
	public void describeResult() throws SQLException
	{
		try
		{
			int rc;
			pendingError = null;
			savedStream = responseHolder.stream;
			if (describeRequest == null)
			{
				describeRequest = new DescribeRequest(statementState.session, ((OracleImplConnection)implConnection).packetSize);
				describeReader = new DescribeReader(statementState.session, describeRequest);
			}

			// The describe request is attached to the current stream with maxFetchSize as its
			// size.
			describeRequest.attach(responseHolder.stream, maxFetchSize);
			boolean nagging = true;

			// bitVector is restored at the end, so reading ahead here leaves the vector unchanged
			// for the current row.
			byte lastBitVector[] = bitVector;
			rc = 0;
			while (nagging)
			{
				rc = readDescribeResponse(request);
				// A status message ends the loop; a server error other than 1403 is saved in
				// pendingError rather than thrown.
				if (rc == 4)
				{
					nagging = false;
					if (responseReader.errorCode != 0 && responseReader.errorCode != 1403)
					{
						String[] messageArgs = new String[1];
						messageArgs[0] = responseReader.errorMessage;
						pendingError = statementState.session.exceptions.createServerException(6001, messageArgs, responseReader.getErrorOffset(), responseReader.errorCode);
						statementState.executing = false;
					}
				}
				else
				{
					// Bit vector (21) and row header (6) messages update the vector for the row
					// data (7) that may follow; any other type ends the loop.
					if (rc == 21)
					{
						describeReader.read(bitVectorReader);
						bitVector = bitVectorReader.getBits();
						rc = readDescribeResponse(request);
					}
					if (rc == 6)
					{
						describeReader.read(rowReader);
						bitVector = rowReader.getBitVector();
						rc = readDescribeResponse(request);
					}
					if (rc == 7)
					{
						if (rowMessage == null)
							rowMessage = new RowDataMessage(statementState.oracleConnection, columns, this);
						else
							rowMessage.reset(columns, this);
						rowMessage.setScrollable(scrollable);
						rowMessage.bitVector = bitVector;
						describeReader.read(rowMessage);
					}
					else
					{
						nagging = false;
					}
				}
			}
			responseReader.errorCode = 0;
			// Later reads through responseHolder use the describe request as their stream until
			// fetchNext switches back to savedStream.
			responseHolder.stream = describeRequest;
			describeRequest.complete();
			describeDone = true;
			bitVector = lastBitVector;
		}
		catch (Exception e)
		{
			throw super.requestContext.convertException(e);
		}
		finally
		{
			// This cursor no longer holds unread responses on the session.
			statementState.session.pendingCursor = null;
		}
	}

	/**
	 * Consumes messages up to a status message or the end of the stream (-1), which frees the
	 * shared session stream for another request. Row data read here is decoded through rowMessage,
	 * and the bit vector in use before draining is restored. Code 1403 in the status closes the
	 * cursor.
	 */
	public void drainResponses() throws SQLException
	{
		try
		{
			int rc;
			boolean nagging = true;

			byte lastBitVector[] = bitVector;

			while (nagging)
			{
				rc = responseHolder.nextMessageType();
				if (rc == 4)
				{
					cleanupRequest();
					responseHolder.read(responseReader);
					// A cursor id first reported by the server is copied to both the cursor and
					// the handle.
					if (cursorId == 0 && responseReader.getCursorId() != 0)
					{
						cursorId = responseReader.getCursorId();
						statementState.cursorId = cursorId;
					}
					if (responseReader.hasWarning)
					{
						super.warnings.add(7071);
					}
					if (responseReader.errorCode == 1403)
					{
						closed = true;
					}
					nagging = false;
				}
				else if (rc == 9)
				{
					cleanupRequest();
					// Extra flags follow type 9 for protocol version 0 with server version
					// 1000000000 or later, and for protocol version 3 or later.
					if ((((OracleImplConnection)implConnection).protocolVersion == 0 && ((OracleImplConnection)implConnection).serverVersion >= 1000000000L)
						|| ((OracleImplConnection)implConnection).protocolVersion >= 3)
					{
						responseHolder.stream.readFlags();
					}
				}
				else if (rc == -1)
				{
					nagging = false;
				}
				else if (rc == 23)
				{
					ServerNotification status = new ServerNotification ((OracleImplConnection)implConnection);
					responseHolder.read(status);
				}
				else if (rc == 8)
				{
					responseHolder.read(request);
					if (cursorId == 0 && request.getCursorId() != 0)
					{
						cursorId = request.getCursorId();
						statementState.cursorId = cursorId;
					}
				}
				else if (rc == 21)
				{
					responseHolder.read(bitVectorReader);
					bitVector = bitVectorReader.getBits();
				}
				else if (rc == 6)
				{
					responseHolder.read(rowReader);
					bitVector = rowReader.getBitVector();
				}
				else if (rc == 7)
				{
					if (rowMessage == null)
						rowMessage = new RowDataMessage(statementState.oracleConnection, columns, this);
					else
						rowMessage.reset(columns, this);
					rowMessage.setScrollable(scrollable);
					rowMessage.bitVector = bitVector;
					responseHolder.read(rowMessage);
				}
			}
			responseReader.errorCode = 0;
			bitVector = lastBitVector;
		}
		catch (Exception e)
		{
			throw super.requestContext.convertException(e);
		}
		finally
		{
			statementState.session.pendingCursor = null;
		}
	} 

	/**
	 * Consumes messages until it meets a type the caller handles itself (6, 16, 21, 7 or 19),
	 * which is returned. A status (4), type 9 or end of stream (-1) stops the loop and 0 is
	 * returned. Type 8 is read into the given request and type 23 into a server notification, then
	 * reading goes on.
	 */
	protected int readResponse(Net8Response optional) throws SQLException
	{
		boolean nagging = true;
		while (nagging)
		{
			int rc = responseHolder.nextMessageType();
			switch (rc)
			{
                case 6:
                case 16:
                case 21:
                case 7:
				case 19:
                    return rc;
                case 4:
                    cleanupRequest();
                    responseHolder.read(responseReader);
                    if (cursorId == 0 && responseReader.getCursorId() != 0)
                    {
                        cursorId = responseReader.getCursorId();
                        statementState.cursorId = cursorId;
                    }
                    if (responseReader.hasWarning)
                    {
                        super.warnings.add(7071);
                    }
                    nagging = false;
                    break;

                case 9:
                    cleanupRequest();
                    if (((((OracleImplConnection)implConnection).protocolVersion == 0) && (((OracleImplConnection)implConnection).serverVersion >= 1000000000L))
                            || (((OracleImplConnection)implConnection).protocolVersion >= 3))
                    {
                        try
                        {
                            responseHolder.stream.readFlags();
                        }
                        catch (NetException e)
                        {
                            statementState.connection.handleProtocolError();
                        }
                    }
                    nagging = false;
                    break;
                case 8:
					responseHolder.read(optional);
					if (cursorId == 0 && request.getCursorId() != 0)
					{
						cursorId = request.getCursorId();
						statementState.cursorId = cursorId;
					}
					break;
                case -1:
                    nagging = false;
                    break;
                case 23:
					ServerNotification status = new ServerNotification((OracleImplConnection)implConnection);
					responseHolder.read(status);
					break;
                default:
					// Another Error: we cannot recover from this one
					statementState.connection.handleProtocolError();
			}
		} 
		// Callers learn the status outcome from responseReader.errorCode.
		return 0;
	}

	/**
	 * Same as readResponse but reads through describeReader and returns the last type read, so a
	 * status ends it with 4 rather than 0.
	 */
	protected int readDescribeResponse(Net8Response optional) throws SQLException
	{
		boolean nagging = true;
		int rc = 0;
		while (nagging)
		{
			rc = describeReader.nextMessageType();
			switch (rc)
			{
                case 6:
                case 16:
                case 21:
                case 7:
				case 19:
                    return rc;
                case 4:
                    cleanupLastRequest();
                    describeReader.read(responseReader);
                    if (cursorId == 0 && responseReader.getCursorId() != 0)
                    {
                        cursorId = responseReader.getCursorId();
                        statementState.cursorId = cursorId;
                    }
                    if (responseReader.hasWarning)
                    {
                        super.warnings.add(7071);
                    }
                    nagging = false;
                    break;

                case 9:
                    cleanupLastRequest();
                    if (((((OracleImplConnection)implConnection).protocolVersion == 0) && (((OracleImplConnection)implConnection).serverVersion >= 1000000000L))
                            || (((OracleImplConnection)implConnection).protocolVersion >= 3))
                    {
                        try
                        {
                            describeReader.stream.readFlags();
                        }
                        catch (NetException e)
                        {
                            statementState.connection.handleProtocolError();
                        }
                    }
                    nagging = false;
                    break;
                case 8:
					describeReader.read(optional);
					if (cursorId == 0 && request.getCursorId() != 0)
					{
						cursorId = request.getCursorId();
						statementState.cursorId = cursorId;
					}
					break;
                case -1:
                    nagging = false;
                    break;
                case 23:
					ServerNotification status = new ServerNotification((OracleImplConnection)implConnection);
					describeReader.read(status);
					break;
                default:
					// Another Error: we cannot recover from this one
					statementState.connection.handleProtocolError();
			}
		}
		return rc;
	}

	// Reads the next row and adapts the fetch size to the size of the response.
	final void fetchNext()
		throws  SQLException
	{
		boolean nagging = true;
		boolean retry = false;
		int rc;

		// Allow partial reads while reading the row
		fetchDone = false;
		responseReader.partialRead = true;
		rc = readResponse(request); 
		responseReader.partialRead = false;

		// Code 1013 is raised as driver error 6078; code 1403 marks the end of rows.
		if (responseReader.errorCode == 1013)
		{
			throw statementState.session.exceptions.createException(6078);
		}
		else if (responseReader.errorCode == 1403)
		{
			nagging = false;
			closed = true;
		}

		if (rc == 21)
		{
			responseHolder.read(bitVectorReader);
			bitVector = bitVectorReader.getBits();
			rc = readResponse(request);
		}

		if (rc == 6)
		{
			responseHolder.read(rowReader);
			bitVector = rowReader.getBitVector();
			rc = readResponse(request);
		}

		if (rc == 7)
		{
			if (rowMessage == null)
				rowMessage = new RowDataMessage(statementState.oracleConnection, columns, this);
			else
				rowMessage.reset(columns, this);
			rowMessage.setScrollable(scrollable);
			rowMessage.bitVector = bitVector;

			// Once describeResult has run, a failed row read is not thrown here. It sets retry,
			// and the error, saved in pendingError, is rethrown at the end, after the stream has
			// been switched back.
			if (describeDone)
			{
				try
				{
					responseHolder.read(rowMessage);
					++fetchedRows;
					fetchDone = true;
				}
				catch (SQLException sqle)
				{
					nagging = false;
					retry = true;
					pendingError = sqle;
				}
			}
			else
			{
				responseHolder.read(rowMessage);
				++fetchedRows;
				fetchDone = true;
			}
		}
		else
		{
			nagging = false;
		}

		// A row was read without error, so the cursor stays pending and the next fetch reads on.
		// Before describeResult runs, the session is marked as holding this cursor's unread
		// responses.
		if (nagging)
		{
			if (!describeDone)
				statementState.session.pendingCursor = this;
			return;
		}
		else if(fetchedRows > 0 && !closed && fetchSize != -1)
		{ 
			int responseLength = responseHolder.stream.getLength();
			if(responseLength < maxFetchSize)
			{
				int rowLength = Math.max(1, responseLength / fetchedRows);
				// increase the fetchSize
				int rowsDelta = (maxFetchSize - responseLength) / rowLength;
				batchSize = fetchedRows + rowsDelta;
				fetchSize = batchSize;
			}
			else if (responseLength > (maxFetchSize * 1.5))
			{
				int rowLength = responseLength / fetchedRows;
				batchSize = maxFetchSize / rowLength;
				fetchSize = batchSize;
			}
		}
		// Back to the stream that was in use before describeResult.
		if(describeDone)
		{
			responseHolder.stream = savedStream;
			describeDone = false;
		}

		if (statementState.session.pendingCursor == this)
			statementState.session.pendingCursor = null;

		// Deal with the error code
		if (responseReader.errorCode != 0 && responseReader.errorCode != 1403)
		{
			String messageArgs[] = new String[1];
			messageArgs[0] = responseReader.errorMessage;
			SQLException e = statementState.session.exceptions.createServerException(6001, messageArgs, responseReader.getErrorOffset(), responseReader.errorCode);
			statementState.executing = false;
			closed = true;
			throw e;
		}

		// A row read error deferred after describeResult is thrown only once the stream has been
		// restored.
		if(retry && pendingError != null)
			throw this.pendingError;
	}

	@Override
	public ColumnData getColumnHolder(int i, int j)
		throws SQLException
	{
		// i is 1-based; j is not used.
		return columns[i - 1].data;
	}

	public int getRowCount()
	{
		return super.rowCount;
	}

	@Override
	public void close()
		throws SQLException
	{
		// Close the cursor
		// Send the special request and get its response
		if(this.statementState.session.pendingCursor == this)
			drainResponses();
		releaseRowIds();
		
		if (cursorId != 0)
		{
			// The server cursor is closed with a CloseCursorRequest unless it already ended, or
			// when the handle forces a close; the handle's close request is reused with the new
			// id.
			if (!closed || statementState.forceClose)
			{
				if (statementState.closeRequest == null)
					statementState.closeRequest = new macromedia.jdbc.oracle.net8.CloseCursorRequest(cursorId);
				else
					statementState.closeRequest.setCursorId(cursorId);
				statementState.requestQueue.add(statementState.closeRequest);
				statementState.requestQueue.send();
				statementState.requestQueue.receive();

				statementState.statusMessage.errorCode = 0;
				statementState.processClose(statementState.closeRequest);
				// A server error from the close is thrown before the cursor id is released.
				if (statementState.statusMessage.errorCode != 0)
				{
					String[] messageArgs = new String[1];
					messageArgs[0] = statementState.statusMessage.errorMessage;
					SQLException sqe = statementState.session.exceptions.createServerException(6001, messageArgs, statementState.statusMessage.getErrorOffset(), statementState.statusMessage.errorCode);
					throw sqe;
				}
			}

			// We now need to inform the connection object that we're done
			if (cursorId != statementState.cursorId)
				statementState.oracleConnection.releaseCursor(cursorId);
			cursorId = 0;
		}

		if(statementState.activeCursor == this)
			statementState.activeCursor = null;
		// And finalize the base cursor
		super.close();
	}

	/**
	 * Drops the server cursor id without closing it on the server, then resets the cursor's state.
	 */
	@Override
	public void clearCursor()
	throws SQLException
	{
		this.cursorId = 0;
		reset();
	}

	/**
	 * Zero or less leaves the driver's computed size in effect.
	 */
	@Override
	public void setFetchSize(int size)
	{
		this.userFetchSize = size;
	}

	// Add rowid to HashSet for the duration of fetch.
    public void registerRowId(byte[] row, int offset) 
	{
		// See if it is a physical row id
		byte[] rowb = row;
		// Only ids judged physical for the server version are tracked.
		if(OracleRowData.isPhysicalRowId(rowb, statementState.oracleConnection.serverVersion))
		{
			RowId rowIdImpl = new RowId(rowb, offset);
			// Lazy initialization
			if(null == rowIdSet) 
				rowIdSet = new HashSet<RowId>();
			if(rowIdSet.add(rowIdImpl)) // Registers the rowId only if it is added to HashSet for the first time
				statementState.oracleConnection.registerRowId(rowIdImpl, 1);
		}
	}

	// Release all held row ids
	public void releaseRowIds() throws SQLException
	{
		if(null != rowIdSet && !rowIdSet.isEmpty())
		{
			for(Iterator<RowId> it = rowIdSet.iterator(); it.hasNext();)
			{
				// Each id registered by registerRowId is unregistered once, and the set is then
				// emptied for the next fetch.
				statementState.oracleConnection.unregisterRowId(it.next());
			}
			rowIdSet.clear();
		}
	}
}
