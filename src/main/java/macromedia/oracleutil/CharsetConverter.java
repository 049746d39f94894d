package macromedia.oracleutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/** Turns the bytes of one character set into chars and back. */
public class CharsetConverter
{
	private final Charset charset;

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
