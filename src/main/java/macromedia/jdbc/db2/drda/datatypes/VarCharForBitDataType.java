/*
 * Handles a VARCHAR FOR BIT DATA column, which works in one of two modes chosen at construction.
 * With no bit-data encoder the column is binary: numbers and booleans are packed into an 8-byte
 * scratch array and written as raw bytes. With an encoder, values are turned into strings and
 * encoded. Every value on the wire is a two-byte length followed by the data, capped at 32767
 * bytes. decodeValue either writes the parameter descriptor or moves the column to the locator
 * type registered as 201.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.BinaryValue;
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
import macromedia.jdbc.db2base.DoubleFormatter;

/**
 * VARCHAR FOR BIT DATA data type.
 */
public class VarCharForBitDataType extends DrdaDataType
{
	private static String revision = "$Revision: #1 $";

	private char [ ]	charBuffer = DrdaConstants.SHARED_CHAR_BUFFER;
	private byte [ ] 	byteBuffer;
  // initialize
	public VarCharForBitDataType ( DrdaConnection	connection)
	{
		super ( connection,  (short)40, 448, "VARCHAR FOR BIT DATA", Types.VARBINARY);
		isLob = false;
		// The extended limit is checked first, so it wins when the connection reports both limits.
		if (conn.usesExtendedVarcharLimit())
		maxLength = 32704;
		else if (conn.usesIntermediateVarcharLimit())
		maxLength = 32700;
		else
		maxLength = 32672;

		absoluteMaxLength = 32767;

		// The same connection decoder and encoder serve both columns and parameters, and a missing
		// encoder makes the whole type binary.
		columnDecoder = conn.bitDataDecoder;
		columnEncoder = conn.bitDataEncoder;
		paramDecoder = conn.bitDataDecoder;
		paramEncoder = conn.bitDataEncoder;
		isBinary = columnEncoder == null;

		if ( ! isBinary)
		conversionMode = 1; 

		// 8 bytes is the widest value the encode helpers below produce, for a long or a double.
		byteBuffer = new byte[8];
	}

	// compute sizes
	@Override
	public final void setIndicatorDefaults ( ColumnInfo   column, int   length, 
      int   dp,  int   rm, long plength)
  {
		// Only length is used; dp, rm and plength have no effect. maxByteLength is twice the
		// length, so a length of 50 gives 100.
		column.length = length;
		column.precision = length;
		column.scale = 0;
		column.fractionDigits = 0;
		column.maxByteLength = length << 1;
	}

	// Get a new value
	@Override
	public DataValue createValue ( ColumnInfo   column)
	{
		// The value class follows the mode: binary values without an encoder, string values with
		// one.
		if ( columnEncoder == null)
		return new BinaryValue ( ((DB2ConnectionBase) conn.baseConnection).context,  column.length);
		else
		return new StringValue ( ((DB2ConnectionBase) conn.baseConnection).context,  column.length);
	}

	@Override
	public final boolean readBoolean ( DrdaReader  reader,  ColumnInfo column)
      throws SQLException, UtilException
  {
		short length = reader.readShort();
		byte [ ] 	actBuffer;
		int 	   actOffset;

		// use the reader's buffer directly when the whole value is already there
		if ( reader.getAvailable() >=  length)
		{
		actBuffer = reader.getBuffer();
		actOffset = reader.getPosition();
		reader.skip( length);
		}
		else
		{
		// The scratch array grows to fit and stays grown, so it may later be larger than 8 bytes.
		if ( byteBuffer.length < length)
		byteBuffer = new byte[length];
		actBuffer = byteBuffer;
		reader.readBytes ( actBuffer, 0,  length);
		actOffset = 0;
		}

		// True as soon as a nonzero byte is found. A zero-length value, or one that is all zeros,
		// is false.
		for ( int i = 0; i <  length; i++)
		{
			if ( actBuffer[actOffset + i] != 0)
			return true;
		}
		return false;
	}

	// read the value or length of data following
	@Override
	public final int 	readBytes ( DrdaReader   reader,  ColumnInfo   column, 
      byte [    ]   buffer,  int   offset, int   maxlen )
      throws  UtilException, SQLException
  {
		// maxlen is not consulted, so buffer must hold length bytes from offset.
		short length = reader.readShort();

		reader.readBytes ( buffer,  offset,  length);
		return length;
	}

	// write the value or length of the data following
	@Override
	public final void writeBytes ( DRDAStatement	stmt,  DrdaOutputBuffer   writer, 
      ColumnInfo   column, byte []    buffer, 
      int   offset, int   len )
      throws  UtilException, SQLException
  {
		if (len > absoluteMaxLength)
			throw valueTooLong();
		writer.writeShort(len);
		writer.writeBytesRange(buffer, offset, len);
	}

	@Override
	public final int readChars ( DrdaReader   reader,  ColumnInfo   column, 
      char [    ]   buffer,  int   offset, int   maxlen )
      throws  UtilException, SQLException
  {
		// The chars are converted with the column's converter, and the return value is what
		// readCharsUsing reports.
		short length = reader.readShort();
		return reader.readCharsUsing ( buffer,  offset, 
		length,  column.converter);
	}

	@Override
	public final void writeChars ( DRDAStatement	stmt,  DrdaOutputBuffer   writer, 
      ColumnInfo   column, char []    buffer, 
      int offset, int len )throws  UtilException, SQLException
  {
  	// The byte count is not known until the chars are encoded, so a zero length is written as a
  	// placeholder and its position is remembered.
  	int writePosition = writer.writePosition;
		writer.writeShort(0);
		int bytesWritten = writer.writeCharsWithConverter(buffer, offset, len, paramEncoder);
		if (bytesWritten > absoluteMaxLength)
			throw valueTooLong();
		// The writer rewinds, overwrites the placeholder with the real count, and then moves
		// forward past the encoded bytes. For 3 encoded bytes written at position p, it ends at p
		// + 5.
		writer.writePosition = writePosition;
		writer.writeShortNoCheck(bytesWritten);
		writer.writePosition += bytesWritten;
	}

	@Override
	public final String readString( DrdaReader   reader,  ColumnInfo   column)
      throws SQLException,  UtilException
  {
		// Binary mode has no converter, so text cannot be read from it.
		if (column.converter == null)
			throw unsupportedConversion();
		short length = reader.readShort();
		return reader.readStringUsing ( length,  column.converter);
	}

	@Override
	public final void writeString ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, String strValue)throws SQLException,  UtilException
  {
		// Same placeholder-and-patch scheme as writeChars, but only when there is an encoder; in
		// binary mode a string raises the unsupported-conversion error.
		if (paramEncoder == null)
			throw unsupportedConversion();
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
	public final void writeBoolean ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, boolean 	b)
      throws SQLException,  UtilException
  {
		int len;

		// In binary mode the boolean is packed into byteBuffer and sent through writeBytes with
		// the length the encoder returns.
		if (paramEncoder == null)
		{
			len = encodeBoolean(b, byteBuffer, 0, 1 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			// "false" needs 5 characters, so a column shorter than that gets "t" or "f". For
			// example, a length of 4 gets "t".
			if (column.length < 5)
			writeString ( stmt,  writer, column, b ? "t":"f");
			else 
			writeString ( stmt,  writer, column, Boolean.toString(b));
		}
	}

	@Override
	public final void writeByte ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo  column, byte   val)
      throws SQLException,  UtilException
  {
		// byte, short, int, long, float and double all follow one pattern: packed bytes in binary
		// mode, and the decimal string form otherwise.
		if (paramEncoder == null)
		{
			int len = encodeByte( val, byteBuffer, 0, 1 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			writeString ( stmt,  writer, column, Byte.toString ( val));
		}
	}

	@Override
	public final void writeShort ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, short	val)
      throws SQLException,  UtilException
  {
		if (paramEncoder == null)
		{
			int len = encodeShort( val, byteBuffer, 0, 2 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			writeString ( stmt,  writer, column, Short.toString ( val));
		}
	}

	@Override
	public final void writeInt ( DRDAStatement	stmt,  DrdaOutputBuffer   writer, 
      ColumnInfo column,  int   val)
      throws SQLException,  UtilException
  {
		if (paramEncoder == null)
		{
			int len = encodeInt( val, byteBuffer, 0, 4 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			writeString ( stmt,  writer, column, Integer.toString ( val));
		}
	}

	@Override
	public final void writeLong ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, long val)throws SQLException,  UtilException
  {
		if (paramEncoder == null)
		{    
			int len = encodeLong( val, byteBuffer, 0, 8 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			writeString ( stmt,  writer, column, Long.toString ( val));
		}
	}

	@Override
	public final void writeFloat (DRDAStatement stmt,  DrdaOutputBuffer  writer, 
      ColumnInfo column, float	val)
      throws SQLException,  UtilException
  {
		if ( paramEncoder == null)
		{
			int len = encodeFloat( val, byteBuffer, 0, 4 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else
		{
			writeString ( stmt,  writer, column, Float.toString ( val));
		}
	}

	@Override
	public final void writeDouble ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column,  double   val)
      throws SQLException,  UtilException
  {
		if ( paramEncoder == null)
		{
			int len = encodeDouble( val, byteBuffer, 0, 8 );
			writeBytes ( stmt,  writer, column, byteBuffer, 0, len);
		}
		else if ( ( (DB2ConnectionBase)conn.baseConnection).context.usesJavaDoubleFormat())
		{
			writeString ( stmt,  writer, column, Double.toString ( val));
		}   
		else
		{
			// DoubleFormatter writes into charBuffer, which starts as a shared array. If that
			// array is under 32 chars, a private one of 32 takes its place.
			if ( charBuffer.length < 32)
			charBuffer = new char[32];
			writeString ( stmt,  writer, column, DoubleFormatter.format ( val,  charBuffer));
		}
	}

	@Override
	public final void writeBigDecimal ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, BigDecimal val)throws SQLException,  UtilException
  {
		// There is no binary branch here, so in binary mode this reaches writeString's
		// unsupported-conversion error.
		writeString ( stmt,  writer, column, val.toString());	
	}

	@Override
	public boolean decodeValue ( DRDAStatement	stmt,  ColumnInfo   column, 
      DataValue   source,  byte [    ] 	buffer, 
      int   offset, boolean   external)
      throws  UtilException,  SQLException
  {
		if ( external && source != null && ! source.isNull())
		{
			boolean locatorRequired = false;
			int   length = source.getLength();
			if ( length == -1)
			{
				// The length is computed with paramEncoder, so in string mode it counts encoded
				// bytes rather than characters.
				if ( conn.binaryStreamsAsLocators && source.isStream() && ! (stmt instanceof DrdaExecuteCommand))
				locatorRequired = true;
				else
				length = source.computeLength (paramEncoder);
			}

			if ( locatorRequired || length > absoluteMaxLength)
			{
				// we need to provide an LOB here as we cant provide the length up front
				// so just use locators
				stmt.hasLocatorParameters = true;
				// This replaces the column's type for all later work on this column.
				column.columnType = stmt.session.getDataType(201);
				column.columnType.setIndicatorDefaults ( column,  column.columnType.maxLength, 0, 0, length);
				column.columnType.decodeValue ( stmt,  column, source, buffer,  offset,  external);
				return true;
			}
		}

		// nullable columns are described with the next type code
		buffer[offset] = (byte)(column.columnType.typeCode + ( ( ! neverNullable && column.nullable) ?
			1:0) );

		// The maximum length is written big-endian: 32672 is 0x7FA0, written as 0x7F, then 0xA0.
		buffer[offset + 1] = (byte)((column.columnType.maxLength >> 8) & 0xff);
		buffer[offset + 2] = (byte)(column.columnType.maxLength & 0xff);

		return false;
	}
}
