package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/**
 * An operation on a LOB (function 96): {@code u16 op | u32 n | n locator bytes | u64 offset |
 * u64 length | u16 locatorFlags | u8 fillCount | u16 charsetId}. Operations: 1 length, 2 read
 * ({@code length} characters from the 1-based {@code offset}; the data comes as message 14),
 * 32 trim to {@code length}, 64 write ({@code length} characters at {@code offset}; the data
 * follows as message 14), 272 create a temporary LOB ({@code offset} the character set form,
 * {@code locatorFlags} its type, {@code fillCount} its duration, {@code charsetId} its character
 * set id), 273 free a temporary LOB. The reply's return parameters (message 8),
 * {@code u32 n | n locator bytes | u64 amount}, give the locator and the amount (the length, or
 * the characters read or written).
 */
public class LobRequest extends Net8Request
{
	private int op;
	public byte[] locator;
	public int locatorLength;
	public long offset;
	public long length;
	public int locatorFlags;
	public int fillCount;
	public boolean useLocator;
	public boolean includeLocator;
	public short charsetId;
	public int[] receiverLobs;

	public LobRequest()
	{
		super(96);
	}

	/** Starts operation {@code op} on the locator (its first {@code locLen} bytes). */
	public void init(int op, OracleImplConnection connection, byte[] locator, int locLen)
	{
		this.op = op;
		this.locator = locator;
		locatorLength = locLen;
		// Every optional field is cleared, so a reused request carries nothing over from its last
		// operation.
		offset = length = 0;
		locatorFlags = fillCount = 0;
		useLocator = includeLocator = false;
		charsetId = 0;
		receiverLobs = null;
	}

	@Override
	protected void write(PacketWriter out)
	{
		out.writeShort(op);
		out.writeInt(locatorLength);
		// Only the first locatorLength bytes are sent, so the array may be longer than the
		// locator.
		out.writeBytes(locator, 0, locatorLength);
		// A u64 goes as two u32 halves, high half first: 5000000000 goes as 1 and 705032704.
		out.writeInt((int)(offset >> 32));
		out.writeInt((int)offset);
		out.writeInt((int)(length >> 32));
		out.writeInt((int)length);
		out.writeShort(locatorFlags);
		// Only the low 8 bits of fillCount are sent.
		out.writeByte((byte)fillCount);
		out.writeShort(charsetId);
	}

	@Override
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		// The reply's locator replaces the one sent, e.g. the locator of a new temporary LOB.
		locator = new byte[in.readInt()];
		locatorLength = locator.length;
		in.readBytes(locator, 0, locatorLength);
		// The low half is masked so its top bit is not sign-extended over the high half; the
		// amount lands in length.
		length = ((long)in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
	}
}
