package macromedia.oracleutil;

/** Chars to and from the bytes of UTF-16 (either byte order) and of 8-bit character sets. */
public final class CharConversion
{
	private CharConversion()
	{
	}

	/** Decodes {@code length} bytes of UTF-16LE (the last odd byte is left out). */
	public static void bytesLEToChars(byte[] src, int srcOffset, char[] dst, int dstOffset, int length)
	{
		for (int i = 0; i + 1 < length; i += 2)
			dst[dstOffset++] = (char)((src[srcOffset + i] & 0xFF) | ((src[srcOffset + i + 1] & 0xFF) << 8));
	}

	/** Decodes {@code length} bytes of UTF-16BE (the last odd byte is left out). */
	public static void bytesBEToChars(byte[] src, int srcOffset, char[] dst, int dstOffset, int length)
	{
		for (int i = 0; i + 1 < length; i += 2)
			dst[dstOffset++] = (char)(((src[srcOffset + i] & 0xFF) << 8) | (src[srcOffset + i + 1] & 0xFF));
	}

	/** Decodes {@code length} bytes of ISO-8859-1, one char each. */
	public static void bytesToChars8Bit(byte[] src, int srcOffset, char[] dst, int dstOffset, int length)
	{
		for (int i = 0; i < length; i++)
			dst[dstOffset + i] = (char)(src[srcOffset + i] & 0xFF);
	}

	public static byte[] charsToBytesLE(char[] src, int offset, int length)
	{
		byte[] b = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			b[2 * i] = (byte)src[offset + i];
			b[2 * i + 1] = (byte)(src[offset + i] >> 8);
		}
		return b;
	}

	public static byte[] charsToBytesBE(char[] src, int offset, int length)
	{
		byte[] b = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			b[2 * i] = (byte)(src[offset + i] >> 8);
			b[2 * i + 1] = (byte)src[offset + i];
		}
		return b;
	}
}
