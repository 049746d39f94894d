/*
 * Holds the short, long and float ranges as BigDecimal constants; the private constructor keeps
 * the class from being instantiated.
 */
package macromedia.jdbc.db2.data;

import java.math.BigDecimal;

/** The ranges the numeric column types check values against. */
public final class NumericLimits {

    public static final BigDecimal MAX_SHORT = BigDecimal.valueOf(Short.MAX_VALUE);
    public static final BigDecimal MIN_SHORT = BigDecimal.valueOf(Short.MIN_VALUE);
    public static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    public static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
    /**
     * Built from the float widened to double, so the bound is exact rather than a rounded decimal.
     */
    public static final BigDecimal MAX_FLOAT = new BigDecimal(Float.MAX_VALUE);
    /**
     * Uses the negated maximum because Float.MIN_VALUE is the smallest positive float, not the
     * lowest value.
     */
    public static final BigDecimal MIN_FLOAT = new BigDecimal(-Float.MAX_VALUE);

    private NumericLimits() {
    }
}
