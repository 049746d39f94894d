/*
 * Buffers batch rows whose encoded values sit back to back in one byte array, sized from the
 * estimated row size and the connection's batch buffer limit. bindRow appends each column's bytes
 * at totalBytes. hasRoom reports whether another rowSize bytes still fit, and copyOut hands out
 * ranges of the array by offset.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;

class FixedRowBatch extends RowBatch
{
	private byte[]			        buffer;
	int						rowSize;
	int						flushThreshold;

    FixedRowBatch(
		OracleImplConnection connection, ColumnDescriptor[] columns,
		RequestContext context, macromedia.jdbc.oraclebase.ParameterSource rowSource, 
        int[] columnIndexes,
        int capacity, int rowSize, int version) throws SQLException
	{
		super(
			connection, columns, context, rowSource, columnIndexes, 
            capacity, version);

        // Any version other than these three leaves chunkType at its default of zero.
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
		this.rowSize = rowSize;

		// batchBufferKb is in kilobytes; shifting by 10 multiplies by 1024, so 64 gives 65536
		// bytes.
		int maxSize = (connection.batchBufferKb << 10);
        int size = capacity * this.rowSize;
		// The array holds capacity rows, capped at the byte limit but never smaller than one row;
		// e.g. 490 rows of 200 bytes is 98000, cut to 65536.
		if (size > maxSize)
			size = maxSize;
		if (this.rowSize > size)
			size = this.rowSize;
		buffer = new byte[size];
		// hasRoom is true only while one more row of rowSize bytes still fits after totalBytes.
		flushThreshold = size - this.rowSize;
    }

    @Override
    public boolean hasRoom()
    {
        return totalBytes <= flushThreshold;
    }

    @Override
    public void bindRow() throws SQLException
    {
		int					total;
		int					length;

        // Only the per-row arrays grow here; the byte array keeps its size.
        if (rowCount == capacity)
            grow(buffer.length);

		// A local running offset means a failing fetch leaves totalBytes unchanged.
		total = totalBytes;
		try
		{
			for (int i = 0; i < accessors.length; i++)
			{
                RowBatch.ColumnAccessor                 accessor;

                accessor = accessors[i];

                if (accessor.isNull())
                    values[i][rowCount] = 0xffffffff;
                else
                {
                    length = accessor.fetch(buffer, total);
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

    @Override
    public void copyOut(
        int                          srcPos,
        byte[]                       dst,
        int                          dstPos,
        int                          len)
    {
        System.arraycopy(buffer, srcPos, dst, dstPos, len);
    }
}
