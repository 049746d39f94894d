package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oracle.ColumnAccessor;
import macromedia.jdbc.oracle.ColumnDescriptor;
import macromedia.jdbc.oracle.OracleCursor;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.jdbc.oracle.OracleRowData;
import macromedia.jdbc.oracle.RowRecordImpl;
import macromedia.oracleutil.NetException;

/**
 * One row (message 7): {@code u32 length} and that many bytes, the row image: each column's value
 * after its length (NetInputStream.readLength; LONG values over 4000 bytes in chunks, see
 * ChunkedNetInputStream). The values are decoded into the columns' holders; a scroll-insensitive
 * cursor also gets the image as its last row.
 */
public class RowDataMessage extends Net8Response
{
	private final OracleImplConnection connection;
	private ColumnDescriptor[] columns;
	private OracleCursor cursor;
	/** Set when the rows come from a scrollable server cursor. */
	private boolean scrollable;
	/** A bit for each column the row sends, from the row header; null: every column is sent. */
	public byte[] bitVector;

	public RowDataMessage(OracleImplConnection connection, ColumnDescriptor[] columns, OracleCursor cursor)
	{
		this.connection = connection;
		// reset lets one message object serve another cursor's columns.
		reset(columns, cursor);
	}

	public void reset(ColumnDescriptor[] columns, OracleCursor cursor)
	{
		this.columns = columns;
		this.cursor = cursor;
	}

	public void setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
	}

	@Override
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		// The image is copied out so it can be decoded and also kept as the last row.
		byte[] image = new byte[in.readInt()];
		in.readBytes(image, 0, image.length);
		decode(image, image.length);
		// The same image array is kept; decode only reads it.
		if (cursor.scrollInsensitive)
			cursor.lastRow = new RowRecordImpl(new OracleRowData(image, false, false, connection.getConverter(), connection), connection, false, null);
	}

	/** Decodes a row image into the columns; a column the bit vector leaves out keeps its value. */
	public void decode(byte[] image, int length) throws NetException, SQLException
	{
		// A stream over the image alone keeps each column's reads inside the row; a short image
		// throws.
		NetInputStream in = new NetInputStream(image, length);
		// Column i is bit i&7 of byte i>>3, low bit first: column 10 is bit 2 of byte 1.
		for (int i = 0; i < columns.length; i++)
			if (bitVector == null || (bitVector[i >> 3] & (1 << (i & 7))) != 0)
				((ColumnAccessor)columns[i].data).read(in, cursor);
	}

	/** Reads past a row. */
	void skip(NetInputStream in) throws NetException
	{
		// A skipped row is not decoded, so the columns and lastRow keep their values.
		in.skip(in.readInt());
	}
}
