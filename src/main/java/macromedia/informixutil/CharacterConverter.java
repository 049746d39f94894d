package macromedia.informixutil;

import java.nio.charset.StandardCharsets;

/** Converts between the session's wire character set, ISO 8859-1 (one byte a character), and String. */
public class CharacterConverter {

    public String toString(byte[] b, int off, int len) {
        // ISO 8859-1 maps each byte to one char, so decoding never fails or changes the length.
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    public byte[] toBytes(String text) {
        // Chars above U+00FF become '?'.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
