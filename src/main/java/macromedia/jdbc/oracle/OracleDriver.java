package macromedia.jdbc.oracle;

import java.sql.Connection;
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
	public Connection connect(String url, Properties info) throws SQLException
	{
		JdbcConnection connection = (JdbcConnection)super.connect(url, info);
		if (connection == null)
			return null;
		OracleImplConnection impl = (OracleImplConnection)connection.getImplConnection();
		impl.baseConnection = new BaseConnection(impl, url, impl.properties);
		return impl.baseConnection;
	}
}
