package macromedia.jdbc.slbase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The restrictions of a catalog call: its arguments in java.sql.DatabaseMetaData order. The
 * statement removes them once the server applies them.
 */
public class BaseFilterDescriptor {

    private final List<Object> restrictions;

    public BaseFilterDescriptor(Object[] arguments) {
        // A copy, so removing the restrictions leaves the caller's array unchanged; null arguments
        // stay as entries.
        restrictions = new ArrayList<>(Arrays.asList(arguments));
    }

    public int getRestrictionCount() {
        return restrictions.size();
    }

    public Object getRestrictionByIndex(int index) {
        return restrictions.get(index);
    }

    public void removeAllRestrictions() {
        restrictions.clear();
    }
}
