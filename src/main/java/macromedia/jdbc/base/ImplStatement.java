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

    void close() throws SQLException;
}
