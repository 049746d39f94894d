package macromedia.jdbc.oracle;

/**
 * BINARY_FLOAT and BINARY_DOUBLE values as the server holds them: the IEEE bits, big-endian, with
 * the sign bit set for positive numbers and all bits inverted for negative ones (so that the bytes
 * sort as the numbers do).
 */
public final class OracleDataEncoder
{
	private OracleDataEncoder()
	{
	}

	/** Writes the 4 bytes of {@code f} at {@code offset}; returns 4. */
	public static int encode(float f, byte[] b, int offset)
	{
		return put(Float.floatToIntBits(f), 4, b, offset);
	}

	/** Writes the 8 bytes of {@code d} at {@code offset}; returns 8. */
	public static int encode(double d, byte[] b, int offset)
	{
		return put(Double.doubleToLongBits(d), 8, b, offset);
	}

	private static int put(long bits, int length, byte[] b, int offset)
	{
		long sign = 1L << (length * 8 - 1);
		bits = (bits & sign) == 0 ? bits | sign : ~bits;
		for (int i = length - 1; i >= 0; i--, bits >>= 8)
			b[offset + i] = (byte)bits;
		return length;
	}

	/** The number of the {@code length} (4 or 8) bytes at {@code offset}. */
	static long decode(byte[] b, int offset, int length)
	{
		long bits = 0;
		for (int i = 0; i < length; i++)
			bits = (bits << 8) | (b[offset + i] & 0xFF);
		long sign = 1L << (length * 8 - 1);
		return (bits & sign) != 0 ? bits & ~sign : ~bits & (length == 8 ? -1L : 0xFFFFFFFFL);
	}
}
