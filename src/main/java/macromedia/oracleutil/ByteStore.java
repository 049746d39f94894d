package macromedia.oracleutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The bytes of a long value, written at 0-based positions, up to a largest length. */
public class ByteStore
{
	private final long maxLength;
	private byte[] data = new byte[0];
	private int length;

	public ByteStore(long maxLength)
	{
		this.maxLength = maxLength;
	}

	public long length()
	{
		return length;
	}

	public void clear()
	{
		length = 0;
	}

	public void setLength(long newLength) throws NetException
	{
		if (newLength > maxLength)
			throw new NetException("The value is longer than " + maxLength + " bytes.");
		if (newLength > data.length)
			data = Arrays.copyOf(data, (int)newLength);
		if (newLength > length)
			Arrays.fill(data, length, (int)newLength, (byte)0);
		length = (int)newLength;
	}

	/** Writes {@code bytes} at {@code position}, growing the store past its end when needed. */
	public void writeBytes(long position, byte[] bytes) throws NetException
	{
		if (position + bytes.length > length)
			setLength(position + bytes.length);
		System.arraycopy(bytes, 0, data, (int)position, bytes.length);
	}

	/** Writes all the bytes of {@code in} at {@code position}. */
	public void readFrom(long position, InputStream in) throws IOException, NetException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		in.transferTo(all);
		writeBytes(position, all.toByteArray());
	}

	public byte[] toByteArray()
	{
		return Arrays.copyOf(data, length);
	}
}
