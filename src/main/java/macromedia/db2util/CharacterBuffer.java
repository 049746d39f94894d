package macromedia.db2util;

/** A growable buffer of characters decoded from a byte stream. */
public class CharacterBuffer {

    private char[] chars;
    private int length;

    public CharacterBuffer() {
        this(256);
    }

    public CharacterBuffer(int capacity) {
        chars = new char[Math.max(16, capacity)];
    }

    /**
     * Decodes count bytes through decoder and stores the chars from position on. consumed[0] gets
     * the bytes taken; returns the number of chars stored.
     */
    public int append(long position, byte[] bytes, int offset, int count, CharacterDecoder decoder, int[] consumed) {
        int at = (int) position;
        // Four chars beyond count give room for characters completed from bytes held back after
        // the last piece.
        int room = count + 4;
        if (chars.length < at + room) {
            chars = java.util.Arrays.copyOf(chars, Math.max(chars.length * 2, at + room));
        }
        // The decoder may fill all of chars from at on, not only room.
        decoder.decode(bytes, offset, count, chars, at, chars.length - at, false);
        consumed[0] = decoder.bytesConsumed();
        int produced = decoder.charsProduced();
        // The length only grows, so decoding into earlier text keeps its end.
        length = Math.max(length, at + produced);
        return produced;
    }

    public void reset() throws UtilException {
        // The array is kept, so the next append reuses its memory.
        length = 0;
    }

    /** The chars decoded. */
    public char[] toCharArray() {
        return java.util.Arrays.copyOf(chars, length);
    }
}
