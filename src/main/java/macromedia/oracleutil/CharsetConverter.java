package macromedia.oracleutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/** Turns the bytes of one character set into chars and back. */
public class CharsetConverter
{
	protected Charset charset;

	public CharsetConverter(Charset charset)
	{
		this.charset = charset;
	}

	public String decode(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, charset);
	}

	public byte[] encode(String s)
	{
		return s.getBytes(charset);
	}

	/** Writes the bytes of {@code length} chars at {@code offset} to {@code bytes} at {@code byteOffset}; returns their count. */
	public int encodeChars(char[] chars, int offset, int length, byte[] bytes, int byteOffset)
	{
		return encodeString(new String(chars, offset, length), bytes, byteOffset);
	}

	/** Writes the bytes of {@code s} to {@code bytes} at {@code byteOffset}; returns their count. */
	public int encodeString(String s, byte[] bytes, int byteOffset)
	{
		byte[] b = s.getBytes(charset);
		System.arraycopy(b, 0, bytes, byteOffset, b.length);
		return b.length;
	}

	/** The bytes of {@code s}; a character this character set lacks is an error. */
	public byte[] getBytes(String s) throws UtilException
	{
		try
		{
			ByteBuffer b = charset.newEncoder().encode(CharBuffer.wrap(s));
			return Arrays.copyOf(b.array(), b.limit());
		}
		catch (CharacterCodingException e)
		{
			throw new UtilException(e);
		}
	}

	/** The most bytes one char takes. */
	public int maxBytesPerChar()
	{
		return (int)Math.ceil(charset.newEncoder().maxBytesPerChar());
	}

	public byte[] encodeString(String s)
	{
		return encode(s);
	}

	public byte[] encode(char[] chars, int offset, int length) throws NetException
	{
		return encode(new String(chars, offset, length));
	}

	/** Decodes into {@code chars} at {@code charOffset}; returns the number of chars. */
	public int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset)
	{
		String s = decode(bytes, offset, length);
		s.getChars(0, s.length(), chars, charOffset);
		return s.length();
	}

	/** The chars of a byte stream in this character set. */
	public Reader getReader(InputStream in)
	{
		return new InputStreamReader(in, charset);
	}
}
