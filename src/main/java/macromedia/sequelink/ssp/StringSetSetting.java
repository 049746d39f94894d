/*
 * A SetSetting whose value is a String, so writeValue tags it 2.
 */
package macromedia.sequelink.ssp;

public class StringSetSetting extends SetSetting {

	public StringSetSetting(int ForPid, String ForValue) { super(ForPid, ForValue); }

}
