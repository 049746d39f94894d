package macromedia.jdbc.oracle.net8;

/** Logs a user on to the session (function 115): user name and password. */
public class LogonRequest extends Net8Request
{
	private final String user;
	private final String password;

	public LogonRequest(String user, String password)
	{
		super(115);
		this.user = user;
		this.password = password;
	}

	@Override
	protected void write(PacketWriter out)
	{
		// Both go as UTF-8 strings; a null user or password goes as the null string.
		out.writeString(user);
		out.writeString(password);
	}
}
