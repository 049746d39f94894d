package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.oracleutil.NetException;

/** The calls a statement sends in one packet, and the wait for their reply. */
public class RequestQueue
{
	/**
	 * One daemon thread serves every connection and does not keep the JVM running.
	 */
	private static final Timer timer = new Timer("oracle-query-timeout", true);

	private final OracleImplConnection connection;
	private final List<Net8Request> requests = new ArrayList<>();
	/** Seconds after which a call sent is cancelled (0: never). */
	public int queryTimeout;

	public RequestQueue(OracleImplConnection connection)
	{
		this.connection = connection;
	}

	public void add(Net8Request request)
	{
		requests.add(request);
	}

	/** Sends the calls added; the query timeout, if any, starts. */
	public void send() throws SQLException
	{
		ResponseReader channel = connection.channel;
		try
		{
			for (Net8Request request : requests)
				channel.write(request);
		}
		finally
		{
			// Cleared even when a write fails, so no call goes out again with the next batch.
			requests.clear();
		}
		// Flushed once after all the writes, so the calls travel in one packet.
		channel.flush();
		if (queryTimeout > 0)
		{
			TimerTask cancel = new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						channel.cancel(connection);
					}
					catch (NetException e)
					{
						// the connection is gone: the waiting read fails on its own
					}
				}
			};
			// Kept on the session so prepare can cancel it when the reply comes; the timeout
			// counts from the flush.
			channel.session.timeout = cancel;
			// The long multiply keeps large timeouts from overflowing int: 3000000 s is 3000000000
			// ms.
			timer.schedule(cancel, queryTimeout * 1000L);
		}
	}

	/** Waits for the reply. */
	public void receive() throws SQLException
	{
		connection.channel.startReceive();
		// prepare runs after the reply's packet has been read, so the timeout covers the whole
		// wait.
		connection.channel.prepare();
	}
}
