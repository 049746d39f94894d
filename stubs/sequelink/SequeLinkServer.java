package sequelink;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for a SequeLink server, for tests and local runs: it speaks the SSP layout of the
 * driver's macromedia.sequelink.ssp layer (see SspConnection) on a loopback port and does the
 * work in H2: each server data source is an in-memory H2 database of that name, which is also the
 * session's catalog.
 * Settings (system properties): sequelink.user and sequelink.password, the only credentials it
 * accepts (default sl / sl); sequelink.catalogs=false makes it a server without catalogs. It offers the user/password mechanism UIDPWD and reports version
 * 5.5 unless started otherwise from code.
 * Start alone: java ... sequelink.SequeLinkServer [port]   (port 0 = any free port)
 */
public class SequeLinkServer implements Closeable {

    public static final int VERSION_55 = 0x05050000;

    final String user = System.getProperty("sequelink.user", "sl");
    final String password = System.getProperty("sequelink.password", "sl");
    final boolean hasCatalogs = Boolean.parseBoolean(System.getProperty("sequelink.catalogs", "true"));
    final int version;
    final String[] mechanisms;
    /** Catalog name (as H2 reports it) to data source name, for every database opened so far. */
    final Map<String, String> catalogs = new ConcurrentHashMap<>();
    /** The open sessions by number, for cancels that come on a connection of their own. */
    final Map<Integer, SspConnection> sessions = new ConcurrentHashMap<>();
    final AtomicInteger nextSession = new AtomicInteger();
    /** The XA branches of all sessions, by format id, global transaction id and branch qualifier. */
    final Map<String, SspConnection.Branch> branches = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;

    public SequeLinkServer(int port) throws IOException {
        this(port, VERSION_55, "UIDPWD");
    }

    public SequeLinkServer(int port, int version, String... mechanisms) throws IOException {
        this.version = version;
        this.mechanisms = mechanisms;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "SequeLinkServer " + getPort());
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> {
                    try (socket) {
                        new SspConnection(this, socket).run();
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        sockets.remove(socket);
                    }
                }, "SSP " + socket.getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /**
     * The procedure SL_DIVIDE(N INOUT, D IN, R OUT), declared in each session's
     * database: N becomes N / D and R the remainder; as an H2
     * procedure it returns the parameters' values as the columns of one row.
     */
    public static ResultSet divide(Connection c, Integer n, Integer d, Integer r) throws SQLException {
        SimpleResultSet row = new SimpleResultSet();
        for (String name : new String[] {"N", "D", "R"}) {
            row.addColumn(name, Types.INTEGER, 10, 0);
        }
        if (!c.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
            row.addRow(n / d, d, n % d);
        }
        return row;
    }

    public static void main(String[] args) throws Exception {
        SequeLinkServer server = new SequeLinkServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SequeLink stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
