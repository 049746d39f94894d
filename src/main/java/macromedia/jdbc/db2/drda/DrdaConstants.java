package macromedia.jdbc.db2.drda;

import java.util.ArrayList;
import java.util.List;

import macromedia.db2util.CharacterConverter;

/** Shared constants of the DRDA layer, and the session's naming of code points and message tokens. */
public class DrdaConstants {

    public static final byte[] EMPTY_BYTES = new byte[0];
    /** Scratch bytes for decoding streamed values. */
    public static final byte[] sharedBuffer = new byte[32767];

    /** The name of an unnamed column: its position. */
    public static String stringOf(int position) {
        return Integer.toString(position);
    }

    /** A code point as it appears in messages. */
    public String getName(int codePoint) {
        return String.format("0x%04X", codePoint & 0xFFFF);
    }

    /**
     * Splits the SQLERRMC bytes into at most max tokens at each separator byte; null bytes give no
     * tokens.
     */
    public String[] parseTokens(byte[] bytes, int max, short separator, CharacterConverter converter) {
        List<String> tokens = new ArrayList<>();
        if (bytes != null) {
            int start = 0;
            for (int i = 0; i <= bytes.length && tokens.size() < max; i++) {
                if (i == bytes.length || (bytes[i] & 0xFF) == (separator & 0xFF)) {
                    tokens.add(converter.decode(bytes, start, i - start));
                    start = i + 1;
                }
            }
        }
        return tokens.toArray(new String[0]);
    }
}
