package macromedia.jdbc.db2base;

import java.sql.SQLException;

import macromedia.jdbc.db2.DrdaResultColumn;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.DrdaConstants;

/** A result of values already read (such as an identity value), described by their columns. */
public class DB2ValuesResult extends DB2AbstractStatement {

    private final DrdaValue[][] rows;
    /**
     * -1 means before the first row; advance(1) moves to row 0.
     */
    private int row = -1;
    private boolean closed;
    /** The columns as the statement described them; null: those the values were read from. */
    public DB2ResultSetData columns;

    public DB2ValuesResult(DrdaValue[][] rows) {
        this.rows = rows;
    }

    @Override
    public boolean advance(int count) {
        // The position moves even when closed, but a closed result never reports a row.
        row += count;
        return !closed && row < rows.length;
    }

    @Override
    public DrdaValue fetch(int column, int valueType) {
        // Column 1 is element 0 of the current row.
        return rows[row][column - 1];
    }

    /** The columns the values were read from. */
    @Override
    public DB2ResultSetData getMetaData() {
        if (columns != null) {
            return columns;
        }
        DB2ResultSetData data = new DB2ResultSetData();
        // Described from the first row, whose values must be DataValue instances; an empty result
        // has no row 0 to describe.
        for (DrdaValue value : rows[0]) {
            DrdaResultColumn column = new DrdaResultColumn();
            DrdaConstants.describeColumn(column, ((DataValue) value).getColumn(), 0);
            data.addColumn(column);
        }
        return data;
    }

    @Override
    public int getResultType() {
        return 1;
    }

    @Override
    public void markClosed() {
        closed = true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
