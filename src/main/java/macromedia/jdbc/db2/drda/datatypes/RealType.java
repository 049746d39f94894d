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
import macromedia.jdbc.db2.drda.DrdaReplyProcessor;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * Maps the 4-byte single-precision REAL column to Java; integer getters read the float and
 * truncate it, and all setters funnel into setFloat.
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
	public final void setColumnInfo (ColumnInfo row, int length,
	 int deferredLength, int precision, long unused)
	{
		// Seven significant decimal digits is what a 4-byte float holds; display size leaves room
		// for sign, point and exponent.
		row.precision = 7;
		row.displaySize = 13;
		row.length = 4;
		row.scale = 0;
		row.offset = 0;
	}

	@Override
	public DrdaLengthType resolveType (boolean dyn, int length, int scale)
	{
		// A REAL described with length 8 is really a double-precision value, so it is resolved to
		// the type kept under key 10.
		if (length == 8)
			return types.getLengthType (10);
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
    public final boolean getBoolean (DrdaReader reader, ColumnInfo typeInfo)
	                                 throws SQLException, UtilException
    {
		// Compares the float to zero, so 0.4f reads as true and -0.0f reads as false.
		return (getFloat (reader, typeInfo) != 0);
	}


    @Override
    public final void setBoolean (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                              boolean boolValue)
	                              throws UtilException, SQLException
	{
		float val = (boolValue) ? 1 : 0;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final byte getByte (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		// Truncates toward zero, then keeps only the low 8 bits with no range check.
		return (byte) getFloat (reader, typeInfo);
	}


    @Override
    public final void setByte (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           byte byteValue)
	                           throws UtilException, SQLException
	{
		float val = byteValue;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final short getShort (DrdaReader reader, ColumnInfo typeInfo)
	                             throws SQLException, UtilException
	{
		return (short) getFloat (reader, typeInfo);
	}


    @Override
    public final void setShort (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            short shortValue)
	                            throws UtilException, SQLException
	{
		float val = shortValue;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final int getInt (DrdaReader reader, ColumnInfo typeInfo)
	                         throws SQLException, UtilException
	{
		// Java clamps out-of-range floats to Integer.MIN_VALUE or MAX_VALUE, and NaN becomes 0.
		return (int) getFloat (reader, typeInfo);
	}


    @Override
    public final void setInt (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                          int intValue)
	                          throws UtilException, SQLException
	{
		// Ints above 2^24 lose precision when widened to float, so 16777217 is sent as 16777216.
		float val = intValue;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final long getLong (DrdaReader reader, ColumnInfo typeInfo)
	                           throws SQLException, UtilException
	{
		return (long) getFloat (reader, typeInfo);
	}


    @Override
    public final void setLong (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                           long longValue)
	                           throws UtilException, SQLException
	{
		// Longs above 2^24 lose precision when widened to float.
		float val = longValue;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final float getFloat (DrdaReader reader, ColumnInfo typeInfo)
	                              throws UtilException, SQLException
	{
		// On a big-endian server the 4 bytes are read raw, swapped, and reinterpreted as a float;
		// otherwise the reader decodes them directly.
		if (types.isBigEndian())
			return  Float.intBitsToFloat (
			                DrdaConstants.swapBytes (reader.readIntBits ()));
		else
			return  reader.readFloat ();
	}


    @Override
    public final void setFloat (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                            float floatValue)
	                            throws UtilException, SQLException
	{
		buff.writeFloat (floatValue);
	}


    @Override
    public final double getDouble (DrdaReader reader, ColumnInfo typeInfo)
	                               throws UtilException, SQLException
	{
		return getFloat (reader, typeInfo);
	}


    @Override
    public final void setDouble (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             double doubleValue)
	                             throws UtilException, SQLException
	{
		// Narrowing rounds to the nearest float and gives infinity beyond float range, with no
		// range error.
		float val = (float)doubleValue;

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final BigDecimal getBigDecimal (DrdaReader reader, ColumnInfo typeInfo)
	                                       throws SQLException, UtilException
	{
		// The BigDecimal holds the exact binary value of the float, so 0.1f gives a long
		// expansion, not 0.1.
		return new BigDecimal (getFloat (reader, typeInfo));
	}


    @Override
    public final void setBigDecimal (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                                 BigDecimal bigDecimalValue)
	                                 throws SQLException, UtilException
	{
		// Values outside the float limits are rejected before conversion rather than becoming
		// infinity.
		if (bigDecimalValue.compareTo (NumericLimits.MAX_FLOAT) > 0 ||
		     bigDecimalValue.compareTo (NumericLimits.MIN_FLOAT) < 0)
			throw types.errors.create(6104);

		float val = bigDecimalValue.floatValue ();

		setFloat (req, buff, typeInfo, val);
	}


    @Override
    public final String getString (DrdaReader reader, ColumnInfo typeInfo)
	                               throws SQLException, UtilException
	{
		return Float.toString (getFloat (reader, typeInfo));
	}


    @Override
    public final void setString (DRDAStatement req, DrdaOutputBuffer buff, ColumnInfo typeInfo,
	                             String stringValue)
	                             throws SQLException, UtilException
	{
		try
		{
			// Accepts anything Float.parseFloat does, including "NaN", "Infinity" and exponent
			// forms such as "1e3".
			float val = Float.parseFloat (stringValue);
			setFloat (req, buff, typeInfo, val);
		}
		catch (NumberFormatException nfe)
		{
			throw typeInfo.drdaType.createError ();
		}
	}


	/**
	* When streaming while parameters are not being sent, the column is
	* re-typed as an 8-byte value and written by that type.
	*/
	@Override
	public final boolean writeLob(DRDAStatement req,
	                                ColumnInfo typeInfo,
              						macromedia.jdbc.db2.data.DataValue val,
              						byte[] buf, int len,
              						boolean lobstream) throws UtilException, SQLException
	{
		// Only when streaming while parameters are not being sent is the column re-typed as an
		// 8-byte value.
		if (lobstream && ! ((DrdaReplyProcessor)req).sendParams)
		{
			// The ColumnInfo is changed in place, so later reads and writes of this column use the
			// new type, not REAL.
			typeInfo.drdaType = ((DrdaReplyProcessor)req).session.getDataType (11);
			// The new type's column info must be set before writing so the value is sent with
			// length 8.
			typeInfo.drdaType.setColumnInfo (typeInfo, 8, 0,
			 0, 0L);

			typeInfo.drdaType.writeLob (req, typeInfo, val,
							buf, len, lobstream);
			return true;
		}
		else
			return super.writeLob (req,
		                               typeInfo, val,
		                                buf, len, lobstream);

	}
}
