package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oracle.ColumnDescriptor;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/**
 * Prepares a direct-path load into a table (function 128): {@code string owner | string table |
 * u8 loadOption | u16 count | string name...}. The server answers with return parameters (message 8):
 * {@code u16 cursorId | u16 streamVersion | the columns as a describe (DescribeInfo) | u8 charset form
 * per column}, then the status.
 */
public class OracleQueryRequest extends Net8Request
{
	private final DescribeInfo describe;
	private String owner;
	private String table;
	private boolean loadOption;
	private ColumnDescriptor[] columns = new ColumnDescriptor[0];
	private short streamVersion;

	public OracleQueryRequest(OracleImplConnection connection)
	{
		super(128);
		// One DescribeInfo is reread by each prepare, so getColumnInfo gives the last reply's
		// columns.
		describe = new DescribeInfo(connection);
	}

	/** The columns to load, by name, in the order their values come in each row. */
	public void setColumns(ColumnDescriptor[] columns)
	{
		this.columns = columns;
	}

	public void setLoadOption(boolean loadOption)
	{
		this.loadOption = loadOption;
	}

	/** The table, and its owner (null: the user's own). */
	public void setTable(String owner, String table)
	{
		this.owner = owner;
		this.table = table;
	}

	/** The version of the row stream the server reads (100, 200 or 300). */
	public short getStreamVersion()
	{
		return streamVersion;
	}

	/** The columns to load as the server describes them, in the order of setColumns. */
	public ColumnDescriptor[] getColumnInfo()
	{
		// Null until a prepare's reply has been read.
		return describe.getColumns();
	}

	/** The cursor of an earlier prepare is forgotten: a failed prepare answers without one. */
	@Override
	protected void write(PacketWriter out)
	{
		cursorId = 0;
		out.writeString(owner);
		out.writeString(table);
		// The option goes as one byte, 1 or 0.
		out.writeByte((byte)(loadOption ? 1 : 0));
		out.writeShort(columns.length);
		// Only the names are sent; the server describes the columns in this same order.
		for (ColumnDescriptor column : columns)
			out.writeString(column.name);
	}

	@Override
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		cursorId = (short)in.readShort();
		streamVersion = (short)in.readShort();
		// The describe follows the stream version directly, with no message type byte of its own.
		describe.read(in);
		// The charset-form bytes come after the whole describe, one per column, so they are read
		// in a second loop.
		for (ColumnDescriptor column : describe.getColumns())
			column.conversionMode = in.readByte();
	}
}
