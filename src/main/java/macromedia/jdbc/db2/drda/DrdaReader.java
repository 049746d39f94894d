/*
 * Reads a segmented, optionally compressed reply stream from a socket and hands typed values to
 * the parsers that call it. Bytes come from one of three sources chosen by state: the socket
 * buffer (1), a decompressed buffer (2) or an overflow buffer (3); setMode and switchToBuffer
 * point currentBuf, currentPos and available at the active one. Fast reads only advance
 * currentPos, and syncPosition later folds the distance from markPos into the source and segment
 * counters, so it must run before segment bookkeeping is trusted. hasData refills the buffer and
 * parses each segment header, decompressing when flagged, while cacheRestOfChain and
 * writeRequestTo copy whole chains into a ByteCache or ByteStore.
 */
package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.db2util.ByteCache;
import macromedia.db2util.ByteStore;
import macromedia.db2util.CharacterConverter;
import macromedia.db2util.IUtilCacheable;
import macromedia.db2util.IUtilCacheableArgs;
import macromedia.db2util.UtilException;

public abstract class DrdaReader implements IUtilCacheable
{
    private static String footprint;
    public DrdaConnection connection;
    protected CharacterConverter converter;
    public Socket socket;
    private InputStream input;
    /**
     * Selects the active source: 1 is socketBuffer, 2 is decodedBuf and 3 is overflowBuf.
     * previousState lets an exhausted overflow or decoded buffer hand control back to the source
     * it interrupted.
     */
    public int state;
    public int previousState;
    /**
     * receivedCount is how many bytes of socketBuffer are valid, and receivedPos is how far into
     * them the synced position has reached.
     */
    private int receivedCount;
    private int receivedPos;
    /**
     * ddmLength and codePoint are the two words of the last header read by readDssHeader, and
     * lastPos is where that header began in the current buffer. isSegmentComplete measures against
     * lastPos.
     */
    public int ddmLength;
    public int codePoint;
    public long lastPos;
    public int extLength;
    private byte[] decodedBuf;
    private byte[] encodedBuf;
    private int decodedLen;
    private int decodedPos;
    /**
     * Created lazily by decompressSegment on the first compressed segment, so decodedBuf and
     * encodedBuf stay empty until then.
     */
    DrdaDecompressor decompressor;
    /**
     * Holds bytes that readRemainder gathered across segments. overflowLen counts the valid bytes
     * and overflowPos counts how many of them have been consumed.
     */
    private byte[] overflowBuf;
    private int overflowPos;
    public int overflowLen;
    private final int bufferSize = 65536;
    /**
     * segmentPos counts bytes of the current segment already accounted for, header included,
     * against segmentLength from that header. When the two meet, endSegment runs.
     */
    public int segmentPos;
    public boolean continued;
    /**
     * Raw bytes of the most recent segment header. Only the first headerSize of the 6 bytes are
     * fresh after a 2-byte continuation header.
     */
    private byte[] header;
    public int segmentLength;
    /**
     * Number of header bytes taken from the old buffer when a header straddles a refill.
     */
    private int partialHeaderLen;
    private boolean compressed;
    public boolean lastSegment;
    public boolean lastOfChain;
    private int headerSize;
    protected byte[] scratch;
    private byte[] socketBuffer;
    private ByteCache cacheBuffer;
    private boolean closed;
    /**
     * View of the active source that every read method uses. available is capped at the end of the
     * current segment, so fast paths never run into the next header.
     */
    public byte[] currentBuf;
    public int currentPos;
    public int currentLimit;
    public int available;
    /**
     * currentPos as of the last sync. The gap currentPos minus markPos is consumed but not yet
     * added to receivedPos, segmentPos or the other source counters.
     */
    public int markPos;
    /**
     * When neither the socket view nor the cache holds data, reads are served from this stream
     * instead of raising 1001.
     */
    public DrdaReplyProcessor fallbackStream;
    public int protocolVersion;
    public boolean sendPending;
    protected boolean pending;
    /**
     * Scratch space for saving header while cacheRestOfChain reads later headers over it.
     */
    private byte[] headerCopy;
    
    /**
     * Starts in state 1 with empty buffers. It takes the socket and protocol level from the
     * connection and then sizes the real buffers in allocateBuffers.
     */
    public DrdaReader(final CharacterConverter converter, final DrdaConnection connection) {
        this.input = null;
        this.state = 1;
        this.previousState = 1;
        this.ddmLength = 0;
        this.codePoint = 0;
        this.lastPos = 0L;
        this.extLength = 0;
        this.decodedBuf = DrdaConstants.EMPTY_BYTES;
        this.encodedBuf = DrdaConstants.EMPTY_BYTES;
        this.overflowBuf = DrdaConstants.EMPTY_BYTES;
        this.header = DrdaConstants.EMPTY_BYTES;
        this.compressed = false;
        this.scratch = DrdaConstants.EMPTY_BYTES;
        this.socketBuffer = DrdaConstants.EMPTY_BYTES;
        this.closed = false;
        this.currentBuf = DrdaConstants.EMPTY_BYTES;
        this.protocolVersion = -1;
        this.sendPending = false;
        this.pending = false;
        // If getInputStream throws, the exception is swallowed and input stays null.
        this.socket = connection.getSocket();
        this.converter = converter;
        this.connection = connection;
        this.protocolVersion = this.connection.protocolLevel;
        try {
            this.input = this.socket.getInputStream();
        }
        catch (Exception ex) {}
        this.allocateBuffers();
    }
    
    /**
     * Builds a reader whose bytes come first from a ByteCache over the given store and n. With n
     * of at least 6, there is room for a full segment header.
     */
    public DrdaReader(final ByteStore store, final int n, final CharacterConverter converter, final DrdaConnection connection) throws UtilException {
        this.input = null;
        this.state = 1;
        this.previousState = 1;
        this.ddmLength = 0;
        this.codePoint = 0;
        this.lastPos = 0L;
        this.extLength = 0;
        this.decodedBuf = DrdaConstants.EMPTY_BYTES;
        this.encodedBuf = DrdaConstants.EMPTY_BYTES;
        this.overflowBuf = DrdaConstants.EMPTY_BYTES;
        this.header = DrdaConstants.EMPTY_BYTES;
        this.compressed = false;
        this.scratch = DrdaConstants.EMPTY_BYTES;
        this.socketBuffer = DrdaConstants.EMPTY_BYTES;
        this.closed = false;
        this.currentBuf = DrdaConstants.EMPTY_BYTES;
        this.protocolVersion = -1;
        this.sendPending = false;
        this.pending = false;
        this.socket = connection.getSocket();
        this.cacheBuffer = new ByteCache(store, n);
        this.converter = converter;
        this.connection = connection;
        this.protocolVersion = this.connection.protocolLevel;
        // Setting continued makes hasData treat an empty view as needing a fill, and fillBuffer
        // takes that fill from cacheBuffer before the socket.
        if (n >= 6) {
            this.continued = true;
        }
        else {
            this.continued = false;
        }
        try {
            this.input = this.socket.getInputStream();
        }
        catch (Exception ex) {}
        this.allocateBuffers();
    }
    
    public abstract int readIntValue() throws UtilException, SQLException;
    
    public abstract short readShortValue() throws UtilException, SQLException;
    
    public abstract int readIntBits() throws UtilException, SQLException;
    
    public abstract long readLongBits() throws UtilException, SQLException;
    
    /**
     * The socket buffer follows the connection's receiveBufferSize. The overflow buffer starts at
     * 64K and readRemainder grows it when it needs more.
     */
    private final void allocateBuffers() {
        this.scratch = new byte[256];
        this.overflowBuf = new byte[65536];
        this.header = new byte[6];
        this.headerCopy = new byte[6];
        this.socketBuffer = new byte[this.connection.receiveBufferSize];
    }
    
    /**
     * Only swaps the socket and its input stream. Buffer contents and segment counters stay as
     * they are, so the next read continues from the same positions.
     */
    public final void setSocket(final Socket socket) {
        this.socket = socket;
        try {
            this.input = this.socket.getInputStream();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Builds a private decompressor that has the two tables of the given one, plus 32K buffers for
     * encoded and decoded segment data.
     */
    public final void initCompression(final DrdaDecompressor drdaDecompressor) throws SQLException {
        this.decompressor = new DrdaDecompressor(this.connection, 1);
        this.decompressor.addTable(drdaDecompressor.firstTable);
        this.decompressor.addTable(drdaDecompressor.secondTable);
        this.decodedBuf = new byte[32768];
        this.encodedBuf = new byte[32768];
    }
    
    /**
     * Syncs first, then reports whether the active source is used up exactly. For the socket this
     * also requires that no continuation header is expected.
     */
    final boolean hasCompleteSegment() throws UtilException, SQLException {
        if (this.markPos < this.currentPos) {
            this.syncPosition();
        }
        switch (this.state) {
            case 1: {
                if (this.segmentPos == this.segmentLength && !this.lastSegment) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.decodedPos == this.decodedLen) {
                    return true;
                }
                break;
            }
            case 3: {
                if (this.overflowPos == this.overflowLen) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * True once there is no continuation and the current segment has no unread bytes.
     */
    public final boolean atEndOfData() throws UtilException {
        return !this.continued && this.remaining() == 0;
    }
    
    /**
     * Gathers the rest of the current segment into overflowBuf, starting at index 0. When
     * continued and lastSegment are both set, it also gathers the continuation segments that
     * follow.
     */
    public final void readRemainder() throws UtilException, SQLException {
        int toCopy = this.remaining();
        int copied = 0;
        while (toCopy > 0) {
            // Grows the buffer to at least 64K and keeps the bytes already copied. For example,
            // with 70000 copied and 10000 to go, it grows to 80000.
            if (this.overflowBuf.length < copied + toCopy) {
                final byte[] overflowBuf = new byte[Math.max(copied + toCopy, 65536)];
                System.arraycopy(this.overflowBuf, 0, overflowBuf, 0, copied);
                this.overflowBuf = overflowBuf;
            }
            copied += this.readBytesBlocking(this.overflowBuf, copied, toCopy, false);
            if (this.continued && this.lastSegment) {
                // Syncs before reading the continuation header so segmentPos is up to date. The 2
                // subtracted is that header's own length, which segmentLength includes.
                this.syncPosition();
                this.readSegmentHeader(false);
                toCopy = this.segmentLength - 2;
            }
            else {
                toCopy = 0;
            }
        }
        this.overflowLen = copied;
        this.overflowPos = 0;
    }
    
    // Reads the two 2-byte big-endian header words; 32776 marks a following 4-byte extended length.
    public final int readDssHeader() throws UtilException, SQLException {
        this.extLength = 0;
        // Fast path: both words lie in the current segment, so they are parsed in place.
        if (this.available >= 4) {
            final int currentPos = this.currentPos;
            this.ddmLength = ((this.currentBuf[currentPos] & 0xFF) << 8 | (this.currentBuf[currentPos + 1] & 0xFF));
            this.codePoint = ((this.currentBuf[currentPos + 2] & 0xFF) << 8 | (this.currentBuf[currentPos + 3] & 0xFF));
            this.available -= 4;
            this.currentPos += 4;
        }
        else if (this.available == 0 && this.hasData() && this.available >= 4) {
            final int currentPos = this.currentPos;
            this.ddmLength = ((this.currentBuf[currentPos] & 0xFF) << 8 | (this.currentBuf[currentPos + 1] & 0xFF));
            this.codePoint = ((this.currentBuf[currentPos + 2] & 0xFF) << 8 | (this.currentBuf[currentPos + 3] & 0xFF));
            this.available -= 4;
            this.currentPos += 4;
        }
        else {
            this.readBytesBlocking(this.scratch, 0, 4, false);
            this.ddmLength = ((this.scratch[0] & 0xFF) << 8 | (this.scratch[1] & 0xFF));
            this.codePoint = ((this.scratch[2] & 0xFF) << 8 | (this.scratch[3] & 0xFF));
        }
        // Points lastPos at the header's first byte. In the scratch path, currentPos has already
        // moved past the 4 bytes, so the same subtraction holds.
        this.lastPos = this.currentPos - 4;
        if (this.ddmLength == 32776) {
            this.extLength = this.readInt();
        }
        return this.codePoint;
    }
    
    /**
     * Reads a mixed-length field and then a single-length field, each a 2-byte length followed by
     * bytes. The first non-empty one is decoded with its matching connection converter. If both
     * lengths are zero, s is returned.
     */
    public final String readStringOrDefault(final String s) throws UtilException, SQLException {
        String result = null;
        final short mixedLength = this.readShort();
        if (mixedLength != 0) {
            result = this.readStringUsing(mixedLength, this.connection.mixedConverter);
            // Skips the 2-byte length that follows the mixed data, leaving the stream past the
            // whole pair.
            this.skipBytes(2);
        }
        else {
            final short singleLength = this.readShort();
            if (singleLength == 0) {
                result = s;
            }
            else {
                result = this.readStringUsing(singleLength, this.connection.singleConverter);
            }
        }
        return result;
    }
    
    /**
     * Same layout as readStringOrDefault. When both lengths are zero, the result is the string
     * DrdaConstants.stringOf gives for n.
     */
    public final String readCcsidString(final int n) throws UtilException, SQLException {
        String s = null;
        final short mixedLength = this.readShort();
        if (mixedLength != 0) {
            s = this.readStringUsing(mixedLength, this.connection.mixedConverter);
            this.skipBytes(2);
        }
        else {
            final short singleLength = this.readShort();
            if (singleLength == 0) {
                s = DrdaConstants.stringOf(n);
            }
            else {
                s = this.readStringUsing(singleLength, this.connection.singleConverter);
            }
        }
        return s;
    }
    
    /**
     * Copies in place when the segment view holds all bytes. Otherwise it falls through to the
     * loop that crosses segment and buffer boundaries.
     */
    public final int readBytes(final byte[] dest, final int offset, final int length) throws UtilException, SQLException {
        if (this.available >= length) {
            System.arraycopy(this.currentBuf, this.currentPos, dest, offset, length);
            this.currentPos += length;
            this.available -= length;
            return length;
        }
        return this.readBytesBlocking(dest, offset, length, true);
    }
    
    public final byte readByte() throws UtilException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.currentBuf[this.currentPos++];
        }
        return this.readByteSlow();
    }
    
    public final short readUByteAsShort() throws UtilException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return (short)(this.currentBuf[this.currentPos++] & 0xFF);
        }
        return (short)(this.readByteSlow() & 0xFF);
    }
    
    public final int readUnsignedByte() throws UtilException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.currentBuf[this.currentPos++] & 0xFF;
        }
        return this.readByteSlow() & 0xFF;
    }
    
    /**
     * The cast to short drops any sign extension of the high byte, so for example bytes 0xFF 0xFE
     * give -2.
     */
    public final short readShort() throws UtilException, SQLException {
        if (this.available >= 2) {
            final int currentPos = this.currentPos++;
            this.currentPos++;
            this.available -= 2;
            return (short)(this.currentBuf[currentPos] << 8 | (this.currentBuf[currentPos + 1] & 0xFF));
        }
        this.readBytesBlocking(this.scratch, 0, 2, true);
        return (short)(this.scratch[0] << 8 | (this.scratch[1] & 0xFF));
    }
    
    /**
     * Big-endian. The high byte is left unmasked so its sign carries into the result, for example
     * 0xFF 0xFF 0xFF 0xFE gives -2.
     */
    public final int readInt() throws UtilException, SQLException {
        if (this.available >= 4) {
            final int currentPos = this.currentPos++;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            this.available -= 4;
            return (this.currentBuf[currentPos] << 24) + ((this.currentBuf[currentPos + 1] & 0xFF) << 16) + ((this.currentBuf[currentPos + 2] & 0xFF) << 8) + (this.currentBuf[currentPos + 3] & 0xFF);
        }
        this.readBytesBlocking(this.scratch, 0, 4, true);
        return (this.scratch[0] << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + (this.scratch[3] & 0xFF);
    }
    
    public final float readFloat() throws UtilException, SQLException {
        return Float.intBitsToFloat(this.readIntBits());
    }
    
    /**
     * The high word is built as a signed int and shifted up 32. The low word is masked with
     * 0xFFFFFFFFL so its sign bit does not spill into the high half.
     */
    public final long readLong() throws UtilException, SQLException {
        if (this.available >= 8) {
            final int currentPos = this.currentPos++;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            ++this.currentPos;
            this.available -= 8;
            return ((long)((this.currentBuf[currentPos] << 24) + ((this.currentBuf[currentPos + 1] & 0xFF) << 16) + ((this.currentBuf[currentPos + 2] & 0xFF) << 8) + (this.currentBuf[currentPos + 3] & 0xFF)) << 32) + ((this.currentBuf[currentPos + 4] << 24) + ((this.currentBuf[currentPos + 5] & 0xFF) << 16) + ((this.currentBuf[currentPos + 6] & 0xFF) << 8) + (this.currentBuf[currentPos + 7] & 0xFF) & 0xFFFFFFFFL);
        }
        this.readBytesBlocking(this.scratch, 0, 8, true);
        return ((long)((this.scratch[0] << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + (this.scratch[3] & 0xFF)) << 32) + ((this.scratch[4] << 24) + ((this.scratch[5] & 0xFF) << 16) + ((this.scratch[6] & 0xFF) << 8) + (this.scratch[7] & 0xFF) & 0xFFFFFFFFL);
    }
    
    public final double readDouble() throws UtilException, SQLException {
        return Double.longBitsToDouble(this.readLongBits());
    }
    
    /**
     * Decodes n bytes with this reader's own converter, in place when possible. Otherwise it
     * decodes from scratch, which grows to n if needed.
     */
    public final String readStringLocal(final int n) throws UtilException, SQLException {
        if (n == 0) {
            return "";
        }
        if (this.available >= n) {
            final String a = this.converter.decode(this.currentBuf, this.currentPos, n);
            this.available -= n;
            this.currentPos += n;
            return a;
        }
        if (this.scratch.length < n) {
            this.scratch = new byte[n];
        }
        final int bytesBlocking = this.readBytesBlocking(this.scratch, 0, n, true);
        return this.converter.decode(this.scratch, 0, bytesBlocking);
    }
    
    /**
     * Same as readStringLocal but decodes with the caller's converter. It decodes only the bytes
     * readBytesBlocking reports.
     */
    public final String readStringUsing(final int n, final CharacterConverter charConverter) throws UtilException, SQLException {
        if (n == 0) {
            return "";
        }
        if (this.available >= n) {
            final String a = charConverter.decode(this.currentBuf, this.currentPos, n);
            this.available -= n;
            this.currentPos += n;
            return a;
        }
        if (this.scratch.length < n) {
            this.scratch = new byte[n];
        }
        final int bytesBlocking = this.readBytesBlocking(this.scratch, 0, n, true);
        return charConverter.decode(this.scratch, 0, bytesBlocking);
    }
    
    /**
     * Returns the char count reported by the converter, not the byte count length.
     */
    public final int readCharsUsing(final char[] dest, final int offset, final int length, final CharacterConverter charConverter) throws UtilException, SQLException {
        if (this.available >= length) {
            final int a = charConverter.decodeInto(this.currentBuf, this.currentPos, length, dest, offset);
            this.available -= length;
            this.currentPos += length;
            return a;
        }
        if (this.scratch.length < length) {
            this.scratch = new byte[length];
        }
        final int bytesBlocking = this.readBytesBlocking(this.scratch, 0, length, true);
        return charConverter.decodeInto(this.scratch, 0, bytesBlocking, dest, offset);
    }
    
    /**
     * True when cacheRestOfChain or the store constructor has left bytes that fillBuffer will read
     * before the socket.
     */
    public final boolean hasBufferedData() {
        return this.cacheBuffer != null && this.cacheBuffer.size() > 0;
    }
    
    /**
     * Drains every remaining segment, empties the cache and zeroes the counters, so the next read
     * starts at a fresh segment header. After close it does nothing.
     */
    public final void reset() throws UtilException, SQLException {
        if (this.closed) {
            return;
        }
        while (this.hasData()) {
            this.skipBytes(this.remaining());
        }
        if (this.cacheBuffer != null) {
            this.cacheBuffer.clear();
        }
        this.receivedCount = 0;
        this.receivedPos = 0;
        this.segmentPos = 0;
        this.continued = false;
        this.segmentLength = 0;
        this.lastOfChain = false;
        this.setMode(1);
    }
    
    /**
     * Runs reset before releasing the cache, so pending input is drained first. The closed flag
     * then turns later resets into no-ops until onReuse.
     */
    public final void close() throws SQLException, UtilException {
        this.reset();
        if (this.cacheBuffer != null) {
            this.cacheBuffer.release();
            this.cacheBuffer = null;
        }
        this.fallbackStream = null;
        this.closed = true;
    }
    
    /**
     * Starts a new reply with one socket read and zeroed segment counters. Setting continued makes
     * the next hasData parse a header from these bytes.
     */
    public final void readSocketSegment() throws SQLException {
        this.segmentPos = 0;
        this.continued = true;
        this.segmentLength = 0;
        this.lastOfChain = false;
        this.receivedPos = 0;
        try {
            // End of stream is mapped to SQLState 08000. A socket timeout becomes SQLException
            // SOCKETTIMEOUT, and other I/O failures are mapped with their message.
            if ((this.receivedCount = this.input.read(this.socketBuffer, 0, this.connection.receiveBufferSize)) == -1) {
                this.continued = false;
                throw this.connection.exceptionMapper.map(new UtilException(1002), "08000");
            }
            this.setMode(1);
        }
        catch (InterruptedIOException ex) {
            throw new SQLException("SOCKETTIMEOUT");
        }
        catch (IOException ex) {
            throw this.connection.exceptionMapper.map(new UtilException(1018, ex.getMessage()), "08000");
        }
    }
    
    /**
     * Replaces socketBuffer with the next chunk, from the cache when it holds bytes and otherwise
     * from the socket.
     */
    private final void fillBuffer() throws UtilException, SQLException {
        if (this.cacheBuffer != null && this.cacheBuffer.size() > 0) {
            this.receivedCount = this.cacheBuffer.read(this.socketBuffer, 0, this.connection.receiveBufferSize);
            this.receivedPos = 0;
        }
        else {
            try {
                this.receivedCount = this.input.read(this.socketBuffer, 0, this.connection.receiveBufferSize);
                this.receivedPos = 0;
                if (this.receivedCount == -1) {
                    throw new UtilException(1002);
                }
            }
            catch (InterruptedIOException ex) {
                throw new SQLException("SOCKETTIMEOUT");
            }
            catch (IOException ex) {
                throw new UtilException(1018, ex.getMessage());
            }
        }
        // Rebases lastPos to the new buffer, whose positions restart at 0. For example, lastPos 90
        // in a buffer limited at 100 becomes -10, so a header 10 bytes before the new start is
        // still measured correctly.
        this.lastPos -= this.currentLimit;
        this.setMode(1);
    }
    
    /**
     * Like fillBuffer, but it keeps reading the socket until at least n bytes are present. A
     * header split across a refill can then be finished in one copy. With b true the socket is
     * used even if the cache holds data.
     */
    private final void fillToAtLeast(final int n, final boolean b) throws UtilException, SQLException {
        if (b || this.cacheBuffer == null || this.cacheBuffer.size() <= 0) {
            // Raises 1001 when no continuation is expected and the segment is used up, since there
            // is nothing left to wait for.
            if (!this.lastSegment && !this.continued && this.remaining() == 0) {
                throw new UtilException(1001);
            }
            try {
                final int read = this.input.read(this.socketBuffer, 0, this.connection.receiveBufferSize);
                if (read == -1) {
                    throw new UtilException(1002);
                }
                this.receivedCount = read;
                while (this.receivedCount < n) {
                    final int count = this.input.read(this.socketBuffer, this.receivedCount, this.connection.receiveBufferSize - this.receivedCount);
                    if (count == -1) {
                        throw new UtilException(1002);
                    }
                    this.receivedCount += count;
                }
                this.receivedPos = 0;
            }
            catch (InterruptedIOException ex) {
                throw new SQLException("SOCKETTIMEOUT");
            }
            catch (IOException ex) {
                throw new UtilException(1018, ex.getMessage());
            }
        }
        else {
            this.receivedCount = this.cacheBuffer.read(this.socketBuffer, 0, this.connection.receiveBufferSize);
            this.receivedPos = 0;
        }
        this.lastPos -= this.currentLimit;
        this.setMode(1);
    }
    
    /**
     * Refills or reparses a header until a byte is in view, then recurses to take it. If the
     * socket view and the cache are both dry, it reads one byte from fallbackStream.
     */
    public final byte readByteSlow() throws UtilException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.currentBuf[this.currentPos++];
        }
        if (!this.hasData()) {
            if (!this.hasBufferedData()) {
                if (this.fallbackStream != null) {
                    this.fallbackStream.readBytes(this.scratch, 0, 1, this.connection.baseConnection.readOptions);
                    return this.scratch[0];
                }
                throw new UtilException(1001);
            }
            else {
                this.fillBuffer();
            }
        }
        return this.readByteSlow();
    }
    
    /**
     * Loops until length bytes are copied, crossing segment and buffer boundaries. When neither the
     * socket nor the cache has data, the rest is read from fallbackStream. If that is absent, 1001
     * is raised. The flag b is not read here.
     */
    public final int readBytesBlocking(final byte[] dest, int offset, int length, final boolean b) throws UtilException, SQLException {
        int total = 0;
        while (length > 0) {
            if (this.available >= length) {
                System.arraycopy(this.currentBuf, this.currentPos, dest, offset, length);
                this.currentPos += length;
                this.available -= length;
                total += length;
                length = 0;
            }
            else if (this.available > 0) {
                final int available = this.available;
                System.arraycopy(this.currentBuf, this.currentPos, dest, offset, available);
                this.currentPos += available;
                this.available = 0;
                length -= available;
                offset += available;
                total += available;
            }
            else if (!this.hasData()) {
                if (this.hasBufferedData()) {
                    this.fillBuffer();
                }
                else {
                    if (this.fallbackStream == null) {
                        throw new UtilException(1001);
                    }
                    this.fallbackStream.readBytes(dest, offset, length, this.connection.baseConnection.readOptions);
                    total += length;
                    length = 0;
                }
            }
        }
        return total;
    }
    
    /**
     * Skips the rest of this segment, then whole segments while a continuation or chain end is
     * flagged. This stops at the next chain boundary.
     */
    public final void skipToNextSegment() throws UtilException, SQLException {
        final int remaining = this.remaining();
        if (remaining == 0) {
            return;
        }
        this.skipBytes(remaining);
        while ((this.continued || this.lastOfChain) && this.hasData()) {
            this.skipBytes(this.remaining());
        }
    }
    
    /**
     * Points the view at the chosen source. For the socket, available is the smaller of received
     * bytes left and segment bytes left: with 100 received, 40 used, a 30-byte segment and 10
     * used, it is 20. Negatives are clamped to 0.
     */
    public final void setMode(final int state) {
        this.previousState = this.state;
        this.state = state;
        if (state == 1) {
            this.currentBuf = this.socketBuffer;
            this.currentPos = this.receivedPos;
            this.currentLimit = this.receivedCount;
            this.available = ((this.receivedCount - this.receivedPos < this.segmentLength - this.segmentPos) ? (this.receivedCount - this.receivedPos) : (this.segmentLength - this.segmentPos));
            if (this.available < 0) {
                this.available = 0;
            }
        }
        else if (state == 3) {
            this.currentBuf = this.overflowBuf;
            this.currentPos = this.overflowPos;
            this.currentLimit = this.overflowLen;
            this.available = this.overflowLen - this.overflowPos;
        }
        else if (state == 2) {
            this.currentBuf = this.decodedBuf;
            this.currentPos = this.decodedPos;
            this.currentLimit = this.decodedLen;
            this.available = this.decodedLen - this.decodedPos;
        }
        this.markPos = this.currentPos;
    }
    
    /**
     * Syncs, then alternates two steps until bytes are in view or neither step applies. A refill
     * happens when the buffer is used up but more is expected, and a header parse happens when the
     * buffer has bytes and segmentPos is 0. Returns whether any bytes are available.
     */
    public final boolean hasData() throws UtilException, SQLException {
        if (this.markPos < this.currentPos) {
            this.syncPosition();
        }
        boolean needsFill = this.currentLimit - this.currentPos == 0 && (this.remaining() > 0 || this.continued || this.lastSegment);
        boolean atHeader = this.currentLimit - this.currentPos != 0 && this.segmentPos == 0;
        while (this.available == 0 && (needsFill || atHeader)) {
            if (needsFill) {
                this.fillBuffer();
                needsFill = false;
                atHeader = (this.currentLimit - this.currentPos != 0 && this.segmentPos == 0);
            }
            if (atHeader) {
                this.readSegmentHeader(false);
                this.switchToBuffer();
                atHeader = false;
                needsFill = (this.currentLimit - this.currentPos == 0 && (this.remaining() > 0 || this.continued || this.lastSegment));
            }
        }
        return this.available > 0;
    }
    
    /**
     * Folds currentPos minus markPos into the counters of the active source. Moving past what the
     * source holds raises 1001.
     */
    public final void syncPosition() throws UtilException {
        final int n = this.currentPos - this.markPos;
        if (this.state == 1) {
            if (this.receivedPos + n > this.receivedCount) {
                throw new UtilException(1001);
            }
            this.receivedPos += n;
            this.segmentPos += n;
            // A finished socket segment resets segment counters so the next hasData reads a
            // header.
            if (this.segmentPos == this.segmentLength) {
                this.endSegment();
            }
        }
        else if (this.state == 3) {
            if (this.overflowPos + n > this.overflowLen) {
                throw new UtilException(1001);
            }
            this.overflowPos += n;
            // Overflow bytes are a detour, so once they are used up the view returns to the source
            // that preceded them.
            if (this.overflowPos == this.overflowLen) {
                this.setMode(this.previousState);
            }
        }
        else if (this.state == 2) {
            if (this.decodedPos + n > this.decodedLen) {
                throw new UtilException(1001);
            }
            this.decodedPos += n;
            this.segmentPos += n;
            // A used-up decoded segment ends the segment, then returns to the previous source,
            // normally the socket.
            if (this.decodedPos == this.decodedLen) {
                this.endSegment();
                this.setMode(this.previousState);
            }
        }
        this.markPos = this.currentPos;
    }
    
    /**
     * Same view update as setMode without changing state or clamping available. Callers use it
     * after they set state or counters themselves.
     */
    public final void switchToBuffer() {
        if (this.state == 1) {
            this.currentBuf = this.socketBuffer;
            this.currentPos = this.receivedPos;
            this.currentLimit = this.receivedCount;
            this.available = ((this.receivedCount - this.receivedPos < this.segmentLength - this.segmentPos) ? (this.receivedCount - this.receivedPos) : (this.segmentLength - this.segmentPos));
        }
        else if (this.state == 3) {
            this.currentBuf = this.overflowBuf;
            this.currentPos = this.overflowPos;
            this.currentLimit = this.overflowLen;
            this.available = this.overflowLen - this.overflowPos;
        }
        else if (this.state == 2) {
            this.currentBuf = this.decodedBuf;
            this.currentPos = this.decodedPos;
            this.currentLimit = this.decodedLen;
            this.available = this.decodedLen - this.decodedPos;
        }
        this.markPos = this.currentPos;
    }
    
    /**
     * Advances in place when possible. Otherwise it spends what is in view and refills or crosses
     * a header, then recurses for the rest. On dry input it reads and discards n bytes from
     * fallbackStream.
     */
    public final void skipBytes(int n) throws UtilException, SQLException {
        if (n <= 0) {
            return;
        }
        if (this.available >= n) {
            this.currentPos += n;
            this.available -= n;
            return;
        }
        if (this.available != 0) {
            n -= this.available;
            this.currentPos += this.available;
            this.available = 0;
        }
        if (!this.hasData()) {
            if (!this.hasBufferedData()) {
                if (this.fallbackStream != null) {
                    if (this.scratch.length < n) {
                        this.scratch = new byte[n];
                    }
                    this.fallbackStream.readBytes(this.scratch, 0, n, this.connection.baseConnection.readOptions);
                    return;
                }
                throw new UtilException(1001);
            }
            else {
                this.fillBuffer();
            }
        }
        this.skipBytes(n);
    }
    
    /**
     * With b false it only looks ahead once the current object is complete. It then reports
     * whether the bytes at offsets 2 and 3 of the next object are 20 and 108.
     */
    public final boolean checkFrameHeader(final boolean b) throws UtilException, SQLException {
        if (!b && !this.isSegmentComplete()) {
            return false;
        }
        if (this.available >= 4) {
            return this.currentBuf[this.currentPos + 2] == 20 && this.currentBuf[this.currentPos + 3] == 108;
        }
        boolean needsFill;
        boolean atHeader;
        if (this.markPos < this.currentPos) {
            this.syncPosition();
            needsFill = (this.currentLimit - this.currentPos == 0 && (this.remaining() > 0 || this.continued || this.lastSegment));
            atHeader = (this.currentLimit - this.currentPos != 0 && this.segmentPos == 0);
        }
        else {
            needsFill = (this.currentLimit - this.currentPos == 0 && (this.remaining() > 0 || this.continued || this.lastSegment));
            atHeader = (this.currentLimit - this.currentPos != 0 && this.segmentPos == 0);
        }
        // With fewer than 4 bytes in view, it peeks only when a refill or header read is pending.
        // Otherwise no further bytes can follow.
        if (needsFill || atHeader) {
            return this.peekByte(2) == 20 && this.peekByte(3) == 108;
        }
        return false;
    }
    
    /**
     * Returns the byte n positions ahead without consuming it, refilling or crossing headers as
     * needed. From fallbackStream it reads n+1 bytes into scratch and returns the one at index n.
     */
    public final byte peekByte(final int n) throws UtilException, SQLException {
        if (this.available != 0 && this.available >= n) {
            return this.currentBuf[this.currentPos + n];
        }
        if (!this.hasData()) {
            if (!this.hasBufferedData()) {
                if (this.fallbackStream != null) {
                    this.fallbackStream.readBytes(this.scratch, 0, 1 + n, this.connection.baseConnection.readOptions);
                    this.currentPos -= 1 + n;
                    this.available += 1 + n;
                    return this.scratch[n];
                }
                throw new UtilException(1001);
            }
            else {
                this.fillBuffer();
            }
        }
        return this.peekByte(n);
    }
    
    // Segment header: 6 bytes, or a 2-byte length only when continuing a split segment.
    public final void readSegmentHeader(final boolean b) throws UtilException, SQLException {
        // A set lastSegment flag from the previous header means a 2-byte header follows. Otherwise
        // a full 6-byte header follows.
        if (!this.lastSegment) {
            this.headerSize = 6;
        }
        else {
            this.headerSize = 2;
        }
        if (this.currentLimit - this.currentPos >= this.headerSize) {
            System.arraycopy(this.currentBuf, this.currentPos, this.header, 0, this.headerSize);
            this.currentPos += this.headerSize;
        }
        else {
            // A header split across buffers: the available part is copied first. segmentPos counts
            // it because fillToAtLeast restarts positions at 0 in the new buffer.
            this.partialHeaderLen = this.currentLimit - this.currentPos;
            System.arraycopy(this.currentBuf, this.currentPos, this.header, 0, this.partialHeaderLen);
            this.currentPos += this.partialHeaderLen;
            this.segmentPos = this.partialHeaderLen;
            this.fillToAtLeast(this.headerSize - this.partialHeaderLen, b);
            System.arraycopy(this.currentBuf, this.currentPos, this.header, this.partialHeaderLen, this.headerSize - this.partialHeaderLen);
            this.currentPos += this.headerSize - this.partialHeaderLen;
        }
        // The low 15 bits of the first two bytes are the segment length and the high bit is
        // lastSegment. For example, 0x80 0x20 gives length 32 with lastSegment set. A low nibble
        // of 4 in byte 3 means compressed, and a non-zero high nibble means continued.
        this.segmentLength = ((this.header[0] & 0x7F) << 8 | (this.header[1] & 0xFF));
        this.lastSegment = ((this.header[0] & 0x80) != 0x0);
        this.compressed = ((this.header[3] & 0xF) == 0x4);
        this.continued = ((this.header[3] & 0xF0) != 0x0);
        this.lastOfChain = (!this.lastSegment && this.headerSize == 2);
        // Counts the header bytes as consumed from both the socket buffer and the segment, because
        // the header is part of segmentLength.
        this.receivedPos += this.currentPos - this.markPos;
        this.segmentPos += this.currentPos - this.markPos;
        this.markPos = this.currentPos;
        if (this.compressed) {
            // With b true (while caching), compressed bytes are copied raw rather than decoded.
            // Either way a decoded view from the previous segment is dropped.
            if (!b) {
                this.decompressSegment();
            }
            else if (this.state == 2) {
                this.setMode(1);
            }
        }
        else if (this.state == 2) {
            this.setMode(1);
        }
    }
    
    /**
     * Clears segment counters and chain end. A decoded segment falls back to state 1 directly,
     * without refreshing the view.
     */
    protected final void endSegment() throws UtilException {
        this.segmentPos = 0;
        this.segmentLength = 0;
        if (this.lastOfChain) {
            this.lastOfChain = false;
        }
        if (this.state == 2) {
            this.state = 1;
        }
    }
    
    /**
     * Unread bytes left in the segment, with unsynced reads included. For example, length 50,
     * segmentPos 10 and 5 unsynced bytes leave 35.
     */
    public final int remaining() {
        if (this.markPos < this.currentPos) {
            return this.segmentLength - (this.segmentPos + (this.currentPos - this.markPos));
        }
        return this.segmentLength - this.segmentPos;
    }
    
    /**
     * Reads the rest of the segment's compressed bytes and decodes them into decodedBuf.
     * decompress, decompressFinal or decompressContinued is chosen from lastSegment and
     * lastOfChain. The segment is then redefined as the decoded bytes, starting at 0 in state 2.
     */
    private final void decompressSegment() throws UtilException, SQLException {
        if (this.decompressor == null) {
            this.initCompression(this.connection.decompressor);
        }
        this.switchToBuffer();
        this.decodedLen = 0;
        this.decodedPos = 0;
        if (!this.lastSegment && !this.lastOfChain) {
            final int encodedLen = this.readBytesBlocking(this.encodedBuf, 0, this.remaining(), false);
            this.decodedLen = this.decompressor.decompress(this.encodedBuf, 0, encodedLen, this.decodedBuf, 0);
        }
        else if (this.lastOfChain) {
            final int encodedLen = this.readBytesBlocking(this.encodedBuf, 0, this.remaining(), false);
            this.decodedLen = this.decompressor.decompressFinal(this.encodedBuf, 0, encodedLen, this.decodedBuf, 0);
        }
        else {
            final int encodedLen = this.readBytesBlocking(this.encodedBuf, 0, this.remaining(), false);
            this.decodedLen = this.decompressor.decompressContinued(this.encodedBuf, 0, encodedLen, this.decodedBuf, 0);
        }
        // Consumes the encoded bytes from the socket counters before segmentLength is replaced by
        // the decoded length.
        this.syncPosition();
        this.segmentLength = this.decodedLen;
        this.decodedPos = 0;
        this.segmentPos = 0;
        this.setMode(2);
    }
    
    // Copies the rest of the current chain into the cache buffer, then restores the segment state.
    public final boolean cacheRestOfChain() throws SQLException, UtilException {
        // Saves the segment fields and header, then copies every remaining header and payload byte
        // of the chain into cacheBuffer. Afterwards the saved fields are restored, so reads resume
        // where they stopped but are served from the cache.
        this.syncPosition();
        if (!this.continued && this.segmentLength == 0) {
            return true;
        }
        if (this.cacheBuffer == null) {
            this.cacheBuffer = new ByteCache(0);
        }
        final int segmentLength = this.segmentLength;
        final int segmentPos = this.segmentPos;
        final boolean lastSegment = this.lastSegment;
        final boolean lastOfChain = this.lastOfChain;
        final boolean continued = this.continued;
        final boolean compressed = this.compressed;
        final int state = this.state;
        this.headerCopy[0] = this.header[0];
        this.headerCopy[1] = this.header[1];
        this.headerCopy[2] = this.header[2];
        this.headerCopy[3] = this.header[3];
        this.headerCopy[4] = this.header[4];
        this.headerCopy[5] = this.header[5];
        // If the current segment still has bytes, the first pass copies them without reading a new
        // header.
        boolean b = this.remaining() != 0;
        if (!this.isSegmentComplete()) {
            // Makes ddmLength relative to the bytes already consumed. lastPos is then reset because the
            // buffer positions no longer apply.
            if (this.ddmLength != 32776 && this.ddmLength != 32772) {
                // For example, a ddmLength of 100 with currentPos 40 and lastPos 10 becomes 70,
                // the bytes still to come.
                this.ddmLength -= (int)(this.currentPos - this.lastPos);
            }
            this.lastPos = 0L;
        }
        while (true) {
            if (!this.continued && !b) {
                if (!this.lastSegment) {
                    break;
                }
            }
            if (!b) {
                this.switchToBuffer();
                this.readSegmentHeader(true);
                this.cacheBuffer.write(this.header, 0, this.headerSize);
            }
            else {
                b = false;
            }
            int toCopy = this.remaining();
            // Bytes already moved to overflowBuf are cached first and count against this segment's
            // remainder, and the rest comes from the socket.
            if (this.state == 3) {
                final int fromOverflow = (toCopy <= this.overflowLen - this.overflowPos) ? toCopy : (this.overflowLen - this.overflowPos);
                this.cacheBuffer.write(this.overflowBuf, this.overflowPos, fromOverflow);
                this.overflowPos += fromOverflow;
                if (this.overflowPos == this.overflowLen) {
                    this.state = this.previousState;
                }
                toCopy -= fromOverflow;
            }
            if (this.state != 2) {
                if (this.receivedCount - this.receivedPos >= toCopy) {
                    this.cacheBuffer.write(this.socketBuffer, this.receivedPos, toCopy);
                    this.receivedPos += toCopy;
                    this.segmentPos += toCopy;
                }
                else {
                    final int buffered = this.receivedCount - this.receivedPos;
                    this.cacheBuffer.write(this.socketBuffer, this.receivedPos, buffered);
                    // The socket buffer runs short: cache what is there, read at least the
                    // shortfall from the socket, then cache the start of the new buffer.
                    this.fillToAtLeast(toCopy - buffered, true);
                    this.cacheBuffer.write(this.socketBuffer, this.receivedPos, toCopy - buffered);
                    this.receivedPos += toCopy - buffered;
                    this.segmentPos += toCopy;
                }
            }
            this.endSegment();
        }
        this.segmentLength = segmentLength;
        this.segmentPos = segmentPos;
        this.lastSegment = lastSegment;
        this.lastOfChain = lastOfChain;
        this.continued = continued;
        this.compressed = compressed;
        this.state = state;
        this.header[0] = this.headerCopy[0];
        this.header[1] = this.headerCopy[1];
        this.header[2] = this.headerCopy[2];
        this.header[3] = this.headerCopy[3];
        this.header[4] = this.headerCopy[4];
        this.header[5] = this.headerCopy[5];
        this.switchToBuffer();
        return true;
    }
    
    /**
     * Writes the rest of the current chain into store from offset n and returns the offset after
     * it. The first header is followed by n2 and n3 as 2-byte words, plus extLength as 4 bytes
     * when n2 is 32776. Later headers are copied as read.
     */
    public final int writeRequestTo(int n, final int n2, final int n3, final ByteStore store) throws SQLException, UtilException {
        if (this.available == 0 && !this.hasData()) {
            return 0;
        }
        boolean b = true;
        final byte[] array = { this.header[0], this.header[1], this.header[2], this.header[3], this.header[4], this.header[5] };
        do {
            if (!b) {
                array[0] = this.header[0];
                array[1] = this.header[1];
                if (this.headerSize == 6) {
                    array[2] = this.header[2];
                    array[3] = this.header[3];
                    array[4] = this.header[4];
                    array[5] = this.header[5];
                }
            }
            if (this.compressed) {
                // Compressed segments get their length rewritten to remaining bytes plus header,
                // plus 4 on the first pass, and the low nibble of byte 3 is set to 3. For example,
                // 200 bytes with a 6-byte header give 210, or 0x80D2 with lastSegment set.
                int n4 = this.remaining() + this.headerSize;
                if (b) {
                    n4 += 4;
                }
                if (this.lastSegment) {
                    n4 |= 0x8000;
                }
                array[0] = (byte)(n4 >>> 8);
                array[1] = (byte)n4;
                array[3] = (byte)((this.header[3] & 0xF0) | 0x3);
            }
            n += store.write(n, array, 0, this.headerSize);
            if (b) {
                store.writeByte(n++, (byte)(n2 >>> 8 & 0xFF));
                store.writeByte(n++, (byte)(n2 & 0xFF));
                store.writeByte(n++, (byte)(n3 >>> 8 & 0xFF));
                store.writeByte(n++, (byte)(n3 & 0xFF));
                if (n2 == 32776) {
                    store.writeByte(n++, (byte)(this.extLength >>> 24 & 0xFF));
                    store.writeByte(n++, (byte)(this.extLength >>> 16 & 0xFF));
                    store.writeByte(n++, (byte)(this.extLength >>> 8 & 0xFF));
                    store.writeByte(n++, (byte)(this.extLength & 0xFF));
                }
                b = false;
            }
            int n5 = this.remaining();
            while (n5 > 0) {
                if (this.available >= n5) {
                    n += store.write(n, this.currentBuf, this.currentPos, n5);
                    this.currentPos += n5;
                    this.available -= n5;
                    n5 = 0;
                }
                else if (this.available > 0) {
                    final int available = this.available;
                    n += store.write(n, this.currentBuf, this.currentPos, available);
                    this.currentPos += available;
                    this.available = 0;
                    n5 -= available;
                }
                else if (!this.hasData()) {
                    // With no more data the copy stops, and the offset reached so far is returned.
                    break;
                }
            }
        } while (this.lastSegment && this.hasData());
        return n;
    }
    
    /**
     * For ddmLength 32772 the data is complete when the segment is used up, unless a continuation
     * follows. For other lengths the end is lastPos plus ddmLength, or lastPos plus 4 plus extLength for
     * 32776. For example, a lastPos of 10 with an extLength of 100 ends at 114.
     */
    public final boolean isSegmentComplete() {
        if (this.ddmLength == 32772) {
            if (this.lastSegment && !this.lastOfChain) {
                return false;
            }
            return this.remaining() == 0;
        }
        else {
            long n;
            if (this.ddmLength == 32776) {
                n = this.lastPos + 4L + this.extLength;
            }
            else {
                n = this.lastPos + this.ddmLength;
            }
            if (n > this.currentPos) {
                return false;
            }
        }
        return true;
    }
    
    public final void setPending(final boolean pending) {
        this.pending = pending;
    }
    
    /**
     * Clears closed so a pooled reader can be reset and read again.
     */
    public final void onReuse(final IUtilCacheableArgs utilCacheableArgs) {
        this.closed = false;
    }
    
    public final void onRelease(final IUtilCacheableArgs utilCacheableArgs) {
    }
    
    /**
     * Closes on destruction and discards any failure.
     */
    public final void onDestroy(final IUtilCacheableArgs utilCacheableArgs) {
        try {
            this.close();
        }
        catch (UtilException ex) {}
        catch (SQLException ex) {}
    }
    
    public final void onCheck(final IUtilCacheableArgs utilCacheableArgs) {
    }
    
    /**
     * getAvailable, getBuffer and getPosition expose the raw view so callers can parse in place.
     * Such reads only count once syncPosition runs.
     */
    public int getAvailable() {
        return this.available;
    }
    
    public byte[] getBuffer() {
        return this.currentBuf;
    }
    
    public int getPosition() {
        return this.currentPos;
    }
    
    /**
     * Advances the view by n without checks or sync. n must not exceed available.
     */
    public void skip(final int n) {
        this.available -= n;
        this.currentPos += n;
    }
    
    static {
        DrdaReader.footprint = "$Revision: #12 $";
    }
}
