package macromedia.jdbc.slbase;

import java.sql.SQLException;

import macromedia.jdbc.base.ImplResultSet;

/** The rows of one result, described by the columns the statement's describeColumns gave. */
public abstract class BaseImplResultSet implements ImplResultSet {

    /**
     * Set by the statement after the result set is made; the column methods need it.
     */
    BaseColumns columns;
    /** The statement of a catalog result set, which lives as long as the result set. */
    BaseImplStatement catalogStatement;

    @Override
    public int getColumnCount() {
        // count(0) counts every column.
        return columns.count(0);
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).name;
    }

    @Override
    public int getColumnType(int column) {
        return columns.get(column).type;
    }

    @Override
    public String getColumnTypeName(int column) {
        return columns.get(column).typeName;
    }

    @Override
    public int getPrecision(int column) {
        return columns.get(column).precision;
    }

    @Override
    public int getScale(int column) {
        return columns.get(column).scale;
    }

    @Override
    public void close() throws SQLException {
        if (catalogStatement != null) {
            // Closing a catalog result set closes its statement; other result sets leave theirs
            // open.
            catalogStatement.close();
        }
    }
}
