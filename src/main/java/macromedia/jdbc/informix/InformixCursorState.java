package macromedia.jdbc.informix;

/** The statement id and statement type the server gave a statement; -1 means none. */
public class InformixCursorState {

    private int cursorType;
    /**
     * Starts at -1, so a statement that has not been given an id reports none.
     */
    private int cursorId = -1;

    public void setCursorType(int cursorType) {
        this.cursorType = cursorType;
    }

    public void setCursorId(int cursorId) {
        this.cursorId = cursorId;
    }

    public int getCursorId() {
        return cursorId;
    }
}
