/*
 * Handles a VARCHAR column, where everything goes on the wire as text. Numbers, booleans, dates
 * and times are first turned into strings and then encoded with the connection's parameter
 * encoder. Each value is a two-byte length followed by the encoded bytes, capped at 32767.
 * resolveType can pick another registered type, and decodeValue switches a parameter to the
 * locator type 207 when its length is too large or unknown.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.StringValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DoubleFormatter;

/**
 * VARCHAR data type.
 */
public class VarCharType extends DrdaDataType
{
	private static String revision = "$Revision: #2 $";
	private char[] charBuffer = DrdaConstants.SHARED_CHAR_BUFFER;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *        the connection.
	 */
	public VarCharType(DrdaConnection connection)
	{
		super(connection, (short) 0x3e, 448, "VARCHAR", Types.VARCHAR);
		isCharacter = true;
		isLob = false;
		// The extended limit is checked first, so it wins when the connection reports both limits.
		if (conn.usesExtendedVarcharLimit())
			maxLength = 32740;
		else if (conn.usesIntermediateVarcharLimit())
			maxLength = 32704;
		else
			maxLength = 32672;
		absoluteMaxLength = 32767;
		// Columns and parameters use separate converters, so reading results and binding
		// parameters may encode differently.
		columnDecoder = conn.charDecoder;
		columnEncoder = conn.charEncoder;
		paramDecoder = conn.charParamDecoder;
		paramEncoder = conn.charParamEncoder;
	}

	@Override
	public DrdaLengthType resolveType(boolean setForLongVarChar, int desiredSize, int remoteRDBType)
	{
		// The long-varchar request is checked before the remote type, so it wins when both apply.
		if (setForLongVarChar)
			return conn.getDataType(40);
		
		// Remote type 1200 or 1386 selects registered type 56; any other value keeps this type.
		if (remoteRDBType == 1200 || remoteRDBType == 1386)
			return conn.getDataType(56);

		return this;
	}

	/**
	 * Get a new data value.
	 * 
	 * @param column
	 *        the column descriptor
	 */
	@Override
	public DataValue createValue(ColumnInfo column)
	{
		return new StringValue(((DB2ConnectionBase) conn.baseConnection).context, column.length);
	}

	@Override
	public final int readChars(DrdaReader reader, ColumnInfo column, char[] buffer, int offset,
		int maxlen) throws UtilException, SQLException
	{
		// The two-byte length is read first, then that many bytes are converted with the column's
		// converter.
		return reader.readCharsUsing(buffer, offset, reader.readShort(), column.converter);
	}

	@Override
	public final void writeChars(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, char[] buffer, int offset, int len)
		throws UtilException, SQLException
	{
  	// Encoding can change the byte count, so a zero-length placeholder goes first and its position
  	// is remembered.
  	int writePosition = writer.writePosition;
		writer.writeShort(0);
		int bytesWritten = writer.writeCharsWithConverter(buffer, offset, len, paramEncoder);
		if (bytesWritten > absoluteMaxLength)
			throw valueTooLong();
		// The writer rewinds, writes the real count without a bounds check, and skips past the
		// encoded data. For 5 bytes written at position p, it ends at p + 7.
		writer.writePosition = writePosition;
		writer.writeShortNoCheck(bytesWritten);
		writer.writePosition += bytesWritten;
	}

	@Override
	public final String readString(DrdaReader reader, ColumnInfo column) throws UtilException, SQLException
	{
		// Unlike the bit-data type, no null check is made on column.converter here.
		return reader.readStringUsing(reader.readShort(), column.converter);
	}

	@Override
	public final void writeString(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, String strValue)
		throws UtilException, SQLException
	{
  	int writePosition = writer.writePosition;
		writer.writeShort(0);
		int bytesWritten = writer.writeStringWithConverter(strValue, paramEncoder);
		if (bytesWritten > absoluteMaxLength)
			throw valueTooLong();
		writer.writePosition = writePosition;
		writer.writeShortNoCheck(bytesWritten);
		writer.writePosition += bytesWritten;
	}

	@Override
	public final int readBytes(DrdaReader reader, ColumnInfo column, byte[] buffer, int offset,
		int maxlen) throws UtilException, SQLException
	{
		short length = reader.readShort();
		reader.readBytes(buffer, offset, length);
		return length;
	}

	@Override
	public final void writeBytes(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, byte[] buffer, int offset, int len)
		throws UtilException, SQLException
	{
		// The length prefix is a signed short, so more than 32767 bytes could not be described.
		if (len > absoluteMaxLength)
			throw valueTooLong();
		writer.writeShort(len);
		writer.writeBytesRange(buffer, offset, len);
	}

	@Override
	public final void writeDate(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, DrdaValue val)
		throws SQLException, UtilException
	{
		String str = val.toString();
		// Only the first ten characters of the value's text are kept. Shorter text makes substring
		// throw StringIndexOutOfBoundsException.
		str = str.substring(0, 10);
		writeString(stmt, writer, column, str);
	}

	@Override
	public final void writeTime(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, DrdaValue val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, val.toTimeString());
	}

	@Override
	public final void writeTimestamp(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, DrdaValue val)
		throws SQLException, UtilException
	{
		// The full text is sent, so the column must be long enough for it.
		String str = val.toString();
		writeString(stmt, writer, column, str);
	}

	@Override
	public final void writeBoolean(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, boolean b) 
		throws SQLException, UtilException
	{
		// "false" needs 5 characters, so shorter columns get "t" or "f". A length of 1 still fits.
		if (column.length < 5)
			writeString(stmt, writer, column, b ? "t" : "f");
		else
			writeString(stmt, writer, column, Boolean.toString(b));
	}

	@Override
	public final void writeByte(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, byte val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, Byte.toString(val));
	}

	@Override
	public final void writeShort(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, short val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, Short.toString(val));
	}

	@Override
	public final void writeInt(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, int val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, Integer.toString(val));
	}

	@Override
	public final void writeLong(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, long val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, Long.toString(val));
	}

	@Override
	public final void writeFloat(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, float val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, Float.toString(val));
	}

	@Override
	public final void writeDouble(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, double val)
		throws SQLException, UtilException
	{
		// The connection context chooses Java's double text or DoubleFormatter output.
		if(((DB2ConnectionBase)conn.baseConnection).context.usesJavaDoubleFormat())
		{
			writeString(stmt, writer, column, Double.toString(val));
		}	
		else
		{
			// If the shared array is under 32 chars, a private 32-char array takes its place.
			if (charBuffer.length < 32)
				charBuffer = new char[32];
			writeString(stmt, writer, column, DoubleFormatter.format(val, charBuffer));
		}
	}

	@Override
	public final void writeBigDecimal(DRDAStatement stmt, DrdaOutputBuffer writer, ColumnInfo column, BigDecimal val)
		throws SQLException, UtilException
	{
		writeString(stmt, writer, column, val.toString());	
	}

	@Override
	public final boolean decodeValue(DRDAStatement stmt, ColumnInfo column, DataValue source, byte[] buffer, int offset, boolean external) throws UtilException, SQLException
	{
		if (external && source != null && !source.isNull())
		{
			boolean locatorRequired = false;
			int   length = source.getLength();
			if (length == -1)
			{
				// Unknown-length character streams go as locators, but only when the connection
				// enables it and the statement is not a DrdaExecuteCommand. Otherwise the length
				// is computed with the parameter encoder.
				if (conn.charStreamsAsLocators && source.isStream() && !(stmt instanceof DrdaExecuteCommand))
					locatorRequired = true;
				else
					length = source.computeLength (paramEncoder);
			}

			if (locatorRequired || length > absoluteMaxLength)
			{
				// we need to provide an LOB here as we cant provide the length up front
				// so just use locators
				stmt.hasLocatorParameters = true;
				// This replaces the column's type, so later calls on this column use the locator
				// type. Returning true tells the caller the switch happened.
				column.columnType = stmt.session.getDataType(207);
				column.columnType.setIndicatorDefaults(column, column.columnType.maxLength, 0, 0, length);
				column.columnType.decodeValue(stmt, column, source, buffer, offset, external);
				return true;
			}
		}
		
		// nullable columns are described with the next type code
		buffer[offset] = (byte) (((DrdaLengthType ) column.columnType).typeCode + ((this.neverNullable || (!column.nullable)) ? 0 : 1));  
		
		// The maximum length follows big-endian: 32740 is 0x7FE4, written as 0x7F, then 0xE4.
		buffer[offset + 1] = (byte) ((column.columnType.maxLength >> 8) & 0xff);
		buffer[offset + 2] = (byte) (column.columnType.maxLength & 0xff);
		return false;
	}
}
