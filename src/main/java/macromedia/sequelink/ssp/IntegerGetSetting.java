/*
 * A GetSetting for a pid that adds no fields or reply handling.
 */
package macromedia.sequelink.ssp;

public class IntegerGetSetting extends GetSetting {

	public IntegerGetSetting(int ForPid) { super(ForPid); }

}
