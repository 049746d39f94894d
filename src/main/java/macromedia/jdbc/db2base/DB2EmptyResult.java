package macromedia.jdbc.db2base;

import java.sql.SQLException;

/** A result without rows or columns. */
public class DB2EmptyResult extends DB2AbstractStatement {

    @Override
    public boolean advance(int count) {
        return false;
    }

    @Override
    public DrdaValue fetch(int column, int valueType) throws SQLException {
        throw new SQLException("The result has no rows", "24000");
    }

    @Override
    public DB2ResultSetData getMetaData() {
        return new DB2ResultSetData();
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
