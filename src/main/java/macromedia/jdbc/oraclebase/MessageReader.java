package macromedia.jdbc.oraclebase;

/** Reads what a MessageWriter collected, in the order it was written. */
public class MessageReader
{
	private final byte[] data;
	private int position;

	public MessageReader(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Reads four bytes, most significant first, as MessageWriter.writeInt writes them: 00 00 01 02
	 * gives 258.
	 */
	public int readInt()
	{
		int i = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
			| ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
		position += 4;
		return i;
	}

	/**
	 * Values must be read in the order they were written, since position only moves forward.
	 */
	public void readBytes(byte[] b, int offset, int length)
	{
		System.arraycopy(data, position, b, offset, length);
		position += length;
	}
}
