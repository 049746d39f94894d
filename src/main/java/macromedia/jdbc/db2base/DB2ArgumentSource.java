package macromedia.jdbc.db2base;

/**
 * The arguments of one DatabaseMetaData catalog call as the catalog query builders read them: by
 * slot (1 catalog, 2 schema pattern, 3 table or routine name, 4 column pattern, table types or
 * unique flag, 5 to 7 the foreign side, 9 to 11 the best-row table, 12 the nullable flag), and by
 * position in the caller's argument list. A builder may overwrite an argument; release gives the
 * caller's values back.
 */
public class DB2ArgumentSource {

    private final Object[] given;
    private final Object[] current;
    /** positions[slot]: the argument's place in the caller's list, or -1. */
    private final int[] positions = new int[13];
    private final boolean[] searchPatterns = new boolean[13];

    /**
     * @param arguments the call's arguments in the caller's order
     * @param slots the slot of each argument (getSchemas may come with fewer arguments)
     * @param patternSlots the slots whose argument is a JDBC search pattern
     */
    public DB2ArgumentSource(Object[] arguments, int[] slots, int... patternSlots) {
        given = arguments;
        // Builders change this copy only, so the caller's array stays intact and release can
        // restore from it.
        current = arguments.clone();
        java.util.Arrays.fill(positions, -1);
        for (int i = 0; i < arguments.length; i++) {
            // slots needs an entry for every argument, each from 0 to 12. A slot given twice keeps
            // the later position.
            positions[slots[i]] = i;
        }
        for (int slot : patternSlots) {
            searchPatterns[slot] = true;
        }
    }

    public Object getArgument(int slot) {
        // A slot the call did not supply reads as null.
        return positions[slot] < 0 ? null : current[positions[slot]];
    }

    public int getArgumentCount() {
        return given.length;
    }

    /** The caller's argument at a 0-based position, as given. */
    public Object getPositionalArgument(int position) {
        return given[position];
    }

    /** The argument at a 0-based position, as a builder may have changed it. */
    public Object getCurrentArgument(int position) {
        return current[position];
    }

    public void setArgument(int position, Object value) {
        current[position] = value;
    }

    /**
     * index here is a slot, not a position.
     */
    public boolean isSearchPattern(int index) {
        return searchPatterns[index];
    }

    public void setSearchPattern(int index, boolean pattern) {
        searchPatterns[index] = pattern;
    }

    /** Gives back the caller's values for the arguments a builder overwrote. */
    public void release() {
        // given and current have the same length, so every entry is restored.
        System.arraycopy(given, 0, current, 0, given.length);
    }
}
