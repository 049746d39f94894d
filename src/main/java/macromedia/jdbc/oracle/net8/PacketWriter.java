package macromedia.jdbc.oracle.net8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import macromedia.jdbc.oracle.RowBatch;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.UtilException;

/** Builds one packet at a time and sends it on flush; the layout is the one NetInputStream reads. */
public class PacketWriter
{
	/** The socket's output. */
	public final OutputStream stream;
	private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
	/**
	 * 0 means no packet is being built; beginPacket sets the type and flush clears it.
	 */
	private byte type;
	/**
	 * Grows as needed and is reused for each batch copy.
	 */
	private byte[] scratch = new byte[0];

	public PacketWriter(OutputStream stream)
	{
		this.stream = stream;
	}

	public void beginPacket(byte type)
	{
		this.type = type;
		payload.reset();
	}

	/** True while a packet is being built. */
	public boolean inPacket()
	{
		return type != 0;
	}

	public void writeByte(byte b)
	{
		payload.write(b);
	}

	public void writeShort(int s)
	{
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this writes s big-endian
		// and drops higher bits.
		payload.write(s >> 8);
		payload.write(s);
	}

	public void writeInt(int i)
	{
		// Two big-endian shorts make a big-endian u32.
		writeShort(i >> 16);
		writeShort(i);
	}

	public void writeString(String s)
	{
		if (s == null)
		{
			// -1 writes 0xFFFFFFFF, which readString returns as null.
			writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		payload.write(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int offset, int length)
	{
		payload.write(b, offset, length);
	}

	/** Writes {@code length} data bytes of {@code batch} from {@code position}. */
	public void writeBatchData(RowBatch batch, int position, int length) throws UtilException
	{
		if (scratch.length < length)
			scratch = new byte[length];
		batch.copyOut(position, scratch, 0, length);
		payload.write(scratch, 0, length);
	}

	/** A value with its length before it (see NetInputStream.readLength); null writes NULL. */
	public void writeValue(byte[] b, int length)
	{
		if (b == null)
			writeByte((byte)0xFF);
		else
		{
			// Up to 250 fits in one byte; longer values take 0xFE and a u32, keeping 0xFE and 0xFF
			// free as markers.
			if (length <= 250)
				writeByte((byte)length);
			else
			{
				writeByte((byte)0xFE);
				writeInt(length);
			}
			writeBytes(b, 0, length);
		}
	}

	/** Sends the packet built since beginPacket. */
	public void flush() throws NetException
	{
		int length = payload.size();
		// The header is u32 payload length, type and flags 0: 300 bytes give 00 00 01 2C.
		byte[] header = { (byte)(length >> 24), (byte)(length >> 16), (byte)(length >> 8), (byte)length, type, 0 };
		try
		{
			// This is the same lock as in ResponseReader.cancel, so a cancel from another thread
			// never lands inside a packet.
			synchronized (stream)
			{
				stream.write(header);
				payload.writeTo(stream);
				stream.flush();
			}
		}
		catch (IOException e)
		{
			throw new NetException(e);
		}
		finally
		{
			// Cleared even after a failed send, so the next call starts a new packet.
			type = 0;
			payload.reset();
		}
	}
}
