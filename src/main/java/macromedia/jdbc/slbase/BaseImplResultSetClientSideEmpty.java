package macromedia.jdbc.slbase;

import java.sql.SQLException;

/** A result without rows, made on the client (e.g. a catalog call the server cannot answer). */
public class BaseImplResultSetClientSideEmpty extends BaseImplResultSet {

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public Object getObject(int column) throws SQLException {
        // There is never a current row; 24000 is the invalid-cursor-state SQLState.
        throw new SQLException("No current row", "24000");
    }
}
