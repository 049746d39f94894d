/*
 * Stand-in for an Informix database server: a small SQLI server that speaks exactly what
 * macromedia.jdbc.informix.sqli.SqliStatement writes and reads (login, request items, reply
 * tokens, column descriptors, tuple encodings, error numbers),
 * with H2 (jdbc:h2:mem:<database>;DB_CLOSE_DELAY=-1) doing all the SQL work. It listens on the
 * loopback address only; each client gets one thread and one H2 connection (SqliSession).
 *
 * Settings (constructor, or main's arguments after the port, as name=value):
 *   user=informix         the one user name accepted at login (another name gets -951)
 *   password=informix     its password (a wrong one gets -952)
 *   databases=stores      comma-separated names of the databases served; a login or DATABASE
 *                         statement naming another one gets -329
 *   logging=true          the databases are logged: BEGIN WORK/COMMIT/ROLLBACK work, and a
 *                         statement run outside a transaction opens one that the client ends
 *                         (token 99); false: no transactions (-256)
 *
 * Start alone: java -cp <test classpath> informix.InformixServer <port> [name=value ...]
 * (port 0 picks a free port); it prints the port it listens on.
 */
package informix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class InformixServer implements AutoCloseable {

    final String user;
    final String password;
    final boolean logging;
    final Set<String> databases = new LinkedHashSet<>();
    private final ServerSocket listener;

    /** A server with the default settings: user and password informix, database stores, logged. */
    public InformixServer(int port) throws IOException {
        this(port, "informix", "informix", true, "stores");
    }

    public InformixServer(int port, String user, String password, boolean logging, String... databases)
            throws IOException {
        this.user = user;
        this.password = password;
        this.logging = logging;
        for (String db : databases) {
            this.databases.add(db.trim().toLowerCase(Locale.ROOT));
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "informix-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Only new logins stop here. Sessions already open keep running on their own threads,
        // unlike shutting down an Informix server.
        listener.close();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = listener.accept();
                Thread t = new Thread(new SqliSession(this, client), "informix-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** Opens the H2 database behind an Informix database name that this server serves. */
    Connection open(String database) throws SQLException {
        // The data lives only in H2's memory until the JVM exits, where an Informix database is
        // kept on disk. A served name that was never used opens empty.
        return DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("user", "informix", "password", "informix",
                "databases", "stores", "logging", "true"));
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            o.put(kv[0].toLowerCase(Locale.ROOT), kv.length > 1 ? kv[1] : "");
        }
        InformixServer server = new InformixServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                o.get("user"), o.get("password"), Boolean.parseBoolean(o.get("logging")),
                o.get("databases").split(","));
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }
}
