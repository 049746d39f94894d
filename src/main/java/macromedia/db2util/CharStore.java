package macromedia.db2util;

import java.util.Arrays;

/** The chars of a character LOB held in memory, addressed by 0-based position. */
public class CharStore {

    private char[] chars = new char[256];
    private int length;

    public long length() {
        return length;
    }

    /** Copies up to count chars from position; returns the number copied, -1 past the end. */
    public int read(long position, char[] target, int offset, int count) {
        // At or past the end it returns -1, not 0, so callers can tell the end of data from an
        // empty read.
        if (position >= length) {
            return -1;
        }
        // For example, length 10, position 8 and count 5 copy 2 chars.
        int n = (int) Math.min(count, length - position);
        System.arraycopy(chars, (int) position, target, offset, n);
        return n;
    }

    public int write(long position, char[] src, int offset, int count) throws UtilException {
        ensure((int) position + count);
        System.arraycopy(src, offset, chars, (int) position, count);
        // A write inside the data keeps the length, and a write past it extends it.
        length = Math.max(length, (int) position + count);
        return count;
    }

    public void truncate(long newLength) throws UtilException {
        // Only shortens: a newLength above the current length changes nothing.
        length = (int) Math.min(length, newLength);
    }

    /** Encodes chars from position into at most count bytes; consumed[0] gets the chars taken. */
    public int readBytes(long position, byte[] target, int offset, int count, ChunkSink encoder, int[] consumed) throws UtilException {
        // Encodes from position up to the current length, and the sink reports in consumed[0] how
        // many chars it took.
        return encoder.convert(chars, (int) position, length - (int) position, target, offset, count, consumed);
    }

    /** Decodes count bytes into chars from position on; consumed[0] gets the bytes taken. */
    public int writeBytes(long position, byte[] src, int offset, int count, ChunkSource decoder, int[] consumed) {
        // Leaves room for at least count + 2 chars, and the decoder may fill everything from
        // position to the end of chars.
        ensure((int) position + count + 2);
        int n = decoder.convert(src, offset, count, chars, (int) position, chars.length - (int) position, false);
        consumed[0] = decoder.consumed();
        length = Math.max(length, (int) position + n);
        return n;
    }

    private void ensure(int size) {
        if (chars.length < size) {
            chars = Arrays.copyOf(chars, Math.max(size, chars.length * 2));
        }
    }
}
