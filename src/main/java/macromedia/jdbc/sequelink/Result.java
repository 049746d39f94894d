package macromedia.jdbc.sequelink;

/**
 * The current result of a statement as the server reported it (type 0 no result set, with a row
 * count or -1; 1 result set; 2 end), and what getNextResultType gives for it: 102 a result set,
 * 103 a row count, 101 neither, 100 the end; 104 once it was given, so the server is asked for the
 * next result. The end stays the end.
 */
final class Result {

    private int type;
    private int rowCount;
    private boolean given;

    /**
     * A new result clears given, so its type is reported once.
     */
    void setResult(int serverType, int rowCount) {
        this.type = serverType;
        this.rowCount = rowCount;
        given = false;
    }

    boolean isResultSet() {
        return type == 1;
    }

    boolean isEnd() {
        return type == 2;
    }

    /**
     * The end test comes first, so once type is 2 every call returns 100.
     */
    int getNextResultType() {
        if (isEnd()) {
            return 100;
        }
        if (given) {
            return 104;
        }
        given = true;
        // A negative row count means there is no count, and gives 101.
        return isResultSet() ? 102 : rowCount < 0 ? 101 : 103;
    }

    int getRowCount() {
        return rowCount;
    }
}
