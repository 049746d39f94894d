package macromedia.jdbc.oracle;

/** What a row brought of a LOB besides its locator: its length in characters and its first bytes. */
public class LobState
{
	/** The length (-1: unknown). */
	public long length = -1;
	/** The bytes prefetched (-1: none). */
	public int byteCount = -1;
	/**
	 * Null until prefetched sets it. Its length then equals byteCount.
	 */
	public byte[] bytes;
}
