package macromedia.jdbc.oracle;

import macromedia.oracleutil.CharsetConverter;

/** One bind of a call: its server type and the bytes of its value in that type's encoding. */
public class BindParam
{
	public int type;
	public int maxLength;
	public int precision;
	public int scale;
	public int charsetForm;
	public int direction;
	/** The name of a named type (109). */
	public Object typeName;
	public CharsetConverter charset;
	/** The value's bytes (null: NULL); dataLength of them are sent. */
	public byte[] data;
	public int dataLength;
	/** Bind flags (32: the data of a LOB write). */
	public int flags;

	/**
	 * Clears data, dataLength and flags, so a reused bind never sends the previous use's value.
	 */
	public void init(int type, int maxLength, int precision, int scale, int charsetForm, int direction, Object typeName, CharsetConverter charset)
	{
		this.type = type;
		this.maxLength = maxLength;
		this.precision = precision;
		this.scale = scale;
		this.charsetForm = charsetForm;
		this.direction = direction;
		this.typeName = typeName;
		this.charset = charset;
		data = null;
		dataLength = 0;
		flags = 0;
	}
}
