/*
 * Describes a variable-length binary column. It sizes column metadata, creates binary values, and
 * reads and writes each value as a two-byte length followed by that many raw bytes. When a
 * parameter is bound, decodeValue writes a three-byte descriptor, or hands the column to the type
 * registered as 201 if the value is too long or its stream length is unknown.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.BinaryValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * VARBINARY data type.
 */
public class VarBinaryType extends DrdaDataType
{
	private static String revision = "$Revision: #1 $";

	/**
	 * Shared scratch buffer; readBoolean replaces it with a private, larger array when a value does
	 * not fit.
	 */
	private byte [] buffer = DrdaConstants.SHARED_BYTE_BUFFER;

	public VarBinaryType ( DrdaConnection	connection)
	{
		super ( connection,  (short)0xc2, 908, "VARBINARY", Types.VARBINARY);
		isLob = false;
		isBinary = true;
		// maxLength is what decodeValue advertises in the descriptor. absoluteMaxLength, the
		// largest positive short, is the hard cap checked on writes and the point at which a
		// parameter switches to a locator.
		maxLength = 32704;
		absoluteMaxLength = 32767;
	}

	@Override
	public final void setIndicatorDefaults ( ColumnInfo   column, int   length, 
      int   dp, int   rm, long   plength)
  {
		// Only length is used; dp, rm and plength have no effect. maxByteLength is twice the
		// length, so a length of 100 gives 200.
		column.length = length;
		column.precision = length;
		column.scale = 0;
		column.fractionDigits = 0;
		column.maxByteLength = length << 1;
	}

	@Override
	public DataValue createValue ( ColumnInfo   column)
	{
		return new BinaryValue ( ((DB2ConnectionBase) conn.baseConnection).context,  column.length);
	}

	@Override
	public final int 	readBytes ( DrdaReader   reader,  ColumnInfo   column, 
      byte [    ]   buffer,  int   offset, int   maxlen )
      throws  UtilException,  SQLException
  {
		// maxlen is not consulted and the whole value is copied, so buffer must have room for
		// length bytes from offset.
		short length = reader.readShort();
		reader.readBytes ( buffer,  offset,  length);
		return length;
	}

	@Override
	public final void writeBytes ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, byte []    buffer, 
      int offset, int len ) throws UtilException,  SQLException
  {
		// The length prefix is a signed short, so a value longer than 32767 bytes could not be
		// described.
		if ( len > absoluteMaxLength)
			throw valueTooLong(); 
		
		writer.writeShort(len);
		writer.writeBytesRange(buffer, offset, len);
	}

	@Override
	public final boolean readBoolean ( DrdaReader  reader,  ColumnInfo column)
      throws SQLException,  UtilException
  {
		short length = reader.readShort();

		// The array is replaced only when it is too small, and the larger one is kept for later
		// reads.
		if ( buffer.length <  length)
		buffer = new byte[length];
		reader.readBytes ( buffer, 0,  length);

		// Any nonzero byte means true: 00 00 01 reads as true, and all zeros or a zero-length
		// value read as false.
		for ( int i = 0; i <  length; i++)
		{
			if ( buffer[i] != 0)
			return true;
		}
		return false;
	}

	@Override
	public final void writeBoolean ( DRDAStatement	stmt, DrdaOutputBuffer   writer, 
      ColumnInfo column, boolean 	b)
      throws SQLException,  UtilException
  {
		// A boolean always goes out as a one-byte value: length 1, then 1 for true or 0 for false.
		writer.writeShort(1);
		writer.writeByte ( b ? 1:0);
	}

	@Override
	public final boolean decodeValue ( DRDAStatement	stmt,  ColumnInfo   column, 
      DataValue   source,  byte [    ] 	buffer, 
      int   offset, boolean   external )
      throws  UtilException,  SQLException
  {
		if ( external && source != null && ! source.isNull())
		{
			boolean locatorRequired = false;
			int   length = source.getLength();
			// -1 means the source cannot report its length. A stream may then be sent as a
			// locator, except for a DrdaExecuteCommand; otherwise the length is computed from the
			// data.
			if ( length == -1)
			{
				if ( conn.binaryStreamsAsLocators && source.isStream() && ! (stmt instanceof DrdaExecuteCommand))
				locatorRequired = true;
				else
				length = source.computeLength ( null);
			}

			if ( locatorRequired || length > absoluteMaxLength)
			{
				// we need to provide an LOB here as we cant provide the length up front
				// so just use locators
				stmt.hasLocatorParameters = true;
				// This replaces the column's type, so later work on this column goes through the
				// locator type. The true return tells the caller the switch happened.
				column.columnType = stmt.session.getDataType(201);
				column.columnType.setIndicatorDefaults ( column,  column.columnType.maxLength, 0, 0, length);
				column.columnType.decodeValue ( stmt,  column, source, buffer,  offset,  external);
				return true;
			}
		}

		// nullable columns are described with the next type code
		buffer[offset] = (byte)(column.columnType.typeCode + ( ( ! neverNullable && column.nullable) ?
			1:0) );

		// The maximum length follows big-endian: 32704 is 0x7FC0 and is written as 0x7F, then
		// 0xC0.
		buffer[offset + 1] = (byte)((column.columnType.maxLength >> 8) & 0xff);
		buffer[offset + 2] = (byte)(column.columnType.maxLength & 0xff);

		return false;
	}
}
