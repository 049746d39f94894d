package macromedia.jdbc.oraclebase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

import macromedia.jdbc.base.ImplResultSet;

/**
 * The rows of a query for the front end's ResultSet: a driver's cursor fetches them one at a time
 * into its column holders. A scroll-insensitive result keeps each row fetched in a temporary
 * file (writeRecord) and scrolls by reading rows back from it (readRecord).
 */
public abstract class BaseCursor implements ImplResultSet
{
	public RequestContext requestContext;
	public ConnectionHolder implConnection;
	/** The statement the cursor belongs to. */
	public ConnectionRef statement;
	/** Rows fetched so far. */
	public int rowCount;
	public Warnings warnings = new Warnings();
	/** Set for a TYPE_SCROLL_INSENSITIVE result; the cursor then leaves each row fetched in lastRow. */
	public boolean scrollInsensitive;
	public RowRecord lastRow;
	/** The most rows the result gives (0: no limit). */
	public int maxRows;

	private File cacheFile;
	private RandomAccessFile cache;
	private final List<Long> offsets = new ArrayList<>();
	private int position;
	private boolean fetchedAll;

	/** 1 for catalog results that the driver fixes up, 2 for a server cursor's rows. */
	public abstract int getMode();

	/** Whether the cursor can stop by itself after {@code count} rows. */
	protected abstract boolean supportsRowCount(int count) throws SQLException;

	/** Fetches the next row into the column holders; false at the end of the rows. */
	public abstract boolean fetch(int size) throws SQLException;

	/** The holder of column {@code column} (1-based) of the current row. */
	public abstract ColumnData getColumnHolder(int column, int mode) throws SQLException;

	public abstract ColumnInfo[] getColumns();

	public abstract void writeRecord(RandomAccessFile file, RowRecord record) throws SQLException, IOException;

	public abstract RowRecord readRecord(RandomAccessFile file) throws SQLException, IOException;

	/** Writes a LOB value of a row to the file (as its row brought it), for readRowLob; cursors without LOBs have none. */
	public void writeRowLob(RandomAccessFile file, RowRecordLob lob) throws SQLException, IOException
	{
		throw new SQLFeatureNotSupportedException("LOB values");
	}

	public RowRecordLob readRowLob(RandomAccessFile file) throws SQLException, IOException
	{
		throw new SQLFeatureNotSupportedException("LOB values");
	}

	/** Rows to ask the server for at a time (0: the cursor's own choice). */
	public abstract void setFetchSize(int size);

	/** Forgets the server cursor. */
	public abstract void clearCursor() throws SQLException;

	/** Ready for another execute: no rows fetched, none kept. */
	public void reset()
	{
		rowCount = 0;
		lastRow = null;
		closeCache();
	}

	private boolean fetchRow() throws SQLException
	{
		// maxRows is tested before fetch is called, so no row past the limit is read. With maxRows
		// 10, the eleventh call returns false without fetching.
		if ((maxRows > 0 && rowCount >= maxRows) || !fetch(1))
			return false;
		rowCount++;
		return true;
	}

	/** Fetches the next row into the temporary file; false at the end of the rows. */
	private boolean cacheRow() throws SQLException
	{
		// Once the end has been seen, fetchedAll keeps fetch from being called again until
		// closeCache clears it.
		if (fetchedAll || !fetchRow())
		{
			fetchedAll = true;
			return false;
		}
		try
		{
			if (cache == null)
			{
				// The temporary file is made only when the first row is cached, so an empty result
				// makes none.
				cacheFile = File.createTempFile("rows", ".tmp");
				cache = new RandomAccessFile(cacheFile, "rw");
			}
			// Each row is appended at the end of the file. Row n starts at offsets[n-1].
			long end = cache.length();
			offsets.add(end);
			cache.seek(end);
			// This relies on fetch leaving the row in lastRow, which the cursor does while
			// scrollInsensitive is set.
			writeRecord(cache, lastRow);
		}
		catch (IOException e)
		{
			throw requestContext.wrap(e);
		}
		return true;
	}

	/** Makes row {@code row} (1-based) of a scroll-insensitive result current. */
	private boolean moveTo(int row) throws SQLException
	{
		// Rows are fetched only as far as the row asked for, or until the rows end.
		while (row > offsets.size() && cacheRow())
		{
		}
		if (row < 1 || row > offsets.size())
		{
			// A row out of range leaves the position before the first row (0) or after the last
			// (size + 1). next or previous then steps back into the rows.
			position = row < 1 ? 0 : offsets.size() + 1;
			return false;
		}
		try
		{
			cache.seek(offsets.get(row - 1));
			// Loading the record puts its values back in the column holders, as a fetch would.
			readRecord(cache).load(this);
		}
		catch (IOException e)
		{
			throw requestContext.wrap(e);
		}
		position = row;
		return true;
	}

	@Override
	public boolean next() throws SQLException
	{
		return scrollInsensitive ? moveTo(position + 1) : fetchRow();
	}

	@Override
	public int getType()
	{
		return scrollInsensitive ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public boolean previous() throws SQLException
	{
		return scrollInsensitive ? moveTo(position - 1) : ImplResultSet.super.previous();
	}

	@Override
	public boolean first() throws SQLException
	{
		return scrollInsensitive ? moveTo(1) : ImplResultSet.super.first();
	}

	@Override
	public boolean last() throws SQLException
	{
		if (!scrollInsensitive)
			return ImplResultSet.super.last();
		// last needs the row count, so every remaining row is fetched and cached first.
		while (cacheRow())
		{
		}
		return moveTo(offsets.size());
	}

	@Override
	public boolean absolute(int row) throws SQLException
	{
		if (!scrollInsensitive)
			return ImplResultSet.super.absolute(row);
		if (row >= 0)
			return moveTo(row);
		while (cacheRow())
		{
		}
		// Negative rows count from the end. With 10 rows, -1 is row 10 and -10 is row 1; -11 gives
		// 0, before the first row.
		return moveTo(offsets.size() + 1 + row);
	}

	@Override
	public int getColumnCount()
	{
		return getColumns().length;
	}

	@Override
	public String getColumnName(int column)
	{
		// Columns are 1-based here but 0-based in the array.
		return getColumns()[column - 1].name;
	}

	@Override
	public int getColumnType(int column)
	{
		return getColumns()[column - 1].sqlType;
	}

	@Override
	public String getColumnTypeName(int column)
	{
		return getColumns()[column - 1].typeName;
	}

	@Override
	public int getPrecision(int column)
	{
		return getColumns()[column - 1].precision;
	}

	@Override
	public int getScale(int column)
	{
		return getColumns()[column - 1].scale;
	}

	@Override
	public Object getObject(int column) throws SQLException
	{
		return getObject(column, Object.class);
	}

	@Override
	public Object getObject(int column, Class<?> type) throws SQLException
	{
		return getColumnHolder(column, 0).getObject(type);
	}

	/** Drops the rows kept aside. */
	@Override
	public void close() throws SQLException
	{
		closeCache();
	}

	private void closeCache()
	{
		if (cache != null)
		{
			try
			{
				cache.close();
			}
			catch (IOException e)
			{
				// the file goes anyway
			}
			// The temporary file is deleted whenever the cache closes, which happens on both reset
			// and close.
			cacheFile.delete();
			cache = null;
		}
		offsets.clear();
		position = 0;
		// Clearing fetchedAll lets the cursor fetch again after the next execute.
		fetchedAll = false;
	}
}
