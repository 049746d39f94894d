package macromedia.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The shared java.sql Statement, PreparedStatement and CallableStatement over a driver's
 * {@link ImplStatement}; {@code sql} is null for a plain Statement.
 */
public class JdbcStatement implements CallableStatement {

    private final JdbcConnection connection;
    private final String sql;
    private ImplStatement impl;
    private Object[] values = new Object[0];
    private int[] types = new int[0];
    /** The highest parameter registered as an output: clearParameters keeps the slots up to it. */
    private int outSlots;
    private final List<String> batch = new ArrayList<>();
    private final List<Object[]> valueBatch = new ArrayList<>();
    private final List<int[]> typeBatch = new ArrayList<>();
    private JdbcResultSet resultSet;
    private int updateCount = -1;
    private boolean wasNull;
    private boolean closed;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private int fetchSize;
    private int maxRows;
    private int queryTimeout;
    /** The last execute asked for its generated keys. */
    private boolean generatedKeys;

    JdbcStatement(JdbcConnection connection, String sql) throws SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    JdbcStatement(JdbcConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.connection = connection;
        this.sql = sql;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        if (sql != null) {
            impl().prepare(sql);
        }
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("Statement is closed", "HY010");
        }
    }

    private ImplStatement impl() throws SQLException {
        checkOpen();
        if (impl == null) {
            impl = connection.impl.createImplStatement(resultSetType, resultSetConcurrency);
        }
        return impl;
    }

    private void closeResult() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        generatedKeys = false;
    }

    private boolean result(boolean isResultSet) throws SQLException {
        if (isResultSet) {
            resultSet = new JdbcResultSet(this, impl.getResultSet());
        } else {
            updateCount = impl.getUpdateCount();
        }
        return isResultSet;
    }

    private void prepared(boolean expected) throws SQLException {
        if ((sql != null) != expected) {
            throw new SQLException(expected ? "Statement has no prepared SQL" : "Not allowed on a PreparedStatement", "HY010");
        }
    }

    private void set(int parameterIndex, Object x, int type) throws SQLException {
        prepared(true);
        if (parameterIndex < 1) {
            throw new SQLException("Invalid parameter index " + parameterIndex, "07009");
        }
        if (parameterIndex > values.length) {
            values = Arrays.copyOf(values, parameterIndex);
            types = Arrays.copyOf(types, parameterIndex);
        }
        values[parameterIndex - 1] = x;
        types[parameterIndex - 1] = x == null && type == Types.JAVA_OBJECT ? Types.NULL : type;
    }

    private Object out(int parameterIndex, Class<?> type) throws SQLException {
        Object value = Values.convert(impl().getOutParameter(parameterIndex), type);
        wasNull = value == null;
        return value;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        prepared(false);
        ImplStatement statement = impl();
        closeResult();
        return result(statement.execute(sql));
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (!execute(sql)) {
            throw new SQLException("The statement did not return a result set", "07000");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if (execute(sql)) {
            throw new SQLException("The statement returned a result set", "07000");
        }
        return updateCount;
    }

    @Override
    public boolean execute() throws SQLException {
        prepared(true);
        ImplStatement statement = impl();
        closeResult();
        return result(statement.execute(values.clone(), types.clone()));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if (!execute()) {
            throw new SQLException("The statement did not return a result set", "07000");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (execute()) {
            throw new SQLException("The statement returned a result set", "07000");
        }
        return updateCount;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        ImplStatement statement = impl();
        closeResult();
        return result(statement.getMoreResults());
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        prepared(false);
        batch.add(sql);
    }

    @Override
    public void addBatch() throws SQLException {
        prepared(true);
        valueBatch.add(values.clone());
        typeBatch.add(types.clone());
    }

    @Override
    public void clearBatch() {
        batch.clear();
        valueBatch.clear();
        typeBatch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        closeResult();
        try {
            if (sql == null) {
                return connection.impl.executeBatch(new ArrayList<>(batch));
            }
            return impl.executeBatch(new ArrayList<>(valueBatch), new ArrayList<>(typeBatch));
        } finally {
            clearBatch();
        }
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, null, sqlType);
    }

    @Override
    public void clearParameters() {
        values = new Object[outSlots];
        types = new int[outSlots];
    }

    /** Keeps the slot of an output parameter, also through clearParameters. */
    private void reserveOutSlot(int parameterIndex) throws SQLException {
        outSlots = Math.max(outSlots, parameterIndex);
        if (parameterIndex > values.length) {
            set(parameterIndex, null, Types.NULL);
        }
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        prepared(true);
        impl().registerOutParameter(parameterIndex, sqlType);
        reserveOutSlot(parameterIndex);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        prepared(true);
        impl().registerOutParameter(parameterIndex, sqlType, scale);
        reserveOutSlot(parameterIndex);
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return type.cast(out(parameterIndex, type));
    }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            closeResult();
            closed = true;
            if (impl != null) {
                impl.close();
            }
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        impl().setMaxRows(max);
        maxRows = max;
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        impl().setQueryTimeout(seconds);
        queryTimeout = seconds;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return impl == null ? null : impl.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        if (impl != null) {
            impl.clearWarnings();
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        impl().setFetchSize(rows);
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() {
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() {
        return resultSetType;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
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
        return iface.isInstance(this);
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw JdbcConnection.unsupported("getMaxFieldSize");
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        impl().setMaxFieldSize(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw JdbcConnection.unsupported("setEscapeProcessing");
    }

    @Override
    public void cancel() throws SQLException {
        impl().cancel();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw JdbcConnection.unsupported("setCursorName");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw JdbcConnection.unsupported("setFetchDirection");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw JdbcConnection.unsupported("getFetchDirection");
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        throw JdbcConnection.unsupported("getMoreResults");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        if (!generatedKeys) {
            throw new SQLException("Generated keys were not requested", "HY000");
        }
        return new JdbcResultSet(this, impl().getGeneratedKeys());
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        int count = executeUpdate(sql);
        generatedKeys = autoGeneratedKeys == RETURN_GENERATED_KEYS;
        return count;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw JdbcConnection.unsupported("executeUpdate");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw JdbcConnection.unsupported("executeUpdate");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        boolean isResultSet = execute(sql);
        generatedKeys = autoGeneratedKeys == RETURN_GENERATED_KEYS;
        return isResultSet;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw JdbcConnection.unsupported("execute");
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw JdbcConnection.unsupported("execute");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw JdbcConnection.unsupported("getResultSetHoldability");
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw JdbcConnection.unsupported("setPoolable");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw JdbcConnection.unsupported("isPoolable");
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw JdbcConnection.unsupported("closeOnCompletion");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw JdbcConnection.unsupported("isCloseOnCompletion");
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        set(parameterIndex, x, Types.BOOLEAN);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        set(parameterIndex, x, Types.TINYINT);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        set(parameterIndex, x, Types.SMALLINT);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        set(parameterIndex, x, Types.INTEGER);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        set(parameterIndex, x, Types.BIGINT);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        set(parameterIndex, x, Types.REAL);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        set(parameterIndex, x, Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        set(parameterIndex, x, Types.DECIMAL);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x, Types.VARCHAR);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        set(parameterIndex, x, Types.VARBINARY);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        set(parameterIndex, x, Types.DATE);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        set(parameterIndex, x, Types.TIME);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        set(parameterIndex, x, Types.TIMESTAMP);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("setUnicodeStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        set(parameterIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        set(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        set(parameterIndex, x, Types.JAVA_OBJECT);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        set(parameterIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw JdbcConnection.unsupported("setRef");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        set(parameterIndex, x, Types.BLOB);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        set(parameterIndex, x, Types.CLOB);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        set(parameterIndex, x, Types.ARRAY);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        ImplResultSet columns = impl().getMetaData();
        return columns == null ? null : new JdbcResultSetMetaData(columns);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setDate");
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setTime");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setTimestamp");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw JdbcConnection.unsupported("setNull");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw JdbcConnection.unsupported("setURL");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return impl().getParameterMetaData();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw JdbcConnection.unsupported("setRowId");
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        throw JdbcConnection.unsupported("setNString");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setNCharacterStream");
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setClob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setBlob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        set(parameterIndex, x, Types.SQLXML);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        throw JdbcConnection.unsupported("setObject");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        set(parameterIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        set(parameterIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        set(parameterIndex, x, Types.LONGVARBINARY);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        set(parameterIndex, x, Types.LONGVARCHAR);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setNCharacterStream");
    }

    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException {
        set(parameterIndex, x, Types.CLOB);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        set(parameterIndex, x, Types.BLOB);
    }

    @Override
    public void setNClob(int parameterIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        return (String) out(parameterIndex, String.class);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        Boolean value = (Boolean) out(parameterIndex, Boolean.class);
        return value == null ? false : value;
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        Byte value = (Byte) out(parameterIndex, Byte.class);
        return value == null ? 0 : value;
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        Short value = (Short) out(parameterIndex, Short.class);
        return value == null ? 0 : value;
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        Integer value = (Integer) out(parameterIndex, Integer.class);
        return value == null ? 0 : value;
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        Long value = (Long) out(parameterIndex, Long.class);
        return value == null ? 0 : value;
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        Float value = (Float) out(parameterIndex, Float.class);
        return value == null ? 0 : value;
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        Double value = (Double) out(parameterIndex, Double.class);
        return value == null ? 0 : value;
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        throw JdbcConnection.unsupported("getBigDecimal");
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return (byte[]) out(parameterIndex, byte[].class);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return (Date) out(parameterIndex, Date.class);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return (Time) out(parameterIndex, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return (Timestamp) out(parameterIndex, Timestamp.class);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        return out(parameterIndex, Object.class);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return (BigDecimal) out(parameterIndex, BigDecimal.class);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        throw JdbcConnection.unsupported("getObject");
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getRef");
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getBlob");
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getClob");
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getArray");
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getDate");
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTime");
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTimestamp");
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw JdbcConnection.unsupported("registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        throw JdbcConnection.unsupported("registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw JdbcConnection.unsupported("registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw JdbcConnection.unsupported("registerOutParameter");
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getURL");
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException {
        throw JdbcConnection.unsupported("setURL");
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw JdbcConnection.unsupported("setNull");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw JdbcConnection.unsupported("setBoolean");
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        throw JdbcConnection.unsupported("setByte");
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        throw JdbcConnection.unsupported("setShort");
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        throw JdbcConnection.unsupported("setInt");
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        throw JdbcConnection.unsupported("setLong");
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        throw JdbcConnection.unsupported("setFloat");
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        throw JdbcConnection.unsupported("setDouble");
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw JdbcConnection.unsupported("setBigDecimal");
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        throw JdbcConnection.unsupported("setString");
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw JdbcConnection.unsupported("setBytes");
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        throw JdbcConnection.unsupported("setDate");
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        throw JdbcConnection.unsupported("setTime");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw JdbcConnection.unsupported("setTimestamp");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("setBinaryStream");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw JdbcConnection.unsupported("setObject");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw JdbcConnection.unsupported("setObject");
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        throw JdbcConnection.unsupported("setObject");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        throw JdbcConnection.unsupported("setCharacterStream");
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setDate");
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setTime");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("setTimestamp");
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw JdbcConnection.unsupported("setNull");
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getString");
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getBoolean");
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getByte");
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getShort");
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getInt");
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getLong");
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getFloat");
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getDouble");
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getBytes");
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getDate");
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getTime");
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getTimestamp");
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getObject");
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getBigDecimal");
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw JdbcConnection.unsupported("getObject");
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getRef");
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getBlob");
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getClob");
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getArray");
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getDate");
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTime");
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTimestamp");
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getURL");
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getRowId");
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getRowId");
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw JdbcConnection.unsupported("setRowId");
    }

    @Override
    public void setNString(String parameterName, String x) throws SQLException {
        throw JdbcConnection.unsupported("setNString");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setNCharacterStream");
    }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setClob");
    }

    @Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setBlob");
    }

    @Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNClob");
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getNClob");
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw JdbcConnection.unsupported("setSQLXML");
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getSQLXML");
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getSQLXML");
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNString");
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getNString");
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNCharacterStream");
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getNCharacterStream");
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw JdbcConnection.unsupported("getCharacterStream");
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw JdbcConnection.unsupported("getCharacterStream");
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw JdbcConnection.unsupported("setBlob");
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        throw JdbcConnection.unsupported("setClob");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setBinaryStream");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("setCharacterStream");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("setBinaryStream");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setCharacterStream");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setNCharacterStream");
    }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setClob");
    }

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("setBlob");
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("setNClob");
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw JdbcConnection.unsupported("getObject");
    }

}
