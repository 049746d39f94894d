package macromedia.db2util;

import java.nio.charset.Charset;

/** The converter of a DRDA CCSID. */
public class DrdaConverter extends CharsetConverter {

    public DrdaConverter(Charset charset) {
        // Works exactly as a CharsetConverter of the same charset.
        super(charset);
    }
}
