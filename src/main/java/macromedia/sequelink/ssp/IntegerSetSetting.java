/*
 * Pairs a pid with an int value for SetSetting to carry.
 */
package macromedia.sequelink.ssp;

public class IntegerSetSetting extends SetSetting {

	public IntegerSetSetting(int ForPid, int ForValue) { super(ForPid, ForValue); }

}
