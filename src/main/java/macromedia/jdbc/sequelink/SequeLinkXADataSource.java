/*
 * Builds XA connections from a stored URL, user and password. getXAConnection puts any non-null
 * user and password into a Properties object and passes them, with the URL, to a new
 * SequeLinkDriver. It then wraps the JdbcConnection that comes back in a SequeLinkXAConnection.
 * Call the setters before the no-argument getXAConnection, which reads these fields. The log
 * writer, login timeout and parent logger calls all throw SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.sequelink;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import macromedia.jdbc.base.JdbcConnection;

/**
 * XA connections to a SequeLink server: the URL as the driver takes it
 * (jdbc:macromedia:sequelink://host:port;ServerDataSource=ds;...), with the user and password.
 */
public class SequeLinkXADataSource implements XADataSource {

    private String url;
    private String user;
    private String password;

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        // Delegates with the stored fields, so a user or password that was never set stays null
        // and is left out of the properties.
        return getXAConnection(user, password);
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        // Under the JDBC Driver contract, connect returns null for a URL the driver does not
        // accept. That null is caught below instead of being wrapped.
        JdbcConnection connection = (JdbcConnection) new SequeLinkDriver().connect(url, info);
        if (connection == null) {
            // Reports the rejected URL with SQLState 08001, the class for a failure to establish a
            // connection.
            throw new SQLException("Not a SequeLink URL: " + url, "08001");
        }
        return new SequeLinkXAConnection(connection);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new SQLFeatureNotSupportedException("getLogWriter");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException("setLogWriter");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("setLoginTimeout");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("getLoginTimeout");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
