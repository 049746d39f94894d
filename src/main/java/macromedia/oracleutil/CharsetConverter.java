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

	/** The chars of a byte stream in this character set. */
	public Reader getReader(InputStream in)
	{
		return new InputStreamReader(in, charset);
	}
}
