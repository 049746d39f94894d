package macromedia.sequelink.describe;

/** One describe item: the item id the server fills and the value it gave. */
public class VariableDescriptor {

	public final int id;
	public Object value;

	public VariableDescriptor(int ForId) { id=ForId; }

}
