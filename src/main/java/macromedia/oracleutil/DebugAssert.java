package macromedia.oracleutil;

/** Checks of what the server answered against what the driver holds, where no error can be reported. */
public final class DebugAssert
{
	private DebugAssert()
	{
	}

	/** Fails with {@code message} unless {@code condition} holds. */
	public static void check(String message, boolean condition)
	{
		if (!condition)
			throw new IllegalStateException(message);
	}
}
