/*
 * Tests statement execution end to end through DriverManager against an in-process Derby server,
 * sharing one connection c across all tests. Each test creates its own table. The tests cover
 * update counts from direct SQL, cursors over many rows, parameters and results for each column
 * type, result metadata before and after execution, SQLCA errors and warnings, and the message for
 * an out-of-range parameter. The connection stays in auto-commit throughout, which
 * queriesReadEveryBlock relies on when it counts commits.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;

/** The DB2 statement jobs through DriverManager against Derby's Network Server, started in-process. */
class DB2StatementTest {

    static DerbyServer derby;
    static Connection c;

    @BeforeAll
    static void start() throws Exception {
        derby = new DerbyServer(0);
        c = DriverManager.getConnection(DB2ConnectionTest.url(derby.port, DerbyServer.DATABASE), DerbyServer.USER, DerbyServer.PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        c.close();
        derby.close();
    }

    @Test
    void directSqlGivesUpdateCounts() throws SQLException {
        Statement s = c.createStatement();
        // DDL reports an update count of 0.
        assertEquals(0, s.executeUpdate("CREATE TABLE DIRECT (I INT, S VARCHAR(10))"));
        assertEquals(1, s.executeUpdate("INSERT INTO DIRECT VALUES (1, 'a')"));
        assertEquals(1, s.executeUpdate("INSERT INTO DIRECT VALUES (2, 'b')"));
        // The UPDATE has no WHERE clause, so it touches both rows.
        assertEquals(2, s.executeUpdate("UPDATE DIRECT SET S = 'c'"));
        // SET SCHEMA yields no result set, so execute returns false, and its update count is 0.
        assertFalse(s.execute("SET SCHEMA DB2USER"));
        assertEquals(0, s.getUpdateCount());
        assertEquals(2, s.executeUpdate("DELETE FROM DIRECT"));
    }

    /**
     * 250 rows of 400 bytes need several query blocks (CNTQRY), read on while another statement
     * runs; a cursor closed early commits.
     */
    @Test
    void queriesReadEveryBlock() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE BLOCKS (I INT, S VARCHAR(400))");
        PreparedStatement insert = c.prepareStatement("INSERT INTO BLOCKS VALUES (?, ?)");
        // Each of the 250 rows carries 400 zero-padded digits, about 100 KB of text in all,
        // inserted one execution at a time.
        for (int i = 1; i <= 250; i++) {
            insert.setInt(1, i);
            insert.setString(2, String.format("%0400d", i));
            insert.executeUpdate();
        }
        ResultSet rs = s.executeQuery("SELECT I, S FROM BLOCKS ORDER BY I");
        Statement other = c.createStatement();
        int rows = 0;
        while (rs.next()) {
            rows++;
            assertEquals(rows, rs.getInt(1));
            assertEquals(String.format("%0400d", rows), rs.getString(2));
            // Every 100 rows, another statement on the same connection runs an update while this
            // cursor is open, and the rows must still arrive in order up to 250.
            if (rows % 100 == 0) {
                assertEquals(1, other.executeUpdate("UPDATE BLOCKS SET S = S WHERE I = 1"));
            }
        }
        assertEquals(250, rows);
        rs.close();
        // maxRows 7 caps the rows at 7 even though the fetch size asks for 50, and the result set
        // reports the fetch size it was given.
        s.setMaxRows(7);
        s.setFetchSize(50);
        rs = s.executeQuery("SELECT I FROM BLOCKS");
        assertEquals(50, rs.getFetchSize());
        for (rows = 0; rs.next(); rows++) {
        }
        assertEquals(7, rows);
        rs.close();
        DB2ImplConnection impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
        // The cursor is closed after one of 250 rows; in auto-commit that close raises commitCount
        // by exactly 1 and leaves status COMMITTED.
        int commits = impl.commitCount;
        rs = s.executeQuery("SELECT I FROM BLOCKS");
        assertTrue(rs.next());
        rs.close();
        assertEquals(commits + 1, impl.commitCount);
        assertEquals(DB2ImplConnection.COMMITTED, impl.status);
    }

    @Test
    void preparedParametersOfEveryType() throws SQLException {
        c.createStatement().execute("CREATE TABLE TYPES (SM SMALLINT, I INT, BI BIGINT, R REAL, D DOUBLE, DE DECIMAL(10,2),"
                + " C CHAR(5), VC VARCHAR(20), CB CHAR(4) FOR BIT DATA, VCB VARCHAR(8) FOR BIT DATA, DT DATE, TM TIME, TS TIMESTAMP)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setShort(1, (short) -7);
        ps.setInt(2, 123456);
        ps.setLong(3, 1234567890123L);
        ps.setFloat(4, 1.5f);
        ps.setDouble(5, 2.25);
        ps.setBigDecimal(6, new BigDecimal("-12.34"));
        ps.setString(7, "äb");
        ps.setString(8, "héllo wörld");
        ps.setBytes(9, new byte[] { 1, 2, 3, 4 });
        ps.setBytes(10, new byte[] { 9, 8, 7 });
        ps.setDate(11, Date.valueOf("2024-02-29"));
        ps.setTime(12, Time.valueOf("13:14:15"));
        ps.setTimestamp(13, Timestamp.valueOf("2024-02-29 13:14:15.123456"));
        assertEquals(1, ps.executeUpdate());
        // Types.NULL for every parameter inserts an all-null row, found later by I IS NULL.
        for (int i = 1; i <= 13; i++) {
            ps.setNull(i, Types.NULL);
        }
        assertEquals(1, ps.executeUpdate());

        PreparedStatement q = c.prepareStatement("SELECT * FROM TYPES WHERE I = ?");
        q.setInt(1, 123456);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        // Values are read across types: SMALLINT as a String, REAL 1.5 as a BigDecimal, DOUBLE
        // 2.25 as an int giving 2, and DECIMAL -12.34 as a double.
        assertEquals("-7", rs.getString(1));
        assertEquals(123456L, rs.getLong(2));
        assertEquals(1234567890123L, rs.getObject(3));
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal(4));
        assertEquals(2, rs.getInt(5));
        assertEquals(-12.34, rs.getDouble(6));
        // CHAR(5) pads to five characters, not five bytes: "äb" is three bytes in UTF-8 yet comes
        // back with three spaces.
        assertEquals("äb   ", rs.getString(7));
        assertEquals("héllo wörld", rs.getString(8));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, rs.getBytes(9));
        assertArrayEquals(new byte[] { 9, 8, 7 }, rs.getBytes(10));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
        assertEquals(Time.valueOf("13:14:15"), rs.getTime(12));
        assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(13));
        // getString on a TIMESTAMP gives the text form with dashes and dots, not the form
        // Timestamp.toString uses.
        assertEquals("2024-02-29-13.14.15.123456", rs.getString(13));
        assertFalse(rs.next());
        rs = c.createStatement().executeQuery("SELECT * FROM TYPES WHERE I IS NULL");
        assertTrue(rs.next());
        // Every column of the null row reads as null and sets wasNull.
        for (int i = 1; i <= 13; i++) {
            assertNull(rs.getObject(i));
            assertTrue(rs.wasNull());
        }
    }

    @Test
    void metadataComesFromTheDescribe() throws SQLException {
        c.createStatement().execute("CREATE TABLE META (ID INT NOT NULL, NAME VARCHAR(30), PRICE DECIMAL(9,3), BITS CHAR(3) FOR BIT DATA)");
        PreparedStatement ps = c.prepareStatement("SELECT ID, NAME AS LABEL, PRICE, BITS FROM META");
        // The same checks hold for metadata from the prepare, before any execution, and from the
        // executed result set.
        ResultSetMetaData before = ps.getMetaData();
        ResultSetMetaData after = ps.executeQuery().getMetaData();
        for (ResultSetMetaData md : new ResultSetMetaData[] { before, after }) {
            assertEquals(4, md.getColumnCount());
            assertEquals("ID", md.getColumnName(1));
            // The label given with AS is what getColumnName reports.
            assertEquals("LABEL", md.getColumnName(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            // The NOT NULL column shows as columnNoNulls, and NAME as nullable.
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(30, md.getPrecision(2));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            assertEquals("DECIMAL", md.getColumnTypeName(3));
            assertEquals(9, md.getPrecision(3));
            assertEquals(3, md.getScale(3));
            // CHAR FOR BIT DATA reports as BINARY.
            assertEquals(Types.BINARY, md.getColumnType(4));
        }
        // A DELETE has no result columns, so getMetaData returns null.
        assertNull(c.prepareStatement("DELETE FROM META").getMetaData());
    }

    /** Errors and warnings come from the SQLCA; a harmless error leaves the connection usable. */
    @Test
    void errorsAndWarnings() throws SQLException {
        Statement s = c.createStatement();
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NOSUCH"));
        assertEquals("42X05", e.getSQLState());
        // The error code is the negative SQLCODE.
        assertTrue(e.getErrorCode() < 0);
        e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT NOSUCH FROM SYSIBM.SYSDUMMY1"));
        assertEquals("42X04", e.getSQLState());
        s.execute("CREATE TABLE WARN (I INT)");
        s.execute("INSERT INTO WARN VALUES (NULL)");
        // SUM over a table holding only a NULL gives the statement a warning with SQLState 01003.
        ResultSet rs = s.executeQuery("SELECT SUM(I) FROM WARN");
        assertTrue(rs.next());
        SQLWarning w = s.getWarnings();
        assertEquals("01003", w.getSQLState());
        s.clearWarnings();
        assertNull(s.getWarnings());
        // After two failed queries, the same statement still runs a query and returns its row.
        rs = s.executeQuery("VALUES 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }

    /** A value out of its parameter's range is refused with a text of its own. */
    @Test
    void outOfRangeValueHasItsText() throws SQLException {
        PreparedStatement ps = c.prepareStatement("VALUES CAST(? AS INT)");
        // Long.MAX_VALUE does not fit an INT parameter, and the message is compared word for word.
        ps.setLong(1, Long.MAX_VALUE);
        SQLException e = assertThrows(SQLException.class, ps::executeQuery);
        assertEquals("[DB2] A numeric value is out of range for its type.", e.getMessage());
    }
}
