package macromedia.jdbc.slbase;

/** A value of the current row as a column class decoded it; null for SQL NULL. */
public class BaseData {

    /**
     * Fixed at construction; null stands for SQL NULL.
     */
    private final Object value;

    public BaseData(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }
}
