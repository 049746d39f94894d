package macromedia.jdbc.oracle;

/** The holder of a CLOB or BLOB column, whose values are LOB locators (type code 172). */
public class LobColumnAccessor extends ColumnAccessor
{
	LobColumnAccessor(ColumnDescriptor column, OracleImplConnection connection)
	{
		super(column, connection);
	}

	@Override
	public int getTypeCode()
	{
		return 172;
	}
}
