package oracle;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.engine.CastDataProvider;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.schema.Domain;
import org.h2.util.JSR310Utils;
import org.h2.value.ExtTypeInfoRow;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueArray;
import org.h2.value.ValueDouble;
import org.h2.value.ValueNull;
import org.h2.value.ValueNumeric;
import org.h2.value.ValueReal;
import org.h2.value.ValueRow;
import org.h2.value.ValueVarbinary;
import org.h2.value.ValueVarchar;

/**
 * Part of the Oracle stand-in (OracleServer): what the server does for LOBs, object types and
 * PL/SQL calls, over the same H2 database.
 *
 * LOBs: a CLOB column (and XMLTYPE, a CLOB here) goes as a locator, 86 bytes: u16 84, the LOB type
 * (112/113), flags 0, the width type 2 (UTF-16BE data), the character set 2000, the LOB's u64 id.
 * After it, for a column of one table of the query (the stand-in adds that table's _ROWID_ to the
 * select list as ORA_LOB_ROW, hidden from the client), a byte 1, the length in characters (u32)
 * and the first PREFETCH characters: writes through the locator update the row in the session's
 * transaction. Otherwise (joins, expressions) a byte 0 and the whole value: a value LOB, read-only.
 * Temporary LOBs (operation 272) and value LOBs live for the session. The LOB operations of
 * macromedia.jdbc.oracle.net8.LobRequest are served, ORA-22275 for a locator that names no LOB (or
 * a LOB not to be written or freed), ORA-22926 for a trim past the end. DBMS_LOB.INSTR is an H2
 * function (the driver binds the locator, whose LOB's text this server puts in its place).
 *
 * Object types: CREATE TYPE t AS OBJECT (...) and AS TABLE OF / VARRAY(n) OF record the type in
 * the dictionary (SYS.ORA_TYPE_ATTRS under ALL_TYPE_ATTRS, see OracleDictionary; SYS.ALL_COLL_TYPES)
 * with Oracle's type names and create an H2 domain (ROW, ARRAY);
 * a bind of type 109 (the type's name and the driver's image of the value) becomes that ROW or
 * ARRAY, XMLTYPE (a domain over CLOB) its text. PL/SQL: BEGIN ? := f(...); END; runs as SELECT
 * f(...) whose value goes back as output parameter 1 (message 8) in the type of that bind;
 * BEGIN p(...); END; as CALL p(...). H2 has no PL/SQL: the index-by table type NUMBER_TABLE of
 * package PLSQL_TABLES arrives at the Java function PLSQL_TABLES.TOTAL as an ARRAY.
 */
public class OracleLobs
{
	static final String ROW_COLUMN = "ORA_LOB_ROW";
	/** The SQL state of the errors this class raises with their ORA number. */
	static final String ORA_STATE = "72000";
	/** The characters of a row's CLOB sent with its locator. */
	static final int PREFETCH = 2000;

	private static final Pattern BLOCK = Pattern.compile("\\s*BEGIN\\s+(\\?\\s*:=\\s*)?(.*?);?\\s*END;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern OBJECT_TYPE = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?TYPE\\s+(\\w+)\\s+(?:AS|IS)\\s+OBJECT\\s*\\((.*)\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern COLLECTION_TYPE = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?TYPE\\s+(\\w+)\\s+(?:AS|IS)\\s+(TABLE|VARRAY\\s*\\(\\s*(\\d+)\\s*\\)|VARYING\\s+ARRAY\\s*\\(\\s*(\\d+)\\s*\\))\\s+OF\\s+(.+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** A LOB: of a row (table, column, row id), or a temporary or value LOB with its content (String or byte[]). */
	static class Lob
	{
		boolean clob;
		Object owner;
		String table;
		String column;
		long rowId;
		Object content;
		boolean temporary;
		boolean readOnly;
	}

	private final Map<Long, Lob> lobs = new ConcurrentHashMap<>();
	private final Map<String, Long> rowLobs = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong(1);
	/** The H2 data type of each object and collection type. */
	private final Map<String, String> h2Types = new ConcurrentHashMap<>();
	/** The statements of PL/SQL blocks, each with whether it is a function whose value is output parameter 1. */
	private final Map<PreparedStatement, Boolean> calls = Collections.synchronizedMap(new WeakHashMap<>());

	OracleLobs(Connection database) throws SQLException
	{
		try (Statement s = database.createStatement())
		{
			s.execute("CREATE DOMAIN XMLTYPE AS CLOB");
			s.execute("CREATE SCHEMA DBMS_LOB");
			s.execute("CREATE ALIAS DBMS_LOB.INSTR FOR 'oracle.OracleLobs.instr'");
			s.execute("CREATE SCHEMA PLSQL_TABLES");
			s.execute("CREATE ALIAS PLSQL_TABLES.TOTAL FOR 'oracle.OracleLobs.total'");
			s.execute("CREATE TABLE SYS.ALL_COLL_TYPES (OWNER VARCHAR(128), TYPE_NAME VARCHAR(128), COLL_TYPE VARCHAR(30), UPPER_BOUND INT, ELEM_TYPE_NAME VARCHAR(128), LENGTH INT, PRECISION INT, SCALE INT)");
		}
		record(database, "SYS.ALL_COLL_TYPES", "PLSQL_TABLES", "NUMBER_TABLE", "PL/SQL INDEX TABLE", null, "NUMBER", null, null, null);
	}

	/** DBMS_LOB.INSTR: where the {@code nth} {@code pattern} (UTF-16BE) starts in {@code lob} at or after {@code offset}; 0 if nowhere. */
	public static int instr(String lob, byte[] pattern, int offset, int nth)
	{
		String p = new String(pattern, StandardCharsets.UTF_16BE);
		// When nth or offset is below 1 the loop never runs and this returns offset - 1 (for
		// example 2 for offset 3 and nth 0), whereas Oracle's DBMS_LOB.INSTR returns NULL for an
		// nth or offset below 1.
		int at = offset - 2;
		for (int i = 0; i < nth && at >= -1; i++)
			at = lob.indexOf(p, at + 1);
		return at + 1;
	}

	/** PLSQL_TABLES.TOTAL: the sum of an index-by table of numbers. */
	public static BigDecimal total(BigDecimal[] values)
	{
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal v : values)
			sum = v == null ? sum : sum.add(v);
		return sum;
	}

	/**
	 * Prepares SQL the client parses: CREATE TYPE and PL/SQL blocks as above, the rest as
	 * OracleServer.rewrite makes it; a query with CLOB columns of one table gets that table's
	 * _ROWID_ as hidden last column.
	 */
	PreparedStatement prepare(Connection h2, String sql) throws SQLException
	{
		Matcher m = OBJECT_TYPE.matcher(sql);
		if (m.matches())
			return h2.prepareStatement(objectType(h2, m.group(1).toUpperCase(), m.group(2)));
		m = COLLECTION_TYPE.matcher(sql);
		if (m.matches())
		{
			String bound = m.group(3) != null ? m.group(3) : m.group(4);
			String[] element = spec(m.group(5));
			record(h2, "SYS.ALL_COLL_TYPES", h2.getSchema(), m.group(1).toUpperCase(), bound == null ? "TABLE" : "VARYING ARRAY", bound, element[0], element[2], element[3], element[4]);
			String type = element[1] + " ARRAY" + (bound == null ? "" : "[" + bound + "]");
			h2Types.put(m.group(1).toUpperCase(), type);
			return h2.prepareStatement("CREATE DOMAIN " + m.group(1) + " AS " + type);
		}
		sql = OracleServer.rewrite(sql);
		m = BLOCK.matcher(sql);
		if (m.matches())
		{
			PreparedStatement call = h2.prepareStatement((m.group(1) != null ? "SELECT " : "CALL ") + m.group(2));
			calls.put(call, m.group(1) != null);
			return call;
		}
		PreparedStatement statement = h2.prepareStatement(sql);
		ResultSetMetaData meta = statement.getMetaData();
		String table = null;
		for (int i = 1; meta != null && i <= meta.getColumnCount(); i++)
			if (meta.getColumnType(i) == Types.CLOB && !meta.getTableName(i).isEmpty())
			{
				String t = "\"" + meta.getSchemaName(i) + "\".\"" + meta.getTableName(i) + "\"";
				if (table != null && !table.equals(t))
					return statement;
				table = t;
			}
		int from = table == null ? -1 : topLevelFrom(sql);
		if (from < 0)
			return statement;
		try
		{
			PreparedStatement withRow = h2.prepareStatement(sql.substring(0, from) + ", " + table + "._ROWID_ " + ROW_COLUMN + " " + sql.substring(from));
			statement.close();
			return withRow;
		}
		catch (SQLException e)
		{
			return statement;                     // the table is named otherwise here: its LOBs go as values
		}
	}

	/** Where the FROM of the outer query starts (outside parentheses and quotes), or -1. */
	private static int topLevelFrom(String sql)
	{
		int depth = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"')
				i = sql.indexOf(c, i + 1) < 0 ? sql.length() : sql.indexOf(c, i + 1);
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && sql.regionMatches(true, i, "FROM", 0, 4) && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))
				&& (i + 4 == sql.length() || !Character.isLetterOrDigit(sql.charAt(i + 4))))
				return i;
		}
		return -1;
	}

	/** Records an object type's attributes; returns its CREATE DOMAIN. */
	private String objectType(Connection h2, String name, String attributes) throws SQLException
	{
		List<String> fields = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= attributes.length(); i++)
		{
			char c = i < attributes.length() ? attributes.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0)
			{
				fields.add(attributes.substring(start, i).trim());
				start = i + 1;
			}
		}
		StringBuilder row = new StringBuilder("ROW(");
		for (int i = 0; i < fields.size(); i++)
		{
			String[] field = fields.get(i).split("\\s+", 2);
			String[] type = spec(field[1]);
			record(h2, "SYS.ORA_TYPE_ATTRS", h2.getSchema(), name, field[0].toUpperCase(), i + 1, type[0], type[2], type[3], type[4]);
			row.append(i == 0 ? "" : ", ").append(field[0]).append(' ').append(type[1]);
		}
		h2Types.put(name, row.append(')').toString());
		return "CREATE DOMAIN " + name + " AS " + h2Types.get(name);
	}

	/** A row of a dictionary table. */
	private static void record(Connection h2, String table, Object... values) throws SQLException
	{
		try (PreparedStatement p = h2.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			for (int j = 0; j < values.length; j++)
				p.setObject(j + 1, values[j]);
			p.execute();
		}
	}

	/**
	 * An Oracle type as written in CREATE TYPE: its name in the dictionary, its H2 type, and its
	 * LENGTH, PRECISION and SCALE (or null).
	 */
	private String[] spec(String text)
	{
		String base = text.replaceAll("\\(.*?\\)", " ").trim().replaceAll("\\s+", " ").toUpperCase().replace("TIME ZONE", "TZ");
		Matcher args = Pattern.compile("\\((\\d+)(?:\\s*,\\s*(\\d+))?\\)").matcher(text);
		String first = args.find() ? args.group(1) : null;
		String second = first == null ? null : args.group(2);
		boolean character = base.matches("N?(VAR)?CHAR2?|RAW");
		String h2 = h2Types.containsKey(base) ? h2Types.get(base) : base.equals("XMLTYPE") ? "CLOB"
			: base.equals("TIMESTAMP WITH LOCAL TZ") ? "TIMESTAMP" + (first == null ? "" : "(" + first + ")") : text;
		return new String[] { base, h2, character ? first : null, base.equals("NUMBER") ? first : null,
			base.equals("NUMBER") ? second : base.startsWith("TIMESTAMP") ? (first == null ? "6" : first) : null };
	}

	/** Whether a statement is a PL/SQL block. */
	boolean isCall(PreparedStatement statement)
	{
		return calls.containsKey(statement);
	}

	/** Runs a PL/SQL block with its binds (raw, of their types); the reply: [8 the function's value], 4. */
	void call(Connection h2, PreparedStatement statement, int[] types, byte[][] binds, int id, OracleServer.Packet reply)
	{
		boolean function = calls.get(statement);
		try
		{
			for (int i = function ? 1 : 0; i < binds.length; i++)
				statement.setObject(function ? i : i + 1, bindValue(h2, types[i], binds[i]));
			if (function)
			{
				ResultSet rs = statement.executeQuery();
				rs.next();
				byte[] value = OracleServer.value(rs, 1, types[0]);
				reply.writeByte(8);
				reply.writeShort(id);
				reply.writeShort(1);
				reply.writeShort(1);
				reply.writeShort(types[0]);
				writeValue(reply, value);
			}
			else
				statement.execute();
			OracleServer.status(reply, 0, null, id, 0, 0);
		}
		catch (SQLException e)
		{
			OracleServer.error(reply, e, id, 0);
		}
	}

	private static void writeValue(OracleServer.Packet reply, byte[] value)
	{
		if (value == null)
			reply.writeByte(0xFF);
		else
		{
			reply.writeLength(value.length);
			reply.write(value, 0, value.length);
		}
	}

	/** A bind value as H2 takes it: a CLOB locator's text, an object's ROW, a collection's ARRAY; else as OracleServer.bindValue. */
	Object bindValue(Connection h2, int type, byte[] b) throws SQLException
	{
		if (b == null)
			return null;
		if (type == 112)
			return content(h2, lob(b));
		if (type != 109)
			return OracleServer.bindValue(type, b);
		int n = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
		Image image = new Image(b, 2 + n);
		String name = new String(b, 2, n, StandardCharsets.UTF_8);
		Value value = attributes(h2, name).isEmpty() && !name.equals("XMLTYPE") ? table(h2, element(h2, name), image) : object(h2, name, image, true);
		SessionLocal session = (SessionLocal)h2.unwrap(JdbcConnection.class).getSession();
		Domain domain = session.getDatabase().getSchema(session.getCurrentSchemaName()).findDomain(name);
		return domain == null ? value : cast(value, domain.getDataType(), session);
	}

	/**
	 * A value cast to an H2 type, the fields of a ROW and the elements of an ARRAY each to theirs
	 * (H2 2.3's own cast of a ROW casts the fields after the first one it changes to that one's type).
	 */
	private static Value cast(Value value, TypeInfo type, CastDataProvider provider)
	{
		if (value == ValueNull.INSTANCE || (type.getValueType() != Value.ROW && type.getValueType() != Value.ARRAY))
			return value.convertTo(type, provider);
		Value[] values = value instanceof ValueRow ? ((ValueRow)value).getList().clone() : ((ValueArray)value).getList().clone();
		Iterator<Map.Entry<String, TypeInfo>> fields = type.getValueType() == Value.ROW ? ((ExtTypeInfoRow)type.getExtTypeInfo()).getFields().iterator() : null;
		for (int i = 0; i < values.length; i++)
			values[i] = cast(values[i], fields != null ? fields.next().getValue() : (TypeInfo)type.getExtTypeInfo(), provider);
		return fields != null ? ValueRow.get(type, values) : ValueArray.get((TypeInfo)type.getExtTypeInfo(), values, provider);
	}

	/** The bytes of a bind image being read. */
	static class Image
	{
		final byte[] b;
		int pos;

		Image(byte[] b, int pos)
		{
			this.b = b;
			this.pos = pos;
		}

		int u8() throws SQLException
		{
			if (pos >= b.length)
				throw oraError(3115, "unsupported network datatype or representation");
			return b[pos++] & 0xFF;
		}

		int u32() throws SQLException
		{
			return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
		}

		/** A length: one byte up to 250, 0xFE and a u32 above. */
		int length() throws SQLException
		{
			int n = u8();
			return n == 0xFE ? u32() : n;
		}

		byte[] bytes(int n) throws SQLException
		{
			if (n < 0 || pos + n > b.length)
				throw oraError(3115, "unsupported network datatype or representation");
			pos += n;
			return Arrays.copyOfRange(b, pos - n, pos);
		}

		/** The next byte, not read; -1 at the end. */
		int peek()
		{
			return pos < b.length ? b[pos] & 0xFF : -1;
		}
	}

	private static List<String> attributes(Connection h2, String type) throws SQLException
	{
		List<String> types = new ArrayList<>();
		try (PreparedStatement p = h2.prepareStatement("SELECT ATTR_TYPE_NAME FROM ALL_TYPE_ATTRS WHERE TYPE_NAME = ? ORDER BY ATTR_NO"))
		{
			p.setString(1, type);
			ResultSet rs = p.executeQuery();
			while (rs.next())
				types.add(rs.getString(1));
		}
		return types;
	}

	/** A collection type's element type, or null for a type that is no collection. */
	private static String element(Connection h2, String type) throws SQLException
	{
		try (PreparedStatement p = h2.prepareStatement("SELECT ELEM_TYPE_NAME FROM ALL_COLL_TYPES WHERE TYPE_NAME = ?"))
		{
			p.setString(1, type);
			ResultSet rs = p.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * An object: after the header {@code 84 01 FE len32} (if {@code header}) its attributes, each
	 * a scalar, FF (null), FD (null object), an object inlined, a collection after {@code FE len32};
	 * XMLTYPE: {@code 85 01 len (FF | 01 00 00 00 04 text)}, len one byte (8 + n) or FE and u32 (n + 12).
	 */
	private Value object(Connection h2, String type, Image in, boolean header) throws SQLException
	{
		if (type.equals("XMLTYPE"))
		{
			int start = in.pos;
			in.pos += 2;
			int total = in.length();
			if (in.peek() == 0xFF)
			{
				in.pos++;
				return ValueNull.INSTANCE;
			}
			in.pos += 5;
			return ValueVarchar.get(new String(in.bytes(start + total - in.pos), StandardCharsets.UTF_8));
		}
		if (header)
			in.pos += 7;
		List<String> types = attributes(h2, type);
		Value[] values = new Value[types.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = value(h2, types.get(i), in, false);
		return ValueRow.get(values);
	}

	/** A collection: {@code 88 01 FE len32 01 01 00}, the count (a length), the elements. */
	private Value table(Connection h2, String elementType, Image in) throws SQLException
	{
		if (elementType == null)
			throw oraError(4043, "object does not exist");
		in.pos += 10;
		Value[] values = new Value[in.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = value(h2, elementType, in, true);
		return ValueArray.get(values, h2.unwrap(JdbcConnection.class).getSession());
	}

	/** An attribute ({@code element} false) or element of a type. */
	private Value value(Connection h2, String type, Image in, boolean element) throws SQLException
	{
		boolean object = type.equals("XMLTYPE") || !attributes(h2, type).isEmpty();
		String elementType = object ? null : element(h2, type);
		if (in.peek() == 0xFF || (object && in.peek() == 0xFD))
		{
			in.pos++;
			return ValueNull.INSTANCE;
		}
		if (object)
		{
			in.pos += element ? 5 : 0;
			return object(h2, type, in, element);
		}
		if (elementType != null)
		{
			in.pos += 5;
			return table(h2, elementType, in);
		}
		byte[] b = in.bytes(in.length());
		switch (type)
		{
			case "NUMBER": case "INTEGER": case "FLOAT":
				return ValueNumeric.getAnyScale(OracleServer.decodeNumber(b));
			case "RAW":
				return ValueVarbinary.get(b);
			case "DATE": case "TIMESTAMP":
				return JSR310Utils.localDateTimeToValue(((Timestamp)OracleServer.bindValue(180, b)).toLocalDateTime());
			case "TIMESTAMP WITH LOCAL TZ":
				return JSR310Utils.localDateTimeToValue(((Timestamp)OracleServer.bindValue(180, b)).toLocalDateTime()
					.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
			case "TIMESTAMP WITH TZ":
				LocalDateTime utc = ((Timestamp)OracleServer.bindValue(180, Arrays.copyOf(b, 11))).toLocalDateTime();
				return JSR310Utils.offsetDateTimeToValue(utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofHoursMinutes(b[11] - 20, b[12] - 60)));
			case "BINARY_FLOAT":
				return ValueReal.get((Float)OracleServer.bindValue(100, b));
			case "BINARY_DOUBLE":
				return ValueDouble.get((Double)OracleServer.bindValue(101, b));
			case "CLOB": case "NCLOB":
				return ValueVarchar.get((String)content(h2, lob(b)));
			case "BLOB":
				return ValueVarbinary.get((byte[])content(h2, lob(b)));
			default:
				return ValueVarchar.get(new String(b, StandardCharsets.UTF_8));
		}
	}

	/** The number of columns of a result the client sees (ORA_LOB_ROW is the server's). */
	static int visibleColumns(ResultSetMetaData meta) throws SQLException
	{
		int n = meta.getColumnCount();
		return ROW_COLUMN.equals(meta.getColumnLabel(n)) ? n - 1 : n;
	}

	/** The value of CLOB column {@code i} of the current row: locator and data as the class comment says. */
	byte[] columnValue(Object owner, ResultSet rows, int i, int visible) throws SQLException
	{
		String text = rows.getString(i);
		if (text == null)
			return null;
		ResultSetMetaData meta = rows.getMetaData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (meta.getColumnCount() > visible && !meta.getTableName(i).isEmpty())
		{
			Lob lob = new Lob();
			lob.clob = true;
			lob.table = "\"" + meta.getSchemaName(i) + "\".\"" + meta.getTableName(i) + "\"";
			lob.column = "\"" + meta.getColumnName(i) + "\"";
			lob.rowId = rows.getLong(meta.getColumnCount());
			long id = rowLobs.computeIfAbsent(lob.table + "." + lob.column + "#" + lob.rowId, key -> register(lob));
			out.writeBytes(locator(id, true));
			out.write(1);
			out.writeBytes(new byte[] { (byte)(text.length() >> 24), (byte)(text.length() >> 16), (byte)(text.length() >> 8), (byte)text.length() });
			out.writeBytes(text.substring(0, Math.min(text.length(), PREFETCH)).getBytes(StandardCharsets.UTF_16BE));
		}
		else
		{
			Lob lob = new Lob();
			lob.clob = lob.readOnly = true;
			lob.owner = owner;
			lob.content = text;
			out.writeBytes(locator(register(lob), true));
			out.write(0);
			out.writeBytes(text.getBytes(StandardCharsets.UTF_16BE));
		}
		return out.toByteArray();
	}

	/** An error of this server's own, with its ORA number (see OracleServer.oraCode). */
	static SQLException oraError(int code, String text)
	{
		return new SQLException(text, ORA_STATE, code);
	}

	private long register(Lob lob)
	{
		long id = nextId.getAndIncrement();
		lobs.put(id, lob);
		return id;
	}

	static byte[] locator(long id, boolean clob)
	{
		byte[] l = new byte[86];
		l[1] = 84;
		l[2] = (byte)(clob ? 112 : 113);
		l[4] = (byte)(clob ? 2 : 0);
		l[5] = (byte)(2000 >> 8);
		l[6] = (byte)2000;
		for (int i = 0; i < 8; i++)
			l[7 + i] = (byte)(id >> (56 - 8 * i));
		return l;
	}

	/** The LOB a locator names, or null. */
	private Lob lob(byte[] locator)
	{
		return locator.length < 15 ? null : lobs.get(id(locator));
	}

	private static Object content(Connection h2, Lob lob) throws SQLException
	{
		if (lob == null)
			throw oraError(22275, "invalid LOB locator specified");
		if (lob.table == null)
			return lob.content;
		try (PreparedStatement p = h2.prepareStatement("SELECT " + lob.column + " FROM " + lob.table + " WHERE _ROWID_ = ?"))
		{
			p.setLong(1, lob.rowId);
			ResultSet rs = p.executeQuery();
			return !rs.next() ? null : lob.clob ? rs.getString(1) : rs.getBytes(1);
		}
	}

	private static void store(Connection h2, Lob lob, Object content) throws SQLException
	{
		if (lob.table == null)
		{
			lob.content = content;
			return;
		}
		try (PreparedStatement p = h2.prepareStatement("UPDATE " + lob.table + " SET " + lob.column + " = ? WHERE _ROWID_ = ?"))
		{
			p.setObject(1, content);
			p.setLong(2, lob.rowId);
			p.execute();
		}
	}

	/** The number of temporary LOBs the sessions hold. */
	public long temporaryLobs()
	{
		return lobs.values().stream().filter(lob -> lob.temporary).count();
	}

	/** Drops the temporary and value LOBs of a session that ended. */
	void end(Object owner)
	{
		lobs.values().removeIf(lob -> lob.owner == owner);
	}

	/** A LOB operation (function 96, see LobRequest), the data of a write following as message 14. */
	void operation(Object owner, Connection h2, OracleServer.Packet request, OracleServer.Packet reply) throws IOException
	{
		int op = request.readShort();
		byte[] locator = bytes(request, request.readInt());
		long offset = ((long)request.readInt() << 32) | (request.readInt() & 0xFFFFFFFFL);
		long amount = ((long)request.readInt() << 32) | (request.readInt() & 0xFFFFFFFFL);
		int type = request.readShort();
		request.readByte();                           // duration
		request.readShort();                          // character set id
		byte[] data = null;
		if (op == 64)
		{
			if (request.readByte() != 14)
				throw new IOException("LOB write without its data");
			request.readByte();
			for (int n = request.readShort(); n > 0; n--)
			{
				request.readShort();                  // type and flags
				data = request.readValue();
			}
		}
		try
		{
			Lob lob = lob(locator);
			if (op == 272)
			{
				lob = new Lob();
				lob.clob = type == 112;
				lob.temporary = true;
				lob.owner = owner;
				lob.content = lob.clob ? "" : new byte[0];
				locator = locator(register(lob), lob.clob);
			}
			else if (lob == null || (op == 273 && !lob.temporary) || (op >= 32 && op <= 64 && lob.readOnly))
				throw oraError(22275, "invalid LOB locator specified");
			Object content = content(h2, lob);
			if (content == null)
				throw oraError(22275, "invalid LOB locator specified");   // the row is gone
			int length = content instanceof String ? ((String)content).length() : ((byte[])content).length;
			switch (op)
			{
				case 1:
				case 272:
					amount = length;
					break;
				case 2:
					int from = (int)Math.min(offset - 1, length);
					int to = (int)Math.min(from + amount, length);
					byte[] read = content instanceof String ? ((String)content).substring(from, to).getBytes(StandardCharsets.UTF_16BE) : Arrays.copyOfRange((byte[])content, from, to);
					amount = to - from;
					if (amount > 0)
					{
						reply.writeByte(14);
						reply.writeInt(read.length);
						reply.write(read, 0, read.length);
					}
					break;
				case 32:
					if (amount > length)
						throw oraError(22926, "specified trim length is greater than current LOB value's length");
					store(h2, lob, content instanceof String ? ((String)content).substring(0, (int)amount) : Arrays.copyOf((byte[])content, (int)amount));
					break;
				case 64:
					store(h2, lob, write(content, (int)offset - 1, data));
					break;
				case 273:
					lobs.remove(id(locator));
					OracleServer.status(reply, 0, null);
					return;
				default:
					throw oraError(3115, "unsupported network datatype or representation");
			}
			reply.writeByte(8);
			reply.writeInt(locator.length);
			reply.write(locator, 0, locator.length);
			reply.writeInt((int)(amount >> 32));
			reply.writeInt((int)amount);
			OracleServer.status(reply, 0, null);
		}
		catch (SQLException e)
		{
			OracleServer.error(reply, e, 0, 0);
		}
	}

	private static long id(byte[] locator)
	{
		long id = 0;
		for (int i = 0; i < 8; i++)
			id = (id << 8) | (locator[7 + i] & 0xFF);
		return id;
	}

	/** The content with {@code data} written at 0-based {@code at} (a gap after the end filled with blanks or zeros). */
	private static Object write(Object content, int at, byte[] data)
	{
		if (content instanceof String)
		{
			StringBuilder s = new StringBuilder((String)content);
			while (s.length() < at)
				s.append(' ');
			String chars = new String(data, StandardCharsets.UTF_16BE);
			s.replace(at, Math.min(s.length(), at + chars.length()), chars);
			return s.toString();
		}
		byte[] b = Arrays.copyOf((byte[])content, Math.max(((byte[])content).length, at + data.length));
		System.arraycopy(data, 0, b, at, data.length);
		return b;
	}

	private static byte[] bytes(OracleServer.Packet request, int n) throws EOFException
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte)request.readByte();
		return b;
	}
}
