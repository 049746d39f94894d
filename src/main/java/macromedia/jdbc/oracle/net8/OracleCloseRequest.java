package macromedia.jdbc.oracle.net8;

/** Ends a direct-path load (function 130): {@code u16 cursorId | u8 action} (1 abort, 2 finish). */
public class OracleCloseRequest extends Net8Request
{
	private byte action;

	public OracleCloseRequest()
	{
		super(130);
	}

	public void setAction(byte action)
	{
		this.action = action;
	}

	@Override
	protected void write(PacketWriter out)
	{
		// The load's cursor id must be set through setCursorId first; action 1 aborts and 2
		// finishes.
		out.writeShort(cursorId);
		out.writeByte(action);
	}
}
