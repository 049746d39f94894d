package macromedia.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import macromedia.jdbc.oracle.BindParam;
import macromedia.jdbc.oracle.ColumnAccessor;
import macromedia.jdbc.oracle.ColumnDescriptor;
import macromedia.jdbc.oracle.NumberEncoder;
import macromedia.jdbc.oracle.OracleDataEncoder;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.jdbc.oraclebase.ColumnData;
import macromedia.oracleutil.NetException;

/**
 * Parses (when the SQL text is given), binds, executes and fetches (function 94):
 * {@code u16 cursorId | u32 options | string sql | u16 binds | (u8 type, value)... | u16 defines |
 * (u16 type, u32 size)... | u32 rowCount | u32 offset}. A cursor id of 0 opens a new cursor for
 * the SQL; another id runs that cursor again, without the text. Bind values carry their length
 * before them (NetInputStream.readLength) in the server's encoding of their type: NUMBER 2,
 * VARCHAR2 1, DATE 12 (7 bytes), TIMESTAMP 180 (11 bytes), RAW 23, BINARY_FLOAT 100, BINARY_DOUBLE 101;
 * a BindParam (see BindContext) gives its own type and bytes: a CLOB locator 112, a named type 109.
 * The reply's return parameters (message 8) are {@code u16 cursorId | u16 count} and for each
 * output parameter {@code u16 index | u16 type | value}.
 */
public class ExecuteRequest extends Net8Request
{
	private final OracleImplConnection connection;
	private String sql;
	private byte[] bindTypes = new byte[0];
	private byte[][] bindValues = new byte[0][];
	private ColumnData[] outValues = new ColumnData[0];

	public ExecuteRequest(OracleImplConnection connection)
	{
		// 94 is this call's function code; the package constructor lets other calls reuse this
		// layout under another code.
		this(94, connection);
	}

	ExecuteRequest(int functionCode, OracleImplConnection connection)
	{
		super(functionCode);
		this.connection = connection;
	}

	/** The SQL text to parse, or null to run the request's cursor again. */
	public void setSql(String sql)
	{
		this.sql = sql;
	}

	/** Encodes the parameter values (Java objects; NULLs go as VARCHAR2 NULLs, which the server takes for any type). */
	public void setBinds(Object[] values) throws SQLException
	{
		// Both arrays are replaced, so no value of an earlier bind remains; an empty array sends a
		// bind count of 0.
		bindTypes = new byte[values.length];
		bindValues = new byte[values.length][];
		for (int i = 0; i < values.length; i++)
			bind(i, values[i]);
	}

	private void bind(int i, Object value) throws SQLException
	{
		// Scratch space for the encoders that write in place; the other types replace b with their
		// own array.
		byte[] b = new byte[22];
		int type;
		int length;
		// The order of the tests matters: Float and Double come before Number, which would also
		// match them.
		if (value == null)
		{
			type = 1;
			// A null b is stored as a null value, which write sends as the NULL length byte 0xFF.
			b = null;
			length = 0;
		}
		else if (value instanceof Float)
		{
			type = 100;
			length = OracleDataEncoder.encode((Float)value, b, 0);
		}
		else if (value instanceof Double)
		{
			type = 101;
			length = OracleDataEncoder.encode((Double)value, b, 0);
		}
		else if (value instanceof Number || value instanceof Boolean)
		{
			// Boolean goes as NUMBER 1 or 0; toPlainString keeps exponents out of the text (1E+3
			// becomes 1000).
			type = 2;
			String text = value instanceof Boolean ? ((Boolean)value ? "1" : "0")
				: value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
			length = NumberEncoder.encodeNumber(b, 0, text, connection, connection.exceptionFactory);
		}
		else if (value instanceof java.util.Date)
		{
			// A Timestamp keeps its nanoseconds; any other Date goes through its millisecond time
			// in the default time zone.
			LocalDateTime t = value instanceof Timestamp ? ((Timestamp)value).toLocalDateTime()
				: new Timestamp(((java.util.Date)value).getTime()).toLocalDateTime();
			// Only a Timestamp goes as TIMESTAMP; any other Date goes as DATE and loses fractions
			// of a second.
			type = value instanceof Timestamp ? 180 : 12;
			length = encodeDate(t, b, type == 180);
		}
		else if (value instanceof BindParam)
		{
			// The BindParam's own array is used; only its first dataLength bytes are kept.
			type = ((BindParam)value).type;
			b = ((BindParam)value).data;
			length = ((BindParam)value).dataLength;
		}
		else if (value instanceof byte[] || value instanceof InputStream)
		{
			type = 23;
			try
			{
				// A stream is read to its end into memory; an IOException becomes a SQLException.
				b = value instanceof byte[] ? (byte[])value : ((InputStream)value).readAllBytes();
			}
			catch (IOException e)
			{
				throw connection.exceptionFactory.wrap(e);
			}
			length = b.length;
		}
		else if (value instanceof String)
		{
			type = 1;
			// Strings use the connection's character set, not the UTF-8 of the packet strings.
			b = connection.charsetConverter.encode((String)value);
			length = b.length;
		}
		else
			throw connection.exceptionFactory.createError(6024, null);
		bindTypes[i] = (byte)type;
		// The copy trims the scratch buffer to the encoded length and detaches the value from the
		// caller's array.
		bindValues[i] = b == null ? null : java.util.Arrays.copyOf(b, length);
	}

	/** DATE: century+100, year+100, month, day, hour+1, minute+1, second+1; TIMESTAMP adds the nanoseconds (u32). */
	private static int encodeDate(LocalDateTime t, byte[] b, boolean withNanos)
	{
		b[0] = (byte)(t.getYear() / 100 + 100);
		b[1] = (byte)(t.getYear() % 100 + 100);
		b[2] = (byte)t.getMonthValue();
		b[3] = (byte)t.getDayOfMonth();
		// Time fields go plus 1: 14:30:07 becomes 15, 31, 8.
		b[4] = (byte)(t.getHour() + 1);
		b[5] = (byte)(t.getMinute() + 1);
		b[6] = (byte)(t.getSecond() + 1);
		if (!withNanos)
			return 7;
		// Nanoseconds go as a big-endian u32: 500000000 gives 1D CD 65 00.
		int n = t.getNano();
		b[7] = (byte)(n >> 24);
		b[8] = (byte)(n >> 16);
		b[9] = (byte)(n >> 8);
		b[10] = (byte)n;
		return 11;
	}

	/** The value of output parameter {@code index} (1-based) after the execute, or null. */
	public ColumnData getOutValue(int index)
	{
		return index <= outValues.length ? outValues[index - 1] : null;
	}

	@Override
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		cursorId = (short)in.readShort();
		// One slot per bind, so the reply's 1-based index maps straight to its parameter; a
		// parameter the reply leaves out reads null.
		outValues = new ColumnData[bindTypes.length];
		for (int n = in.readShort(); n > 0; n--)
		{
			int index = in.readShort();
			// Only the type is known for an output value, so size, precision and scale are 0.
			ColumnDescriptor column = new ColumnDescriptor(connection, null, in.readShort(), 0, 0, 0);
			column.configure(false, connection.serverVersion);
			((ColumnAccessor)column.data).read(in, null);
			outValues[index - 1] = column.data;
		}
	}

	@Override
	protected void write(PacketWriter out)
	{
		// Id 0 has the server parse sql and open a cursor; read takes the cursor id from the
		// reply.
		out.writeShort(cursorId);
		out.writeInt(options);
		// A null sql goes as the null string (0xFFFFFFFF).
		out.writeString(sql);
		out.writeShort(bindTypes.length);
		for (int i = 0; i < bindTypes.length; i++)
		{
			out.writeByte(bindTypes[i]);
			out.writeValue(bindValues[i], bindValues[i] == null ? 0 : bindValues[i].length);
		}
		// Each define gives a fetched column's type and buffer size; without defines the count is
		// 0.
		out.writeShort(defines.length);
		for (ColumnDescriptor column : defines)
		{
			out.writeShort(column.typeCode);
			out.writeInt(column.maxLength);
		}
		out.writeInt(rowsWanted);
		out.writeInt(offset);
	}
}
