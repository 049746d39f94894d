package macromedia.jdbc.oracle;

import macromedia.oracleutil.CharsetConverter;

/** The image of one row as the server sent it (the body of a row message), kept aside by a cursor. */
public class OracleRowData
{
	private final byte[] bytes;

	/**
	 * @param partial  set when the image leaves out the columns a bit vector did not send
	 * @param lob  set when the image is a LOB locator rather than a row
	 */
	public OracleRowData(byte[] bytes, boolean partial, boolean lob, CharsetConverter converter, OracleImplConnection connection)
	{
		this.bytes = bytes;
	}

	public int getLength()
	{
		return bytes.length;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Whether a row id (the text of an extended row id) names a physical row: logical row ids,
	 * of index-organized tables, begin with '*'; servers before release 8 have physical ones only.
	 */
	public static boolean isPhysicalRowId(byte[] rowId, long serverVersion)
	{
		// The length test comes before rowId[0], so an empty id counts as physical and is never
		// indexed.
		return serverVersion < 800000000L || rowId.length == 0 || rowId[0] != '*';
	}
}
