package macromedia.jdbc.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The type of a bind value, an attribute or a collection element: an object type (its attributes),
 * a collection type (its element type), or a scalar type (ScalarDescriptor). Object and collection
 * types are described from the server's dictionary (ALL_TYPE_ATTRS, ALL_COLL_TYPES); XMLTYPE is an
 * object type whose one value is the document.
 */
public class ParamDescriptor
{
	public boolean isObject;
	public boolean isIndexedTable;
	/** The type's name: the object or collection type, or the scalar type (VARCHAR2, NUMBER...). */
	public String typeName;
	public int sqlType;
	public final List<ParamDescriptor> attributes = new ArrayList<>();
	public ParamDescriptor elementType;

	/** The object or collection type {@code name} (owner. in front is left out), described once a connection. */
	static ParamDescriptor describe(OracleImplConnection connection, String name) throws SQLException
	{
		// "HR.ADDR_T" becomes "ADDR_T"; without a dot indexOf gives -1 and the whole name is kept.
		name = name.substring(name.indexOf('.') + 1).toUpperCase();
		ParamDescriptor type = connection.types.get(name);
		// Types are cached per connection by this unqualified, upper-case name.
		if (type != null)
			return type;
		type = new ParamDescriptor();
		type.typeName = name;
		type.isObject = true;
		type.sqlType = name.equals("XMLTYPE") ? Types.SQLXML : Types.STRUCT;
		if (!name.equals("XMLTYPE"))
		{
			try (PreparedStatement attributes = connection.baseConnection.prepareStatement(
					"SELECT ATTR_TYPE_NAME, LENGTH, SCALE FROM ALL_TYPE_ATTRS WHERE TYPE_NAME = ? ORDER BY ATTR_NO");
				PreparedStatement elements = connection.baseConnection.prepareStatement(
					"SELECT ELEM_TYPE_NAME, LENGTH, SCALE FROM ALL_COLL_TYPES WHERE TYPE_NAME = ?"))
			{
				attributes.setString(1, name);
				ResultSet rs = attributes.executeQuery();
				while (rs.next())
					type.attributes.add(of(connection, rs.getString(1), rs.getInt(2), rs.getInt(3)));
				// A type without attributes must be a collection; when it has no element row
				// either, error 6190 names it.
				if (type.attributes.isEmpty())
				{
					elements.setString(1, name);
					rs = elements.executeQuery();
					if (!rs.next())
						throw connection.exceptionFactory.createError(6190, new String[] { name });
					type.isObject = false;
					type.isIndexedTable = true;
					type.sqlType = Types.ARRAY;
					type.elementType = of(connection, rs.getString(1), rs.getInt(2), rs.getInt(3));
				}
			}
		}
		// Cached only after all attributes and elements are described.
		connection.types.put(name, type);
		return type;
	}

	/** The type of an attribute or element, by its type name in the dictionary. */
	private static ParamDescriptor of(OracleImplConnection connection, String name, int length, int scale) throws SQLException
	{
		// Lengths in the name are dropped: "TIMESTAMP(6)" becomes "TIMESTAMP".
		String base = name.replaceAll("\\(\\d+\\)", "");
		int code;
		int sqlType;
		switch (base)
		{
			case "VARCHAR2": case "VARCHAR": case "NVARCHAR2": code = 1; sqlType = Types.VARCHAR; break;
			case "CHAR": case "NCHAR": code = 96; sqlType = Types.CHAR; break;
			case "NUMBER": case "INTEGER": case "FLOAT": code = 6; sqlType = Types.NUMERIC; break;
			case "RAW": code = 23; sqlType = Types.VARBINARY; break;
			case "DATE": code = 12; sqlType = Types.TIMESTAMP; break;
			case "TIMESTAMP": code = 180; sqlType = Types.TIMESTAMP; break;
			case "TIMESTAMP WITH TZ": code = 181; sqlType = Types.TIMESTAMP_WITH_TIMEZONE; break;
			case "TIMESTAMP WITH LOCAL TZ": code = 231; sqlType = Types.TIMESTAMP; break;
			case "BINARY_FLOAT": code = 100; sqlType = Types.REAL; break;
			case "BINARY_DOUBLE": code = 101; sqlType = Types.DOUBLE; break;
			case "CLOB": case "NCLOB": code = 112; sqlType = Types.CLOB; break;
			case "BLOB": code = 113; sqlType = Types.BLOB; break;
			default:
				// Any other name is taken as an object or collection type and described in turn.
				return describe(connection, name);
		}
		ScalarDescriptor scalar = new ScalarDescriptor();
		scalar.typeName = base;
		scalar.sqlType = sqlType;
		scalar.typeCode = code;
		scalar.maxLength = length;
		scalar.scale = scale;
		// The code test keeps NUMBER, which also starts with N, out of the national types.
		scalar.isNChar = base.startsWith("N") && code != 6;
		// Form 2 is the national character set, form 1 the database one.
		scalar.converter = connection.getConverter(scalar.isNChar ? 2 : 1);
		return scalar;
	}
}
