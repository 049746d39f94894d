package macromedia.jdbc.oraclebase;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the rows of a row source into a table: {@link #load} reads the rows from the source's
 * current position, each row's columns in the order of the table's columns, and returns the number
 * of rows loaded. This base loads them with one INSERT a row; a driver's load sends them its own way
 * and falls back on this where it must. A row that fails is left out and logged; once more rows
 * have failed than the error tolerance allows, the load stops with an error.
 */
public abstract class BaseBulkLoad
{
	protected final BaseConnection parent;
	protected ParameterSource rowSource;
	private String tableName;
	private long batchSize;
	/** The most rows to load; -1: all. */
	protected long maxRows = -1;
	/** The most rows that may fail before the load stops; -1: any number. */
	protected long errorTolerance = -1;
	/** Seconds to wait for the server; 0: no limit. */
	protected long timeoutSeconds;
	/** Options of the load (bit 0x80: the server's load option). */
	protected int options;
	/** Rows read from the source, rows loaded and rows failed by the running load. */
	protected long currentRow;
	protected long rowsLoaded;
	protected long errorCount;
	/** The positions in the source of the rows that failed. */
	protected final List<Long> failedRowOffsets = new ArrayList<>();
	protected final Warnings warnings = new Warnings();
	private Writer log;

	protected BaseBulkLoad(BaseConnection parent)
	{
		this.parent = parent;
	}

	/** The table to load, {@code table} or {@code owner.table}. */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	/** The rows sent to the server at a time (0: as many as the driver's batch buffer holds). */
	public void setBatchSize(long rows)
	{
		batchSize = rows;
	}

	public long getBatchSize()
	{
		return batchSize;
	}

	/** The most rows to load (-1: all); rows left over give a warning. */
	public void setMaxRows(long rows)
	{
		maxRows = rows;
	}

	/** The most rows that may fail before the load stops (-1: any number). */
	public void setErrorTolerance(long errors)
	{
		errorTolerance = errors;
	}

	/** Seconds the load waits for the server at most (0: no limit). */
	public void setTimeout(long seconds)
	{
		timeoutSeconds = seconds;
	}

	/** Where the rows that fail and the load's warnings are logged (null: nowhere). */
	public void setLog(Writer log)
	{
		this.log = log;
	}

	/** The warnings of the last load. */
	public SQLWarning getWarnings()
	{
		return warnings.get();
	}

	/** Loads the rows of {@code rows}; returns the number of rows loaded. */
	public long load(ParameterSource rows) throws SQLException
	{
		rowSource = rows;
		// Counters and the failed-row list start over with each load. currentRow is reset in
		// fetchRows instead.
		rowsLoaded = 0;
		errorCount = 0;
		failedRowOffsets.clear();
		warnings.clear();
		return fetchRows();
	}

	/**
	 * Loads the rows with an INSERT each: {@code INSERT INTO table VALUES (?, ...)} with a
	 * parameter for each column of the source.
	 */
	protected long fetchRows() throws SQLException
	{
		// There is one marker per source column: 3 columns give INSERT INTO t VALUES (?, ?, ?).
		// The table name goes in as given, unquoted.
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTableName()).append(" VALUES (");
		for (int i = 0; i < rowSource.getParameterCount(); i++)
			sql.append(i == 0 ? "?" : ", ?");
		currentRow = 0;
		try (PreparedStatement insert = parent.prepareStatement(sql.append(')').toString()))
		{
			// The limit is tested before advance, so the source never moves past the last row
			// loaded. Only loaded rows count toward maxRows; failed rows do not.
			while ((maxRows == -1 || rowsLoaded < maxRows) && rowSource.advance())
			{
				currentRow++;
				try
				{
					for (int i = 0; i < rowSource.getParameterCount(); i++)
						insert.setObject(i + 1, rowSource.getObject(i));
					// The count executeUpdate reports is added, so a row adds only what the server
					// says it inserted.
					rowsLoaded += insert.executeUpdate();
				}
				catch (SQLException e)
				{
					// The failed row is skipped and the loop goes on with the next one.
					failedRowOffsets.add(rowSource.getPosition());
					logError(e);
					// The increment runs only when a tolerance is set, so with -1 errorCount stays
					// 0. With a tolerance of 2, the third failure stops the load.
					if (errorTolerance != -1 && ++errorCount > errorTolerance)
					{
						logMessage("Error tolerance limit exceeded.\n", null);
						// try-with-resources closes the INSERT as this error leaves.
						throw parent.getExceptions().createStateError(6175, "HY000");
					}
				}
			}
		}
		return rowsLoaded;
	}

	/** Logs an error or warning of the current row. */
	protected void logError(SQLException e)
	{
		logMessage("Row " + rowSource.getPosition() + ": ", e);
	}

	/** Logs {@code message}, then the text of {@code cause}, if any, on a line of its own. */
	protected void logMessage(String message, Exception cause)
	{
		// With no log, nothing is written and no error is raised.
		if (log == null)
			return;
		try
		{
			log.write(message);
			if (cause != null)
				log.write(cause.getMessage() + "\n");
			log.flush();
		}
		catch (IOException e)
		{
			// a log that cannot be written does not stop the load
		}
	}

	/** Lets go of the row source; the next load describes its table again. */
	public void dispose()
	{
		rowSource = null;
	}
}
