/*
 * Checks the driver's CLOB, BLOB and XA support against an in-process SequeLinkServer. The server
 * listens on port 0, is started once before all tests and is closed after them. Each test names
 * its own data source in the URL built by SequeLinkDriverTest.url. The LOB tests read fetched LOB
 * columns, edit them and insert them back as parameters. The XA tests run transaction branches on
 * one XA connection, then finish a prepared branch through recover on a second connection.
 */
package macromedia.jdbc.sequelink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sequelink.SequeLinkServer;

class SequeLinkLobXaTest {

    static SequeLinkServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new SequeLinkServer(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void lobsOfAFetchedRow() throws Exception {
        try (Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(server, "lobs"), "sl", "sl");
                Statement s = c.createStatement()) {
            s.execute("CREATE TABLE L(ID INT, C CLOB, B BLOB)");
            s.execute("INSERT INTO L VALUES (1, 'hello SequeLink world', X'0102030405')");
            try (ResultSet rs = s.executeQuery("SELECT C, B FROM L");
                    PreparedStatement ps = c.prepareStatement("INSERT INTO L VALUES (2, ?, ?)")) {
                assertTrue(rs.next());
                Clob clob = rs.getClob(1);
                // "hello SequeLink world" is 5 + 1 + 9 + 1 + 5 = 21 characters, so "SequeLink"
                // starts at 1-based position 7 and "world" at 17.
                assertEquals(21, clob.length());
                assertEquals("SequeLink", clob.getSubString(7, 9));
                assertEquals(17, clob.position("world", 1));
                // Overwrites positions 7 to 9 ("Seq") in place without shifting the rest and
                // returns the 3 characters written, giving "hello ABCueLink world".
                assertEquals(3, clob.setString(7, "ABC"));
                assertEquals("hello ABCueLink world", new BufferedReader(clob.getCharacterStream()).readLine());
                // Cutting to 5 leaves "hello", which the row inserted below must carry.
                clob.truncate(5);
                assertEquals(5, clob.length());
                Blob blob = rs.getBlob(2);
                // The bytes are 01 to 05, so bytes 2 and 3 are {2, 3} and {4, 5} starts at 4.
                // Writing 9 at position 1 and then truncating to 3 gives {9, 2, 3}.
                assertArrayEquals(new byte[] {2, 3}, blob.getBytes(2, 2));
                assertEquals(4, blob.position(new byte[] {4, 5}, 1));
                assertEquals(1, blob.setBytes(1, new byte[] {9}));
                blob.truncate(3);
                assertArrayEquals(new byte[] {9, 2, 3}, blob.getBinaryStream().readAllBytes());
                // The edited and truncated locators are bound as values, and the query on ID 2
                // below checks that the edits, not the stored originals, were inserted.
                ps.setClob(1, clob);
                ps.setBlob(2, blob);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT C, B FROM L WHERE ID = 2")) {
                assertTrue(rs.next());
                // A length past the end returns only what is there: 100 asked, "hello" and {9, 2,
                // 3} expected.
                assertEquals("hello", rs.getClob(1).getSubString(1, 100));
                assertArrayEquals(new byte[] {9, 2, 3}, rs.getBlob(2).getBytes(1, 100));
            }
        }
    }

    /** CLOB and BLOB columns, short and long, read as strings, bytes and streams; a BLOB's string is its bytes'. */
    @Test
    void lobsReadAsValues() throws Exception {
        try (Connection c = DriverManager.getConnection(SequeLinkDriverTest.url(server, "lobvalues"), "sl", "sl");
                Statement s = c.createStatement()) {
            s.execute("CREATE TABLE L(ID INT, C CLOB, B BLOB)");
            // Covers a short value and a long one (120,000 characters) with a non-ASCII character,
            // so the UTF-8 bytes outnumber the characters.
            String[] texts = {"héllo", "é+".repeat(60_000)};
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO L VALUES (?, ?, ?)")) {
                for (int i = 0; i < texts.length; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, texts[i]);
                    ps.setBytes(3, texts[i].getBytes(StandardCharsets.UTF_8));
                    ps.executeUpdate();
                }
            }
            try (ResultSet rs = s.executeQuery("SELECT C, B FROM L ORDER BY ID")) {
                for (String text : texts) {
                    assertTrue(rs.next());
                    assertEquals(text, rs.getString(1));
                    StringWriter chars = new StringWriter();
                    rs.getCharacterStream(1).transferTo(chars);
                    assertEquals(text, chars.toString());
                    assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), rs.getBytes(2));
                    // getString on a BLOB column is expected to map each byte to one character, as
                    // ISO-8859-1 does, rather than decode UTF-8.
                    assertEquals(new String(rs.getBytes(2), StandardCharsets.ISO_8859_1), rs.getString(2));
                    assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), rs.getBinaryStream(2).readAllBytes());
                }
            }
        }
    }

    /**
     * The component names match the Xid getters, so the record's accessors implement the
     * interface.
     */
    record TestXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid {
    }

    static Xid xid(int branch) {
        // All branches share format id 7 and the global id. They differ only in the one-byte
        // branch qualifier, which recover returns below.
        return new TestXid(7, "global".getBytes(), new byte[] {(byte) branch});
    }

    static int rows(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM X")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void xaBranches() throws Exception {
        SequeLinkXADataSource ds = new SequeLinkXADataSource();
        ds.setURL(SequeLinkDriverTest.url(server, "xa"));
        ds.setUser("sl");
        ds.setPassword("sl");
        XAConnection first = ds.getXAConnection();
        XAResource xa = first.getXAResource();
        Connection c = first.getConnection();
        c.createStatement().execute("CREATE TABLE X(ID INT)");
        assertEquals(0, xa.getTransactionTimeout());
        // Five branches, each inserting its own number and ended with TMSUCCESS, so all of them
        // are still open for a decision.
        for (int branch = 1; branch <= 5; branch++) {
            xa.start(xid(branch), XAResource.TMNOFLAGS);
            c.createStatement().executeUpdate("INSERT INTO X VALUES (" + branch + ")");
            xa.end(xid(branch), XAResource.TMSUCCESS);
        }
        // None of the branch inserts is visible on the connection until a branch commits.
        assertEquals(0, rows(c));
        // Branch 1 commits in two phases, 2 in one phase, 3 rolls back, 4 stays prepared and 5 is
        // prepared then forgotten, so only rows 1 and 2 count.
        assertEquals(XAResource.XA_OK, xa.prepare(xid(1)));
        xa.commit(xid(1), false);
        xa.commit(xid(2), true);
        xa.rollback(xid(3));
        xa.prepare(xid(4));
        xa.prepare(xid(5));
        xa.forget(xid(5));
        assertEquals(2, rows(c));
        first.close();

        XAConnection second = ds.getXAConnection();
        XAResource recovery = second.getXAResource();
        // A fresh connection finds only branch 4 in doubt, because branch 5 was forgotten.
        // Committing it adds row 4, and a second scan is empty.
        Xid[] prepared = recovery.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, prepared.length);
        assertArrayEquals(new byte[] {4}, prepared[0].getBranchQualifier());
        recovery.commit(prepared[0], false);
        assertEquals(3, rows(second.getConnection()));
        assertEquals(0, recovery.recover(XAResource.TMSTARTRSCAN).length);
        second.close();
    }

    /** A branch the server does not know, and a two-phase commit of a branch never prepared. */
    @Test
    void xaErrors() throws Exception {
        SequeLinkXADataSource ds = new SequeLinkXADataSource();
        ds.setURL(SequeLinkDriverTest.url(server, "xaerrors"));
        XAConnection xc = ds.getXAConnection("sl", "sl");
        XAResource xa = xc.getXAResource();
        // A commit of a branch the server never saw fails with XAER_NOTA.
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.commit(xid(9), false)).errorCode);
        xa.start(xid(1), XAResource.TMNOFLAGS);
        xa.end(xid(1), XAResource.TMSUCCESS);
        // A two-phase commit of an ended but unprepared branch is a protocol error. The rollback
        // then disposes of the branch before the connection closes.
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa.commit(xid(1), false)).errorCode);
        xa.rollback(xid(1));
        xc.close();
    }
}
