package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.ColumnDescriptor;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/**
 * The columns of a query (message 16): {@code u16 count}, then for each column
 * {@code string name | u16 type | u32 size | u16 precision | u16 scale (signed)}.
 */
public class DescribeInfo extends Net8Response
{
	private final OracleImplConnection connection;
	private ColumnDescriptor[] columns;

	public DescribeInfo(OracleImplConnection connection)
	{
		this.connection = connection;
	}

	@Override
	protected void read(NetInputStream in) throws NetException
	{
		// The count is read as an unsigned u16, so 0 gives an empty array and at most 65535
		// columns are read.
		columns = new ColumnDescriptor[in.readShort()];
		// Java evaluates the arguments left to right, which matches the wire order; the scale's
		// cast makes 0xFFFF read as -1.
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ColumnDescriptor(connection, in.readString(), in.readShort(), in.readInt(), in.readShort(), (short)in.readShort());
	}

	public ColumnDescriptor[] getColumns()
	{
		return columns;
	}
}
