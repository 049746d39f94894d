/*
 * Holds an object value as one DataValue per attribute, each built by valueOf from the raw
 * attribute and the descriptor's attribute type, so nested objects and collections become
 * ObjectValue and IndexedTableValue in turn. getAttributes turns them back through javaValue,
 * leaving nested values as themselves. The SQLXML methods work only on slot 0: getString reads it,
 * setString replaces it and free clears it; all stream, Source and Result access throws.
 */
package macromedia.jdbc.oracle;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import macromedia.jdbc.oraclebase.DataValue;

/**
 * A value of an object type (java.sql.Struct): one value for each attribute, in order. An XMLTYPE
 * value (java.sql.SQLXML) is an object of a type without attributes whose one value is the text.
 */
public class ObjectValue extends DataValue implements Struct, SQLXML
{
	public final ParamDescriptor descriptor;
	/**
	 * Same length as the attributes given to the constructor; for an XMLTYPE value slot 0 is the
	 * text.
	 */
	public final DataValue[] values;

	public ObjectValue(ParamDescriptor descriptor, Object[] attributes) throws SQLException
	{
		super(attributes, descriptor.sqlType);
		this.descriptor = descriptor;
		values = new DataValue[attributes.length];
		// A descriptor without attributes gives every slot a null type; otherwise slot i takes
		// attribute type i, so the array given must not be longer than the type's attribute list.
		for (int i = 0; i < values.length; i++)
			values[i] = valueOf(attributes[i], descriptor.attributes.isEmpty() ? null : descriptor.attributes.get(i));
	}

	/** An attribute or element as a value of its type: objects and collections as theirs, the rest as is. */
	static DataValue valueOf(Object x, ParamDescriptor type) throws SQLException
	{
		// A value already built is kept as it is, and null stays null.
		if (x == null || x instanceof DataValue)
			return (DataValue)x;
		// An attribute-less object type wraps x itself as its one value (a String becoming an
		// XMLTYPE); otherwise x must be a Struct whose attributes are built recursively.
		if (type != null && type.isObject)
			return new ObjectValue(type, type.attributes.isEmpty() ? new Object[] { x } : ((Struct)x).getAttributes());
		// x must be an Array whose getArray returns an Object[].
		if (type != null && type.isIndexedTable)
			return new IndexedTableValue(type, (Object[])((Array)x).getArray());
		// java.sql.Timestamp and java.sql.Date extend java.util.Date, so they also get TIMESTAMP.
		return new DataValue(x, x instanceof java.util.Date ? Types.TIMESTAMP : Types.OTHER);
	}

	/** The Java value of a value (an object or collection is itself). */
	static Object javaValue(DataValue value)
	{
		// Nested objects and collections are returned as values, so a caller of getAttributes gets
		// a Struct or Array for them.
		return value == null || value instanceof ObjectValue || value instanceof IndexedTableValue ? value : value.getValue();
	}

	@Override
	public String getSQLTypeName()
	{
		return descriptor.typeName;
	}

	@Override
	public Object[] getAttributes()
	{
		Object[] attributes = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			attributes[i] = javaValue(values[i]);
		return attributes;
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("type maps");
	}

	@Override
	public String getString()
	{
		// After free this is null; after setString it is that string.
		return (String)javaValue(values[0]);
	}

	@Override
	public void setString(String value)
	{
		values[0] = new DataValue(value, Types.VARCHAR);
	}

	@Override
	public void free()
	{
		values[0] = null;
	}

	@Override
	public InputStream getBinaryStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getBinaryStream");
	}

	@Override
	public OutputStream setBinaryStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setBinaryStream");
	}

	@Override
	public Reader getCharacterStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getCharacterStream");
	}

	@Override
	public Writer setCharacterStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setCharacterStream");
	}

	@Override
	public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getSource");
	}

	@Override
	public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setResult");
	}
}
