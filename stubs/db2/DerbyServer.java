package db2;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Not a stand-in: starts Apache Derby's own Network Server, a real DRDA server, on loopback, for the
 * DB2 driver. Derby checks passwords (BUILTIN authentication) against the one user set here,
 * {@link #USER}/{@link #PASSWORD}, and holds the database {@link #DATABASE}, created at start in a
 * fresh directory. Run alone: {@code java ... db2.DerbyServer 1527} (port 0 picks a free one).
 */
public final class DerbyServer implements AutoCloseable {

    public static final String USER = "db2user";
    public static final String PASSWORD = "db2pass";
    public static final String DATABASE = "sample";

    private final NetworkServerControl server;
    public final int port;

    public DerbyServer(int port) throws Exception {
        File home = Files.createTempDirectory("derby").toFile();
        System.setProperty("derby.system.home", home.getPath());
        System.setProperty("derby.connection.requireAuthentication", "true");
        System.setProperty("derby.authentication.provider", "BUILTIN");
        System.setProperty("derby.user." + USER, PASSWORD);
        System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
        try (Connection connection = embedded(true)) {
            DerbyCatalog.create(connection);
        }
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        this.port = port;
        server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port, USER, PASSWORD);
        server.start(new PrintWriter(System.out, true));
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** A connection of Derby's own (embedded, in this JVM) to the database the server serves. */
    public Connection embedded(boolean create) throws SQLException {
        return DriverManager.getConnection("jdbc:derby:" + DATABASE + (create ? ";create=true" : ""), USER, PASSWORD);
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        // 1527 is Derby's default port, while a DB2 server listens on 50000 by default.
        DerbyServer server = new DerbyServer(args.length > 0 ? Integer.parseInt(args[0]) : 1527);
        System.out.println("Derby Network Server on 127.0.0.1:" + server.port + ", database " + DATABASE
                + ", user " + USER + ", password " + PASSWORD);
        Thread.currentThread().join();
    }
}
