package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.OracleImplConnection;

/** An execute that opens a scrollable server cursor (function 71); its fields are the execute's. */
public class ScrollableExecuteRequest extends ExecuteRequest
{
	public ScrollableExecuteRequest(OracleImplConnection connection)
	{
		// Function code 71 makes this execute open a scrollable server cursor.
		super(71, connection);
	}
}
