/*
 * Turns a server's reply stream into driver state and errors, and writes the request chain that
 * comes before it. A caller fills the writer through sendRequest. finishRequest then makes this
 * processor's reader the session's active one, flushes the writer and reads the first socket
 * segment. processReplies reads reply headers and passes each object to handleReply, which parses
 * SQLCA replies through readSqlcaReply. Errors are not thrown when found but gathered in
 * pendingError, later ones chained with setNextException, and processReplies throws the result
 * once reading stops. readStream, writeBytes and writeChars copy or decode a value's bytes out of
 * the reader across segment boundaries, while flags such as sendFlag, replyState, pendingContinue
 * and returnCode are shared between the send and reply paths.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.BinaryBuffer;
import macromedia.db2util.CharacterBuffer;
import macromedia.db2util.CharacterConverter;
import macromedia.db2util.CharacterDecoder;
import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * Keeps the state of one request and its replies in fields, most of them public and so open to
 * code outside this class. What each field means depends on the order in which sendRequest,
 * finishRequest and processReplies run, and reset clears only the error fields between requests.
 */
public abstract class DrdaReplyProcessor extends DrdaProtocolBase {
    private static String footprint = "$Revision: #17 $";
    /**
     * Message catalog taken from the session in the constructor; it turns numeric codes into names
     * for error arguments and splits SQLCA token bytes.
     */
    public DrdaConstants messages;
    public DrdaConnection session;
    public DB2ImplConnection connection;
    /**
     * Set from the single short that a code point 4425 reply carries.
     */
    int serverCode;
    /**
     * True when the connection reported protocol mode 1 at construction; with it, SQLCODE 100 does
     * not clear sendFlag.
     */
    public boolean cursorHeld;
    /**
     * Server text from a code point 4435 reply or from a 4435 parameter inside an error reply;
     * when it is non-null after such a reply's parameters are read, the reply picks its
     * alternative message id, for example 7123 instead of 7001.
     */
    String serverMessage;
    /**
     * First error collected while replies are read; later SQL errors are attached to it with
     * setNextException, and processReplies throws it from its finally block; reset clears it.
     */
    public SQLException pendingError;
    /**
     * Counts negative SQLCODEs seen, including those dropped instead of chained; reset sets it
     * back to zero.
     */
    public int errorCount;
    /**
     * Set when a positive SQLCODE is handed to the listener as a warning.
     */
    public boolean hasError;
    public boolean inFlight;
    /**
     * While true, sendRequest never chains a commit after the request.
     */
    public boolean deferredClose;
    /**
     * Set by readSqlcaReply whenever an SQLCA carries a return code of -1 or more; it keeps
     * handleReply reading past that SQLCA, and processReplies clears it at end of data when
     * replyState is 3.
     */
    public boolean pendingContinue;
    public boolean processing;
    /**
     * 0 after construction, 3 once an SQLCA supplied a return code, 1 when processReplies ran out
     * of data with no request left to send.
     */
    public int replyState;
    /**
     * Gate for sendRequest: nothing is written while it is false, and a successful send clears it.
     * Reply handling also clears it (SQLCODE 100 or -501, or an SQLCA with no outstanding
     * request), so a later sendRequest then writes nothing.
     */
    public boolean sendFlag;
    /**
     * SQLCODE 100 clears it; while it is set, an SQLCA reply does not clear sendFlag.
     */
    public boolean outstandingRequest;
    /**
     * Set by a code point 8717 reply; the next SQL error chained onto a pending error first
     * replaces that pending error with a 7064 error (SQLState 40001, code -911), and the flag is
     * then cleared.
     */
    private boolean warnRollback = false;
    /**
     * Return code from the SQLCA detail block when it is -1 or more, or 1 when an empty SQLCA
     * arrives while expectEnd is set.
     */
    int returnCode;
    /**
     * Row count copied from the last SQLCA detail block.
     */
    int resultLength;
    public boolean hasSqlca;
    int lastIndex;
    /**
     * A commit is chained after the request only while this is below 1.
     */
    public int pendingCount = 0;
    /**
     * handleReply stops on a non-zero returnCode only while this is 0.
     */
    public int errorLevel;
    public DrdaReader stream;
    public DrdaOutputBuffer writer;
    /**
     * Query whose section sendRequest writes; its queryInstanceId is filled from a code point 8539
     * reply and sent back on later requests at protocol level 7 or above.
     */
    public DrdaQueryOptions statement;
    public boolean lastPacket;
    int sqlCode;
    /**
     * Fixed 5-byte buffer for the SQLSTATE, allocated once in the constructor and overwritten by
     * each SQLCA.
     */
    byte[] sqlstateBytes;
    /**
     * Raw message token bytes of the last SQLCA, or null when it had none; decoded with
     * messageConverter.
     */
    byte[] messageBytes;
    /**
     * The session's mixed converter when the SQLCA sent mixed-length tokens, its single converter
     * otherwise.
     */
    CharacterConverter messageConverter;
    /**
     * Makes sendRequest use writeSectionName over writeSection, and keeps sendFlag set after
     * SQLCODE 100 or, with keepCursors, after an SQLCA.
     */
    public boolean sendParams;
    /**
     * Loop control of processReplies; set to true on each entry, so a nested call from handleReply
     * resets it as well.
     */
    boolean continueLoop = true;
    /**
     * Makes an empty SQLCA set returnCode to 1.
     */
    public boolean expectEnd = false;
    public boolean isDisabled = false;
    int lastRequestId = -1;
    /** The last request of a chain: an autocommit commit may follow it. */
    public boolean lastRequest = true;
    /** The processor still owns its result; false once a cursor took it over. */
    public boolean ownsResult = true;
    public boolean hasReturnStatus;
    /** An update count was read ahead and waits for the next step (pendingState). */
    public boolean updatePending;
    public int pendingState;
    public boolean procedureCall;
    public boolean preparedBatch;
    public DrdaDirectCommand linkedCommand;
    public DB2AbstractStatement resultCursor;

    /**
     * Needs a non-null session and connection, since it reads session.messages and
     * connection.getProtocolMode(); the reader and writer passed in carry every later read and
     * write.
     */
    public DrdaReplyProcessor(DB2ImplConnection connection, DrdaConnection session, DrdaReader stream, DrdaOutputBuffer writer) {
        this.session = session;
        this.returnCode = 0;
        this.replyState = 0;
        this.sendFlag = false;
        this.outstandingRequest = false;
        this.errorLevel = 0;
        this.pendingError = null;
        this.stream = stream;
        this.writer = writer;
        this.lastPacket = false;
        this.connection = connection;
        this.hasError = false;
        this.pendingContinue = false;
        this.processing = false;
        this.messages = session.messages;
        this.lastIndex = 0;
        int index = 0;
        this.sqlstateBytes = new byte[5];
        // Computed once here from the connection's protocol mode.
        this.cursorHeld = (connection.getProtocolMode() == 1);
    }

    /**
     * Return code left by the last SQLCA that had one; see readSqlcaReply.
     */
    public int getReturnCode() {
        return this.returnCode;
    }

    /**
     * Row count from the last SQLCA detail block.
     */
    public int getResultLength() {
        return this.resultLength;
    }

    public int getReplyState() {
        return this.replyState;
    }

    /**
     * Reads a value's bytes into the value's own buffer. With a character converter they are
     * decoded into a CharacterBuffer, without one they are copied raw into a BinaryBuffer. A
     * negative length reads until the stream has nothing more to offer, and sizeHint only sizes a
     * newly made buffer.
     */
    public void readStream(final DataValue dataValue, final int length, final int sizeHint) throws SQLException, UtilException {
        final CharacterConverter converter = dataValue.getConverter();
        if (converter != null) {
            this.readStreamWithCache(dataValue, converter, length, sizeHint);
        } else {
            this.readStreamDirect(dataValue, length, sizeHint);
        }
    }

    /**
     * Decodes length bytes (or, when negative, all that remains) into the value's character
     * buffer. It works in chunks bounded by the current segment and the bytes already buffered,
     * and stores the buffer on the value only after every byte is decoded.
     */
    private final void readStreamWithCache(final DataValue dataValue, final CharacterConverter converter, int remaining, final int sizeHint) throws SQLException, UtilException {
        long position = 0L;
        CharacterDecoder decoder = null;
        CharacterBuffer buffer = dataValue.getCharacterBuffer();
        // A buffer already on the value is reused after reset; a failed reset is ignored and
        // appending goes on.
        if (buffer == null) {
            if (sizeHint > 0) {
                // Starts at half the hint, so a hint of 4000 gives an initial capacity of 2000; a
                // zero or negative hint uses the default size.
                buffer = new CharacterBuffer(sizeHint / 2);
            } else {
                buffer = new CharacterBuffer();
            }
        } else {
            try {
                buffer.reset();
            } catch (UtilException ignored) {}
        }
        try {
            // The decoder is borrowed from the converter and given back in finally, also when
            // decoding fails.
            decoder = converter.acquireDecoder();
            boolean readAll = false;
            // A negative length is the read-to-end case: remaining starts as what the current
            // segment still holds and is refreshed below when that runs out.
            if (remaining < 0) {
                readAll = true;
                remaining = this.stream.remaining();
            }
            final byte[] sharedBuffer = DrdaConstants.sharedBuffer;
            int offset = 0;
            final int[] consumed = new int[1];
            while (remaining > 0) {
                final int segmentRemaining = this.stream.remaining();
                // The chunk is the smaller of the segment's remaining bytes and the bytes
                // buffered, capped at what is still wanted; with remaining 100, 60 left in the
                // segment and 40 buffered, the chunk is 40.
                int available = (segmentRemaining < this.stream.available) ? segmentRemaining : this.stream.available;
                if (available >= remaining) {
                    available = remaining;
                }
                final byte[] currentBuf = this.stream.currentBuf;
                int currentPos = this.stream.currentPos;
                int read = 0;
                // append reports through consumed how many bytes it took, which may be fewer than
                // offered, so the call repeats on the rest of the chunk; position moves by
                // append's return value.
                do {
                    position += (long) buffer.append(position, currentBuf, currentPos, available - read, decoder, consumed);
                    currentPos += consumed[0];
                    read += consumed[0];
                } while (available > read);
                remaining -= read;
                // The reader's position and buffered count are updated only once the chunk is
                // done, since the inner loop worked on local copies.
                this.stream.currentPos += read;
                this.stream.available -= read;
                // In read-to-end mode, running out of counted bytes while lastSegment is set calls
                // hasData and takes a fresh count from remaining(); reading stops once that count
                // is 0.
                if (readAll && remaining == 0 && this.stream.lastSegment) {
                    this.stream.hasData();
                    remaining = this.stream.remaining();
                } else {
                    // Otherwise, if bytes are still wanted and none are buffered, hasData is
                    // called so the next pass has a chunk; without it the chunk size would stay 0
                    // and the loop could not progress.
                    if (remaining <= 0 || this.stream.available != 0) {
                        continue;
                    }
                    this.stream.hasData();
                }
            }
            // A last decode call with no input and true as the final argument, made after all
            // bytes were appended.
            decoder.decode(null, 0, 0, null, 0, 0, true);
            dataValue.setCharacterBuffer(buffer);
        } catch (Exception ex) {
            // An exception without a message becomes error 7121 carrying its class name; every
            // other exception is wrapped by the session's exception factory.
            if (ex.getMessage() == null) {
                final String[] args = { null };
                args[0] = ex.getClass().toString();
                throw this.session.exceptions.create(7121, args);
            }
            throw this.session.exceptions.wrap(ex);
        } finally {
            if (decoder != null) {
                converter.releaseDecoder(decoder);
            }
        }
    }

    /**
     * Copies length bytes (or, when negative, all that remains) raw into the value's binary
     * buffer, with the same segment handling as the character path.
     */
    private final void readStreamDirect(final DataValue dataValue, int remaining, final int sizeHint) throws SQLException, UtilException {
        long position = 0L;
        BinaryBuffer buffer = dataValue.getBinaryBuffer();
        // A buffer already on the value is cleared and reused; a new one takes sizeHint as its
        // size when that is positive.
        if (buffer == null) {
            if (sizeHint > 0) {
                buffer = new BinaryBuffer(sizeHint);
            } else {
                buffer = new BinaryBuffer();
            }
        } else {
            try {
                buffer.clear();
            } catch (UtilException ignored) {}
        }
        try {
            boolean readAll = false;
            if (remaining < 0) {
                readAll = true;
                remaining = this.stream.remaining();
            }
            int offset = 0;
            while (remaining > 0) {
                // What is buffered of the segment is offered, up to what the value still needs.
                final int written = buffer.write(position, this.stream.currentBuf, this.stream.currentPos,
                        Math.min(remaining, Math.min(this.stream.remaining(), this.stream.available)));
                // write reports how many bytes it took, and the reader, position and remaining
                // count all advance by that number.
                this.stream.currentPos += written;
                this.stream.available -= written;
                position += (long) written;
                remaining -= written;
                // Same read-to-end rule as the character path: a finished count with lastSegment
                // set calls hasData and refreshes remaining from the reader.
                if (readAll && remaining == 0 && this.stream.lastSegment) {
                    this.stream.hasData();
                    remaining = this.stream.remaining();
                } else {
                    if (remaining <= 0 || this.stream.available != 0) {
                        continue;
                    }
                    this.stream.hasData();
                }
            }
            // Reached only after the loop ends; on failure setBinaryBuffer is not called.
            dataValue.setBinaryBuffer(buffer);
        } catch (Exception ex) {
            if (ex.getMessage() == null) {
                final String[] args = { null };
                args[0] = ex.getClass().toString();
                throw this.session.exceptions.create(7121, args);
            }
            throw this.session.exceptions.wrap(ex);
        }
    }

    /**
     * Copies up to length bytes into target, or skips them when target is null, then skips
     * whatever the count still holds, and returns the bytes handled by the first part. With
     * readAll the count is what the reader reports as remaining; otherwise it equals length. With
     * readAll, 50 remaining and length 20, it copies 20 bytes, skips the other 30 and returns 20,
     * if readBytes delivered all 20 in one call.
     */
    public int writeBytes(final byte[] target, int offset, int length, final boolean readAll) throws SQLException, UtilException {
        int index = 0;
        int total = 0;
        try {
            int remaining;
            if (readAll) {
                remaining = this.stream.remaining();
            } else {
                remaining = length;
            }
            while (remaining > 0) {
                if (length > 0) {
                    int read;
                    // Without a target the bytes are skipped, yet they still count toward the
                    // returned total.
                    if (target == null) {
                        this.stream.skipBytes(length);
                        read = length;
                    } else {
                        read = this.stream.readBytes(target, offset, length);
                    }
                    length -= read;
                    remaining -= read;
                    offset += read;
                    total += read;
                } else {
                    // Once length is used up, the rest of the count is skipped in one step so the
                    // reader ends at the end of the value.
                    this.stream.skipBytes(remaining);
                    remaining = 0;
                }
                // Read-to-end and refill rules match readStreamDirect.
                if (readAll && remaining == 0 && this.stream.lastSegment) {
                    this.stream.hasData();
                    remaining = this.stream.remaining();
                } else {
                    if (remaining <= 0 || this.stream.available != 0) {
                        continue;
                    }
                    this.stream.hasData();
                }
            }
            return total;
        } catch (Exception ex) {
            if (ex.getMessage() == null) {
                final String[] args = { null };
                args[0] = ex.getClass().toString();
                throw this.session.exceptions.create(7121, args);
            }
            throw this.session.exceptions.wrap(ex);
        }
    }

    /**
     * Decodes bytes from the reader into target starting at offset, lowers capacity as chars are
     * produced and returns how many were produced. A remaining of -1 takes the count from the
     * reader, while readAll separately allows continuing past a segment whose lastSegment flag is
     * set. A null target consumes the bytes without decoding and returns 0.
     */
    public int writeChars(final char[] target, int offset, int capacity, final boolean readAll, int remaining, final CharacterConverter converter) throws SQLException, UtilException {
        int total = 0;
        CharacterDecoder decoder = null;
        try {
            decoder = converter.acquireDecoder();
            final byte[] sharedBuffer = DrdaConstants.sharedBuffer;
            if (remaining == -1) {
                remaining = this.stream.remaining();
            }
            while (remaining > 0) {
                int consumed;
                final int segmentRemaining = this.stream.remaining();
                // The chunk rule matches readStreamWithCache: the smallest of the segment
                // remainder, the buffered bytes and the remaining count.
                int available = (segmentRemaining < this.stream.available) ? segmentRemaining : this.stream.available;
                if (available >= remaining) {
                    available = remaining;
                }
                if (target == null) {
                    consumed = available;
                } else {
                    final byte[] currentBuf = this.stream.currentBuf;
                    final int currentPos = this.stream.currentPos;
                    // Only bytesConsumed advances the reader, so bytes the decoder did not take
                    // are offered again on the next pass. For example, 10 bytes offered and all
                    // consumed into 5 chars move offset by 5, lower capacity by 5 and add 5 to the
                    // total.
                    decoder.decode(currentBuf, currentPos, available, target, offset, capacity, false);
                    consumed = decoder.bytesConsumed();
                    final int nextPos = currentPos + consumed;
                    final int leftover = available - consumed;
                    final int produced = decoder.charsProduced();
                    offset += produced;
                    capacity -= produced;
                    total += produced;
                }
                remaining -= consumed;
                this.stream.currentPos += consumed;
                this.stream.available -= consumed;
                if (readAll && remaining == 0 && this.stream.lastSegment) {
                    this.stream.hasData();
                    remaining = this.stream.remaining();
                } else {
                    if (remaining <= 0 || this.stream.available != 0) {
                        continue;
                    }
                    this.stream.hasData();
                }
            }
            // A final decode call with no input and true as its last argument; it passes no output
            // array, so nothing it yields is added to target or total.
            decoder.decode(null, 0, 0, null, 0, 0, true);
            return total;
        } catch (Exception ex) {
            if (ex.getMessage() == null) {
                final String[] args = { null };
                args[0] = ex.getClass().toString();
                throw this.session.exceptions.create(7121, args);
            }
            throw this.session.exceptions.wrap(ex);
        } finally {
            if (decoder != null) {
                converter.releaseDecoder(decoder);
            }
        }
    }

    /**
     * Hook that readBytes runs before it sends the request for more data; it is empty here, so a
     * subclass can override it.
     */
    public void onStart(final ReplyListener replyListener) throws SQLException {
    }

    /**
     * Writes the request chain for statement into the writer, optionally preceded by a sync packet
     * and followed by a sync or commit packet. Nothing is written unless sendFlag is set, and the
     * flag is cleared only when writing succeeds. The chain is only buffered here; finishRequest
     * flushes it.
     */
    public void sendRequest(final ReplyListener replyListener, final boolean suppressCommit) throws SQLException {
        try {
            this.processing = false;
            boolean deferredClose = this.deferredClose;
            // Sync packets are used only for an XA-enabled connection that is in a transaction and
            // has syncControl set.
            final boolean syncControl = this.connection.xaEnabled && this.connection.inTransaction && this.connection.settings.syncControl;
            // An autocommit commit is chained only when a transaction is open, the request is
            // inFlight, no close is deferred, nothing is pending and the caller did not suppress
            // it; this is worked out before the sendFlag check.
            final boolean commitAfter = this.connection.autoCommit && this.connection.inTransaction && this.inFlight && !deferredClose && this.pendingCount < 1 && !suppressCommit;
            if (!this.sendFlag) {
                return;
            }
            // Each packet that another packet of this chain follows is begun with 64 as its second
            // argument and takes the current id, which then goes up by one; the last packet is
            // begun with 0. With sync and commit both used the ids are 1, 2 and 3, with only a
            // commit 1 and 2, and a lone request uses 1.
            short correlationId = 1;
            if (syncControl) {
                final DrdaOutputBuffer writer = this.writer;
                final short requestId = correlationId;
                ++correlationId;
                // The mark from beginPacket goes back to writeBlockLength and the mark from
                // reserveAndWriteShort to finishSegment, so both closing calls must follow the
                // last write of their packet.
                final int dss = writer.beginPacket((short)1, (short)64, requestId);
                final int codePoint = this.writer.reserveAndWriteShort((short)4181);
                this.writer.writeShort(5);
                this.writer.writeShort(4487);
                this.writer.writeByte(9);
                this.writer.writeShort(8);
                this.writer.writeShort(6145);
                this.writer.writeInt(-1);
                this.writer.writeShort(8);
                this.writer.writeShort(6403);
                this.writer.writeInt(0);
                // The inner object is closed before its packet, in that order.
                this.writer.finishSegment(codePoint);
                this.writer.writeBlockLength(dss);
            }
            final int index = 0;
            int requestDss;
            if (commitAfter && !deferredClose) {
                final DrdaOutputBuffer chainedWriter = this.writer;
                final short requestId = correlationId;
                ++correlationId;
                requestDss = chainedWriter.beginPacket((short)1, (short)64, requestId);
            }
            else {
                // No commit follows, so this request is the chain's last packet.
                requestDss = this.writer.beginPacket((short)1, (short)0, correlationId);
            }
            final int requestCodePoint = this.writer.reserveAndWriteShort((short)8197);
            // With sendParams only the section name is sent; otherwise the full section is written
            // with both flags false.
            if (this.sendParams) {
                this.writer.writeSectionName(this.statement);
            }
            else {
                this.writer.writeSection(this.statement, false, false);
            }
            // The query instance id from an earlier 8539 reply is sent as a parameter whose length
            // counts its 4 header bytes, so an 8-byte id is written with length 12.
            if (this.session.protocolLevel >= 7 && this.statement.queryInstanceId != null) {
                this.writer.writeShort(this.statement.queryInstanceId.length + 4);
                this.writer.writeShort(8539);
                this.writer.writeBytes(this.statement.queryInstanceId);
            }
            this.writer.finishSegment(requestCodePoint);
            this.writer.writeBlockLength(requestDss);
            // The trailing packet takes the last id. Without sync control it is an empty code
            // point 8206 object, and the session is marked committed and its commit count raised
            // as soon as it is written, before any reply is read.
            if (commitAfter) {
                if (syncControl) {
                    final int syncDss = this.writer.beginPacket((short)1, (short)0, correlationId);
                    final int syncCodePoint = this.writer.reserveAndWriteShort((short)4181);
                    this.writer.writeShort(5);
                    this.writer.writeShort(4487);
                    this.writer.writeByte(3);
                    this.writer.writeShort(8);
                    this.writer.writeShort(6145);
                    this.writer.writeInt(-1);
                    this.writer.writeShort(8);
                    this.writer.writeShort(6403);
                    this.writer.writeInt(268435456);
                    this.writer.finishSegment(syncCodePoint);
                    this.writer.writeBlockLength(syncDss);
                }
                else {
                    final int commitDss = this.writer.beginPacket((short)1, (short)0, correlationId);
                    final int commitCodePoint = this.writer.reserveAndWriteShort((short)8206);
                    this.writer.finishSegment(commitCodePoint);
                    this.writer.writeBlockLength(commitDss);
                    this.session.transactionState.committed();
                    this.session.baseConnection.commitCount++;
                }
            }
        }
        catch (Exception ex) {
            // On any failure the writer position is reset, so the half-built chain is not flushed
            // later.
            try {
                this.writer.resetPosition();
            }
            catch (UtilException ignored) {}
            if (ex instanceof UtilException) {
                throw this.session.exceptions.wrap(ex);
            }
            // Any exception that is not a UtilException is assumed to be an SQLException. A
            // runtime exception would fail this cast.
            throw (SQLException)ex;
        }
        // Reached only when the chain was written; after a failure sendFlag stays set.
        this.sendFlag = false;
    }

    /**
     * Fills target with exactly length bytes. Each time the reader runs dry, onStart,
     * finishRequest and processReplies run in that order before reading resumes. Each pass copies
     * at most what the current segment still holds.
     */
    public final void readBytes(final byte[] target, int offset, int length, final ReplyListener replyListener) throws SQLException, UtilException {
        int count = 0;
        int read = 0;
        while (length > 0) {
            if (!stream.hasData()) {
                onStart(replyListener);
                finishRequest();
                processReplies(replyListener);
            }
            // The chunk is the smaller of the segment's remainder and the bytes still wanted; a
            // zero chunk just loops back to hasData.
            count = stream.remaining();
            if (length < count) {
                count = length;
            }
            if (count > 0) {
                read = stream.readBytes(target, offset, count);
                offset += read;
                length -= read;
            }
        }
    }

    /**
     * The order matters: activate first makes this reader the session's active one, then the
     * buffered request is flushed and the first reply segment is read from the socket.
     */
    public void finishRequest() throws SQLException {
        try {
            this.activate();
            this.writer.flush();
            this.stream.readSocketSegment();
        }
        catch (SQLException ex) {
            // SQL errors pass through unchanged and leave the writer as it is; any other failure
            // resets its position before being wrapped.
            throw ex;
        }
        catch (Exception ex) {
            try {
                this.writer.resetPosition();
            }
            catch (UtilException ignored) {}
            throw this.session.exceptions.wrap(ex);
        }
    }

    /**
     * Clears only the error state gathered by reply handling; replyState, the other flags and
     * returnCode keep their values.
     */
    public void reset() throws SQLException {
        this.pendingError = null;
        this.errorCount = 0;
        this.warnRollback = false;
    }

    /**
     * Prepares this reader to receive a new reply on the session's shared connection and records
     * it as the session's active reader.
     */
    protected void activate() throws SQLException {
        try {
            // If another reader still has unread reply data, it must first cache the rest of its
            // chain so this reply can be read. A false result raises error 6091, and an exception
            // raises 6091 with the wrapped cause.
            if (this.session.activeReader != null && this.session.activeReader != this.stream && !this.session.activeReader.atEndOfData()) {
                int index = 0;
                boolean drained;
                try {
                    drained = this.session.activeReader.cacheRestOfChain();
                }
                catch (Exception ex) {
                    throw this.session.exceptions.wrap(this.session.exceptions.wrap(ex), 1, 6091);
                }
                if (!drained) {
                    throw this.session.exceptions.create(6091);
                }
            }
            this.stream.reset();
            // A reader with sendPending keeps its protocol settings and only loses the flag; any
            // other reader takes protocolLevel and, for statement replies, nativeEncoding from the
            // session.
            if (this.stream.sendPending) {
                this.stream.sendPending = false;
            }
            else {
                this.stream.protocolVersion = this.session.protocolLevel;
                if (this.stream instanceof DrdaStatementReply) {
                    ((DrdaStatementReply)this.stream).nativeEncoding = this.session.nativeEncoding;
                }
            }
            // Set last, so a failure above leaves the former active reader in place.
            this.session.activeReader = this.stream;
        }
        catch (UtilException ex) {
            throw this.session.exceptions.wrap(ex);
        }
    }

    /**
     * Reads reply objects until handleReply returns false, or until the reader holds fewer than 4
     * bytes and no continuation, then throws any pendingError. Because that throw sits in finally,
     * a pendingError replaces any exception raised inside the loop.
     */
    public void processReplies(final ReplyListener replyListener) throws SQLException {
        this.continueLoop = true;
        try {
            while (this.continueLoop) {
                // End of data stops the loop. With a pending continue and replyState 3, only the
                // continue flag is cleared; otherwise replyState becomes 1 unless a request still
                // waits to be sent.
                if (this.stream.available < 4 && this.stream.remaining() < 4 && !this.stream.continued) {
                    this.continueLoop = false;
                    if (this.pendingContinue && this.replyState == 3) {
                        this.pendingContinue = false;
                    }
                    else {
                        // continueLoop is already false here, so this continue ends the loop with
                        // replyState unchanged.
                        if (this.sendFlag) {
                            continue;
                        }
                        this.replyState = 1;
                    }
                }
                else {
                    // readDssHeader returns the object's code point and leaves its length in
                    // ddmLength for handleReply.
                    final int dssHeader = this.stream.readDssHeader();
                    this.continueLoop = this.handleReply(this.stream.ddmLength, dssHeader, replyListener);
                }
            }
        }
        catch (UtilException ex) {
            throw this.session.exceptions.wrap(ex);
        }
        finally {
            // pendingError is not cleared here; reset clears it.
            if (this.pendingError != null) {
                throw this.pendingError;
            }
        }
    }

    // Handles one reply object; returns false when no further replies should be read.
    public boolean handleReply(final int length, final int codePoint, final ReplyListener replyListener) throws SQLException {
        // Cases that skip or read length - 4 bytes consume the whole body, its 4 header bytes
        // having been read already. Parameter lists are walked with a countdown, left, that must
        // reach exactly 0 to end each do-while. Most error objects only record pendingError and
        // let reading go on, while unknown objects and some SQLCA outcomes stop it.
        try {
            switch (codePoint) {
                // Type definition name: nativeEncoding is set to true only when the session maps
                // the name to 0.
                case 47: {
                    final String typeDefName = this.stream.readStringLocal(length - 4);
                    final byte typeDef = this.session.parseTypeDefName(typeDefName);
                    if (this.stream instanceof DrdaStatementReply) {
                        ((DrdaStatementReply)this.stream).nativeEncoding = typeDef == 0;
                    }
                    break;
                }
                // Entries of 6 bytes each: 2 skipped bytes, a parameter code and a CCSID; a CCSID
                // of 0 leaves that converter as it was. A body of 18 bytes (length 22) holds three
                // entries.
                case 53: {
                    int left = length - 4;
                    do {
                        this.stream.skipBytes(2);
                        final short paramCode = this.stream.readShort();
                        final short ccsid = this.stream.readShort();
                        left -= 6;
                        switch (paramCode) {
                            case 4508: {
                                if (ccsid != 0) {
                                    this.session.sbcsConverter = this.session.converters.forCcsid(Integer.toString(ccsid));
                                }
                                break;
                            }
                            case 4509: {
                                if (ccsid != 0) {
                                    this.session.dbcsConverter = this.session.converters.forCcsid(Integer.toString(ccsid));
                                }
                                break;
                            }
                            case 4510: {
                                if (ccsid != 0) {
                                    this.session.mbcsConverter = this.session.converters.forCcsid(Integer.toString(ccsid));
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } while (left != 0);
                    break;
                }
                // These objects are accepted and skipped whole.
                case 4420:
                case 4683:
                case 8466:
                case 8467:
                case 8523:
                case 8528:
                case 8543:
                case 8728: {
                    this.stream.skipBytes(length - 4);
                    break;
                }
                case 4425: {
                    this.serverCode = this.stream.readShort();
                    break;
                }
                case 4435: {
                    this.serverMessage = this.stream.readStringLocal(length - 4);
                    break;
                }
                case 4624: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7006);
                    break;
                }
                case 4632: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7005);
                    break;
                }
                case 4636: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7002);
                    break;
                }
                // Each parameter starts with a 2-byte length that includes its own 4-byte header,
                // then a 2-byte code, so a length of 9 leaves a 5-byte body. The one-byte 4415
                // value becomes a name and the 4435 text is kept as serverMessage.
                case 4658: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 4415: {
                                args[0] = this.messages.getName((int) this.stream.readByte());
                                break;
                            }
                            case 4435: {
                                args[1] = (this.serverMessage = this.stream.readStringLocal(paramLength));
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    // A server message selects 7123, otherwise 7001; both get the collected
                    // arguments.
                    if (this.serverMessage != null) {
                        this.pendingError = this.session.exceptions.create(7123, args);
                        break;
                    }
                    this.pendingError = this.session.exceptions.create(7001, args);
                    break;
                }
                // Same parameter walk: the 4397 and 4435 texts become the two arguments of error
                // 7009.
                case 4659: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 4397: {
                                args[0] = this.stream.readStringLocal(paramLength);
                                break;
                            }
                            case 4435: {
                                args[1] = this.stream.readStringLocal(paramLength);
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    this.pendingError = this.session.exceptions.create(7009, args);
                    break;
                }
                // Same layout as the 4658 reply, giving 7122 with a server message and 7007
                // without.
                case 4677: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 4415: {
                                args[0] = this.messages.getName((int) this.stream.readByte());
                                break;
                            }
                            case 4435: {
                                args[1] = (this.serverMessage = this.stream.readStringLocal(paramLength));
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    if (this.serverMessage != null) {
                        this.pendingError = this.session.exceptions.create(7122, args);
                        break;
                    }
                    this.pendingError = this.session.exceptions.create(7007, args);
                    break;
                }
                // Accepted with no bytes read.
                case 4680: {
                    break;
                }
                // Parameter 12 adds ", " and the hex of a short as the second argument, so 4660
                // gives ", 1234"; parameter 4426 is a one-byte reason that picks the message text
                // used as the first argument.
                case 4684: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        left -= 4;
                        paramLength -= 4;
                        switch (paramCode) {
                            case 12: {
                                args[1] = ", " + Integer.toHexString(this.stream.readShort());
                                break;
                            }
                            case 4425: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                            case 4426: {
                                switch (this.stream.readByte()) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    // Reasons 1 to 6 share one text and 7 to 11 another; 12 to 27
                                    // and 29 each have their own, and any other value falls to
                                    // 7062.
                                    case 6: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7043, null);
                                        break;
                                    }
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11: {
                                        // For reasons 7 to 11, on a session where isISeries()
                                        // holds and productId matches either of two ids (case
                                        // ignored), error 7085 is recorded instead of a text.
                                        if (this.session.isISeries() && (this.session.productId.equalsIgnoreCase("QDB2") || this.session.productId.equalsIgnoreCase("QAS"))) {
                                            this.pendingError = this.session.exceptions.create(7085);
                                            break;
                                        }
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7044, null);
                                        break;
                                    }
                                    case 12: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7045, null);
                                        break;
                                    }
                                    case 13: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7046, null);
                                        break;
                                    }
                                    case 14: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7047, null);
                                        break;
                                    }
                                    case 15: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7048, null);
                                        break;
                                    }
                                    case 16: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7049, null);
                                        break;
                                    }
                                    case 17: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7050, null);
                                        break;
                                    }
                                    case 18: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7051, null);
                                        break;
                                    }
                                    case 19: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7052, null);
                                        break;
                                    }
                                    case 20: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7053, null);
                                        break;
                                    }
                                    case 21: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7054, null);
                                        break;
                                    }
                                    case 22: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7055, null);
                                        break;
                                    }
                                    case 23: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7056, null);
                                        break;
                                    }
                                    case 24: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7057, null);
                                        break;
                                    }
                                    case 25: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7058, null);
                                        break;
                                    }
                                    case 26: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7059, null);
                                        break;
                                    }
                                    case 27: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7060, null);
                                        break;
                                    }
                                    case 29: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7061, null);
                                        break;
                                    }
                                    default: {
                                        args[0] = this.session.exceptions.getResources().getMessages().getString(7062, null);
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    // 7085, or an error left by an earlier reply, takes precedence; otherwise 7010
                    // is created with SQLState 08001.
                    if (this.pendingError == null) {
                        this.pendingError = this.session.exceptions.create(7010, args, "08001");
                    }
                    break;
                }
                case 4688: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7004);
                    break;
                }
                // Parameter 12 holds a short code point whose name becomes the only argument of
                // 7008.
                case 4689: {
                    int left = length - 4;
                    final String[] args = new String[1];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 12: {
                                args[0] = this.messages.getName(this.stream.readShort());
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    this.pendingError = this.session.exceptions.create(7008, args);
                    break;
                }
                case 4690: {
                    int left = length - 4;
                    final String[] args = new String[1];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 12: {
                                args[0] = this.messages.getName(this.stream.readShort());
                                // Here left is reduced by the bytes actually read: 2 for parameter
                                // 12, paramLength for any other.
                                left -= 2;
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                left -= paramLength;
                                break;
                            }
                        }
                    } while (left != 0);
                    this.pendingError = this.session.exceptions.create(7012, args);
                    break;
                }
                case 4691: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7034);
                    break;
                }
                // Same layout as 4658, giving 7124 with a server message and 7003 without.
                case 4692: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 4415: {
                                args[0] = this.messages.getName((int) this.stream.readByte());
                                break;
                            }
                            case 4435: {
                                args[1] = (this.serverMessage = this.stream.readStringLocal(paramLength));
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    if (this.serverMessage != null) {
                        this.pendingError = this.session.exceptions.create(7124, args);
                        break;
                    }
                    this.pendingError = this.session.exceptions.create(7003, args);
                    break;
                }
                case 4703: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7011);
                    break;
                }
                // Two special length values are handled apart: one skips extLength bytes, the
                // other skips to the next segment; any other length skips its body as usual.
                case 5228: {
                    if (length == 32776) {
                        this.stream.skipBytes(this.stream.extLength);
                        break;
                    }
                    if (length == 32772) {
                        this.stream.skipToNextSegment();
                        break;
                    }
                    this.stream.skipBytes(length - 4);
                    break;
                }
                // A status of 99 only adds warning 7111; any other non-zero status is thrown at
                // once as 7089 with the status as text, not deferred through pendingError.
                case 6404: {
                    final int status = this.stream.readInt();
                    if (status == 99) {
                        this.session.baseConnection.warnings.add(7111);
                        break;
                    }
                    if (status != 0) {
                        final String[] args = new String[1];
                        args[0] = Integer.toString(status);
                        throw this.session.exceptions.create(7089, args);
                    }
                    break;
                }
                // The body starts with a short; when it equals 9223 the next short becomes the
                // reader's protocol version, otherwise 2 bytes are skipped.
                case 7171: {
                    if (this.stream.readShort() == 9223) {
                        this.stream.protocolVersion = this.stream.readShort();
                        break;
                    }
                    this.stream.skipBytes(2);
                    break;
                }
                case 8464: {
                    this.stream.skipBytes(length - 4);
                    break;
                }
                // An id array already on the statement is reused as it is and must hold at least
                // length - 4 bytes; a new one is sized exactly.
                case 8539: {
                    if (this.statement.queryInstanceId == null) {
                        this.statement.queryInstanceId = new byte[length - 4];
                    }
                    this.stream.readBytes(this.statement.queryInstanceId, 0, length - 4);
                    break;
                }
                // Error 7035 names the connection's database in upper case, with SQLState 08000;
                // 8708 and 8721 build 7036 and 7015 the same way.
                case 8707: {
                    this.stream.skipBytes(length - 4);
                    final String[] args = { this.connection.databaseName.toUpperCase() };
                    this.pendingError = this.session.exceptions.create(7035, args, "08000");
                    break;
                }
                case 8708: {
                    this.stream.skipBytes(length - 4);
                    final String[] args = { this.connection.databaseName.toUpperCase() };
                    this.pendingError = this.session.exceptions.create(7036, args, "08000");
                    break;
                }
                case 8714: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7071);
                    break;
                }
                // Same layout as 4658, giving 7125 or 7064, and it also sets warnRollback for the
                // next SQL error that gets chained.
                case 8717: {
                    int left = length - 4;
                    final String[] args = new String[2];
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 4415: {
                                args[0] = this.messages.getName((int) this.stream.readByte());
                                break;
                            }
                            case 4435: {
                                args[1] = (this.serverMessage = this.stream.readStringLocal(paramLength));
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    if (this.serverMessage != null) {
                        this.pendingError = this.session.exceptions.create(7125, args);
                    }
                    else {
                        this.pendingError = this.session.exceptions.create(7064, args);
                    }
                    this.warnRollback = true;
                    break;
                }
                case 8718: {
                    this.stream.skipBytes(length - 4);
                    this.pendingError = this.session.exceptions.create(7063);
                    break;
                }
                case 8721: {
                    this.stream.skipBytes(length - 4);
                    final String[] args = { this.connection.databaseName.toUpperCase() };
                    this.pendingError = this.session.exceptions.create(7015, args, "08000");
                    break;
                }
                case 8723: {
                    this.stream.skipBytes(length - 4);
                    break;
                }
                // A nested processReplies call reads the objects that follow; it resets
                // continueLoop and throws any pendingError from its own finally, and on a normal
                // return this case reports true.
                case 8730: {
                    this.processReplies(replyListener);
                    break;
                }
                case 8733: {
                    this.stream.skipBytes(length - 4);
                    break;
                }
                // Parameter 8515 is a one-byte flag: 1 gives SQLState 2D528, anything else 2D529,
                // both with code -426.
                case 8741: {
                    String sqlState = null;
                    int errorCode = 0;
                    int left = length - 4;
                    do {
                        int paramLength = this.stream.readShort();
                        final short paramCode = this.stream.readShort();
                        paramLength -= 4;
                        left -= 4;
                        switch (paramCode) {
                            case 8515: {
                                if (this.stream.readByte() == 1) {
                                    sqlState = "2D528";
                                    errorCode = -426;
                                    break;
                                }
                                sqlState = "2D529";
                                errorCode = -426;
                                break;
                            }
                            default: {
                                this.stream.skipBytes(paramLength);
                                break;
                            }
                        }
                        left -= paramLength;
                    } while (left != 0);
                    // The code chosen above is passed both as the first and as the last argument.
                    this.pendingError = this.session.exceptions.create(errorCode, (String[])null, sqlState, errorCode);
                    break;
                }
                // SQLCA reply. Afterwards sendFlag is cleared unless a request is outstanding, or
                // unless the statement has sendParams and the connection keeps cursors.
                case 9224: {
                    this.readSqlcaReply(replyListener);
                    if (!this.outstandingRequest && (!this.sendParams || !this.connection.keepCursors)) {
                        this.sendFlag = false;
                    }
                    // With errorLevel 0, a non-zero return code sets replyState 3 and stops
                    // reading while pendingContinue is false. An empty SQLCA under expectEnd gives
                    // returnCode 1 without touching pendingContinue, so if that flag is false the
                    // reading stops here.
                    if (this.errorLevel == 0 && this.returnCode != 0) {
                        this.replyState = 3;
                        if (this.pendingContinue) {
                            break;
                        }
                        return false;
                    }
                    break;
                }
                // Unknown object: its body is skipped, error 7013 names its code point and is
                // chained onto any earlier error, and reading stops.
                default: {
                    this.stream.skipBytes(length - 4);
                    final String[] args = { this.messages.getName(codePoint) };
                    if (this.pendingError != null) {
                        this.pendingError.setNextException(this.session.exceptions.create(7013, args));
                        return false;
                    }
                    this.pendingError = this.session.exceptions.create(7013, args);
                    return false;
                }
            }
            return true;
        }
        catch (UtilException ex) {
            throw this.session.exceptions.wrap(ex);
        }
    }

    /**
     * Makes this reader the active one and resets it, dropping what it held; every failure is
     * swallowed, so the caller gets no sign of one.
     */
    public void flush() {
        try {
            this.activate();
            this.stream.reset();
        }
        catch (UtilException ignored) {}
        catch (SQLException ignored) {}
    }

    /**
     * Parses one SQLCA: a null indicator, SQLCODE, SQLSTATE, an optional detail block with row
     * count, return code and message tokens, and a trailing indicator at protocol 7 or later.
     * Warnings go to replyListener and errors to pendingError. SQLExceptions raised here are kept
     * in pendingError instead of thrown, while UtilExceptions propagate.
     */
    public final void readSqlcaReply(final ReplyListener replyListener) throws UtilException {
        try {
            // 255 marks an empty SQLCA: sqlCode and the other fields keep their earlier values and
            // no warning or error is produced; with expectEnd set, returnCode becomes 1.
            if (this.stream.readUByteAsShort() == 255) {
                if (this.expectEnd) {
                    this.returnCode = 1;
                }
                return;
            }
            this.sqlCode = this.stream.readIntBits();
            this.stream.readBytes(this.sqlstateBytes, 0, 5);
            this.stream.skipBytes(8);
            this.messageBytes = null;
            // A second 255 byte means the detail block is absent. In that case rowCount and the
            // return code keep whatever values they had from an earlier reply, and there are no
            // message tokens.
            if (this.stream.readUByteAsShort() != 255) {
                // Before protocol 7 the detail block has 18 more leading bytes; from 7 on it ends
                // with a length-prefixed field that is skipped.
                if (this.stream.protocolVersion < 7) {
                    this.stream.skipBytes(18);
                }
                final int rowCount = this.stream.readIntBits();
                this.stream.skipBytes(4);
                final int code = this.stream.readIntBits();
                this.stream.skipBytes(23);
                if (this.stream.protocolVersion >= 7) {
                    final short skipLength = this.stream.readShort();
                    this.stream.skipBytes(skipLength);
                }
                this.resultLength = rowCount;
                this.hasSqlca = true;
                // Only codes of -1 or above are stored: -2 leaves returnCode, replyState and
                // pendingContinue untouched, while 0 stores 0 and still sets replyState 3 and
                // pendingContinue.
                if (code >= -1) {
                    this.returnCode = code;
                    this.replyState = 3;
                    this.pendingContinue = true;
                }
                // Whichever of the mixed or single token lengths is non-zero supplies messageBytes
                // and picks the converter. When the mixed one is used, the 2 bytes where the other
                // branch reads the single length are skipped.
                final short mixedLength = this.stream.readShort();
                if (mixedLength != 0) {
                    this.messageConverter = this.session.mixedConverter;
                    this.messageBytes = new byte[mixedLength];
                    // A failed token read is ignored and the array is kept.
                    try {
                        this.stream.readBytes(this.messageBytes, 0, mixedLength);
                    }
                    catch (Exception ignored) {}
                    this.stream.skipBytes(2);
                }
                else {
                    this.messageConverter = this.session.singleConverter;
                    final short singleLength = this.stream.readShort();
                    if (singleLength != 0) {
                        this.messageBytes = new byte[singleLength];
                        this.stream.readBytes(this.messageBytes, 0, singleLength);
                    }
                }
            }
            // readUByteAsShort runs only when protocolVersion is 7 or more, so earlier protocols
            // consume no trailing byte; a byte other than 255 with a non-negative SQLCODE records
            // 7087.
            if (this.stream.protocolVersion >= 7 && this.stream.readUByteAsShort() != 255 && this.sqlCode >= 0) {
                this.pendingError = this.session.exceptions.create(7087);
            }
            // Positive SQLCODEs are warnings handed to replyListener and end processing here;
            // codes 20 and 802 also pass the decoded tokens, and 802 additionally replaces
            // pendingError.
            if (this.sqlCode > 0) {
                switch (this.sqlCode) {
                    default: {
                        this.hasError = true;
                        replyListener.addWarning(this.sqlCode, this.session.singleConverter.decode(this.sqlstateBytes, 0, 5), this.sqlCode);
                        break;
                    }
                    case 20: {
                        this.hasError = true;
                        replyListener.addWarning(this.sqlCode, this.messages.parseTokens(this.messageBytes, 18, (short)255, this.messageConverter), this.session.singleConverter.decode(this.sqlstateBytes, 0, 5), this.sqlCode);
                        break;
                    }
                    case 802: {
                        this.pendingError = this.session.exceptions.create(this.sqlCode, this.messages.parseTokens(this.messageBytes, 18, (short)255, this.messageConverter), this.session.singleConverter.decode(this.sqlstateBytes, 0, 5), this.sqlCode);
                        this.hasError = true;
                        replyListener.addWarning(this.sqlCode, this.messages.parseTokens(this.messageBytes, 18, (short)255, this.messageConverter), this.session.singleConverter.decode(this.sqlstateBytes, 0, 5), this.sqlCode);
                        break;
                    }
                    // SQLCODE 100 means no more rows. It clears outstandingRequest and also clears
                    // sendFlag unless the session keeps cursors open, protocol mode 1 is active or
                    // the cursor is a call's result set (sendParams), which the server leaves open.
                    case 100: {
                        if (!this.session.keepsCursorsOpen() && !this.cursorHeld && !this.sendParams) {
                            this.sendFlag = false;
                        }
                        this.outstandingRequest = false;
                        break;
                    }
                }
                return;
            }
            // -501 only clears sendFlag; no error is recorded or counted.
            if (this.sqlCode == -501) {
                this.sendFlag = false;
                return;
            }
            if (this.sqlCode < 0) {
                final String sqlState = this.session.singleConverter.decode(this.sqlstateBytes, 0, 5);
                String[] tokens = null;
                // If token parsing fails, tokens stays null; the branches below that look at a
                // token check that it is there.
                try {
                    tokens = this.messages.parseTokens(this.messageBytes, 18, (short)255, this.messageConverter);
                }
                catch (Exception ignored) {}
                SQLException error = null;
                // Some SQLSTATE and SQLCODE pairs map to driver messages: 42601 with -7 and a
                // first token that is a newline gives 7086, 57014 with -952 gives 6078 with
                // SQLState HY008, 57011 with -954 or -964 gives 7105 or 7104, and 55006 with -950
                // gives 7110.
                if (sqlState.equalsIgnoreCase("42601")) {
                    if (this.sqlCode == -7 && tokens != null && tokens.length > 0 && tokens[0].equalsIgnoreCase("\n")) {
                        error = this.session.exceptions.create(7086, tokens, sqlState, this.sqlCode);
                    }
                }
                else if (sqlState.equalsIgnoreCase("57014")) {
                    if (this.sqlCode == -952) {
                        error = this.session.exceptions.create(6078, "HY008");
                    }
                }
                else if (sqlState.equalsIgnoreCase("57011")) {
                    if (this.sqlCode == -954) {
                        error = this.session.exceptions.create(7105, tokens, sqlState, this.sqlCode);
                    }
                    else if (this.sqlCode == -964) {
                        error = this.session.exceptions.create(7104, tokens, sqlState, this.sqlCode);
                    }
                }
                else if (sqlState.equalsIgnoreCase("55006") && this.sqlCode == -950) {
                    error = this.session.exceptions.create(7110, tokens, sqlState, this.sqlCode);
                }
                // For -440, a first token "procedure" is replaced by the second, so tokens
                // ["procedure", "P1"] become ["P1", "P1"]; the error is then built from the
                // SQLCODE, replacing any mapping chosen above.
                if (this.sqlCode == -440) {
                    if (tokens != null && tokens.length > 1 && tokens[0].equalsIgnoreCase("procedure")) {
                        tokens[0] = tokens[1];
                    }
                    error = this.session.exceptions.create(this.sqlCode, tokens, sqlState, this.sqlCode);
                }
                else if (this.sqlCode == -1776) {
                    // -1776 is reported as 7036 with the database name in upper case and SQLState
                    // 08000.
                    final String[] args = { this.connection.databaseName.toUpperCase() };
                    error = this.session.exceptions.create(7036, args, "08000", this.sqlCode);
                }
                else if (error == null) {
                    // Any SQLCODE without a mapping is passed on with its tokens and SQLSTATE.
                    error = this.session.exceptions.create(this.sqlCode, tokens, sqlState, this.sqlCode);
                }
                // The first error becomes pendingError. Later ones are chained unless their code
                // is -514 or -518 or their SQLSTATE is 26501 or 07003, in which case they are
                // dropped.
                if (this.pendingError == null) {
                    this.pendingError = error;
                }
                else if (error.getErrorCode() != -514 && !error.getSQLState().equalsIgnoreCase("26501") && error.getErrorCode() != -518 && !error.getSQLState().equalsIgnoreCase("07003")) {
                    // After an 8717 reply the held error is replaced by a 7064 error (40001, -911)
                    // before chaining, so the earlier pending error is no longer kept.
                    if (this.warnRollback) {
                        this.pendingError = this.session.exceptions.create(7064, (String[])null, "40001", -911);
                        this.warnRollback = false;
                    }
                    this.pendingError.setNextException(error);
                }
                // Counted even when the error was dropped above.
                ++this.errorCount;
            }
        }
        catch (SQLException ex) {
            // Any SQLException raised while parsing or building errors replaces whatever
            // pendingError held.
            this.pendingError = ex;
        }
    }
}
