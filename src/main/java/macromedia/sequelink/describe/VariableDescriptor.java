package macromedia.sequelink.describe;

/** One describe item: the id of an item the server fills, and the value it gave in a describe. */
public class VariableDescriptor {

	/**
	 * The item id from the session. The value is null in the templates.
	 */
	public final int id;
	public final Object value;

	public VariableDescriptor(int ForId) { this(ForId, null); }

	public VariableDescriptor(int ForId, Object ForValue) {

		id=ForId;
		value=ForValue;

	}

}
