/*
 * Stands for a result without rows. Because advance always returns false, next stops at once,
 * while getMetaData still reports the described columns.
 */
package macromedia.jdbc.db2base;

import java.sql.SQLException;

/** A result without rows: of no columns, or of the columns a statement was described with. */
public class DB2EmptyResult extends DB2AbstractStatement {

    private final DB2ResultSetData columns;

    public DB2EmptyResult() {
        this(new DB2ResultSetData());
    }

    public DB2EmptyResult(DB2ResultSetData columns) {
        this.columns = columns;
    }

    @Override
    public boolean advance(int count) {
        return false;
    }

    @Override
    public DrdaValue fetch(int column, int valueType) throws SQLException {
        // A direct fetch fails with SQLSTATE 24000, the invalid cursor state.
        throw new SQLException("The result has no rows", "24000");
    }

    @Override
    public DB2ResultSetData getMetaData() {
        return columns;
    }

    @Override
    public int getResultType() {
        return 1;
    }

    @Override
    public void markClosed() {
    }

    @Override
    public void close() {
    }
}
