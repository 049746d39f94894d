package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

/** A column or parameter value: its java.sql.Types code and whether it is NULL. */
public abstract class BaseValue
{
	public int sqlType;
	public boolean isNull;

	public abstract BaseValue duplicate() throws SQLException;

	/** The same as duplicate. */
	public BaseValue copy() throws SQLException
	{
		return duplicate();
	}

	/** The same as copyFrom. */
	public void setValue(BaseValue value) throws SQLException
	{
		copyFrom(value);
	}

	public int getSqlType()
	{
		return sqlType;
	}

	/** The text of the value, cut to {@code maxLength} characters (-1: not cut). */
	public abstract String getString(int maxLength, RequestContext context) throws SQLException;

	/**
	 * The bytes of the value, cut to {@code maxLength} (-1: not cut); a value that holds no bytes
	 * (a number, a date) has none to give.
	 */
	public byte[] getBinaryBytes(int maxLength, BaseConnection connection, RequestContext exceptions, boolean copy) throws SQLException
	{
		// With no override, a value has no bytes and asking for them raises error 6024.
		throw exceptions.createException(6024);
	}

	public void copyFrom(BaseValue value) throws SQLException
	{
		sqlType = value.sqlType;
		isNull = value.isNull;
	}

	/** Saves the value; readFrom restores it from what was written, in the same order. */
	public void writeTo(MessageWriter out) throws SQLException
	{
		// readFrom reads back these two ints in this order; a change here must be made there too.
		out.writeInt(sqlType);
		out.writeInt(isNull ? 1 : 0);
	}

	public void readFrom(MessageReader in) throws SQLException
	{
		sqlType = in.readInt();
		isNull = in.readInt() != 0;
	}
}
