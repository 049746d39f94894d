package macromedia.jdbc.oraclebase;

/** What a result column is: its name, types, largest length in bytes, precision and scale. */
public class ColumnInfo
{
	public String name;
	/** The java.sql.Types code and the server's name of the type. */
	public int sqlType;
	public String typeName;
	public int maxLength;
	/**
	 * These hold the precision and scale that getPrecision and getScale report.
	 */
	public int precision;
	public int scale;
}
