package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.oracleutil.ByteStore;
import macromedia.oracleutil.UtilException;

/**
 * The batch of a table with a column over 4000 bytes (LONG, LONG RAW, CLOB, BLOB): each value is
 * streamed into one growing store, and a row with a value over 65520 bytes is sent split (indicator
 * 9), in pieces of at most 65520 bytes. The batch is full at its row capacity or once its data
 * passes the connection's batch buffer size.
 */
class LargeRowBatch extends RowBatch
{
	/**
	 * Holds every value of the batch back to back. A value's offset is the running byte total when
	 * it was bound.
	 */
	private final ByteStore data = new ByteStore(Integer.MAX_VALUE);
	private final int maxBytes;

	LargeRowBatch(
		OracleImplConnection connection, ColumnDescriptor[] columns,
		RequestContext context, macromedia.jdbc.oraclebase.ParameterSource rowSource,
		int[] columnIndexes, int capacity, int version) throws SQLException
	{
		super(connection, columns, context, rowSource, columnIndexes, capacity, version);
		// Versions other than 100, 200 and 300 keep the chunk type RowBatch set.
		switch (version)
		{
			case 100:
				chunkType = 12;
				break;
			case 200:
				chunkType = 28;
				break;
			case 300:
				chunkType = 60;
				break;
		}
		// The size is in KiB, e.g. 64 gives 65536 bytes.
		maxBytes = connection.batchBufferKb << 10;
	}

	@Override
	public boolean hasRoom()
	{
		// Room is checked before a row is added, so the last row may take the batch past maxBytes.
		return rowCount < capacity && totalBytes < maxBytes;
	}

	@Override
	public void reset() throws UtilException
	{
		super.reset();
		data.clear();
	}

	@Override
	public void bindRow() throws SQLException
	{
		// totalBytes is committed only after every column succeeds.
		int total = totalBytes;
		try
		{
			for (int i = 0; i < accessors.length; i++)
			{
				RowBatch.ColumnAccessor accessor = accessors[i];
				if (accessor.isNull())
					values[i][rowCount] = -1;
				else
				{
					// Writes the value at offset total and returns its length. A later column's
					// value follows it.
					int length = accessor.fetchTo(data, total);
					values[i][rowCount] = length;
					total += length;
				}
			}
		}
		catch (Exception e)
		{
			throw context.wrap(e);
		}
		totalBytes = total;
	}

	/**
	 * A row with a value over 65520 bytes gets indicator 9; its length is measured by the chunk
	 * writer of writeTo without output. Other rows are measured as in every batch.
	 */
	@Override
	public void finishRow() throws UtilException
	{
		boolean split = false;
		for (int i = 0; i < columns.length; i++)
			split |= getValue(rowCount, i) > 65520;
		if (!split)
		{
			super.finishRow();
			return;
		}
		int[] srcPos = new int[1];
		int[] total = { 1 };
		byte[] control = new byte[1];
		int col = countFittingColumns(rowCount);
		// Measures only, with null output. The loop continues while chunkColumns reports control
		// 3.
		int rest = writeChunk(null, rowCount, 1, col, getValue(rowCount, 0), srcPos, total);
		do
		{
			int count = chunkColumns(rowCount, col, rest, control);
			total[0] += 1;
			rest = writeChunk(null, rowCount, col, count, rest, srcPos, total);
			// The last column of a chunk can continue into the next chunk, hence count - 1.
			col += count - 1;
		} while (control[0] == 3);
		lengths[rowCount] = total[0];
		indicators[rowCount] = 9;
		totalLength += total[0];
		rowCount += 1;
	}

	@Override
	public void copyOut(int srcPos, byte[] dst, int dstPos, int len)
	{
		data.readBytes(srcPos, dst, dstPos, len);
	}
}
