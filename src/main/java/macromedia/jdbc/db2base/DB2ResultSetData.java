package macromedia.jdbc.db2base;

import java.util.ArrayList;
import java.util.List;

import macromedia.jdbc.db2.DrdaResultColumn;

/** The columns of a result, as described by the server. */
public class DB2ResultSetData {

    private final List<DrdaResultColumn> columns = new ArrayList<>();

    public void addColumn(DrdaResultColumn column) {
        columns.add(column);
    }

    /** The column at index (1-based). */
    public DrdaResultColumn getColumn(int index) {
        // The index is 1-based; an index out of range throws IndexOutOfBoundsException.
        return columns.get(index - 1);
    }

    /** The number of columns after the first skip. */
    public int getColumnCount(int skip) {
        // The count is not clamped: 5 columns with skip 1 give 4, and a skip larger than the count
        // gives a negative number.
        return columns.size() - skip;
    }
}
