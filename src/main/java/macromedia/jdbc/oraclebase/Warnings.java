package macromedia.jdbc.oraclebase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/** The warnings of a statement and its results, by message id, in the order they came. */
public class Warnings
{
	private SQLWarning first;

	public void add(int id)
	{
		add(new SQLWarning(RequestContext.text(id, null), "01000", id));
	}

	/** Adds an error as a warning, with its text and number. */
	public void addWarning(SQLException e)
	{
		// The state becomes 01000. The error's text and code are kept.
		add(new SQLWarning(e.getMessage(), "01000", e.getErrorCode()));
	}

	private void add(SQLWarning warning)
	{
		// setNextWarning appends at the end of the chain, so get returns warnings in arrival
		// order.
		if (first == null)
			first = warning;
		else
			first.setNextWarning(warning);
	}

	public SQLWarning get()
	{
		return first;
	}

	public void clear()
	{
		first = null;
	}
}
