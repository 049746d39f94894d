package macromedia.jdbc.oracle.net8;

/**
 * A call to the server: in a data packet, {@code u8 3 | u8 functionCode} and the call's fields.
 * It also receives the call's return parameters (message 8).
 */
public class Net8Request extends Net8Response
{
	public Net8Request(int functionCode)
	{
		this.functionCode = functionCode;
	}

	/** Writes the call's fields after its function code; a call without fields writes none. */
	protected void write(PacketWriter out)
	{
	}
}
