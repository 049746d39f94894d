package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.oracleutil.NetException;

/**
 * Something read from a reply. This base reads the status message (type 4) that ends each reply:
 * {@code u16 cursorId | u32 errorCode | u32 rowCount | u32 errorOffset | u8 flags | string message}
 * (flags: 1 warning, 2 fatal).
 */
public class Net8Response
{
	public int functionCode;
	public int errorCode;
	public String errorMessage;
	public long rowCount;
	protected short cursorId;
	protected int errorOffset;
	protected int flags;

	/** Reads this message's body from the reply. */
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		// Cast to short, so ids from 0x8000 up read as negative, like the short that setCursorId
		// takes.
		cursorId = (short)in.readShort();
		errorCode = in.readInt();
		// Masked so the count reads unsigned: 0xFFFFFFFF gives 4294967295, not -1.
		rowCount = in.readInt() & 0xFFFFFFFFL;
		errorOffset = in.readInt();
		flags = in.readByte();
		errorMessage = in.readString();
	}

	public short getCursorId()
	{
		return cursorId;
	}

	public String getSqlState()
	{
		return RequestContext.sqlStateOf(errorCode);
	}
}
