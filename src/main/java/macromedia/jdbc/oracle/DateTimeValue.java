package macromedia.jdbc.oracle;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import macromedia.jdbc.oraclebase.BaseConnection;
import macromedia.jdbc.oraclebase.BaseValue;
import macromedia.jdbc.oraclebase.ConnectionRef;
import macromedia.jdbc.oraclebase.MessageReader;
import macromedia.jdbc.oraclebase.MessageWriter;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.TypeDescription;

/**
 * The base of the date-time values: the value bytes as the server sends them (century+100,
 * year+100, month, day, hour+1, minute+1, second+1, then the nanoseconds as a big-endian 32-bit
 * number), the fields a subclass decodes from them, and the last Java value read.
 */
public abstract class DateTimeValue extends BaseValue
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

	/**
	 * The bytes are cloned so the copies never share a buffer. Decoded fields, the cache and the
	 * calendar are not copied.
	 */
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
		// Every value later read or copied in must fit within byteLen bytes.
		bytes = new byte[byteLen];
	}

	/** A new calendar for reading the value's fields. */
	abstract Calendar newGmtCalendar();

	/** This value's calendar from newGmtCalendar, made once. */
	Calendar getWorkCalendar()
	{
		// The calendar is made on first use and then reused for every read of this value.
		if (workCalendar == null)
			workCalendar = newGmtCalendar();
		return workCalendar;
	}

	/** Sets year to nanos from the value bytes. */
	abstract void decodeFields();

	abstract String formatDateTime();

	/** The text of the value, cut to {@code trimLen} characters (-1: not cut). */
	public abstract String getString(int trimLen, RequestContext requestContext) throws SQLException;

	public abstract Date getDate(int trimLen, RequestContext requestContext) throws SQLException;

	public abstract Date getDate(int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException;

	public abstract Time getTime(int trimLen, RequestContext requestContext) throws SQLException;

	public abstract Time getTime(int trimLen, Calendar calendar, RequestContext requestContext) throws SQLException;

	public abstract Timestamp getTimestamp(RequestContext requestContext);

	public abstract Timestamp getTimestamp(Calendar calendar, RequestContext requestContext) throws SQLException;

	/** The value as its SQL type's Java object; text for CHAR and VARCHAR, cut to {@code typeCode}. */
	public Object getObject(int columnIndex, int javaType, int typeCode, BaseConnection connection, RequestContext requestContext)
		throws SQLException
	{
		// DATE, TIME, CHAR and VARCHAR have their own getters. Every other SQL type, including the
		// time-zone types, returns a Timestamp.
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
	public void copyFrom(BaseValue value) throws SQLException
	{
		super.copyFrom(value);
		DateTimeValue other = (DateTimeValue)value;
		// Cloned, so later reads into either value leave the other unchanged. The cache is dropped
		// because it belonged to the old bytes.
		bytes = other.bytes.clone();
		length = other.length;
		cacheType = -1;
	}

	@Override
	public void writeTo(MessageWriter out) throws SQLException
	{
		super.writeTo(out);
		// The length goes before the bytes. readFrom reads them in the same order, so the two must
		// change together.
		out.writeInt(length);
		out.writeBytes(bytes, 0, length);
	}

	@Override
	public void readFrom(MessageReader in) throws SQLException
	{
		super.readFrom(in);
		length = in.readInt();
		// Reads into the existing buffer, so the length must fit it. The cache is dropped because
		// it no longer matches.
		in.readBytes(bytes, 0, length);
		cacheType = -1;
	}
}
