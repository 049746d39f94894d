/*
 * Collects rows from a parameter source into a batch and serializes them for a PacketWriter.
 * create picks a subclass from the columns' maximum lengths. For each row, the subclass's bindRow
 * stores each column's byte length in values, or -1 for NULL. finishRow then derives the row's
 * encoded length and indicator byte and advances rowCount. writeTo emits indicator, optional
 * length, column counts and each length-prefixed value, and checks the bytes written against what
 * finishRow recorded. initAccessors builds one accessor per column, chosen from the column's type
 * code and the source, to turn source values into bytes. reset clears the counters so the same
 * arrays serve the next batch.
 */
package macromedia.jdbc.oracle;

import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.jdbc.oraclebase.OracleNumber;
import macromedia.oracleutil.ByteStore;
import macromedia.oracleutil.Debug;
import macromedia.oracleutil.UtilException;

public abstract class RowBatch
{
    private static String             	footprint = "$Revision: #2 $";
    /**
     * Most columns one column-count byte covers; wider rows are written in groups of this size.
     */
    static int                        	maxColumns = 255;
	protected ColumnDescriptor[]		columns;
	protected OracleImplConnection		connection;
	protected RequestContext			context;
	protected macromedia.jdbc.oraclebase.ParameterSource rowSource;
	/**
	 * columnIndexes[i] is the rowSource parameter index that feeds batch column i.
	 */
	protected int[]						columnIndexes;
	/**
	 * Length of the per-row arrays; grow can raise it.
	 */
	protected int						capacity;
	/**
	 * values[column][row] holds the encoded byte length of each value, or -1 for NULL.
	 */
	protected int[][]					values;
	/**
	 * lengths[row] is the row's full encoded length from finishRow, and indicators[row] the
	 * leading byte chosen for it.
	 */
	protected int[]						lengths;
    protected byte[]                    indicators;
    protected int                       version;
	/**
	 * rowCount counts finished rows, totalBytes the value bytes stored by bindRow, and totalLength
	 * the row lengths from finishRow including header bytes.
	 */
	protected int						rowCount;
	protected int						totalBytes;
	protected int						totalLength;
    /**
     * Starting indicator for each row, set by the subclass constructor.
     */
    protected byte                      chunkType;

    /**
     * Any column with maxLength over 4000 selects LargeRowBatch with up to 8192 rows. Otherwise
     * FixedRowBatch is sized from the computed row size and the connection's batch buffer. A
     * rowLimit of 0 puts no cap on capacity; a positive one caps it, e.g. rowLimit 500 gives
     * LargeRowBatch capacity 500.
     */
    public static RowBatch create(
        OracleImplConnection         connection,
        ColumnDescriptor[]           columns,
        RequestContext               context,
        macromedia.jdbc.oraclebase.ParameterSource      rowSource,
        int[]                        columnIndexes,
        int                          rowLimit,
        int                          version) throws SQLException
    {
        RowBatch                     batch;
        int                          targetSize;
        boolean                      largeRows = false;

        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i].maxLength > 4000)
            {
                largeRows = true;
                break;
            }
        }
        
        if (largeRows)
        {
            int                      capacity;

            capacity = 8192;
            if (rowLimit != 0 && rowLimit < capacity)
                capacity = rowLimit;
            batch = new LargeRowBatch(
                connection, columns, context, rowSource, 
                columnIndexes, capacity, version);
        }
        else
        {
            int                      rowsPerBatch;
            int                      rowSize;
            int                      capacity;

            // rowSize briefly holds batchBufferKb only to derive targetSize in bytes, then takes
            // the computed row size.
            rowSize = connection.batchBufferKb;
            targetSize = rowSize << 10;
            rowSize = RowSizeCalculator.compute(columns, false);
            // A zero row size becomes one so the division below cannot fail.
            if (rowSize == 0)
                rowSize = 1;
            // Example: a 65536-byte target and 200-byte rows give 327 rows per batch.
            rowsPerBatch = targetSize / rowSize;
            if (rowsPerBatch == 0)
                rowsPerBatch = 1;

            // A row limit below the rows-per-batch figure becomes the capacity directly.
            if (rowLimit != 0 && rowLimit < rowsPerBatch)
                capacity = rowLimit;
            else
            {
                // Otherwise capacity is 1.5 times rows per batch, e.g. 327 + 163 = 490, still
                // capped by a row limit. FixedRowBatch caps its byte array at the buffer limit
                // anyway.
                capacity = rowsPerBatch + (rowsPerBatch / 2);
                if (rowLimit != 0 && rowLimit < capacity)
                    capacity = rowLimit;
            }

            batch = new FixedRowBatch(
                connection, columns, context,
                rowSource, columnIndexes, capacity, rowSize, version);
        }

        return batch;
    }

    /**
     * initAccessors queries rowSource's parameter count, mode and SQL types while the batch is
     * being built, so rowSource must answer them by then.
     */
    protected RowBatch(
        OracleImplConnection         connection,
        ColumnDescriptor[]           columns,
        RequestContext               context,
        macromedia.jdbc.oraclebase.ParameterSource      rowSource,
        int[]                        columnIndexes,
        int                          capacity,
        int                          version) throws SQLException
    {
        this.connection = connection;
        this.columns = columns;
        this.rowSource = rowSource;
        this.columnIndexes = columnIndexes;
        this.context = context;
        this.capacity = capacity;
        this.version = version;
        values = new int[columns.length][capacity];
        lengths = new int[capacity];
        indicators = new byte[capacity];

        // accessors is allocated before initAccessors fills it slot by slot.
        accessors = new ColumnAccessor[columns.length];
        initAccessors();
    }

    /**
     * Enlarges the per-row arrays to the number of rows that fill bytes would hold at the current
     * average row size, plus 10%. For example, totalBytes 40000 over capacity 100 is 400 bytes per
     * row; fill 65536 then gives 163, and 179 with the margin. Only the first capacity entries are
     * copied. An average below one byte (rows of NULLs) counts as one byte.
     */
    protected void grow(int fill)
    {
        int                          newCapacity;
        int[][]                      oldValues;
        int[]                        oldLengths;
        byte[]                       oldInd;

        /*
         * Avg. number of rows per avail bytes + 10%.
         */
        newCapacity = (fill / Math.max(1, totalBytes / capacity));
        newCapacity += newCapacity / 10;

        oldValues = values;
        values = new int[columns.length][newCapacity];
        for (int i = 0; i < columns.length; i++)
            for (int j = 0; j < capacity; j++)
                values[i][j] = oldValues[i][j];

        oldLengths = lengths;
        lengths = new int[newCapacity];
        for (int j = 0; j < capacity; j++)
            lengths[j] = oldLengths[j];

        oldInd = indicators;
        indicators = new byte[newCapacity];
        for (int j = 0; j < capacity; j++)
            indicators[j] = oldInd[j];

        // capacity changes last because the copy loops above still need the old count.
        capacity = newCapacity;
    }

    /**
     * values is indexed column first, so the arguments are swapped here; the result is a byte
     * length or -1 for NULL.
     */
    final int getValue(int row, int column)
    {
        return values[column][row];
    }

    private final byte getIndicator(int row)
    {
        return indicators[row];
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getTotalLength()
    {
        return totalLength;
    }

    public int getLength(int row)
    {
        return lengths[row];
    }

	public abstract boolean hasRoom()
        ;

	/**
	 * Only the counters are cleared; the arrays, and any capacity gained through grow, are reused
	 * and overwritten by later rows.
	 */
	public void reset() throws UtilException
    {
		rowCount = 0;
        totalBytes = 0;
        totalLength = 0;
	}

    /**
     * Computes the encoded size of the row just bound at index rowCount, using the same per-value
     * sizes writeTo emits. It stores that size and the row's indicator, then advances rowCount, so
     * it follows bindRow once per row. Example: version 300 with two columns of 5 bytes and NULL
     * gives 6 + 1 + 4 = 11 bytes.
     */
    public void finishRow() throws UtilException
    {
        byte                         indicator = chunkType;
        int                          rowLength;

        rowLength = 0;
        for (int i = 0; i < columns.length; i++)
        {
            int                      length;

            length = getValue(rowCount, i);
            // Versions other than 300 spend two length bytes per value (NULL is just two bytes).
            // Version 300 spends one byte up to 250, three bytes above it, and one byte for NULL.
            if (version != 300)
            {
                if (length == -1)
                    length = 2;
                else
                    length += 2;
            }
            else if (length == -1)
                length = 1;
            else if (length <= 250)
                length += 1;
            else
            {
                // Debug.check asserts no single value here exceeds 65520 bytes.
                Debug.check(
                    "not expecting large chunks", length <= 65520);
                length += 3;
            }

            rowLength += length;
        }

        // Starting type 60 drops to 12 once the row's value bytes pass 65516.
        if (rowLength > 65516 && indicator == 60)
            indicator = 12;

        // Rows wider than maxColumns get indicator 8 and pay two bytes per group, matching the
        // separator and count bytes writeTo emits. The first group's missing separator leaves room
        // for the indicator byte. Example: 600 columns give 2*2 + 2 = 6 bytes: indicator, three
        // counts (255, 255, 90) and two separators.
        if (columns.length > maxColumns)
        {
            indicator = 8;
            rowLength += (columns.length / maxColumns) << 1;
            if ((columns.length % maxColumns) != 0)
                rowLength += 2;
        }
        else if (indicator != 12)
            rowLength += 4;
        else
            rowLength += 2;

        totalLength += rowLength;

        lengths[rowCount] = rowLength;
        indicators[rowCount] = indicator;
        rowCount += 1;
    }

    public abstract void bindRow() throws SQLException
        ;

    public abstract void copyOut(
        int                          srcPos,
        byte[]                       dst,
        int                          dstPos,
        int                          len) throws UtilException
        ;

    /**
     * Writes every finished row in order, starting each with its indicator byte. Indicator 9 rows
     * take the chunked layout; all other rows take the plain layout. Value bytes come from the
     * batch at a running source offset, since bindRow stored them back to back. Each row's byte
     * count is checked against lengths[i] and the sum against totalLength, so finishRow's
     * arithmetic and this layout must change together.
     */
    public void writeTo(macromedia.jdbc.oracle.net8.PacketWriter out) throws UtilException
    {
        int                          rows;
        int[]                        srcPos;
        int[]                        writeTotal;
        int                          writeOffset;

        rows = rowCount;
        // One-element arrays let writeChunk advance the source offset and the row byte count in
        // place.
        srcPos = new int[1];
        srcPos[0] = 0;
        writeTotal = new int[1];

        writeOffset = 0;
        for (int i = 0; i < rows; i++)
        {
            int                      columnsToWrite;
            int                      col;
            byte                     indicator;

            writeTotal[0] = 0;

            indicator = getIndicator(i);
            out.writeByte(indicator);
            writeTotal[0] += 1;
            columnsToWrite = columns.length;

            // In the chunked layout, the first chunk runs through the first value over 65520
            // bytes. Each later chunk is preceded by a control byte, 3 while more chunks follow
            // and 6 on the last one.
            if (indicator == 9)
            {
                int                      splitLength;
                int                      lastCol;
                byte[]                   writeControl;

                col = 0;
                lastCol = countFittingColumns(i);
                col += lastCol;
                // splitLength starts as column 0's length; writeChunk returns what remains of a
                // value cut at 65520 bytes, and the next chunk resumes with that remainder.
                splitLength = getValue(i, 0);
                splitLength = writeChunk(
                    out, i, 1, lastCol, splitLength, srcPos, writeTotal);
                do
                {
                    writeControl = new byte[1];

                    lastCol = chunkColumns(i, col, splitLength, writeControl);

                    out.writeByte(writeControl[0]);
                    writeTotal[0] += 1;
                    splitLength = writeChunk(
                        out, i, col, lastCol, splitLength, srcPos, writeTotal);
                    // col advances by lastCol - 1 because each chunk's first value is the
                    // remainder carried over, not a new column.
                    col += lastCol - 1;
                } while (writeControl[0] == 3);
            }
            else
            {
                // Only indicators other than 12 and 8 carry the two-byte row length, matching the
                // 4 versus 2 header bytes finishRow counted.
                if (indicator != 12 && indicator != 8)
                {
                    out.writeShort(getLength(i));
                    writeTotal[0] += 2;
                }

                for (col = 0; col < columnsToWrite;)
                {
                    int                      toWrite;

                    if (columnsToWrite - col > maxColumns)
                        toWrite = maxColumns;
                    else
                        toWrite = columnsToWrite - col;

                    // Every group after the first is preceded by a separator byte: 0 if more
                    // groups follow, 4 before the last.
                    if (col != 0)
                    {
                        if (col + toWrite < columnsToWrite)
                            out.writeByte((byte) 0);
                        else
                            out.writeByte((byte) 4);
                        writeTotal[0] += 1;
                    }

                    out.writeByte((byte) toWrite);
                    writeTotal[0] += 1;

                    for (int j = 0; j < toWrite; j++)
                    {
                        int                      length;

                        length = getValue(i, col + j);
                        // These encodings must mirror the per-value sizes finishRow sums. Version
                        // 300 writes 0xff for NULL, one length byte up to 250, else 0xfe plus a
                        // two-byte length. Other versions write 0xffff for NULL, else a two-byte
                        // length.
                        if (version == 300)
                        {
                            if (length == -1)
                            {
                                out.writeByte((byte) 0xff);
                                writeTotal[0] += 1;
                                // NULL leaves length 0 so srcPos does not move; bindRow stored no
                                // bytes for it.
                                length = 0;
                            }
                            else if (length <= 250)
                            {
                                out.writeByte((byte) length);
                                out.writeBatchData(this, srcPos[0], length);
                                writeTotal[0] += length + 1;
                            }
                            else
                            {
                                out.writeByte((byte) 0xfe);
                                out.writeShort(length);
                                out.writeBatchData(this, srcPos[0], length);
                                writeTotal[0] += length + 3;
                            }
                        }
                        else
                        {
                            if (length == -1)
                            {
                                out.writeByte((byte) 0xff);
                                out.writeByte((byte) 0xff);
                                writeTotal[0] += 2;
                                length = 0;
                            }
                            else
                            {
                                out.writeShort(length);
                                out.writeBatchData(this, srcPos[0], length);
                                writeTotal[0] += length + 2;
                            }
                        }

                        srcPos[0] += length;
                    }

                    col += toWrite;
                }
            }

            // Debug.check ties the bytes just written to the length finishRow recorded for this
            // row.
            Debug.check(
                "unexpected row length", writeTotal[0] == getLength(i));
            writeOffset += writeTotal[0];
        }

        Debug.check(
            "unexpected total length", writeOffset == totalLength);
    }

    /**
     * Writes a count byte and then up to columns values. The first value's size comes from length;
     * later sizes are read from startColumn onward, advancing srcPos and writeTotal. A value over
     * 65520 bytes is cut: only 65520 bytes are written and the remainder is returned. Otherwise
     * the result is 0. With a null writer only srcPos and writeTotal change, so the call measures
     * a chunk without emitting it.
     */
    protected int writeChunk(
        macromedia.jdbc.oracle.net8.PacketWriter        out,
        int                          row,
        int                          startColumn,
        int                          columns,
        int                          length,
        int[]                        srcPos,
        int[]                        writeTotal) throws UtilException
    {
        int                          writeTotalColumns;

        writeTotalColumns = 0;

        if (out != null)
            out.writeByte((byte) columns);
        writeTotal[0] += 1;

        do
        {
            writeTotalColumns += 1;
            if (version != 300)
            {
                if (length == -1)
                {
                    if (out != null)
                    {
                        out.writeByte((byte) 0xff);
                        out.writeByte((byte) 0xff);
                    }
                    writeTotal[0] += 2;
                    length = 0;
                }
                else if (length <= 65520)
                {
                    if (out != null)
                    {
                        out.writeShort(length);
                        out.writeBatchData(this, srcPos[0], length);
                    }
                    writeTotal[0] += length + 2;
                }
                else
                {
                    // Debug.check asserts only the last value of a chunk is cut. Example: a
                    // 70000-byte value writes 65520 bytes plus its 2-byte length and returns 4480.
                    Debug.check(
                        "unexpected columns written",
                        writeTotalColumns == columns);
                    /*
                     * Write the first 65520 bytes and return what remains.
                     */
                    if (out != null)
                    {
                        out.writeShort(65520);
                        out.writeBatchData(this, srcPos[0], 65520);
                    }
                    writeTotal[0] += 65522;
                    srcPos[0] += 65520;
                    return length - 65520;
                }
            }
            else
            {
                if (length == -1)
                {
                    if (out != null)
                    {
                        out.writeByte((byte) 0xff);
                    }
                    writeTotal[0] += 1;
                    length = 0;
                }
                else if (length <= 250)
                {
                    if (out != null)
                    {
                        out.writeByte((byte) length);
                        out.writeBatchData(this, srcPos[0], length);
                    }
                    writeTotal[0] += length + 1;
                }
                else if (length <= 65520)
                {
                    if (out != null)
                    {
                        out.writeByte((byte) 0xfe);
                        out.writeShort(length);
                        out.writeBatchData(this, srcPos[0], length);
                    }
                    writeTotal[0] += length + 3;
                }
                else
                {
                    // Version 300 counts 65523 bytes for a cut value: the 0xfe marker, two length
                    // bytes and 65520 data bytes.
                    Debug.check(
                        "unexpected columns written",
                        writeTotalColumns == columns);
                    /*
                     * Write the first 65520 bytes and return what remains.
                     */
                    if (out != null)
                    {
                        out.writeByte((byte) 0xfe);
                        out.writeShort(65520);
                        out.writeBatchData(this, srcPos[0], 65520);
                    }
                    writeTotal[0] += 65523;
                    srcPos[0] += 65520;
                    return length - 65520;
                }
            }

            // Advance past the value just written; NULL counts as 0.
            srcPos[0] += length;

			// startColumn++ reads the next column's length and moves on; only the chunk's first
			// value comes from the length argument.
			if (writeTotalColumns < columns)
		        length = getValue(row, startColumn++);
        } while (writeTotalColumns < columns);
        return 0;
    }

    /**
     * Returns how many leading columns the first chunk covers. It counts up to and including the
     * first value over 65520 bytes among the first maxColumns columns, e.g. lengths 10, 70000, 5
     * give 2. With no such value it returns maxColumns for rows wider than that, and
     * Integer.MAX_VALUE when all columns fit.
     */
    protected int countFittingColumns(int row)
    {
        int                          colCount;

        if (columns.length > maxColumns)
            colCount = maxColumns;
        else
            colCount = columns.length;

        for (int col = 0; col < colCount; col++)
        {
            if (getValue(row, col) > 65520)
            {
                colCount = col + 1;
                return colCount;
            }
        }
        if (colCount == columns.length)
            colCount = 0x7FFFFFFF;

        return colCount;
    }

    /**
     * Counts values for the next chunk: one for the carried remainder in length, then columns from
     * startColumn. Counting stops after a value over 65520 bytes (included) or when the count
     * would pass maxColumns. control stays 3 when the chunk ends early and becomes 6 when the last
     * column is reached. Example: remainder 4480 followed by columns of 10 and 20 bytes gives 3
     * with control 6.
     */
    protected int chunkColumns(
        int                          row,
        int                          startColumn,
        int                          length,
        byte[]                       control)
    {
        int                          columnCount;

        columnCount = 1;

        control[0] = 3;
        // A remainder still over 65520 bytes fills a chunk by itself.
        if (length > 65520)
            return columnCount;

        for (int col = startColumn; col < columns.length; col++)
        {
            columnCount += 1;
            if (getValue(row, col) > 65520)
                return columnCount;
            if (columnCount > maxColumns)
                return maxColumns;
        }

        control[0] = 6;
        return columnCount;
    }


    /**********************************************************************
     **
     ** Column accessors: each accessor is specific to one column
     ** for a given row batch.
     **
     **********************************************************************/

    protected ColumnAccessor[]           accessors;
    /**
     * Gives each column an accessor. Columns whose source index is not below the parameter count
     * get a NullAccessor. The rest are chosen by type code and, for some codes, by the source's
     * mode or SQL type. Each chosen accessor gets the column, connection, source index and context
     * before setup(version) runs. An unlisted type code throws the context's error 6024.
     */
    private final void initAccessors() throws SQLException
    {
        ColumnAccessor               accessor;
        ColumnDescriptor             column;
        int                          sourceType;
        int                          columnIndex;
        int                          queryColumns;
        boolean                      byteMode;

        queryColumns = rowSource.getParameterCount();
        for (int i = 0; i < columns.length; i++)
        {
            columnIndex = columnIndexes[i];
            column = columns[i];
            accessor = null;

            if (columnIndex >= queryColumns)
            {
                accessor = new NullAccessor();
                accessors[i] = accessor;
            }
            else
            {
                // Mode 1 switches type codes 1 and 96 to their byte-stream accessors.
                byteMode = rowSource.getMode() == 1;
                sourceType = rowSource.getSqlType(columnIndex);
                switch (column.typeCode)
                {
                    case 1:
                    if (byteMode)
                        accessor = new BlobAccessor();
                    else
                        accessor = new StringAccessor();
                    break;

                    case 96:
                    if (byteMode)
                        accessor = new CharAccessor();
                    else
                        accessor = new PaddedStringAccessor();
                    break;

                    case 2:
                    if (sourceType == java.sql.Types.BIT 
                        || sourceType == java.sql.Types.BOOLEAN)
                        accessor = new FloatAccessor();
                    else
                        accessor = new VarcharAccessor();
                    break;

                    case 12:
                    accessor = new NumberAccessor();
                    break;

                    case 180:
                    accessor = new DateAccessor();
                    break;

                    case 181:
                    if (sourceType == java.sql.Types.TIMESTAMP)
                        accessor = new TimestampTzAccessor();
                    else
                        accessor = new NamedTypeAccessor();
                    break;

                    case 100:
                    accessor = new IntervalAccessor();
                    break;

                    case 101:
                    accessor = new BfileAccessor();
                    break;

                    case 23:
                    accessor = new RawAccessor();
                    break;

                    case 8:
                    case 112:
                    accessor = new ClobAccessor();
                    break;

                    case 24:
                    case 113:
                    accessor = new LongRawAccessor();
                    break;

                    case 231:
                    accessor = new ObjectAccessor();
                    break;

                    default:
                    throw context.errorFor(6024);
                }
                accessor.column = column;
                accessor.connection = connection;
                accessor.columnIndex = columnIndex;
                accessor.context = context;
                accessor.setup(version);

                accessors[i] = accessor;
            }
        }
    }

    /**
     * Inner class, so every accessor reads the enclosing batch's rowSource. fetch writes one
     * value's bytes at buf[off] and returns how many. fetchTo writes into a ByteStore at an offset
     * through a buffer requested from the connection with size 4000. ClobAccessor and
     * LongRawAccessor override fetchTo to stream in 65536-unit reads.
     */
    abstract class ColumnAccessor
    {
        protected ColumnDescriptor   column;
        protected int                columnIndex;
        protected OracleImplConnection        connection;
        protected RequestContext     context;

        void setup(int version) { }
        abstract int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException;

        boolean isNull() throws SQLException
        {
            return rowSource.isNull(columnIndex);
        }

        int fetchTo(ByteStore outCols, int offset) throws UtilException, SQLException
        {
            byte[]                       buf;
            int                          bytes;

            buf = connection.getByteBuffer(4000);
            bytes = fetch(buf, 0);
            outCols.write(offset, buf, 0, bytes);
            return bytes;
        }
    }

    /**
     * Treats every value as NULL and writes no bytes; used for columns with no matching source
     * parameter.
     */
    private class NullAccessor extends ColumnAccessor
    {
        @Override
        boolean isNull() throws SQLException
        {
            return true;
        }

        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            return 0;
        }
    }

    /**
     * Produces a value of fixed width size. Byte streams read up to column.maxLength bytes, are padded
     * with 0x20 up to size, and always return size. Character sources are padded with spaces to
     * size characters before encoding, so the result is the encoded width.
     */
    private class CharAccessor extends CharBufferedAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            if (rowSource.isByteStream(columnIndex))
            {
                long                     totalBytes;
                totalBytes = rowSource.getStreamBytes(
                    columnIndex, 0L, buf, off, column.maxLength);

                if (totalBytes != size)
                {
                    long                 totalChars;
                    if (totalBytes > size)
                        totalChars = size;
                    else
                    {
                        // Fills from the end of the data up to size, e.g. 3 bytes read for size 10
                        // adds 7 spaces.
                        for (totalChars = totalBytes; totalChars < size; totalChars++)
                            buf[off + (int) totalChars] = 0x20;
                    }
                }
                return (int) size;
            }
            else
            {
                long                     totalChars;
                totalChars = rowSource.getChars(
                    columnIndex, 0L, charBuffer, 0, size);

                if (totalChars != size)
                {
                    if (totalChars > size)
                        totalChars = size;
                    else
                    {
                        for (; totalChars < size; totalChars++)
                            charBuffer[(int) totalChars] = ' ';
                    }
                }
                // The count returned is the encoded width of all size characters, pad included,
                // not size itself.
                return column.converter.encodeChars(
                    charBuffer, 0, (int) size, buf, off);
            }
        }
    }

    /**
     * Caches the column's maximum length and the encoded bytes of one space; a single 0x20 byte
     * stands in if the converter throws.
     */
    private abstract class PaddedAccessor extends ColumnAccessor
    {
        protected int                size;
        protected byte[]             padding;

        @Override
        final void setup(int version)
        {
            size = column.maxLength;

            try
            {
                padding = column.converter.getBytes(" ");
            }
            catch (UtilException ex)
            {
                padding = new byte[1];
                padding[0] = 0x20;
            }
        }
    }

    /**
     * Encodes the source string cut to at most size characters, without padding; the cut counts
     * characters, not bytes.
     */
    private class StringAccessor extends PaddedAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            String                   str;
            int                      correctedLen;

            str = rowSource.getString(columnIndex);

            correctedLen = str.length();
            if (correctedLen > size)
                correctedLen = size;

            return column.converter.encodeString(str.substring(0, correctedLen), buf, off);
        }
    }

    /**
     * Encodes the whole string, then appends whole copies of the encoded space. The pad covers up
     * to column.precision characters, limited by the bytes left below size.
     */
    private class PaddedStringAccessor extends PaddedAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            String                   str;
            int                      newIndex, keyCount;
            int                      padLength;

            str = rowSource.getString(columnIndex);
            keyCount = str.length();
            newIndex = column.converter.encodeString(str, buf, off);
            padLength = column.precision - keyCount;
            // From here padLength counts bytes, not characters; a value that fills the column
            // already (or is longer) gets no pad and keeps all its bytes.
            padLength = padding.length * Math.max(0, Math.min(padLength, (size - newIndex)/ padding.length));

            // Example: precision 10, size 10, a 4-character string encoding to 4 bytes and a
            // one-byte space give min(6, 6) = 6 pad bytes and a result of 10.
            for (int i = 0; i < padLength; i++)
            {
                // i % padding.length repeats the space's bytes when one space encodes to several
                // bytes.
                buf[off + newIndex + i] = padding[i % padding.length];
            }

            return newIndex + padLength;
        }
    }

    /**
     * fetch always throws error 6024, so values reach the batch only through fetchTo. fetchTo
     * streams bytes or characters into the ByteStore in chunks of 65536.
     */
    private class ClobAccessor extends CharBufferedAccessor
    {
        macromedia.oracleutil.CharsetConverter converter;
        int                          charWidth;
        final int                    CHUNK_SIZE = 65536;

        @Override
        final void setup(int version)
        {
            converter = column.converter;

            /*
             * CLOB columns may get a dedicated converter, depending on
             * the connection and the column's conversion mode.
             */
            if (column.typeCode == 112 &&
                connection.nlsLevel > 1 &&
                column.conversionMode != 2)
            {
                converter = new macromedia.oracleutil.ClobConverter();
                if (version < 300 &&
                    !connection.hasExtendedCharset())
                    ((macromedia.oracleutil.ClobConverter) converter).useLegacyEncoding();
                else
                    ((macromedia.oracleutil.ClobConverter) converter).useStandardEncoding();
            }

            // charWidth comes from the converter the chars are encoded with and sizes the byte
            // buffer for chars.length characters.
            charWidth = converter.maxBytesPerChar();
        }

        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws SQLException
        {
            throw context.errorFor(6024);
        }

        @Override
        final int fetchTo(
            ByteStore      outCols, 
            int                          offset) throws UtilException, SQLException
        {
            byte[]                       bytes;

            if (rowSource.isByteStream(columnIndex))
            {
                int                      totalBytes;

                totalBytes = 0;
                bytes = connection.getByteBuffer(CHUNK_SIZE);
                try
                {
                    // Reads continue while each call fills the whole chunk; a short or zero read
                    // ends the loop. Example: 70000 bytes arrive as 65536 and then 4464.
                    for (int bytesFetched = CHUNK_SIZE; 
                         bytesFetched == CHUNK_SIZE;)
                    {
                        bytesFetched = 
                            (int) rowSource.getStreamBytes(
                                columnIndex, totalBytes, bytes, 0, CHUNK_SIZE);
                        if (bytesFetched != 0)
                        {
                            outCols.write(
                                offset + totalBytes, bytes, 0, bytesFetched);
                            totalBytes += bytesFetched;
                        }
                    }

                    return totalBytes;
                }
                catch (Exception ex)
                {
                    throw context.wrap(ex);
                }
            }
            else
            {
                int                      totalChars;
                int                      totalBytes;
                int                      charsFetched;
                Reader                   reader;
                char[]                   chars;

                totalChars = totalBytes = 0;
                chars = connection.getCharBuffer(CHUNK_SIZE);
                bytes = connection.getByteBuffer(chars.length * charWidth);
                reader = rowSource.getCharacterStream(columnIndex);
                try
                {
                    charsFetched = reader.read(chars);
                    // Reads until the reader returns 0 or -1. Each chunk is encoded and appended
                    // right after the bytes already written, and the byte total is returned.
                    while (charsFetched > 0)
                    {
                        int                  bytesInChunk;

                        bytesInChunk = converter.encodeChars(
                            chars, 0, charsFetched, bytes, 0);

                        outCols.write(
                            offset + totalBytes, bytes, 0, bytesInChunk);
                        
                        totalChars += charsFetched;
                        totalBytes += bytesInChunk;

                        charsFetched = reader.read(chars);
                    }

                    return totalBytes;
                }
                catch (Exception ex)
                {
                    throw context.wrap(ex);
                }
            }
        }
    }

    /**
     * Sets size to the column's maximum length and allocates that many characters for subclasses
     * that read characters.
     */
    private abstract class CharBufferedAccessor extends ColumnAccessor
    {
        protected int                size;
        char[]                       charBuffer;

        @Override
        void setup(int version)
        {
            size = column.maxLength;
            charBuffer = new char[size];
        }
    }

    /**
     * Byte streams are read into buf unchanged, up to column.maxLength bytes. Characters are capped at
     * size and then encoded. No padding is added.
     */
    private class BlobAccessor extends CharBufferedAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            if (rowSource.isByteStream(columnIndex))
            {
                int                      impliedBytes;

                impliedBytes = 
                    (int) rowSource.getStreamBytes(
                        columnIndex, 0L, buf, off, column.maxLength);
                return impliedBytes;
            }
            else
            {
                int                      impliedBytes;
                int                      numChars;

                numChars = 
                    (int) rowSource.getChars(
                        columnIndex, 0L, charBuffer, 0, size);
                if (numChars > size)
                    numChars = size;

                impliedBytes = column.converter.encodeChars(
                    charBuffer, 0, numChars, buf, off);
                return impliedBytes;
            }
        }
    }

    /**
     * fetch always throws error 6024. fetchTo copies source bytes into the ByteStore in 65536-byte
     * reads, each starting at the count already read, until a read returns fewer.
     */
    private class LongRawAccessor extends ColumnAccessor
    {
        final int                    CHUNK_SIZE = 65536;

        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws SQLException
        {
            throw context.errorFor(6024);
        }

        @Override
        final int fetchTo(
            ByteStore outCols, 
            int                          offset) throws UtilException, SQLException
        {
            byte[]                       bytes;

            int                      totalBytes = 0;
            bytes = connection.getByteBuffer(CHUNK_SIZE);

            try
            {
                int                      bytesFetched = CHUNK_SIZE;

                while (bytesFetched == CHUNK_SIZE)
                {
                    bytesFetched = 
                        (int) rowSource.getBytes(
                            columnIndex, totalBytes, 
                            bytes, 0, CHUNK_SIZE);
                    if (bytesFetched != 0)
                    {
                        outCols.write(
                            offset + totalBytes, bytes, 0, bytesFetched);
                        totalBytes += bytesFetched;
                    }
                }

                return totalBytes;
            }
            catch (Exception ex)
            {
                throw context.wrap(ex);
            }
        }
    }

    /**
     * Encodes the value converted by the connection's toZonedTimestamp, then its fraction. Two
     * more bytes follow, the zone hour and minute offsets subtracted from 20 and 60; e.g. offsets
     * 5 and 30 give 15 and 30.
     */
    private class TimestampTzAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                          impliedBytes;
            OracleNumber                 cType;

            cType = rowSource.getTimestamp(columnIndex);
            cType = connection.toZonedTimestamp(cType);

            impliedBytes = OracleDataEncoder.encode(cType, buf, off);
            impliedBytes += 
                OracleDataEncoder.encode(cType.getFraction(), buf, off + impliedBytes);
            buf[off + impliedBytes++] = (byte) (20 - connection.getZoneHourOffset());
            buf[off + impliedBytes++] = (byte) (60 - connection.getZoneMinuteOffset());
            return impliedBytes;
        }
    }

    /**
     * Encodes the source value after toLocalTimestamp, followed by its fraction, with no offset
     * bytes.
     */
    private class ObjectAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                          impliedBytes;
            OracleNumber                 cType;

            cType = rowSource.getTimestamp(columnIndex);
            cType = connection.toLocalTimestamp(cType);

            impliedBytes = OracleDataEncoder.encode(cType, buf, off);
            impliedBytes += 
                OracleDataEncoder.encode(cType.getFraction(), buf, off + impliedBytes);
            return impliedBytes;
        }
    }

    /**
     * Parses the source string with parseZonedTimestamp and writes the encoded value and its
     * fraction. Two more bytes follow, offset[0] and offset[1] added to 20 and 60; e.g. -3 and 0
     * give 17 and 60.
     */
    private class NamedTypeAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                          impliedBytes;
            OracleNumber                 cType;
            String                       name;
            int[]                        offset;

            name = rowSource.getString(columnIndex);
            offset = new int[2];
            cType = connection.parseZonedTimestamp(name, offset);

            impliedBytes = OracleDataEncoder.encode(cType, buf, off);
            impliedBytes += 
                OracleDataEncoder.encode(cType.getFraction(), buf, off + impliedBytes);
            buf[off + impliedBytes++] = (byte) (20 + offset[0]);
            buf[off + impliedBytes++] = (byte) (60 + offset[1]);
            return impliedBytes;
        }
    }

    /**
     * Encodes the value and its fraction as the source returns them, with no zone conversion.
     */
    private class DateAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                          impliedBytes;
            OracleNumber                 cType;

            cType = rowSource.getTimestamp(columnIndex);

            impliedBytes = OracleDataEncoder.encode(cType, buf, off);
            impliedBytes += 
                OracleDataEncoder.encode(cType.getFraction(), buf, off + impliedBytes);
            return impliedBytes;
        }
    }

    private class RawAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            // Reads at most column.maxLength bytes; the long count is narrowed to int.
            long                     bytesRead;
            int                      impliedBytes;

            bytesRead = 
                rowSource.getBytes(columnIndex, 0L, buf, off, column.maxLength);
            impliedBytes = (int) bytesRead;
            return impliedBytes;
        }
    }

    /**
     * Encodes the source's getTimestamp value alone, without a fraction part.
     */
    private class NumberAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            OracleNumber             num;
            int                      impliedBytes;

            num = rowSource.getTimestamp(columnIndex);
            impliedBytes = OracleDataEncoder.encode(num, buf, off);
            return impliedBytes;
        }
    }

    /**
     * Encodes the source's double value and returns the bytes written.
     */
    private class BfileAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                      impliedBytes;

            impliedBytes = OracleDataEncoder.encode(rowSource.getDouble(columnIndex), buf, off);
            return impliedBytes;
        }
    }

    /**
     * Encodes the source's float value and returns the bytes written.
     */
    private class IntervalAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                      impliedBytes;

            impliedBytes = OracleDataEncoder.encode(rowSource.getFloat(columnIndex), buf, off);
            return impliedBytes;
        }
    }

    /**
     * Converts the source string through NumberEncoder.encodeNumber, which also gets the
     * connection and context; its return value is the stored length.
     */
    private class VarcharAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            String                   str;
            int                      impliedBytes;

            str = rowSource.getString(columnIndex);
            impliedBytes = NumberEncoder.encodeNumber(buf, off, str, connection, context);
            return impliedBytes;
        }
    }

    /**
     * Chosen for type code 2 when the source SQL type is BIT or BOOLEAN; encodes the source's bit
     * value through NumberEncoder.
     */
    private class FloatAccessor extends ColumnAccessor
    {
        @Override
        final int fetch(
            byte[]                       buf, 
            int                          off) throws UtilException, SQLException
        {
            int                      impliedBytes;

            impliedBytes = NumberEncoder.encode(buf, off, rowSource.getBit(columnIndex));
            return impliedBytes;
        }
    }

}
