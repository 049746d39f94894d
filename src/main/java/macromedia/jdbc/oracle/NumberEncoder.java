package macromedia.jdbc.oracle;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;

/**
 * NUMBER values as the server holds them: an exponent byte and up to 20 base-100 digits. Zero is
 * 0x80 alone, and so is a value below 1E-130. A positive number is {@code 0xC1 + e} followed by each
 * digit plus 1, where the number is d1.d2d3... times 100 to the power e; a negative one is
 * {@code 0x3E - e} followed by 101 minus each digit and, with fewer than 20 digits, a closing 102.
 */
public final class NumberEncoder
{
	private NumberEncoder()
	{
	}

	/** Writes the number of the text {@code str} at {@code offset}; returns the bytes written (at most 22). */
	public static int encodeNumber(byte[] b, int offset, String str, OracleImplConnection connection, RequestContext context)
		throws SQLException
	{
		BigDecimal n;
		try
		{
			// Surrounding blanks are trimmed. Text that is not a number fails with 6024, SQLSTATE
			// 22018.
			n = new BigDecimal(str.trim());
		}
		catch (NumberFormatException e)
		{
			throw context.createStateError(6024, "22018");
		}
		// Zero and any magnitude below 1E-130 are written as 0x80 alone.
		if (n.signum() == 0 || n.abs().compareTo(BigDecimal.ONE.scaleByPowerOfTen(-130)) < 0)
		{
			b[offset] = (byte)0x80;
			return 1;
		}
		boolean negative = n.signum() < 0;
		n = n.abs().stripTrailingZeros();
		// Whole base-100 digits: an even number of decimals
		if (n.scale() % 2 != 0)
			n = n.setScale(n.scale() + 1);
		String digits = n.unscaledValue().toString();
		if (digits.length() % 2 != 0)
			digits = "0" + digits;
		int count = digits.length() / 2;
		int exponent = count - n.scale() / 2 - 1;
		// 0xC1 + 62 = 0xFF is the largest exponent byte, so anything above it fails with 1426,
		// SQLSTATE 22003.
		if (exponent > 62)
			throw context.createStateError(1426, "22003");
		// Digits past the 20th are dropped, not rounded.
		count = Math.min(count, 20);
		b[offset] = (byte)(negative ? 0x3E - exponent : 0xC1 + exponent);
		for (int i = 0; i < count; i++)
		{
			int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
			b[offset + 1 + i] = (byte)(negative ? 101 - d : d + 1);
		}
		// The closing 102 only fits when fewer than 20 digits were written.
		if (negative && count < 20)
			b[offset + 1 + count++] = 102;
		return count + 1;
	}

	/** Writes a truth value as the NUMBER 1 or 0; returns the bytes written. */
	public static int encode(byte[] b, int offset, boolean value)
	{
		if (!value)
		{
			b[offset] = (byte)0x80;
			return 1;
		}
		b[offset] = (byte)0xC1;
		// 1 is one digit, 01, stored as 01 + 1.
		b[offset + 1] = 2;
		return 2;
	}

	/** Writes {@code n} at {@code offset}; returns the bytes written. */
	public static int encodeNumber(byte[] b, int offset, BigDecimal n, OracleImplConnection connection, RequestContext context)
		throws SQLException
	{
		// Plain text, so the string parser sees no exponent.
		return encodeNumber(b, offset, n.toPlainString(), connection, context);
	}

	/** The number of the {@code length} bytes at {@code offset}. */
	static BigDecimal decode(byte[] b, int offset, int length)
	{
		int head = b[offset] & 0xFF;
		if (head == 0x80 && length == 1)
			return BigDecimal.ZERO;
		boolean negative = (head & 0x80) == 0;
		int exponent = negative ? 0x3E - head : head - 0xC1;
		StringBuilder digits = new StringBuilder();
		// A negative number's digits end at the closing 102 or at length.
		for (int i = 1; i < length && !(negative && (b[offset + i] & 0xFF) == 102); i++)
		{
			int d = negative ? 101 - (b[offset + i] & 0xFF) : (b[offset + i] & 0xFF) - 1;
			digits.append((char)('0' + d / 10)).append((char)('0' + d % 10));
		}
		// Scale is 2 × (digits - 1 - exponent), e.g. C2 02 18 2E gives 3 digits, exponent 1, scale
		// 2, so 123.45.
		BigDecimal n = new BigDecimal(new BigInteger(digits.toString()), 2 * (digits.length() / 2 - 1 - exponent)).stripTrailingZeros();
		if (n.scale() < 0)
			n = n.setScale(0);
		return negative ? n.negate() : n;
	}
}
