/*
 * Tests how each column type family encodes parameter values to wire bytes and decodes row bytes
 * back, by driving the driver's value classes directly against one live Derby session; it also
 * covers end-to-end LONG VARCHAR use and the SQLCA reply path. start opens a single connection and
 * keeps its implementation and DRDA session in static fields that every helper uses. column builds
 * a column description from a type code and sizes. write encodes one value into a fresh output
 * buffer and returns the bytes written, and read replays given bytes through the session, decodes
 * them and converts the result to the requested class. sqlcard builds a reply that processReplies
 * turns into a warning or an exception.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaSectionRequest;
import macromedia.jdbc.db2base.DrdaSqlVariable;

/**
 * The column types' encoding (parameter data) and decoding (row data, read back through the type's
 * own conversions) per family, and the SQLCA reply path to warnings and errors.
 */
class DB2DatatypeRulesTest {

    static DerbyServer derby;
    static Connection c;
    /**
     * impl and session both come from the one connection c; column, write and read all build on
     * session, so start must have run before any helper is called.
     */
    static DB2ImplConnection impl;
    static DrdaConnection session;

    @BeforeAll
    static void start() throws Exception {
        derby = new DerbyServer(0);
        c = DriverManager.getConnection(DB2ConnectionTest.url(derby.port, DerbyServer.DATABASE), DerbyServer.USER, DerbyServer.PASSWORD);
        impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
        session = impl.drdaConnection;
    }

    @AfterAll
    static void stop() throws Exception {
        c.close();
        derby.close();
    }

    /** A column of the FD:OCA type code (odd: nullable) described with these sizes. */
    static ColumnInfo column(int code, int length, int precision, int scale) {
        // No SQL variable is passed, so the type code and sizes set below are the column's only
        // description.
        ColumnInfo col = new ColumnInfo(session, (DrdaSqlVariable) null);
        col.setJdbcType(code);
        col.columnType.setIndicatorDefaults(col, length, precision, scale, 0L);
        // The given length applies only where the type's defaults left length at 0; otherwise the
        // default length stands.
        col.length = col.length == 0 ? length : col.length;
        // Character types encode through the session's mixed converter; the characters test
        // expects UTF-8 bytes from it against Derby.
        col.converter = session.mixedConverter;
        return col;
    }

    static byte[] write(ColumnInfo col, Object value) throws Exception {
        // A fresh buffer per call holds only this value's bytes, and the copy stops at
        // writePosition, leaving the buffer's unused tail out.
        DrdaOutputBuffer out = new DrdaOutputBuffer(session, session.nameConverter);
        new DataValue(impl, value).writeTo(null, out, col);
        return Arrays.copyOf(out.buffer, out.writePosition);
    }

    static Object read(ColumnInfo col, byte[] bytes, Class<?> type) throws Exception {
        // The value object comes from the column type, so decoding follows the same family rules
        // as encoding; session.replay presents the bytes as if the server had sent them.
        DataValue value = col.columnType.createValue(col);
        value.readFrom(null, session.replay(bytes), col);
        return value.getObject(type);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes the byte -1 and a char such as 'x'
            // becomes its code.
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    void numbers() throws Exception {
        ColumnInfo small = column(0x04, 2, 0, 0);
        // Big-endian two's complement: -7 in two bytes is FF F9, and reading it back as a String
        // gives "-7".
        assertArrayEquals(bytes(0xFF, 0xF9), write(small, (short) -7));
        assertEquals("-7", read(small, bytes(0xFF, 0xF9), String.class));
        // 40000 is above 32767, the largest value a two-byte integer holds, so the write is
        // refused.
        assertThrows(SQLException.class, () -> write(small, 40000));
        ColumnInfo integer = column(0x02, 4, 0, 0);
        assertEquals(new BigDecimal(-5), read(integer, write(integer, -5), BigDecimal.class));
        ColumnInfo big = column(0x16, 8, 0, 0);
        // A BIGINT column accepts a numeric String and reads back as a Long.
        assertEquals(1234567890123L, read(big, write(big, "1234567890123"), Long.class));
        ColumnInfo real = column(0x0C, 4, 0, 0);
        // 1.5f as a big-endian IEEE 754 single is 3F C0 00 00.
        assertArrayEquals(bytes(0x3F, 0xC0, 0, 0), write(real, 1.5f));
        assertEquals(1.5, read(real, bytes(0x3F, 0xC0, 0, 0), Double.class));
        ColumnInfo dbl = column(0x0A, 8, 0, 0);
        assertEquals("2.25", read(dbl, write(dbl, 2.25), String.class));
        // DECIMAL(5,2) is packed: five digits and a sign nibble in three bytes. -12.345 keeps two
        // decimals, giving digits 0 1 2 3 4 and sign D, so 01 23 4D; it reads back as -12.34, so
        // the third decimal is dropped, not rounded to -12.35.
        ColumnInfo decimal = column(0x0E, 0, 5, 2);
        assertArrayEquals(bytes(0x01, 0x23, 0x4D), write(decimal, new BigDecimal("-12.345")));
        assertEquals(new BigDecimal("-12.34"), read(decimal, bytes(0x01, 0x23, 0x4D), BigDecimal.class));
        // 1234.5 needs four digits before the point, but precision 5 less scale 2 leaves room for
        // three.
        assertThrows(SQLException.class, () -> write(decimal, new BigDecimal("1234.5")));
    }

    @Test
    void characters() throws Exception {
        ColumnInfo fixed = column(0x30, 5, 5, 0);
        // A fixed-length column is padded with spaces to its length: "ab" plus three.
        assertArrayEquals("ab   ".getBytes(StandardCharsets.UTF_8), write(fixed, "ab"));
        // Six characters do not fit in five and are refused with SQLState 22001 rather than cut
        // short.
        assertEquals("22001", assertThrows(SQLException.class, () -> write(fixed, "abcdef")).getSQLState());
        ColumnInfo varying = column(0x3E, 20, 20, 0);
        // A varying column writes a two-byte length and then the UTF-8 bytes; ä takes two bytes,
        // C3 A4, so the length is 2.
        assertArrayEquals(bytes(0, 2, 0xC3, 0xA4), write(varying, "ä"));
        assertEquals("ä", read(varying, bytes(0, 2, 0xC3, 0xA4), String.class));
        ColumnInfo nullable = column(0x3F, 20, 20, 0);
        // The odd code 0x3F is the nullable form of 0x3E, so a 0 indicator byte comes before the
        // length.
        assertArrayEquals(bytes(0, 0, 1, 'x'), write(nullable, "x"));
        // An indicator of 0xFF alone means null, with no length or data after it.
        assertNull(read(nullable, bytes(0xFF), String.class));
    }

    @Test
    void datesAndTimes() throws Exception {
        ColumnInfo date = column(0x20, 10, 10, 0);
        // DATE goes as ten ASCII characters in ISO form; 29 February checks a leap day.
        assertEquals("2024-02-29", new String(write(date, Date.valueOf("2024-02-29")), StandardCharsets.US_ASCII));
        assertEquals(Date.valueOf("2024-02-29"), read(date, "2024-02-29".getBytes(StandardCharsets.US_ASCII), Date.class));
        ColumnInfo time = column(0x22, 8, 8, 0);
        assertEquals(Time.valueOf("13:14:15"), read(time, write(time, Time.valueOf("13:14:15")), Time.class));
        ColumnInfo stamp = column(0x24, 26, 26, 6);
        // TIMESTAMP is written in the 26-character form, with a dash between date and time, dots
        // in the time and six fraction digits; a value without a fraction gets .000000.
        assertEquals("2024-01-02-03.04.05.000000", new String(write(stamp, "2024-01-02-03.04.05"), StandardCharsets.US_ASCII));
        // Half a second becomes fraction 500000, and the same bytes read back as the original
        // Timestamp.
        byte[] wire = write(stamp, Timestamp.valueOf("2024-01-02 03:04:05.5"));
        assertEquals("2024-01-02-03.04.05.500000", new String(wire, StandardCharsets.US_ASCII));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), read(stamp, wire, Timestamp.class));
        // a date alone is completed to midnight; a malformed value goes at the column's length
        assertEquals("2024-01-02-00.00.00.000000", new String(write(stamp, "2024-01-02"), StandardCharsets.US_ASCII));
        byte[] day = "2024-01-02".getBytes(StandardCharsets.US_ASCII);
        // A byte array spelling a date is completed to midnight just as the String is.
        assertEquals("2024-01-02-00.00.00.000000", new String(write(stamp, day), StandardCharsets.US_ASCII));
        assertEquals(26, write(stamp, bytes('b', 'a', 'd')).length);
    }

    @Test
    void binary() throws Exception {
        ColumnInfo binary = column(0xC0, 4, 4, 0);
        // BINARY pads to its length with zero bytes: 01 02 then 00 00.
        assertArrayEquals(bytes(1, 2, 0, 0), write(binary, bytes(1, 2)));
        ColumnInfo forBitData = column(0x26, 4, 4, 0);
        // The FOR BIT DATA character type pads with spaces, 0x20, as for text.
        assertArrayEquals(bytes(1, 2, ' ', ' '), write(forBitData, bytes(1, 2)));
        ColumnInfo varying = column(0x28, 8, 8, 0);
        // A varying binary value carries a two-byte length, 3 here, before the bytes.
        assertArrayEquals(bytes(0, 3, 9, 8, 7), write(varying, bytes(9, 8, 7)));
        assertArrayEquals(bytes(9, 8, 7), (byte[]) read(varying, bytes(0, 3, 9, 8, 7), byte[].class));
        ColumnInfo varbinary = column(0xC2, 8, 8, 0);
        assertArrayEquals(bytes(9), (byte[]) read(varbinary, write(varbinary, bytes(9)), byte[].class));
    }

    /** LONG VARCHAR (FOR BIT DATA) columns and parameters go as a 2-byte length and the bytes. */
    @Test
    void longVarchar() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE LVC (ID INT, T LONG VARCHAR, B LONG VARCHAR FOR BIT DATA)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO LVC VALUES (?, ?, ?)");
        // A single execution runs first, then a batch of two rows, one all null and one short, so
        // both paths send these columns.
        ps.setInt(1, 1);
        ps.setString(2, "long text");
        ps.setBytes(3, bytes(7, 8, 9));
        assertEquals(1, ps.executeUpdate());
        ps.setInt(1, 2);
        ps.setNull(2, Types.LONGVARCHAR);
        ps.setNull(3, Types.LONGVARBINARY);
        ps.addBatch();
        ps.setInt(1, 3);
        ps.setString(2, "x");
        ps.setBytes(3, bytes(1));
        ps.addBatch();
        // Each batched row reports its own count of 1.
        assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
        ResultSet rs = s.executeQuery("SELECT T, B FROM LVC ORDER BY ID");
        assertTrue(rs.next());
        assertEquals("long text", rs.getString(1));
        assertArrayEquals(bytes(7, 8, 9), rs.getBytes(2));
        // Text that is not a number cannot be read as an int.
        assertThrows(SQLException.class, () -> rs.getInt(1));
        assertTrue(rs.next());
        assertNull(rs.getString(1));
        assertNull(rs.getBytes(2));
        rs.close();
        // A concatenation of two VARCHAR(32672) casts still reads back as the plain value "ab".
        ResultSet concatenation = s.executeQuery("VALUES CAST('a' AS VARCHAR(32672)) || CAST('b' AS VARCHAR(32672))");
        assertTrue(concatenation.next());
        assertEquals("ab", concatenation.getString(1));
        concatenation.close();
    }

    /** A reply SQLCARD (L7 layout) with this SQLCODE and SQLSTATE and no message tokens. */
    static byte[] sqlcard(int sqlCode, String sqlState) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // 65 is the whole object: this 4-byte header, 1 byte, the 4-byte SQLCODE, the 5-character
        // SQLSTATE, 50 zero bytes and the closing 0xFF, 4 + 1 + 4 + 5 + 50 + 1 = 65.
        d.writeShort(65);
        d.writeShort(0x2408);
        d.writeByte(0);
        d.writeInt(sqlCode);
        // The state must be exactly five ASCII characters, or the object no longer matches the
        // length of 65 written above.
        d.write(sqlState.getBytes(StandardCharsets.US_ASCII));
        d.write(new byte[8 + 1 + 24 + 11 + 6]);
        d.writeByte(0xFF);
        return bytes.toByteArray();
    }

    @Test
    void sqlcaWarningsAndErrors() throws Exception {
        // The request is built over replayed reply bytes and only processes them; a positive
        // SQLCODE becomes a warning on the connection, not an exception.
        DrdaSectionRequest reply = new DrdaSectionRequest(impl, session, session.replay(sqlcard(20000, "01ABC")), impl.outputBuffer);
        reply.processReplies(impl.readOptions);
        SQLWarning warning = c.getWarnings();
        assertEquals("01ABC", warning.getSQLState());
        assertEquals(20000, warning.getErrorCode());
        c.clearWarnings();
        assertNull(c.getWarnings());
        // A negative SQLCODE is thrown, with the SQLCODE and SQLSTATE carried over as the error
        // code and state.
        DrdaSectionRequest error = new DrdaSectionRequest(impl, session, session.replay(sqlcard(-204, "42704")), impl.outputBuffer);
        SQLException e = assertThrows(SQLException.class, () -> error.processReplies(impl.readOptions));
        assertEquals("42704", e.getSQLState());
        assertEquals(-204, e.getErrorCode());
    }
}
