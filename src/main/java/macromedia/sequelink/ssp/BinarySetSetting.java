/*
 * A SetSetting for a pid whose value is a byte array.
 */
package macromedia.sequelink.ssp;

public class BinarySetSetting extends SetSetting {

	public BinarySetSetting(int ForPid, byte[] ForValue) { super(ForPid, ForValue); }

}
