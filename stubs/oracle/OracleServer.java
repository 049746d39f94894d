package oracle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an Oracle database server, for the Oracle driver's tests and for trying the driver
 * here: it speaks the packets and messages the driver's net8 layer writes (see
 * macromedia.jdbc.oracle.net8.NetInputStream for the framing and each request and message class
 * for its fields) and does the SQL work in an H2 in-memory database in Oracle mode, one H2 session
 * per client session.
 *
 * Settings (system properties): oracle.sid (default ORCL), oracle.user (default SCOTT, any case),
 * oracle.password (default tiger), oracle.version (the server version announced at connect,
 * default 1102000000 = 11.2). Listens on loopback only, on the port of argv[0] (0 = any free
 * port).
 *
 * Calls served: logon (115; a wrong user or password gives ORA-01017), commit (14), rollback (15),
 * logoff (9; it commits, as Oracle does, while a dropped connection rolls back), execute (94):
 * parse (cursor id 0 and the SQL text) or run a parsed cursor again, with its binds, committing
 * when option 0x100 asks; a query's reply is the describe (16), then up to the rows asked for
 * (6, 7...), then the status, 0 while rows remain and 1403 at their end; fetch (5), close (105: the
 * cursor's rows end, the cursor stays parsed) and close piggybacked on another call (17, 105:
 * the cursor is freed, no reply); LOB operations (96), CLOB columns, object and collection binds
 * and PL/SQL blocks are OracleLobs' part. A cancel packet (type 12) stops the statement running, whose
 * reply then ends with ORA-01013 after the rows already read. Connect to another SID is refused
 * with ORA-12505; calls before logon give ORA-01012. Direct-path loads (128, 129, 130) are served by
 * DirectPathLoad.
 *
 * Oracle types H2 lacks: LONG, LONG RAW and TIMESTAMP WITH LOCAL TIME ZONE in SQL texts become the
 * domains ORA_LONG, ORA_LONG_RAW and ORA_TSLTZ (a TIMESTAMP holding the wall time of this server's
 * time zone, sent in UTC), and ROWID becomes H2's _ROWID_, sent as an extended row id text. H2
 * errors get ORA numbers (oraCode); a view created invalid (CREATE FORCE VIEW over a missing table)
 * succeeds with the warning flag, as Oracle's "created with compilation errors".
 */
public class OracleServer implements Closeable
{
	static final String SID = System.getProperty("oracle.sid", "ORCL");
	static final String USER = System.getProperty("oracle.user", "SCOTT");
	static final String PASSWORD = System.getProperty("oracle.password", "tiger");

	private final ServerSocket listener;
	private final Connection database;
	private final List<Connection> sessions = new CopyOnWriteArrayList<>();
	/** The LOBs, object types and PL/SQL calls of the server. */
	public final OracleLobs lobs;

	public OracleServer(int port) throws IOException, SQLException
	{
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		database = DriverManager.getConnection(databaseUrl());
		try (Statement s = database.createStatement())
		{
			s.execute("CREATE DOMAIN ORA_LONG AS VARCHAR(1000000000)");
			s.execute("CREATE DOMAIN ORA_LONG_RAW AS VARBINARY(1000000000)");
			s.execute("CREATE DOMAIN ORA_TSLTZ AS TIMESTAMP(6)");
		}
		OracleDictionary.create(database);
		lobs = new OracleLobs(database);
		Thread acceptor = new Thread(this::accept, "oracle-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception
	{
		OracleServer server = new OracleServer(Integer.parseInt(args[0]));
		System.out.println("Oracle stand-in listening on 127.0.0.1:" + server.getPort() + ", SID " + SID);
		Thread.currentThread().join();
	}

	/** The server version announced to each session as it connects. */
	static int serverVersion()
	{
		return Integer.getInteger("oracle.version", 1102000000);
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** The H2 database behind this server. */
	public String databaseUrl()
	{
		return "jdbc:h2:mem:" + SID + "_" + getPort() + ";MODE=Oracle;SCHEMA_SEARCH_PATH=PUBLIC,SYS";
	}

	/** The H2 sessions of the client sessions logged on now. */
	public List<Connection> sessions()
	{
		return sessions;
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		try
		{
			database.close();
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				Thread client = new Thread(() -> new Session().serve(socket), "oracle-session");
				client.setDaemon(true);
				client.start();
			}
			catch (IOException e)
			{
				// listener closed
			}
		}
	}

	/** A parsed statement of a session and the rows of its last execute. */
	static class Cursor
	{
		PreparedStatement statement;
		ResultSet rows;
		int[] types;
		/** Whether a next row is waiting in rows (null: not looked at yet). */
		Boolean hasRow;
	}

	/** One client session: its H2 session and cursors. */
	class Session
	{
		private final BlockingQueue<Packet> requests = new LinkedBlockingQueue<>();
		private final Map<Integer, Cursor> cursors = new HashMap<>();
		private int nextCursor = 1;
		private Connection h2;
		/** The H2 statement running now, which a cancel packet stops. */
		private volatile Statement running;
		private DirectPathLoad directPath;

		void serve(Socket socket)
		{
			try (socket)
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				Packet connect = Packet.read(in);
				String sid = connect.readString();
				Packet reply = new Packet();
				if (!SID.equalsIgnoreCase(sid))
				{
					reply.writeInt(12505);
					reply.writeString("ORA-12505: TNS:listener does not currently know of SID given in connect descriptor");
					reply.send(out, 4);
					return;
				}
				reply.writeInt(serverVersion());
				reply.writeShort(6);                  // protocol version
				reply.writeShort(873);                // database charset AL32UTF8
				reply.writeShort(2000);               // national charset AL16UTF16
				reply.writeInt(8192);                 // packet size
				reply.writeInt(8132);                 // LOB chunk size
				reply.send(out, 2);
				Thread reader = new Thread(() -> read(in), "oracle-session-reader");
				reader.setDaemon(true);
				reader.start();

				for (Packet request = requests.take(); request.type != 0; request = requests.take())
				{
					reply = new Packet();
					while (request.remaining() > 0)
						call(request, reply);
					reply.send(out, 6);
					if (h2 != null && h2.isClosed())
						return;
				}
			}
			catch (IOException | SQLException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			finally
			{
				lobs.end(this);
				if (h2 != null)
				{
					sessions.remove(h2);
					try
					{
						h2.close();
					}
					catch (SQLException e)
					{
						// closing anyway
					}
				}
			}
		}

		/** Reads the client's packets: a cancel stops the running statement, the others queue. */
		private void read(DataInputStream in)
		{
			try
			{
				for (;;)
				{
					Packet packet = Packet.read(in);
					Statement statement = running;
					if (packet.type != 12)
						requests.add(packet);
					else if (statement != null)
						statement.cancel();
				}
			}
			catch (IOException | SQLException e)
			{
				requests.add(new Packet());           // the client went away
			}
		}

		/** Serves one call of the request packet, adding its reply messages. */
		private void call(Packet request, Packet reply) throws IOException, SQLException
		{
			int messageType = request.readByte();
			if (messageType != 3 && messageType != 17)
				throw new IOException("not a call");
			int function = request.readByte();
			if (function == 115)
			{
				String user = request.readString();
				String password = request.readString();
				if (h2 == null && USER.equalsIgnoreCase(user) && PASSWORD.equals(password))
				{
					h2 = DriverManager.getConnection(databaseUrl() + ";LAZY_QUERY_EXECUTION=TRUE");
					h2.setAutoCommit(false);
					sessions.add(h2);
					status(reply, 0, null);
				}
				else
					status(reply, 1017, "ORA-01017: invalid username/password; logon denied");
			}
			else if (h2 == null)
				status(reply, 1012, "ORA-01012: not logged on");
			else if (messageType == 17 && function == 105)
				free(request.readShort());
			else if (function == 94 || function == 71)
				execute(request, reply);
			else if (function == 96)
				lobs.operation(this, h2, request, reply);
			else if (function == 5 || function == 105)
			{
				int id = request.readShort();
				Cursor cursor = cursors.get(id);
				if (cursor == null)
					status(reply, 1001, "ORA-01001: invalid cursor", id, 0, 0);
				else if (function == 105)
				{
					if (cursor.rows != null)
						cursor.rows.close();
					cursor.rows = null;
					status(reply, 0, null, id, 0, 0);
				}
				else if (cursor.rows == null)
					status(reply, 1002, "ORA-01002: fetch out of sequence", id, 0, 0);
				else
					fetch(id, cursor, request.readInt(), reply);
			}
			else if (function == 14 || function == 15 || function == 9)
			{
				try
				{
					if (function != 15)
						h2.commit();
					else
						h2.rollback();
					if (function == 9)
					{
						sessions.remove(h2);
						h2.close();
					}
					status(reply, 0, null);
				}
				catch (SQLException e)
				{
					error(reply, e, 0, 0);
				}
			}
			else if (function >= 128 && function <= 130)
			{
				if (directPath == null)
					directPath = new DirectPathLoad(h2);
				directPath.call(function, request, reply);
			}
			else
				status(reply, 3115, "ORA-03115: unsupported network datatype or representation");
		}

		private void free(int id) throws SQLException
		{
			Cursor cursor = cursors.remove(id);
			if (cursor != null)
				cursor.statement.close();
		}

		/** Execute (94): parses a new cursor or runs a parsed one with its binds. */
		private void execute(Packet request, Packet reply) throws IOException, SQLException
		{
			int id = request.readShort();
			int options = request.readInt();
			String sql = request.readString();
			byte[][] binds = new byte[request.readShort()][];
			int[] bindTypes = new int[binds.length];
			for (int i = 0; i < binds.length; i++)
			{
				bindTypes[i] = request.readByte();
				binds[i] = request.readValue();
			}
			for (int i = request.readShort(); i > 0; i--)
			{
				request.readShort();                  // defines: type and size, not needed here
				request.readInt();
			}
			int rowCount = request.readInt();
			request.readInt();                        // reply byte budget
			Cursor cursor = cursors.get(id);
			if (sql != null)
			{
				try
				{
					cursor = new Cursor();
					cursor.statement = lobs.prepare(h2, sql);
				}
				catch (SQLException e)
				{
					error(reply, e, 0, 2);
					return;
				}
				id = nextCursor++;
				cursors.put(id, cursor);
			}
			else if (cursor == null)
			{
				status(reply, 1001, "ORA-01001: invalid cursor", id, 0, 0);
				return;
			}
			try
			{
				if (cursor.rows != null)
					cursor.rows.close();
				cursor.rows = null;
				if (lobs.isCall(cursor.statement))
				{
					lobs.call(h2, cursor.statement, bindTypes, binds, id, reply);
					if ((options & 0x100) != 0)
						h2.commit();
					return;
				}
				for (int i = 0; i < binds.length; i++)
					cursor.statement.setObject(i + 1, lobs.bindValue(h2, bindTypes[i], binds[i]));
				running = cursor.statement;
				boolean query = cursor.statement.execute();
				running = null;
				if (!query)
				{
					int count = cursor.statement.getUpdateCount();
					if ((options & 0x100) != 0)
						h2.commit();
					status(reply, 0, null, id, Math.max(count, 0), invalidView(sql) ? 1 : 0);
					return;
				}
				cursor.rows = cursor.statement.getResultSet();
				cursor.hasRow = null;
				describe(cursor, reply);
			}
			catch (SQLException e)
			{
				running = null;
				error(reply, e, id, 0);
				return;
			}
			if (rowCount == 0)
				status(reply, 0, null, id, 0, 0);
			else
				fetch(id, cursor, rowCount, reply);
		}

		/** Whether {@code sql} created a view that is invalid (over a missing table, say). */
		private boolean invalidView(String sql) throws SQLException
		{
			Matcher m = sql == null ? null : Pattern.compile("^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?(FORCE\\s+)?VIEW\\s+(\\w+)", Pattern.CASE_INSENSITIVE).matcher(sql);
			if (m == null || !m.find())
				return false;
			try (PreparedStatement s = h2.prepareStatement("SELECT STATUS FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = ?"))
			{
				s.setString(1, m.group(3).toUpperCase());
				ResultSet r = s.executeQuery();
				return r.next() && "INVALID".equals(r.getString(1));
			}
		}

		/** The describe message (16): name, Oracle type, size, precision and scale of each column. */
		private void describe(Cursor cursor, Packet reply) throws SQLException
		{
			ResultSetMetaData meta = cursor.rows.getMetaData();
			cursor.types = new int[OracleLobs.visibleColumns(meta)];
			reply.writeByte(16);
			reply.writeShort(cursor.types.length);
			for (int i = 1; i <= cursor.types.length; i++)
			{
				String name = meta.getColumnLabel(i);
				int precision = meta.getPrecision(i);
				int scale = meta.getScale(i);
				int type;
				int size;
				String domain = domain(meta, i);
				if (name.equals("_ROWID_"))
				{
					name = "ROWID";
					type = 11;
					size = 18;
				}
				else if ("ORA_LONG".equals(domain) || "ORA_LONG_RAW".equals(domain))
				{
					type = domain.equals("ORA_LONG") ? 8 : 24;
					size = 0;
				}
				else if ("ORA_TSLTZ".equals(domain))
				{
					type = 231;
					size = 11;
				}
				else
				{
					switch (meta.getColumnType(i))
					{
						case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
							type = 2; size = 22; break;
						case Types.REAL:
							type = 100; size = 4; break;
						case Types.DOUBLE: case Types.FLOAT:
							type = 101; size = 8; break;
						case Types.DATE:
							type = 12; size = 7; break;
						case Types.TIMESTAMP:
							type = scale == 0 ? 12 : 180; size = scale == 0 ? 7 : 11; break;
						case Types.TIMESTAMP_WITH_TIMEZONE:
							type = 181; size = 13; break;
						case Types.BINARY: case Types.VARBINARY:
							type = 23; size = Math.min(precision, 2000); break;
						case Types.CHAR:
							type = 96; size = Math.min(precision, 2000); break;
						case Types.CLOB:
							type = 112; size = 86; break;
						default:
							type = 1; size = Math.min(precision, 4000); break;
					}
				}
				cursor.types[i - 1] = type;
				reply.writeString(name);
				reply.writeShort(type);
				reply.writeInt(size);
				reply.writeShort(precision);
				reply.writeShort(scale);
			}
		}

		/** The domain of a table column (ORA_LONG...), or null. */
		private String domain(ResultSetMetaData meta, int column) throws SQLException
		{
			if (meta.getTableName(column).isEmpty())
				return null;
			try (PreparedStatement s = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"))
			{
				s.setString(1, meta.getSchemaName(column));
				s.setString(2, meta.getTableName(column));
				s.setString(3, meta.getColumnName(column));
				ResultSet r = s.executeQuery();
				return r.next() ? r.getString(1) : null;
			}
		}

		/** Up to {@code rowCount} rows (6, 7...), then the status: 0 while rows remain, 1403 at their end. */
		private void fetch(int id, Cursor cursor, int rowCount, Packet reply) throws SQLException
		{
			ResultSet rows = cursor.rows;
			int sent = 0;
			try
			{
				running = cursor.statement;
				if (cursor.hasRow == null)
					cursor.hasRow = rows.next();
				for (; sent < rowCount && cursor.hasRow; sent++)
				{
					if (sent == 0)
					{
						reply.writeByte(6);
						reply.writeShort(0);          // no bit vector: every column is sent
					}
					row(cursor, reply);
					cursor.hasRow = rows.next();
				}
				running = null;
			}
			catch (SQLException e)
			{
				running = null;
				rows.close();
				cursor.rows = null;
				error(reply, e, id, 0);
				return;
			}
			if (!cursor.hasRow)
			{
				rows.close();
				cursor.rows = null;
				status(reply, 1403, "ORA-01403: no data found", id, sent, 0);
			}
			else
				status(reply, 0, null, id, sent, 0);
		}

		/** A row message (7): u32 length, then each column's value after its length. */
		private void row(Cursor cursor, Packet reply) throws SQLException
		{
			ResultSet rows = cursor.rows;
			Packet image = new Packet();
			for (int i = 1; i <= cursor.types.length; i++)
			{
				byte[] value = cursor.types[i - 1] == 112 ? lobs.columnValue(this, rows, i, cursor.types.length) : value(rows, i, cursor.types[i - 1]);
				if (value == null)
					image.writeByte(0xFF);
				else if ((cursor.types[i - 1] == 8 || cursor.types[i - 1] == 24) && value.length > 4000)
				{
					image.writeLength(value.length);
					for (int p = 0; p < value.length; p += 4000)
					{
						image.writeShort(Math.min(4000, value.length - p));
						image.write(value, p, Math.min(4000, value.length - p));
					}
					image.writeShort(0);
				}
				else
				{
					image.writeLength(value.length);
					image.write(value, 0, value.length);
				}
			}
			reply.writeByte(7);
			reply.writeInt(image.size());
			reply.write(image.toByteArray(), 0, image.size());
		}
	}

	/** SQL text with the Oracle types and names H2 lacks put in H2's terms (outside string literals). */
	static String rewrite(String sql)
	{
		Matcher literal = Pattern.compile("'[^']*(?:''[^']*)*'").matcher(sql);
		StringBuilder out = new StringBuilder();
		int end = 0;
		while (literal.find())
		{
			out.append(rewriteWords(sql.substring(end, literal.start()))).append(literal.group());
			end = literal.end();
		}
		return out.append(rewriteWords(sql.substring(end))).toString();
	}

	private static String rewriteWords(String sql)
	{
		return sql.replaceAll("(?i)\\bTIMESTAMP\\s*(\\(\\s*\\d+\\s*\\))?\\s+WITH\\s+LOCAL\\s+TIME\\s+ZONE\\b", "ORA_TSLTZ")
			.replaceAll("(?i)\\bLONG\\s+RAW\\b", "ORA_LONG_RAW")
			.replaceAll("(?i)\\bLONG\\b", "ORA_LONG")
			.replaceAll("(?i)\\bROWID\\b", "_ROWID_");
	}

	/** A bind value of the client's type code (1 VARCHAR2, 2 NUMBER, 12 DATE, 180 TIMESTAMP, 23 RAW, 100/101). */
	static Object bindValue(int type, byte[] b)
	{
		if (b == null)
			return null;
		switch (type)
		{
			case 2:
				return decodeNumber(b);
			case 12:
			case 180:
				return Timestamp.valueOf(LocalDateTime.of(((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100, b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1,
					b.length > 7 ? new BigInteger(1, java.util.Arrays.copyOfRange(b, 7, 11)).intValue() : 0));
			case 23:
				return b;
			case 100:
				return Float.intBitsToFloat((int)unsortable(b));
			case 101:
				return Double.longBitsToDouble(unsortable(b));
			default:
				return new String(b, StandardCharsets.UTF_8);
		}
	}

	/** The bytes of column {@code i}'s value in the server's encoding of {@code type}, or null for NULL. */
	static byte[] value(ResultSet rows, int i, int type) throws SQLException
	{
		switch (type)
		{
			case 2:
			{
				BigDecimal n = rows.getBigDecimal(i);
				return n == null ? null : encodeNumber(n);
			}
			case 100:
			case 101:
			{
				double d = rows.getDouble(i);
				return rows.wasNull() ? null : sortable(type == 100 ? Float.floatToIntBits((float)d) & 0xFFFFFFFFL : Double.doubleToLongBits(d), type == 100 ? 4 : 8);
			}
			case 12:
			case 180:
			{
				LocalDateTime t = rows.getObject(i, LocalDateTime.class);
				return t == null ? null : encodeDate(t, type == 180);
			}
			case 231:
			{
				LocalDateTime t = rows.getObject(i, LocalDateTime.class);
				return t == null ? null : encodeDate(t.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
			}
			case 181:
			{
				OffsetDateTime t = rows.getObject(i, OffsetDateTime.class);
				if (t == null)
					return null;
				byte[] b = java.util.Arrays.copyOf(encodeDate(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), false), 13);
				int nanos = t.getNano();
				b[7] = (byte)(nanos >> 24);
				b[8] = (byte)(nanos >> 16);
				b[9] = (byte)(nanos >> 8);
				b[10] = (byte)nanos;
				int offset = t.getOffset().getTotalSeconds() / 60;
				b[11] = (byte)(offset / 60 + 20);
				b[12] = (byte)(offset % 60 + 60);
				return b;
			}
			case 23:
			case 24:
				return rows.getBytes(i);
			case 11:
			{
				long rowId = rows.getLong(i);
				String table = rows.getMetaData().getTableName(i);
				// The 18 characters follow Oracle's extended row id layout (6 object, 3 file, 6
				// block and 3 row digits), but here the object part is the table name's hash, the
				// file part is always 1, and the block and row parts are split from H2's row
				// number. In Oracle these are the data object, relative file, block and slot
				// numbers.
				return rows.wasNull() ? null : (base64(table.hashCode() & 0x7FFFFFFF, 6) + base64(1, 3) + base64(rowId >> 8, 6) + base64(rowId & 0xFF, 3)).getBytes(StandardCharsets.US_ASCII);
			}
			default:
			{
				String s = rows.getString(i);
				return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
			}
		}
	}

	/** {@code n} in {@code digits} digits of the row id alphabet. */
	static String base64(long n, int digits)
	{
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		char[] c = new char[digits];
		for (int i = digits - 1; i >= 0; i--, n >>= 6)
			c[i] = alphabet.charAt((int)(n & 63));
		return new String(c);
	}

	/** DATE (7 bytes: century+100, year+100, month, day, hour+1, minute+1, second+1); TIMESTAMP adds u32 nanoseconds unless 0. */
	static byte[] encodeDate(LocalDateTime t, boolean timestamp)
	{
		byte[] b = { (byte)(t.getYear() / 100 + 100), (byte)(t.getYear() % 100 + 100), (byte)t.getMonthValue(), (byte)t.getDayOfMonth(),
			(byte)(t.getHour() + 1), (byte)(t.getMinute() + 1), (byte)(t.getSecond() + 1), 0, 0, 0, 0 };
		int nanos = t.getNano();
		if (!timestamp || nanos == 0)
			return java.util.Arrays.copyOf(b, 7);
		b[7] = (byte)(nanos >> 24);
		b[8] = (byte)(nanos >> 16);
		b[9] = (byte)(nanos >> 8);
		b[10] = (byte)nanos;
		return b;
	}

	/** BINARY_FLOAT/DOUBLE bytes: the IEEE bits with the sign bit set when positive, all inverted when negative. */
	static byte[] sortable(long bits, int length)
	{
		long sign = 1L << (length * 8 - 1);
		bits = (bits & sign) == 0 ? bits | sign : ~bits;
		byte[] b = new byte[length];
		for (int i = length - 1; i >= 0; i--, bits >>= 8)
			b[i] = (byte)bits;
		return b;
	}

	static long unsortable(byte[] b)
	{
		long bits = new BigInteger(1, b).longValue();
		long sign = 1L << (b.length * 8 - 1);
		return (bits & sign) != 0 ? bits & ~sign : ~bits & (b.length == 8 ? -1L : 0xFFFFFFFFL);
	}

	/** NUMBER bytes: exponent byte (0xC1 + e, or 0x3E - e when negative) and base-100 digits (+1, or 101 - d and 102). */
	static byte[] encodeNumber(BigDecimal n)
	{
		if (n.signum() == 0 || n.abs().compareTo(BigDecimal.ONE.scaleByPowerOfTen(-130)) < 0)
			return new byte[] { (byte)0x80 };
		boolean negative = n.signum() < 0;
		n = n.abs().stripTrailingZeros();
		if (n.scale() % 2 != 0)
			n = n.setScale(n.scale() + 1);
		String digits = n.unscaledValue().toString();
		if (digits.length() % 2 != 0)
			digits = "0" + digits;
		int count = Math.min(digits.length() / 2, 20);
		int exponent = digits.length() / 2 - n.scale() / 2 - 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(negative ? 0x3E - exponent : 0xC1 + exponent);
		for (int i = 0; i < count; i++)
		{
			int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
			b.write(negative ? 101 - d : d + 1);
		}
		if (negative && count < 20)
			b.write(102);
		return b.toByteArray();
	}

	static BigDecimal decodeNumber(byte[] b)
	{
		int head = b[0] & 0xFF;
		if (head == 0x80 && b.length == 1)
			return BigDecimal.ZERO;
		boolean negative = (head & 0x80) == 0;
		int exponent = negative ? 0x3E - head : head - 0xC1;
		StringBuilder digits = new StringBuilder();
		for (int i = 1; i < b.length && !(negative && (b[i] & 0xFF) == 102); i++)
			digits.append(String.format("%02d", negative ? 101 - (b[i] & 0xFF) : (b[i] & 0xFF) - 1));
		BigDecimal n = new BigDecimal(new BigInteger(digits.toString()), 2 * (digits.length() / 2 - 1 - exponent));
		return negative ? n.negate() : n;
	}

	static void status(Packet reply, int errorCode, String message)
	{
		status(reply, errorCode, message, 0, 0, 0);
	}

	/** The status message (type 4) that ends a reply; flags: 1 warning, 2 fatal (the cursor must be parsed again). */
	static void status(Packet reply, int errorCode, String message, int cursorId, int rowCount, int flags)
	{
		reply.writeByte(4);
		reply.writeShort(cursorId);
		reply.writeInt(errorCode);
		reply.writeInt(rowCount);
		// The error offset is always 0 here. Oracle gives the position of a parse error in the SQL
		// text.
		reply.writeInt(0);                        // error offset
		reply.writeByte(flags);
		reply.writeString(message);
	}

	static void error(Packet reply, SQLException e, int cursorId, int flags)
	{
		int code = oraCode(e);
		status(reply, code, String.format("ORA-%05d: ", code) + e.getMessage(), cursorId, 0, flags);
	}

	/** The Oracle error number for an H2 error. */
	static int oraCode(SQLException e)
	{
		switch (e.getErrorCode())
		{
			case 42102: return 942;
			case 23505: return 1;
			case 42122: return 904;
			case 23502: return 1400;
			case 22001: return 12899;
			case 22012: return 1476;
			case 22018: return 1722;
			case 57014: return 1013;
			case 42000:
			case 42001: return 900;
			// Every H2 error that has no mapping above becomes ORA-00600, unless OracleLobs raised
			// it with its own SQL state. Oracle gives the specific error number instead.
			default: return OracleLobs.ORA_STATE.equals(e.getSQLState()) ? e.getErrorCode() : 600;
		}
	}

	/** One packet: {@code u32 length | u8 type | u8 flags | payload}, numbers big-endian. */
	static class Packet extends ByteArrayOutputStream
	{
		private int position;
		int type;

		static Packet read(DataInputStream in) throws IOException
		{
			Packet p = new Packet();
			int length = in.readInt();
			p.type = in.readUnsignedByte();
			in.readUnsignedByte();                // flags
			p.buf = new byte[length];
			p.count = length;
			in.readFully(p.buf);
			return p;
		}

		void send(DataOutputStream out, int type) throws IOException
		{
			out.writeInt(count);
			out.writeByte(type);
			out.writeByte(0);
			out.write(buf, 0, count);
			out.flush();
		}

		int remaining()
		{
			return count - position;
		}

		int readByte() throws EOFException
		{
			if (position >= count)
				throw new EOFException();
			return buf[position++] & 0xFF;
		}

		int readShort() throws EOFException
		{
			return (readByte() << 8) | readByte();
		}

		int readInt() throws EOFException
		{
			return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
		}

		String readString() throws EOFException
		{
			int length = readInt();
			if (length == -1)
				return null;
			if (length < 0 || length > remaining())
				throw new EOFException();
			position += length;
			return new String(buf, position - length, length, StandardCharsets.UTF_8);
		}

		/** A value after its length (one byte up to 250, 0xFE and a u32 above, 0xFF for NULL). */
		byte[] readValue() throws EOFException
		{
			int length = readByte();
			if (length == 0xFF)
				return null;
			if (length == 0xFE)
				length = readInt();
			if (length < 0 || length > remaining())
				throw new EOFException();
			position += length;
			return java.util.Arrays.copyOfRange(buf, position - length, position);
		}

		void writeLength(int length)
		{
			if (length <= 250)
				write(length);
			else
			{
				write(0xFE);
				writeInt(length);
			}
		}

		void writeByte(int b)
		{
			write(b);
		}

		void writeShort(int s)
		{
			write(s >> 8);
			write(s);
		}

		void writeInt(int i)
		{
			writeShort(i >> 16);
			writeShort(i);
		}

		void writeString(String s)
		{
			if (s == null)
			{
				writeInt(-1);
				return;
			}
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			writeInt(b.length);
			write(b, 0, b.length);
		}
	}
}
