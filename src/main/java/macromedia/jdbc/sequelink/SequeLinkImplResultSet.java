package macromedia.jdbc.sequelink;

import java.sql.SQLException;

import macromedia.jdbc.slbase.BaseImplResultSet;

/** The rows of a SequeLink result, fetched in blocks by its statement. */
final class SequeLinkImplResultSet extends BaseImplResultSet {

    private final SequeLinkImplStatement statement;

    SequeLinkImplResultSet(SequeLinkImplStatement statement) {
        this.statement = statement;
    }

    @Override
    public boolean next() throws SQLException {
        // Rows come through the statement. false means there are no more rows.
        return statement.fetchRow();
    }

    @Override
    public Object getObject(int column) throws SQLException {
        return statement.getData(column, column).getObject();
    }

    /** Closes the cursor: the statement moves on to its next result. */
    @Override
    public void close() throws SQLException {
        // The cursor is closed on the statement first, so it can move to its next result before
        // this set closes.
        statement.closeCursor();
        super.close();
    }
}
