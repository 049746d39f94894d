package macromedia.sequelink.describe;

/** One describe item: the id of an item the server fills. */
public class VariableDescriptor {

	public final int id;

	public VariableDescriptor(int ForId) { id=ForId; }

}
