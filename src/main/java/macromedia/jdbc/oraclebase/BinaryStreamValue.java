package macromedia.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;

import macromedia.oracleutil.ByteStore;

/** A binary value of any length, held in a ByteStore. */
public abstract class BinaryStreamValue extends BaseValue
{
	public BaseConnection connection;
	public ByteStore byteStore;
	public boolean hasConvertedValue;
	public Object convertedValue;

	public BinaryStreamValue(BaseConnection connection, int sqlType)
	{
		this.connection = connection;
		this.sqlType = sqlType;
	}

	/** Whether the number of bytes is known before the value is read. */
	public boolean isBinaryLengthKnown()
	{
		return true;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		return copy();
	}

	public abstract void write(OutputBuffer buffer) throws SQLException;

	public abstract void read(InputBuffer buffer) throws SQLException;

	@Override
	public byte[] getBinaryBytes(int maxLength, BaseConnection connection, RequestContext exceptions, boolean copy)
	{
		if (isNull)
			return null;
		byte[] b = byteStore.toByteArray();
		// The bytes are copied only when cut: 10 bytes with maxLength 4 give the first 4.
		// Otherwise the array from toByteArray is returned.
		return maxLength >= 0 && maxLength < b.length ? Arrays.copyOf(b, maxLength) : b;
	}

	/** As the server shows binary values: two hex digits a byte. */
	@Override
	public String getString(int maxLength, RequestContext context)
	{
		if (isNull)
			return null;
		// The cut counts hex digits, not bytes: maxLength 5 gives two whole bytes and half of the
		// third.
		String hex = HexFormat.of().withUpperCase().formatHex(byteStore.toByteArray());
		return maxLength >= 0 && maxLength < hex.length() ? hex.substring(0, maxLength) : hex;
	}

	public InputStream getBinaryStream()
	{
		// Each call gives a new stream over the bytes from their start.
		return isNull ? null : new ByteArrayInputStream(byteStore.toByteArray());
	}
}
