package macromedia.jdbc.oraclebase;

import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;

/** The java.sql.Connection the Oracle driver hands out, over its implementation connection. */
public class BaseConnection extends JdbcConnection
{
	public final ConnectionHolder implConnection;

	public <T extends ConnectionHolder & ImplConnection> BaseConnection(T implConnection, String url, Properties properties)
	{
		super(implConnection, url, properties);
		this.implConnection = implConnection;
	}
}
