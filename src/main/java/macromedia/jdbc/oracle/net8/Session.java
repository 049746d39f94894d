package macromedia.jdbc.oracle.net8;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.TimerTask;

import macromedia.jdbc.oracle.OracleCursor;

import macromedia.jdbc.oraclebase.RequestContext;

/** One socket to the server with its reply stream, packet output and error factory. */
public class Session
{
	public final Socket socket;
	public final RequestContext exceptionFactory;
	public final RequestContext exceptions;
	final Net8Stream stream;
	final PacketWriter output;
	/** The cursor whose rows are still in the reply being read, or null. */
	public OracleCursor pendingCursor;
	/** Cancels the call in flight when its statement's query timeout passes; null without one. */
	TimerTask timeout;

	public Session(Socket socket, RequestContext exceptionFactory) throws IOException
	{
		this.socket = socket;
		this.exceptionFactory = exceptions = exceptionFactory;
		stream = new Net8Stream(socket.getInputStream(), exceptionFactory);
		output = new PacketWriter(new BufferedOutputStream(socket.getOutputStream()));
	}

	public Net8Stream getStream()
	{
		return stream;
	}
}
