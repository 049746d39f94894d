package macromedia.sequelink.util;

import java.sql.DriverManager;

/** Trace of the protocol layer; it goes to the DriverManager log writer, when one is set. */
public class JDBCLogger {

	/**
	 * DriverManager.println writes nothing when no log writer is set.
	 */
	public void println(String ForMessage) { DriverManager.println(ForMessage); }

}
