package macromedia.jdbc.db2base;

/**
 * The parameters of a statement: per position (1-based) the input variable and the output
 * parameter, and per position (0-based) the server's description.
 */
public class DrdaSqlDescriptorArea extends BaseParameterSet {

    /** Set when entries changed, so a statement builds its parameter columns again. */
    public boolean dirty;
    protected DrdaSqlVariable[] variables;
    protected DrdaSqlVariable[] parameters;
    protected DrdaSqlVariableMetadata[] metadata;

    public DrdaSqlDescriptorArea(int count) {
        // All three arrays have one slot per parameter position.
        variables = new DrdaSqlVariable[count];
        parameters = new DrdaSqlVariable[count];
        metadata = new DrdaSqlVariableMetadata[count];
    }

    public int size() {
        return variables.length;
    }

    @Override
    public int getCount() {
        return size();
    }

    @Override
    public DrdaSqlVariable getParameter(int index, int kind) {
        // Kind 2 gives the output entry; any other kind gives the input entry.
        return getEntry(index, kind);
    }

    /** The input variable at index (1-based), or null. */
    public DrdaSqlVariable getVariable(int index) {
        return variables[index - 1];
    }

    /** The output parameter at index (1-based), or null. */
    public DrdaSqlVariable getParameter(int index) {
        return parameters[index - 1];
    }

    /** The entry at index (1-based): kind 1 the input variable, kind 2 the output parameter. */
    public DrdaSqlVariable getEntry(int index, int kind) {
        return kind == 2 ? getParameter(index) : getVariable(index);
    }

    /** Sets the entry at index (1-based): kind 1 the input variable, kind 2 the output parameter. */
    public void setVariable(int index, int kind, DrdaSqlVariable variable) {
        (kind == 2 ? parameters : variables)[index - 1] = variable;
    }

    /** The description of the entry at index (0-based), or null. */
    public DrdaSqlVariableMetadata getMetadata(int index) {
        // The index is 0-based, unlike the entry getters: parameter 1's description is at 0.
        return metadata[index];
    }
}
