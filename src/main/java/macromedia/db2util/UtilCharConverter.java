package macromedia.db2util;

import java.nio.charset.Charset;

/** A character converter that also encodes Java strings into the bytes of its character set. */
public class UtilCharConverter extends CharacterConverter {

    public UtilCharConverter(Charset charset) {
        super(charset);
    }

    /** Encodes src; the byte count is returned in count[0]. */
    public byte[] toBytes(String src, int[] count) {
        byte[] bytes = src.getBytes(charset);
        // count[0] equals the array's length, because the array is made to fit exactly.
        count[0] = bytes.length;
        return bytes;
    }

    public byte[] charsToBytes(char[] src, int offset, int length) {
        return new String(src, offset, length).getBytes(charset);
    }

    public int maxBytesPerChar() {
        // The encoder gives a float, so this rounds up to whole bytes, e.g. 3.0 for UTF-8 gives 3.
        return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
    }

    /** Encodes src into target at offset; the caller has made room for maxBytesPerChar per char. */
    public int encodeInto(String src, byte[] target, int offset) {
        byte[] bytes = src.getBytes(charset);
        // The whole text is encoded first, so a target without room makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, target, offset, bytes.length);
        return bytes.length;
    }

    public int encodeCharsInto(char[] src, int start, int count, byte[] target, int offset) {
        return encodeInto(new String(src, start, count), target, offset);
    }
}
