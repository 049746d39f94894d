package macromedia.sequelink.ssp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes by id, each a typed value; on the wire an int count and {int id, value} each. */
public class AttribList {

	/**
	 * Insertion order is kept, so write sends ids in the order they were added. Re-adding an id
	 * replaces its value in place.
	 */
	private final Map<Integer, Object> values=new LinkedHashMap<>();

	public void addInteger(int ForId, int ForValue) { values.put(ForId, ForValue); }

	/** Null when the attribute is missing or not an integer. */
	public Integer getInteger(int ForId) {

		Object v=values.get(ForId);

		// A value of another type gives null, the same as a missing id.
		return v instanceof Integer ? (Integer)v : null;

	}

	public String getStringValue(int ForId) {

		Object v=values.get(ForId);

		return v instanceof String ? (String)v : null;

	}

	public String[] getStringValues(int ForId) {

		Object v=values.get(ForId);

		return v instanceof String[] ? (String[])v : null;

	}

	void write(Ssp ForSsp) throws IOException {

		ForSsp.writeInt(values.size());

		for(Map.Entry<Integer, Object> e : values.entrySet()) {
			ForSsp.writeInt(e.getKey());
			ForSsp.writeValue(e.getValue());
		}

	}

	static AttribList read(Ssp ForSsp) throws IOException {

		AttribList list=new AttribList();

		// A count of 0 or less gives an empty list. A repeated id keeps the last value read.
		for(int n=ForSsp.readInt(); n > 0; n--) {
			int id=ForSsp.readInt();
			list.values.put(id, ForSsp.readValue());
		}

		return list;

	}

}
