/*
 * Adapts a SqliStatement whose query has already run to the ImplResultSet calls: row movement and
 * value decoding go to the statement, and metadata comes from its column list; stream failures
 * become SQLExceptions through the context's message table.
 */
package macromedia.jdbc.informix;

import java.sql.SQLException;

import macromedia.informixutil.UtilException;
import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.informix.sqli.SqliStatement;

/** The rows of a query, fetched and decoded by {@link SqliStatement}. */
public class InformixImplResultSet implements ImplResultSet {

    private final SqliStatement statement;
    private final boolean freeOnClose;

    /** {@code freeOnClose}: the statement was prepared for this result alone and is freed with it. */
    InformixImplResultSet(SqliStatement statement, boolean freeOnClose) {
        this.statement = statement;
        this.freeOnClose = freeOnClose;
    }

    private InformixColumn column(int index) {
        // Columns are numbered from 1, since BaseColumnList.getColumn subtracts one.
        return (InformixColumn) statement.columns.getColumn(index);
    }

    @Override
    public boolean next() throws SQLException {
        try {
            return statement.nextRow();
        } catch (UtilException e) {
            throw statement.getContext().exceptions.convert(e);
        }
    }

    @Override
    public int getColumnCount() {
        return statement.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return column(column).columnName;
    }

    @Override
    public int getColumnType(int column) {
        return column(column).getSqlType();
    }

    @Override
    public String getColumnTypeName(int column) {
        return column(column).getTypeName();
    }

    @Override
    public Object getObject(int column) throws SQLException {
        // Has the statement decode the current row first, so the column's value field holds this
        // row's value and not a stale one.
        statement.parseRow();
        return column(column).value;
    }

    @Override
    public void close() throws SQLException {
        // Only a statement run for this result alone is closed; a prepared statement run with
        // parameters stays open for reuse.
        if (freeOnClose) {
            statement.close();
        }
    }
}
