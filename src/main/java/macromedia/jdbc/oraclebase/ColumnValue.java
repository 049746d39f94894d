package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

import macromedia.jdbc.base.Values;
import macromedia.oracleutil.CharsetConverter;

/**
 * A column's value in the current row of a result set: either the value a cursor's holder
 * decodes, read through, or one the result set sets in its place (setInt, setString, setNull).
 */
public class ColumnValue extends ColumnData
{
	private final ColumnData source;
	private final int typeCode;
	/**
	 * This is read only when there is no source. With a source, values set by setInt and the like
	 * are not given.
	 */
	private Object value;

	/** A value of the server's type {@code typeCode} (2 NUMBER, 1 VARCHAR2), NULL until set. */
	public ColumnValue(int typeCode)
	{
		this.typeCode = typeCode;
		source = null;
	}

	/** The values of a cursor's column holder. */
	public ColumnValue(ColumnData source)
	{
		this.source = source;
		typeCode = source.getTypeCode();
	}

	public void setInt(int value)
	{
		this.value = value;
	}

	public void setString(String value)
	{
		this.value = value;
	}

	public void setNull()
	{
		value = null;
	}

	public boolean isNullValue() throws SQLException
	{
		return getObject(Object.class) == null;
	}

	/**
	 * The text of the value, cut to {@code maxLength} characters (-1: not cut); null for NULL. The
	 * cursor's holders have decoded their values with the connection's converter already.
	 */
	public String getString(int maxLength, CharsetConverter encoding) throws SQLException
	{
		String text = (String)getObject(String.class);
		// The text is whole when maxLength is negative or no shorter than the text. "ABCDE" with 3
		// gives "ABC".
		return text == null || maxLength < 0 || text.length() <= maxLength ? text : text.substring(0, maxLength);
	}

	@Override
	public int getTypeCode()
	{
		return typeCode;
	}

	@Override
	public boolean usesCharset()
	{
		// A value set in place counts as database-charset text only for type code 1, and never as
		// national.
		return source == null ? typeCode == 1 : source.usesCharset();
	}

	@Override
	public boolean usesNationalCharset()
	{
		return source != null && source.usesNationalCharset();
	}

	@Override
	public Object getObject(Class<?> type) throws SQLException
	{
		// Without a source, the value that was set is converted to the type asked for.
		return source == null ? Values.convert(value, type) : source.getObject(type);
	}
}
