/*
 * Runs the driver end to end over DriverManager against a Derby server started once for the whole
 * class. Every test shares the one connection c, so the tables and procedures a test creates
 * remain for later tests and each needs a name of its own. The count helper runs a one-row query
 * and returns its first int. The assertions check update counts and partial counts on failure,
 * procedure output values and result sets, identity keys, and reading, writing and changing BLOB
 * and CLOB values, including ones longer than one segment.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import db2.DerbyCatalog;
import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.db2base.DB2BatchException;

/** Batches, calls, generated keys and LOBs through DriverManager against Derby's Network Server. */
class DB2CallBatchLobTest {

    static DerbyServer derby;
    static Connection c;

    @BeforeAll
    static void start() throws Exception {
        derby = new DerbyServer(0);
        // Autocommit is left at the JDBC default of on, which the call test relies on when Derby's
        // own connection reads the committed DDL.
        c = DriverManager.getConnection(DB2ConnectionTest.url(derby.port, DerbyServer.DATABASE) + ";CatalogSchema="
                + DerbyCatalog.SCHEMA, DerbyServer.USER, DerbyServer.PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the client connection before the server it talks to.
        c.close();
        derby.close();
    }

    /**
     * The query must return at least one row or assertTrue fails; only the result set is closed,
     * and the statement stays open.
     */
    static int count(String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        int n = rs.getInt(1);
        rs.close();
        return n;
    }

    @Test
    void batchesOfTextsAndOfParameterRows() throws SQLException {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE BATCH (I INT PRIMARY KEY, S VARCHAR(10))");
        s.addBatch("INSERT INTO BATCH VALUES (1, 'a')");
        s.addBatch("INSERT INTO BATCH VALUES (2, 'b')");
        s.addBatch("UPDATE BATCH SET S = 'c'");
        // Each insert touches one row and the update touches both rows present at that point,
        // which gives 1, 1, 2.
        assertArrayEquals(new int[] { 1, 1, 2 }, s.executeBatch());
        PreparedStatement ps = c.prepareStatement("INSERT INTO BATCH VALUES (?, ?)");
        // Rows 3 to 5 each insert one row, giving counts 1, 1, 1.
        for (int i = 3; i <= 5; i++) {
            ps.setInt(1, i);
            ps.setString(2, "p" + i);
            ps.addBatch();
        }
        assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
        // Two rows hold 'c' after the update, plus the three 'p' rows, for 5 in all.
        assertEquals(5, count("SELECT COUNT(*) FROM BATCH WHERE S IN ('c', 'p3', 'p4', 'p5')"));
    }

    /** Rows of typed values go as the described parameters, as one execution does. */
    @Test
    void batchRowsOfTypedValues() throws SQLException {
        c.createStatement().execute("CREATE TABLE TYPED (I INT, D DECIMAL(10, 2), S VARCHAR(10),"
                + " B VARCHAR(10) FOR BIT DATA, T TIMESTAMP, DT DATE)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO TYPED VALUES (?, ?, ?, ?, ?, ?)");
        for (int i = 1; i <= 2; i++) {
            ps.setInt(1, i);
            // The concatenation gives 123.45 and 223.45, both of which fit DECIMAL(10, 2).
            ps.setBigDecimal(2, new BigDecimal(i + "23.45"));
            ps.setString(3, "s" + i);
            ps.setBytes(4, new byte[] { (byte) i, 2 });
            // The concatenation gives days 11 and 12; the half second must survive the round trip
            // through TIMESTAMP.
            ps.setTimestamp(5, Timestamp.valueOf("2024-01-1" + i + " 10:20:30.5"));
            ps.setDate(6, Date.valueOf("2024-02-0" + i));
            ps.addBatch();
        }
        assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
        ResultSet rs = c.createStatement().executeQuery("SELECT * FROM TYPED ORDER BY I");
        for (int i = 1; i <= 2; i++) {
            assertTrue(rs.next());
            assertEquals(new BigDecimal(i + "23.45"), rs.getBigDecimal(2));
            assertEquals("s" + i, rs.getString(3));
            assertArrayEquals(new byte[] { (byte) i, 2 }, rs.getBytes(4));
            assertEquals(Timestamp.valueOf("2024-01-1" + i + " 10:20:30.5"), rs.getTimestamp(5));
            assertEquals(Date.valueOf("2024-02-0" + i), rs.getDate(6));
        }
        assertFalse(rs.next());
    }

    /** A failing row ends the counts with the rows done before it. */
    @Test
    void failingBatchRowKeepsTheCountsBeforeIt() throws SQLException {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE FAIL (I INT PRIMARY KEY)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO FAIL VALUES (?)");
        // Keys 1, 1, 2: the second row breaks the primary key, so the counts stop after the first
        // row, and 23505 is the standard SQLState for a unique violation.
        for (int i : new int[] { 1, 1, 2 }) {
            ps.setInt(1, i);
            ps.addBatch();
        }
        BatchUpdateException e = assertThrows(DB2BatchException.class, ps::executeBatch);
        assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
        assertEquals("23505", e.getSQLState());
        // The third text fails because the first text of this batch already inserted 7; the
        // inserts of 7 and 8 give counts 1, 1.
        s.addBatch("INSERT INTO FAIL VALUES (7)");
        s.addBatch("INSERT INTO FAIL VALUES (8)");
        s.addBatch("INSERT INTO FAIL VALUES (7)");
        e = assertThrows(DB2BatchException.class, s::executeBatch);
        assertArrayEquals(new int[] { 1, 1 }, e.getUpdateCounts());
    }

    @Test
    void callsWithOutputValuesReturnStatusAndResultSets() throws SQLException {
        Statement s = c.createStatement();
        s.executeQuery("VALUES 1").close();
        s.execute("CREATE PROCEDURE ADD_DOUBLE(IN A INT, IN B INT, OUT S INT, INOUT N INT) LANGUAGE JAVA"
                + " PARAMETER STYLE JAVA EXTERNAL NAME 'db2.Procedures.addAndDouble'");
        // after a query and DDL the statement's call runs in a fixed section of the CALL package, not
        // the query's (Derby ran the query again); it takes no section from the stack, nor the DDL after it
        PackageBinder sections = ((DB2ImplConnection) ((JdbcConnection) c).getImplConnection()).drdaConnection.sections;
        int free = sections.availableSections.size();
        assertFalse(s.execute("CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()"));
        s.execute("CREATE PROCEDURE QUERY(IN Q VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA"
                + " EXTERNAL NAME 'db2.Procedures.query' DYNAMIC RESULT SETS 1");
        s.execute("CREATE PROCEDURE QUERIES(IN Q1 VARCHAR(200), IN Q2 VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " READS SQL DATA EXTERNAL NAME 'db2.Procedures.twoQueries' DYNAMIC RESULT SETS 2");
        assertEquals(free, sections.availableSections.size());
        // autocommit still commits the statement's DDL after its call: Derby's own connection reads the catalog
        try (Connection derbys = derby.embedded(false)) {
            assertTrue(derbys.getMetaData().getProcedures(null, null, "QUERIES").next());
        }
        // the standard loop over results ends: no more results and no update count
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
        CallableStatement cs = c.prepareCall("{call ADD_DOUBLE(?, ?, ?, ?)}");
        cs.setInt(1, 3);
        cs.setInt(2, 4);
        // Parameter 4 is INOUT, so it is both set and registered; the asserts expect S = 3 + 4 = 7
        // and N doubled from 21 to 42.
        cs.registerOutParameter(3, Types.INTEGER);
        cs.setInt(4, 21);
        cs.registerOutParameter(4, Types.INTEGER);
        assertFalse(cs.execute());
        assertEquals(7, cs.getInt(3));
        assertEquals(42, cs.getInt(4));

        // the return status comes in the SQLCA of the call; Derby's SQLDTARD carries none
        cs = c.prepareCall("{? = call ADD_DOUBLE(?, ?, ?, ?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        // values go as the types of the procedure's parameters: true as the INT 1, not the text 'true'
        cs.setBoolean(2, true);
        cs.setInt(3, 2);
        cs.registerOutParameter(4, Types.INTEGER);
        cs.setInt(5, 5);
        cs.registerOutParameter(5, Types.INTEGER);
        cs.execute();
        // With true passed as 1 and B as 2, S is 3 and N doubles from 5 to 10.
        assertEquals(3, cs.getInt(4));
        assertEquals(10, cs.getInt(5));
        // getInt gives 0 for SQL NULL, so only wasNull shows that no status came back.
        cs.getInt(1);
        assertTrue(cs.wasNull());

        cs = c.prepareCall("{? = call QUERY(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        // In Derby's catalog the pattern SYSCO% matches exactly the four system tables listed
        // below, in name order.
        cs.setString(2, "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLENAME LIKE 'SYSCO%' ORDER BY 1");
        assertTrue(cs.execute());
        ResultSet rs = cs.getResultSet();
        for (String name : new String[] { "SYSCOLPERMS", "SYSCOLUMNS", "SYSCONGLOMERATES", "SYSCONSTRAINTS" }) {
            assertTrue(rs.next());
            assertEquals(name, rs.getString(1));
        }
        assertFalse(rs.next());
        assertEquals(0, cs.getInt(1));
        assertFalse(cs.getMoreResults());

        // Plain CALL syntax without braces; the two dynamic result sets come back in order, first
        // three ints and then two strings.
        cs = c.prepareCall("CALL QUERIES(?, ?)");
        cs.setString(1, "VALUES 1, 2, 3");
        cs.setString(2, "VALUES 'a', 'b'");
        assertTrue(cs.execute());
        rs = cs.getResultSet();
        for (int i = 1; i <= 3; i++) {
            assertTrue(rs.next());
            assertEquals(i, rs.getInt(1));
        }
        assertTrue(cs.getMoreResults());
        rs = cs.getResultSet();
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));
        // The row 'b' is left unread; getMoreResults closes the current set and reports no third
        // one.
        assertTrue(rs.next());
        assertFalse(cs.getMoreResults());
        assertEquals(-1, cs.getUpdateCount());
        // Confirms that the connection still runs a query once the call's results are exhausted.
        assertEquals(9, count("VALUES 9"));
    }

    /** A call run again gives the same results as the first time. */
    @Test
    void callRunThreeTimes() throws SQLException {
        c.createStatement().execute("CREATE PROCEDURE AGAIN(IN Q VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " READS SQL DATA EXTERNAL NAME 'db2.Procedures.query' DYNAMIC RESULT SETS 1");
        CallableStatement cs = c.prepareCall("CALL AGAIN(?)");
        cs.setString(1, "VALUES 1, 2");
        // Each run must reopen the procedure's cursor: two rows, the second being 2, then no
        // further results.
        for (int run = 1; run <= 3; run++) {
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
            assertFalse(cs.getMoreResults());
        }
    }

    /** A batch of calls goes one row a request. */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void batchOfCalls() throws SQLException {
        // The 60-second timeout runs the test in a separate thread so a hang fails the test; the
        // call is executed once alone before being batched, so the batch reuses an executed
        // statement.
        CallableStatement cs = c.prepareCall("{call SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)}");
        cs.setString(1, "x.one");
        cs.setString(2, "1");
        cs.execute();
        cs.setString(1, "x.one");
        cs.setString(2, "2");
        cs.addBatch();
        cs.setString(1, "x.two");
        cs.setString(2, "3");
        cs.addBatch();
        // Two rows give two counts; the last row set x.two to 3, which INT() reads back as a
        // number.
        assertEquals(2, cs.executeBatch().length);
        assertEquals(3, count("VALUES INT(SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('x.two'))"));
    }

    /** A call's result set read to its end and closed leaves no cursor open on the table. */
    @Test
    void callResultReadToItsEndClosesItsCursor() throws SQLException {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE CALLED (I INT)");
        s.execute("INSERT INTO CALLED VALUES 1");
        s.execute("CREATE PROCEDURE READS(IN Q VARCHAR(200)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " READS SQL DATA EXTERNAL NAME 'db2.Procedures.query' DYNAMIC RESULT SETS 1");
        CallableStatement cs = c.prepareCall("CALL READS(?)");
        cs.setString(1, "SELECT I FROM CALLED");
        assertTrue(cs.execute());
        ResultSet rs = cs.getResultSet();
        assertTrue(rs.next());
        assertFalse(rs.next());
        rs.close();
        // The drop is the check: it fails while a cursor on CALLED is still open.
        s.execute("DROP TABLE CALLED");
    }

    @Test
    void generatedKeysAreTheIdentityOfTheInsert() throws SQLException {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE KEYS (ID INT GENERATED ALWAYS AS IDENTITY (START WITH 10), S VARCHAR(10))");
        // The identity starts at 10, so the two inserts return keys 10 and then 11.
        for (int key = 10; key <= 11; key++) {
            assertEquals(1, s.executeUpdate("INSERT INTO KEYS (S) VALUES ('k')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = s.getGeneratedKeys();
            assertEquals("KEY_VALUE", keys.getMetaData().getColumnName(1));
            assertTrue(keys.next());
            assertEquals(key, keys.getInt(1));
            assertFalse(keys.next());
        }
        // An UPDATE asked for generated keys still yields an update count, so execute returns
        // false.
        assertFalse(s.execute("UPDATE KEYS SET S = 'u'", Statement.RETURN_GENERATED_KEYS));
    }

    @Test
    void lobColumnsAndParameters() throws Exception {
        Statement s = c.createStatement();
        s.execute("CREATE TABLE LOBS (ID INT, B BLOB(1M), C CLOB(1M))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO LOBS VALUES (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBytes(2, new byte[] { 1, 2, 3, 4, 5 });
        ps.setString(3, "hello lob world");
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] { 9, 8 }));
        ps.setCharacterStream(3, new StringReader("from a reader"));
        ps.executeUpdate();
        ResultSet rs = s.executeQuery("SELECT B, C FROM LOBS ORDER BY ID");
        assertTrue(rs.next());
        Blob b = rs.getBlob(1);
        Clob clob = rs.getClob(2);
        // getObject returns Blob and Clob for these columns; getBytes and getSubString count
        // positions from 1.
        assertArrayEquals(new byte[] { 1, 2 }, ((Blob) rs.getObject(1)).getBytes(1, 2));
        assertEquals("hello", ((Clob) rs.getObject(2)).getSubString(1, 5));
        assertEquals(5, b.length());
        assertArrayEquals(new byte[] { 2, 3, 4 }, b.getBytes(2, 3));
        // position counts from 1: the bytes 3, 4 start at offset 3 of 1, 2, 3, 4, 5.
        assertEquals(3, b.position(new byte[] { 3, 4 }, 1));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, rs.getBytes(1));
        ResultSet blobRow = rs;
        // Reading the BLOB column as a string is refused with vendor error code 6008.
        assertEquals(6008, assertThrows(SQLException.class, () -> blobRow.getString(1)).getErrorCode());
        assertEquals(15, clob.length());
        assertEquals("lob", clob.getSubString(7, 3));
        // 'world' begins at character 11 of 'hello lob world'.
        assertEquals(11, clob.position("world", 1));
        assertEquals("hello lob world", rs.getString(2));
        char[] chars = new char[5];
        Reader reader = rs.getCharacterStream(2);
        // The reader returns all five requested characters in one read.
        assertEquals(5, reader.read(chars));
        assertEquals("hello", new String(chars));
        assertTrue(rs.next());
        assertArrayEquals(new byte[] { 9, 8 }, rs.getBytes(1));
        assertEquals("from a reader", rs.getString(2));
        // the first row's Clob keeps its characters; it is changed where the application holds it
        clob.setString(1, "J");
        // Writing 'J' at position 1 gives 'Jello lob world', and truncate(5) leaves 'Jello';
        // asking for 10 characters then returns only those 5.
        clob.truncate(5);
        assertEquals("Jello", clob.getSubString(1, 10));
        rs.close();

        ps.setInt(1, 3);
        // The Blob and the changed Clob go back as parameters, so row 3 gets 5 bytes and 'Jello'.
        ps.setBlob(2, b);
        ps.setClob(3, clob);
        ps.executeUpdate();
        rs = s.executeQuery("SELECT LENGTH(B), C FROM LOBS WHERE ID = 3");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        assertEquals("Jello", rs.getString(2));
        rs.close();
    }

    /** An empty BLOB after a non-empty one reads as empty. */
    @Test
    void emptyBlobAfterNonEmptyOne() throws SQLException {
        c.createStatement().execute("CREATE TABLE EMPTYLOBS (ID INT, B BLOB(1K))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO EMPTYLOBS VALUES (?, ?)");
        ps.setInt(1, 1);
        ps.setBytes(2, new byte[] { 1, 2, 3 });
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setBytes(2, new byte[0]);
        ps.executeUpdate();
        ResultSet rs = c.createStatement().executeQuery("SELECT B FROM EMPTYLOBS ORDER BY ID");
        assertTrue(rs.next());
        assertEquals(3, rs.getBytes(1).length);
        assertTrue(rs.next());
        assertEquals(0, rs.getBytes(1).length);
        // getBytes and getBlob both report length 0; none of the earlier row's 3 bytes may show
        // through.
        assertEquals(0, rs.getBlob(1).length());
        rs.close();
    }

    /** Values longer than one DSS segment go out and come back as chained EXTDTA. */
    @Test
    void lobsLongerThanOneSegment() throws SQLException {
        c.createStatement().execute("CREATE TABLE LONGLOBS (ID INT, B BLOB(1M), C CLOB(1M))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO LONGLOBS VALUES (?, ?, ?)");
        // 100000 bytes of 7 end with a single 1, so a lost or reordered final segment changes the
        // last byte.
        byte[] bytes = new byte[100000];
        Arrays.fill(bytes, (byte) 7);
        bytes[99999] = 1;
        // The text is 40003 characters, and é takes two bytes in UTF-8; inserting two rows checks
        // that a second long value follows the first correctly.
        String text = "é".repeat(40000) + "end";
        for (int id = 1; id <= 2; id++) {
            ps.setInt(1, id);
            ps.setBytes(2, bytes);
            ps.setString(3, text);
            ps.executeUpdate();
        }
        ps.setInt(1, 3);
        // Row 3 holds null LOBs, which read back as a null Blob and a null String.
        ps.setNull(2, Types.BLOB);
        ps.setNull(3, Types.CLOB);
        ps.executeUpdate();
        ResultSet rs = c.createStatement().executeQuery("SELECT ID, B, C FROM LONGLOBS ORDER BY ID");
        for (int id = 1; id <= 2; id++) {
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(2));
            // Asking for 50000 characters from the 40003-character Clob returns only those 40003.
            assertEquals(text, rs.getClob(3).getSubString(1, 50000));
        }
        assertTrue(rs.next());
        assertNull(rs.getBlob(2));
        assertNull(rs.getString(3));
        assertFalse(rs.next());
    }
}
