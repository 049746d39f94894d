/*
 * Pairs a JdbcConnection with XA opened on its SequeLink session. The constructor unwraps the
 * SequeLinkImplConnection and calls xa_open on its context, and close calls xa_close before it
 * closes the connection. Each getXAResource call makes a new SequeLinkXAResource over that same
 * context. All four listener methods throw UnsupportedOperationException.
 */
package macromedia.jdbc.sequelink;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import macromedia.jdbc.base.JdbcConnection;
import macromedia.sequelink.ssp.DiagnosticList;

/** A SequeLink connection with XA opened on its session: the connection and its XAResource. */
final class SequeLinkXAConnection implements XAConnection {

    private final JdbcConnection connection;
    private final SequeLinkImplConnection impl;

    SequeLinkXAConnection(JdbcConnection connection) throws SQLException {
        this.connection = connection;
        // unwrap must yield the SequeLink implementation. XA opens while the object is being
        // built, so a failure there leaves no XAConnection.
        this.impl = connection.unwrap(SequeLinkImplConnection.class);
        impl.conCtxt.xa_open(new DiagnosticList());
    }

    @Override
    public XAResource getXAResource() {
        return new SequeLinkXAResource(impl.conCtxt);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // finally closes the JDBC connection even when xa_close throws, and that exception still
        // propagates.
        try {
            impl.conCtxt.xa_close(new DiagnosticList());
        } finally {
            connection.close();
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        throw new UnsupportedOperationException("connection event listeners");
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        throw new UnsupportedOperationException("connection event listeners");
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("statement event listeners");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("statement event listeners");
    }
}
