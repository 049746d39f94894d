/*
 * A GetSetting for one pid, adding no behaviour of its own.
 */
package macromedia.sequelink.ssp;

public class StringGetSetting extends GetSetting {

	public StringGetSetting(int ForPid) { super(ForPid); }

}
