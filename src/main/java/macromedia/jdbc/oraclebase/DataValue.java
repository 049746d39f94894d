package macromedia.jdbc.oraclebase;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

import macromedia.jdbc.base.Values;

/**
 * A value to send to the server (a parameter, or an attribute or element of an object or
 * collection parameter): the Java object the application gave and its java.sql.Types code, read
 * in the form each server type takes. A maximum length of -1 (or 0) sets no limit.
 */
public class DataValue
{
	/** Kinds of value (getType): text, a Clob, a character stream; 0 for any other. */
	public static final int STRING = 2;
	public static final int CLOB = 10;
	public static final int CHARACTER_STREAM = 14;

	private final Object value;
	private final int sqlType;

	public DataValue(Object value, int sqlType)
	{
		this.value = value;
		this.sqlType = sqlType;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public int getType()
	{
		// The tests run in order, so a value that is both a Clob and a Reader counts as CLOB.
		return value instanceof String ? STRING : value instanceof Clob ? CLOB : value instanceof Reader ? CHARACTER_STREAM : 0;
	}

	public String getString(int maxLength, RequestContext options) throws SQLException
	{
		// A Clob is read whole from position 1, with its length cast to int.
		String s = value instanceof Clob ? ((Clob)value).getSubString(1, (int)((Clob)value).length()) : (String)Values.convert(value, String.class);
		// Here both 0 and -1 set no limit: "ABCDE" with 3 gives "ABC", and with 0 the whole text.
		return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
	}

	public BigDecimal getDecimal(RequestContext options) throws SQLException
	{
		return (BigDecimal)Values.convert(value, BigDecimal.class);
	}

	public byte[] getBytes(int maxLength, RequestContext options) throws SQLException
	{
		byte[] b = (byte[])Values.convert(value, byte[].class);
		// As with text, a maxLength of 0 or less returns the bytes uncut.
		return maxLength > 0 && b.length > maxLength ? java.util.Arrays.copyOf(b, maxLength) : b;
	}

	public float getFloat(RequestContext options) throws SQLException
	{
		return (Float)Values.convert(value, Float.class);
	}

	public double getDouble(RequestContext options) throws SQLException
	{
		return (Double)Values.convert(value, Double.class);
	}

	/** The value as a date-time (the code uses Types.TIMESTAMP: with its fractional seconds). */
	public OracleNumber getTimestamp(int type, RequestContext options) throws SQLException
	{
		// Every value goes through Timestamp whatever type says, so the fractional seconds carry
		// into the local date-time.
		return new OracleNumber(((Timestamp)Values.convert(value, Timestamp.class)).toLocalDateTime());
	}

	/** The characters of the value from its start. */
	public Reader getCharacterStream(int maxLength, BaseConnection connection, RequestContext context) throws SQLException
	{
		// A Reader is returned as it is and is not cut by maxLength; only text made by getString
		// is cut.
		if (value instanceof Reader)
			return (Reader)value;
		if (value instanceof Clob)
			return ((Clob)value).getCharacterStream();
		return new StringReader(getString(maxLength, context));
	}
}
