/*
 * Wraps a collection value as a java.sql.Array: the constructor turns each Java element into a
 * DataValue of the descriptor's element type, and getArray turns them back into Java objects. The
 * base type name and code come from that element type. Type maps, slices and result sets are
 * refused with SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.oracle;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

import macromedia.jdbc.oraclebase.DataValue;

/** A value of a collection type (java.sql.Array): a VARRAY, nested table or PL/SQL index-by table. */
public class IndexedTableValue extends DataValue implements Array
{
	public final ParamDescriptor descriptor;
	/**
	 * One DataValue per element, in the given order; free nulls the slots but keeps the length.
	 */
	public final DataValue[] values;

	public IndexedTableValue(ParamDescriptor descriptor, Object[] elements) throws SQLException
	{
		// The raw elements go to DataValue with the collection's SQL type, while values holds the
		// converted elements.
		super(elements, descriptor.sqlType);
		this.descriptor = descriptor;
		values = new DataValue[elements.length];
		for (int i = 0; i < values.length; i++)
			values[i] = ObjectValue.valueOf(elements[i], descriptor.elementType);
	}

	@Override
	public String getBaseTypeName()
	{
		return descriptor.elementType.typeName;
	}

	@Override
	public int getBaseType()
	{
		return descriptor.elementType.sqlType;
	}

	@Override
	public Object getArray()
	{
		// A new array is built on each call, so changing it leaves values untouched.
		Object[] elements = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			elements[i] = ObjectValue.javaValue(values[i]);
		return elements;
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("type maps");
	}

	@Override
	public Object getArray(long index, int count) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getArray(index, count)");
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("type maps");
	}

	@Override
	public ResultSet getResultSet() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getResultSet");
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getResultSet");
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getResultSet");
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("getResultSet");
	}

	@Override
	public void free()
	{
		Arrays.fill(values, null);
	}
}
