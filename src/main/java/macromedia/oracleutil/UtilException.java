package macromedia.oracleutil;

/** A failure inside the driver's own data handling: a value that cannot be converted, or a broken rule. */
public class UtilException extends Exception
{
	public UtilException(String message)
	{
		super(message);
	}

	public UtilException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
