package macromedia.jdbc.oracle.net8;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.CharStore;
import macromedia.oracleutil.ByteStore;
import macromedia.oracleutil.CharsetConverter;
import macromedia.oracleutil.NetException;

/** The pieces of a LONG value sent apart from its row, as a streamed value loads them. */
public interface DataPacket
{
	/** Writes the piece's bytes into {@code store} at {@code position}. */
	void readBytes(long position, ByteStore store) throws NetException;

	/** Appends the piece's chars, decoded by {@code converter}, to {@code store}. */
	void readChars(CharStore store, CharsetConverter converter) throws NetException, SQLException;
}
