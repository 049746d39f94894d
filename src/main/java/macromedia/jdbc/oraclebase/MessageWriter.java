package macromedia.jdbc.oraclebase;

import java.io.ByteArrayOutputStream;

/** Collects a value's saved form (see BaseValue.writeTo); MessageReader reads it back. */
public class MessageWriter extends ByteArrayOutputStream
{
	/**
	 * Writes big-endian. write keeps only the low eight bits of each shifted value.
	 */
	public void writeInt(int i)
	{
		write(i >> 24);
		write(i >> 16);
		write(i >> 8);
		write(i);
	}

	public void writeBytes(byte[] b, int offset, int length)
	{
		write(b, offset, length);
	}
}
