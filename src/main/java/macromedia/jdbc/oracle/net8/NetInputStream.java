package macromedia.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

import macromedia.oracleutil.NetException;

/**
 * Reads packets from the server: each is {@code u32 length | u8 type | u8 flags} and then
 * {@code length} payload bytes (types: 2 accept, 4 refuse, 6 data, 3 last piece of LOB data).
 * Numbers in a payload are big-endian; a string is a u32 byte count (0xFFFFFFFF = null) and UTF-8
 * bytes.
 */
public class NetInputStream
{
	private final InputStream in;
	/**
	 * Empty until the first packet; nextPacket only grows it and reuses it.
	 */
	private byte[] buffer = new byte[0];
	/**
	 * position plus remaining always equals the payload length of the current packet.
	 */
	private int position;
	private int type;

	/** Payload bytes of the current packet not read yet. */
	public int remaining;

	public NetInputStream(InputStream in)
	{
		this.in = in;
	}

	/** Reads the {@code length} bytes of {@code data} as the payload of one packet. */
	public NetInputStream(byte[] data, int length)
	{
		// No socket, so only the given bytes can be read; the array is used as it is, not copied.
		this(null);
		buffer = data;
		remaining = length;
	}

	/**
	 * Makes this stream's packet its unread bytes and after them the unread rest of {@code from}'s
	 * packet; {@code from} is then at its end.
	 */
	protected void takeRest(NetInputStream from)
	{
		// With 10 bytes unread here and 30 in from, the new packet has 40 bytes, these 10 first.
		byte[] b = new byte[remaining + from.remaining];
		System.arraycopy(buffer, position, b, 0, remaining);
		System.arraycopy(from.buffer, from.position, b, remaining, from.remaining);
		buffer = b;
		position = 0;
		remaining = b.length;
		// from now reports its reply as ended (remaining 0).
		from.position += from.remaining;
		from.remaining = 0;
	}

	/** Makes all the bytes of the packet unread again. */
	protected void rewind()
	{
		remaining += position;
		position = 0;
	}

	/** Reads the next packet; its payload is then read through the other methods. */
	public void nextPacket() throws NetException
	{
		byte[] header = new byte[6];
		// Header: big-endian u32 length, type, flags; the flags byte is not kept.
		readFrom(header, 6);
		int length = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		type = header[4];
		// A smaller packet reuses the buffer, so bytes past length may be left from an earlier
		// packet.
		if (buffer.length < length)
			buffer = new byte[length];
		readFrom(buffer, length);
		position = 0;
		remaining = length;
	}

	private void readFrom(byte[] b, int length) throws NetException
	{
		try
		{
			// InputStream.read may return fewer bytes than asked, so the loop runs until all
			// length bytes have come.
			for (int n = 0; n < length; )
			{
				int r = in.read(b, n, length - n);
				// -1 is the end of the stream: the server closed the socket in the middle of a
				// packet.
				if (r < 0)
					throw new NetException("The server closed the connection.");
				n += r;
			}
		}
		catch (InterruptedIOException e)
		{
			// the socket's read timeout passed (a bulk load's timeout): told by this message
			throw new NetException("SOCKETTIMEOUT");
		}
		catch (IOException e)
		{
			throw new NetException(e);
		}
	}

	public int packetType()
	{
		return type;
	}

	/** Payload bytes of the current packet: for a reply, the bytes of the whole reply. */
	public int getLength()
	{
		return position + remaining;
	}

	private void need(int n) throws NetException
	{
		// Every read checks here first, so a read past the payload throws instead of returning
		// stale buffer bytes.
		if (remaining < n)
			throw new NetException("Packet ends before its data.");
		remaining -= n;
		position += n;
	}

	public int readByte() throws NetException
	{
		need(1);
		// Masked, so a byte reads as 0 to 255.
		return buffer[position - 1] & 0xFF;
	}

	public int readShort() throws NetException
	{
		need(2);
		return ((buffer[position - 2] & 0xFF) << 8) | (buffer[position - 1] & 0xFF);
	}

	public int readInt() throws NetException
	{
		need(4);
		int p = position - 4;
		return ((buffer[p] & 0xFF) << 24) | ((buffer[p + 1] & 0xFF) << 16) | ((buffer[p + 2] & 0xFF) << 8) | (buffer[p + 3] & 0xFF);
	}

	public String readString() throws NetException
	{
		int length = readInt();
		// -1 is 0xFFFFFFFF, the null string.
		if (length == -1)
			return null;
		need(length);
		return new String(buffer, position - length, length, StandardCharsets.UTF_8);
	}

	public void readBytes(byte[] b, int offset, int length) throws NetException
	{
		need(length);
		System.arraycopy(buffer, position - length, b, offset, length);
	}

	public void readFully(byte[] b, int offset, int length) throws NetException
	{
		readBytes(b, offset, length);
	}

	public void skip(int length) throws NetException
	{
		need(length);
	}

	/**
	 * Reads the data of a LOB data message (14) that the current packet holds: {@code u32 n} and n
	 * bytes, put in {@code b} at {@code offset}; returns n. ({@code length}: the characters asked for.)
	 */
	public int readInto(byte[] b, int offset, int length) throws NetException
	{
		int n = readInt();
		readBytes(b, offset, n);
		return n;
	}

	/** The length of the LOB data in a packet of a chain of such packets. */
	public int readChunkLength() throws NetException
	{
		return readInt();
	}

	/** The length before a value: one byte up to 250, 0xFE and a u32 above, 0xFF for NULL (-1). */
	public int readLength() throws NetException
	{
		int length = readByte();
		// 0x05 is length 5; FE 00 00 01 2C is 300; 0xFF is NULL (-1).
		return length == 0xFF ? -1 : length == 0xFE ? readInt() : length;
	}
}
