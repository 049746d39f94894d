package macromedia.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows a bulk load reads: the rows of a ResultSet, or the parameter sets of a statement's
 * batch. Columns are numbered from 0. A row's values are read when the source advances to it, CLOBs
 * and character streams as text, BLOBs and byte streams as bytes, a ResultSet's TIMESTAMP WITH TIME
 * ZONE values as their text (which keeps the zone); text given for a binary column is read as
 * hexadecimal digits, text given for a date-time as {@code yyyy-mm-dd hh:mm:ss[.f]} (a zone after it
 * left out).
 */
public class ParameterSource
{
	/**
	 * Matches a date, a space or T, then a time with an optional fraction. With lookingAt,
	 * trailing text such as a zone is left unread.
	 */
	private static final Pattern DATE_TIME = Pattern.compile("\\s*(\\d+-\\d+-\\d+)[ T](\\d+:\\d+:\\d+(?:\\.\\d+)?)");

	private final ResultSet rows;
	private final Iterator<Object[]> sets;
	private final Iterator<int[]> setTypes;
	private int[] sqlTypes;
	private Object[] values;
	private long position;

	/** The rows of {@code rows} from its current position on. */
	public ParameterSource(ResultSet rows) throws SQLException
	{
		this.rows = rows;
		sets = null;
		setTypes = null;
		// For a ResultSet the column types are read once, here, and stay fixed for every row.
		ResultSetMetaData meta = rows.getMetaData();
		sqlTypes = new int[meta.getColumnCount()];
		for (int i = 0; i < sqlTypes.length; i++)
			sqlTypes[i] = meta.getColumnType(i + 1);
		values = new Object[sqlTypes.length];
	}

	/** The parameter sets of a batch, each with the java.sql.Types of its values. */
	public ParameterSource(List<Object[]> values, List<int[]> types)
	{
		rows = null;
		sets = values.iterator();
		setTypes = types.iterator();
		// Before the first advance, the count and types come from the first set. An empty batch
		// has no columns.
		sqlTypes = types.isEmpty() ? new int[0] : types.get(0);
	}

	/** Moves to the next row; false when there is none. */
	public boolean advance() throws SQLException
	{
		if (rows != null)
		{
			if (!rows.next())
				return false;
			// TIMESTAMP WITH TIME ZONE is read as its text so the zone stays with the value. Other
			// columns go through read.
			for (int i = 0; i < values.length; i++)
				values[i] = sqlTypes[i] == Types.TIMESTAMP_WITH_TIMEZONE ? rows.getString(i + 1) : read(rows.getObject(i + 1));
		}
		else
		{
			if (!sets.hasNext())
				return false;
			// Cloned so that swapping streams and LOBs for their contents leaves the caller's
			// parameter set unchanged.
			values = sets.next().clone();
			// Each set carries its own types, so they may differ from one set to the next.
			sqlTypes = setTypes.next();
			for (int i = 0; i < values.length; i++)
				values[i] = read(values[i]);
		}
		// Counts from 1: the first successful advance makes the position 1.
		position++;
		return true;
	}

	private static Object read(Object value) throws SQLException
	{
		try
		{
			// LOBs are read whole into memory, from java.sql's 1-based first position.
			if (value instanceof Clob)
				return ((Clob)value).getSubString(1, (int)((Clob)value).length());
			if (value instanceof Blob)
				return ((Blob)value).getBytes(1, (int)((Blob)value).length());
			// A stream is consumed here, so it can be read only once, at advance.
			if (value instanceof Reader)
			{
				StringWriter text = new StringWriter();
				((Reader)value).transferTo(text);
				return text.toString();
			}
			if (value instanceof InputStream)
				return ((InputStream)value).readAllBytes();
			return value;
		}
		catch (java.io.IOException e)
		{
			// An I/O failure becomes SQL state HY000 and keeps the original as its cause.
			throw new SQLException(e.getMessage(), "HY000", e);
		}
	}

	/** Rows are told by their number: 1 for the first. */
	public int getPositionMode()
	{
		return 1;
	}

	/** The number of the current row. */
	public long getPosition()
	{
		return position;
	}

	public int getParameterCount()
	{
		return sqlTypes.length;
	}

	/** How text comes: always as chars (0), not as bytes of the database character set (1). */
	public int getMode()
	{
		return 0;
	}

	/** The java.sql.Types of column {@code i}. */
	public int getSqlType(int i)
	{
		return sqlTypes[i];
	}

	public boolean isNull(int i)
	{
		return values[i] == null;
	}

	/** Whether column {@code i}'s value is bytes rather than text. */
	public boolean isByteStream(int i)
	{
		return values[i] instanceof byte[];
	}

	public String getString(int i)
	{
		Object value = values[i];
		// Bytes become upper-case hex, two digits per byte: {0x0A, 0xFF} gives 0AFF.
		if (value instanceof byte[])
			return HexFormat.of().withUpperCase().formatHex((byte[])value);
		// toPlainString avoids exponent form: 1E+3 gives 1000.
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).toPlainString();
		// The column must not be null (see isNull).
		return value.toString();
	}

	/** Copies up to {@code length} chars of column {@code i}'s text from {@code from}; returns the count. */
	public long getChars(int i, long from, char[] chars, int offset, int length)
	{
		String text = getString(i);
		// The count is 0 when from is at or past the end. Text of 5 chars, from 3, length 10 gives
		// 2.
		int count = (int)Math.max(0, Math.min(length, text.length() - from));
		text.getChars((int)from, (int)from + count, chars, offset);
		return count;
	}

	public Reader getCharacterStream(int i)
	{
		return new StringReader(getString(i));
	}

	/** Copies up to {@code length} bytes of column {@code i}'s value from {@code from}; returns the count. */
	public long getBytes(int i, long from, byte[] bytes, int offset, int length)
	{
		// Text is parsed as hex digits. An odd count or a non-hex char throws
		// IllegalArgumentException.
		byte[] value = values[i] instanceof byte[] ? (byte[])values[i] : HexFormat.of().parseHex(getString(i));
		int count = (int)Math.max(0, Math.min(length, value.length - from));
		System.arraycopy(value, (int)from, bytes, offset, count);
		return count;
	}

	/** As getBytes, for a value that is bytes (isByteStream). */
	public long getStreamBytes(int i, long from, byte[] bytes, int offset, int length)
	{
		return getBytes(i, from, bytes, offset, length);
	}

	/** Column {@code i} as a date and time; a time with an offset is taken in this machine's time zone. */
	public OracleNumber getTimestamp(int i)
	{
		Object value = values[i];
		LocalDateTime t;
		// Timestamp and java.sql.Date are tested before java.util.Date, their superclass, which is
		// read only through its milliseconds.
		if (value instanceof Timestamp)
			t = ((Timestamp)value).toLocalDateTime();
		else if (value instanceof java.sql.Date)
			t = ((java.sql.Date)value).toLocalDate().atStartOfDay();
		else if (value instanceof java.util.Date)
			t = new Timestamp(((java.util.Date)value).getTime()).toLocalDateTime();
		else if (value instanceof LocalDateTime)
			t = (LocalDateTime)value;
		else if (value instanceof LocalDate)
			t = ((LocalDate)value).atStartOfDay();
		else if (value instanceof OffsetDateTime)
			t = ((OffsetDateTime)value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		else
		{
			// Text that doesn't start with a date and time throws IllegalArgumentException with
			// the text.
			Matcher text = DATE_TIME.matcher(getString(i));
			if (!text.lookingAt())
				throw new IllegalArgumentException(getString(i));
			// A missing fraction gives 0 nanoseconds. Timestamp.valueOf rejects fields it can't
			// take with IllegalArgumentException.
			t = Timestamp.valueOf(text.group(1) + " " + text.group(2)).toLocalDateTime();
		}
		return new OracleNumber(t);
	}

	/** Column {@code i} as a truth value: a number other than 0, or the text true or 1. */
	public boolean getBit(int i)
	{
		Object value = values[i];
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return new BigDecimal(value.toString()).signum() != 0;
		// Any other text is false.
		String text = getString(i).trim();
		return text.equalsIgnoreCase("true") || text.equals("1");
	}

	/** Column {@code i} as a BINARY_FLOAT value. */
	public float getFloat(int i)
	{
		// Text is trimmed. Text that isn't a number throws NumberFormatException.
		return values[i] instanceof Number ? ((Number)values[i]).floatValue() : Float.parseFloat(getString(i).trim());
	}

	/** Column {@code i} as a BINARY_DOUBLE value. */
	public double getDouble(int i)
	{
		return values[i] instanceof Number ? ((Number)values[i]).doubleValue() : Double.parseDouble(getString(i).trim());
	}

	/** Column {@code i}'s value as read. */
	public Object getObject(int i)
	{
		return values[i];
	}
}
