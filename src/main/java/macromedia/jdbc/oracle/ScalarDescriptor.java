package macromedia.jdbc.oracle;

import macromedia.oracleutil.CharsetConverter;

/** A scalar type of an attribute or element: its server type code, largest length and scale. */
public class ScalarDescriptor extends ParamDescriptor
{
	/**
	 * maxLength and scale come from the dictionary's LENGTH and SCALE.
	 */
	public int typeCode;
	public int maxLength;
	public int scale;
	/** Set for a type of the national character set (NCHAR, NVARCHAR2, NCLOB). */
	public boolean isNChar;
	/**
	 * Chosen by isNChar.
	 */
	public CharsetConverter converter;
}
