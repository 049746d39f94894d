package macromedia.oracleutil;

/** Writes numbers as decimal digits into a char buffer. */
public final class DigitWriter
{
	private DigitWriter()
	{
	}

	/**
	 * Writes {@code value} (not negative) at {@code pos} with leading zeros up to {@code width}
	 * digits, or with all its digits when it has more; returns the position after the last digit.
	 */
	public static int writePadded(char[] dest, int pos, int value, int width)
	{
		String digits = Integer.toString(value);
		for (int i = digits.length(); i < width; i++)
			dest[pos++] = '0';
		digits.getChars(0, digits.length(), dest, pos);
		return pos + digits.length();
	}
}
