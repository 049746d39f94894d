/*
 * Registers one driver instance when the class loads, opens a DB2ImplConnection for each connect,
 * and stores the java.sql.Connection that the base class builds back on that implementation.
 */
package macromedia.jdbc.db2;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcDriver;

/** The DB2 driver: {@code jdbc:macromedia:db2://host:port;DatabaseName=db}. */
public class DB2Driver extends JdbcDriver {

    static {
        register(new DB2Driver());
    }

    public DB2Driver() {
        super("db2");
    }

    @Override
    protected ImplConnection open(Properties properties) throws SQLException {
        // Each call opens a new implementation connection from the given properties.
        return new DB2ImplConnection(properties);
    }

    /** The connection keeps the java.sql.Connection, for the catalog lookups of its calls. */
    @Override
    protected JdbcConnection connection(ImplConnection impl, String url, Properties properties) {
        // The wrapper is stored on the implementation before it is returned, so the implementation
        // already holds it when the caller first uses it.
        JdbcConnection connection = super.connection(impl, url, properties);
        ((DB2ImplConnection) impl).jdbcConnection = connection;
        return connection;
    }
}
