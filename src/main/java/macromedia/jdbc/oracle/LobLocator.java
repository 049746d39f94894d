package macromedia.jdbc.oracle;

import macromedia.oracleutil.CharsetConverter;

/**
 * A LOB locator as the server sends it: {@code u16 n} and n bytes, of which the driver reads
 * byte 3 (flags: 2 the LOB takes direct writes), byte 4 (how the LOB's characters are sent:
 * 1 UTF-16LE, 2 UTF-16BE, 3 tagged, 4 in the character set) and bytes 5-6 (the character set id:
 * 2000 AL16UTF16, 31 ISO-8859-1, 873 AL32UTF8); the rest names the LOB for the server. A locator
 * of a value LOB brings the whole value: after the locator a byte of flags, then the data.
 */
public class LobLocator
{
	private byte[] bytes;
	private boolean hasData;
	private int charsetId;
	private final int charsetForm;
	private final OracleImplConnection connection;
	/** For a temporary LOB made by the driver: what frees it (its locator), else null. */
	public Object temporaryHandle;

	/**
	 * @param  hasData  set when the bytes bring the value after the locator
	 * @param  temporary  set for a temporary LOB the driver made and frees
	 * @param  charsetForm  1 for the database character set, 2 for the national one
	 */
	public LobLocator(byte[] loc, boolean hasData, boolean temporary, int charsetForm, OracleImplConnection connection)
	{
		// setLocator clears hasData, so hasData must be set after this call.
		this.charsetForm = charsetForm;
		this.connection = connection;
		setLocator(loc);
		this.hasData = hasData;
		if (temporary)
			temporaryHandle = loc.clone();
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int getLocatorLength()
	{
		// E.g. a prefix of 0,86 gives 88: the two length bytes plus 86.
		return 2 + (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	/** The flags byte before the data that the locator brings. */
	public int getDataOffset()
	{
		return getLocatorLength();
	}

	public int getDataLength()
	{
		// Subtracts 1 for the flags byte, e.g. 100 bytes with an 88-byte locator give 11.
		return hasData ? bytes.length - getDataOffset() - 1 : 0;
	}

	public int getWidthType()
	{
		return bytes[4];
	}

	public int getCharsetId()
	{
		return charsetId;
	}

	public CharsetConverter getCharsetConverter()
	{
		return connection.getConverter(charsetForm);
	}

	public int getMaxBytesPerChar()
	{
		// UTF-16 takes 2 bytes a character and the tagged form 3. Otherwise the size follows the
		// character set id: ISO-8859-1 1, AL16UTF16 2, anything else 4.
		switch (getWidthType())
		{
			case 1:
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return charsetId == 31 ? 1 : charsetId == 2000 ? 2 : 4;
		}
	}

	public void copyFrom(LobLocator other)
	{
		bytes = other.bytes.clone();
		hasData = other.hasData;
		charsetId = other.charsetId;
		// The handle is shared, not cloned. charsetForm and the connection stay this locator's
		// own.
		temporaryHandle = other.temporaryHandle;
	}

	/** The locator the server sent back after a change (without data). */
	public void setLocator(byte[] loc)
	{
		bytes = loc;
		hasData = false;
		// A big-endian id, e.g. 0x03,0x69 gives 873.
		charsetId = ((loc[5] & 0xFF) << 8) | (loc[6] & 0xFF);
	}

	/** The character set id the driver asked for when it made the LOB. */
	public void setCharsetId(int charsetId)
	{
		this.charsetId = charsetId;
	}

	public boolean supportsDirectWrite()
	{
		return (bytes[3] & 2) != 0;
	}
}
