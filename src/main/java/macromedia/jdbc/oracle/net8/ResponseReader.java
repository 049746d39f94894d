package macromedia.jdbc.oracle.net8;

import java.io.IOException;
import java.sql.SQLException;

import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/** Writes calls to the session and reads the messages of its replies. */
public class ResponseReader
{
	final Session session;
	public Net8Stream stream;
	public final NetInputStream input;
	public final PacketWriter output;

	public ResponseReader(Session session)
	{
		this.session = session;
		// stream and input start as the session's stream; a subclass may point stream at a copy
		// while input stays on the session.
		input = stream = session.stream;
		output = session.output;
	}

	/** The type of the next message in the reply, or -1 at its end. */
	public int nextMessageType() throws SQLException
	{
		try
		{
			// A reply is one packet, so remaining 0 is its end.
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

	/**
	 * Adds a call to the data packet that the next flush sends. The rest of a reply still being
	 * read by a cursor is first put aside for it (OracleCursor.describeResult).
	 */
	public void write(Net8Request request) throws SQLException
	{
		// The next reply's packet reuses the stream's buffer, so a reply still being read is
		// copied aside before a new call goes out.
		if (session.pendingCursor != null)
			session.pendingCursor.describeResult();
		// Calls written before a flush share one data packet (type 6).
		if (!output.inPacket())
			output.beginPacket((byte)6);
		// The message type and the function code go as one byte each.
		output.writeByte((byte)request.messageType);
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

	/** The reply has come: the query timeout of its call no longer runs. */
	public void prepare()
	{
		// Cancelling the task keeps a late timer from sending a cancel into a later call.
		if (session.timeout != null)
		{
			session.timeout.cancel();
			session.timeout = null;
		}
	}

	/**
	 * Asks the server to stop the call it is running (a cancel packet, type 12, without payload);
	 * the call's reply then ends with ORA-01013. Called from another thread than the one waiting
	 * for the reply.
	 */
	public void cancel(OracleImplConnection connection) throws NetException
	{
		try
		{
			// This is the same lock as in PacketWriter.flush, so these bytes never split a packet
			// being sent.
			synchronized (output.stream)
			{
				// The cancel goes straight to the socket, outside the packet being built, which
				// stays as it is.
				output.stream.write(new byte[] { 0, 0, 0, 0, 12, 0 });
				output.stream.flush();
			}
		}
		catch (IOException e)
		{
			throw new NetException(e);
		}
	}
}
