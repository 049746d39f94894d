package macromedia.jdbc.oraclebase;

import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;

/** The java.sql.Connection the Oracle driver hands out, over its implementation connection. */
public class BaseConnection extends JdbcConnection
{
	public final ConnectionHolder implConnection;

	/**
	 * Set while each statement's work is committed at its end (autocommit): a statement's bulk load
	 * then ends with each batch instead of staying open until the transaction ends.
	 */
	public boolean closeCursors = true;

	public <T extends ConnectionHolder & ImplConnection> BaseConnection(T implConnection, String url, Properties properties)
	{
		super(implConnection, url, properties);
		// The bound type makes the argument both a ConnectionHolder and an ImplConnection. The
		// field keeps the holder side, which shared code uses for converter and errors.
		this.implConnection = implConnection;
	}

	/**
	 * Whether a query's columns are defined as arrays (several rows of a column bound at once);
	 * this driver binds one row of values at a time.
	 */
	public boolean useArrayBind()
	{
		return false;
	}

	public RequestContext getExceptions()
	{
		// Errors are made by the implementation connection's exceptionFactory.
		return implConnection.exceptionFactory;
	}
}
