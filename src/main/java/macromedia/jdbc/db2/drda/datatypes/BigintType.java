/*
 * Converts between Java values and an 8-byte signed integer column carried in DRDA data streams.
 * Every read pulls the value once through reader.readLongBits and turns it into the requested Java
 * type with a plain cast, a widening or a string conversion, with no range check on the way out.
 * Writes go the other way: integral inputs widen to long, while float, double and BigDecimal
 * inputs are bounds-checked and strings parsed first, so a bad value throws before any byte
 * reaches the output buffer.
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

/**
 * Maps the 8-byte signed BIGINT column to Java; every setter funnels into writeLong so the wire
 * format is written in one place.
 */
public class BigintType extends DrdaType
{
	private static String revision = "$Revision: #1 $";
	//--------------------------constructor(s)-----------------------------------

	public 	BigintType (DrdaConnection conn)
	{
		super (conn, (short) 22, 492, "BIGINT", java.sql.Types.BIGINT);
		maxLength = 8;
		precision = 8;
	}


	//-----------------------------internal methods------------------------------

	@Override
	public final void setIndicatorDefaults (ColumnInfo row, int length,
	 int deferredLength, int precision, long unused)
	{
		// All arguments are ignored, so every BIGINT column gets the same metadata: 19 digits
		// because 9223372036854775807 has 19, and a display size of 20 to fit the sign of
		// -9223372036854775808.
		row.precision = 19;
		row.displaySize = 20;
		row.length = 8;
		row.scale = 0;
		row.offset = 0;
	}


	/**
	* create representative data object.
	*/
	@Override
	public macromedia.jdbc.db2.data.DataValue createValue (ColumnInfo info)
	{
		// Each call builds a new BigintValue bound to the connection of the owning
		// DB2ConnectionBase; the cast throws ClassCastException if types.owner is any other kind.
		return new macromedia.jdbc.db2.data.BigintValue (
		                          ((DB2ConnectionBase)types.owner).connection);
	}

    @Override
    public final boolean readBoolean (DrdaReader reader, ColumnInfo typeInfo)
	                                 throws SQLException, UtilException
    {
		// Any non-zero value counts as true, so 5 and -1 both read as true and only 0 reads as
		// false.
		return (reader.readLongBits () != 0);
	}


    @Override
    public final void writeBoolean (DRDAStatement req, DrdaOutputBuffer buff,
	                              ColumnInfo typeInfo, boolean boolValue)
	                              throws UtilException, SQLException
	{
		// true is sent as 1 and false as 0, which matches the zero test in readBoolean.
		long val = (boolValue) ? 1 : 0;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final byte readByte (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		// The cast keeps only the low 8 bits, so a stored 300 reads back as 44 and 128 as -128.
		return (byte) reader.readLongBits ();
	}


    @Override
    public final void writeByte (DRDAStatement req, DrdaOutputBuffer buff,
	                           ColumnInfo typeInfo, byte byteValue)
	                           throws UtilException, SQLException
	{
		long val = byteValue;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final short readShort (DrdaReader reader, ColumnInfo typeInfo)
	                             throws SQLException, UtilException
	{
		// Keeps the low 16 bits: a stored 70000 reads as 4464.
		return (short) reader.readLongBits ();
	}


    @Override
    public final void writeShort (DRDAStatement req, DrdaOutputBuffer buff,
	                            ColumnInfo typeInfo, short shortValue)
	                            throws UtilException, SQLException
	{
		long val = shortValue;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final int readInt (DrdaReader reader, ColumnInfo typeInfo)
	                         throws SQLException, UtilException
	{
		// Keeps the low 32 bits, so values outside the int range wrap; 4294967297 reads as 1.
		return (int) reader.readLongBits ();
	}


    @Override
    public final void writeInt (DRDAStatement req, DrdaOutputBuffer buff,
	                          ColumnInfo typeInfo, int intValue)
	                          throws UtilException, SQLException
	{
		long val = intValue;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final long readLong (DrdaReader reader, ColumnInfo typeInfo)
	                           throws UtilException, SQLException
	{
		return reader.readLongBits ();
	}


    @Override
    public final void writeLong (DRDAStatement req, DrdaOutputBuffer buff,
	                           ColumnInfo typeInfo, long longValue)
	                           throws UtilException, SQLException
	{
		buff.writeLong (longValue);
	}


    @Override
    public final float readFloat (DrdaReader reader, ColumnInfo typeInfo)
	                              throws SQLException, UtilException
	{
		// The long widens to float, which holds integers exactly only up to 2^24, so 16777217
		// reads back as 16777216.0.
		return reader.readLongBits ();
	}


    @Override
    public final void writeFloat (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            float floatValue)
	                            throws SQLException, UtilException
	{
		// check range of value
		if (floatValue < Long.MIN_VALUE || floatValue > Long.MAX_VALUE)
			throw types.errors.create(6104);

		// The cast truncates toward zero, so 3.7f is sent as 3 and -3.7f as -3.
		long val = (long) floatValue;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final double readDouble (DrdaReader reader, ColumnInfo typeInfo)
	                               throws UtilException, SQLException
	{
		// Widening to double is exact only up to 2^53; larger magnitudes round to the nearest
		// double.
		return reader.readLongBits ();
	}


    @Override
    public final void writeDouble (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             double doubleValue)
	                             throws UtilException, SQLException
	{
		// check range of value
		if (doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE)
			throw types.errors.create(6104);

		// Truncates toward zero like writeFloat: 2.9 is sent as 2.
		long val = (long) doubleValue;

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final BigDecimal readBigDecimal (DrdaReader reader, ColumnInfo typeInfo)
	                                       throws SQLException, UtilException
	{
		// Built from the long, so the result always has scale 0.
		return new BigDecimal (reader.readLongBits ());
	}


	@Override
	public final void writeBigDecimal (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                                 BigDecimal bigDecimalValue)
	                                 throws SQLException, UtilException
	{
		// check range of value
		if (bigDecimalValue.compareTo (NumericLimits.MAX_LONG) > 0 ||
		     bigDecimalValue.compareTo (NumericLimits.MIN_LONG) < 0)
			throw types.errors.create(6104);

		// longValue discards any fraction, truncating toward zero: 12.9 is sent as 12 and -12.9 as
		// -12.
		long val = bigDecimalValue.longValue ();

		writeLong (req, buff, typeInfo, val);
	}


    @Override
    public final String readString (DrdaReader reader, ColumnInfo typeInfo)
	                               throws SQLException, UtilException
	{
		return Long.toString (reader.readLongBits ());
	}


    @Override
    public final void writeString (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             String stringValue)
	                             throws SQLException, UtilException
	{
		try
		{
			// parseLong accepts only an optional sign and decimal digits, so "1.5", " 7" with a
			// space, or a number past the long range all throw NumberFormatException here.
			long longVal = Long.parseLong (stringValue);
			writeLong (req, buff, typeInfo, longVal);
		}
		catch (NumberFormatException nfe)
		{
			// The parse failure is reported through the invalid-value error of the column's
			// current type, not the 6104 error the other setters raise.
			throw typeInfo.columnType.createInvalidError ();
		}
	}
}
