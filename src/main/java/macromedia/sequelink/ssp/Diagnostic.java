package macromedia.sequelink.ssp;

import java.sql.SQLException;

/** One diagnostic of a reply: severity (0 warning, 1 error), SQL state, native code, text. */
public class Diagnostic {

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

	SQLException getSQLException() { return new SQLException(message, state, code); }

}
