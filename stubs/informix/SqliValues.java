/*
 * Part of the Informix stand-in (see InformixServer): the SQLI value formats. Maps H2 column
 * types to Informix type codes and encoded lengths, writes rows in the tuple encoding that
 * SqliStatement.parseRow decodes, reads the SQ_BIND body, and maps H2 errors to Informix codes.
 */
package informix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;

final class SqliValues {

    private static final LocalDate DAY_ZERO = LocalDate.of(1899, 12, 31);
    private static final BigInteger HUNDRED = BigInteger.valueOf(100);
    /** DATETIME HOUR TO SECOND and YEAR TO FRACTION(5): digits << 8 | start << 4 | end. */
    private static final int TIME = 0x066A;
    private static final int TIMESTAMP = 0x130F;

    /** The character set the driver names at login, one byte a character. */
    static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    private SqliValues() {
    }

    /** Informix type code and encoded length of an H2 column. */
    static int[] type(ResultSetMetaData md, int i) throws SQLException {
        int p = md.getPrecision(i);
        switch (md.getColumnType(i)) {
            // NCHAR and NVARCHAR columns are reported here as plain CHAR and VARCHAR, while
            // Informix has separate NCHAR and NVARCHAR types.
            case Types.CHAR, Types.NCHAR:
                return new int[] {0, p};
            case Types.VARCHAR, Types.NVARCHAR:
                return p <= 255 ? new int[] {13, p} : new int[] {43, p};
            case Types.TINYINT, Types.SMALLINT:
                return new int[] {1, 2};
            case Types.INTEGER:
                return new int[] {2, 4};
            case Types.BIGINT:
                return new int[] {17, 10};
            case Types.REAL:
                return new int[] {4, 4};
            case Types.DOUBLE, Types.FLOAT:
                return new int[] {3, 8};
            case Types.DECIMAL, Types.NUMERIC: {
                int s = md.getScale(i);
                int prec = Math.min(Math.max(p, s), 32);
                boolean floating = md.getColumnTypeName(i).equalsIgnoreCase("DECFLOAT") || s < 0 || s > prec;
                return new int[] {5, prec << 8 | (floating ? 255 : s)};
            }
            case Types.DATE:
                return new int[] {7, 4};
            case Types.TIME:
                return new int[] {10, TIME};
            case Types.TIMESTAMP:
                return new int[] {10, TIMESTAMP};
            case Types.BOOLEAN:
                return new int[] {45, 1};
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB:
                return new int[] {44, p};
            case Types.NULL:
                return new int[] {9, 0};
            default: // CLOB and anything else (UUID, JSON, INTERVAL, ARRAY, ...) as text
                return new int[] {43, p};
        }
    }

    /** Bytes a column takes in a row (variable types: their fixed part). */
    static int width(int code, int length) {
        switch (code) {
            case 0: return length;
            case 13: return length + 1;
            case 1: return 2;
            case 3: return 8;
            case 5: return decimalBytes(length);
            case 9: return 0;
            case 10: return 1 + ((length >> 8) + 1) / 2;
            case 17: return 10;
            case 43, 44: return 5;
            case 45: return 6;
            default: return 4;
        }
    }

    private static int decimalBytes(int length) {
        int p = length >> 8;
        return (length & 0xFF) % 2 == 1 ? (p + 4) / 2 : (p + 3) / 2;
    }

    /** One row in the tuple encoding; the length is exactly the sum of its columns. */
    static byte[] row(ResultSet rs, int[] codes, int[] lengths) throws SQLException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int i = 0; i < codes.length; i++) {
            int c = i + 1;
            int len = lengths[i];
            switch (codes[i]) {
                case 0 -> { // CHAR: space-padded; NULL is all zero bytes
                    String v = rs.getString(c);
                    byte[] b = new byte[len];
                    if (v != null) {
                        Arrays.fill(b, (byte) ' ');
                        byte[] s = v.getBytes(CHARSET);
                        System.arraycopy(s, 0, b, 0, Math.min(s.length, len));
                    }
                    d.write(b);
                }
                case 13 -> { // VARCHAR: length byte, bytes, zero fill up to the maximum; NULL is length 1, NUL
                    String v = rs.getString(c);
                    byte[] s = v == null ? new byte[1] : v.getBytes(CHARSET);
                    s = Arrays.copyOf(s, Math.min(s.length, len));
                    d.writeByte(s.length);
                    d.write(s);
                    d.write(new byte[len - s.length]);
                }
                case 1 -> {
                    short v = rs.getShort(c);
                    d.writeShort(rs.wasNull() ? Short.MIN_VALUE : v);
                }
                case 2 -> {
                    int v = rs.getInt(c);
                    d.writeInt(rs.wasNull() ? Integer.MIN_VALUE : v);
                }
                case 3 -> {
                    double v = rs.getDouble(c);
                    d.writeLong(rs.wasNull() ? -1L : Double.doubleToLongBits(v));
                }
                case 4 -> {
                    float v = rs.getFloat(c);
                    d.writeInt(rs.wasNull() ? -1 : Float.floatToIntBits(v));
                }
                case 5 -> d.write(decimal(rs.getBigDecimal(c), len));
                case 7 -> {
                    LocalDate v = rs.getObject(c, LocalDate.class);
                    d.writeInt(v == null ? Integer.MIN_VALUE : (int) ChronoUnit.DAYS.between(DAY_ZERO, v));
                }
                case 10 -> d.write(datetime(rs, c, len));
                case 17 -> { // INT8: short sign, uint low, uint high of the magnitude; NULL is sign 0
                    long v = rs.getLong(c);
                    long a = Math.abs(v);
                    d.writeShort(rs.wasNull() ? 0 : v < 0 ? -1 : 1);
                    d.writeInt((int) a);
                    d.writeInt((int) (a >>> 32));
                }
                case 43, 44 -> { // byte null flag, int length, bytes
                    byte[] b = codes[i] == 44 ? rs.getBytes(c) : bytes(rs.getString(c));
                    d.writeByte(b == null ? 1 : 0);
                    d.writeInt(b == null ? 0 : b.length);
                    d.write(b == null ? new byte[0] : b);
                }
                case 45 -> { // byte null flag, int 1, byte value; NULL is flag 1, int 0
                    boolean v = rs.getBoolean(c);
                    d.writeByte(rs.wasNull() ? 1 : 0);
                    d.writeInt(rs.wasNull() ? 0 : 1);
                    if (!rs.wasNull()) {
                        d.writeByte(v ? 1 : 0);
                    }
                }
                default -> { } // 9: NULL type, no bytes
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(CHARSET);
    }

    /**
     * DECIMAL(p,s) in (p+3)/2 bytes ((p+4)/2 for an odd scale or 255, floating): an exponent
     * byte (base 100, biased by 64, 0x80 set when positive), then base-100 digits; a negative
     * value has its exponent bits complemented and digits 100^n less the magnitude. NULL is a
     * first byte 0, zero is 0xC0.
     */
    static byte[] decimal(BigDecimal v, int length) {
        int s = length & 0xFF;
        byte[] b = new byte[decimalBytes(length)];
        int n = b.length - 1;
        if (v == null) {
            return b;
        }
        if (s != 255) {
            v = v.setScale(s, RoundingMode.HALF_UP);
        }
        BigDecimal a = v.abs();
        int e = Math.floorDiv(a.precision() - a.scale() + 1, 2); // integer digit pairs
        BigInteger m = a.scaleByPowerOfTen(2 * (n - e)).toBigInteger();
        if (m.signum() == 0) {
            b[0] = (byte) 0xC0;
            return b;
        }
        if (v.signum() < 0) {
            m = HUNDRED.pow(n).subtract(m);
        }
        for (int i = n; i >= 1; i--) {
            BigInteger[] qr = m.divideAndRemainder(HUNDRED);
            b[i] = (byte) qr[1].intValue();
            m = qr[0];
        }
        b[0] = (byte) (v.signum() < 0 ? ((e + 64) ^ 0x7F) & 0x7F : 0x80 | (e + 64));
        return b;
    }

    /** DATETIME: a lead byte naming the first field (195 hour, 199 year hundreds), one byte per pair. */
    private static byte[] datetime(ResultSet rs, int c, int length) throws SQLException {
        byte[] b = new byte[width(10, length)];
        // Only the HOUR TO SECOND and YEAR TO FRACTION(5) forms are written here, though an
        // Informix DATETIME can have other first and last fields.
        if (length == TIME) {
            LocalTime t = rs.getObject(c, LocalTime.class);
            if (t != null) {
                b = new byte[] {(byte) 195, (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond()};
            }
        } else {
            LocalDateTime t = rs.getObject(c, LocalDateTime.class);
            if (t != null) {
                int ns = t.getNano();
                b = new byte[] {(byte) 199, (byte) (t.getYear() / 100), (byte) (t.getYear() % 100),
                    (byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(),
                    (byte) t.getSecond(), (byte) (ns / 10_000_000), (byte) (ns / 100_000 % 100),
                    (byte) (ns / 1000 % 100)};
            }
        }
        return b;
    }

    /**
     * The SQ_BIND body: short count, then per parameter short type code, short indicator (-1 is
     * NULL), int encoded length, int data length, the data (the tuple encoding of the type;
     * strings and binary as their bytes), a pad byte when the data length is odd. A value of a
     * type this server cannot take is returned as an SqliError (-999).
     */
    static Object[] readBind(DataInputStream in) throws IOException {
        Object[] v = new Object[in.readShort()];
        for (int i = 0; i < v.length; i++) {
            int code = in.readShort();
            int indicator = in.readShort();
            in.readInt(); // encoded length
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (data.length % 2 == 1) {
                in.readByte();
            }
            v[i] = indicator == -1 ? null : value(code, data);
        }
        return v;
    }

    private static Object value(int code, byte[] data) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
        switch (code) {
            case 0: return new String(data, CHARSET);
            case 1: return Short.valueOf(d.readShort());
            case 2: return Integer.valueOf(d.readInt());
            case 3: return Double.valueOf(d.readDouble());
            case 4: return Float.valueOf(d.readFloat());
            case 5: return decodeDecimal(data);
            case 7: return DAY_ZERO.plusDays(d.readInt());
            case 10: return decodeDatetime(data);
            case 17: {
                short sign = d.readShort();
                long low = d.readInt() & 0xFFFFFFFFL;
                return Long.valueOf((low | (long) d.readInt() << 32) * sign);
            }
            case 44: return data;
            case 45: {
                byte b = data[data.length - 1];
                return b != 0 && b != 'F' && b != 'f';
            }
            default: return new SqliSession.SqliError(-999);
        }
    }

    private static BigDecimal decodeDecimal(byte[] b) {
        int first = b[0] & 0xFF;
        boolean negative = (first & 0x80) == 0;
        int e = (negative ? (first & 0x7F) ^ 0x7F : first & 0x7F) - 64;
        int n = b.length - 1;
        BigInteger m = BigInteger.ZERO;
        for (int i = 1; i <= n; i++) {
            m = m.multiply(HUNDRED).add(BigInteger.valueOf(b[i] & 0xFF));
        }
        if (negative) {
            m = m.negate().add(HUNDRED.pow(n)).negate();
        }
        return new BigDecimal(m).scaleByPowerOfTen(2 * (e - n)).stripTrailingZeros();
    }

    /** The two forms the driver sends: HOUR TO SECOND (lead 195) and YEAR TO FRACTION(5) (lead 199). */
    private static Object decodeDatetime(byte[] b) {
        int lead = b[0] & 0xFF;
        int[] f = {1, 1, 1, 0, 0, 0, 0}; // year, month, day, hour, minute, second, nanos
        for (int j = 1, code = lead; j < b.length; j++, code--) {
            int v = b[j] & 0xFF;
            switch (code) {
                case 199 -> f[0] = v * 100;
                case 198 -> f[0] += v;
                case 197 -> f[1] = v;
                case 196 -> f[2] = v;
                case 195 -> f[3] = v;
                case 194 -> f[4] = v;
                case 193 -> f[5] = v;
                case 192 -> f[6] = v * 10_000_000;
                case 191 -> f[6] += v * 100_000;
                case 190 -> f[6] += v * 1000;
                default -> { }
            }
        }
        return lead == 195 ? LocalTime.of(f[3], f[4], f[5], f[6])
                : LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
    }

    /** Binds the values of an SQ_BIND body; a value that could not be read raises its error. */
    static void bind(PreparedStatement ps, Object[] params) throws SQLException, SqliSession.SqliError {
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof SqliSession.SqliError e) {
                throw e;
            }
            ps.setObject(i + 1, params[i]);
        }
    }

    /** Informix statement type for token 8 (only 1, DATABASE, matters to the client). */
    static int statementType(String sql) {
        String[] w = sql.trim().toUpperCase(Locale.ROOT).split("\\s+", 3);
        String next = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "DATABASE": return 1;
            case "SELECT", "WITH", "VALUES", "TABLE": return 2;
            case "UPDATE": return 4;
            case "DELETE": return 5;
            case "INSERT": return 6;
            case "CREATE": return next.equals("TABLE") ? 14 : next.equals("INDEX") ? 16 : 0;
            case "DROP": return next.equals("TABLE") ? 15 : next.equals("INDEX") ? 17 : 0;
            default: return 0;
        }
    }

    /** The Informix error code for an H2 error. */
    static int errorCode(SQLException e) {
        switch (e.getErrorCode()) {
            case 42102, 42104: return -206; // table not found
            case 42122: return -217; // column not found
            case 42000, 42001: return -201; // syntax error
            case 42101: return -310; // table exists
            case 42111: return -316; // index exists
            case 42112: return -319; // index not found
            case 23505: return -239; // duplicate key
            case 23502: return -391; // NULL into NOT NULL column
            case 23503, 23506: return -691; // referential constraint
            case 22018: return -1213; // character to number conversion
            case 21002: return -236; // column count mismatch
            default:
                String state = String.valueOf(e.getSQLState());
                return state.equals("42S02") ? -206 : state.equals("42S22") ? -217 : -999;
        }
    }
}
