package macromedia.jdbc.oraclebase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/** The chars of a long value, up to a largest length; positions of readChars start at 1. */
public class CharStore
{
	private final long maxLength;
	private final RequestContext exceptions;
	private final StringBuilder chars = new StringBuilder();

	public CharStore(long maxLength, RequestContext exceptions)
	{
		this.maxLength = maxLength;
		this.exceptions = exceptions;
	}

	public long length()
	{
		return chars.length();
	}

	public void setLength(long length) throws SQLException
	{
		check(length);
		// The length is checked before the change, so a store over maxLength is refused unchanged.
		// Setting it shorter drops the chars past the new length.
		chars.setLength((int)length);
	}

	private void check(long length) throws SQLException
	{
		if (length > maxLength)
			throw exceptions.createException(6024);
	}

	/** Writes {@code c} at the 0-based {@code position}, growing the store past its end when needed. */
	public void writeChars(long position, char[] c) throws SQLException
	{
		check(position + c.length);
		// Growing with setLength fills any gap before position with NUL chars.
		if (position + c.length > chars.length())
			chars.setLength((int)position + c.length);
		for (int i = 0; i < c.length; i++)
			chars.setCharAt((int)position + i, c[i]);
	}

	/** Copies {@code length} chars from the 1-based {@code position} into {@code dest}. */
	public void readChars(char[] dest, int offset, long position, int length)
	{
		// position is 1-based: position 1 with length 3 copies chars 0 to 2.
		chars.getChars((int)position - 1, (int)position - 1 + length, dest, offset);
	}

	/** Appends all the chars of {@code in}. */
	public void readFrom(Reader in) throws SQLException
	{
		char[] buffer = new char[4096];
		try
		{
			// A read of 0 also ends the loop. The limit is checked before each append, so nothing
			// past maxLength is kept.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				check(chars.length() + n);
				chars.append(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
			throw exceptions.wrap(e);
		}
	}

	public char[] toCharArray()
	{
		char[] c = new char[chars.length()];
		chars.getChars(0, c.length, c, 0);
		return c;
	}
}
