/*
 * Reads back stream values in the order an OutputBuffer wrote them: an int null indicator, then an
 * int count followed by that many two-byte chars or that many bytes.
 */
package macromedia.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;

/** Reads the saved form of stream values that an OutputBuffer collected. */
public class InputBuffer extends MessageReader
{
	public InputBuffer(byte[] data)
	{
		super(data);
	}

	public boolean readNullIndicator()
	{
		return readInt() != 0;
	}

	public Reader readCharacterStream()
	{
		char[] c = new char[readInt()];
		byte[] b = new byte[2];
		for (int i = 0; i < c.length; i++)
		{
			readBytes(b, 0, 2);
			// The high byte comes first, so the bytes 0x01 0x02 give the char 0x0102.
			c[i] = (char)(((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
		}
		return new CharArrayReader(c);
	}

	public InputStream readBinaryStream()
	{
		byte[] b = new byte[readInt()];
		readBytes(b, 0, b.length);
		return new ByteArrayInputStream(b);
	}
}
