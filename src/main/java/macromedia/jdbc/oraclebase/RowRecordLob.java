package macromedia.jdbc.oraclebase;

import java.sql.SQLException;

import macromedia.jdbc.base.ImplClob;

/**
 * A character LOB value as the driver reaches it on the server: the back end of the front end's
 * java.sql.Clob (positions 1-based, lengths in characters).
 */
public abstract class RowRecordLob implements ImplClob
{
	/**
	 * Subclasses make their errors with this factory.
	 */
	public final RequestContext exceptionFactory;

	protected RowRecordLob(RequestContext exceptionFactory)
	{
		this.exceptionFactory = exceptionFactory;
	}

	/** The number of characters read or written best at a time. */
	public abstract long getChunkSize();

	public abstract boolean supportsReads();

	/** Where {@code str} starts at or after {@code pos}, or -1. */
	public abstract long indexOfString(String str, long pos) throws SQLException;

	public abstract long getLength() throws SQLException;

	@Override
	public abstract void free() throws SQLException;

	/** Reads up to {@code len} characters from {@code srcPos} into {@code b}; returns how many. */
	public abstract int readChars(char[] b, int dstPos, long srcPos, int len) throws SQLException;

	@Override
	public abstract void truncate(long len) throws SQLException;

	/** Writes {@code len} characters of {@code b} at {@code srcPos}; returns how many. */
	public abstract int writeChars(long srcPos, char[] b, int bOffset, int len) throws SQLException;

	@Override
	public long length() throws SQLException
	{
		return getLength();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException
	{
		// The buffer has the full length, but the string is cut to the count read, so near the end
		// it is shorter.
		char[] b = new char[length];
		return new String(b, 0, readChars(b, 0, pos, length));
	}

	@Override
	public long position(String searchstr, long start) throws SQLException
	{
		return indexOfString(searchstr, start);
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		// The whole string is copied to chars. offset and len choose the part written.
		return writeChars(pos, str.toCharArray(), offset, len);
	}
}
