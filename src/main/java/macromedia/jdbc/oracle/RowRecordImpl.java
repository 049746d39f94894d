package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.RowDataMessage;
import macromedia.jdbc.oraclebase.BaseCursor;
import macromedia.jdbc.oraclebase.RowRecord;
import macromedia.oracleutil.NetException;

/** A row kept aside by a scroll-insensitive cursor: the row's image and whether it is marked. */
public class RowRecordImpl extends RowRecord
{
	public final OracleRowData rowData;
	private final OracleImplConnection connection;
	private final boolean marked;

	public RowRecordImpl(OracleRowData rowData, OracleImplConnection connection, boolean marked, Object owner)
	{
		this.rowData = rowData;
		this.connection = connection;
		this.marked = marked;
	}

	public boolean isMarked()
	{
		return marked;
	}

	/** Decodes the image into the cursor's columns again. */
	@Override
	public void load(BaseCursor cursor) throws SQLException
	{
		// The cursor must be an OracleCursor.
		OracleCursor oracleCursor = (OracleCursor)cursor;
		try
		{
			// Decoding fills the cursor's current column values from the kept image, as if the row
			// had just arrived.
			new RowDataMessage(connection, oracleCursor.getColumns(), oracleCursor).decode(rowData.getBytes(), rowData.getLength());
		}
		catch (NetException e)
		{
			// Network errors become SQLExceptions.
			throw connection.exceptionFactory.wrap(e);
		}
	}
}
