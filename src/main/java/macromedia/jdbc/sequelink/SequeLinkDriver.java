/*
 * Passes sequelink to the JdbcDriver base and registers one instance when the class loads. open
 * makes a SequeLinkImplConnection from the properties, and connection stores the JdbcConnection
 * that the base builds over it in that object's con field before handing it out.
 */
package macromedia.jdbc.sequelink;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcDriver;

/** jdbc:macromedia:sequelink://host:port;ServerDataSource=ds */
public class SequeLinkDriver extends JdbcDriver {

    static {
        register(new SequeLinkDriver());
    }

    public SequeLinkDriver() {
        super("sequelink");
    }

    @Override
    protected ImplConnection open(Properties properties) throws SQLException {
        return new SequeLinkImplConnection(properties);
    }

    /** The connection handed out is known to the implementation connection, for its parameters. */
    @Override
    protected JdbcConnection connection(ImplConnection impl, String url, Properties properties) {
        JdbcConnection connection = super.connection(impl, url, properties);
        ((SequeLinkImplConnection) impl).con = connection;
        return connection;
    }
}
