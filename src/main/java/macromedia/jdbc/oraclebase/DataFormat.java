package macromedia.jdbc.oraclebase;

import macromedia.oracleutil.CharsetConverter;

/** Where a value finds the converter of the characters it holds. */
public interface DataFormat
{
	/** The converter of the character set {@code charsetForm} names (null: the database character set). */
	CharsetConverter getConverter(Object charsetForm);
}
