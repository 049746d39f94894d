package macromedia.jdbc.db2base;

import java.math.BigDecimal;

/** Writes doubles as text for character columns: plain notation, without an exponent. */
public final class DoubleFormatter {

    private DoubleFormatter() {
    }

    /** The text of value; buffer is scratch room of at least 32 chars. */
    public static String format(double value, char[] buffer) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // NaN and infinities have no decimal form and go as Java's "NaN" and "Infinity".
            return Double.toString(value);
        }
        // valueOf keeps Double.toString's shortest digits: 1.0E10 gives "10000000000", 0.10 gives
        // "0.1", 0.0 gives "0".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String formatDouble(double value, char[] buffer) {
        return format(value, buffer);
    }
}
