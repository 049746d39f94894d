package macromedia.jdbc.oracle.net8;

import java.io.InputStream;
import java.sql.SQLException;

import macromedia.jdbc.oraclebase.RequestContext;
import macromedia.oracleutil.NetException;

/** The session's reply stream: each reply to a round trip is one data packet of messages. */
public class Net8Stream extends NetInputStream
{
	private final RequestContext exceptions;

	public Net8Stream(InputStream in, RequestContext exceptions)
	{
		super(in);
		this.exceptions = exceptions;
	}

	/** Starts reading the reply to the requests just sent. */
	public void beginRead() throws SQLException
	{
		try
		{
			// A NetException from the socket becomes a SQLException through the session's context.
			nextPacket();
		}
		catch (NetException e)
		{
			throw exceptions.wrap(e);
		}
		// Any reply packet other than data (6), such as a refuse (4), fails with error 6002.
		if (packetType() != 6)
			throw exceptions.createException(6002);
	}

	/** The flags before a status when the session processes status flags. */
	public int readFlags() throws NetException
	{
		return readByte();
	}

	/** Skips the trailer that flag 0x08 announces: a u16 count of bytes. */
	public void readTrailer() throws NetException
	{
		// The count reads unsigned, up to 65535; a count past the packet's end throws.
		skip(readShort());
	}
}
