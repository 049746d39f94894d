package macromedia.jdbc.oracle.net8;

import macromedia.oracleutil.NetException;

/**
 * The row header (message 6) before the rows of a reply: {@code u16 n | n bytes}, a bit vector
 * with a bit set for each column the rows send (none: every column is sent).
 */
public class RowHeaderMessage extends Net8Response
{
	private byte[] bitVector;

	@Override
	protected void read(NetInputStream in) throws NetException
	{
		int n = in.readShort();
		// A count of 0 leaves the vector null rather than empty; getBitVector passes the null on,
		// meaning every column is sent.
		bitVector = n == 0 ? null : new byte[n];
		if (bitVector != null)
			in.readBytes(bitVector, 0, n);
	}

	public byte[] getBitVector()
	{
		return bitVector;
	}
}
