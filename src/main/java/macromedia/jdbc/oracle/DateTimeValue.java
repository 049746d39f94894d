package macromedia.jdbc.oracle;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import macromedia.jdbc.oraclebase.BaseConnection;
import macromedia.jdbc.oraclebase.BaseValue;
import macromedia.jdbc.oraclebase.ConnectionRef;
import macromedia.jdbc.oraclebase.MessageReader;
import macromedia.jdbc.oraclebase.MessageWriter;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.TypeDescription;
import macromedia.oracleutil.DigitWriter;

/**
 * A DATE (7 bytes) or TIMESTAMP (11 bytes) value as the server sends it: century+100, year+100,
 * month, day, hour+1, minute+1, second+1, then for TIMESTAMP the nanoseconds as a big-endian
 * 32-bit number. The fields are wall-clock time in the session's time zone.
 */
public class DateTimeValue extends BaseValue
{
	OracleImplConnection connection;
	/** Whose rows hold this value; its connection is this value's connection. */
	final ConnectionRef owner = new ConnectionRef();
	byte[] bytes;
	int length;
	int year, month, day, hour, minute, second, nanos;

	// Tag of the value in cachedValue: 10 String, 11 Date, 12 Time, 13 Timestamp
	int cacheType = -1;
	Object cachedValue;
	private Calendar workCalendar;

	public DateTimeValue(DateTimeValue dv)
	{
		connection = dv.connection;
		owner.connection = connection;
		sqlType = dv.sqlType;
		isNull = dv.isNull;
		bytes = dv.bytes.clone();
		length = dv.length;
	}

	/**
	 * @param  type  the Oracle type of the value bytes
	 * @param  byteLen  their largest length
	 */
	public DateTimeValue(OracleImplConnection connection, int type, TypeDescription d, int byteLen)
	{
		this.connection = connection;
		owner.connection = connection;
		sqlType = d.getType();
		bytes = new byte[byteLen];
	}

	/** A new calendar for reading the value's fields; here in the session's time zone. */
	Calendar newGmtCalendar()
	{
		return new GregorianCalendar();
	}

	/** This value's calendar from newGmtCalendar, made once. */
	Calendar getWorkCalendar()
	{
		if (workCalendar == null)
			workCalendar = newGmtCalendar();
		return workCalendar;
	}

	void decodeFields()
	{
		year = ((bytes[0] & 0xFF) - 100) * 100 + (bytes[1] & 0xFF) - 100;
		month = bytes[2] - 1;
		day = bytes[3];
		hour = bytes[4] - 1;
		minute = bytes[5] - 1;
		second = bytes[6] - 1;
		nanos = length > 7 ? ((bytes[7] & 0xFF) << 24) | ((bytes[8] & 0xFF) << 16) | ((bytes[9] & 0xFF) << 8) | (bytes[10] & 0xFF) : 0;
	}

	/** The decoded fields as an instant in {@code calendar}'s time zone; a negative year is BC. */
	private long millis(Calendar calendar, boolean withDate, boolean withTime)
	{
		calendar.clear();
		if (withDate)
		{
			calendar.set(Calendar.ERA, year < 0 ? GregorianCalendar.BC : GregorianCalendar.AD);
			calendar.set(Math.abs(year), month, day);
		}
		if (withTime)
		{
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
		}
		return calendar.getTimeInMillis();
	}

	/** {@code yyyy-mm-dd hh:mm:ss}, and for a TIMESTAMP {@code .f} with trailing zeros cut. */
	String formatDateTime()
	{
		decodeFields();
		char[] dest = connection.charBuffer;
		int pos = 0;
		if (year < 0)
			dest[pos++] = '-';
		pos = DigitWriter.writePadded(dest, pos, Math.abs(year), 4);
		dest[pos++] = '-';
		pos = DigitWriter.writePadded(dest, pos, month + 1, 2);
		dest[pos++] = '-';
		pos = DigitWriter.writePadded(dest, pos, day, 2);
		dest[pos++] = ' ';
		pos = DigitWriter.writePadded(dest, pos, hour, 2);
		dest[pos++] = ':';
		pos = DigitWriter.writePadded(dest, pos, minute, 2);
		dest[pos++] = ':';
		pos = DigitWriter.writePadded(dest, pos, second, 2);
		if (length > 7)
		{
			dest[pos++] = '.';
			pos = DigitWriter.writePadded(dest, pos, nanos, 9);
			while (dest[pos - 1] == '0' && dest[pos - 2] != '.')
				--pos;
		}
		return new String(dest, 0, pos);
	}

	/** The text of the value, cut to {@code trimLen} characters (-1: not cut). */
	public String getString(int trimLen, RequestContext requestContext) throws SQLException
	{
		if (isNull)
			return null;
		if (cacheType != 10)
		{
			cachedValue = formatDateTime();
			cacheType = 10;
		}
		String result = (String)cachedValue;
		trimLen &= 0x7FFFFFFF;
		return trimLen < result.length() ? result.substring(0, trimLen) : result;
	}

	public Date getDate(int trimLen, RequestContext requestContext) throws SQLException
	{
		return getDate(trimLen, getWorkCalendar(), requestContext);
	}

	public Date getDate(int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException
	{
		if (isNull)
			return null;
		decodeFields();
		return new Date(millis(calendar, true, false));
	}

	public Time getTime(int trimLen, RequestContext requestContext) throws SQLException
	{
		return getTime(trimLen, getWorkCalendar(), requestContext);
	}

	public Time getTime(int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException
	{
		if (isNull)
			return null;
		decodeFields();
		calendar.clear();
		calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
		return new Time(calendar.getTimeInMillis());
	}

	public Timestamp getTimestamp(RequestContext requestContext)
	{
		return timestamp(getWorkCalendar());
	}

	public Timestamp getTimestamp(Calendar calendar, RequestContext requestContext) throws SQLException
	{
		return timestamp(calendar);
	}

	private Timestamp timestamp(Calendar calendar)
	{
		if (isNull)
			return null;
		decodeFields();
		Timestamp timestamp = new Timestamp(millis(calendar, true, true));
		timestamp.setNanos(nanos);
		return timestamp;
	}

	/** The value as its SQL type's Java object; text for CHAR and VARCHAR, cut to {@code typeCode}. */
	public Object getObject(int columnIndex, int javaType, int typeCode, BaseConnection connection, RequestContext requestContext)
		throws SQLException
	{
		switch (sqlType)
		{
			case Types.DATE:
				return getDate(-1, requestContext);
			case Types.TIME:
				return getTime(-1, requestContext);
			case Types.CHAR:
			case Types.VARCHAR:
				return getString(typeCode, requestContext);
			default:
				return getTimestamp(requestContext);
		}
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		return new DateTimeValue(this);
	}

	@Override
	public void copyFrom(BaseValue value) throws SQLException
	{
		super.copyFrom(value);
		DateTimeValue other = (DateTimeValue)value;
		bytes = other.bytes.clone();
		length = other.length;
		cacheType = -1;
	}

	@Override
	public void writeTo(MessageWriter out) throws SQLException
	{
		super.writeTo(out);
		out.writeInt(length);
		out.writeBytes(bytes, 0, length);
	}

	@Override
	public void readFrom(MessageReader in) throws SQLException
	{
		super.readFrom(in);
		length = in.readInt();
		in.readBytes(bytes, 0, length);
		cacheType = -1;
	}
}
