package macromedia.jdbc.oracle;

import macromedia.jdbc.oraclebase.ColumnInfo;
import macromedia.jdbc.oraclebase.ColumnValue;

/** A column of a catalog result: as the cursor describes it, with the accessor of its value in the current row. */
public class ResultColumn extends ColumnInfo
{
	public final ColumnValue valueAccessor;

	/**
	 * The description is copied from the cursor's column descriptor.
	 */
	ResultColumn(ColumnDescriptor column, long serverVersion)
	{
		name = column.name;
		sqlType = column.sqlType;
		typeName = column.typeName;
		maxLength = column.maxLength;
		precision = column.precision;
		scale = column.scale;
		// The cursor makes the holder when the first rows come; it is made now for the accessor.
		column.configure(false, serverVersion);
		// Must follow configure, which makes column.data, the holder this accessor reads.
		valueAccessor = new ColumnValue(column.data);
	}
}
