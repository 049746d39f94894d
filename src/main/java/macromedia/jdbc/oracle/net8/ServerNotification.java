package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/** A notice from the server (message 23), a string, that a reply may carry; it is read past. */
public class ServerNotification extends Net8Response
{
	public ServerNotification(OracleImplConnection connection)
	{
	}

	@Override
	protected void read(NetInputStream in) throws NetException
	{
		// The text is kept in errorMessage, but the notice is not raised as an error.
		errorMessage = in.readString();
	}
}
