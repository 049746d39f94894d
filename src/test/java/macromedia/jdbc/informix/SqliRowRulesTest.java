/*
 * Replays one fixed byte script from a bare ServerSocket to check how the driver decodes rows. The
 * script is written with DataOutputStream, as big-endian shorts and ints, in this order: a login
 * reply, a three-column describe, tuples in two groups, and the closing replies. A host thread
 * writes the whole script on accept and drains whatever the driver sends, so replies never depend
 * on requests and must come in the exact order the driver reads them.
 */
package macromedia.jdbc.informix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Row decoding rules on hand-built replies, which the stand-in (exact tuples, fixed scales) never sends. */
class SqliRowRulesTest {

    /**
     * out writes into bytes, and the script is taken from bytes once, after all writes.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * writeShort keeps only the low 16 bits of each int.
     */
    private void shorts(int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** A tuple: the floating DECIMAL(16) exponent byte and digits, a DATE, an INTEGER, then filler. */
    private void tuple(int first, int digit, int date, int integer, int filler) throws IOException {
        shorts(14, 0);
        // 18 is 1 exponent byte + 1 digit byte + 8 zero bytes + 4 date bytes + 4 integer bytes,
        // which matches the row width 18 in the describe. Any filler makes the tuple longer than
        // its columns, so the next tuple decodes right only if those extra bytes are skipped.
        out.writeInt(18 + filler);
        out.writeByte(first);
        out.writeByte(digit);
        out.write(new byte[8]);
        out.writeInt(date);
        out.writeInt(integer);
        out.write(new byte[filler]);
    }

    @Test
    void negativeFloatingDecimalsNullDatesAndLongTuplesOverTwoFetches() throws Exception {
        shorts(26, 2 << 8 | 60, 0, 100, 101, 0, 0, 1, 'v' << 8, 11, 1210, 0, 127); // login accepted
        shorts(8, 2, 1, 0, 0, 18, 3, 6); // describe: SELECT, id 1, row width 18, 3 columns
        shorts(0, 0, 5, 0, 0, 0, 16 << 8 | 255, 2, 10, 7, 0, 0, 0, 4, 4, 14, 2, 0, 0, 0, 4);
        // Column names d, t and i, each ending in NUL.
        out.write("d\0t\0i\0".getBytes());
        shorts(15, 0, 0, 0, 0, 0, 0, 0, 12); // done; end of the prepare reply
        shorts(12); // the query is opened
        tuple(0x3E, 99, Integer.MIN_VALUE, 7, 2); // -1, NULL, two bytes more than the columns
        tuple(0x3F, 99, 1, 8, 0); // -0.01, 1900-01-01
        // A second 12 splits the tuples into two groups: the first two rows, then the third.
        shorts(12);
        tuple(0, 0, 2, 9, 0); // NULL decimal
        shorts(15, 0, 0, 3, 0, 0, 0, 0, 12); // done: end of data
        shorts(12, 12); // the statement freed; the session ended
        byte[] script = bytes.toByteArray();
        // Port 0 takes a free port, and the loopback address keeps the listener local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread host = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(script);
                    // Draining the driver's output until it closes keeps its writes from blocking
                    // while the script plays.
                    s.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    // the client has gone
                }
            });
            host.start();
            // The URL has no user or password; the script accepts the login whatever is sent.
            try (Connection c = DriverManager.getConnection("jdbc:macromedia:informix://localhost:"
                    + server.getLocalPort() + ";InformixServer=ol;DatabaseName=stores");
                 PreparedStatement ps = c.prepareStatement("select d, t, i from t")) {
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(new BigDecimal("-1"), rs.getBigDecimal(1));
                assertNull(rs.getDate(2));
                assertEquals(7, rs.getInt(3));
                assertTrue(rs.next());
                assertEquals(new BigDecimal("-0.01"), rs.getBigDecimal(1));
                assertEquals(java.sql.Date.valueOf("1900-01-01"), rs.getDate(2));
                assertEquals(8, rs.getInt(3));
                assertTrue(rs.next());
                assertNull(rs.getBigDecimal(1));
                assertEquals(9, rs.getInt(3));
                assertFalse(rs.next());
            }
            // Waits at most 5000 ms so that a host stuck on the socket cannot hang the test.
            host.join(5000);
        }
    }
}
