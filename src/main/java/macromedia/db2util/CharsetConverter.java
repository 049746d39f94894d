package macromedia.db2util;

import java.nio.charset.Charset;

/** A converter that encodes chars into a new byte array. */
public class CharsetConverter extends UtilCharConverter {

    public CharsetConverter(Charset charset) {
        super(charset);
    }

    public byte[] encode(char[] chars, int offset, int count) {
        // Returns a new array sized to the encoded bytes.
        return charsToBytes(chars, offset, count);
    }
}
