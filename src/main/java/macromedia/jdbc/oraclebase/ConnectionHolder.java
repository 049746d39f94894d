package macromedia.jdbc.oraclebase;

import macromedia.oracleutil.CharsetConverter;

/** The part of an implementation connection that the driver's shared code reaches. */
public abstract class ConnectionHolder
{
	/** The java.sql.Connection over this implementation connection. */
	public BaseConnection baseConnection;

	/** The connection's error factory, under both of the names the code uses. */
	public RequestContext exceptionFactory;
	/**
	 * This and exceptionFactory are separate fields. BaseResultSet takes its requestContext from
	 * this one.
	 */
	public RequestContext requestContext;

	/** The converter of the database character set. */
	public abstract CharsetConverter getConverter();
}
