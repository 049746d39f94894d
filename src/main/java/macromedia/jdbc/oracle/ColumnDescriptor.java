package macromedia.jdbc.oracle;

import java.sql.Types;

import macromedia.jdbc.oraclebase.ColumnData;
import macromedia.jdbc.oraclebase.ColumnInfo;
import macromedia.oracleutil.CharsetConverter;

/** A result column as the server describes it, with the holder of its value in the current row. */
public class ColumnDescriptor extends ColumnInfo
{
	/** The server's type code: 1 VARCHAR2, 2 NUMBER, 8 LONG, 11 ROWID, 12 DATE, 23 RAW, 24 LONG RAW, 112 CLOB, ... */
	public int typeCode;
	public ColumnData data;
	/** The converter of the column's character data: the database character set's. */
	public CharsetConverter converter;
	/** The column's character set form (2: the national character set), 0 when not given. */
	public int conversionMode;
	private final OracleImplConnection connection;

	/**
	 * Maps the server type code to a JDBC type and name. An unknown code gives OTHER, and its name
	 * is the code as text, e.g. 999 gives "999".
	 */
	public ColumnDescriptor(OracleImplConnection connection, String name, int typeCode, int maxLength, int precision, int scale)
	{
		this.connection = connection;
		converter = connection.charsetConverter;
		this.name = name;
		this.typeCode = typeCode;
		this.maxLength = maxLength;
		this.precision = precision;
		this.scale = scale;
		switch (typeCode)
		{
			case 1: sqlType = Types.VARCHAR; typeName = "VARCHAR2"; break;
			case 96: sqlType = Types.CHAR; typeName = "CHAR"; break;
			case 2: sqlType = Types.NUMERIC; typeName = "NUMBER"; break;
			case 8: sqlType = Types.LONGVARCHAR; typeName = "LONG"; break;
			case 11: sqlType = Types.ROWID; typeName = "ROWID"; break;
			// DATE reports TIMESTAMP because its value carries a time of day as well.
			case 12: sqlType = Types.TIMESTAMP; typeName = "DATE"; break;
			case 23: sqlType = Types.VARBINARY; typeName = "RAW"; break;
			case 24: sqlType = Types.LONGVARBINARY; typeName = "LONG RAW"; break;
			case 100: sqlType = Types.REAL; typeName = "BINARY_FLOAT"; break;
			case 101: sqlType = Types.DOUBLE; typeName = "BINARY_DOUBLE"; break;
			case 112: sqlType = Types.CLOB; typeName = "CLOB"; break;
			case 180: sqlType = Types.TIMESTAMP; typeName = "TIMESTAMP"; break;
			case 181: sqlType = Types.TIMESTAMP_WITH_TIMEZONE; typeName = "TIMESTAMP WITH TIME ZONE"; break;
			// LOCAL TIME ZONE reports plain TIMESTAMP. WITH TIME ZONE keeps its own type.
			case 231: sqlType = Types.TIMESTAMP; typeName = "TIMESTAMP WITH LOCAL TIME ZONE"; break;
			default: sqlType = Types.OTHER; typeName = String.valueOf(typeCode); break;
		}
	}

	/** Makes the holder that decodes the column's values (once). */
	public void configure(boolean scrollable, long serverVersion)
	{
		// The holder is made once. Later calls keep it and the row state it holds. Only CLOB (112)
		// gets the LOB holder.
		if (data == null)
			data = typeCode == 112 ? new LobColumnAccessor(this, connection) : new ColumnAccessor(this, connection);
	}
}
