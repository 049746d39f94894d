package macromedia.informixutil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Converts between the session's wire character set (named as the server names it) and String. */
public class CharacterConverter {

    private final Charset charset;

    public CharacterConverter(String name) {
        charset = name.equalsIgnoreCase("UTF-8") || name.equalsIgnoreCase("utf8")
                ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    public String toString(byte[] b, int off, int len) {
        return new String(b, off, len, charset);
    }

    public byte[] toBytes(String text) {
        return text.getBytes(charset);
    }
}
