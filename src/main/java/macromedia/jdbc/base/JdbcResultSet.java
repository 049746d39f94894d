/*
 * Presents a driver's ImplResultSet through the standard java.sql.ResultSet interface, for reading
 * only. Every update, insert and delete method throws what JdbcConnection.unsupported returns, and
 * so do several cursor and typed getters. Typed getters by index all go through the private value
 * helper. It checks the closed flag and the column range, asks impl for the value converted to the
 * requested class, and records whether that value was null for wasNull. Getters by label map the
 * label to an index with findColumn and then call the index form. The closed flag is set once by
 * close, and next, value and open test it before they touch impl.
 */
package macromedia.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/** The shared java.sql.ResultSet (read-only) over a driver's {@link ImplResultSet}. */
public class JdbcResultSet implements ResultSet {

    /**
     * The owning statement, handed back as is by getStatement; no other method here uses it.
     */
    private final Statement statement;
    /**
     * Driver-side cursor that supplies the column count, column names, converted values and cursor
     * moves; every read and move goes through it.
     */
    private final ImplResultSet impl;
    /**
     * Set to true by the first close and never reset, so a closed object stays closed. While it is
     * true, next, value and open throw with SQLState 24000.
     */
    private boolean closed;
    /**
     * Null flag of the most recent value call that got a result, read by wasNull. It is written
     * only after the closed and range checks pass and impl returns, so a getter that throws leaves
     * the flag from the earlier read. It is false before any read.
     */
    private boolean wasNull;

    /**
     * Stores both collaborators as given, without checks, and the result set starts open.
     */
    public JdbcResultSet(Statement statement, ImplResultSet impl) {
        this.statement = statement;
        this.impl = impl;
    }

    /** The column's value as {@code type}, by the driver's rules; records wasNull. */
    private Object value(int columnIndex, Class<?> type) throws SQLException {
        // The closed check runs before the range check, so on a closed set an index of 0 reports
        // 24000 rather than 07009.
        if (closed) {
            throw new SQLException("ResultSet is closed", "24000");
        }
        // Columns are 1-based. With 3 columns, indexes 1 to 3 pass, and 0 or 4 fail with SQLState
        // 07009. The column count is asked of impl on every call.
        if (columnIndex < 1 || columnIndex > impl.getColumnCount()) {
            throw new SQLException("Invalid column index " + columnIndex, "07009");
        }
        // Conversion to type is left to impl. The getters cast the result to the same class, so
        // they rely on impl returning either null or an instance of that class; anything else
        // raises ClassCastException in the getter.
        Object value = impl.getObject(columnIndex, type);
        // Null is the only sign of SQL NULL here, and getObject with Object.class records it the
        // same way.
        wasNull = value == null;
        return value;
    }

    /**
     * Advances impl's cursor and returns impl's answer. It does not touch wasNull, so after a move
     * wasNull still reports the last read on the previous row until a getter runs.
     */
    @Override
    public boolean next() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet is closed", "24000");
        }
        return impl.next();
    }

    /**
     * Gate used by the cursor moves first, last, absolute and previous. It throws 24000 once the
     * set is closed, and otherwise returns impl so the caller can delegate in one expression.
     */
    private ImplResultSet open() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet is closed", "24000");
        }
        return impl;
    }

    /**
     * A second call finds closed already true and does nothing, so impl.close runs at most once.
     */
    @Override
    public void close() throws SQLException {
        if (!closed) {
            // The flag is set before impl.close runs. If impl.close throws, this object still
            // counts as closed, and a later close will not try impl again.
            closed = true;
            impl.close();
        }
    }

    /**
     * Reflects only the last getter that reached value, and does no closed check, so it may be
     * called even after close.
     */
    @Override
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Goes through value with the caller's class, so range, closed and null handling match the
     * typed getters. Class.cast passes null through, so SQL NULL yields null.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return type.cast(value(columnIndex, type));
    }

    /**
     * Builds a new metadata wrapper over impl on each call, without the closed check the getters
     * use.
     */
    @Override
    public ResultSetMetaData getMetaData() {
        return new JdbcResultSetMetaData(impl);
    }

    /**
     * Scans columns 1 up to the count in order and compares impl's column name with the label,
     * ignoring case. The first match wins when names repeat: for columns ID, name, NAME,
     * findColumn("Name") returns 2. No match throws SQLState 42S22.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 1; i <= impl.getColumnCount(); i++) {
            if (impl.getColumnName(i).equalsIgnoreCase(columnLabel)) {
                return i;
            }
        }
        throw new SQLException("Column not found: " + columnLabel, "42S22");
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * No warnings are ever kept, so this reports none and clearWarnings below has nothing to
     * clear.
     */
    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    /**
     * The scroll type comes from impl, while concurrency, holdability and fetch direction below
     * are fixed constants.
     */
    @Override
    public int getType() throws SQLException {
        return impl.getType();
    }

    /**
     * Fixed to read-only, which matches every update method throwing.
     */
    @Override
    public int getConcurrency() {
        return CONCUR_READ_ONLY;
    }

    /**
     * Reported as close-at-commit whatever impl does.
     */
    @Override
    public int getHoldability() {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    /**
     * Always forward, even though first, last, absolute and previous delegate to impl;
     * setFetchDirection throws, so this value cannot change.
     */
    @Override
    public int getFetchDirection() {
        return FETCH_FORWARD;
    }

    /**
     * The size is read from impl, but setFetchSize below ignores its argument, so nothing in this
     * class changes the reported size.
     */
    @Override
    public int getFetchSize() throws SQLException {
        return impl.getFetchSize();
    }

    @Override
    public void setFetchSize(int rows) {
    }

    /**
     * Checks this wrapper first and the driver cursor second. So unwrap(ResultSet.class) returns
     * this object, while an interface only impl implements returns impl. Anything else throws.
     */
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

    /**
     * Answers true only for types this wrapper itself implements; it does not consult impl.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    /**
     * SQL NULL comes back as null here, unlike the primitive getters below.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        return (String) value(columnIndex, String.class);
    }

    /**
     * SQL NULL becomes false; call wasNull afterwards to tell it apart from a stored false.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Boolean value = (Boolean) value(columnIndex, Boolean.class);
        return value == null ? false : value;
    }

    /**
     * Each numeric getter turns SQL NULL into 0 of its own type and unboxes any other value.
     * wasNull tells a stored zero from NULL.
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Byte value = (Byte) value(columnIndex, Byte.class);
        return value == null ? 0 : value;
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Short value = (Short) value(columnIndex, Short.class);
        return value == null ? 0 : value;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Integer value = (Integer) value(columnIndex, Integer.class);
        return value == null ? 0 : value;
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Long value = (Long) value(columnIndex, Long.class);
        return value == null ? 0 : value;
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Float value = (Float) value(columnIndex, Float.class);
        return value == null ? 0 : value;
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Double value = (Double) value(columnIndex, Double.class);
        return value == null ? 0 : value;
    }

    /**
     * The scaled BigDecimal getters are not offered; the one-argument getBigDecimal further down
     * is the supported form.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw JdbcConnection.unsupported("getBigDecimal");
    }

    /**
     * Returns the array impl produced, or null for SQL NULL.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return (byte[]) value(columnIndex, byte[].class);
    }

    /**
     * Date, Time and Timestamp rely only on impl's conversion; the Calendar forms further down
     * throw.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return (Date) value(columnIndex, Date.class);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return (Time) value(columnIndex, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp) value(columnIndex, Timestamp.class);
    }

    /**
     * ASCII and Unicode streams are not offered; getBinaryStream and getCharacterStream are the
     * stream readers that work.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getAsciiStream");
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getUnicodeStream");
    }

    /**
     * Returns impl's InputStream for the column, or null for SQL NULL.
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return (InputStream) value(columnIndex, InputStream.class);
    }

    /**
     * Each label getter resolves the label with findColumn and delegates to the index form. An
     * unknown label therefore fails with 42S22 before any closed or range check.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    /**
     * Throws without resolving the label, so an unknown label gives the unsupported error here
     * rather than 42S22.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw JdbcConnection.unsupported("getBigDecimal");
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getAsciiStream");
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getUnicodeStream");
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    /**
     * No cursor name is exposed.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw JdbcConnection.unsupported("getCursorName");
    }

    /**
     * Object.class as the target leaves the choice of Java type to impl; wasNull is still
     * recorded.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return value(columnIndex, Object.class);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /**
     * Returns impl's Reader for the column, or null for SQL NULL.
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return (Reader) value(columnIndex, Reader.class);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    /**
     * The one-argument form goes through value like the other typed getters.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return (BigDecimal) value(columnIndex, BigDecimal.class);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    /**
     * Position queries, beforeFirst and afterLast throw, while first, last, absolute and previous
     * delegate to impl below.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw JdbcConnection.unsupported("isBeforeFirst");
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw JdbcConnection.unsupported("isAfterLast");
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw JdbcConnection.unsupported("isFirst");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw JdbcConnection.unsupported("isLast");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw JdbcConnection.unsupported("beforeFirst");
    }

    @Override
    public void afterLast() throws SQLException {
        throw JdbcConnection.unsupported("afterLast");
    }

    /**
     * Runs through open, so a closed set throws 24000. Whether the move is allowed for this result
     * type is up to impl.
     */
    @Override
    public boolean first() throws SQLException {
        return open().first();
    }

    @Override
    public boolean last() throws SQLException {
        return open().last();
    }

    @Override
    public int getRow() throws SQLException {
        throw JdbcConnection.unsupported("getRow");
    }

    /**
     * The row number goes to impl unchanged, with no range check here.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        return open().absolute(row);
    }

    /**
     * Relative moves throw even though absolute moves are delegated.
     */
    @Override
    public boolean relative(int rows) throws SQLException {
        throw JdbcConnection.unsupported("relative");
    }

    /**
     * Backward moves depend on impl, even though getFetchDirection reports forward.
     */
    @Override
    public boolean previous() throws SQLException {
        return open().previous();
    }

    /**
     * Throws, so the forward direction reported above cannot be changed.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw JdbcConnection.unsupported("setFetchDirection");
    }

    /**
     * Row-change detection throws, matching the read-only concurrency.
     */
    @Override
    public boolean rowUpdated() throws SQLException {
        throw JdbcConnection.unsupported("rowUpdated");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw JdbcConnection.unsupported("rowInserted");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw JdbcConnection.unsupported("rowDeleted");
    }

    /**
     * Every update method by index throws without checking the column or the closed flag.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("updateNull");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw JdbcConnection.unsupported("updateBoolean");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw JdbcConnection.unsupported("updateByte");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw JdbcConnection.unsupported("updateShort");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw JdbcConnection.unsupported("updateInt");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw JdbcConnection.unsupported("updateLong");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw JdbcConnection.unsupported("updateFloat");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw JdbcConnection.unsupported("updateDouble");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw JdbcConnection.unsupported("updateBigDecimal");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw JdbcConnection.unsupported("updateString");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw JdbcConnection.unsupported("updateBytes");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw JdbcConnection.unsupported("updateDate");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw JdbcConnection.unsupported("updateTime");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw JdbcConnection.unsupported("updateTimestamp");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw JdbcConnection.unsupported("updateObject");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw JdbcConnection.unsupported("updateObject");
    }

    /**
     * The label forms of the update methods throw too, without resolving the label.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("updateNull");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw JdbcConnection.unsupported("updateBoolean");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw JdbcConnection.unsupported("updateByte");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw JdbcConnection.unsupported("updateShort");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw JdbcConnection.unsupported("updateInt");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw JdbcConnection.unsupported("updateLong");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw JdbcConnection.unsupported("updateFloat");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw JdbcConnection.unsupported("updateDouble");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw JdbcConnection.unsupported("updateBigDecimal");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw JdbcConnection.unsupported("updateString");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw JdbcConnection.unsupported("updateBytes");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw JdbcConnection.unsupported("updateDate");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw JdbcConnection.unsupported("updateTime");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw JdbcConnection.unsupported("updateTimestamp");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw JdbcConnection.unsupported("updateObject");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw JdbcConnection.unsupported("updateObject");
    }

    /**
     * Row-level edits and insert-row navigation all throw.
     */
    @Override
    public void insertRow() throws SQLException {
        throw JdbcConnection.unsupported("insertRow");
    }

    @Override
    public void updateRow() throws SQLException {
        throw JdbcConnection.unsupported("updateRow");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw JdbcConnection.unsupported("deleteRow");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw JdbcConnection.unsupported("refreshRow");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw JdbcConnection.unsupported("cancelRowUpdates");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw JdbcConnection.unsupported("moveToInsertRow");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw JdbcConnection.unsupported("moveToCurrentRow");
    }

    /**
     * Type-map lookup is not offered. The label form below resolves the label and then ends up
     * here.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        throw JdbcConnection.unsupported("getObject");
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getRef");
    }

    /**
     * Blob and Clob reads go through value like the other typed getters, so SQL NULL gives null.
     */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return (Blob) value(columnIndex, Blob.class);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return (Clob) value(columnIndex, Clob.class);
    }

    /**
     * Array values are not offered in either form.
     */
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getArray");
    }

    /**
     * The label is resolved first, so an unknown label fails with 42S22 before the type-map form
     * throws.
     */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getRef");
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getArray");
    }

    /**
     * Calendar-aware getters by index throw. The label forms below resolve the label first and
     * then end up here, so a good label still gets the unsupported error.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getDate");
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTime");
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw JdbcConnection.unsupported("getTimestamp");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    /**
     * URL values are not offered by index or by label.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getURL");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getURL");
    }

    /**
     * Ref, Blob, Clob and Array updates throw in both index and label form.
     */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw JdbcConnection.unsupported("updateRef");
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw JdbcConnection.unsupported("updateRef");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw JdbcConnection.unsupported("updateArray");
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw JdbcConnection.unsupported("updateArray");
    }

    /**
     * Row ids are read through value, with the same closed, range and null handling; updating them
     * throws.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        return (RowId) value(columnIndex, RowId.class);
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw JdbcConnection.unsupported("updateRowId");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw JdbcConnection.unsupported("updateRowId");
    }

    /**
     * National-character string and NClob updates throw.
     */
    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw JdbcConnection.unsupported("updateNString");
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw JdbcConnection.unsupported("updateNString");
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    /**
     * NClob, SQLXML, NString and national character streams cannot be read in either form, and the
     * label forms throw without resolving the label.
     */
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNClob");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getNClob");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getSQLXML");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getSQLXML");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw JdbcConnection.unsupported("updateSQLXML");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw JdbcConnection.unsupported("updateSQLXML");
    }

    /**
     * getString, which goes through value, is the working reader for character data.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNString");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getNString");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw JdbcConnection.unsupported("getNCharacterStream");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw JdbcConnection.unsupported("getNCharacterStream");
    }

    /**
     * The stream and LOB update forms that take a length throw, whatever the length.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    /**
     * The stream and LOB update forms without a length throw as well.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateCharacterStream");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw JdbcConnection.unsupported("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateClob");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw JdbcConnection.unsupported("updateNClob");
    }

    /**
     * Resolves the label through findColumn; the index form then applies the closed, range and
     * null handling.
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

}
