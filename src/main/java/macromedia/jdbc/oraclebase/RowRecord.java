package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

/** One row of a result as a cursor keeps it aside (see BaseCursor's scrolling). */
public abstract class RowRecord
{
	/** Puts the row's values back into the columns of {@code cursor}. */
	public abstract void load(BaseCursor cursor) throws SQLException;
}
