/*
 * Converts between Java values and a 4-byte single-precision floating-point column in DRDA data
 * streams. Reads take the float once through reader.readFloat and then cast or widen it, so
 * integer getters truncate any fraction toward zero; writes turn every input into a float and pass
 * it through writeFloat to buff.writeFloat. Only BigDecimal input is bounds-checked, and strings
 * are parsed before writing. resolveType hands 8-byte columns to another registered type, and
 * decodeValue re-types the column in place for a streamed value that arrives while parameters are
 * not being sent.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.NumericLimits;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * Maps the 4-byte single-precision REAL column to Java; integer getters read the float and
 * truncate it, and all setters funnel into writeFloat.
 */
public class RealType extends DrdaType
{
	private static String revision = "$Revision: #2 $";

	//--------------------------constructor(s)---------------------------------

	public RealType (DrdaConnection conn)
	{
		super (conn, (short) 12,
			   480, "REAL",
			   java.sql.Types.REAL);
		maxLength = 4;
		precision = 4;
	}


	//-----------------------------internal methods----------------------------

	@Override
	public final void setIndicatorDefaults (ColumnInfo row, int length,
	 int deferredLength, int precision, long unused)
	{
		// The arguments are ignored, so every REAL column reports the same precision, display size
		// and 4-byte length.
		row.precision = 7;
		row.displaySize = 13;
		row.length = 4;
		row.scale = 0;
		row.offset = 0;
	}

	@Override
	public DrdaLengthType resolveType (boolean dyn, int length, int scale)
	{
		// An 8-byte length hands the column to the type the shared table returns for 10; any other
		// length, 4 included, keeps this REAL type.
		if (length == 8)
			return types.getDataType (10);
		else
		return this;
	}

	/**
	* create representative data object.
	*/
	@Override
	public macromedia.jdbc.db2.data.DataValue createValue (ColumnInfo info)
	{
		return new macromedia.jdbc.db2.data.RealValue (
		                          ((DB2ConnectionBase)types.owner).connection);
	}


    @Override
    public final boolean readBoolean (DrdaReader reader, ColumnInfo typeInfo)
	                                 throws SQLException, UtilException
    {
		// The float is compared with 0, so 0.5 reads as true, while negative zero compares equal
		// to 0 and reads as false.
		return (readFloat (reader, typeInfo) != 0);
	}


    @Override
    public final void writeBoolean (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                              boolean boolValue)
	                              throws UtilException, SQLException
	{
		float val = (boolValue) ? 1 : 0;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final byte readByte (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		// The float is first cast to int, truncating toward zero, and then only the low 8 bits are
		// kept: 2.9 reads as 2 and 300.0 as 44.
		return (byte) readFloat (reader, typeInfo);
	}


    @Override
    public final void writeByte (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           byte byteValue)
	                           throws UtilException, SQLException
	{
		float val = byteValue;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final short readShort (DrdaReader reader, ColumnInfo typeInfo)
	                             throws SQLException, UtilException
	{
		return (short) readFloat (reader, typeInfo);
	}


    @Override
    public final void writeShort (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            short shortValue)
	                            throws UtilException, SQLException
	{
		float val = shortValue;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final int readInt (DrdaReader reader, ColumnInfo typeInfo)
	                         throws SQLException, UtilException
	{
		// Truncates toward zero and clamps outside the int range, so 3.0E9 reads as 2147483647.
		return (int) readFloat (reader, typeInfo);
	}


    @Override
    public final void writeInt (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                          int intValue)
	                          throws UtilException, SQLException
	{
		// int to float rounds past 2^24: 16777217 is sent as 16777216.
		float val = intValue;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final long readLong (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		return (long) readFloat (reader, typeInfo);
	}


    @Override
    public final void writeLong (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           long longValue)
	                           throws UtilException, SQLException
	{
		// long to float keeps about 24 bits of precision, so 123456789 is sent as 123456792.
		float val = longValue;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final float readFloat (DrdaReader reader, ColumnInfo typeInfo)
	                              throws UtilException, SQLException
	{
		// The reader decodes the 4 bytes in the server's byte order.
		return  reader.readFloat ();
	}


    @Override
    public final void writeFloat (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            float floatValue)
	                            throws UtilException, SQLException
	{
		buff.writeFloat (floatValue);
	}


    @Override
    public final double readDouble (DrdaReader reader, ColumnInfo typeInfo)
	                               throws UtilException, SQLException
	{
		// The widening is exact but shows the float's binary value: a stored 0.1 reads as
		// 0.10000000149011612.
		return readFloat (reader, typeInfo);
	}


    @Override
    public final void writeDouble (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             double doubleValue)
	                             throws UtilException, SQLException
	{
		float val = (float)doubleValue;

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final BigDecimal readBigDecimal (DrdaReader reader, ColumnInfo typeInfo)
	                                       throws SQLException, UtilException
	{
		// The float widens to double, and BigDecimal(double) keeps the full binary expansion, so
		// 0.1 becomes 0.100000001490116119384765625 rather than 0.1.
		return new BigDecimal (readFloat (reader, typeInfo));
	}


    @Override
    public final void writeBigDecimal (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                                 BigDecimal bigDecimalValue)
	                                 throws SQLException, UtilException
	{
		if (bigDecimalValue.compareTo (NumericLimits.MAX_FLOAT) > 0 ||
		     bigDecimalValue.compareTo (NumericLimits.MIN_FLOAT) < 0)
			throw types.errors.create(6104);

		float val = bigDecimalValue.floatValue ();

		writeFloat (req, buff, typeInfo, val);
	}


    @Override
    public final String readString (DrdaReader reader, ColumnInfo typeInfo)
	                               throws SQLException, UtilException
	{
		// Float.toString switches to E notation below 10^-3 or from 10^7 up, giving 1.0E7 rather
		// than 10000000.0.
		return Float.toString (readFloat (reader, typeInfo));
	}


    @Override
    public final void writeString (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             String stringValue)
	                             throws SQLException, UtilException
	{
		try
		{
			// parseFloat trims surrounding whitespace and also accepts forms such as "NaN",
			// "Infinity", "1e3" and a trailing f or d; any other text throws
			// NumberFormatException.
			float val = Float.parseFloat (stringValue);
			writeFloat (req, buff, typeInfo, val);
		}
		catch (NumberFormatException nfe)
		{
			throw typeInfo.columnType.createInvalidError ();
		}
	}


	/**
	* When streaming while parameters are not being sent, the column is
	* re-typed as an 8-byte value and written by that type.
	*/
	@Override
	public final boolean decodeValue(DRDAStatement req,
	                                ColumnInfo typeInfo,
              						macromedia.jdbc.db2.data.DataValue val,
              						byte[] buf, int len,
              						boolean lobstream) throws UtilException, SQLException
	{
		// Only a streamed value with sendParams false is diverted here; every other value goes
		// through the inherited decoding.
		if (lobstream && ! req.sendParams)
		{
			// This overwrites columnType on the shared ColumnInfo, so later reads and writes
			// through typeInfo use the new type instead of REAL.
			typeInfo.columnType = req.session.getDataType (11);
			// Resets length, precision and scale for the new type, with 8 as the length, before it
			// decodes the bytes.
			typeInfo.columnType.setIndicatorDefaults (typeInfo, 8, 0,
			 0, 0L);

			typeInfo.columnType.decodeValue (req, typeInfo, val,
							buf, len, lobstream);
			// Returns true after the delegated decode, whatever that call returned.
			return true;
		}
		else
			return super.decodeValue (req,
		                               typeInfo, val,
		                                buf, len, lobstream);

	}
}
