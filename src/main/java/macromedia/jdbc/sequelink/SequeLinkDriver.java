package macromedia.jdbc.sequelink;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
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
}
