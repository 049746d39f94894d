package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.DataPacket;
import macromedia.jdbc.oracle.net8.DescribeRequest;
import macromedia.oracleutil.NetException;

/** Follows the pieces of a LONG value sent apart from its row, as a StreamedValue loads them. */
public interface LongDataBuffer
{
	/**
	 * Takes one packet of a LONG value's pieces.
	 */
	void processPacket(DataPacket packet) throws NetException, SQLException;

	/**
	 * Takes a describe that arrives while the value loads.
	 */
	void processDescribe(DescribeRequest request) throws NetException, SQLException;
}
