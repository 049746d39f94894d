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
		ensureCapacity(newLength);
		if (newLength > length)
			Arrays.fill(data, length, (int)newLength, (byte)0);
		length = (int)newLength;
	}

	private void ensureCapacity(long size)
	{
		if (size > data.length)
			data = Arrays.copyOf(data, (int)Math.min(Math.max(size, 2L * data.length), Math.min(maxLength, Integer.MAX_VALUE - 8)));
	}

	/** Writes {@code count} bytes of {@code bytes} from {@code offset} at {@code position}, growing the store. */
	public void write(int position, byte[] bytes, int offset, int count) throws UtilException
	{
		if ((long)position + count > maxLength)
			throw new UtilException("The value is longer than " + maxLength + " bytes.");
		ensureCapacity((long)position + count);
		System.arraycopy(bytes, offset, data, position, count);
		length = Math.max(length, position + count);
	}

	/** Copies {@code count} bytes from {@code position} to {@code bytes} at {@code offset}. */
	public void readBytes(long position, byte[] bytes, int offset, int count)
	{
		System.arraycopy(data, (int)position, bytes, offset, count);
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
