package macromedia.oracleutil;

/** The chars of a String as an array and the offset of its first char there. */
public final class StringAccess
{
	private StringAccess()
	{
	}

	public static char[] getValue(String s)
	{
		return s.toCharArray();
	}

	/** Where the String's first char is in the array of getValue (always its start). */
	public static int getOffset(String s)
	{
		return 0;
	}
}
