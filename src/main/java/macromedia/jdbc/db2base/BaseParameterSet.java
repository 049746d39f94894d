package macromedia.jdbc.db2base;

/** The parameters of a statement, by position (1-based) and kind (1 input, 2 output). */
public abstract class BaseParameterSet {

    /**
     * Positions run from 1 up to this count.
     */
    public abstract int getCount();

    public abstract BaseParameter getParameter(int index, int kind);
}
