package macromedia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * What each driver's rows do for the front end's ResultSet and ResultSetMetaData
 * ({@link JdbcResultSet}). Columns are 1-based.
 */
public interface ImplResultSet {

    boolean next() throws SQLException;

    int getColumnCount() throws SQLException;

    String getColumnName(int column) throws SQLException;

    /** The column's java.sql.Types code. */
    int getColumnType(int column) throws SQLException;

    String getColumnTypeName(int column) throws SQLException;

    /**
     * These metadata defaults throw, so ResultSetMetaData calls for precision, scale and
     * nullability fail unless the driver overrides them.
     */
    default int getPrecision(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPrecision");
    }

    default int getScale(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("getScale");
    }

    /** The column's ResultSetMetaData nullability (columnNoNulls, columnNullable, ...). */
    default int isNullable(int column) throws SQLException {
        throw new SQLFeatureNotSupportedException("isNullable");
    }

    /** The rows the driver asks the server for at a time (0: its own choice). */
    default int getFetchSize() throws SQLException {
        return 0;
    }

    /** The java.sql.ResultSet type of the rows; forward-only unless the driver scrolls them. */
    default int getType() throws SQLException {
        return java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }

    /** The current row's value as the driver decodes it; null for SQL NULL. */
    Object getObject(int column) throws SQLException;

    /**
     * The current row's value as {@code type} (String, Integer, Long, BigDecimal, byte[],
     * java.sql.Date, ...), by the driver's own conversion rules; the default converts the
     * plain Java object of {@link #getObject(int)}.
     */
    default Object getObject(int column, Class<?> type) throws SQLException {
        // The conversion sees only the Java object that getObject decoded, not the column's own
        // form; SQL NULL reaches it as null.
        return Values.convert(getObject(column), type);
    }

    /** Scrolling, for the result sets of a scrollable statement (rows 1-based, as java.sql.ResultSet). */
    default boolean previous() throws SQLException {
        // A driver whose getType reports a scrollable type overrides all four of these; the
        // defaults throw.
        throw new SQLFeatureNotSupportedException("previous");
    }

    default boolean absolute(int row) throws SQLException {
        throw new SQLFeatureNotSupportedException("absolute");
    }

    default boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException("first");
    }

    default boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException("last");
    }

    void close() throws SQLException;
}
