package macromedia.jdbc.oraclebase;

import macromedia.oracleutil.CharsetConverter;

/**
 * Rows that a result set gives from the rows of a statement's cursor, changing some of their
 * values on the way (the catalog results); the values it gives in place of the cursor's come
 * from valueFactory.
 */
public abstract class BaseResultSet extends BaseCursor
{
	/** What getMode gives: 1 for catalog results that the driver fixes up. */
	public int mode;
	/** The converter of the connection's character set. */
	public CharsetConverter encoding;
	/** The statement whose rows these are. */
	public BaseStatementState<?> connection;
	public final ValueFactory valueFactory = new ValueFactory();

	protected BaseResultSet(BaseStatementState<?> connection)
	{
		this.connection = connection;
		// The one statement serves as both connection and statement, so both fields name the same
		// object.
		statement = connection;
		implConnection = connection.oracleConnection;
		requestContext = implConnection.requestContext;
		// The converter is taken once, when the result set is made.
		encoding = implConnection.getConverter();
	}

	@Override
	public int getMode()
	{
		return mode;
	}
}
