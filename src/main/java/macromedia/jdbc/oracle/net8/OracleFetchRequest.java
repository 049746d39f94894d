package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.RowBatch;
import macromedia.oracleutil.UtilException;

/**
 * Sends the rows of a batch to a prepared direct-path load (function 129): {@code u16 cursorId |
 * u16 streamVersion | u32 rows | u32 length | the row stream (RowBatch.writeTo)}. The server's
 * status carries the number of rows loaded.
 */
public class OracleFetchRequest extends Net8Request
{
	private RowBatch batch;
	private short streamVersion;

	public OracleFetchRequest()
	{
		super(129);
	}

	public void setRowBatch(RowBatch batch)
	{
		this.batch = batch;
	}

	/** The version of the row stream (see OracleQueryRequest.getStreamVersion). */
	public void setStreamVersion(short streamVersion)
	{
		this.streamVersion = streamVersion;
	}

	@Override
	protected void write(PacketWriter out)
	{
		out.writeShort(cursorId);
		// The row stream must be written in the version the prepare returned.
		out.writeShort(streamVersion);
		out.writeInt(batch.getRowCount());
		// The length goes before the rows, so it must equal the bytes that writeTo writes.
		out.writeInt(batch.getTotalLength());
		// write cannot throw checked exceptions, so a UtilException is rethrown unchecked; part of
		// the packet may already be built.
		try
		{
			batch.writeTo(out);
		}
		catch (UtilException e)
		{
			// a rule of the row stream broken by the batch: the load fails (OracleBulkLoad wraps it)
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
