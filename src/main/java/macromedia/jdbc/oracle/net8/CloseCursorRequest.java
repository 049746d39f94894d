package macromedia.jdbc.oracle.net8;

/**
 * Closes a cursor (function 105): {@code u16 cursorId}. Sent alone, it ends the cursor's rows and
 * keeps it parsed for another execute; piggybacked on the next call, it frees the cursor.
 */
public class CloseCursorRequest extends Net8Request
{
	public CloseCursorRequest(short cursorId)
	{
		super(105);
		this.cursorId = cursorId;
	}

	/** Makes this a close that frees the cursor with the next call, without a reply of its own. */
	public CloseCursorRequest piggyback()
	{
		messageType = 17;
		// Returns this so it can be queued in one expression.
		return this;
	}

	@Override
	protected void write(PacketWriter out)
	{
		// Only the id is written; the function code comes from the base request.
		out.writeShort(cursorId);
	}
}
