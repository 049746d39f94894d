package macromedia.jdbc.oraclebase;

import macromedia.jdbc.oracle.OracleImplConnection;

/** Something that belongs to one implementation connection, such as a statement. */
public class ConnectionRef
{
	public OracleImplConnection connection;

	/** A result still waiting to be read on the connection, or null. */
	public Object pendingResult;

	/** The connection this belongs to, with its character set. */
	public ConnectionHolder getConnectionContext()
	{
		// The OracleImplConnection is returned as its ConnectionHolder part; this is null until
		// connection is set.
		return connection;
	}
}
