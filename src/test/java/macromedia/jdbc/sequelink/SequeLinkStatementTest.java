/*
 * Checks the driver's statement paths against an in-process SequeLinkServer on port 0: direct and
 * prepared SQL, several results from one execute, and block fetch with prefetch and maxRows. It
 * also covers parameter binding with streams and batches, statement description, timeout and
 * cancel, catalog calls and column and parameter type mapping. Most tests connect through connect
 * with user and password "sl" and name their own data source. Some add URL options or start extra
 * servers. ROW defines one column per basic SQL type and is shared by fetch and parameters.
 */
package macromedia.jdbc.sequelink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sequelink.SequeLinkServer;

class SequeLinkStatementTest {

    static SequeLinkServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new SequeLinkServer(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static Connection connect(String dataSource) throws SQLException {
        return DriverManager.getConnection(SequeLinkDriverTest.url(server, dataSource), "sl", "sl");
    }

    /**
     * 14 columns, one for each column class the fetch and parameter tests check by position.
     */
    static final String ROW = "CREATE TABLE R(I INT, S SMALLINT, B BIGINT, F REAL, D DOUBLE, N NUMERIC(9,2), C CHAR(3), "
            + "V VARCHAR(20), X BINARY(2), Y VARBINARY(8), T BOOLEAN, DA DATE, TI TIME, TS TIMESTAMP)";

    @Test
    void directAndPreparedSql() throws Exception {
        try (Connection c = connect("direct"); Statement s = c.createStatement()) {
            assertFalse(s.execute("CREATE TABLE P(ID INT, NAME VARCHAR(10))"));
            // A multi-row VALUES list reports one count for both rows.
            assertEquals(2, s.executeUpdate("INSERT INTO P VALUES (1, 'one'), (2, 'two')"));
            assertTrue(s.execute("SELECT NAME FROM P WHERE ID = 2"));
            try (ResultSet rs = s.getResultSet()) {
                assertTrue(rs.next());
                assertEquals("two", rs.getString(1));
                assertFalse(rs.next());
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT NAME FROM P WHERE ID = ?")) {
                // The same prepared statement runs twice with a new bound value, and the column is
                // read by label.
                for (int id = 1; id <= 2; id++) {
                    ps.setInt(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals(id == 1 ? "one" : "two", rs.getString("NAME"));
                    }
                }
            }
        }
    }

    /** A result set, a count, then another result set with other columns. */
    @Test
    void severalResults() throws Exception {
        try (Connection c = connect("results"); Statement s = c.createStatement()) {
            // Two statements in one string: the table is created and filled in a single execute.
            s.execute("CREATE TABLE M(ID INT, NAME VARCHAR(10)); INSERT INTO M VALUES (1, 'a'), (2, 'b')");
            // execute returns true because the first of the three results is a result set.
            assertTrue(s.execute("SELECT ID FROM M ORDER BY ID; UPDATE M SET NAME = 'c'; SELECT NAME, ID FROM M WHERE ID = 2"));
            ResultSet first = s.getResultSet();
            assertTrue(first.next());
            assertEquals(1, first.getInt(1));
            // Moving on closes the open result set, and false means the next result is the count
            // of the UPDATE, 2 rows.
            assertFalse(s.getMoreResults());
            assertTrue(first.isClosed());
            assertEquals(2, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            // The last SELECT reverses the column order, so NAME is column 1 and ID column 2.
            try (ResultSet rs = s.getResultSet()) {
                assertTrue(rs.next());
                assertEquals("c", rs.getString(1));
                assertEquals(2, rs.getInt(2));
            }
            assertFalse(s.getMoreResults());
            // false together with a count of -1 marks the end of the results.
            assertEquals(-1, s.getUpdateCount());
        }
    }

    /** 250 rows of every column class in blocks, prefetched, then cut by maxRows; long columns row by row. */
    @Test
    void fetch() throws Exception {
        // AllowPrefetch=1 in the URL turns on prefetch for this connection.
        try (Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(server, "fetch") + ";AllowPrefetch=1", "sl", "sl");
                Statement s = c.createStatement()) {
            s.execute(ROW);
            // SYSTEM_RANGE yields X = 1..250. For row 250 this gives -250, 2,500,000,000,000, 125,
            // 62.5 and 2.50, and MOD(250, 2) = 0 gives true.
            s.execute("INSERT INTO R SELECT X, -X, X * 10000000000, X / 2.0, X / 4.0, X / 100.0, 'c', 'v' || X, X'0102', X'0A0B0C', "
                    + "MOD(X, 2) = 0, DATE '2024-01-31', TIME '12:34:56', TIMESTAMP '2024-01-31 12:34:56.5' FROM SYSTEM_RANGE(1, 250)");
            // Row 251 sets only I, so every other column in the last row is NULL.
            s.execute("INSERT INTO R(I) VALUES (251)");
            int rows = 0;
            try (ResultSet rs = s.executeQuery("SELECT * FROM R ORDER BY I")) {
                while (rs.next()) {
                    rows++;
                    if (rows == 250) {
                        assertEquals(-250, rs.getInt(2));
                        assertEquals(2500000000000L, rs.getLong(3));
                        assertEquals(125f, rs.getFloat(4));
                        assertEquals(62.5, rs.getDouble(5));
                        assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(6));
                        // CHAR(3) pads 'c' with two spaces.
                        assertEquals("c  ", rs.getString(7));
                        assertEquals("v250", rs.getString(8));
                        assertArrayEquals(new byte[] {1, 2}, rs.getBytes(9));
                        assertArrayEquals(new byte[] {10, 11, 12}, rs.getBytes(10));
                        assertTrue(rs.getBoolean(11));
                        assertEquals(Date.valueOf("2024-01-31"), rs.getDate(12));
                        assertEquals(Time.valueOf("12:34:56"), rs.getTime(13));
                        assertEquals(Timestamp.valueOf("2024-01-31 12:34:56.5"), rs.getTimestamp(14));
                    }
                }
                // After next() has returned false, the test still expects column 8 to give row
                // 251's NULL, with wasNull true.
                assertNull(rs.getObject(8));
                assertTrue(rs.wasNull());
            }
            assertEquals(251, rows);
            // maxRows caps the 251 rows at 120, and the loop checks that they arrive in order
            // 1..120.
            s.setMaxRows(120);
            try (ResultSet rs = s.executeQuery("SELECT I FROM R ORDER BY I")) {
                for (rows = 0; rs.next(); rows++) {
                    assertEquals(rows + 1, rs.getInt(1));
                }
            }
            assertEquals(120, rows);
            // VARCHAR and VARBINARY without a length are the long columns, fetched row by row.
            s.execute("CREATE TABLE L(ID INT, T VARCHAR, B VARBINARY)");
            // Row 1 holds 10,000 characters, row 2 NULLs, and row 3 an empty string and empty
            // bytes, which must stay distinct from NULL.
            s.execute("INSERT INTO L VALUES (1, REPEAT('x', 10000), X'00FF'), (2, NULL, NULL), (3, '', X'')");
            // Columns are selected in order B, T, ID and read in the other order.
            try (ResultSet rs = s.executeQuery("SELECT B, T, ID FROM L ORDER BY ID")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(3));
                assertEquals(10000, rs.getString(2).length());
                // X'00FF' reads back as signed bytes {0, -1}.
                assertArrayEquals(new byte[] {0, -1}, rs.getBytes(1));
                assertTrue(rs.next());
                assertNull(rs.getString(2));
                assertTrue(rs.next());
                assertEquals("", rs.getString(2));
                assertFalse(rs.next());
            }
        }
    }

    /** Every parameter class in, long values streamed before the execute, and a call's INOUT and OUT values back. */
    @Test
    void parameters() throws Exception {
        try (Connection c = connect("params"); Statement s = c.createStatement()) {
            s.execute(ROW);
            // The two long columns make 16 columns, matching the 16 placeholders below.
            s.execute("ALTER TABLE R ADD COLUMN LC VARCHAR");
            s.execute("ALTER TABLE R ADD COLUMN LB VARBINARY");
            // 5000 non-ASCII characters, so the encoded value is longer than the character count.
            String text = "é".repeat(5000);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO R VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, 7);
                ps.setShort(2, (short) 8);
                // 2 to the 40th power, 1099511627776 in the expected string below.
                ps.setLong(3, 1L << 40);
                ps.setFloat(4, 1.5f);
                ps.setDouble(5, 2.25);
                ps.setBigDecimal(6, new BigDecimal("3.14"));
                ps.setString(7, "abc");
                ps.setNull(8, Types.VARCHAR);
                ps.setBytes(9, new byte[] {1, 2});
                ps.setBytes(10, new byte[] {3});
                ps.setBoolean(11, true);
                ps.setDate(12, Date.valueOf("2001-02-03"));
                ps.setTime(13, Time.valueOf("04:05:06"));
                ps.setTimestamp(14, Timestamp.valueOf("2001-02-03 04:05:06.7"));
                // Both values are given as streams, which the driver reads before the execute.
                ps.setCharacterStream(15, new StringReader(text));
                ps.setBinaryStream(16, new ByteArrayInputStream(new byte[9000]));
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT I, S, B, F, D, N, C, V, X, Y, T, DA, TI, TS, LC, LENGTH(LB) FROM R")) {
                assertTrue(rs.next());
                // String.join writes the NULL of column 8 as "null". "abc" fills CHAR(3) exactly,
                // so it has no padding.
                assertEquals("7 8 1099511627776 1.5 2.25 3.14 abc null [1, 2] [3] true 2001-02-03 04:05:06 2001-02-03 04:05:06.7",
                        String.join(" ", rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                                rs.getString(6), rs.getString(7), rs.getString(8), java.util.Arrays.toString(rs.getBytes(9)),
                                java.util.Arrays.toString(rs.getBytes(10)), rs.getString(11), rs.getString(12), rs.getString(13),
                                rs.getString(14)));
                assertEquals(text, rs.getString(15));
                // LENGTH of the 9000 zero bytes streamed in.
                assertEquals(9000, rs.getInt(16));
            }
            // Parameter 1 is INOUT (17 in), parameter 2 IN and parameter 3 OUT. For 17 and 5 the
            // asserts expect 3 back in parameter 1 and 2 in parameter 3.
            try (CallableStatement cs = c.prepareCall("{call SL_DIVIDE(?, ?, ?)}")) {
                cs.setInt(1, 17);
                cs.registerOutParameter(1, Types.INTEGER);
                cs.setInt(2, 5);
                cs.registerOutParameter(3, Types.INTEGER);
                // false because the call returns no result set.
                assertFalse(cs.execute());
                assertEquals(3, cs.getInt(1));
                assertEquals(2, cs.getInt(3));
            }
        }
    }

    /** Parameter sets in one request, a long value per set; a failing set stops the batch with the counts before it. */
    @Test
    void parameterBatch() throws Exception {
        try (Connection c = connect("pbatch"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE B(ID INT PRIMARY KEY, T VARCHAR)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO B VALUES (?, ?)")) {
                // Three sets with streamed values of 3000, 6000 and 9000 characters, each
                // reporting one row.
                for (int id = 1; id <= 3; id++) {
                    ps.setInt(1, id);
                    ps.setCharacterStream(2, new StringReader("t".repeat(id * 3000)));
                    ps.addBatch();
                }
                assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
                // ID 1 already exists, so the second set fails on the primary key. The batch stops
                // there, set 5 never runs, and the exception carries only the count of set 4.
                for (int id : new int[] {4, 1, 5}) {
                    ps.setInt(1, id);
                    ps.setCharacterStream(2, new StringReader("u"));
                    ps.addBatch();
                }
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                assertArrayEquals(new int[] {1}, e.getUpdateCounts());
            }
            try (ResultSet rs = s.executeQuery("SELECT SUM(LENGTH(T)) FROM B")) {
                assertTrue(rs.next());
                // 3000 + 6000 + 9000 plus the single "u" of row 4 gives 18001, so row 5 was never
                // stored.
                assertEquals(18001, rs.getInt(1));
            }
        }
    }

    /** A prepared statement run again, and a batch's later set, with values of other types store them as given. */
    @Test
    void parameterTypesChange() throws Exception {
        try (Connection c = connect("retype"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE RT(N NUMERIC(9, 2), V VARCHAR)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO RT VALUES (?, ?)")) {
                // The first run binds an int and a String, the second a BigDecimal and a stream,
                // and within the batch the first column changes from int to BigDecimal.
                ps.setInt(1, 5);
                ps.setString(2, "a");
                ps.executeUpdate();
                ps.setBigDecimal(1, new BigDecimal("10.25"));
                ps.setCharacterStream(2, new StringReader("b"));
                ps.executeUpdate();
                ps.setInt(1, 1);
                ps.setString(2, "c");
                ps.addBatch();
                ps.setBigDecimal(1, new BigDecimal("10.75"));
                ps.setString(2, "d");
                ps.addBatch();
                assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            }
            try (ResultSet rs = s.executeQuery("SELECT GROUP_CONCAT(N || V ORDER BY N) FROM RT")) {
                assertTrue(rs.next());
                // NUMERIC(9, 2) stores 5 as 5.00 and 1 as 1.00, and ORDER BY N puts 1.00 first.
                assertEquals("1.00c,5.00a,10.25b,10.75d", rs.getString(1));
            }
        }
    }

    @Test
    void describe() throws Exception {
        try (Connection c = connect("describe"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE D(ID INT NOT NULL, AMOUNT DECIMAL(8, 3), NAME VARCHAR(30))");
            try (PreparedStatement ps = c.prepareStatement("SELECT ID, AMOUNT AS A, NAME FROM D WHERE NAME = ? AND AMOUNT > ?")) {
                // Metadata comes from the prepared statement before any execute.
                ResultSetMetaData md = ps.getMetaData();
                assertEquals(3, md.getColumnCount());
                // The alias is reported as the column name.
                assertEquals("A", md.getColumnName(2));
                assertEquals(Types.DECIMAL, md.getColumnType(2));
                assertEquals(8, md.getPrecision(2));
                assertEquals(3, md.getScale(2));
                assertEquals(Types.VARCHAR, md.getColumnType(3));
                ParameterMetaData pm = ps.getParameterMetaData();
                assertEquals(2, pm.getParameterCount());
                // Parameter 1 is compared with NAME, so it takes VARCHAR(30). Parameter 2 takes
                // AMOUNT's DECIMAL(8, 3).
                assertEquals(Types.VARCHAR, pm.getParameterType(1));
                assertEquals(30, pm.getPrecision(1));
                assertEquals(Types.DECIMAL, pm.getParameterType(2));
                assertEquals(3, pm.getScale(2));
                assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(2));
            }
        }
    }

    /**
     * A cross join of 100,000 by 100,000 rows, long enough to outlast the timeout and the cancels.
     */
    static final String SLOW = "SELECT SUM(A.X * B.X) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B";

    @Test
    void cancelAndTimeout() throws Exception {
        try (Connection c = connect("cancel"); Statement s = c.createStatement()) {
            s.setQueryTimeout(1);
            // A one-second timeout ends the query with SQLState 57014.
            assertEquals("57014", assertThrows(SQLException.class, () -> s.executeQuery(SLOW)).getSQLState());
            // Timeout 0 turns the limit off, so the next failure can only come from cancel.
            s.setQueryTimeout(0);
            AtomicBoolean done = new AtomicBoolean();
            // The task cancels every 200 ms until told to stop, so some cancel lands while the
            // query runs, whenever it starts.
            CompletableFuture<Void> cancel = CompletableFuture.runAsync(() -> {
                try {
                    while (!done.get()) {
                        Thread.sleep(200);
                        s.cancel();
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals("57014", assertThrows(SQLException.class, () -> s.executeQuery(SLOW)).getSQLState());
            done.set(true);
            // Waits for the loop to end and rethrows any failure from it. The SELECT 1 then shows
            // the statement still works after a cancel.
            cancel.get();
            try (ResultSet rs = s.executeQuery("SELECT 1")) {
                assertTrue(rs.next());
            }
        }
    }

    @Test
    void catalog() throws Exception {
        try (Connection c = connect("catalog"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE K(ID INT PRIMARY KEY, NAME VARCHAR(9) NOT NULL)");
            s.execute("CREATE TABLE F(ID INT PRIMARY KEY, K INT REFERENCES K(ID))");
            s.execute("CREATE INDEX FK ON F(K)");
            DatabaseMetaData md = c.getMetaData();
            // Only base tables in PUBLIC are listed, by name: F before K.
            try (ResultSet rs = md.getTables(null, "PUBLIC", "%", new String[] {"BASE TABLE"})) {
                assertTrue(rs.next());
                assertEquals("F", rs.getString("TABLE_NAME"));
                assertTrue(rs.next());
                assertEquals("K", rs.getString(3));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getColumns(null, null, "K", "NAME")) {
                assertTrue(rs.next());
                assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
                assertEquals(9, rs.getInt("COLUMN_SIZE"));
                assertEquals("NO", rs.getString("IS_NULLABLE"));
            }
            try (ResultSet rs = md.getImportedKeys(null, null, "F")) {
                assertTrue(rs.next());
                assertEquals("K", rs.getString("PKTABLE_NAME"));
                assertEquals("K", rs.getString("FKCOLUMN_NAME"));
            }
            // unique = true leaves only F's primary key index on ID. The non-unique index FK on K
            // is not listed.
            try (ResultSet rs = md.getIndexInfo(null, null, "F", true, false)) {
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
                assertFalse(rs.getBoolean("NON_UNIQUE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getPrimaryKeys(null, null, "K")) {
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
            }
            try (ResultSet rs = md.getCatalogs()) {
                assertTrue(rs.next());
                assertEquals("CATALOG", rs.getString(1));
            }
            try (ResultSet rs = md.getTypeInfo()) {
                assertTrue(rs.next());
            }
            // Even with no rows, getUDTs has its 7 JDBC columns.
            try (ResultSet rs = md.getUDTs(null, null, "%", null)) {
                assertEquals(7, rs.getMetaData().getColumnCount());
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Described types the factory puts on a column class of another type keep their own; a long
     * column cut by maxFieldSize is fetched as a normal one, and the cut comes back as a warning.
     */
    @Test
    void columnFactoryByType() throws Exception {
        try (Connection c = connect("columns"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE C(A TINYINT, B SMALLINT, F FLOAT, L VARCHAR)");
            s.execute("INSERT INTO C VALUES (1, 2, 3.5, 'long text')");
            // maxFieldSize 4 cuts the VARCHAR 'long text' to "long" and raises the 01004 warning
            // checked at the end.
            s.setMaxFieldSize(4);
            try (ResultSet rs = s.executeQuery("SELECT * FROM C")) {
                ResultSetMetaData md = rs.getMetaData();
                // The unsized VARCHAR is described as LONGVARCHAR.
                assertArrayEquals(new int[] {Types.TINYINT, Types.SMALLINT, Types.FLOAT, Types.LONGVARCHAR},
                        new int[] {md.getColumnType(1), md.getColumnType(2), md.getColumnType(3), md.getColumnType(4)});
                assertTrue(rs.next());
                // getObject is expected to give Integer 1, Integer 2 and Double 3.5, since
                // assertEquals compares boxed values.
                assertEquals(1, rs.getObject(1));
                assertEquals(2, rs.getObject(2));
                assertEquals(3.5, rs.getObject(3));
                assertEquals("long", rs.getString(4));
            }
            assertEquals("01004", s.getWarnings().getSQLState());
        }
    }

    /**
     * TINYINT, CHAR and BINARY values go on the classes of their wider types, BIGINT as DECIMAL when
     * the data source maps it; a value without a type goes as the type of its Java class.
     */
    @Test
    void parameterFactoryByType() throws Exception {
        // MSSMapLongToDecimal=1 sends BIGINT as DECIMAL, and Long.MAX_VALUE must still come back
        // exactly.
        try (Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(server, "ptypes") + ";MSSMapLongToDecimal=1", "sl", "sl");
                Statement s = c.createStatement()) {
            s.execute("CREATE TABLE Q(A TINYINT, B BIGINT, C CHAR(2), X BINARY(2))");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Q VALUES (?, ?, ?, ?)")) {
                ps.setByte(1, (byte) 5);
                ps.setLong(2, Long.MAX_VALUE);
                // NULLs typed CHAR and BINARY go on the classes of their wider types and must read
                // back as null.
                ps.setNull(3, Types.CHAR);
                ps.setNull(4, Types.BINARY);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT A, B, C, X FROM Q")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
                assertEquals(Long.MAX_VALUE, rs.getLong(2));
                assertNull(rs.getString(3));
                assertNull(rs.getBytes(4));
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM Q WHERE A = ?")) {
                // An Integer bound with no SQL type is sent as the type of its Java class.
                ps.setObject(1, 5);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(5, rs.getInt(1));
                }
            }
        }
    }

    /** Values set without a type go as the types of their Java classes, a NULL of no type as a VARCHAR NULL. */
    @Test
    void parameterTypeFromValue() throws Exception {
        try (Connection c = connect("pobject"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE O(I INT, V VARCHAR(9), E VARCHAR(9), N NUMERIC(9, 2), DA DATE, Z INT)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO O VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setObject(1, 5);
                ps.setObject(2, "five");
                // An empty string is stored as empty, not as NULL.
                ps.setObject(3, "");
                ps.setObject(4, new BigDecimal("10.25"));
                ps.setObject(5, Date.valueOf("2001-02-03"));
                // A null with no type goes as a VARCHAR NULL, and the INT column still stores
                // NULL.
                ps.setObject(6, null);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT * FROM O")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getObject(1));
                assertEquals("five", rs.getString(2));
                assertEquals("", rs.getString(3));
                assertEquals(new BigDecimal("10.25"), rs.getBigDecimal(4));
                assertEquals(Date.valueOf("2001-02-03"), rs.getDate(5));
                assertNull(rs.getObject(6));
            }
        }
    }

    /**
     * Each catalog result has the columns JDBC gives it, those the server does not send NULL: on a
     * 5.2 server getSchemas has only the schema; without catalogs a catalog filter is refused (7474).
     */
    @Test
    void catalogColumnCounts() throws Exception {
        try (Connection c = connect("counts")) {
            c.createStatement().execute("CREATE TABLE T(ID INT PRIMARY KEY)");
            DatabaseMetaData md = c.getMetaData();
            ResultSet[] results = {md.getProcedures(null, null, "%"), md.getProcedureColumns(null, null, "%", "%"),
                md.getTables(null, null, "T", null), md.getSchemas(), md.getSchemas(null, "%"), md.getCatalogs(),
                md.getTableTypes(), md.getColumns(null, null, "T", "%"), md.getColumnPrivileges(null, null, "T", "%"),
                md.getTablePrivileges(null, null, "T"), md.getBestRowIdentifier(null, null, "T", 0, true),
                md.getVersionColumns(null, null, "T"), md.getPrimaryKeys(null, null, "T"), md.getImportedKeys(null, null, "T"),
                md.getExportedKeys(null, null, "T"), md.getCrossReference(null, null, "T", null, null, "T"), md.getTypeInfo(),
                md.getIndexInfo(null, null, "T", false, true), md.getUDTs(null, null, "%", null)};
            // Each count matches the result at the same index, and the message names the index
            // that fails.
            int[] counts = {9, 20, 10, 2, 2, 1, 1, 24, 8, 7, 8, 8, 6, 14, 14, 14, 18, 13, 7};
            for (int i = 0; i < counts.length; i++) {
                assertEquals(counts[i], results[i].getMetaData().getColumnCount(), "call " + i);
                results[i].close();
            }
            try (ResultSet rs = md.getTables(null, null, "T", null)) {
                assertTrue(rs.next());
                assertEquals("T", rs.getString(3));
                // Column 6 of getTables is one the server does not send, so it is NULL.
                assertNull(rs.getObject(6));
            }
            try (ResultSet rs = md.getBestRowIdentifier(null, null, "T", 0, true)) {
                assertTrue(rs.next());
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            }
        }
        // A second server built with other version and login arguments. On it getSchemas still has
        // two columns, but the second is NULL.
        try (SequeLinkServer old = new SequeLinkServer(0, 0x05020000, "UIDPWD");
                Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(old, "old"), "sl", "sl");
                ResultSet rs = c.getMetaData().getSchemas()) {
            assertTrue(rs.next());
            assertEquals("INFORMATION_SCHEMA", rs.getString(1));
            assertNull(rs.getString(2));
        }
        // Set before the server below is created and cleared in the finally block, so later
        // servers keep their catalogs.
        System.setProperty("sequelink.catalogs", "false");
        try (SequeLinkServer none = new SequeLinkServer(0);
                Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(none, "none"), "sl", "sl")) {
            DatabaseMetaData md = c.getMetaData();
            // A catalog filter fails with error 7474, while getCatalogs gives no rows.
            assertEquals(7474, assertThrows(SQLException.class, () -> md.getTables("NONE", null, "%", null)).getErrorCode());
            try (ResultSet rs = md.getCatalogs()) {
                assertFalse(rs.next());
            }
            // An empty table-type array matches no tables.
            try (ResultSet rs = md.getTables(null, null, "%", new String[0])) {
                assertFalse(rs.next());
            }
        } finally {
            System.clearProperty("sequelink.catalogs");
        }
    }
}
