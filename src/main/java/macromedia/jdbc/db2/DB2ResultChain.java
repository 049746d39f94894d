/*
 * Holds a character large value from a DB2 result, either as a char array in mode 1 or as a
 * CharStore that is filled from a CharDataStream on demand in mode 3. Reads, writes, searches and
 * truncation call reload to fill the store when mode 3 needs it and it is absent. Instances form a
 * singly linked chain through parent, which DB2BaseStatement walks to load each value before
 * closing. writeTo and readFrom spill a value to a RandomAccessFile as a keepOpen flag, a byte
 * count and the char bytes, and rebuild a new chain from that form.
 */
package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import macromedia.db2util.CharArrays;
import macromedia.db2util.CharStore;
import macromedia.db2util.ChunkSink;
import macromedia.db2util.ChunkSource;
import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.data.CharDataStream;
import macromedia.jdbc.db2.data.DataStream;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.BaseCharLob;

public class DB2ResultChain extends BaseCharLob implements CacheChainNode {

    private static String footprint = "$Revision: #3 $";

    private DB2ImplConnection connection;
    private DrdaConnection drdaConnection;
    /**
     * Next node toward the tail of the chain; null marks the tail.
     */
    private DB2ResultChain parent;

    /**
     * Copied from the connection at construction and reported by getStartOffset only for a mode 3
     * value whose decoder uses one byte per char; otherwise 0 is reported.
     */
    private long baseOffset;
    public boolean hasStream;

    private CharDataStream source;
    /**
     * Length in chars, not bytes. In mode 3 a value of -1 means unknown, and getLength then loads
     * the store to measure it.
     */
    private long length;
    char[] buffer;
    private CharStore store;
    // 1: the chars are held in buffer, 3: the chars are loaded lazily into store
    private byte mode;
    private ValueConverter decoder;
    private boolean keepOpen = false;

    public DB2ResultChain(DB2ImplConnection connection, DataStream dataStream)
            throws SQLException {
        super(connection.exceptions);
        this.connection = connection;
        this.drdaConnection = this.connection.drdaConnection;
        this.baseOffset = this.connection.lobOffset;
        init(dataStream);
    }

    @Override
    public long getStartOffset() {
        return (this.mode == 3) && (this.decoder.bytesPerChar() == 1) ? this.baseOffset : 0L;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public char[] getBuffer() {
        return this.buffer;
    }

    public CharStore getStore() {
        return this.store;
    }

    @Override
    public long getLength() throws SQLException {
        if (this.mode == 3) {
            if (this.store == null) {
                if (this.length != -1L) {
                    return this.length;
                }
                reload();
                if (this.store == null) {
                    return 0L;
                }
            }
        } else if (this.mode == 1) {
            return this.length;
        }
        if (this.store == null) {
            return 0L;
        }
        return this.store.length();
    }

    @Override
    public void release()
            throws SQLException {
    }

    @Override
    public int readChars(char[] dest, int destOffset, long position, int count)
            throws SQLException {
        if ((this.store == null) && (this.mode == 3)) {
            if (this.source.isComplete()) {
                return -1;
            }
            if (this.decoder.bytesPerChar() != 1) {
                reload();
                if (this.store == null) {
                    return -1;
                }
                return readFromStore(dest, destOffset, position, count);
            }
            return (int) this.source.read(position, dest, destOffset, count);
        }
        if (this.mode == 1) {
            if (count > 0) {
                // Copies from buffer[position - 1], so position 3 and count 2 return the chars at
                // indexes 2 and 3; a range past the array's end makes arraycopy throw.
                System.arraycopy(this.buffer, (int) position - 1, dest, destOffset, count);
            }
            return count;
        }
        return readFromStore(dest, destOffset, position, count);
    }

    public int readFromStore(char[] dest, int destOffset, long position, int count)
            throws SQLException {
        if (this.store == null) {
            return 0;
        }
        try {
            return this.store.read(position - 1L, dest, destOffset, count);
        } catch (Exception e) {
            throw super.exceptions.toSQLException(e);
        }
    }

    @Override
    public int writeChars(long position, char[] chars, int offset, int count)
            throws SQLException {
        try {
            // In mode 1 the buffer grows to position + count chars, keeping its first length
            // chars, and length only grows. For example, with length 5, writing 4 chars at
            // position 4 makes an 8-char buffer, fills indexes 3 to 6, and sets length to 7.
            if (this.mode == 1) {
                if (this.buffer == null) {
                    this.buffer = new char[(int) position + count];
                } else if (this.buffer.length < (int) position + count) {
                    char[] grown = new char[(int) position + count];
                    System.arraycopy(this.buffer, 0, grown, 0, (int) this.length);
                    this.buffer = grown;
                }
                System.arraycopy(chars, offset, this.buffer, (int) position - 1, count);
                if (position - 1L + count > this.length) {
                    this.length = ((int) position - 1 + count);
                }
                return count;
            }
            // A mode 3 value whose store is still absent after reload fails with error 6069,
            // naming setString.
            if ((this.mode == 3) && (this.store == null)) {
                reload();
                if (this.store == null) {
                    String[] args =
                            {
                                    "setString"
                            };
                    throw super.exceptions.createException(6069, args);
                }
            }
            // The store reports how many chars it wrote, and length is refreshed from the store so
            // getLength and searches see the new size.
            int written = this.store.write(position - 1L, chars, offset, count);
            this.length = this.store.length();
            return written;
        } catch (UtilException e) {
            throw super.exceptions.toSQLException(e);
        }
    }

    @Override
    public boolean isUpdatable() {
        return true;
    }

    @Override
    public long position(String pattern, long start)
            throws SQLException {
        // Returns the 1-based start of the first match at or after start, or -1 if none; a mode 1
        // value is searched in its buffer, and any other value in the store, which is loaded first
        // if needed.
        char[] patternChars = pattern.toCharArray();
        try {
            if (this.mode == 1) {
                return searchCached(patternChars, start);
            }
            if ((this.mode == 3)
                    && (this.store == null)) {
                reload();
            }
            return searchForward(patternChars, start);
        } catch (Exception e) {
            throw super.exceptions.toSQLException(e);
        }
    }

    /**
     * Scans the store one char at a time. On a mismatch it scans forward from one past matchStart
     * for pattern[0] and resumes with i = 1. Trace for text "aab", pattern "ab" and start 1: 'a'
     * matches at 0, 'b' fails against 'a' at 1, the rescan finds 'a' at 1 so matchStart becomes 1,
     * then 'b' matches at 2, and the result is 2.
     */
    private final long searchForward(char[] pattern, long start)
            throws UtilException, SQLException {
        int i = 0;
        int patternLength = pattern.length;
        int pos = (int) (start - 1L);
        int end = (int) this.store.length();
        int matchStart = (int) (start - 1L);
        char[] current = new char[1];
        while (i < patternLength) {
            if (pos == end) {
                return -1L;
            }
            char c = pattern[(i++)];
            this.store.read(pos, current, 0, 1);
            char d = current[0];
            pos++;
            if (c != d) {
                i = 1;
                c = pattern[0];
                pos = matchStart + 1;
                while (true) {
                    if (pos >= end) {
                        return -1L;
                    }
                    this.store.read(pos, current, 0, 1);
                    pos++;
                    if (c == current[0]) {
                        break;
                    }
                }
                matchStart = pos - 1;
            }
        }
        return matchStart + 1;
    }

    /**
     * Same restart scan as searchForward, run over buffer and bounded by length rather than by the
     * array size.
     */
    private final long searchCached(char[] pattern, long start)
            throws UtilException {
        int end = (int) this.length;
        int pos = (int) start - 1;
        int matchStart = pos;
        int i = 0;
        int patternLength = pattern.length;
        while (i < patternLength) {
            if (pos == end) {
                return -1L;
            }
            char c = pattern[(i++)];
            if (c != this.buffer[(pos++)]) {
                i = 1;
                c = pattern[0];
                pos = matchStart + 1;
                do {
                    if (pos >= end) {
                        return -1L;
                    }
                } while (c != this.buffer[(pos++)]);
                matchStart = pos - 1;
            }
        }
        return matchStart + 1;
    }

    @Override
    public void truncate(long newLength)
            throws SQLException {
        try {
            if ((this.mode == 3)
                    && (this.store == null)) {
                reload();
            }
            // Shrinking a buffered value only lowers length and leaves the array at its old size;
            // other cases go to the store.
            if ((this.mode == 1) && (this.buffer != null)) {
                if (this.length > newLength) {
                    this.length = newLength;
                    return;
                }
            }
            this.store.truncate(newLength);
        } catch (UtilException e) {
            throw super.exceptions.toSQLException(e);
        }
    }

    public void reload()
            throws SQLException {
        this.source.readAll();
        this.store = this.source.getStore();
    }

    public CacheChainNode<DB2ResultChain> getNode() {
        return this;
    }

    public DB2ResultChain unwrap() {
        return this;
    }

    public DB2ResultChain getParent() {
        return this.parent;
    }

    public void setParent(DB2ResultChain parent) {
        this.parent = parent;
    }

    public void appendToChain(DB2ResultChain chain) {
        DB2ResultChain last = this;
        while (last.getParent() != null) {
            last = last.getParent();
        }
        last.setParent(chain);
    }

    public void ensureLoaded()
            throws SQLException {
        if (!isLoaded()) {
            reload();
        }
    }

    public boolean isLoaded() {
        // Values not in mode 3 count as loaded; mode 3 needs a store and a source that has been
        // read to the end.
        return (this.mode != 3) || ((this.store != null) && (this.source.isComplete()));
    }

    public void init(DataStream dataStream)
            throws SQLException {
        this.source = ((CharDataStream) dataStream);
        this.decoder = this.source.getConverter();
        this.length = this.source.getLength();
        // For a fixed-width decoder the source length is in bytes and is divided to get chars, so
        // 200 bytes at 2 bytes per char gives 100.
        this.length = (this.decoder.isFixedWidth() ? this.length / this.decoder.bytesPerChar() : this.length);
        this.buffer = this.source.getChars();
        this.store = this.source.getStore();
        this.mode = this.source.getMode();
        this.hasStream = (this.mode == 3);
    }

    public void writeTo(RandomAccessFile file)
            throws SQLException {
        try {
            ValueConverter converter = null;
            try {
                converter = ValueConverter.forEncoding("UTF-16BE",
                        this.drdaConnection.implConnection.converterContext);
            } catch (UtilException e) {
                throw this.drdaConnection.exceptions.toSQLException(e);
            }
            ChunkSink encoder = converter.newEncoder();
            long count;
            int chunkSize;
            if (this.mode == 1) {
                count = this.length;
                file.writeBoolean(this.keepOpen);
                file.writeLong(count << 1);
                if (count > 0L) {
                    byte[] bytes = CharArrays.toBytes(this.buffer, 0, (int) count);
                    file.write(bytes);
                }
            } else {
                if ((this.mode == 3) && (this.store == null)) {
                    reload();
                }
                CharStore chars = this.store;
                count = chars.length();
                file.writeBoolean(this.keepOpen);
                file.writeLong(count << 1);
                byte[] bytes = new byte[16384];
                chunkSize = 16384;
                long position = 0L;
                int[] consumed =
                        {
                                0
                        };
                for (int remaining = (int) count; remaining > 0; remaining -= consumed[0]) {
                    // The last chunk shrinks to two bytes per remaining char. For example, with
                    // 10000 chars the first call asks for 16384 bytes, and if it consumes 8192
                    // chars the next asks for 2 × 1808 = 3616.
                    if (chunkSize > 2 * remaining) {
                        chunkSize = 2 * remaining;
                    }
                    int written = chars.readBytes(position, bytes, 0, chunkSize, encoder, consumed);
                    // consumed[0] reports the chars taken from the store, and it drives both the
                    // read position and the remaining count.
                    position += consumed[0];
                    file.write(bytes, 0, written);
                }
            }
        } catch (IOException e) {
            throw this.drdaConnection.exceptions.toSQLException(e);
        } catch (UtilException e) {
            throw this.drdaConnection.exceptions.toSQLException(e);
        }
    }

    public static BaseCharLob readFrom(RandomAccessFile file, DB2ImplConnection connection)
            throws IOException, SQLException {
        try {
            boolean keepOpen = file.readBoolean();
            long byteCount = file.readLong();
            CharStore chars = new CharStore();
            ValueConverter converter = ValueConverter.forEncoding("UTF-16BE", connection.converterContext);
            ChunkSource decoder = converter.newDecoder();
            byte[] bytes = new byte[32000];
            int i = 0;
            long position = 0L;
            int[] consumed =
                    {
                            0
                    };
            int read;
            for (int remaining = (int) byteCount; remaining > 0; remaining -= read) {
                // A read may return fewer bytes than asked; the outer loop subtracts what was
                // actually read.
                read = file.read(bytes, 0, Math.min(32000, remaining));
                int offset = 0;
                do {
                    // Feeds the rest of the block to the decoder until it has consumed every byte;
                    // position advances by the chars written and offset by the bytes consumed.
                    int written = chars.writeBytes(position, bytes, offset, read - offset, decoder, consumed);
                    position += written;
                    offset += consumed[0];
                } while (offset < read);
            }
            // flush whatever the decoder still holds
            decoder.convert(null, 0, 0, null, 0, 0, true);
            converter.releaseDecoder(decoder);
            CharDataStream dataStream = new CharDataStream(connection.context, connection.drdaConnection, converter);
            dataStream.setStore(chars);
            DB2ResultChain chain = new DB2ResultChain(connection, dataStream);
            chain.setKeepOpen(keepOpen);
            return chain;
        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    /**
     * Appends node after the current tail, found by following parent from this node, so head A
     * with A→B gives A→B→C after attaching C.
     */
    public void attach(Object node) {
        appendToChain((DB2ResultChain) node);
    }
}
