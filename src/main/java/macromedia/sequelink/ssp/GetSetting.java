package macromedia.sequelink.ssp;

/** A setting (pid) to read; after the request is sent, getInfo() holds the server's value. */
public abstract class GetSetting {

	final int pid;
	/**
	 * Null until the reply has been read.
	 */
	Object info;

	protected GetSetting(int ForPid) { pid=ForPid; }

	public Object getInfo() { return info; }

}
