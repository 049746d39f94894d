package macromedia.oracleutil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A row id as the server sends it (the text of an extended row id); equal ids are equal objects. */
public class RowId implements java.sql.RowId
{
	private final byte[] bytes;

	/** The id in {@code row} from {@code offset} on. */
	public RowId(byte[] row, int offset)
	{
		bytes = Arrays.copyOfRange(row, offset, row.length);
	}

	@Override
	public byte[] getBytes()
	{
		return bytes.clone();
	}

	@Override
	public String toString()
	{
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof RowId && Arrays.equals(bytes, ((RowId)o).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
