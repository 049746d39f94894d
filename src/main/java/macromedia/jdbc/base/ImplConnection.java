package macromedia.jdbc.base;

import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.List;

/**
 * What each driver's implementation connection does for the shared java.sql front end
 * ({@link JdbcConnection}). A method that a driver's code does not reach keeps its default,
 * which throws SQLFeatureNotSupportedException.
 */
public interface ImplConnection {

    /** A new statement of the driver's own. */
    default ImplStatement createImplStatement() throws SQLException {
        throw new SQLFeatureNotSupportedException("statements");
    }

    /**
     * A new statement whose result sets have this java.sql.ResultSet type and concurrency; the
     * default makes the plain statement of {@link #createImplStatement()}.
     */
    default ImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Type and concurrency are dropped here, so a driver that cannot scroll hands back a
        // forward-only statement rather than failing.
        return createImplStatement();
    }

    /**
     * JdbcConnection calls this only when the value changes.
     */
    void setAutoCommit(boolean autoCommit) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;

    /** Ends the session and closes the socket. */
    void close() throws SQLException;

    /** Warnings the connection's own replies reported, chained; null when there are none. */
    default SQLWarning getWarnings() throws SQLException {
        return null;
    }

    default void clearWarnings() throws SQLException {
    }

    /**
     * JdbcConnection answers false itself for a closed connection, so this is reached only while
     * it is open; the default makes isValid throw.
     */
    default boolean isValid(int timeoutSeconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("isValid");
    }

    /** Runs SQL texts as one batch; the default runs them one by one. */
    default int[] executeBatch(List<String> sql) throws SQLException {
        int[] counts = new int[sql.size()];
        for (int i = 0; i < counts.length; i++) {
            // A fresh statement for each text, closed in the finally block even when the text
            // fails.
            ImplStatement statement = createImplStatement();
            try {
                statement.execute(sql.get(i));
                // A text that returns rows records -1 here instead of failing the batch.
                counts[i] = statement.getUpdateCount();
            } catch (SQLException e) {
                // Only the counts of texts before the failing one are kept, and later texts never
                // run; a failure at the third text (i = 2) reports two counts.
                int[] done = new int[i];
                System.arraycopy(counts, 0, done, 0, i);
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
            } finally {
                statement.close();
            }
        }
        return counts;
    }

    default void setTransactionIsolation(int level) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTransactionIsolation");
    }

    default int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTransactionIsolation");
    }

    /**
     * Reached through DatabaseMetaData.supportsTransactionIsolationLevel.
     */
    default boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        throw new SQLFeatureNotSupportedException("supportsTransactionIsolationLevel");
    }

    default void setCatalog(String catalog) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCatalog");
    }

    default String getCatalog() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCatalog");
    }

    /**
     * JdbcConnection.setSavepoint() with no name passes null here.
     */
    default Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSavepoint");
    }

    default void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("releaseSavepoint");
    }

    default void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("rollback to savepoint");
    }

    default Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct");
    }

    default Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf");
    }

    default SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML");
    }

    /**
     * A DatabaseMetaData catalog call (getTables, getColumns, ...) run by the driver's own catalog
     * code; {@code method} is the java.sql.DatabaseMetaData method name, {@code args} its arguments.
     */
    default ResultSet catalog(JdbcConnection connection, String method, Object[] args) throws SQLException {
        // Called for every DatabaseMetaData method that returns a ResultSet; args is never null,
        // and is an empty array for methods without arguments.
        throw new SQLFeatureNotSupportedException(method);
    }
}
