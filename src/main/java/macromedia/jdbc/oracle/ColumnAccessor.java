/*
 * Decodes one result column's value from each row read off the wire and returns it as the Java
 * type a caller asks for. The constructor picks a value-class holder by type code (both time-zone
 * timestamps, LONG, LONG RAW) or none. read then fills either that holder or the plain value
 * field, replacing what the previous row left. getObject converts from whichever of the two the
 * last read filled, so read must come before the getObject calls of each row.
 */
package macromedia.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.HexFormat;

import macromedia.jdbc.base.Values;
import macromedia.jdbc.oracle.net8.ChunkedNetInputStream;
import macromedia.jdbc.oracle.net8.NetInputStream;
import macromedia.jdbc.oraclebase.BaseValue;
import macromedia.jdbc.oraclebase.BinaryStreamValue;
import macromedia.jdbc.oraclebase.CharacterStreamValue;
import macromedia.jdbc.oraclebase.ColumnData;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.TypeDescription;
import macromedia.oracleutil.CharsetConverter;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.RowId;

/**
 * Decodes one column's values from the rows: VARCHAR2 and CHAR in the database character set,
 * NUMBER, DATE (7 bytes) and TIMESTAMP (7 or 11), BINARY_FLOAT/DOUBLE, RAW, ROWID (registered with
 * the cursor); TIMESTAMP WITH (LOCAL) TIME ZONE, LONG and LONG RAW go to their value classes, whose
 * rules then give the Java values.
 */
public class ColumnAccessor extends ColumnData
{
	private final ColumnDescriptor column;
	private final OracleImplConnection connection;
	/**
	 * Starts as the connection's converter and decodes VARCHAR2 and CHAR text in read;
	 * setConverter swaps it for later rows.
	 */
	private CharsetConverter converter;
	/** Set when the column is defined as an array of rows. */
	private boolean arrayBind;
	/** The value class of the column, or null when the value is a plain Java object. */
	private final BaseValue holder;
	/**
	 * The last row's decoded value when holder is null: a String, BigDecimal, Timestamp, Float,
	 * Double, RowId or raw bytes, or null for NULL.
	 */
	private Object value;

	/**
	 * The holder is made once here and reused for every row, so read overwrites its state instead
	 * of making a new one.
	 */
	ColumnAccessor(ColumnDescriptor column, OracleImplConnection connection)
	{
		this.column = column;
		this.connection = connection;
		converter = connection.charsetConverter;
		switch (column.typeCode)
		{
			case 181:
				holder = new OffsetDateTimeValue(connection, new TypeDescription(column.sqlType, 27 + column.scale, column.scale));
				break;
			case 231:
				holder = new LocalDateTimeValue(connection, new TypeDescription(column.sqlType, 20 + column.scale, column.scale));
				break;
			case 8:
				holder = new LongVarcharValue(connection, connection);
				break;
			case 24:
				holder = new LongVarbinaryValue(connection, connection);
				break;
			default:
				holder = null;
		}
	}

	public void setConverter(CharsetConverter converter)
	{
		this.converter = converter;
	}

	public void setArrayBind(boolean arrayBind)
	{
		this.arrayBind = arrayBind;
	}

	@Override
	public int getTypeCode()
	{
		return column.typeCode;
	}

	@Override
	public boolean usesCharset()
	{
		// True only for VARCHAR2 (1), CHAR (96) and LONG (8); no column here reports the national
		// character set.
		return column.typeCode == 1 || column.typeCode == 96 || column.typeCode == 8;
	}

	@Override
	public boolean usesNationalCharset()
	{
		return false;
	}

	/** Reads the column's value of a row from {@code in}. */
	public void read(NetInputStream in, OracleCursor cursor) throws NetException, SQLException
	{
		int length = in.readLength();
		// A holder that is a StreamedValue reads the value itself, ahead of the null check: a
		// length over 4000 wraps the stream in a ChunkedNetInputStream, and a negative length is
		// passed on as 0.
		if (holder instanceof StreamedValue)
		{
			((StreamedValue)holder).readStream(length > 4000 ? new ChunkedNetInputStream(in) : in, Math.max(length, 0));
			return;
		}
		if (length < 0)
		{
			// Both are cleared, since getObject checks holder.isNull when there is a holder and
			// uses value otherwise.
			value = null;
			if (holder != null)
				holder.isNull = true;
			return;
		}
		byte[] b = new byte[length];
		in.readBytes(b, 0, length);
		switch (column.typeCode)
		{
			case 181:
			case 231:
				DateTimeValue dateTime = (DateTimeValue)holder;
				// The bytes go into the holder's own buffer, and cacheType -1 drops any Java value
				// cached from an earlier row.
				System.arraycopy(b, 0, dateTime.bytes, 0, length);
				dateTime.length = length;
				dateTime.isNull = false;
				dateTime.cacheType = -1;
				break;
			case 1:
			case 96:
				value = converter.decode(b, 0, length);
				break;
			case 2:
				value = NumberEncoder.decode(b, 0, length);
				break;
			case 12:
			case 180:
				// Year is (century byte - 100) * 100 + (year byte - 100), so bytes 120 and 105
				// give 20 * 100 + 5; hour, minute and second are stored plus 1. Only the 11-byte
				// form carries nanoseconds, read big-endian from bytes 7 to 10; a 7-byte DATE gets
				// 0.
				value = Timestamp.valueOf(LocalDateTime.of(((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100, b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1,
					length > 7 ? ((b[7] & 0xFF) << 24) | ((b[8] & 0xFF) << 16) | ((b[9] & 0xFF) << 8) | (b[10] & 0xFF) : 0));
				break;
			case 100:
				value = Float.intBitsToFloat((int)OracleDataEncoder.decode(b, 0, 4));
				break;
			case 101:
				value = Double.longBitsToDouble(OracleDataEncoder.decode(b, 0, 8));
				break;
			case 11:
				cursor.registerRowId(b, 0);
				value = new RowId(b, 0);
				break;
			default:
				value = b;
		}
	}

	@Override
	public Object getObject(Class<?> type) throws SQLException
	{
		RequestContext context = connection.exceptionFactory;
		if (holder == null)
		{
			// Raw bytes become uppercase hex, so bytes 0x0A and 0xFF give "0AFF"; an InputStream
			// reads the stored array itself.
			if (value instanceof byte[] && type == String.class)
				return HexFormat.of().withUpperCase().formatHex((byte[])value);
			if (value instanceof byte[] && type == InputStream.class)
				return new ByteArrayInputStream((byte[])value);
			return Values.convert(value, type);
		}
		if (holder.isNull)
			return null;
		if (holder instanceof DateTimeValue)
		{
			DateTimeValue dateTime = (DateTimeValue)holder;
			if (type == String.class)
				return dateTime.getString(-1, context);
			if (type == Timestamp.class)
				return dateTime.getTimestamp(context);
			if (type == Date.class)
				return dateTime.getDate(-1, context);
			if (type == Time.class)
				return dateTime.getTime(-1, context);
			return Values.convert(dateTime.getObject(0, Types.JAVA_OBJECT, -1, connection.baseConnection, context), type);
		}
		if (holder instanceof CharacterStreamValue)
		{
			CharacterStreamValue chars = (CharacterStreamValue)holder;
			if (type == Reader.class)
				return chars.getCharacterStream();
			if (type == byte[].class)
				return chars.getBytes(-1, null, context);
			return Values.convert(chars.getString(-1, context), type);
		}
		// Any holder that is neither a date-time nor a character-stream value is cast to
		// BinaryStreamValue; types other than InputStream and String get its bytes through
		// Values.convert.
		BinaryStreamValue bytes = (BinaryStreamValue)holder;
		if (type == InputStream.class)
			return bytes.getBinaryStream();
		if (type == String.class)
			return bytes.getString(-1, context);
		return Values.convert(bytes.getBinaryBytes(-1, connection.baseConnection, context, false), type);
	}
}
