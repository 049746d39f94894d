package macromedia.jdbc.informixbase;

import java.util.ArrayList;
import java.util.List;

/** The columns of a description, numbered from 1. */
public class BaseColumnList {

    private final List<BaseColumn> columns = new ArrayList<>();

    /** The number of columns from {@code start} (0 counts them all). */
    public int getCount(int start) {
        // A start past the number of columns gives a negative count.
        return columns.size() - start;
    }

    public BaseColumn getColumn(int index) {
        // An index of 0 or one past the last column throws IndexOutOfBoundsException.
        return columns.get(index - 1);
    }

    public void addColumn(BaseColumn column) {
        columns.add(column);
    }
}
