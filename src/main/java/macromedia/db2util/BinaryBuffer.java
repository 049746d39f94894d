package macromedia.db2util;

/** A growable buffer of bytes written at given positions. */
public class BinaryBuffer {

    private byte[] bytes;
    private int length;

    public BinaryBuffer() {
        this(256);
    }

    public BinaryBuffer(int capacity) {
        bytes = new byte[Math.max(16, capacity)];
    }

    /** Stores count bytes at position and returns the number stored. */
    public int write(long position, byte[] src, int offset, int count) {
        int at = (int) position;
        if (bytes.length < at + count) {
            // Growth at least doubles the array, and a write far past the end grows straight to at
            // + count.
            bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, at + count));
        }
        System.arraycopy(src, offset, bytes, at, count);
        // A write inside existing data never shortens the length.
        length = Math.max(length, at + count);
        return count;
    }

    public void clear() throws UtilException {
        length = 0;
    }

    /** The bytes written. */
    public byte[] toByteArray() {
        return java.util.Arrays.copyOf(bytes, length);
    }
}
