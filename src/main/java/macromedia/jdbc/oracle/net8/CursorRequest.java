package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.BindParam;
import macromedia.jdbc.oracle.OracleParamBuffer;

/**
 * A message that goes with a call in the same packet rather than a call of its own: its code is
 * the message type (14: the data of a LOB write), then {@code u8 0 | u16 count} and each bind as
 * {@code u8 type | u8 flags | value} (the value after its length).
 */
public class CursorRequest extends Net8Request
{
	private OracleParamBuffer params;

	public CursorRequest(int code)
	{
		// Function 0: the message type carries the code.
		super(0);
		messageType = code;
	}

	public void setParams(OracleParamBuffer params)
	{
		this.params = params;
	}

	@Override
	protected void write(PacketWriter out)
	{
		out.writeShort(params.params.size());
		for (BindParam param : params.params)
		{
			// Type and flags are cut to their low 8 bits.
			out.writeByte((byte)param.type);
			out.writeByte((byte)param.flags);
			out.writeValue(param.data, param.dataLength);
		}
	}
}
