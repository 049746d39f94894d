package macromedia.jdbc.sequelink;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcDriver;

/** jdbc:macromedia:sequelink://host:port;ServerDataSource=ds */
public class SequeLinkDriver extends JdbcDriver {

    static {
        try {
            DriverManager.registerDriver(new SequeLinkDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SequeLinkDriver() {
        super("sequelink");
    }

    @Override
    protected ImplConnection open(Properties properties) throws SQLException {
        return new SequeLinkImplConnection(properties);
    }
}
