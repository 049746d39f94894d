package macromedia.jdbc.oracle;

import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.base.JdbcClob;
import macromedia.jdbc.base.Values;
import macromedia.jdbc.oracle.net8.NetInputStream;
import macromedia.oracleutil.NetException;

/**
 * The holder of a CLOB column, whose values are LOB locators (type code 172). A value is the
 * locator (see LobLocator) and one byte after it: 0 when the whole value follows (a value LOB,
 * with no row behind it), 1 when {@code u32 length} (in characters) and the first bytes of the
 * LOB follow (a LOB of a row, written through its locator). The value is a java.sql.Clob over a
 * RowRecordLobImpl.
 */
public class LobColumnAccessor extends ColumnAccessor
{
	private final OracleImplConnection connection;
	private RowRecordLobImpl lob;

	LobColumnAccessor(ColumnDescriptor column, OracleImplConnection connection)
	{
		super(column, connection);
		this.connection = connection;
	}

	@Override
	public int getTypeCode()
	{
		// Reports the locator type 172, not the column's CLOB code 112.
		return 172;
	}

	@Override
	public void read(NetInputStream in, OracleCursor cursor) throws NetException, SQLException
	{
		int length = in.readLength();
		// Cleared first, so a NULL row never shows the previous row's LOB.
		lob = null;
		if (length < 0)
			return;
		byte[] b = new byte[length];
		in.readBytes(b, 0, length);
		lob = new RowRecordLobImpl(new OracleRowData(b, false, true, connection.getConverter(), connection), connection, null);
	}

	/** The locator of a LOB's image (with the value, for a value LOB). */
	static LobLocator locator(byte[] b, OracleImplConnection connection)
	{
		// n is the locator's full length, e.g. a prefix of 0,86 gives 88, and b[88] is the flags
		// byte. An inline value keeps the whole array. Otherwise only the locator is kept.
		int n = 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
		boolean inline = b.length > n && b[n] == 0;
		return new LobLocator(inline ? b : Arrays.copyOf(b, n), inline, false, 1, connection);
	}

	/** The length and first bytes that a LOB's image brings, or null. */
	static LobState prefetched(byte[] b)
	{
		int n = 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
		// Null when no flags byte follows the locator or the flag is not 1.
		if (b.length <= n || b[n] != 1)
			return null;
		LobState state = new LobState();
		// 0xFFL makes the first shift a long, so 0x80,0,0,0 gives 2147483648 rather than a
		// negative number.
		state.length = ((b[n + 1] & 0xFFL) << 24) | ((b[n + 2] & 0xFF) << 16) | ((b[n + 3] & 0xFF) << 8) | (b[n + 4] & 0xFF);
		// Skips the flags byte and the four length bytes.
		state.bytes = Arrays.copyOfRange(b, n + 5, b.length);
		state.byteCount = state.bytes.length;
		return state;
	}

	@Override
	public Object getObject(Class<?> type) throws SQLException
	{
		if (lob == null)
			return null;
		if (type == String.class)
			return lob.getSubString(1, (int)lob.getLength());
		Clob clob = new JdbcClob(lob);
		return type == Reader.class ? clob.getCharacterStream() : Values.convert(clob, type);
	}
}
