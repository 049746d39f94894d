package macromedia.oracleutil;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of CLOB data for a database whose character set is of varying width: such a
 * database keeps CLOBs in UTF-16, big-endian as AL16UTF16 (standard) or little-endian as older
 * streams carry it (legacy).
 */
public class ClobConverter extends CharsetConverter
{
	public ClobConverter()
	{
		super(StandardCharsets.UTF_16BE);
	}

	public void useLegacyEncoding()
	{
		charset = StandardCharsets.UTF_16LE;
	}

	public void useStandardEncoding()
	{
		charset = StandardCharsets.UTF_16BE;
	}
}
