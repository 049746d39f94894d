package macromedia.db2util;

import java.util.Arrays;

/** Bytes kept for later, addressed by position; it grows as it is written. */
public class ByteStore {

    private byte[] bytes;

    public ByteStore(int capacity) {
        bytes = new byte[capacity];
    }

    /** Writes count bytes at position and returns count. */
    public int write(int position, byte[] src, int offset, int count) {
        ensure(position + count);
        System.arraycopy(src, offset, bytes, position, count);
        return count;
    }

    public void writeByte(int position, byte value) {
        ensure(position + 1);
        bytes[position] = value;
    }

    /** Copies up to count bytes from position; the caller knows how many were written. */
    int read(int position, byte[] target, int offset, int count) {
        System.arraycopy(bytes, position, target, offset, count);
        return count;
    }

    private void ensure(int size) {
        if (bytes.length < size) {
            // Growth is at least double and at least 1024, so a store of capacity 0 grows on its
            // first write, e.g. 0 to 1024, then 2048.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, Math.max(size, 1024)));
        }
    }
}
