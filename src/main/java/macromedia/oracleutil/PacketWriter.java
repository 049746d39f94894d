package macromedia.oracleutil;

import java.util.Arrays;

/** Bytes put at given offsets of a buffer that grows as needed (numbers big-endian). */
public class PacketWriter
{
	private byte[] buffer = new byte[256];

	private void ensure(int length)
	{
		if (buffer.length < length)
			buffer = Arrays.copyOf(buffer, Math.max(length, 2 * buffer.length));
	}

	public void putByte(int offset, byte b) throws NetException
	{
		ensure(offset + 1);
		buffer[offset] = b;
	}

	public void putBytes(int offset, byte[] b) throws NetException
	{
		putBytes(offset, b, 0, b.length);
	}

	public void putBytes(int offset, byte[] b, int from, int length) throws NetException
	{
		ensure(offset + length);
		System.arraycopy(b, from, buffer, offset, length);
	}

	public void putInt(int offset, int i) throws NetException
	{
		ensure(offset + 4);
		buffer[offset] = (byte)(i >> 24);
		buffer[offset + 1] = (byte)(i >> 16);
		buffer[offset + 2] = (byte)(i >> 8);
		buffer[offset + 3] = (byte)i;
	}

	/** The first {@code length} bytes put. */
	public byte[] toByteArray(int length)
	{
		return Arrays.copyOf(buffer, length);
	}
}
