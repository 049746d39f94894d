/*
 * Presents a driver's ImplConnection as java.sql.Connection and hands out JdbcStatement objects
 * for plain, prepared and callable statements. Most calls first check a local closed flag and then
 * delegate to the implementation connection. Auto-commit is cached here, and only changes reach
 * the driver. DatabaseMetaData is a dynamic proxy that answers a few calls itself and sends each
 * ResultSet-returning catalog call to ImplConnection.catalog. Features with no driver hook throw
 * the SQLFeatureNotSupportedException built by unsupported.
 */
package macromedia.jdbc.base;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** The shared java.sql.Connection over a driver's {@link ImplConnection}. */
public class JdbcConnection implements Connection {

    /**
     * The driver's connection that does the work. unwrap and isWrapperFor also expose it.
     */
    final ImplConnection impl;
    final String url;
    /**
     * Connection properties as given at construction. getMetaData reads "user" from them; when
     * they come from JdbcDriver.parse, the name lookup ignores case.
     */
    final Properties properties;
    /**
     * Starts true, the JDBC default for a new connection, and afterwards holds the mode last
     * accepted by the driver.
     */
    private boolean autoCommit = true;
    /**
     * Set once by close and never cleared. checkOpen turns it into SQLState 08003 errors.
     */
    private boolean closed;

    public JdbcConnection(ImplConnection impl, String url, Properties properties) {
        this.impl = impl;
        this.url = url;
        this.properties = properties;
    }

    public ImplConnection getImplConnection() {
        return impl;
    }

    void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("Connection is closed", "08003");
        }
    }

    /**
     * Returned rather than thrown, so callers write throw unsupported(...). The message is the
     * feature name followed by " is not supported".
     */
    static SQLFeatureNotSupportedException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " is not supported");
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        // The statement gets a null SQL text, while prepareStatement and prepareCall pass the
        // text. All three build the same JdbcStatement class.
        return new JdbcStatement(this, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new JdbcStatement(this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        return new JdbcStatement(this, sql);
    }

    /**
     * Returned unchanged; no escape translation happens here.
     */
    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Only a real change goes to the driver. The cache is updated after impl succeeds, so a
        // failing call leaves getAutoCommit reporting the old mode.
        if (autoCommit != this.autoCommit) {
            impl.setAutoCommit(autoCommit);
            this.autoCommit = autoCommit;
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        impl.commit();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        impl.rollback();
    }

    @Override
    public void close() throws SQLException {
        // The flag is set before impl.close. If the driver's close throws, the connection still
        // counts as closed and a second close does nothing.
        if (!closed) {
            closed = true;
            impl.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A closed connection answers false without asking the driver. Otherwise the driver's
        // check decides, and its interface default throws SQLFeatureNotSupportedException.
        return !closed && impl.isValid(timeout);
    }

    /** DatabaseMetaData: catalog calls go to the driver's catalog code, the rest to the connection. */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // Each call makes a new proxy. Its equals and hashCode go by proxy identity, so two
        // getMetaData results are never equal.
        return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    switch (name) {
                        case "getConnection": return this;
                        case "getURL": return url;
                        case "getUserName": return properties.getProperty("user");
                        case "supportsTransactionIsolationLevel":
                            // The boxed level argument is unboxed and passed to the driver.
                            return impl.supportsTransactionIsolationLevel((Integer) args[0]);
                        case "toString": return "DatabaseMetaData of " + url;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default:
                            // Any method returning ResultSet (getTables, getColumns, ...) is
                            // treated as a catalog call, and the empty array stands in for the
                            // null args Proxy passes to no-argument methods. Everything else, such
                            // as getDatabaseProductName, throws SQLFeatureNotSupportedException,
                            // which leaves the proxy unwrapped because DatabaseMetaData methods
                            // declare SQLException.
                            if (method.getReturnType() == ResultSet.class) {
                                return impl.catalog(this, name, args == null ? new Object[0] : args);
                            }
                            throw unsupported(name);
                    }
                });
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw unsupported("setReadOnly");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw unsupported("isReadOnly");
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        impl.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return impl.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        impl.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return impl.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return impl.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        impl.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        // Type and concurrency reach the statement here, but the callable form below drops them.
        return new JdbcStatement(this, null, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return new JdbcStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // Type and concurrency are ignored, so the result is the same as prepareCall(sql).
        return prepareCall(sql);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw unsupported("getTypeMap");
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw unsupported("setTypeMap");
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw unsupported("setHoldability");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw unsupported("getHoldability");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        checkOpen();
        // Without a name, the driver receives null.
        return impl.setSavepoint(null);
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        checkOpen();
        return impl.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        checkOpen();
        impl.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        checkOpen();
        impl.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // All three options are dropped, type and concurrency included, giving a default
        // statement. The delegated call still checks that the connection is open.
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareCall(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw unsupported("generated keys");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw unsupported("generated keys");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw unsupported("generated keys");
    }

    @Override
    public Clob createClob() throws SQLException {
        throw unsupported("createClob");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw unsupported("createBlob");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw unsupported("createNClob");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return impl.createSQLXML();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Thrown with no details about which properties failed.
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw unsupported("getClientInfo");
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw unsupported("getClientInfo");
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkOpen();
        return impl.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkOpen();
        return impl.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw unsupported("setSchema");
    }

    @Override
    public String getSchema() throws SQLException {
        throw unsupported("getSchema");
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw unsupported("abort");
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw unsupported("setNetworkTimeout");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw unsupported("getNetworkTimeout");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The front end is tried first, then the implementation. For example,
        // unwrap(ImplConnection.class) returns impl because JdbcConnection does not implement that
        // interface, while unwrap(Connection.class) returns this.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        if (iface.isInstance(impl)) {
            return iface.cast(impl);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Same two checks as unwrap, so a true answer here means unwrap will succeed.
        return iface.isInstance(this) || iface.isInstance(impl);
    }
}
