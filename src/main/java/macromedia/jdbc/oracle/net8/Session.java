package macromedia.jdbc.oracle.net8;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.TimerTask;

import macromedia.jdbc.oracle.OracleCursor;

import macromedia.jdbc.oraclebase.ConnectionHolder;
import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.oracleutil.CharsetConverter;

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
	/** What the values sent convert by: the error factory for values that do not convert. */
	public final RequestContext options;
	/** The connection with the character sets of the session (set by the connection). */
	public ConnectionHolder codec;
	/** The character set of the binds sent. */
	public CharsetConverter bindCharset;
	/** Where a packet header holds the packet's length. */
	public final int lengthOffset = 0;
	/** The character set form of the session's character data: 1 the database character set. */
	private final int charsetForm = 1;
	/** Cancels the call in flight when its statement's query timeout passes; null without one. */
	TimerTask timeout;

	public Session(Socket socket, RequestContext exceptionFactory) throws IOException
	{
		this.socket = socket;
		// All three fields are final and hold the one factory, so code may read any of them.
		this.exceptionFactory = exceptions = options = exceptionFactory;
		stream = new Net8Stream(socket.getInputStream(), exceptionFactory);
		// Output is buffered, so bytes reach the socket only on a flush or when the buffer fills.
		output = new PacketWriter(new BufferedOutputStream(socket.getOutputStream()));
	}

	public ConnectionHolder getCodec()
	{
		return codec;
	}

	/**
	 * This returns the same holder as getCodec. Both give null until the connection sets codec.
	 */
	public ConnectionHolder getCharsetInfo()
	{
		return codec;
	}

	public int getCharsetForm()
	{
		return charsetForm;
	}

	public Net8Stream getStream()
	{
		return stream;
	}
}
