package macromedia.sequelink.ssp;

import java.sql.SQLException;

/** One diagnostic of a reply: severity (0 warning, 1 error), SQL state, native code, text. */
public class Diagnostic {

	/**
	 * Chain treats every other severity as a warning.
	 */
	public static final int ERROR=1;

	final int severity;
	final String state;
	final int code;
	final String message;

	Diagnostic(int ForSeverity, String ForState, int ForCode, String ForMessage) {

		severity=ForSeverity;
		state=ForState;
		code=ForCode;
		message=ForMessage;

	}

	/** An error found by the driver itself, e.g. 7369 for a data type it has no class for. */
	public static SQLException ClientCoreError(int ForId) { return Message.Gen.getSqlException(ForId); }

	/**
	 * The server's native code becomes the vendor code.
	 */
	SQLException getSQLException() { return new SQLException(message, state, code); }

}
