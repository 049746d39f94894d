package macromedia.db2util;

import java.nio.charset.Charset;

/** Decodes bytes of one character set (a CCSID of the server) into Java strings. */
public class CharacterConverter {

    protected final Charset charset;

    public CharacterConverter(Charset charset) {
        this.charset = charset;
    }

    public String decode(byte[] bytes, int offset, int length) {
        // Bytes that do not decode become the charset's replacement character, as new String does.
        return new String(bytes, offset, length, charset);
    }

    /** Decodes into chars and returns the number of chars produced. */
    public int decodeInto(byte[] bytes, int offset, int length, char[] chars, int charOffset) {
        String s = decode(bytes, offset, length);
        // chars needs room for every decoded char from charOffset on.
        s.getChars(0, s.length(), chars, charOffset);
        return s.length();
    }

    public CharacterDecoder acquireDecoder() {
        return new CharacterDecoder(charset);
    }

    public void releaseDecoder(CharacterDecoder decoder) {
        // Release only resets the decoder, and every acquire makes a new one.
        decoder.reset();
    }
}
