package macromedia.sequelink.ssp;

/** A LOB on the server: its locator and its length as last learned. */
public class SspLob {

	public final long locator;
	/**
	 * Not final: the length may be updated after creation, while the locator stays fixed.
	 */
	public long length;

	public SspLob(long ForLocator, long ForLength) {

		locator=ForLocator;
		length=ForLength;

	}

}
