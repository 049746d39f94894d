package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.oracleutil.NetException;

/** Writes calls to the session and reads the messages of its replies. */
public class ResponseReader
{
	private final Session session;
	public Net8Stream stream;
	public final NetInputStream input;
	public final PacketWriter output;

	public ResponseReader(Session session)
	{
		this.session = session;
		input = stream = session.stream;
		output = session.output;
	}

	/** The type of the next message in the reply, or -1 at its end. */
	public int nextMessageType() throws SQLException
	{
		try
		{
			return stream.remaining == 0 ? -1 : stream.readByte();
		}
		catch (NetException e)
		{
			throw session.exceptionFactory.wrap(e);
		}
	}

	/** Reads the body of the message just begun into {@code response}. */
	public void read(Net8Response response) throws SQLException
	{
		try
		{
			response.read(stream);
		}
		catch (NetException e)
		{
			throw session.exceptionFactory.wrap(e);
		}
	}

	/** Adds a call to the data packet that the next flush sends. */
	public void write(Net8Request request)
	{
		if (!output.inPacket())
			output.beginPacket((byte)6);
		output.writeByte((byte)3);
		output.writeByte((byte)request.functionCode);
		request.write(output);
	}

	public void flush() throws SQLException
	{
		try
		{
			output.flush();
		}
		catch (NetException e)
		{
			throw session.exceptionFactory.wrap(e);
		}
	}

	/** Waits for the reply to the calls flushed. */
	public void startReceive() throws SQLException
	{
		stream.beginRead();
	}
}
