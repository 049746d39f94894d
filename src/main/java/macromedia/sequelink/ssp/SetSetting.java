package macromedia.sequelink.ssp;

/** A setting (pid) and the value to write to it. */
public abstract class SetSetting {

	final int pid;
	final Object value;

	/**
	 * Stores pid and value as given; SetSettings writes value through writeValue.
	 */
	protected SetSetting(int ForPid, Object ForValue) {

		pid=ForPid;
		value=ForValue;

	}

}
