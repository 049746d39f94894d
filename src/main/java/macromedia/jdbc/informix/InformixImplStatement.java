package macromedia.jdbc.informix;

import java.sql.SQLException;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.informix.sqli.SqliStatement;

/**
 * A statement over {@link SqliStatement}. SQL text run directly is first prepared and described:
 * with result columns it is run as a query, otherwise the prepared statement is freed and the text
 * is run at once (which gives the update count and a DATABASE statement's reopening).
 */
public class InformixImplStatement implements ImplStatement {

    private final InformixImplConnection connection;
    private SqliStatement statement;
    private InformixImplResultSet resultSet;

    InformixImplStatement(InformixImplConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        prepare(sql);
        // A query runs with no parameters and once set to true, so closing its result set frees
        // the statement.
        if (statement.getColumnCount() > 0) {
            return run(new InformixBlob[0], true);
        }
        // The prepared statement is freed first; the same object then runs the text directly, and
        // it stays in the field so getUpdateCount can read its count.
        statement.close();
        statement.execute(sql);
        return false;
    }

    @Override
    public void prepare(String sql) throws SQLException {
        // Any earlier statement and result are freed before a new one is made.
        close();
        statement = connection.newStatement();
        statement.setQueryText(sql);
        statement.prepare();
    }

    @Override
    public boolean execute(Object[] values, int[] types) throws SQLException {
        InformixBlob[] blobs = new InformixBlob[values.length];
        for (int i = 0; i < blobs.length; i++) {
            // types must be at least as long as values, because types[i] is read for every value.
            blobs[i] = new InformixBlob(values[i], types[i]);
        }
        return run(blobs, false);
    }

    /** Runs the prepared statement; a query's rows are then fetched by the result set. */
    private boolean run(InformixBlob[] blobs, boolean once) throws SQLException {
        // The old result is cleared first, so a run that fails leaves no stale rows and
        // getUpdateCount stops returning -1 because of it.
        resultSet = null;
        statement.reset();
        statement.setParamCount(blobs.length);
        statement.setBlobs(blobs);
        statement.fetchRows();
        if (statement.getColumnCount() == 0) {
            return false;
        }
        resultSet = new InformixImplResultSet(statement, once);
        return true;
    }

    @Override
    public ImplResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        // Returns -1 before any prepare and while a query's rows are present.
        return statement == null || resultSet != null ? -1 : statement.getUpdateCount();
    }

    @Override
    public void close() throws SQLException {
        resultSet = null;
        if (statement != null) {
            SqliStatement s = statement;
            // The field is cleared before closing, so if close throws, a second close does
            // nothing.
            statement = null;
            s.close();
        }
    }
}
