package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.util.ArrayList;

import macromedia.db2util.IUtilCacheable;
import macromedia.db2util.IUtilCacheableArgs;
import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.data.DrdaNullableValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * Query processor with client-side caching of streamed column values.
 *
 * <p>Supports loading result blocks, retrieving cached values, and sending
 * follow-up fetch requests for streamed column data.
 */
public class DrdaCachedCursor extends DRDAStatement implements IUtilCacheable {

    private static String footprint = "$Revision: #6 $";

    /**
     * Set when a fetch stopped because more reply data was needed.
     */
    private boolean pendingRefetch;

    /**
     * Number of rows advanced so far.
     */
     public int fetchedBlocks;

    /**
     * Result of the open query reply; -1 until one was read.
     */
    public int resultState = -1;

    /**
     * Number of columns bound on each row; -1 until known.
     */
    int cachedRowTotal;

    /**
     * Secondary reader used for cached and follow-up data.
     */
    public DrdaReader cacheCursor;

    /**
     * Reader that was active before switching to the cache reader.
     */
    public DrdaReader previousCursor;

    /**
     * Size threshold in bytes for reading streamed values.
     */
    int cacheSizeBytes = 2097152;

    /**
     * Reusable flag of this cached cursor.
     */
    protected boolean reusable = false;

    /** Ask the server to close the query by itself after its last block. */
    public boolean requestImplicitClose;

    /** The cursor reads replies that were kept, sent again from a LOB value. */
    public boolean resubmitted;

    /**
     * Create a new cached cursor.
     * @param baseConnection Owning connection.
     * @param session Session for data exchange.
     * @param stream Result reader.
     * @param writer Request buffer writer.
     * @param request Query parameters.
     * @param recovery Passed on to the statement.
     */
    public DrdaCachedCursor(DB2ImplConnection baseConnection, DrdaConnection session,
            DrdaReader stream, DrdaOutputBuffer writer, DrdaQueryOptions request, boolean recovery) {

        // The statement constructor runs first; the fields set below depend on nothing it leaves
        // behind.
        super(baseConnection, session, stream, writer, request, recovery);

        // Stays -1 until advance first sees a column array, so the column count is captured once
        // per result.
        cachedRowTotal = -1;

        /*
         * The threshold is configured on the connection in kilobytes;
         * otherwise the default is used.
         */

        if (baseConnection.cacheSizeKb > 0)
            cacheSizeBytes = baseConnection.cacheSizeKb << 10;
        else
            cacheSizeBytes = 2097152;
    }

    /**
     * Ensures that the next block of data is available, requesting it
     * from the server when the current block is used up.
     *
     * @param replyHandler Consumer for reply packets.
     * @return True if a block is open for reading.
     * @throws SQLException
     * @throws UtilException
     */
    private final boolean ensureBlockFetched(ReplyListener replyHandler)
            throws UtilException, SQLException {

        // Only a used-up block needs work; while the current block still has data, the method
        // returns true at once.
        if (stream.hasCompleteSegment()) {

            if (!stream.atEndOfData()) {

                // Read the rest of the replies of the current block.

                processReplies(replyHandler);

                // No request is in flight after reading the replies, so the fetch cannot go on
                // now; the flags let a later call resume.
                if (!outstandingRequest) {
                    pendingRefetch = true;
                    replyState = 1;
                    return false;
                }
            } else if (session.cachingEnabled && cacheCursor != null) {

                // Drain the cache reader if it still has unread frames.

                DrdaReader temp = stream;
                // The main reader is swapped out only for the drain and is always put back in
                // finally, even if reading throws.
                try {
                    stream = cacheCursor;
                    // The cache reader is drained only when it has no buffered bytes, is not on
                    // its last segment and is not at end of data.
                    if (stream.remaining() == 0 && !stream.lastSegment && !stream.atEndOfData()) {
                        processReplies(replyHandler);
                        if (!outstandingRequest) {
                            pendingRefetch = true;
                            replyState = 1;
                            return false;
                        }
                    }
                } finally {
                    stream = temp;
                }
            }

            // With no open-query reply that allows more rows, no further block is requested.
            if (!sendFlag) return false;

            /*
             * Request the next block.
             */

            onStart(replyHandler);
            // The request must be completed before its replies are read, or processReplies would
            // wait on a request that was never sent.
            finishRequest();
            processReplies(replyHandler);

            // Cached columns of the previous row are no longer needed.

            if (session.serverLevel >= 7 && hasCachedRows()){
                // Each entry is marked as not consumed before the list is cleared, so values held
                // from the previous row are left in a known state.
                int length = cachedColumns.size();
                for (int i = 0; i < length; i++) {
                    ColumnInfo colInfo = cachedColumns.get(i);
                    colInfo.value.setConsumed(false);
                }
                cachedColumns.clear();
            }

            // The replies to the new request may have cleared sendFlag, in which case there is no
            // block to read.
            if (!sendFlag) return false;
        }

        return true;
    }

    /**
     * Close the cursor. This method ends the result set.
     * @throws SQLException
     */
    public void closeCursor() throws SQLException {
        try {
            // Only a cacheable cursor has a segment left to skip; other cursors need no work to
            // close.
            if (isCacheable()) {
                stream.skipToNextSegment();
            }
        } catch (UtilException e) {
            // Error code 1001 is swallowed here as it is in advance, so closing on it does not
            // throw; every other code becomes an SQLException.
            if (e.getErrorCode() != 1001) throw session.errorFactory.createException(e);
        }
    }

    /**
     * Handle the replies known to this cursor and pass all others on.
     *
     * @param length Length of the reply.
     * @param code Type of the reply.
     * @param replyHandler Callback.
     * @return True to continue reading.
     * @throws SQLException
     */
    @Override
    public boolean handleReply(int length, int code, ReplyListener replyHandler) throws SQLException {
        try {
            switch (code) {
            case 8709:
                    sendFlag = true;
                    break;
            case 8479:
                // A first byte of 240 gives state 2 only on a legacy protocol; every other case
                // gives state 1.
                if (stream.readUByteAsShort() == 240) {
                    if (session.baseConnection.dbConnection.isLegacy()) {
                        resultState = 2;
                    } else {
                        resultState = 1;
                    }
                } else {
                    resultState = 1;
                }
                return true;
            case 8469:
                // The byte of this reply is read only to move the reader past it.
                stream.readByte();
                return true;
            }
            // Codes not handled here go to the base statement.
            return super.handleReply(length, code, replyHandler);
        } catch (UtilException e) {
            throw session.errorFactory.createException(e);
        }
    }

    /**
     * Advance the cursor to the next row.
     *
     * @param replyHandler Consumer for reply packets.
     * @return True if a row is present.
     * @throws SQLException
     */
    public boolean advance(ReplyListener replyHandler) throws SQLException {
        int result;
        try {
            // When no block is ready, the state flags set in ensureBlockFetched mark the fetch for
            // a retry.
            if (!ensureBlockFetched(replyHandler)) {
                return false;
            }

            // Store the size of the column list.

            if (cachedRowTotal == -1 && columns != null)
                cachedRowTotal = columns.length;

            // From the second row on, the streamed values of the previous row must be consumed
            // first or the reader would sit inside their data.
            if (fetchedBlocks > 0) {
                if (!refillCache(replyHandler)) return false;
            }

            // Remember if there is an outstanding request...
            boolean requestPending = outstandingRequest;

            // The SQLCA reply comes before the row data; a server message from it is raised before
            // any row byte is read.
            readSqlcaReply(replyHandler);
            if (pendingError != null) {
                throw pendingError;
            }
            // If the SQLCA reply finished the request that was pending, there is no row data to
            // follow.
            if (requestPending && !outstandingRequest) {
                return false;
            }

            // The byte is read to move past it; its value does not decide whether a row is
            // present.
            result = stream.readByte();
            if (result != 0) {
            }

            boolean rowPresent = sendFlag || !stream.atEndOfData();

            // Value objects are copied before binding so values handed out for the previous row
            // are not overwritten.
            if (rowPresent) {
                if (super.cached) rebindCacheEntries();
                fetchedBlocks++;
                pendingRefetch = false;
                writeCachedRows();
            }
            return rowPresent;
        }
        catch (UtilException e) {
            // Error code 1001 means the fetch ran out of reply data; it is turned into a pending
            // refetch and a false return, not an exception.
            if (e.getErrorCode() != 1001)
                throw session.errorFactory.createException(e);
            pendingRefetch = true;
            replyState = 1;
            return false;
        }
    }

    /**
     * Give the columns fresh copies of their value objects.
     */
    private final void rebindCacheEntries() {
        int length;
        if (cachedColumns == null)
            cachedColumns = new ArrayList<>();
        else
            cachedColumns.clear();

        // On the first row the original value objects are kept; copies are made only from the
        // second row on.
        if (fetchedBlocks > 0) {
            length = columns.length;
            for (int i = 0; i < length; i++) {
                ColumnInfo colInfo = columns[i];
                if (colInfo.value != null) {
                    // binder and cachedValue must point at the same new copy, or binding would
                    // fill an object that getCachedValue does not return.
                    colInfo.value = colInfo.value.copy();
                    colInfo.binder = colInfo.value;
                    colInfo.cachedValue = (DrdaValue) colInfo.value;
                }
            }
        }
    }

    /**
     * Skip the streamed values of the previous row, then make sure the
     * next block is available.
     *
     * @param replyHandler Consumer for reply packets.
     * @return True if the next block is ready for use.
     * @throws UtilException
     * @throws SQLException
     */
    private final boolean refillCache(ReplyListener replyHandler)
            throws UtilException, SQLException  {

        // Only at server level 7 and above are streamed values sent after the row; unread ones are
        // skipped here, except values whose type is 3.
        if (session.serverLevel >= 7 && hasCachedRows()){
            if (fetchedBlocks > 0)  {
                int length = cachedColumns.size();
                for (int i = 0; i < length; i++) {
                    ColumnInfo colInfo = cachedColumns.get(i);
                    if (colInfo.value.isStreaming() && colInfo.value.getType() != 3)
                        executeCacheEntry(colInfo, true, (i == length - 1));
                }
            }
        } else if (!sendFlag || !outstandingRequest) {
            return false;
        }

        if (!ensureBlockFetched(replyHandler)) return false;
        return true;
    }

    /**
     * Retrieve the column value, reading streamed data as needed.
     *
     * @param column Column number.
     * @param replyHandler Callback.
     * @return Result value object.
     * @throws SQLException
     */
    public DrdaValue getCachedValue(int column, ReplyListener replyHandler)
            throws SQLException {

        ColumnInfo columnToSeek = columns[column-1];
        DrdaValue cachedValue;

        // A column with no value object returns its cached value directly; nothing is read from
        // the stream.
        if (columnToSeek.value == null) {
            return columnToSeek.cachedValue;
        }
        if (columnToSeek.value.isStreaming() &&
            columnToSeek.value.getType() != 3) {

            /*
             * Streamed columns before the requested one are skipped when
             * the cache size is -1, otherwise they are read.
             */

            boolean disableClientCache = (connection.cacheSizeKb == -1);

            // Streamed values come in column order, so every earlier cached column must be read or
            // skipped before the requested one can be reached.
            int length = cachedColumns.size();
            for (int i = 0; i < length; i++) {
                ColumnInfo colInfo = cachedColumns.get(i);

                boolean isLastValue = (i == length - 1);

                if (colInfo == columnToSeek) {
                    executeCacheEntry(colInfo, false, isLastValue);
                    break;
                }
                if (colInfo.value.isStreaming()) {
                    executeCacheEntry(colInfo, disableClientCache, isLastValue);
                }
            }
        }

            cachedValue = columnToSeek.cachedValue;
            return cachedValue;
    }

    /**
     * Bind the data of the current row to its columns.
     *
     * @throws UtilException
     * @throws SQLException
     */
    private final void writeCachedRows()
                            throws UtilException , SQLException {

        // Binding stops at cachedRowTotal, which advance takes from the column array on the first
        // row.
        for (int column = 0; column < cachedRowTotal; column++) {

            ColumnInfo info = columns[column];
            info.binder.readFrom(this, stream, info);
        }
    }

    /**
     * Read or skip the streamed data of a column.
     *
     * @param colInfo Column whose data is read.
     * @param isSkippedOver True to skip the data instead of reading it.
     * @param isLastValue True if this is the last cached column.
     * @throws SQLException
     */
    public void executeCacheEntry(ColumnInfo colInfo,
            boolean isSkippedOver,
            boolean isLastValue)
            throws SQLException {

        try {
            long outerLength = colInfo.value.getLength();
            int length;
            int nullFlagCheck = 0;
            boolean segmentOpen = false;
            // State 3 marks a segment left open by an earlier read; the reader is set back to
            // state 1 for this read and restored to 3 at the end.
            if (stream.state == 3) {
                stream.state = 1;
                segmentOpen = true;
            }

            // A zero-length value has no data in the stream, so nothing is read and the reader is
            // not switched.
            if (outerLength == 0) {
                if (segmentOpen)
                    stream.state = 3;
                return;
            }

            /*
             * With caching, switch to the cache reader unless the current
             * reader can continue.
             */
            if (session.cachingEnabled && !segmentOpen)  {

                if (cacheCursor == null)
                    cacheCursor = session.createReader();

                previousCursor = stream;

                // If the current reader has no frame header ready, it can carry on only when the
                // cursor is cacheable and the frame continues; otherwise the cache reader is used.
                if (!stream.checkFrameHeader(false)) {
                    if (isCacheable() && stream.continued) {
                        stream.readRemainder();
                        segmentOpen = true;

                        stream.syncPosition();
                        stream.readSegmentHeader(false);
                        stream.switchToBuffer();

                        if (!stream.checkFrameHeader(true))
                            stream = cacheCursor;
                    } else {
                        stream = cacheCursor;
                    }
                }
            }

            // A reader at end of data has nothing left, so a new block request is written before
            // the header is read.
            if (stream.atEndOfData()) {
                onStart(((DB2ConnectionBase) connection).replyHandler);
                finishRequest();
            }

            int header = stream.readDssHeader();
            int code = stream.ddmLength;

            // Skip everything up to the column data.
            while (header != 5228) {
                stream.skipBytes(code - 4);
                header = stream.readDssHeader();
                code = stream.ddmLength;
            }

            // Code 32776 means an extended length, 32772 a length not known in advance (-1), and
            // any other value includes the 4-byte header. A code of 20 gives 16 data bytes.
            if (code == 32776)
                length = stream.extLength;
            else if (code == 32772)
                length = -1;
            else
                length = code - 4;

            // On scrollable columns at server level 7 and above, a leading byte of 255 marks null;
            // it counts in the length, so one byte is taken off a known length.
            if (colInfo.descriptor.scrollable
                    && session.serverLevel >= 7)  {
                nullFlagCheck = stream.readUByteAsShort() == 255 ? 1 : 0;
                if (length != -1) length--;
            }
            if (isSkippedOver)  {
                if (code == 32772) {
                    // A value of unknown length can only be skipped by moving to the next segment.
                    stream.skipToNextSegment();
                } else {
                    stream.skipBytes(length);
                }
            } else {
                // A null value leaves the value object as it is.
                if (nullFlagCheck == 0)  {
                    readStream(colInfo.value, length, cacheSizeBytes);
                }
            }
            // After the last cached value, when the session closes on the last block, the trailing
            // reply is read so that the reader ends in a known state.
            if (segmentOpen == false && session.closeOnLastBlock && isLastValue)  {
                if (cacheCursor != null && stream != cacheCursor) {
                    if (stream != cacheCursor) {
                        previousCursor = stream;
                        stream = cacheCursor;
                    }
                    try {
                        int replyCode = stream.readDssHeader();
                        handleReply(stream.ddmLength, replyCode,((DB2ConnectionBase) connection).replyHandler);
                    } catch (Exception e) {
                        // If the cache reader fails to give a reply, the trailing reply is read
                        // from the reader that was active before.
                        stream = previousCursor;
                        int replyCode = stream.readDssHeader();
                        handleReply(stream.ddmLength, replyCode,((DB2ConnectionBase) connection).replyHandler);
                    }

                }  else  {
                    try {
                        int replyCode = stream.readDssHeader();
                        handleReply(stream.ddmLength, replyCode,((DB2ConnectionBase) connection).replyHandler);
                        if (stream == cacheCursor && !stream.atEndOfData()) {
                            processReplies(((DB2ConnectionBase) connection).replyHandler);
                        }
                    } catch (Exception e) {
                        if (stream != cacheCursor) {
                            previousCursor = stream;
                            stream = cacheCursor;
                        }
                        if (!stream.atEndOfData()) {
                            int replyCode = stream.readDssHeader();
                            handleReply(stream.ddmLength, replyCode,((DB2ConnectionBase) connection).replyHandler);
                        }
                    }
                }
                    // Puts back the reader that was active before this trailing reply was read.
                    stream = previousCursor;
            }

            /*
             * Restore the previous reader.
             */

            if (session.cachingEnabled && outerLength != 0) {
                stream = previousCursor;
            }

            if (segmentOpen) {
                stream.state = 3;
            }

            colInfo.value.setConsumed(false);
        } catch (UtilException e) {
            if (e.getMessage() == null)
            {
                String[] s = {e.getClass().toString()};
                // An exception with no message is reported as error 7121, with the exception class
                // name as its only argument.
                throw session.errorFactory.createException(7121, s);
            }
            else
            {
                throw session.errorFactory.createException(e);
            }
        }
    }

    /**
     * Send a request for the data identified by the given bytes.
     *
     * @param sqlstmtid Identifier of the requested data.
     * @param count Value sent as the row number.
     * @param backward Selects the direction flag of the request.
     * @param isLastRow Adds the trailing flag parameter.
     * @throws UtilException
     * @throws SQLException
     */
    public final void sendExecuteWithParams(byte[] sqlstmtid, long count, boolean backward, boolean isLastRow)
        throws UtilException, SQLException {

          // When the active reader still has replies not yet read, a new request would mix their
          // replies; this is allowed only when the reader reports caching on.
          if (session.reader != cacheCursor && !session.reader.atEndOfData()
              && !session.reader.hasData()) {
            boolean forceRetrieve;
            try {
              forceRetrieve = session.reader.isCacheEnabled();
            } catch (Exception e) {
              throw session.errorFactory.createException(session.errorFactory.createException(e), 1, 6091);
            }
            if (!forceRetrieve)
              throw session.errorFactory.createException(6091);
          }


        /*
         * Use a separate writer if the active buffer already holds data.
         */

        DrdaOutputBuffer writer = this.writer;
        // A writer that already holds data must not be mixed with this request, so a new buffer on
        // the same socket is used.
        if (writer.writePosition > 0) {
            writer = new DrdaOutputBuffer(session, session.nameConverter);
        }

        int headerLevel = writer.beginPacket((short) 1,
                (short) 0, 1);
        int pos = writer.reserveAndWriteShort((short) 8213);

        writer.writeSection(statement, false, false);
        writer.writeShort(statement.queryInstanceId.length + 4);
        writer.writeShort(8539);

        writer.writeBytes(statement.queryInstanceId);

        writer.writeShort(0x05);
        writer.writeShort(8525);
        // Backward reads send direction byte 0x02, forward reads 0x03.
        if (backward)
            writer.writeByte(0x02);
        else
            writer.writeByte(0x03);

        writer.writeShort(0x0C);
        writer.writeShort(8527);
        // The identifier follows a 12-byte length field (0x0C), so it is taken to be 8 bytes long.
        writer.writeBytes(sqlstmtid);

        writer.writeShort(0x0C);
        writer.writeShort(8526);
        writer.writeLong(count);

        // The trailing parameter with byte 241 is written only for the last row.
        if (isLastRow) {
            writer.writeShort(0x05);
            writer.writeShort(8546);
            writer.writeByte(241);
        }

        writer.finishSegment(pos);
        writer.writeBlockLength(headerLevel);


        try {
            writer.flush();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // On a failed flush the buffer position is reset so a half-written request is not sent
            // with the next one.
            try {
                writer.resetPosition();
            } catch (UtilException e2) {}
            throw session.errorFactory.createException(e);
        }
  }

    /**
     * Read the replies of a data request through the cache reader.
     *
     * @param colValue Value the data belongs to.
     * @param useSizeFilter True to read the value with the size threshold.
     * @param additionalBlocks Not used.
     * @param data Target for byte data.
     * @param buffer Target for character data.
     * @param blockOffset Offset in the target.
     * @param length Length to read into the target.
     * @return Amount of data read into the target.
     * @throws SQLException
     */
    public final int readColumnData(DataValue colValue,
                                    boolean useSizeFilter,
                                    boolean additionalBlocks,
                                    byte[] data,
                                    char[] buffer,
                                    int blockOffset,
                                    int length)
                throws SQLException {

            if (cacheCursor == null) {
                cacheCursor = session.createReader();
            }
            // The previous reader is always restored in finally, even when reading throws.
            previousCursor = stream;
            stream = cacheCursor;

                int nullFlag = 0;
                boolean continueRead = true;
                int bytesRead = 0;

                try {
                    stream.reset();
                    stream.readSocketSegment();

                    do {
                        int code = stream.readDssHeader();
                        int type = stream.ddmLength;

                        switch (code) {
                        case 5228: {
                            int lobLen;
                            if (type == 32776)
                                lobLen = stream.extLength;
                            else if (type == 32772)
                                lobLen = -1;
                            else
                                lobLen = type - 4;

                            // Nullable values start with an indicator byte, which counts in the
                            // data length.
                            if (colValue instanceof DrdaNullableValue) {
                                // A leading 0xFF marks a null value.
                                nullFlag = stream.readUByteAsShort() == 0xFF ? 1 : 0;

                                if (lobLen != -1)
                                    lobLen--;
                            }

                            if (nullFlag == 0) {
                                // With the size filter the value is read whole with the byte
                                // threshold; otherwise the data is copied into the caller's
                                // target.
                                if (useSizeFilter) {
                                    readStream(colValue, lobLen, cacheSizeBytes);
                                    break;
                                }

                                if (colValue.getConverter() != null) {
                                    bytesRead = writeChars(buffer,
                                            blockOffset, length,
                                            (type == 32772),
                                            lobLen, colValue.getConverter());
                                    break;
                                }
                                bytesRead = writeBytes(data,
                                        blockOffset, length,
                                        (type == 32772));
                            }
                            break;
                        }

                        case 8547:
                            // A byte of 0xF1 clears the parameter bytes of the value, so no later
                            // request can be built from them.
                            if (stream.readUByteAsShort() == 0xF1) {
                                colValue.setParamBytes((byte[]) null);
                            }
                            break;

                        case 8548:
                            colValue.setLastBlock(stream.readUByteAsShort() == 0xF1);
                            break;

                        case 8724:
                            break;

                        default:
                            continueRead = handleReply(type, code,((DB2ConnectionBase) connection).replyHandler);
                            break;
                        }
                    } while (continueRead && !stream.atEndOfData());

                    return bytesRead;
                } catch (UtilException e) {
                    throw session.errorFactory.createException(e);
                } finally {
                    stream = previousCursor;
                }
            }

    /**
     * Request the remaining data of a value from the server and read it.
     *
     * @param colValue Value whose data is requested.
     * @param length Value sent as the row number and read length.
     * @param isAbsolute Adds the trailing flag parameter.
     * @throws UtilException
     * @throws SQLException
     */
    public final void sendBlockRequest(DataValue colValue,
                                       long length,
                                       boolean isAbsolute)
                throws UtilException, SQLException {

        int headerLevel = writer.beginPacket((short) 1,
                (short) 0, 1);
        int pos = writer.reserveAndWriteShort((short) 8213);

        writer.writeSection
            (statement, false, false);
        writer.writeShort(statement.queryInstanceId.length + 4);
        writer.writeShort(8539);
        writer.writeBytes(statement.queryInstanceId);

        writer.writeShort(12);
        writer.writeShort(8527);
        writer.writeBytes(colValue.getParamBytes());

        writer.writeShort(0x05);
        writer.writeShort(8525);
        writer.writeByte(0x03);

        writer.writeShort(0x0C);
        writer.writeShort(8526);
        writer.writeLong(length);

        // The flag parameter goes to this.writer, which is the same object as writer here since
        // writer is never replaced in this method.
        if (isAbsolute) {
            this.writer.writeShort(0x05);
            this.writer.writeShort(8546);
            this.writer.writeByte(241);
        }

        writer.finishSegment(pos);
        writer.writeBlockLength(headerLevel);


        try {
            writer.flush();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            try {
                writer.resetPosition();
            } catch (UtilException e2) {}
            throw session.errorFactory.createException(e);
        }

        // The row number cast to int is also the read length, so values above Integer.MAX_VALUE
        // would wrap.
        readColumnData(colValue, false, false, null, null, 0, (int) length);
    }

    /**
     * Request a block of value data and read it.
     *
     * @param colValue Value whose data is requested.
     * @param length Not used.
     * @param forward Selects the direction flag; also selects row number 0 instead of the maximum.
     * @param absolute Passed on to the read.
     * @throws SQLException
     */
    public void fetchBlock(DataValue colValue,
                                   long length,
                                   boolean forward,
                                   boolean absolute)
                throws SQLException {
            try {
                long rowSkipTotal;
                // A forward read sends row number 0; a backward read sends Integer.MAX_VALUE.
                if (forward)
                    rowSkipTotal = 0;
                else
                    rowSkipTotal = Integer.MAX_VALUE;
                sendExecuteWithParams(colValue.getParamBytes(), rowSkipTotal, !forward, true);

            } catch (Exception e) {

                // Always reset the buffer so the socket is not corrupted following the block transmission
                try {
                    writer.resetPosition();
                } catch (UtilException e2) {}

                if (e instanceof UtilException)
                    throw session.errorFactory.createException(e);
                else
                    throw (SQLException) e;
            }

            try {
                readColumnData(colValue, true, absolute, null, null, 0, 0);
            }
            catch(Exception e)
            {
                // Always reset the buffer so the socket is not corrupted following the block transmission
                try {
                    writer.resetPosition();
                } catch (UtilException e2) {}

                if (e instanceof UtilException)
                    throw session.errorFactory.createException(e);
                else
                    throw (SQLException) e;
            }
    }

    /**
     * Write the request for the next block of the cursor.
     * @param replyHandler Callback.
     * @throws SQLException
     */
    @Override
    public void onStart(ReplyListener replyHandler) throws SQLException {
        try
               {
            // With no open-query reply that allows more rows, nothing is written.
            if (!sendFlag) return;

            processing = true;
            stream.sendPending = true;

            short corrID = 1;

           // The extra setup request goes first only when the connection is forward-only,
           // scrollable and server caching is on; corrID then steps from 1 to 2 for the fetch
           // request.
           if (connection.forwardOnly && connection.scrollable
                   && connection.config.serverCaching) {

               int headerLevel = writer.beginPacket((short) 1,
                       (short) 64, corrID++);

               int pos = writer.reserveAndWriteShort((short) 4181);
               writer.writeShort(5);
               writer.writeShort(4487);
               writer.writeByte(0x09);

               writer.writeShort(8);
               writer.writeShort(6145);
               writer.writeInt(-1);

               writer.writeShort(8);
               writer.writeShort(6403);
               writer.writeInt(0);
               writer.finishSegment(pos);

               writer.writeBlockLength(headerLevel);

           }

           int headerLevel = writer.beginPacket((short) 1, (short) 0, corrID);

           int pos = writer.reserveAndWriteShort((short) 8198);

            // A byte of 0xF0 is written only when implicit close was requested for this cursor.
            if (this.requestImplicitClose) {
               writer.writeShort(5);
               writer.writeShort(8524);
               writer.writeByte(0xF0);
           }

            if (sendParams)
                writer.writeSectionName(statement);
            else
                writer.writeSection(statement, false, false);


            writer.writeShort(8);
            writer.writeShort(8468);
            // Below level 7 a fixed block size of 0x7FFF (32767) is sent; from level 7 on the
            // configured query block size, as in the open, and the section bytes are sent.
            if (session.serverLevel < 7)
                writer.writeInt(0x7FFF);
            else  {
                writer.writeInt(session.properties.queryBlockSize);
                writer.writeShort(statement.queryInstanceId.length + 4);
                writer.writeShort(8539);
                writer.writeBytes(statement.queryInstanceId);
            }

            writer.writeShort(6);
            writer.writeShort(8513);
            writer.writeShort(0x0);

            writer.finishSegment(pos);
            writer.writeBlockLength(headerLevel);

        } catch(Exception e)
        {
            // Always reset the buffer so the socket is not corrupted following the block transmission
            try {
                writer.resetPosition();
            } catch (UtilException e2) {}

            if (e instanceof UtilException)
                throw session.errorFactory.createException(e);
            else
                throw (SQLException) e;
        }
    }

    /**
     * Reset the cursor state.
     */
    @Override
    public void reset() throws SQLException {
        // The values are copied before the reset so objects handed out earlier are not changed by
        // later rows.
        if (super.cached)
            rebindCacheEntries();
        super.reset();
        reusable = false;
        pendingRefetch = false;
        if (cachedColumns != null) cachedColumns.clear();
        cachedRowTotal = -1;
        fetchedBlocks = 0;
        previousCursor = null;
        // Dropping the cache reader makes the next streamed read create a new one from the
        // session.
        cacheCursor = null;
        resultState = -1;
    }

    public void release(IUtilCacheableArgs args) {
        try
        {
            // An SQLException during reset is ignored, so release never fails.
            reset();
        } catch (SQLException e)
        {
            // Ignored
        }
    }

    /**
     * Copy the state of the statement given as arguments.
     */
    public void initialize(IUtilCacheableArgs iUtilCacheableArgs) {
        copyStateFrom((DRDAStatement) iUtilCacheableArgs);
    }

    /**
     * Take over the connection and protocol state of another statement.
     */
    public void copyStateFrom(DRDAStatement orignal) {
        // Save off the connection info
        this.connection = orignal.connection;
        this.session = orignal.session;
        this.stream = orignal.stream;
        this.writer = orignal.writer;
        this.statement = orignal.statement;
        this.columns = orignal.columns;

        // Reset some state
        this.returnCode = 0;
        this.replyState = 0;
        this.sendFlag = false;
        this.outstandingRequest = false;
        this.errorLevel = 0;
        this.serverMessage = null;
        this.lastPacket = false;
        this.hasError = false;
        this.pendingContinue = false;
        this.processing = false;
        this.lastIndex = 0;
        // inFlight, sendFlag and outstandingRequest are cleared first and then copied from the
        // source below, so the source's values are the ones kept.
        this.inFlight = true;
        this.cached = orignal.cached;

        this.cursorInfo = orignal.cursorInfo;
        this.columns = orignal.columns;
        this.cursorOpen = orignal.cursorOpen;

        // Copy the protocol state info from the original Statement
        this.inFlight = orignal.inFlight;
        this.sendFlag = orignal.sendFlag;
        this.cursorHeld = orignal.cursorHeld;
        this.sendParams = orignal.sendParams;
        this.outstandingRequest = orignal.outstandingRequest;
        // The list is shared with the source, not copied; clearing it in one statement clears it
        // in both.
        cachedColumns = orignal.cachedColumns;

        setCacheable(orignal.isCacheable());
    }

    /** A LOB column of the row whose data follows the row (EXTDTA), read in column order. */
    @Override
    public void addPendingColumn(ColumnInfo col) {
        if (cachedColumns == null) {
            cachedColumns = new ArrayList<>();
        }
        cachedColumns.add(col);
    }

    @Override
    public void addOutputColumn(ColumnInfo col) {
        addPendingColumn(col);
    }

    public boolean hasCachedRows() {
        return (cachedColumns != null && cachedColumns.size() > 0) ? true : false;
    }


    /**
     * Copy the state of the statement given as arguments.
     */
    public void reinitialize(IUtilCacheableArgs iUtilCacheableArgs) {
        copyStateFrom((DRDAStatement) iUtilCacheableArgs);
    }

    public void destroy(IUtilCacheableArgs iUtilCacheableArgs) {

    }

    /**
     * Set Reusable Flag for this cached cursor
     */
    public void setReusable(boolean b) {
        reusable = b;    
    }
}
