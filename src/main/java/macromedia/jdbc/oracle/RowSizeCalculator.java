package macromedia.jdbc.oracle;

/** The room one row of a direct-path batch takes, for sizing the batch buffer. */
final class RowSizeCalculator
{
	private RowSizeCalculator()
	{
	}

	/**
	 * The most data bytes one row of {@code columns} takes: each column's largest length, for
	 * VARCHAR2 and CHAR in characters times the bytes a character takes in the column's character
	 * set unless {@code byteLengths}.
	 */
	static int compute(ColumnDescriptor[] columns, boolean byteLengths)
	{
		int size = 0;
		for (ColumnDescriptor column : columns)
		{
			// Only VARCHAR2 (1) and CHAR (96) lengths are in characters.
			boolean chars = !byteLengths && (column.typeCode == 1 || column.typeCode == 96);
			// Example: VARCHAR2(100) with 3 bytes a character takes 300; RAW(50) takes 50.
			size += column.maxLength * (chars ? column.converter.maxBytesPerChar() : 1);
		}
		return size;
	}
}
