package macromedia.jdbc.oracle;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcResultSet;
import macromedia.jdbc.oracle.net8.DescribeInfo;
import macromedia.jdbc.oracle.net8.ExecuteRequest;
import macromedia.jdbc.oracle.net8.CursorRequest;
import macromedia.jdbc.oracle.net8.LobRequest;
import macromedia.jdbc.oracle.net8.LogonRequest;
import macromedia.jdbc.oracle.net8.Net8Request;
import macromedia.jdbc.oracle.net8.Net8Response;
import macromedia.jdbc.oracle.net8.NetInputStream;
import macromedia.jdbc.oracle.net8.ResponseReader;
import macromedia.jdbc.oracle.net8.Session;
import macromedia.jdbc.oracle.net8.StatusMessage;
import macromedia.jdbc.oraclebase.ConnectionHolder;
import macromedia.jdbc.oraclebase.DataFormat;
import macromedia.jdbc.oraclebase.OracleNumber;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.oracleutil.CharsetConverter;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.RowId;

/**
 * The Oracle implementation connection: opens the socket, connects to the SID, logs on and keeps
 * the session facts the server sent; commits, rolls back and logs off.
 * Makes the statements (OracleImplStatement) and keeps what they share: the cursors released
 * to be closed with the next call, and the physical row ids the open results hold.
 * Properties read: host, port, SID, user, password, TimestampTzAsTimestamp.
 */
public class OracleImplConnection extends ConnectionHolder implements ImplConnection, DataFormat
{
	public Session session;
	public ResponseReader channel;
	public Net8Response defaultResponse;
	public Net8Request currentRequest;

	// Session facts from the server's accept packet
	public long serverVersion;
	public int protocolVersion;
	public short charsetId;
	public short nationalCharsetId;
	public int packetSize;
	public long lobChunkSize;
	/** AL32UTF8, the database character set the server announces. */
	public final CharsetConverter charsetConverter = new CharsetConverter(StandardCharsets.UTF_8);
	/** The same converter, under the name the LOB code uses. */
	public final CharsetConverter converter = charsetConverter;

	// Session options the cursors read: all off here (no server-side scrollable cursors, no
	// status flags before status messages, no LOB array defines, no pooled physical connection).
	public boolean useScrollableCursors;
	public boolean processStatusFlags;
	public int lobPrefetchSize;
	public boolean ownsConnection;
	/** Catalog results report TIMESTAMP WITH TIME ZONE columns as TIMESTAMP rather than VARCHAR. */
	public boolean timestampTzAsTimestamp;
	/** Set while each execute commits on success (execute option 0x100). */
	boolean autoCommit = true;
	/** The size of a bulk load's batch buffer, in KB. */
	public int batchBufferKb = 64;
	/** The most bytes a character takes in the database character set. */
	public int nlsLevel;
	/** Set when a bulk load gave up waiting for the server: the reply may still come, the connection is unusable. */
	public boolean socketTimedOut;
	/** The bulk loads of statements that stay open until the transaction ends. */
	private final List<OracleBulkLoad> bulkLoads = new ArrayList<>();
	private byte[] byteBuffer = new byte[0];

	/** Cursors whose statements are done with them, freed on the server with the next execute. */
	final List<Short> releasedCursors = new ArrayList<>();
	/** The physical row ids the open results hold, each with the number of results holding it. */
	final Map<RowId, Integer> rowIds = new HashMap<>();

	// The session time zone's offset from UTC, in milliseconds
	private int zoneOffset;

	// Shared by the date-time values: the text buffer they format into, the calendar of value
	// instants (UTC) and the calendar they are shown in (the session's time zone), and a suffix
	// written after TIMESTAMP WITH LOCAL TIME ZONE texts when appendSuffix is set.
	public char[] charBuffer = new char[128];
	public Calendar valueCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	public Calendar displayCalendar = Calendar.getInstance();
	public boolean appendSuffix;
	public char[] suffixChars;

	// LOB operations: the buffer their data is read into, and two options left off: writes as
	// raw blocks behind a copy of lobPacketHeader (not a frame this server reads), and the
	// characters of UTF-16 LOBs put through the database character set.
	public byte[] readBuffer = new byte[1024];
	public byte[] lobPacketHeader;
	public boolean directLobWrite;
	public boolean recodeLobChars;
	private LobRequest lobRequest;
	/** The object and collection types described so far, by name. */
	final Map<String, ParamDescriptor> types = new HashMap<>();

	public OracleImplConnection(Properties properties) throws SQLException
	{
		// One object serves as both request context and exception factory. It is set first because
		// the socket error path below already uses it.
		requestContext = exceptionFactory = new RequestContext();
		timestampTzAsTimestamp = Boolean.parseBoolean(properties.getProperty("TimestampTzAsTimestamp"));
		try
		{
			// A missing or non-numeric port throws NumberFormatException, which is wrapped like a
			// socket failure. The Socket connects as it is built.
			session = new Session(new Socket(properties.getProperty("host"), Integer.parseInt(properties.getProperty("port"))), exceptionFactory);
		}
		catch (IOException | NumberFormatException e)
		{
			throw exceptionFactory.wrap(e);
		}
		session.codec = this;
		session.bindCharset = charsetConverter;
		channel = new ResponseReader(session);
		defaultResponse = new StatusMessage(this);
		try
		{
			connect(properties.getProperty("SID"));
			logon(properties.getProperty("user"), properties.getProperty("password"));
		}
		catch (SQLException e)
		{
			// A failed connect or logon closes the socket so it is not left open, and the original
			// error goes on.
			closeSocket();
			throw e;
		}
	}

	/**
	 * Sends the connect packet (type 1) with the SID; the server accepts (type 2) with
	 * {@code u32 serverVersion | u16 protocolVersion | u16 charset | u16 nchar charset |
	 * u32 packetSize | u32 lobChunkSize}, or refuses (type 4) with {@code u32 error | string message}.
	 */
	private void connect(String sid) throws SQLException
	{
		channel.output.beginPacket((byte)1);
		channel.output.writeString(sid);
		channel.flush();
		NetInputStream in = channel.input;
		try
		{
			in.nextPacket();
			if (in.packetType() == 4)
			{
				int code = in.readInt();
				throw exceptionFactory.createServerError(6001, new String[] { in.readString() }, "08001", code);
			}
			if (in.packetType() != 2)
				handleProtocolError();
			// Masked to read the 32 bits as unsigned: 0xFFFFFFFF gives 4294967295, not -1.
			serverVersion = in.readInt() & 0xFFFFFFFFL;
			protocolVersion = in.readShort();
			charsetId = (short)in.readShort();
			nationalCharsetId = (short)in.readShort();
			packetSize = in.readInt();
			lobChunkSize = in.readInt();
		}
		catch (NetException e)
		{
			throw exceptionFactory.wrap(e);
		}
		// The JVM default zone's offset at this instant, fixed for the life of the connection.
		zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// The figure comes from the UTF-8 converter, not from the charsetId just received.
		nlsLevel = charsetConverter.maxBytesPerChar();
	}

	private void logon(String user, String password) throws SQLException
	{
		call(new LogonRequest(user, password));
	}

	/** One round trip: sends the call, reads its reply and throws the server's error, if any. */
	private void call(Net8Request request) throws SQLException
	{
		channel.write(request);
		currentRequest = request;
		channel.flush();
		channel.startReceive();
		// The shared response is reset for this call, so an error from an earlier call is not
		// reported again.
		Net8Response response = getResponse();
		readResponse(request, response);
		if (response.errorCode != 0)
		{
			String args[] = { response.errorMessage };
			throw exceptionFactory.createServerError(6001, args, response.getSqlState(), response.errorCode);
		}
	}

	@Override
	public ImplStatement createImplStatement()
	{
		return new BindContext(this, false);
	}

	/** Statements of forward-only and scroll-insensitive read-only results. */
	@Override
	public ImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Scroll-sensitive results and updatable concurrency are refused before any statement is
		// made.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
			throw new SQLFeatureNotSupportedException("result set type " + resultSetType + ", concurrency " + resultSetConcurrency);
		return new BindContext(this, resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE);
	}

	/** DatabaseMetaData calls: one dictionary query each (OracleCatalogQueries). */
	@Override
	public ResultSet catalog(JdbcConnection connection, String method, Object[] args) throws SQLException
	{
		return new JdbcResultSet(null, OracleCatalogQueries.execute(this, method, args));
	}

	@Override
	public CharsetConverter getConverter()
	{
		return charsetConverter;
	}

	/** The database character set's converter; the national character set is not used. */
	@Override
	public CharsetConverter getConverter(Object charsetForm)
	{
		return charsetConverter;
	}

	/** A statement is done with its server cursor; it is freed with the next execute. */
	public void releaseCursor(short cursorId)
	{
		releasedCursors.add(cursorId);
	}

	public void registerRowId(RowId rowId, int count)
	{
		rowIds.merge(rowId, count, Integer::sum);
	}

	public void unregisterRowId(RowId rowId)
	{
		// Each call drops one holder; the entry is removed when the last one goes. For example,
		// registerRowId(r, 2) followed by two unregisters removes r. An id that is not held is
		// ignored.
		rowIds.computeIfPresent(rowId, (id, count) -> count > 1 ? count - 1 : null);
	}

	public Net8Response getResponse()
	{
		// One response object serves every call, so it is valid only until the next call.
		defaultResponse.errorCode = 0;
		defaultResponse.errorMessage = null;
		return defaultResponse;
	}

	/**
	 * Reads the messages of the reply to {@code request}: its return parameters (8) into the
	 * request, the status (4) into the response. Returns the type of the last message read;
	 * 14 (LOB data) stops the reading with the data next on the input.
	 */
	public int readResponse(Net8Request request, Net8Response response) throws SQLException
	{
		int last = -1;
		for (int type = channel.nextMessageType(); type != -1; type = channel.nextMessageType())
		{
			last = type;
			switch (type)
			{
				case 4:
					channel.read(response);
					break;
				case 8:
					channel.read(request);
					break;
				// The LOB data is left unread on the input, and the caller must read it before the
				// next call.
				case 14:
					return 14;
				default:
					// handleProtocolError always throws, so the loop never goes on past an unknown
					// message.
					handleProtocolError();
			}
		}
		return last;
	}

	/**
	 * The columns {@code columns} (a select list: "*" for all) of {@code table} as the server
	 * describes a query of them, or null when they cannot be described.
	 */
	public ColumnDescriptor[] describeColumns(String table, String columns) throws SQLException
	{
		ExecuteRequest request = new ExecuteRequest(this);
		// 1 = 0 returns no rows; only the describe message is wanted. table and columns go into
		// the SQL text as given.
		request.setSql("SELECT " + columns + " FROM " + table + " WHERE 1 = 0");
		channel.write(request);
		currentRequest = request;
		channel.flush();
		channel.startReceive();
		DescribeInfo describe = new DescribeInfo(this);
		Net8Response status = getResponse();
		for (int type = channel.nextMessageType(); type != -1; type = channel.nextMessageType())
		{
			if (type == 16)
				channel.read(describe);
			else if (type == 4)
				channel.read(status);
			else
				handleProtocolError();
		}
		// Cursor id 0 means no cursor was opened. Otherwise the cursor is queued and freed with
		// the next execute.
		if (status.getCursorId() != 0)
			releaseCursor(status.getCursorId());
		// A server error gives null rather than an exception, so callers must check the result.
		return status.errorCode == 0 ? describe.getColumns() : null;
	}

	/**
	 * Whether a server older than 9.2 cannot load these columns by direct path: TIMESTAMP,
	 * TIMESTAMP WITH (LOCAL) TIME ZONE, BINARY_FLOAT or BINARY_DOUBLE.
	 */
	public static boolean needsGenericLoad(ColumnDescriptor[] columns)
	{
		// True on the first such column, whatever the server version.
		for (ColumnDescriptor column : columns)
			switch (column.typeCode)
			{
				case 180:
				case 181:
				case 231:
				case 100:
				case 101:
					return true;
			}
		return false;
	}

	/** A statement's bulk load stays open (its rows not committed) until the transaction ends. */
	public void releaseBulkLoad(OracleBulkLoad load)
	{
		// A load released twice is kept once, so it is ended only once.
		if (!bulkLoads.contains(load))
			bulkLoads.add(load);
	}

	/** Ends the bulk loads kept open: action 2 finishes them (their rows are committed), 1 aborts them. */
	private void endBulkLoads(byte action) throws SQLException
	{
		// The list is copied and emptied before any action is sent. If one sendCursorAction
		// throws, the loads after it are neither sent nor marked closed, but they are still
		// dropped from the list.
		List<OracleBulkLoad> loads = new ArrayList<>(bulkLoads);
		bulkLoads.clear();
		for (OracleBulkLoad load : loads)
		{
			load.sendCursorAction(action);
			load.cursorOpen = false;
		}
	}

	/** Whether the database character set holds every character (AL32UTF8). */
	public boolean hasExtendedCharset()
	{
		return charsetId == 873;
	}

	/** The connection's byte work buffer, at least {@code size} bytes long. */
	public byte[] getByteBuffer(int size)
	{
		// The buffer only grows, and its contents are not kept when it does. It is shared, so it
		// must not be held across another call to this method.
		if (byteBuffer.length < size)
			byteBuffer = new byte[size];
		return byteBuffer;
	}

	/** The connection's char work buffer, at least {@code size} chars long. */
	public char[] getCharBuffer(int size)
	{
		if (charBuffer.length < size)
			charBuffer = new char[size];
		return charBuffer;
	}

	/** The request of a LOB operation (one at a time on the connection). */
	public LobRequest getLobRequest()
	{
		if (lobRequest == null)
			lobRequest = new LobRequest();
		return lobRequest;
	}

	/** A message to go with the next call (14: the data of a LOB write). */
	public CursorRequest getCursorRequest(int code)
	{
		return new CursorRequest(code);
	}

	/** The shared char buffer, at least a LOB chunk long (the size of each LOB write of a stream). */
	public char[] getCharBuffer()
	{
		// The same buffer that getCharBuffer(int) and the date-time values use; it grows to
		// lobChunkSize.
		if (charBuffer.length < lobChunkSize)
			charBuffer = new char[(int)lobChunkSize];
		return charBuffer;
	}

	/** Frees a temporary LOB (operation 273) by the handle its locator keeps. */
	public void freeTemporaryLob(Object handle) throws SQLException
	{
		byte[] locator = (byte[])handle;
		LobRequest request = getLobRequest();
		// The connection's one LOB request is reinitialized for each operation.
		request.init(273, this, locator, locator.length);
		call(request);
	}

	/** An object of the type {@code typeName} with these attribute values. */
	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return new ObjectValue(ParamDescriptor.describe(this, typeName), attributes);
	}

	/** A collection of the collection type {@code typeName} (a VARRAY, nested table or index-by table type). */
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return new IndexedTableValue(ParamDescriptor.describe(this, typeName), elements);
	}

	/** An XMLTYPE value, empty until set. */
	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		// One null attribute, so getString returns null until setString.
		return new ObjectValue(ParamDescriptor.describe(this, "XMLTYPE"), new Object[1]);
	}

	/** The reply cannot be read on: the connection is closed and an error thrown. */
	public void handleProtocolError() throws SQLException
	{
		// The socket is closed before the throw, so the connection cannot be used after a protocol
		// error.
		closeSocket();
		throw exceptionFactory.createException(6002);
	}

	/** Hours of UTC minus the session time zone (the zone byte written is 20 minus this). */
	public int getZoneHourOffset()
	{
		// For example, a session at UTC+2 gives -2, and the zone byte is 22. A session at UTC-5:30
		// gives 5 here and 30 minutes below. The minutes carry the same sign as the hours.
		return -zoneOffset / 3600000;
	}

	/** Minutes of UTC minus the session time zone, after the hours. */
	public int getZoneMinuteOffset()
	{
		return -zoneOffset % 3600000 / 60000;
	}

	/** A TIMESTAMP WITH LOCAL TIME ZONE value to send: the wall time of the session's time zone as the time in UTC. */
	public OracleNumber toLocalTimestamp(OracleNumber t)
	{
		// The zone's rules apply at this date. For example, 12:00 at +02:00 is sent as 10:00.
		return new OracleNumber(t.dateTime.atZone(displayCalendar.getTimeZone().toZoneId()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
	}

	/**
	 * A TIMESTAMP WITH TIME ZONE value to send from a wall time of the session: the time in UTC
	 * (the zone bytes written after it hold the session's offset, see getZoneHourOffset).
	 */
	public OracleNumber toZonedTimestamp(OracleNumber t)
	{
		// This uses the offset taken at connect, not the zone's offset at this date. For example,
		// with +02:00, 12:00 is sent as 10:00.
		return new OracleNumber(t.dateTime.minusSeconds(zoneOffset / 1000));
	}

	private static final Pattern ZONED_TEXT = Pattern.compile("\\s*(\\d+-\\d+-\\d+)[ T](\\d+:\\d+:\\d+(?:\\.\\d+)?)\\s*(?:(Z)|([+-])(\\d+):(\\d+))?\\s*");

	/**
	 * A TIMESTAMP WITH TIME ZONE text, {@code yyyy-mm-dd hh:mm:ss[.f] [+-hh:mm]} (without a zone: the
	 * session's): returns the time in UTC and puts the zone's hours and minutes in {@code offset}.
	 */
	public OracleNumber parseZonedTimestamp(String text, int[] offset) throws SQLException
	{
		Matcher m = ZONED_TEXT.matcher(text);
		try
		{
			if (!m.matches())
				throw new IllegalArgumentException(text);
			// A sign applies to both hours and minutes: -05:30 gives {-5, -30}, so 10:00 becomes
			// 15:30 in UTC. Z gives {0, 0}, and no zone at all gives the session's offset.
			int sign = "-".equals(m.group(4)) ? -1 : 1;
			offset[0] = m.group(3) != null ? 0 : m.group(4) != null ? sign * Integer.parseInt(m.group(5)) : -getZoneHourOffset();
			offset[1] = m.group(3) != null ? 0 : m.group(4) != null ? sign * Integer.parseInt(m.group(6)) : -getZoneMinuteOffset();
			return new OracleNumber(Timestamp.valueOf(m.group(1) + " " + m.group(2)).toLocalDateTime().minusMinutes(offset[0] * 60L + offset[1]));
		}
		catch (IllegalArgumentException e)
		{
			// A text that does not match, a bad date or time from Timestamp.valueOf, and an
			// oversized number (NumberFormatException) all end here.
			throw exceptionFactory.createStateError(6024, "22007");
		}
	}

	/**
	 * A TIMESTAMP WITH TIME ZONE value whose zone is a region id (bit 0x80 of byte 11) rather than
	 * an offset. Region ids number the zones of the server's own time zone file, which the driver
	 * does not hold, so such a value cannot be read; the stand-in sends offsets only.
	 */
	public void convertTimeZoneRegion(byte[] bytes)
	{
		throw new UnsupportedOperationException("time zone region ids are not supported");
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Switching autocommit on ends the open transaction with a commit.
		if (autoCommit)
			commit();
		// The flag changes only after the commit succeeds; a failed commit leaves autocommit as it
		// was.
		this.autoCommit = autoCommit;
		baseConnection.closeCursors = autoCommit;
	}

	@Override
	public void commit() throws SQLException
	{
		// The loads are finished before the commit is sent; rollback aborts them the same way.
		endBulkLoads((byte)2);
		call(new Net8Request(14));
	}

	@Override
	public void rollback() throws SQLException
	{
		endBulkLoads((byte)1);
		call(new Net8Request(15));
	}

	/**
	 * Logs off (function 9; bulk loads kept open are finished first) and closes the socket; after a
	 * bulk load's timeout only the socket is closed.
	 */
	@Override
	public void close() throws SQLException
	{
		try
		{
			// After a bulk load's timeout its reply may still arrive, so no logoff is sent.
			if (!socketTimedOut)
			{
				endBulkLoads((byte)2);
				call(new Net8Request(9));
			}
		}
		finally
		{
			// The socket closes even when the logoff fails, and the logoff's error still goes on.
			closeSocket();
		}
	}

	private void closeSocket()
	{
		try
		{
			session.socket.close();
		}
		catch (IOException e)
		{
			// closing anyway
		}
	}
}
