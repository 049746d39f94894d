/*
 * Converts between Java values and a 2-byte signed integer column in DRDA data streams. Reads
 * fetch the value once with reader.readShortValue and then widen it, or cast it down to byte;
 * writes narrow every input to short and send it through writeShort to buff.writeShort. Inputs
 * wider than short (int, long, float, double and BigDecimal) are checked against the short range
 * first and fail with the 6104 error before anything is written, while strings are parsed directly
 * as shorts.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.NumericLimits;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

public class SmallintType extends DrdaType
{
	private static String revision = "$Revision: #1 $";
	//--------------------------constructor(s)---------------------------------

	public 	SmallintType (DrdaConnection conn)
	{
		super (conn, (short) 4, 500,
		 "SMALLINT", java.sql.Types.SMALLINT);
		maxLength = 2;
		precision = 2;
	}


	//-----------------------------internal methods----------------------------

	@Override
	public final void setIndicatorDefaults (ColumnInfo row, int length,
	 int deferredLength, int precision, long unused)
	{
		// The arguments are ignored: the precision is 5 because 32767 has five digits, and the
		// display size of 6 fits the sign of -32768.
		row.precision = 5;
		row.displaySize = 6;
		row.length = 2;
		row.scale = 0;
		row.offset = 0;
	}

	/**
	* create representative data object.
	*/
	@Override
	public macromedia.jdbc.db2.data.DataValue createValue (ColumnInfo info)
	{
		// Each call makes a new SmallintValue tied to the connection of the owning
		// DB2ConnectionBase.
		return new macromedia.jdbc.db2.data.SmallintValue (
		                          ((DB2ConnectionBase)types.owner).connection);
	}


    @Override
    public final boolean readBoolean (DrdaReader reader, ColumnInfo typeInfo)
	                                 throws SQLException, UtilException
    {
		// Any non-zero value is true, so -3 reads as true.
		return (reader.readShortValue () != 0);
	}


    @Override
    public final void writeBoolean (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                              boolean boolValue)
	                              throws UtilException, SQLException
	{
		short val = (boolValue) ? (short) 1 : (short) 0;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final byte readByte (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		// The cast keeps the low 8 bits, so a stored 200 reads as -56.
		return (byte) reader.readShortValue ();
	}


    @Override
    public final void writeByte (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           byte byteValue)
	                           throws UtilException, SQLException
	{
		// Every byte fits in a short, so no range check is needed before writing.
		short val = (short) byteValue;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final short readShort (DrdaReader reader, ColumnInfo typeInfo)
	                             throws UtilException, SQLException
	{
		return reader.readShortValue ();
	}


    @Override
    public final void writeShort (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            short shortValue)
	                            throws UtilException, SQLException
	{
		buff.writeShort (shortValue);
	}


    @Override
    public final int readInt (DrdaReader reader, ColumnInfo typeInfo)
	                         throws UtilException, SQLException
	{
		return (int) reader.readShortValue ();
	}


    @Override
    public final void writeInt (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                          int intValue)
	                          throws UtilException, SQLException
	{
		// The bounds are inclusive: 32767 and -32768 pass, while 32768 and -32769 throw.
		if (intValue < Short.MIN_VALUE || intValue > Short.MAX_VALUE)
			throw types.errors.create(6104);

		short val = (short)intValue;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final long readLong (DrdaReader reader, ColumnInfo typeInfo)
	                           throws UtilException, SQLException
	{
		return (long) reader.readShortValue();
	}


    @Override
    public final void writeLong (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           long longValue)
	                           throws UtilException, SQLException
	{
		// Checked on the long itself, before the cast can wrap, so 65537 throws instead of being
		// sent as 1.
		if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE)
			throw types.errors.create(6104);

		short val = (short)longValue;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final float readFloat (DrdaReader reader, ColumnInfo typeInfo)
	                              throws SQLException, UtilException
	{
		// Every short is exact as a float, so this widening never rounds.
		return (float) reader.readShortValue ();
	}


    @Override
    public final void writeFloat (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            float floatValue)
	                            throws SQLException, UtilException
	{
		// check range of value
		if (floatValue < Short.MIN_VALUE || floatValue > Short.MAX_VALUE)
			throw types.errors.create(6104);

		// The check compares the unrounded value, so 32767.5 is rejected even though it would
		// truncate to 32767; values inside the range truncate toward zero, so -2.9 is sent as -2.
		short val = (short) floatValue;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final double readDouble (DrdaReader reader, ColumnInfo typeInfo)
	                               throws UtilException, SQLException
	{
		return reader.readShortValue ();
	}


    @Override
    public final void writeDouble (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             double doubleValue)
	                             throws UtilException, SQLException
	{
		// check range of value
		if (doubleValue < Short.MIN_VALUE || doubleValue > Short.MAX_VALUE)
			throw types.errors.create(6104);

		// Truncates toward zero like writeFloat, so 99.9 is sent as 99.
		short val = (short) doubleValue;

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final BigDecimal readBigDecimal (DrdaReader reader, ColumnInfo typeInfo)
	                                       throws SQLException, UtilException
	{
		return new BigDecimal (reader.readShortValue ());
	}


	@Override
	public final void writeBigDecimal (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                                 BigDecimal bigDecimalValue)
	                                 throws SQLException, UtilException
	{
		// check range of value
		if (bigDecimalValue.compareTo (NumericLimits.MAX_SHORT) > 0 ||
		     bigDecimalValue.compareTo (NumericLimits.MIN_SHORT) < 0)
			throw types.errors.create(6104);

		// shortValue drops any fraction, truncating toward zero, so 99.9 is sent as 99.
		short val = bigDecimalValue.shortValue ();

		writeShort (req, buff, typeInfo, val);
	}


    @Override
    public final String readString (DrdaReader reader, ColumnInfo typeInfo)
	                               throws SQLException, UtilException
	{
		return Short.toString (reader.readShortValue ());
	}


    @Override
    public final void writeString (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             String stringValue)
	                             throws SQLException, UtilException
	{
		try
		{
			// parseShort takes only an optional sign and digits within the short range, so "40000"
			// and "1.5" both fail here and are reported as the column type's invalid-value error,
			// not the 6104 error.
			short val = Short.parseShort (stringValue);
			writeShort (req, buff, typeInfo, val);
		}
		catch (NumberFormatException nfe)
		{
			throw typeInfo.columnType.createInvalidError ();
		}
	}
}
