/*
 * Registers a driver for the "oracle" subprotocol when the class loads and opens an
 * OracleImplConnection from the connection properties. The connection handed out is a
 * BaseConnection that is also stored on the implementation connection, which reads it back, for
 * example to set closeCursors when autocommit changes.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcDriver;
import macromedia.jdbc.oraclebase.BaseConnection;

/** The Oracle driver: {@code jdbc:macromedia:oracle://host:port;SID=sid}. */
public class OracleDriver extends JdbcDriver
{
	static
	{
		// Runs once when the class is loaded, so loading the class alone makes the driver
		// available.
		register(new OracleDriver());
	}

	public OracleDriver()
	{
		super("oracle");
	}

	@Override
	protected ImplConnection open(Properties properties) throws SQLException
	{
		return new OracleImplConnection(properties);
	}

	/** The connection handed out is the driver's own BaseConnection over the implementation connection. */
	@Override
	protected JdbcConnection connection(ImplConnection impl, String url, Properties properties)
	{
		OracleImplConnection oracle = (OracleImplConnection)impl;
		oracle.baseConnection = new BaseConnection(oracle, url, properties);
		return oracle.baseConnection;
	}
}
