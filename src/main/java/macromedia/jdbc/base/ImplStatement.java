package macromedia.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.List;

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
        // With this default a driver shows only the first result of each execute.
        return false;
    }

    /** An output parameter's value after a call (index 1-based). */
    default Object getOutParameter(int index) throws SQLException {
        throw new SQLFeatureNotSupportedException("output parameters");
    }

    /** Runs the prepared statement with each parameter set (as {@link #execute(Object[], int[])}); the update counts. */
    default int[] executeBatch(List<Object[]> values, List<int[]> types) throws SQLException {
        // values and types must be the same length; types.get(i) is read for every set in values.
        int[] counts = new int[values.size()];
        for (int i = 0; i < counts.length; i++) {
            try {
                if (execute(values.get(i), types.get(i))) {
                    // A row-returning set fails the batch with SQLState 07000; the catch below
                    // turns this into a BatchUpdateException like any other failure.
                    throw new SQLException("A batch statement returned a result set", "07000");
                }
            } catch (SQLException e) {
                // The counts of the sets before the failing one only; a failure at set 3 (i = 2)
                // reports two counts, and later sets never run.
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, i), e);
            }
            // Read outside the try, so an error from getUpdateCount surfaces as a plain
            // SQLException without the counts so far.
            counts[i] = getUpdateCount();
        }
        return counts;
    }

    default void setMaxRows(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("setMaxRows");
    }

    default void setMaxFieldSize(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("setMaxFieldSize");
    }

    default void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancel");
    }

    default void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("setQueryTimeout");
    }

    /**
     * index is 1-based, matching getOutParameter.
     */
    default void registerOutParameter(int index, int sqlType) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    default void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    /** The columns of the prepared statement's result (before it runs), or null when it has none. */
    default ImplResultSet getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getMetaData");
    }

    default ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getParameterMetaData");
    }

    /** The keys the last execute generated (requested with Statement.RETURN_GENERATED_KEYS). */
    default ImplResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("getGeneratedKeys");
    }

    default SQLWarning getWarnings() throws SQLException {
        return null;
    }

    default void clearWarnings() throws SQLException {
    }

    /** Rows to ask the server for at a time (0: the driver's own choice). */
    default void setFetchSize(int rows) throws SQLException {
    }

    void close() throws SQLException;
}
