package macromedia.jdbc.oracle.net8;

import macromedia.oracleutil.NetException;

/** A column bit vector (message 21) for the rows after it: a bit for each column the rows send. */
public class ColumnBitVector extends Net8Response
{
	private int columnCount;
	private byte[] bits;

	public void setColumnCount(int columnCount)
	{
		// Must be set before read: it decides how many bytes are read.
		this.columnCount = columnCount;
	}

	@Override
	protected void read(NetInputStream in) throws NetException
	{
		// One bit a column, rounded up: 10 columns take 2 bytes.
		bits = new byte[(columnCount + 7) / 8];
		in.readBytes(bits, 0, bits.length);
	}

	public byte[] getBits()
	{
		return bits;
	}
}
