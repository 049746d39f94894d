package sequelink;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SequeLink server, for tests and local runs: it speaks the SSP layout of the
 * driver's macromedia.sequelink.ssp layer (see SspConnection) on a loopback port and does the
 * work in H2: each server data source is an in-memory H2 database of that name, which is also the
 * session's catalog.
 * Settings (system properties): sequelink.user and sequelink.password, the only credentials it
 * accepts (default sl / sl). It offers the user/password mechanism UIDPWD and reports version
 * 5.5 unless started otherwise from code.
 * Start alone: java ... sequelink.SequeLinkServer [port]   (port 0 = any free port)
 */
public class SequeLinkServer implements Closeable {

    public static final int VERSION_55 = 0x05050000;

    final String user = System.getProperty("sequelink.user", "sl");
    final String password = System.getProperty("sequelink.password", "sl");
    final int version;
    final String[] mechanisms;
    /** Catalog name (as H2 reports it) to data source name, for every database opened so far. */
    final Map<String, String> catalogs = new ConcurrentHashMap<>();
    /** The open sessions by number, for cancels that come on a connection of their own. */
    final Map<Integer, SspConnection> sessions = new ConcurrentHashMap<>();
    final AtomicInteger nextSession = new AtomicInteger();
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

    public static void main(String[] args) throws Exception {
        SequeLinkServer server = new SequeLinkServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SequeLink stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
