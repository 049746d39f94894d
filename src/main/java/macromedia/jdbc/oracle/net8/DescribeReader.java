package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.oracleutil.NetException;

/** Reads the messages of a reply copied into a DescribeRequest. */
public class DescribeReader extends ResponseReader
{
	public DescribeReader(Session session, DescribeRequest request)
	{
		super(session);
		// Messages are read from the copy, not from the session's stream, so the connection can
		// carry other calls meanwhile.
		stream = request;
	}

	/** Rows are passed over, so the current row stays in the columns; the copy's replay reads them. */
	@Override
	public void read(Net8Response response) throws SQLException
	{
		// Every message but a row is decoded as usual; a row is only stepped over by its length.
		if (!(response instanceof RowDataMessage))
		{
			super.read(response);
			return;
		}
		try
		{
			((RowDataMessage)response).skip(stream);
		}
		catch (NetException e)
		{
			throw session.exceptionFactory.wrap(e);
		}
	}
}
