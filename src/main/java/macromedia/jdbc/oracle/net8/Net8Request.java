package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.ColumnDescriptor;

/**
 * A call to the server: in a data packet, {@code u8 3 | u8 functionCode} and the call's fields
 * ({@code u8 17} instead of 3 for a call piggybacked on the next one, which gets no reply).
 * It also receives the call's return parameters (message 8). The cursor fields (cursor id,
 * options, defines, rows wanted, offset) are written by the calls that have them.
 */
public class Net8Request extends Net8Response
{
	/**
	 * 17 instead of 3 piggybacks this call on the next one, so it gets no reply of its own.
	 */
	int messageType = 3;
	int options;
	/**
	 * Empty by default, so a call that defines nothing writes a define count of 0.
	 */
	ColumnDescriptor[] defines = new ColumnDescriptor[0];
	int rowsWanted;
	int offset;
	/** Set while a cursor uses the request. */
	boolean active;

	public Net8Request(int functionCode)
	{
		// The code is written as one byte after the message type.
		this.functionCode = functionCode;
	}

	/** Writes the call's fields after its function code; a call without fields writes none. */
	protected void write(PacketWriter out)
	{
	}

	public void setCursorId(short cursorId)
	{
		this.cursorId = cursorId;
	}

	/** Execute options: 0x40 fetch after the execute, 0x10 columns defined as arrays, 0x100 commit on success. */
	public void setOptions(int options)
	{
		this.options = options;
	}

	public int getOptions()
	{
		return options;
	}

	public void setDefineCount(int count)
	{
		// Replaces all defines; each slot must be filled through setDefine before the request is
		// written.
		defines = new ColumnDescriptor[count];
	}

	/** Defines the 1-based column {@code index} as {@code column}'s type and size. */
	public void setDefine(int index, ColumnDescriptor column)
	{
		// The index is 1-based: index 1 fills slot 0.
		defines[index - 1] = column;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/** The byte budget of the reply when no rows are asked for yet. */
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	/** The most rows the reply is to carry. */
	public void setRowCount(int rows)
	{
		rowsWanted = rows;
	}
}
