package macromedia.jdbc.oraclebase;

/** Makes the values a result set gives in place of the server's. */
public class ValueFactory
{
	/** A NUMBER value. */
	public ColumnValue newIntegerValue()
	{
		// The code passed to ColumnValue chooses its kind and must match the method's doc.
		return new ColumnValue(2);
	}

	/** A VARCHAR2 value. */
	public ColumnValue newStringValue()
	{
		return new ColumnValue(1);
	}
}
