package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.DataPacket;
import macromedia.jdbc.oracle.net8.DescribeRequest;
import macromedia.jdbc.oracle.net8.NetInputStream;
import macromedia.oracleutil.NetException;

/** A LONG or LONG RAW value, whose length is not known before it is read. */
public interface StreamedValue
{
	/** Where the value hands the pieces it loads apart from its row. */
	void setBuffer(LongDataBuffer buffer);

	/** Takes the value from pieces sent apart from its row. */
	void load(DataPacket packet) throws NetException, SQLException;

	void reload(DataPacket packet) throws NetException, SQLException;

	/** Takes the value from the {@code length} bytes next in {@code in} (a ChunkedNetInputStream above 4000). */
	void readStream(NetInputStream in, int length) throws NetException, SQLException;

	/** Takes the pieces of the value that a copied reply holds. */
	void copyFrom(DescribeRequest request) throws NetException, SQLException;

	void reset();
}
