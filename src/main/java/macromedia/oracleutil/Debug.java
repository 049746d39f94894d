package macromedia.oracleutil;

/** Checks of the driver's own rules in data it builds. */
public final class Debug
{
	private Debug()
	{
	}

	/** Fails with {@code message} unless {@code condition} holds. */
	public static void check(String message, boolean condition) throws UtilException
	{
		if (!condition)
			throw new UtilException(message);
	}
}
