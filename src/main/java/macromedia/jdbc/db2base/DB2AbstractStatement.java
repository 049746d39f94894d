package macromedia.jdbc.db2base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

import macromedia.jdbc.base.ImplBlob;
import macromedia.jdbc.base.ImplClob;
import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.JdbcBlob;
import macromedia.jdbc.base.JdbcClob;
import macromedia.jdbc.base.Values;
import macromedia.jdbc.db2.DrdaResultColumn;

/**
 * A cursor of a DB2 statement: the rows of one result, read forward. The front end reads it as its
 * ImplResultSet; maxRows and the fetch size come from the statement that opened it.
 */
public abstract class DB2AbstractStatement implements ImplResultSet {

    /** The statement the cursor belongs to. */
    public DB2ImplStatement owner;
    /** Where the replies read for the cursor report warnings. */
    protected ReplyListener context;
    /** The cursor stays open past a commit. */
    public boolean holdCursor;
    /**
     * Each attach raises this count; only reset brings it back to zero.
     */
    public int refCount;
    /**
     * Counts the rows next has returned, for the maxRows limit.
     */
    public int fetchedRows;
    /** At most this many rows are returned; 0 or less for all. */
    public int maxRows = -1;
    /**
     * Copied from the statement by attach.
     */
    protected int fetchSize;

    public abstract void markClosed() throws SQLException;

    /** Moves to the next row; false after the last. */
    public abstract boolean advance(int count) throws SQLException;

    /** The value of column (1-based) in the current row; valueType names the kind of value asked for. */
    public abstract DrdaValue fetch(int column, int valueType) throws SQLException;

    public abstract DB2ResultSetData getMetaData() throws SQLException;

    /** Reads back a BLOB value the cursor spilled to file. */
    public BaseLobEntry readEntry(RandomAccessFile file) throws SQLException, IOException {
        // Throws unless a subclass spills LOBs to file.
        throw new SQLFeatureNotSupportedException("readEntry");
    }

    public void writeEntry(RandomAccessFile file, BaseLobEntry entry) throws SQLException, IOException {
        throw new SQLFeatureNotSupportedException("writeEntry");
    }

    /** Reads back a CLOB value the cursor spilled to file. */
    public BaseCharLob readLob(RandomAccessFile file) throws SQLException, IOException {
        throw new SQLFeatureNotSupportedException("readLob");
    }

    public void writeLob(RandomAccessFile file, BaseCharLob lob) throws SQLException, IOException {
        throw new SQLFeatureNotSupportedException("writeLob");
    }

    /** 1 for a forward-only cursor, 2 for one that can scroll. */
    public abstract int getResultType();

    public int getFetchSize() {
        return fetchSize;
    }

    /** The cursor now belongs to statement: its replies, maxRows and fetch size. */
    public void attach(DB2ImplStatement statement) {
        owner = statement;
        // Warnings from replies read after this point go to the statement's execution context.
        context = statement.executionContext;
        maxRows = statement.maxRows;
        fetchSize = statement.fetchSize;
        refCount++;
    }

    public void setContext(ReplyListener context) {
        this.context = context;
    }

    /** Starts the rows over, for a cursor handed out again. */
    public void reuse() {
        // Unlike reset, this keeps the context and refCount.
        fetchedRows = 0;
    }

    /** Detaches the cursor for another statement. */
    public void reset() {
        context = null;
        refCount = 0;
        fetchedRows = 0;
    }

    @Override
    public boolean next() throws SQLException {
        // The limit is checked before advance. With maxRows 2, the third call returns false
        // without calling advance.
        if (maxRows > 0 && fetchedRows >= maxRows) {
            return false;
        }
        if (!advance(1)) {
            return false;
        }
        // Counts only rows actually reached.
        fetchedRows++;
        return true;
    }

    private DrdaResultColumn column(int column) throws SQLException {
        return getMetaData().getColumn(column);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return getMetaData().getColumnCount(0);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).name;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).jdbcType;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return column(column).sqlTypeName;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return column(column).nullable;
    }

    @Override
    public Object getObject(int column) throws SQLException {
        // The value is requested as the column's JDBC type.
        return fetch(column, getColumnType(column)).getObject();
    }

    /**
     * A BLOB or CLOB as java.sql.Blob or Clob, also when asked for as Object: the value asked for
     * as kind 19 or 20 (a LOB chain).
     */
    @Override
    public Object getObject(int column, Class<?> type) throws SQLException {
        int jdbcType = getColumnType(column);
        // An Object request on a BLOB or CLOB column is answered as java.sql.Blob or Clob.
        if (type == Object.class && (jdbcType == Types.BLOB || jdbcType == Types.CLOB)) {
            type = jdbcType == Types.BLOB ? java.sql.Blob.class : java.sql.Clob.class;
        }
        if (type == java.sql.Blob.class || type == java.sql.Clob.class) {
            Object lob = fetch(column, type == java.sql.Blob.class ? 19 : 20).getObject();
            if (lob instanceof ImplBlob && type == java.sql.Blob.class) {
                return new JdbcBlob((ImplBlob) lob);
            }
            // A value that is neither ImplBlob nor ImplClob goes through Values.convert to the
            // requested type.
            return lob instanceof ImplClob ? new JdbcClob((ImplClob) lob) : Values.convert(lob, type);
        }
        return fetch(column, jdbcType).getObject(type);
    }
}
