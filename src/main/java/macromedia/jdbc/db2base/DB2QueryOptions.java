package macromedia.jdbc.db2base;

/** What a catalog call asks of its result besides the rows: the result columns to sort by. */
public class DB2QueryOptions {

    private int[] sortColumns;

    /** @param sortColumns 1-based result columns, in sort order */
    public DB2QueryOptions(int... sortColumns) {
        // With no arguments this is an empty array, so nothing is sorted.
        this.sortColumns = sortColumns;
    }

    /** Drops the requested sort; a builder reads it before. */
    public void reset() {
        // An empty array rather than null, so getSortColumnCount then returns 0.
        sortColumns = new int[0];
    }

    public int getSortColumnCount() {
        return sortColumns.length;
    }

    public int getSortColumn(int i) {
        return sortColumns[i];
    }
}
