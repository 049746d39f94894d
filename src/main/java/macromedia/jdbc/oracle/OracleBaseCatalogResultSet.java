/*
 * Serves a catalog query's rows straight from the cursor its statement holds, with column metadata
 * built once from the cursor's description and the connection's server version. Fetching, fetch
 * size, row-count checks and cursor clearing all go to that cursor. Rows cannot be spooled to a
 * file, so scrolling is refused, and closing the result closes the statement first.
 */
package macromedia.jdbc.oracle;

import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import macromedia.jdbc.oraclebase.BaseResultSet;
import macromedia.jdbc.oraclebase.ColumnValue;
import macromedia.jdbc.oraclebase.RowRecord;

/**
 * The rows of a catalog call: those of the dictionary query its statement ran, read through the
 * statement's cursor (OracleCatalogResultSet fixes them up). Closing the result closes the statement.
 */
public class OracleBaseCatalogResultSet extends BaseResultSet
{
	protected final OracleImplStatement statementState;
	private final OracleCursor cursor;
	private ResultColumn[] columns;

	public OracleBaseCatalogResultSet(OracleStatementState statementState)
	{
		super(statementState);
		this.statementState = (OracleImplStatement)statementState;
		// Read once here, so the cursor the statement holds at construction is the one every fetch
		// uses.
		cursor = this.statementState.activeCursor;
	}

	@Override
	public boolean fetch(int numOfRows) throws SQLException
	{
		return cursor.fetch(numOfRows);
	}

	@Override
	public ResultColumn[] getColumns()
	{
		// Built on the first call and cached; later calls return the same array.
		if (columns == null)
		{
			ColumnDescriptor[] described = cursor.getColumns();
			columns = new ResultColumn[described.length];
			for (int i = 0; i < columns.length; i++)
				columns[i] = new ResultColumn(described[i], statementState.oracleConnection.serverVersion);
		}
		return columns;
	}

	@Override
	public ColumnValue getColumnHolder(int colNum, int mode) throws SQLException
	{
		// colNum is 1-based: column 1 is element 0.
		return getColumns()[colNum - 1].valueAccessor;
	}

	@Override
	protected boolean supportsRowCount(int count) throws SQLException
	{
		return cursor.supportsRowCount(count);
	}

	@Override
	public void setFetchSize(int size)
	{
		cursor.setFetchSize(size);
	}

	@Override
	public void clearCursor() throws SQLException
	{
		cursor.clearCursor();
	}

	/** Catalog results do not scroll: no rows are kept aside. */
	@Override
	public void writeRecord(RandomAccessFile file, RowRecord record) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("scrollable catalog results");
	}

	@Override
	public RowRecord readRecord(RandomAccessFile file) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("scrollable catalog results");
	}

	@Override
	public void close() throws SQLException
	{
		// The statement owns the cursor, so it is closed before the base result set's own cleanup.
		statementState.close();
		super.close();
	}
}
