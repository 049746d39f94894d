package macromedia.db2util;

import java.nio.charset.StandardCharsets;

/** Conversions of char arrays. */
public final class CharArrays {

    private CharArrays() {
    }

    /** The chars as UTF-16BE bytes, two per char. */
    public static byte[] toBytes(char[] chars, int offset, int count) {
        // UTF-16BE writes no byte-order mark, so each char becomes two bytes.
        return new String(chars, offset, count).getBytes(StandardCharsets.UTF_16BE);
    }
}
