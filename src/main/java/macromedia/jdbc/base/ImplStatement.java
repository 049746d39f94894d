package macromedia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * What each driver's implementation statement does for the front end's Statement,
 * PreparedStatement and CallableStatement ({@link JdbcStatement}).
 */
public interface ImplStatement {

    /** Runs SQL text directly; true when a result set follows. */
    boolean execute(String sql) throws SQLException;

    /** Prepares SQL text for {@link #execute(Object[], int[])}. */
    void prepare(String sql) throws SQLException;

    /**
     * Runs the prepared statement with these parameter values (index 0 is parameter 1; a Java
     * object, or null with its java.sql.Types in {@code types}); true when a result set follows.
     */
    boolean execute(Object[] values, int[] types) throws SQLException;

    /** The result set of the last execute, or null. */
    ImplResultSet getResultSet() throws SQLException;

    /** The update count of the last execute, or -1 when there is none. */
    int getUpdateCount() throws SQLException;

    /** Moves to the next result; true when it is a result set. */
    default boolean getMoreResults() throws SQLException {
        return false;
    }

    /** An output parameter's value after a call (index 1-based). */
    default Object getOutParameter(int index) throws SQLException {
        throw new SQLFeatureNotSupportedException("output parameters");
    }

    /** Rows to ask the server for at a time (0: the driver's own choice). */
    default void setFetchSize(int rows) throws SQLException {
    }

    /** The most rows a result set gives (0: no limit). */
    default void setMaxRows(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("setMaxRows");
    }

    default void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("setQueryTimeout");
    }

    /** Stops the statement running now (called from another thread). */
    default void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancel");
    }

    default java.sql.SQLWarning getWarnings() throws SQLException {
        return null;
    }

    default void clearWarnings() throws SQLException {
    }

    void close() throws SQLException;
}
