package macromedia.jdbc.oraclebase;

/** A column's or parameter's type: its java.sql.Types code, precision and scale. */
public class TypeDescription
{
	private final int type;
	private final int precision;
	private final int scale;

	/**
	 * Precision and scale are kept as given, whatever the type.
	 */
	public TypeDescription(int type, int precision, int scale)
	{
		this.type = type;
		this.precision = precision;
		this.scale = scale;
	}

	public int getType()
	{
		return type;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}
}
