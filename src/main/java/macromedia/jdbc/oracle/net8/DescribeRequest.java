package macromedia.jdbc.oracle.net8;

/**
 * A copy of the rest of a reply, taken off the session's stream so that another call can use the
 * connection (OracleCursor.describeResult): the cursor reads the copy once to find its end and
 * status, then again (after complete) for its rows.
 */
public class DescribeRequest extends Net8Stream
{
	private Net8Stream source;

	public DescribeRequest(Session session, int packetSize)
	{
		// This stream has no socket input; its bytes come only from takeRest.
		super(null, session.exceptions);
	}

	/** Starts a copy of what is left of {@code source}'s reply. */
	public void attach(Net8Stream source, int maxFetchSize)
	{
		this.source = source;
		// The copy is taken at once, which leaves the source at the end of its packet.
		advance();
	}

	/** Takes into the copy all that the attached stream still holds of its reply. */
	public void advance()
	{
		takeRest(source);
	}

	/** The copy is taken: reading starts again at its beginning. */
	public void complete()
	{
		// Rewinding lets the second pass read the same bytes the first pass used.
		rewind();
	}
}
