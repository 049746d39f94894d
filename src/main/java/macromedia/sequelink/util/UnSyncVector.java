package macromedia.sequelink.util;

import java.util.ArrayList;

/**
 * An unsynchronized Vector: the element list the protocol layer hands around (sub-verbs of an
 * admin packet, SQL texts of a batch).
 */
public class UnSyncVector extends ArrayList<Object> {

	public void addElement(Object ForElement) { add(ForElement); }

	/**
	 * Outside 0 to size()-1 this throws IndexOutOfBoundsException, as ArrayList.get does.
	 */
	public Object elementAt(int ForIndex) { return get(ForIndex); }

}
