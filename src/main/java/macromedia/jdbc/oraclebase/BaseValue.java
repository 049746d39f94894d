package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

/** A column or parameter value: its java.sql.Types code and whether it is NULL. */
public abstract class BaseValue
{
	public int sqlType;
	public boolean isNull;

	public abstract BaseValue duplicate() throws SQLException;

	public void copyFrom(BaseValue value) throws SQLException
	{
		sqlType = value.sqlType;
		isNull = value.isNull;
	}

	/** Saves the value; readFrom restores it from what was written, in the same order. */
	public void writeTo(MessageWriter out) throws SQLException
	{
		out.writeInt(sqlType);
		out.writeInt(isNull ? 1 : 0);
	}

	public void readFrom(MessageReader in) throws SQLException
	{
		sqlType = in.readInt();
		isNull = in.readInt() != 0;
	}
}
