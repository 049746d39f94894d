package macromedia.jdbc.informix;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import macromedia.informixutil.DataWriter;
import macromedia.informixutil.UtilException;
import macromedia.jdbc.informix.sqli.SqliContext;

/**
 * A statement parameter. {@link #send} writes the SQ_BIND body for all parameters: short count,
 * then per parameter short type code, short indicator (0 a value, -1 NULL), int encoded length,
 * int data length, the data in the row encoding of that type (strings and binary as their bytes),
 * a pad byte when the data length is odd.
 */
public class InformixBlob {

    /**
     * Dates go as days counted from this day: 1900-01-01 is 1, 2000-01-01 is 36525.
     */
    private static final long DAY_ZERO = LocalDate.of(1899, 12, 31).toEpochDay();

    private final Object value;
    private final int sqlType;
    private int typeCode;
    private int encodedLength;
    private byte[] data;

    public InformixBlob(Object value, int sqlType) {
        this.value = value;
        this.sqlType = sqlType;
    }

    public static void send(InformixBlob[] blobs, SqliContext context) throws SQLException, UtilException {
        DataWriter writer = context.getWriter();
        writer.writeShort(blobs.length);
        for (InformixBlob blob : blobs) {
            writer.writeShort(blob.typeCode);
            // The indicator depends only on the value being null, whatever the type code.
            writer.writeShort(blob.value == null ? -1 : 0);
            writer.writeInt(blob.encodedLength);
            writer.writeInt(blob.data.length);
            writer.writeBytes(blob.data);
            // An odd data length gets one zero byte, so the next field starts on an even boundary.
            // A 3-byte string is sent as 3 bytes plus the pad.
            if (blob.data.length % 2 == 1) {
                writer.writeByte(0);
            }
        }
    }

    /**
     * Takes in the parameter values before the request is written: each is encoded here, so a
     * value that cannot be sent fails before any byte of the request goes out. Large values then
     * travel inline in the SQ_BIND body.
     */
    public static void receive(InformixBlob[] blobs, SqliContext context) throws SQLException, UtilException {
        for (InformixBlob blob : blobs) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataWriter out = new DataWriter(bytes);
            out.setConverter(context.converter);
            // encode writes the data and returns {type code, encoded length}.
            int[] type = blob.encode(out, context);
            // Flushed so every byte written reaches bytes before they are copied out.
            out.flush();
            blob.typeCode = type[0];
            blob.encodedLength = type[1];
            blob.data = bytes.toByteArray();
        }
    }

    /** Writes the value's data and returns its type code and encoded length. */
    private int[] encode(DataWriter out, SqliContext context) throws SQLException {
        Object v = value;
        if (v == null) {
            // A NULL sends no data bytes; its type code comes from the declared java.sql.Types.
            return new int[] {nullType(sqlType), 0};
        }
        if (v instanceof String) {
            byte[] b = context.converter.toBytes((String) v);
            out.writeBytes(b);
            // The encoded length is the byte count after character conversion, not the character
            // count.
            return new int[] {0, b.length};
        }
        if (v instanceof Boolean) {
            // 6 data bytes (a zero byte, the int 1, the value byte) against an encoded length of
            // 1.
            out.writeByte(0);
            out.writeInt(1);
            out.writeByte((Boolean) v ? 1 : 0);
            return new int[] {45, 1};
        }
        if (v instanceof Short || v instanceof Byte) {
            // A Byte is widened and sent as a SMALLINT.
            out.writeShort(((Number) v).shortValue());
            return new int[] {1, 2};
        }
        if (v instanceof Integer) {
            out.writeInt((Integer) v);
            return new int[] {2, 4};
        }
        if (v instanceof Long || v instanceof BigInteger) {
            // A sign short (-1 or 1) followed by the magnitude as low and high 32-bit halves. For
            // example, -5 goes as -1, 5, 0.
            long l = ((Number) v).longValue();
            long a = Math.abs(l);
            out.writeShort(l < 0 ? -1 : 1);
            out.writeInt((int) a);
            out.writeInt((int) (a >>> 32));
            return new int[] {17, 10};
        }
        if (v instanceof Float) {
            // Raw IEEE bits; the same holds for the Double below.
            out.writeInt(Float.floatToIntBits((Float) v));
            return new int[] {4, 4};
        }
        if (v instanceof Double) {
            out.writeLong(Double.doubleToLongBits((Double) v));
            return new int[] {3, 8};
        }
        if (v instanceof BigDecimal) {
            // For DECIMAL the encoded length is precision << 8 | scale.
            return new int[] {5, writeDecimal(out, (BigDecimal) v)};
        }
        if (v instanceof java.sql.Date || v instanceof LocalDate) {
            LocalDate d = v instanceof LocalDate ? (LocalDate) v : ((java.sql.Date) v).toLocalDate();
            out.writeInt((int) (d.toEpochDay() - DAY_ZERO));
            return new int[] {7, 4};
        }
        if (v instanceof Time || v instanceof LocalTime) {
            LocalTime t = v instanceof LocalTime ? (LocalTime) v : ((Time) v).toLocalTime();
            // The leading byte, then hour, minute and second, one byte each; fractions of a second
            // are not sent.
            out.writeBytes(new byte[] {(byte) 195, (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond()});
            return new int[] {10, 0x066A};
        }
        if (v instanceof Timestamp || v instanceof LocalDateTime) {
            LocalDateTime t = v instanceof LocalDateTime ? (LocalDateTime) v : ((Timestamp) v).toLocalDateTime();
            int ns = t.getNano();
            // The year goes as two base-100 bytes (1999 gives 19, 99), then month through second.
            // The nanoseconds give three base-100 bytes: 123456789 gives 12, 34, 56, and the rest
            // is dropped. These 11 bytes get a pad byte.
            out.writeBytes(new byte[] {(byte) 199, (byte) (t.getYear() / 100), (byte) (t.getYear() % 100),
                (byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(),
                (byte) t.getSecond(), (byte) (ns / 10000000), (byte) (ns / 100000 % 100), (byte) (ns / 1000 % 100)});
            return new int[] {10, 0x130F};
        }
        if (v instanceof byte[]) {
            out.writeBytes((byte[]) v);
            return new int[] {44, ((byte[]) v).length};
        }
        // Because receive encodes first, this failure happens before any request byte is written.
        throw context.exceptions.generate(InformixLocalMessages.UNSUPPORTED_PARAMETER,
                new String[] {v.getClass().getName()}, "HY004");
    }

    /** The type code sent with a NULL of this java.sql.Types. */
    private static int nullType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: return 1;
            case Types.INTEGER: return 2;
            case Types.BIGINT: return 17;
            case Types.REAL: return 4;
            case Types.FLOAT: case Types.DOUBLE: return 3;
            case Types.DECIMAL: case Types.NUMERIC: return 5;
            case Types.DATE: return 7;
            case Types.TIME: case Types.TIMESTAMP: return 10;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 44;
            case Types.BOOLEAN: case Types.BIT: return 45;
            // Any other type, character types included, sends its NULL with type 0, the string
            // code.
            default: return 0;
        }
    }

    /**
     * Writes a DECIMAL: an exponent byte (base 100, biased by 64, high bit set when positive),
     * then base-100 digit bytes; a negative value has its exponent bits complemented and its
     * digits stored as 100^n less the magnitude. Returns precision << 8 | scale.
     */
    private static int writeDecimal(DataWriter out, BigDecimal v) {
        // A negative scale is widened first: 1E+3 becomes 1000 with scale 0.
        if (v.scale() < 0) {
            v = v.setScale(0);
        }
        // More than 32 digits: fraction digits are dropped, rounding HALF_UP.
        if (v.precision() > 32) {
            v = v.setScale(Math.max(0, v.scale() - (v.precision() - 32)), RoundingMode.HALF_UP);
        }
        int s = v.scale();
        // Precision is at least the scale: 0.05 has precision 1 and scale 2, giving p 2.
        int p = Math.min(32, Math.max(v.precision(), s));
        // An odd scale takes an extra byte so the fraction fills whole base-100 pairs. For 123.45
        // (p 5, s 2): n 3 and e 2, so m is 12345, sent as 01 23 45 after exponent byte 0xC2. For
        // 1.5: n 2 and e 1, giving 01 50.
        int n = (s % 2 == 1 ? (p + 4) / 2 : (p + 3) / 2) - 1;
        int e = (p - s + 1) / 2;
        BigInteger hundred = BigInteger.valueOf(100);
        BigInteger m = v.abs().movePointRight(2 * (n - e)).toBigInteger();
        int first;
        if (v.signum() == 0) {
            // Zero is 0xC0 followed by n zero bytes.
            first = 0xC0;
        } else if (v.signum() > 0) {
            first = 0x80 | (e + 64);
        } else {
            // For -123.45: exponent byte 0x3D, and m = 100^3 - 12345 = 987655, sent as 98 76 55.
            first = ((e + 64) ^ 0x7F) & 0x7F;
            m = hundred.pow(n).subtract(m);
        }
        out.writeByte(first);
        byte[] digits = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            BigInteger[] qr = m.divideAndRemainder(hundred);
            digits[i] = (byte) qr[1].intValue();
            m = qr[0];
        }
        out.writeBytes(digits);
        // 123.45 gives 5 << 8 | 2 = 0x502.
        return p << 8 | s;
    }
}
