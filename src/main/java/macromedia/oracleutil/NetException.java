package macromedia.oracleutil;

/** A failure on the network connection to the server: the socket, or a reply that cannot be read. */
public class NetException extends Exception
{
	public NetException(String message)
	{
		super(message);
	}

	public NetException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
