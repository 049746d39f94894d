package macromedia.jdbc.oracle.net8;

/** Fetches the next rows of an open cursor (function 5): {@code u16 cursorId | u32 rowCount}. */
public class FetchRequest extends Net8Request
{
	public FetchRequest()
	{
		super(5);
	}

	@Override
	protected void write(PacketWriter out)
	{
		// The cursor id comes from setCursorId; setRowCount caps the rows in the reply.
		out.writeShort(cursorId);
		out.writeInt(rowsWanted);
	}
}
