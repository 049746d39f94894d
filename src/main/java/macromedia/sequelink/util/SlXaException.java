package macromedia.sequelink.util;

import javax.transaction.xa.XAException;

/** An XA call that failed; the error code is the XA error code (XAER_RMERR when unknown). */
public class SlXaException extends XAException {

	public SlXaException() { super(XAER_RMERR); }

	/**
	 * The code goes into XAException's public errorCode field.
	 */
	public SlXaException(int ForErrorCode) { super(ForErrorCode); }

}
