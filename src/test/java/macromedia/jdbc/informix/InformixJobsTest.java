/*
 * Runs the Informix driver end to end through DriverManager: one InformixServer is started before
 * all tests and closed after them, and every test opens its own connections to it. Each test
 * creates tables under its own names and checks results through standard JDBC calls. Together the
 * tests cover failed logins, direct statements, column type mapping over a long result, reused
 * prepared statements, setObject and getObject round trips, autocommit against manual transactions
 * as a second connection sees them, and how server errors map to SQLState and error codes.
 */
package macromedia.jdbc.informix;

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
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import informix.InformixServer;

/** The Informix driver's jobs through DriverManager against the SQLI stand-in. */
class InformixJobsTest {

    /**
     * Shared by every test. It is built with port 0, and connect reads the real port back through
     * getPort.
     */
    private static InformixServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new InformixServer(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Puts every setting in the URL as semicolon-separated properties, with no Properties object.
     * The database and password are parameters so that a test can ask for a bad password or an
     * unknown database.
     */
    private static Connection connect(String database, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:macromedia:informix://localhost:" + server.getPort()
                + ";InformixServer=ol_test;DatabaseName=" + database + ";user=informix;password=" + password);
    }

    private static Connection connect() throws SQLException {
        return connect("stores", "informix");
    }

    @Test
    void connectAndClose() throws SQLException {
        Connection c = connect();
        assertFalse(c.isClosed());
        c.close();
        assertTrue(c.isClosed());
        // A wrong password fails the connect itself with SQLState 28000, which is the standard
        // class for invalid authorization. An unknown database fails it with vendor code -329.
        assertEquals("28000", assertThrows(SQLException.class, () -> connect("stores", "wrong")).getSQLState());
        assertEquals(-329, assertThrows(SQLException.class, () -> connect("nosuchdb", "informix")).getErrorCode());
    }

    @Test
    void directExecuteAndDatabaseStatement() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // DDL reports 0. The insert-select below reads the single row id 1 and adds 2, then
            // the union all adds 5, so the count is 2.
            assertEquals(0, s.executeUpdate("create table direct (id integer)"));
            assertEquals(1, s.executeUpdate("insert into direct values (1)"));
            assertEquals(2, s.executeUpdate("insert into direct select id + 1 from direct union all select 5"));
            c.setAutoCommit(false);
            // execute returns false because DATABASE yields no result set, only a count.
            assertFalse(s.execute("DATABASE stores"));
            // the reopened database is in a transaction again (cursorOpened), so commit has one to end
            c.commit();
            // Restores autocommit before the connection is closed by try-with-resources.
            c.setAutoCommit(true);
        }
    }

    @Test
    void everyTypeOverSeveralFetches() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // lv holds 300 characters and pad 200, so each row is over 500 bytes and the 101 rows
            // come to over 50 kilobytes, all read through one result set.
            s.execute("create table types (c char(5), si smallint, i integer, f double precision, r real,"
                    + " d decimal(12,3), dt date, dtm timestamp(5), tm time, b bigint, v varchar(20),"
                    + " lv varchar(1000), bin varbinary(10), bo boolean, pad char(200))");
            // system_range gives x from 1 to 100. For x = 100 the row holds 25.0, -100.125,
            // -1000000000000, 'v100' and true (100 % 2 = 0), which are the values the first
            // fetched row is checked against.
            s.execute("insert into types select 'ab', x, x * 1000, x / 4.0, 0.5, -x - 0.125, date '2024-02-29',"
                    + " timestamp '1999-12-31 23:59:58.12345', time '10:11:12', -x * 10000000000, 'v' || x,"
                    + " repeat('L', 300), x'0102ff', x % 2 = 0, 'p' from system_range(1, 100)");
            // Only i is given, so every other column is NULL. With i = 0 this row sorts last under
            // "order by i desc".
            s.execute("insert into types (i) values (0)");
            ResultSet rs = s.executeQuery("select * from types order by i desc");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(15, md.getColumnCount());
            // Upper-cased so that either case in the reply passes.
            assertEquals("SI", md.getColumnName(2).toUpperCase());
            // One expected JDBC type per column, in order. varchar(20) stays VARCHAR while
            // varchar(1000) is reported as LONGVARCHAR, and both char columns are CHAR.
            int[] types = {Types.CHAR, Types.SMALLINT, Types.INTEGER, Types.DOUBLE, Types.REAL, Types.DECIMAL,
                Types.DATE, Types.TIMESTAMP, Types.TIME, Types.BIGINT, Types.VARCHAR, Types.LONGVARCHAR,
                Types.VARBINARY, Types.BOOLEAN, Types.CHAR};
            for (int i = 0; i < types.length; i++) {
                assertEquals(types[i], md.getColumnType(i + 1), md.getColumnName(i + 1));
            }
            assertTrue(rs.next());
            // char(5) comes back blank-padded, so 'ab' reads as "ab" followed by three spaces.
            assertEquals("ab   ", rs.getString(1));
            assertEquals(100, rs.getShort(2));
            assertEquals(100000, rs.getInt(3));
            assertEquals(25.0, rs.getDouble(4));
            assertEquals(0.5f, rs.getFloat(5));
            // assertEquals uses BigDecimal.equals, which also compares scale, so decimal(12,3)
            // must come back with scale 3.
            assertEquals(new BigDecimal("-100.125"), rs.getBigDecimal(6));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
            assertEquals(Timestamp.valueOf("1999-12-31 23:59:58.12345"), rs.getTimestamp(8));
            assertEquals(Time.valueOf("10:11:12"), rs.getTime(9));
            assertEquals(-1000000000000L, rs.getLong(10));
            assertEquals("v100", rs.getString(11));
            assertEquals(300, rs.getString(12).length());
            assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, rs.getBytes(13));
            assertTrue(rs.getBoolean(14));
            // Starts at 1 because the first row was already read above.
            int rows = 1;
            while (rs.next()) {
                rows++;
                if (rs.getInt(3) == 0) {
                    for (int i = 1; i <= 15; i++) {
                        // getObject must give Integer 0 for i and null for the other 14 columns.
                        // The column name is the failure message.
                        assertEquals(i == 3 ? Integer.valueOf(0) : null, rs.getObject(i), md.getColumnName(i));
                    }
                }
            }
            // 100 generated rows plus the row inserted with i = 0.
            assertEquals(101, rows);
        }
    }

    @Test
    void preparedParametersRunTwice() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("create table params (id integer, name varchar(20), amount decimal(10,2), paid date)");
            try (PreparedStatement ps = c.prepareStatement("insert into params values (?, ?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setString(2, "one");
                ps.setBigDecimal(3, new BigDecimal("-12.50"));
                ps.setDate(4, Date.valueOf("2001-01-01"));
                assertEquals(1, ps.executeUpdate());
                // The second execution rebinds all four parameters. A NULL varchar, a decimal
                // below one and a date before 1900 each take a different path than the first row.
                ps.setInt(1, 2);
                ps.setNull(2, Types.VARCHAR);
                ps.setBigDecimal(3, new BigDecimal("0.05"));
                // This is one day before 1900-01-01, which the row-rules test decodes from day
                // number 1.
                ps.setDate(4, Date.valueOf("1899-12-31"));
                assertEquals(1, ps.executeUpdate());
            }
            try (PreparedStatement ps = c.prepareStatement("select name, amount, paid from params where id = ?")) {
                ps.setInt(1, 1);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("one", rs.getString(1));
                // Equality includes scale, so decimal(10,2) must return -12.50, not -12.5.
                assertEquals(new BigDecimal("-12.50"), rs.getBigDecimal(2));
                assertFalse(rs.next());
                // Re-executes the same prepared statement with only the id changed, after the
                // first result was read to its end.
                ps.setInt(1, 2);
                rs = ps.executeQuery();
                assertTrue(rs.next());
                assertNull(rs.getString(1));
                assertEquals(new BigDecimal("0.05"), rs.getBigDecimal(2));
                assertEquals(Date.valueOf("1899-12-31"), rs.getDate(3));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyParameterTypeRoundTrips() throws SQLException {
        // Listed in column order of the binds table. setObject takes the SQL type from each Java
        // class, and getObject is then asked for the same class back.
        Object[] values = {(short) -7, -5_000_000_000L, 2.5d, -0.25f, new BigDecimal("-123456789.0125"),
            new BigDecimal("0.001"), Time.valueOf("23:01:02"), Timestamp.valueOf("2038-01-19 03:14:07.5"),
            new byte[] {0, -1, 7}, Boolean.FALSE, Boolean.TRUE};
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("create table binds (si smallint, b bigint, f double precision, r real, d decimal(20,4),"
                    + " d2 decimal(5,3), t time, ts timestamp(5), bin varbinary(5), bo boolean, bo2 boolean)");
            // Eleven placeholders, one per element of values.
            try (PreparedStatement ps = c.prepareStatement("insert into binds values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            }
            ResultSet rs = s.executeQuery("select * from binds");
            assertTrue(rs.next());
            for (int i = 0; i < values.length; i++) {
                Object v = rs.getObject(i + 1, values[i].getClass());
                if (v instanceof byte[]) {
                    assertArrayEquals((byte[]) values[i], (byte[]) v);
                } else {
                    // compareTo ignores BigDecimal scale, so 0.001 and 0.0010 would both pass.
                    // byte[] is not Comparable, which is why arrays take the branch above.
                    assertEquals(0, ((Comparable<Object>) values[i]).compareTo(v), String.valueOf(v));
                }
            }
        }
    }

    @Test
    void transactions() throws SQLException {
        // other sees only committed rows, so count(other) shows what c has committed.
        try (Connection c = connect(); Connection other = connect(); Statement s = c.createStatement()) {
            s.execute("create table tx (id integer)");
            // autocommit: the server opens a transaction (token 99) that the driver commits at once
            s.executeUpdate("insert into tx values (1)");
            assertEquals(1, count(other));
            // From here c commits by hand: row 2 is rolled back and row 3 committed, so other
            // counts rows 1 and 3.
            c.setAutoCommit(false);
            s.executeUpdate("insert into tx values (2)");
            c.rollback();
            s.executeUpdate("insert into tx values (3)");
            c.commit();
            assertEquals(2, count(other));
            // Restores autocommit before close.
            c.setAutoCommit(true);
        }
    }

    /**
     * The boolean from next() is not checked because count(*) without GROUP BY always yields
     * exactly one row.
     */
    private static int count(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from tx")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void serverErrors() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from missing"));
            // A missing table maps to SQLState 42S02 with vendor code -206.
            assertEquals("42S02", e.getSQLState());
            assertEquals(-206, e.getErrorCode());
            s.execute("create table uniq (id integer primary key)");
            s.execute("insert into uniq values (1)");
            // A second insert of the same primary key gives SQLState 23000, the
            // integrity-constraint class.
            assertEquals("23000", assertThrows(SQLException.class, () -> s.execute("insert into uniq values (1)")).getSQLState());
            // the session goes on after errors; an empty result ends with code 100, no error
            ResultSet rs = s.executeQuery("select id from uniq where id = 2");
            assertFalse(rs.next());
        }
    }
}
