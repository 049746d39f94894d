package macromedia.jdbc.slbase;

import java.util.ArrayList;
import java.util.List;

/** The columns of a result, numbered from 1. */
public class BaseColumns {

    protected final List<BaseColumn> columns = new ArrayList<>();

    public void add(BaseColumn column) {
        columns.add(column);
    }

    /** The number of columns after the first {@code start} (0: all of them). */
    public int count(int start) {
        // With 5 columns count(2) is 3; a start past the end gives a negative count.
        return columns.size() - start;
    }

    public BaseColumn get(int voc) {
        // voc counts from 1: get(1) is list index 0.
        return columns.get(voc - 1);
    }
}
