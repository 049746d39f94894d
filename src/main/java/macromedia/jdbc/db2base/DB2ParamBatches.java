package macromedia.jdbc.db2base;

import java.util.ArrayList;

/** The parameter blocks a statement runs with, one per execution of a batch. */
public class DB2ParamBatches extends ArrayList<DB2ParamBlock> {

    /**
     * Block 0 is the first execution's; an empty list throws IndexOutOfBoundsException.
     */
    public DB2ParamBlock getBlock(int index) {
        return get(index);
    }
}
