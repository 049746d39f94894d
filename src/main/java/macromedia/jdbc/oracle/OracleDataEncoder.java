package macromedia.jdbc.oracle;

import macromedia.jdbc.oraclebase.OracleNumber;

/**
 * DATE and TIMESTAMP values as the server holds them, and BINARY_FLOAT and BINARY_DOUBLE values:
 * the IEEE bits, big-endian, with the sign bit set for positive numbers and all bits inverted for
 * negative ones (so that the bytes sort as the numbers do).
 */
public final class OracleDataEncoder
{
	private OracleDataEncoder()
	{
	}

	/** Writes the 7 DATE bytes of {@code t} (century+100, year+100, month, day, hour+1, minute+1, second+1); returns 7. */
	public static int encode(OracleNumber t, byte[] b, int offset)
	{
		int year = t.dateTime.getYear();
		// Year 2024 gives the bytes 120 and 124.
		b[offset] = (byte)(year / 100 + 100);
		b[offset + 1] = (byte)(year % 100 + 100);
		b[offset + 2] = (byte)t.dateTime.getMonthValue();
		b[offset + 3] = (byte)t.dateTime.getDayOfMonth();
		// Hour, minute and second are stored plus one, so 00:00:00 is written as 1, 1, 1.
		b[offset + 4] = (byte)(t.dateTime.getHour() + 1);
		b[offset + 5] = (byte)(t.dateTime.getMinute() + 1);
		b[offset + 6] = (byte)(t.dateTime.getSecond() + 1);
		return 7;
	}

	/** Writes the nanoseconds of a TIMESTAMP after its DATE bytes (4 bytes, big-endian); returns 4. */
	public static int encode(int nanos, byte[] b, int offset)
	{
		// Nanoseconds are written plainly, without the sign flip or inversion.
		return put(nanos, 4, b, offset, false);
	}

	/** Writes the 4 bytes of {@code f} at {@code offset}; returns 4. */
	public static int encode(float f, byte[] b, int offset)
	{
		return put(Float.floatToIntBits(f), 4, b, offset, true);
	}

	/** Writes the 8 bytes of {@code d} at {@code offset}; returns 8. */
	public static int encode(double d, byte[] b, int offset)
	{
		return put(Double.doubleToLongBits(d), 8, b, offset, true);
	}

	private static int put(long bits, int length, byte[] b, int offset, boolean sortable)
	{
		// The top bit of the field: 0x80000000 for 4 bytes, 0x8000000000000000 for 8.
		long sign = 1L << (length * 8 - 1);
		if (sortable)
			bits = (bits & sign) == 0 ? bits | sign : ~bits;
		// The low byte goes last, which makes the field big-endian.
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
		// This undoes only the sortable form: a set top bit is cleared, anything else is inverted
		// within length bytes. For example, 0x407FFFFF gives 0xBF800000, which is -1.0f. It does
		// not read the plain nanosecond bytes back.
		return (bits & sign) != 0 ? bits & ~sign : ~bits & (length == 8 ? -1L : 0xFFFFFFFFL);
	}
}
