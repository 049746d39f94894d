/*
 * Tests package binding and section use by placing a relay between the driver and Derby and
 * recording each request DSS the driver sends. start opens Derby, creates table P and runs a
 * daemon accept loop. Each driver connection gets its own Derby socket and two threads: copy
 * passes replies back untouched, and note decodes requests into the shared sent list before
 * forwarding them. connect clears sent first, so count, which matches notes by prefix, covers the
 * requests sent since that connect.
 */
package macromedia.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db2.DerbyServer;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.db2base.ReplyListener;

/** The driver's packages against Derby, seen on the wire between the driver and Derby. */
class DB2PackageTest {

    static DerbyServer derby;
    static ServerSocket relay;
    /** Each request DSS the driver sent: its code point, and the package and section it names. */
    static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start() throws Exception {
        derby = new DerbyServer(0);
        try (Connection c = derby.embedded(false); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE P (I INT)");
        }
        // Backlog 5 on loopback; the driver connects here instead of to Derby's port.
        relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket driver = relay.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), derby.port);
                    // Replies flow back unchanged; only the driver's side is parsed.
                    new Thread(() -> copy(server, driver)).start();
                    new Thread(() -> note(driver, server)).start();
                }
            } catch (IOException ended) {
            }
        });
        // Daemon, so the blocking accept loop does not hold the JVM open; closing relay in stop
        // ends the loop through the IOException.
        accept.setDaemon(true);
        accept.start();
    }

    @AfterAll
    static void stop() throws Exception {
        relay.close();
        derby.close();
    }

    static void copy(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            // Copies until either side closes, which ends the thread.
            in.transferTo(out);
        } catch (IOException ended) {
        }
    }

    static void note(Socket from, Socket to) {
        try (DataInputStream in = new DataInputStream(from.getInputStream()); OutputStream out = to.getOutputStream()) {
            while (true) {
                // The array is as long as the DSS, but the length bytes are already consumed, so
                // the rest is read from offset 2 and bytes 0 and 1 are restored before forwarding.
                byte[] dss = new byte[in.readUnsignedShort()];
                in.readFully(dss, 2, dss.length - 2);
                // Bytes 8 and 9 are the code point of the DSS's first object, after the 6-byte
                // header and the object's own 2-byte length, printed as four hex digits such as
                // 200D.
                String note = String.format("%02X%02X", dss[8], dss[9]);
                // Walks the first object's parameters from byte 10, stepping by each parameter's
                // own 2-byte length, and does so only for a DSS whose byte 3 has low nibble 1.
                for (int at = 10; at + 4 <= dss.length && (dss[3] & 0x0F) == 1; at += ((dss[at] & 0xFF) << 8) | (dss[at + 1] & 0xFF)) {
                    if (dss[at + 2] == 0x21 && dss[at + 3] == 0x13) {
                        // In a 0x2113 parameter, the 18 bytes at offset 40 are decoded as IBM500
                        // and trimmed for the package name, and the byte at offset 67 is the
                        // section, giving notes such as "200D DDJC360A 1".
                        note += " " + new String(dss, at + 40, 18, Charset.forName("IBM500")).trim() + " " + dss[at + 67];
                    }
                }
                sent.add(note);
                dss[0] = (byte) (dss.length >> 8);
                dss[1] = (byte) dss.length;
                out.write(dss);
            }
        } catch (IOException ended) {
        }
    }

    static Connection connect(String settings) throws SQLException {
        sent.clear();
        return DriverManager.getConnection("jdbc:macromedia:db2://127.0.0.1:" + relay.getLocalPort() + ";DatabaseName="
                + DerbyServer.DATABASE + settings, DerbyServer.USER, DerbyServer.PASSWORD);
    }

    static long count(String prefix) {
        // Copies the synchronized list first, because streaming it directly could overlap the
        // relay threads adding to it.
        return new ArrayList<>(sent).stream().filter(n -> n.startsWith(prefix)).count();
    }

    /**
     * CreateDefaultPackage binds the 12 packages C, S, R, U x A, B, C: BGNBND, a BNDSQLSTT per
     * statement (PackageSize cursors in A and B, the two CALLs of C with their SQLSTTVRB), ENDBND and
     * a commit each. Another connection takes them as there; the catalog check Derby cannot answer.
     */
    @Test
    void bindAtConnect() throws Exception {
        try (Connection c = connect(";CreateDefaultPackage=true;GrantExecute=false;PackageSize=3")) {
            assertEquals(12, count("2002"));
            // With PackageSize=3 there are three statements in each of the 4 A and 4 B packages
            // and two in each of the 4 C packages, 12 + 12 + 8 = 32; the trailing space keeps only
            // notes that name a package.
            assertEquals(4 * 3 + 4 * 3 + 4 * 2, count("2004 "));
            assertEquals(4 * 2, count("2419"));
            assertEquals(12, count("2009"));
            // Section 3 shows up once, in a B package, and section 2 of a C package once, matching
            // the sizes above.
            assertEquals(1, count("2004 DDJS360B 3"));
            assertEquals(1, count("2004 DDJU360C 2"));
            assertEquals(7095, c.getWarnings().getErrorCode());
        }
        try (Connection c = connect("")) {
            // The packages bound above are taken as they are, with no BGNBND and no warning.
            assertEquals(0, count("2002"));
            assertNull(c.getWarnings());
        }
        // With the check on, the connect runs a query that Derby rejects as naming an unknown
        // table; one request in package DDJC360A, section 1, went out.
        SQLException e = assertThrows(SQLException.class, () -> connect(";SkipPackageCheck=false"));
        assertEquals("42X05", e.getSQLState());
        assertEquals(1, count("200D DDJC360A 1"));
    }

    /** Statements run in the section the binder hands out, of the package of the isolation level. */
    @Test
    void sections() throws Exception {
        // PackageSize=2 gives two sections, and the two open cursors take sections 1 and 2 of
        // DDJC360A.
        try (Connection c = connect(";PackageSize=2")) {
            Statement s1 = c.createStatement();
            Statement s2 = c.createStatement();
            ResultSet r = s1.executeQuery("SELECT * FROM P");
            s2.executeQuery("SELECT * FROM P");
            assertEquals(1, count("200D DDJC360A 1"));
            assertEquals(1, count("200D DDJC360A 2"));
            Statement s3 = c.createStatement();
            // A third open statement finds no free section and fails with 7070.
            assertEquals(7070, assertThrows(SQLException.class, () -> s3.executeQuery("SELECT * FROM P")).getErrorCode());
            // Closing a statement also closes its result set.
            s1.close();
            assertTrue(r.isClosed());
            // After the switch to SERIALIZABLE, the query runs in section 1 of DDJS360A, the
            // package for the new isolation level.
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            sent.clear();
            c.createStatement().executeQuery("SELECT * FROM P");
            assertEquals(1, count("200D DDJS360A 1"));
        }
    }

    /** dropPackages sends DROP PACKAGE for each; Derby refuses the statement (not 51002), so it stops. */
    @Test
    void drop() throws Exception {
        try (Connection c = connect("")) {
            DB2ImplConnection impl = (DB2ImplConnection) ((JdbcConnection) c).getImplConnection();
            SQLException e = assertThrows(SQLException.class,
                    () -> impl.drdaConnection.sections.dropPackages(impl, new ReplyListener(impl.exceptions)));
            assertEquals("42X01", e.getSQLState());
            // One 200A note: the first refusal ended the loop before any other package was sent.
            assertEquals(1, count("200A "));
        }
    }
}
