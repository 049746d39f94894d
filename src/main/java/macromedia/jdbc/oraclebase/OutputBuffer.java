package macromedia.jdbc.oraclebase;

/** Collects the saved form of stream values: a null indicator, then a count and the chars or bytes. */
public class OutputBuffer extends MessageWriter
{
	public void writeNullIndicator(boolean isNull)
	{
		// InputBuffer.readNullIndicator reads any nonzero int as null.
		writeInt(isNull ? 1 : 0);
	}

	public void writeChars(char[] c)
	{
		writeInt(c.length);
		for (char ch : c)
		{
			// Writes the high byte, then the low byte, as InputBuffer.readCharacterStream expects.
			write(ch >> 8);
			write(ch);
		}
	}

	/** Writes the bytes of a value; {@code copy} tells whether {@code b} may be changed later (it is copied anyway). */
	public void writeBytes(byte[] b, boolean copy)
	{
		// The count comes first, so the reader can size its array before the bytes.
		writeInt(b.length);
		writeBytes(b, 0, b.length);
	}
}
