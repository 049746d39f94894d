/*
 * Registers one instance through JdbcDriver.register when the class loads, passes the name
 * "informix" to the base class, and opens each connection as an InformixImplConnection, which
 * connects and logs in from the properties.
 */
package macromedia.jdbc.informix;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcDriver;

/** {@code jdbc:macromedia:informix://host:port;InformixServer=server;DatabaseName=db}. */
public class InformixDriver extends JdbcDriver {

    static {
        register(new InformixDriver());
    }

    public InformixDriver() {
        super("informix");
    }

    @Override
    protected ImplConnection open(Properties properties) throws SQLException {
        return new InformixImplConnection(properties);
    }
}
