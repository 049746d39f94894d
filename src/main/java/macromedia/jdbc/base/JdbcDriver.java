/*
 * Turns a macromedia URL and a Properties argument into one property set and opens a connection
 * through a concrete subclass. connect checks the prefix, then parse merges the Properties
 * argument, host and port, and the URL pairs, in that order. open lets the subclass build the
 * ImplConnection from them, and connection wraps it in a JdbcConnection. Subclasses register an
 * instance through register.
 */
package macromedia.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The shared java.sql.Driver: takes {@code jdbc:macromedia:<sub>://host:port;Name=value;...},
 * puts host, port, the pairs and the Properties argument into one set of connection properties
 * (names case-insensitive) and hands them to the driver's own implementation connection.
 */
public abstract class JdbcDriver implements Driver {

    private final String prefix;

    protected JdbcDriver(String subprotocol) {
        prefix = "jdbc:macromedia:" + subprotocol + "://";
    }

    /** Registers a driver with DriverManager; each driver calls it from its static initializer. */
    protected static void register(JdbcDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            // The call runs during class initialization, so a failure surfaces as an initializer
            // error and the driver class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Opens the driver's implementation connection: socket, handshake and logon. */
    protected abstract ImplConnection open(Properties properties) throws SQLException;

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for another driver's URL lets DriverManager move on to the other
            // registered drivers.
            return null;
        }
        Properties properties = parse(url, info);
        // Parsing comes first, so a malformed port fails before open is reached. If open throws,
        // no JdbcConnection is made.
        return connection(open(properties), url, properties);
    }

    /** The java.sql.Connection handed out over the implementation connection. */
    protected JdbcConnection connection(ImplConnection impl, String url, Properties properties) {
        return new JdbcConnection(impl, url, properties);
    }

    Properties parse(String url, Properties info) throws SQLException {
        // Exact lookups win. On a miss, the names are scanned ignoring case, so "DatabaseName" set
        // from the URL is found by getProperty("databasename").
        Properties properties = new Properties() {
            @Override
            public String getProperty(String key) {
                String value = super.getProperty(key);
                if (value == null) {
                    for (String name : stringPropertyNames()) {
                        if (name.equalsIgnoreCase(key)) {
                            return super.getProperty(name);
                        }
                    }
                }
                return value;
            }
        };
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                properties.setProperty(name, info.getProperty(name));
            }
        }
        // Later settings replace earlier ones under the same exact name: info is copied first,
        // then host and port, then URL pairs. So ";host=x" in the URL overrides both the address
        // and info.
        String[] parts = url.substring(prefix.length()).split(";");
        String address = parts[0];
        // The last colon splits host from port: "myhost:1433" gives host "myhost" and port "1433".
        // With no colon, the port is an empty string.
        int colon = address.lastIndexOf(':');
        try {
            properties.setProperty("host", colon < 0 ? address : address.substring(0, colon));
            // Parsing and reprinting normalizes the port, so "01433" becomes "1433". Non-numeric
            // or empty text after the colon raises SQLState 08001.
            properties.setProperty("port", colon < 0 ? "" : String.valueOf(Integer.parseInt(address.substring(colon + 1))));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid port in URL: " + url, "08001");
        }
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Only parts with a name before '=' count. Empty parts from ";;" or a trailing ';',
            // parts without '=', and parts like "=value" are skipped. A value may itself contain
            // '='.
            if (eq > 0) {
                properties.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        return properties;
    }

    @Override
    public boolean acceptsURL(String url) {
        // The prefix is matched ignoring case, and the rest of the URL is not checked here. A null
        // URL is refused.
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
