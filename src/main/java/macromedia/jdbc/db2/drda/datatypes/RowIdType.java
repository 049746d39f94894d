/*
 * Reads and writes a binary row identifier as a 2-byte length followed by that many bytes, at most
 * 255. JDBC sees the column as VARBINARY, and its values are held in a BinaryValue sized to the
 * column length.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

public class RowIdType extends DrdaDataType
{
	private static String revision = "$Revision: #1 $";
	public 	RowIdType (DrdaConnection conn)
	{
		super (conn, (short) 30, 904,
		 "ROWID", java.sql.Types.VARBINARY);
		variableLength = false;
		rank = 1;
		supportsCompare = true;
		maxLength = 255;
		precision = 40;
	}


	//-----------------------------internal methods----------------------------

	@Override
	public final void setIndicatorDefaults (ColumnInfo row, int length,
	 int deferredLength, int precision, long unused)
	{
		// Length and precision both take the passed length, and the display size doubles it, so 40
		// bytes gives 80.
		row.length = length;
		row.precision = length;
		row.scale = 0;
		row.offset = 0;
		row.displaySize = length << 1;
	}

	/**
	* create representative data object.
	*/
	@Override
	public macromedia.jdbc.db2.data.DataValue createValue (ColumnInfo info)
	{
		return new macromedia.jdbc.db2.data.BinaryValue (
		                          ((DB2ConnectionBase)types.owner).connection, info.length);
	}

    @Override
    public final int readBytes (DrdaReader reader, ColumnInfo typeInfo, byte[] bytes,
	                           int offset, int maxLength)
	                           throws UtilException, SQLException
	{
		// The length prefix read from the stream sets how many bytes are copied into bytes at
		// offset, and that same count is returned.
		short length = reader.readShort ();
		reader.readBytes (bytes, offset, length);
		return length;
	}


    @Override
    public final void writeBytes (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            byte[] bytes, int offset, int length)
	                            throws UtilException, SQLException
	{
		// maxLength is the 255 set in the constructor; longer input throws before the length
		// prefix is written, leaving the buffer untouched.
		if (length > maxLength)
			throw createTooLongError();

		buff.writeShort (length);
		buff.writeBytesRange (bytes, offset, length);
	}
}
