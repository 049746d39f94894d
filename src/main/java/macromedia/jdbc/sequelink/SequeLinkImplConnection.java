/*
 * Wraps one SequeLink ConnectionContext built from the connection properties. The constructor
 * connects it and sets the OEM id, and it deactivates the context again if setting the OEM id
 * fails. Transaction, isolation, catalog, savepoint and validity calls go straight to the context,
 * most with a fresh DiagnosticList. Batches and catalog queries run on SequeLinkImplStatement
 * objects made here. Savepoints are numbered per connection and reach the server under the name
 * serverName gives them.
 */
package macromedia.jdbc.sequelink;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcResultSet;
import macromedia.jdbc.slbase.BaseDatabaseMetaData;
import macromedia.sequelink.ctxt.CtxtAttributes;
import macromedia.sequelink.ctxt.conn.ConnectionContext;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.util.JDBCLogger;
import macromedia.sequelink.util.UnSyncVector;

/**
 * A SequeLink connection: the ConnectionContext made from the connection properties, connected
 * with autocommit on and checked against the OEM id (property OEMID); the java.sql calls go to it.
 */
public class SequeLinkImplConnection implements ImplConnection {

    /**
     * Package-level so that SequeLinkLob and SequeLinkXAConnection can call their LOB and XA
     * operations on this same context.
     */
    final ConnectionContext conCtxt;
    /** The driver's numbered messages, for its parameter classes. */
    final Message exceptions = Message.Gen;
    /** The java.sql.Connection handed out over this one. */
    Connection con;
    /**
     * Rises on every setSavepoint call, named or not, so the first savepoint gets id 1 and each
     * later one the next number.
     */
    private int savepoints;

    SequeLinkImplConnection(Properties properties) throws SQLException {
        conCtxt = new ConnectionContext(new CtxtAttributes(properties), new JDBCLogger());
        // If connect throws, the exception leaves the constructor as it is; only a failed OEM id
        // step deactivates the context first.
        conCtxt.connect(true, new DiagnosticList());
        try {
            conCtxt.setOemId(properties.getProperty("OEMID"), new DiagnosticList());
        } catch (SQLException e) {
            // Deactivates the context that is already connected, then rethrows the same exception.
            close();
            throw e;
        }
    }

    @Override
    public SequeLinkImplStatement createImplStatement() {
        return new SequeLinkImplStatement(this);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conCtxt.setAutoCommit(autoCommit, new DiagnosticList());
    }

    @Override
    public void commit() throws SQLException {
        conCtxt.commit(new DiagnosticList());
    }

    @Override
    public void rollback() throws SQLException {
        conCtxt.rollback(new DiagnosticList());
    }

    @Override
    public void close() throws SQLException {
        conCtxt.deactivate(new DiagnosticList());
    }

    @Override
    public boolean isValid(int timeoutSeconds) {
        try {
            // The answer depends only on whether testAlive throws an SQLException.
            conCtxt.testAlive(new DiagnosticList());
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** A batch of SQL texts runs as a statement batch. */
    @Override
    public int[] executeBatch(List<String> sql) throws SQLException {
        // A new statement serves each batch; finally closes it whether executeBatch returns or
        // throws.
        SequeLinkImplStatement statement = createImplStatement();
        try {
            return statement.executeBatch(sql);
        } finally {
            statement.close();
        }
    }

    int[] executeBatch(UnSyncVector sql, DiagnosticList diagnostics) throws SQLException {
        // Unlike the public overload, this takes the SQL texts as an UnSyncVector together with
        // the caller's DiagnosticList and passes both to the context.
        return conCtxt.executeBatch(sql, diagnostics);
    }

    /** Whether the server keeps LOBs of its own (setting 11404); CLOB and BLOB parameters go as such then. */
    boolean supportsLobsNatively() throws SQLException {
        // Any nonzero answer from supportsLobs counts as true.
        return conCtxt.supportsLobs(new DiagnosticList()) != 0;
    }

    /** The name of the server's row id column when it has one (settings 11029 and 11027), else null. */
    String getRowIdColumnName(DiagnosticList diagnostics) {
        try {
            // getKeysetName is asked only when getRowIdOptions returns nonzero. An SQLException
            // from either call yields null instead of propagating, so callers must read null as no
            // row id column.
            return conCtxt.getRowIdOptions(diagnostics) != 0 ? conCtxt.getKeysetName(diagnostics) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public ResultSet catalog(JdbcConnection connection, String method, Object[] args) throws SQLException {
        // Each catalog call makes a new statement, and BaseDatabaseMetaData.execute runs the named
        // metadata method with its arguments on it.
        return new JdbcResultSet(null, BaseDatabaseMetaData.execute(createImplStatement(), method, args));
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        conCtxt.setTransactionIsolation(level, new DiagnosticList());
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return conCtxt.getTransactionIsolation(new DiagnosticList());
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return conCtxt.supportsTransactionIsolation(level, new DiagnosticList());
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        conCtxt.setCatalog(catalog, new DiagnosticList());
    }

    @Override
    public String getCatalog() throws SQLException {
        return conCtxt.getCatalog(new DiagnosticList());
    }

    /** An unnamed savepoint is named on the server by its id. */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        // The counter rises before the server sets the savepoint, so a failed call still uses up
        // an id. For example, calls with null, then "x", then null give SAVEPOINT_1, x and
        // SAVEPOINT_3.
        SequeLinkSavepoint savepoint = new SequeLinkSavepoint(++savepoints, name);
        conCtxt.setSavepoint(savepoint.serverName(), new DiagnosticList());
        return savepoint;
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        conCtxt.releaseSavepoint(serverName(savepoint), new DiagnosticList());
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        conCtxt.rollbackToSavepoint(serverName(savepoint), new DiagnosticList());
    }

    private static String serverName(Savepoint savepoint) throws SQLException {
        // Any savepoint that is not a SequeLinkSavepoint fails with SQL state 3B001 before the
        // server is asked.
        if (!(savepoint instanceof SequeLinkSavepoint)) {
            throw new SQLException("Not a savepoint of this connection", "3B001");
        }
        return ((SequeLinkSavepoint) savepoint).serverName();
    }

    private static final class SequeLinkSavepoint implements Savepoint {
        private final int id;
        private final String name;

        SequeLinkSavepoint(int id, String name) {
            this.id = id;
            this.name = name;
        }

        String serverName() {
            // A named savepoint keeps its name on the server; an unnamed one is called SAVEPOINT_
            // followed by its id, such as SAVEPOINT_3.
            return name != null ? name : "SAVEPOINT_" + id;
        }

        @Override
        public int getSavepointId() throws SQLException {
            // Id and name exclude each other: a named savepoint has no id and an unnamed one has
            // no name, and asking for the missing one fails with HY024.
            if (name != null) {
                throw new SQLException("A named savepoint has no id", "HY024");
            }
            return id;
        }

        @Override
        public String getSavepointName() throws SQLException {
            if (name == null) {
                throw new SQLException("An unnamed savepoint has no name", "HY024");
            }
            return name;
        }
    }
}
