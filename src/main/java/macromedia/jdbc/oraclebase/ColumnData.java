package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

/** The holder of one column's value in the current row, decoded by the driver's own rules. */
public abstract class ColumnData
{
	/** The server's type code of the values held. */
	public abstract int getTypeCode();

	/** Whether the values are text in the database character set. */
	public abstract boolean usesCharset();

	/** Whether the values are text in the national character set. */
	public abstract boolean usesNationalCharset();

	/** The current value as {@code type} (Object: the column type's own Java object); null for NULL. */
	public abstract Object getObject(Class<?> type) throws SQLException;
}
