package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/** The status message (type 4) that ends a reply, with its warning and fatal flags. */
public class StatusMessage extends Net8Response
{
	public boolean hasWarning;
	/** Set while a reader may stop at a row before the status comes. */
	public boolean partialRead;

	public StatusMessage(OracleImplConnection connection)
	{
	}

	@Override
	protected void read(NetInputStream in) throws NetException, SQLException
	{
		super.read(in);
		// super.read fills flags. Bit 0 marks a warning, and bit 1, read by isFatal, a fatal
		// error.
		hasWarning = (flags & 1) != 0;
	}

	/** The error leaves the statement unusable until it is prepared again. */
	public boolean isFatal()
	{
		// A status may be both a warning and fatal, since the two bits are tested apart.
		return (flags & 2) != 0;
	}

	public int getErrorOffset()
	{
		return errorOffset;
	}
}
