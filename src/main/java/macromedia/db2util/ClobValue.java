/*
 * Holds a character LOB in a CharStore and serves it as chars by position, or as bytes in
 * successive pieces through a ChunkSink, with readPosition counting the chars earlier pieces took.
 */
package macromedia.db2util;

import java.sql.SQLException;

/** A character LOB value held in memory. */
public class ClobValue extends LobValue {

    protected CharStore store = new CharStore();
    private long readPosition;

    public ClobValue() {
        super();
    }

    public ClobValue(int chunkSize) {
        super(chunkSize);
    }

    @Override
    public int getLength() {
        return (int) store.length();
    }

    @Override
    public boolean isEmpty() {
        return store.length() == 0;
    }

    @Override
    public int readChars(long position, char[] target, int offset, int count) {
        return store.read(position, target, offset, count);
    }

    @Override
    public int readTo(ChunkSink sink, byte[] target, int offset, int room, boolean first) throws UtilException {
        if (first) {
            readPosition = 0;
        }
        int[] consumed = new int[1];
        int written = store.readBytes(readPosition, target, offset, room, sink, consumed);
        readPosition += consumed[0];
        // Returns -1 only when a piece wrote nothing and every char has been taken, so a last
        // piece that wrote bytes still reports its count.
        return written == 0 && readPosition >= store.length() ? -1 : written;
    }

    @Override
    public int getLength(ValueConverter converter) throws SQLException {
        // With a converter, the length is the byte count of the whole value encoded at once;
        // without one it is the char count.
        char[] chars = new char[(int) store.length()];
        store.read(0, chars, 0, chars.length);
        return converter == null ? chars.length : converter.charsToBytes(chars, 0, chars.length).length;
    }
}
