/*
 * Tests the DB2 driver's connect, transaction and refusal paths in two ways: against an in-process
 * Derby Network Server, and against a scripted socket peer that replays handcrafted reply bytes.
 * The Derby tests share one static server and table T, which start opens and stop closes. rows
 * counts T through its own embedded connection, outside the driver's session. The handshake test
 * builds replies with reply and ddm and hands them to refusedBy. refusedBy serves one reply per
 * request and returns the error code of the failed connect.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;

/** The DB2 driver through DriverManager against Derby's Network Server, started in-process. */
class DB2ConnectionTest {

    static DerbyServer derby;

    @BeforeAll
    static void start() throws Exception {
        // Built with 0, so the URLs read the port from derby.port rather than using a fixed
        // number.
        derby = new DerbyServer(0);
        try (Connection c = derby.embedded(false); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE T (I INT)");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        derby.close();
    }

    /**
     * Host and port follow the scheme, then semicolon-separated settings such as DatabaseName; the
     * other test classes reuse this for their Derby connections.
     */
    static String url(int port, String database) {
        return "jdbc:macromedia:db2://127.0.0.1:" + port + ";DatabaseName=" + database;
    }

    static Connection connect(String database, String password) throws SQLException {
        return DriverManager.getConnection(url(derby.port, database), DerbyServer.USER, password);
    }

    @Test
    void commitsRollsBackAndCloses() throws Exception {
        Connection c = connect(DerbyServer.DATABASE, DerbyServer.PASSWORD);
        // Reaches through the JDBC wrapper to the implementation connection, so the test can check
        // its status and DRDA session directly.
        DB2ImplConnection impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
        assertEquals(7, impl.drdaConnection.protocolLevel);
        // With auto-commit off, the insert stays pending until the rollback, so the outside count
        // that follows sees 0 rows.
        c.setAutoCommit(false);
        insert(c, 1);
        c.rollback();
        assertEquals(DB2ImplConnection.ROLLED_BACK, impl.status);
        assertEquals(0, rows());
        insert(c, 2);
        c.commit();
        assertEquals(DB2ImplConnection.COMMITTED, impl.status);
        assertEquals(1, rows());
        // Row 3 is left pending; turning auto-commit back on commits it, so the outside count goes
        // from 1 to 2.
        insert(c, 3);
        c.setAutoCommit(true);
        assertEquals(2, rows());
        c.close();
        assertTrue(c.isClosed());
    }

    @Test
    void refusals() {
        // An unknown database fails with 7015, and the message names the database in upper case,
        // NOSUCHDB for nosuchdb.
        SQLException e = assertThrows(SQLException.class, () -> connect("nosuchdb", DerbyServer.PASSWORD));
        assertEquals(7015, e.getErrorCode());
        assertTrue(e.getMessage().contains("NOSUCHDB"), e.getMessage());
        // A wrong password is reported through SQLState 28000 rather than a vendor code.
        e = assertThrows(SQLException.class, () -> connect(DerbyServer.DATABASE, "wrong"));
        assertEquals("28000", e.getSQLState());
    }

    /** The levels and security mechanism a server answers with decide whether the handshake goes on. */
    @Test
    void handshakeChecks() throws Exception {
        // noSqlam's parameter lists two code point and level pairs, neither with 0x2407, which
        // sqlam6 carries at level 6; that single reply is refused with 7006.
        byte[] noSqlam = reply(0x1443, ddm(0x1404, 0x1403, 7, 0x1440, 7));
        assertEquals(7006, refusedBy(noSqlam));
        byte[] sqlam6 = reply(0x1443, ddm(0x1404, 0x2407, 6, 0x1440, 7));
        // onlyEncrypted holds one parameter offering only the value 9; served after sqlam6, the
        // pair ends in 7017.
        byte[] onlyEncrypted = reply(0x14AC, ddm(0x11A2, 9));
        assertEquals(7017, refusedBy(sqlam6, onlyEncrypted));
        // This reply has the same shape as an accepted one, but byte 3, which reply sets to 2,
        // becomes 4, matching the name encryptedDss; the driver stops with 7019.
        byte[] encryptedDss = reply(0x1443, ddm(0x1404, 0x2407, 7));
        encryptedDss[3] = 4;
        assertEquals(7019, refusedBy(encryptedDss));
    }

    /** The error code of the connect refused by a peer that answers each request with the next reply. */
    static int refusedBy(byte[]... replies) throws Exception {
        // A backlog of 1 on the loopback address: one driver connect is expected.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answers = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    for (byte[] reply : replies) {
                        // Each request starts with a two-byte length that counts those two bytes
                        // too, so length minus 2 skips the rest; the reply goes out only after the
                        // whole request is read.
                        in.skipBytes(in.readUnsignedShort() - 2);
                        out.write(reply);
                    }
                    // Waits for one more byte or end of stream, so the socket stays open until the
                    // driver has read the last reply and acted on it.
                    in.read();
                } catch (Exception ignored) {
                }
            });
            answers.start();
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url(peer.getLocalPort(), "db"), "u", "p"));
            // The join makes the peer thread finish before try-with-resources closes the
            // ServerSocket.
            answers.join();
            return e.getErrorCode();
        }
    }

    /** A reply DSS holding one reply message with the given parameters. */
    static byte[] reply(int codePoint, byte[] parameters) {
        // For reply(0x1443, ddm(0x1404, 0x1403, 7, 0x1440, 7)) the message is 4 bytes and the
        // parameters 12, so the DSS is 6 + 4 + 12 = 22 bytes.
        byte[] message = ddm(codePoint);
        byte[] dss = new byte[6 + message.length + parameters.length];
        dss[0] = (byte) (dss.length >> 8);
        dss[1] = (byte) dss.length;
        dss[2] = (byte) 0xD0;
        dss[3] = 2;
        dss[5] = 1;
        System.arraycopy(message, 0, dss, 6, message.length);
        // The message's length must cover its parameters, so its low length byte grows by their
        // size, 4 to 16 in the example above; the high byte stays 0, so a message must stay under
        // 256 bytes.
        dss[7] += parameters.length;
        System.arraycopy(parameters, 0, dss, 6 + message.length, parameters.length);
        return dss;
    }

    /** A DDM object of two-byte values. */
    static byte[] ddm(int codePoint, int... values) {
        // Only the low length byte is set, so an object holds at most 125 values: 4 + 2 * 125 =
        // 254 bytes.
        byte[] b = new byte[4 + 2 * values.length];
        b[1] = (byte) b.length;
        b[2] = (byte) (codePoint >> 8);
        b[3] = (byte) codePoint;
        for (int i = 0; i < values.length; i++) {
            b[4 + 2 * i] = (byte) (values[i] >> 8);
            b[5 + 2 * i] = (byte) values[i];
        }
        return b;
    }

    /** Changes data inside the driver's unit of work. */
    static void insert(Connection c, int value) throws SQLException {
        c.createStatement().executeUpdate("INSERT INTO T VALUES (" + value + ")");
    }

    /**
     * Uses a fresh embedded connection, so the count is taken apart from the driver's connection
     * and its pending work.
     */
    static int rows() throws SQLException {
        try (Connection c = derby.embedded(false); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("SELECT COUNT(*) FROM T")) {
            r.next();
            return r.getInt(1);
        }
    }
}
