package macromedia.jdbc.oraclebase;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import macromedia.oracleutil.NetException;

/**
 * The driver's one error factory: turns message ids into SQLExceptions with the texts of
 * Messages.properties. The code reaches it under several names (session.exceptions,
 * session.exceptionFactory, getExceptions(), requestContext), and calls each kind of error under
 * more than one method name; every name is kept here.
 */
public class RequestContext
{
	private static final ResourceBundle messages = ResourceBundle.getBundle("macromedia.jdbc.oraclebase.Messages");

	static String text(int id, String[] args)
	{
		String pattern;
		try
		{
			// Ids are the keys of Messages.properties. A missing key gives "Error <id>" instead of
			// failing.
			pattern = messages.getString(String.valueOf(id));
		}
		catch (MissingResourceException e)
		{
			pattern = "Error " + id;
		}
		// Without args the pattern is used as it is, so its apostrophes and braces stay literal.
		return "[Oracle JDBC Driver]" + (args == null ? pattern : MessageFormat.format(pattern, (Object[])args));
	}

	/** The SQL state of a server error number (ORA-nnnnn). */
	public static String sqlStateOf(int serverCode)
	{
		// 0 means no error and gives a null state. A server number not listed gives HY000.
		switch (serverCode)
		{
			case 0:
				return null;
			case 1403:
				return "02000";
			case 1017:
				return "28000";
			case 1:
			case 1400:
			case 2291:
			case 2292:
				return "23000";
			case 900:
			case 904:
			case 942:
				return "42000";
			case 1012:
			case 3113:
			case 3114:
				return "08003";
			default:
				return "HY000";
		}
	}

	/** A driver error. */
	public SQLException createError(int id, String[] args)
	{
		// The vendor code is the message id, not a server number.
		return new SQLException(text(id, args), "HY000", id);
	}

	/** A driver error with its own SQL state. */
	public SQLException createStateError(int id, String sqlState)
	{
		return new SQLException(text(id, null), sqlState, id);
	}

	/** An error the server returned: the server's error number and SQL state. */
	public SQLException createServerError(int id, String[] args, String sqlState, int serverCode)
	{
		// The server number becomes the vendor code. The id only chooses the text.
		return new SQLException(text(id, args), sqlState, serverCode);
	}

	/** As createServerError; the error offset in the SQL text is part of the server's message. */
	public SQLException createServerException(int id, String[] args, int errorOffset, int serverCode)
	{
		return createServerError(id, args, sqlStateOf(serverCode), serverCode);
	}

	public SQLException createException(int id)
	{
		return createError(id, null);
	}

	public SQLException errorFor(int id)
	{
		return createError(id, null);
	}

	public SQLException newException(int id)
	{
		return createError(id, null);
	}

	public SQLException newStateException(int id, String sqlState)
	{
		return createStateError(id, sqlState);
	}

	/** Any exception as an SQLException: SQLExceptions pass through, network failures get 6003. */
	public SQLException wrap(Exception e)
	{
		if (e instanceof SQLException)
			return (SQLException)e;
		// Network and I/O failures get 08006, the connection-failure state. String.valueOf turns a
		// null message into "null".
		String state = (e instanceof NetException || e instanceof IOException) ? "08006" : "HY000";
		SQLException sqle = new SQLException(text(6003, new String[] { String.valueOf(e.getMessage()) }), state, 6003);
		sqle.initCause(e);
		return sqle;
	}

	public SQLException convertException(Exception e)
	{
		return wrap(e);
	}

	public SQLException convert(Exception e)
	{
		return wrap(e);
	}
}
