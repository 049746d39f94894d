/*
 * Exercises the SequeLink driver against an in-process SequeLinkServer: connection probing,
 * transactions, isolation, catalog switching, savepoints, batches, the OEMID check,
 * protocol-version gates and logon refusals. One server is shared by the tests, started once
 * before them and closed once after. The tests that need another version or authentication start
 * their own server. Each test names its own server data source in the URL, and run sends SQL as a
 * JDBC batch and returns the update counts.
 */
package macromedia.jdbc.sequelink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import macromedia.sequelink.SequeLinkProperties;
import sequelink.SequeLinkServer;

class SequeLinkDriverTest {

    /**
     * Static because BeforeAll and AfterAll run once for the class.
     */
    static SequeLinkServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new SequeLinkServer(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static String url(SequeLinkServer s, String dataSource) {
        // ServerDataSource names the data source, while the user and password go to DriverManager
        // separately.
        return "jdbc:macromedia:sequelink://localhost:" + s.getPort() + ";ServerDataSource=" + dataSource;
    }

    static Connection connect(String dataSource) throws SQLException {
        return DriverManager.getConnection(url(server, dataSource), "sl", "sl");
    }

    /**
     * Every statement goes through addBatch, so results come back as an int array and a failure as
     * BatchUpdateException, and the statement is closed afterwards.
     */
    static int[] run(Connection c, String... sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String text : sql) {
                s.addBatch(text);
            }
            return s.executeBatch();
        }
    }

    @Test
    void connectProbeAndClose() throws Exception {
        Connection c = connect("probe");
        assertTrue(c.isValid(1));
        c.close();
        // After close, isValid answers false instead of throwing.
        assertFalse(c.isValid(1));
        try (SequeLinkServer other = new SequeLinkServer(0)) {
            Connection d = DriverManager.getConnection(url(other, "probe"), "sl", "sl");
            // Closing the server under an open connection makes the probe fail as well.
            other.close();
            assertFalse(d.isValid(1));
            d.close();
        }
    }

    @Test
    void transactionsIsolationAndCatalog() throws Exception {
        try (Connection c = connect("tx"); Connection other = connect("other")) {
            run(c, "CREATE TABLE T(ID INT)");
            c.setAutoCommit(false);
            // Row 1 is rolled back and row 2 committed, so the DELETE removes exactly one row.
            run(c, "INSERT INTO T VALUES (1)");
            c.rollback();
            run(c, "INSERT INTO T VALUES (2)");
            c.commit();
            assertArrayEquals(new int[] {1}, run(c, "DELETE FROM T"));

            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            assertTrue(c.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
            assertFalse(c.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));

            // The catalog is the data source name in upper case, and switching to OTHER makes
            // table U, created through the other connection, reachable.
            assertEquals("TX", c.getCatalog());
            run(other, "CREATE TABLE U(ID INT)");
            c.setCatalog("OTHER");
            assertEquals("OTHER", c.getCatalog());
            assertArrayEquals(new int[] {1}, run(c, "INSERT INTO U VALUES (1)"));
            // An unknown catalog is refused.
            assertThrows(SQLException.class, () -> c.setCatalog("NONE"));
        }
    }

    @Test
    void savepoints() throws Exception {
        try (Connection c = connect("sp")) {
            run(c, "CREATE TABLE S(ID INT)");
            c.setAutoCommit(false);
            run(c, "INSERT INTO S VALUES (1)");
            Savepoint a = c.setSavepoint("a");
            run(c, "INSERT INTO S VALUES (2)");
            // Rolling back to a removes row 2 but keeps row 1.
            c.rollback(a);
            Savepoint b = c.setSavepoint();
            run(c, "INSERT INTO S VALUES (3)");
            // Releasing b keeps row 3 and leaves b unusable for a rollback.
            c.releaseSavepoint(b);
            assertThrows(SQLException.class, () -> c.rollback(b));
            c.commit();
            // Rows 1 and 3 remain after the commit.
            assertArrayEquals(new int[] {2}, run(c, "DELETE FROM S"));
        }
    }

    @Test
    void batchStopsAtTheFailingStatement() throws Exception {
        try (Connection c = connect("batch")) {
            BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> run(c,
                    "CREATE TABLE B(ID INT PRIMARY KEY)", "INSERT INTO B VALUES (1)", "INSERT INTO B VALUES (1)", "INSERT INTO B VALUES (2)"));
            // The counts cover the CREATE (0) and the first insert (1), the duplicate key fails
            // with SQLState 23505, and the fourth statement is not run, as the later DELETE finds
            // only row 1.
            assertArrayEquals(new int[] {0, 1}, e.getUpdateCounts());
            assertEquals("23505", e.getSQLState());
            assertArrayEquals(new int[] {1}, run(c, "DELETE FROM B"));
        }
    }

    /** The driver-wide OEMID here is no hash of any id, so every id is refused. */
    @Test
    void wrongOemIdIsRefused() {
        // The property is set on the driver-wide instance, so the finally block removes it again
        // to keep the other tests unaffected.
        SequeLinkProperties.getInstance().setProperty("OEMID", "0");
        try {
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url(server, "oem") + ";OEMID=anyone", "sl", "sl"));
            // Any OEMID given in the URL is refused with this code.
            assertEquals(7448, e.getErrorCode());
        } finally {
            SequeLinkProperties.getInstance().remove("OEMID");
        }
    }

    /** 5.2 knows no application name nor 5.4 attributes; 5.5 no longer knows the 5.4-only ones. */
    @Test
    void versionGates() throws Exception {
        // A server is started for each of three protocol versions.
        for (int version : new int[] {0x05020000, 0x05040000, SequeLinkServer.VERSION_55}) {
            // Both options are sent to each version, and every version must still connect.
            try (SequeLinkServer s = new SequeLinkServer(0, version, "UIDPWD");
                    Connection c = DriverManager.getConnection(url(s, "gates") + ";MSSMapLongToDecimal=1;WABadDescribeParam54=1", "sl", "sl")) {
                assertTrue(c.isValid(1));
            }
        }
    }

    @Test
    void connectRefusals() throws Exception {
        // A wrong password is refused with SQLState 28000, and no credentials at all give error
        // 7853.
        assertEquals("28000", assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(server, "auth"), "sl", "wrong")).getSQLState());
        assertEquals(7853, assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(server, "auth"))).getErrorCode());
        // A server that takes only KERBEROS refuses a logon with a user and password.
        try (SequeLinkServer s = new SequeLinkServer(0, SequeLinkServer.VERSION_55, "KERBEROS")) {
            assertEquals(7434, assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url(s, "auth"), "sl", "sl")).getErrorCode());
        }
    }
}
