/*
 * Converts a value a driver has already read into the class a ResultSet getter asks for, testing
 * the target class and then the value's class in turn. Reader and InputStream reuse the String and
 * byte[] cases by calling convert again, and parse failures surface as SQLException with SQLState
 * 22018.
 */
package macromedia.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/** Plain conversions of a driver's Java value for the ResultSet getters of drivers without value classes. */
public final class Values {

    private Values() {
    }

    public static Object convert(Object value, Class<?> type) throws SQLException {
        // A null value passes through for every target, as does any value that is already an
        // instance of it.
        if (value == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        try {
            if (type == String.class) {
                if (value instanceof Blob) {
                    value = convert(value, byte[].class);
                }
                // ISO-8859-1 maps each byte to one char, so byte 0xE9 becomes 'é', and the
                // String-to-byte[] case below reverses it exactly.
                return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1)
                        : value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length())
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            }
            if (type == Boolean.class) {
                if (value instanceof Number) {
                    // Any nonzero number is true: 0.0 gives false, -2 gives true.
                    return ((Number) value).doubleValue() != 0;
                }
                String text = value.toString().trim();
                // Only 0, false and f give false, in any case and with surrounding spaces trimmed;
                // any other text, such as yes or 2, gives true.
                return !(text.equals("0") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("f"));
            }
            if (Number.class.isAssignableFrom(type)) {
                // Every source goes through BigDecimal, and numbers that are not BigDecimal go
                // through toString, so Double 0.1 becomes exactly 0.1. Text such as NaN or abc
                // throws NumberFormatException, which the catch below turns into an SQLException.
                BigDecimal number = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                        : value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString())
                        : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
                // Number classes not listed here leave this block and reach the final throw.
                if (type == BigDecimal.class) return number;
                if (type == Double.class) return number.doubleValue();
                if (type == Float.class) return number.floatValue();
                if (type == Long.class) return number.longValue();
                // The narrowing calls drop the fraction and keep only the low-order bits: 12.7
                // gives 12, and 3000000000 asked for as Integer wraps to -1294967296.
                if (type == Integer.class) return number.intValue();
                if (type == Short.class) return number.shortValue();
                if (type == Byte.class) return number.byteValue();
            }
            if (type == java.sql.Date.class) {
                if (value instanceof java.util.Date) return new java.sql.Date(((java.util.Date) value).getTime());
                // Text must have the form yyyy-mm-dd; any other text throws
                // IllegalArgumentException.
                return java.sql.Date.valueOf(value.toString().trim());
            }
            if (type == java.sql.Time.class) {
                if (value instanceof java.util.Date) return new java.sql.Time(((java.util.Date) value).getTime());
                return java.sql.Time.valueOf(value.toString().trim());
            }
            if (type == java.sql.Timestamp.class) {
                if (value instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date) value).getTime());
                return java.sql.Timestamp.valueOf(value.toString().trim());
            }
            if (type == byte[].class && value instanceof String) {
                return ((String) value).getBytes(StandardCharsets.ISO_8859_1);
            }
            if (type == byte[].class && value instanceof Blob) {
                return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
            }
            if (type == Reader.class) {
                // Any source that convert can turn into a String works here; a failure of that
                // inner call propagates as its own SQLException.
                return new StringReader((String) convert(value, String.class));
            }
            if (type == InputStream.class) {
                return new ByteArrayInputStream((byte[]) convert(value, byte[].class));
            }
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException covers NumberFormatException and the valueOf parse
            // failures; the message shows the value itself, not its class.
            throw new SQLException("Cannot convert " + value + " to " + type.getSimpleName(), "22018", e);
        }
        // Reached when no case matched, for example a java.util.Date asked for as byte[].
        throw new SQLException("Cannot convert " + value.getClass().getSimpleName() + " to " + type.getSimpleName(), "22018");
    }
}
