package macromedia.db2util;

/** A first-in first-out queue of bytes over a ByteStore: written at the end, read from the front. */
public class ByteCache {

    private ByteStore store;
    private int readPos;
    private int writePos;

    /** A cache that already holds the first length bytes of store. */
    public ByteCache(ByteStore store, int length) {
        this.store = store;
        // The first length bytes of store count as already written, so reads start at position 0.
        this.writePos = length;
    }

    public ByteCache(int capacity) {
        this(new ByteStore(capacity), 0);
    }

    public int size() {
        return writePos - readPos;
    }

    /** Takes up to count bytes from the front and returns how many were taken. */
    public int read(byte[] target, int offset, int count) {
        // Asking for more than size() returns fewer; with nothing queued it returns 0, never -1.
        int n = Math.min(count, size());
        store.read(readPos, target, offset, n);
        readPos += n;
        return n;
    }

    public void write(byte[] src, int offset, int count) {
        writePos += store.write(writePos, src, offset, count);
    }

    public void clear() {
        readPos = 0;
        writePos = 0;
    }

    public void release() {
        clear();
        // The old store's memory is given up for an empty one.
        store = new ByteStore(0);
    }
}
