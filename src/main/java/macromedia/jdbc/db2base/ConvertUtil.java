package macromedia.jdbc.db2base;

import java.nio.charset.Charset;

/** Conversions of strings to the bytes of a CCSID. */
public final class ConvertUtil {

    private ConvertUtil() {
    }

    /** The bytes of value in the character set of ccsid (UTF-8 for 1208, ...); charset, when given, wins. */
    public static byte[] encode(String value, Charset charset, int ccsid) {
        // For example, CCSID 500 is looked up as "IBM500". A name the JVM lacks makes
        // Charset.forName throw UnsupportedCharsetException.
        return value.getBytes(charset != null ? charset : Charset.forName(ccsid == 1208 ? "UTF-8" : "IBM" + ccsid));
    }
}
