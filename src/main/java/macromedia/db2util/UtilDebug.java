/*
 * Logs packet trace marks for a socket to the macromedia.db2util logger at level FINE; each record
 * shows the socket, the byte position and the mark, and markOmitted adds the byte count.
 */
package macromedia.db2util;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Trace marks in the packets written to a socket, logged at FINE. */
public final class UtilDebug {

    private static final Logger LOG = Logger.getLogger("macromedia.db2util");

    private UtilDebug() {
    }

    public static void markPosition(Socket socket, int position, String mark, boolean begin) {
        LOG.log(Level.FINE, "{0} @{1}: {2}", new Object[] { socket, position, mark });
    }

    public static void markOmitted(Socket socket, int position, int length, String mark) {
        LOG.log(Level.FINE, "{0} @{1} ({2} bytes): {3}", new Object[] { socket, position, length, mark });
    }
}
