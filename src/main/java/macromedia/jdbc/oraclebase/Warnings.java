package macromedia.jdbc.oraclebase;

import java.sql.SQLWarning;

/** The warnings of a statement and its results, by message id, in the order they came. */
public class Warnings
{
	private SQLWarning first;

	public void add(int id)
	{
		SQLWarning warning = new SQLWarning(RequestContext.text(id, null), "01000", id);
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
