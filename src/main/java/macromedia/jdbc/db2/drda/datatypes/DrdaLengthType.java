package macromedia.jdbc.db2.drda.datatypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.db2util.ChunkSink;
import macromedia.db2util.UtilException;
import macromedia.db2util.LobValue;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.data.DataStream;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2.drda.DrdaReplyProcessor;
import macromedia.jdbc.db2base.ColumnMetadata;
import macromedia.jdbc.db2base.DrdaValue;

// Base class for the DRDA column types; every conversion a type does not
// support throws an error.
public abstract class DrdaLengthType implements DrdaValueType {
	static private String revisionTag = "$Revision: #5 $";

	/**
	 * jdbcTypeName is worked out once here, so later changes to jdbcType do not update it.
	 */
	public DrdaLengthType(DrdaConnection conn, short t, int p, String sqln, int jdbcType) {
		this.connection = conn;
		this.typeCode = t;
		this.precision = p;
		this.sqlTypeName = sqln;
		this.jdbcType	= jdbcType;
		this.jdbcTypeName = DrdaConstants.jdbcTypeNameFor(jdbcType);
		this.sqlType = jdbcType;
		this.typeByte = t;

		isDefined = false;
		dbName = null;
		valueAccessor = null;
		sqlName = null;
		converter = null;
	}

	public int jdbcType;		// the best or 'right' java.sql.Type for this column (DATE vs CHAR, etc.)
	protected String jdbcTypeName;	// the best or 'right' name to return for this column

	public int typeCode;
	/** The FD:OCA type code the type was made with; typeCode may stand for a length word. */
	public int typeByte;
	/** The java.sql.Types code of the type, as parameter descriptors (DrdaSqlVariableMetadata.sqlType) hold it. */
	public int sqlType;
	public int defaultPrecision;
	public int precision;
	public String sqlTypeName;

	public boolean hasLength = false;
	public boolean hasScale = false;
	public boolean isFixedLength = false;
	public boolean isVariableLength = false;
	public boolean isLob = false;
	public boolean isLocator = false;
	public boolean isCharacter = false;
	public boolean isBinary = false;
	public boolean isNullable = true;
	public boolean isSigned = false;
	public int indicatorSize = 4;
	public boolean isUnicode = false;
	public boolean isDecimal = false;

	protected DrdaConnection connection;

	public int displaySize;
	public int maxDisplaySize;
	public int scaleValue;

	public String dbName;
	public ValueConverter valueAccessor;
	public String sqlName;

	public ValueConverter converter;

	protected char []charBuffer = DrdaConstants.emptyChars;

	public boolean isDefined;

	/**
	 * Ignores scale, flags and lobLen: scale and flags are reset to 0 and maxLength equals len.
	 */
	public void setIndicatorDefaults(ColumnInfo col, int len,
									 int scale, int flags, long lobLen) {
		col.length = len;
		col.displayLength = len;
		col.flags = 0;
		col.scale = 0;
		col.maxLength = col.length;
	}

	/**
	 * The default ignores every argument and returns this same instance.
	 */
	public DrdaLengthType configure (boolean unicode, int scale, int radix) {
		return this;
	}

	public abstract DataValue createValue(ColumnInfo col);
	public void	readValue(DRDAStatement s, DrdaReader reader, ColumnInfo col, DataStream value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void	writeValue(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DataStream value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeValueWithLength(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DataStream value, short chainFlags, int correlationId) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeStream(DRDAStatement s, DrdaOutputBuffer buf, ColumnInfo col, InputStream value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeLob(DRDAStatement s, DrdaOutputBuffer buf, ColumnInfo col, LobValue value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeLobValue(DRDAStatement s, DrdaOutputBuffer buf, ColumnInfo col, LobValue value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public String readString(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeString(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, String value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public int readChars(DrdaReader reader, ColumnInfo col, char []buff, int offset, int length) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeChars(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, char []buff, int offset, int length) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public int readBytes(DrdaReader reader, ColumnInfo col, byte []buff, int offset, int length) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeBytes(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte []buff, int offset, int length) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public DrdaValue readDate(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeDate(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DrdaValue value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public DrdaValue readTime(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeTime(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DrdaValue value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public DrdaValue readTimestamp(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeTimestamp(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DrdaValue value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public BigDecimal readBigDecimal(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeBigDecimal(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, BigDecimal value ) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public double readDouble(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void	writeDouble(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, double value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public float readFloat(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeFloat(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, float value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public long readLong(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeLong (DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, long value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public int readInt(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeInt(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, int value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public short readShort(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void writeShort(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, short value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public byte readByte(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createInvalidError();
	}
	public void writeByte(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public boolean readBoolean(DrdaReader reader, ColumnInfo col) throws SQLException, UtilException {
		throw createUnsupportedError();
	}
	public void	writeBoolean(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, boolean value) throws SQLException, UtilException {
		throw createUnsupportedError();
	}

	public void writeBinary(DRDAStatement s, DrdaOutputBuffer buff, ColumnInfo col, byte []data, int offset, int length) throws SQLException, UtilException {
		throw createUnsupportedError();
	}

	/**
	 * s must be a DrdaReplyProcessor or the cast throws. The byte 0xff is written as the null
	 * marker.
	 */
	public void writeNullIndicator(DRDAStatement s, ColumnInfo col) throws UtilException {
		DrdaReplyProcessor reply = (DrdaReplyProcessor)s;
		reply.writer.writeByte(0xff);
	}

	public void readVarLength(DRDAStatement s, ColumnInfo col, byte []data, int index) throws UtilException, SQLException {
		// Two-byte big-endian length, e.g. 0x01 0x2C gives 300.
		int len = ((data[index   ] & 0xff) << 8) |
				   (data[index +1] & 0xff);
		col.length = len;
		// Called through col.type, so the column's own type, which may override it, sets the
		// remaining fields.
		col.columnType.setIndicatorDefaults(col, len, 0, 0, 0);
		col.lengthRead = true;
	}

	// decodes the column data found at offset into value
	public abstract boolean decodeValue(DRDAStatement s, ColumnInfo col, DataValue value, byte []data, int offset, boolean copy) throws UtilException, SQLException;

	public SQLException createUnsupportedError() {
		return connection.errorFactory.create(6008);
	}
	public SQLException createInvalidError() {
		return connection.errorFactory.create(6024);
	}
	protected SQLException createOverflowError() {
		// SQLSTATE 22001 is string data right truncation.
		return connection.errorFactory.create(-302, (String[])null, "22001", -302);
	}
	public static SQLException conversionError(String fromType, String toType) {
		return new SQLException
				("Internal Error: unsupported conversion between " + fromType + " and " + toType + ".", "HY000");
	}

	/**
	 * Any nonzero byte reads as true.
	 */
	static public boolean readNonNullFlag(DrdaReader r) throws SQLException, UtilException {
		return (r.readByte()!=0);
	}
	/**
	 * Writes 0xff for true and 0 for false and returns state, so the call can sit inside a
	 * condition.
	 */
	static public boolean writeBooleanFlag(DrdaOutputBuffer r, boolean state) throws UtilException {
		r.writeByte(state ? 0xff : 0);
		return state;
	}

	public static SQLException internalError(String string) {
		SQLException ret;
		ret = new SQLException("Internal Error: " + string);
		// The trace is printed when the error is made, even if the caller never throws it.
		ret.printStackTrace();
		return ret;
	}

	/**
	 * The encoders ignore bufferLen. The caller must leave room for the count returned, and bytes
	 * go out most significant first.
	 */
	protected static int encodeBoolean(boolean a, byte []buffer, int offset, int bufferLen) {
		buffer[offset  ] = (byte)(a ? 0x01 : 0x00);
		return 1;
	}
	protected static int encodeByte(byte a, byte []buffer, int offset, int bufferLen) {
		buffer[offset  ] = (byte)a;
		return 1;
	}
	/**
	 * e.g. 0x1234 is written as 0x12 then 0x34.
	 */
	protected static int encodeShort(short a, byte []buffer, int offset, int bufferLen) {
		buffer[offset  ] = (byte)(a >>> 8);
		buffer[offset+1] = (byte)a;
		return 2;
	}
	protected static int encodeInt(int a, byte []buffer, int offset, int bufferLen) {
		buffer[offset  ] = (byte)(a >>> 24);
		buffer[offset+1] = (byte)(a >>> 16);
		buffer[offset+2] = (byte)(a >>> 8);
		buffer[offset+3] = (byte)a;
		return 4;
	}
	protected static int encodeLong(long a, byte []buffer, int offset, int bufferLen) {
		buffer[offset  ] = (byte)(a >>> 56);
		buffer[offset+1] = (byte)(a >>> 48);
		buffer[offset+2] = (byte)(a >>> 40);
		buffer[offset+3] = (byte)(a >>> 32);
		buffer[offset+4] = (byte)(a >>> 24);
		buffer[offset+5] = (byte)(a >>> 16);
		buffer[offset+6] = (byte)(a >>> 8);
		buffer[offset+7] = (byte)a;
		return 8;
	}
	/**
	 * Floats and doubles go out as their IEEE 754 bit patterns, via encodeInt and encodeLong.
	 */
	protected static int encodeFloat(float a, byte []buffer, int offset, int bufferLen) {
		return encodeInt(Float.floatToIntBits(a), buffer, offset, bufferLen);
	}
	protected static int encodeDouble(double a, byte []buffer, int offset, int bufferLen) {
		return encodeLong(Double.doubleToLongBits(a), buffer, offset, bufferLen);
	}

	/** The JDBC type reported for this column.
	 */
	public int getJdbcType(ColumnMetadata col) {
			return this.jdbcType;
	}

	/** The buffer a value of the described parameter needs: its precision. */
	public int bufferLengthFor(ColumnMetadata col) {
		return col.getPrecision();
	}

	public String getJdbcTypeName(ColumnMetadata col) {
		return this.jdbcTypeName;
	}

	/**
	 * Allow a column type to modify the best guess of the precision.
	 */
	public int adjustPrecision(ColumnMetadata colMetadata, int previous) {
		return previous;
	}

	/**
	 * Allow a column type to modify the best guess of the scale.
	 */
	public int adjustScale(ColumnMetadata colMetadata, int previous) {
		return previous;
	}

	final void writeClobData(DrdaOutputBuffer writer, DataStream d, short chainFlags, int correlationId) throws SQLException, UtilException {
		/* CLOB or DBCLOB data.
		*/
		int p;
		int position;
		long len;
		int maxSize;

		// 4 with extended LOBs, otherwise 3, is passed to beginPacket; extended LOBs also always
		// take the single-packet path below.
		int packetDss = (this.connection.extendedLobs) ? 4 : 3;

		len = d.getLength();

		/* Header for this packet.
		*/
		p = writer.beginPacket((short)packetDss, chainFlags, correlationId);

		// Fits one packet when 1 to 0x7ff1 (32753) characters long, or always with extended LOBs.
		// An empty or longer stream goes to the chained path.
		if (len > 0 && len <= 0x7ff1 || this.connection.extendedLobs) {
			int data_len = (int)len;
			// An unknown length (-1) is asked from the stream in chars, as for BLOBs in bytes.
			if (data_len == -1) {
				data_len = d.getLength((ValueConverter)null);
			}

			/* data
			*/
				position = writer.reserveAndWriteShort((short)0x146c);		// codepoint
				// The null indicator byte exists only from protocol version 7. An empty stream is
				// sent as 0xff and any other as 0x00.
				if (connection.protocolVersion >= 7)
				{
					// null indicator
					if (d == null || d.isEmpty())
					{
						writer.writeByte( 0xff );
					}
					else
					{
						writer.writeByte( 0x00 );
					}
				}

				// charBuffer only grows and is kept for later calls.
				if (charBuffer.length < data_len)
					charBuffer = new char[data_len];

				data_len = d.readChars(0, charBuffer, 0, data_len);

				// insure that we can store the next block of data.
				writer.ensureCapacity(data_len * converter.maxBytesPerChar());
				// The capacity reserved above is the worst case, e.g. 100 chars at 3 bytes per
				// char reserves 300. Both positions advance by the bytes actually encoded.
				int writeLen = converter.encode(charBuffer, 0, data_len, writer.buffer, writer.writePosition);
				writer.writePosition += writeLen;
				writer.validLength += writeLen;

				// fill in length of data */
				writer.finishSegment(position);

				// write length of the complete packet
				if (this.connection.extendedLobs)
					writer.finishCompressedPacket(p);
				else
					writer.writeBlockLength(p);

				return;
		}

		// The data is sent in chained segments:
		// save position and place 0xffff as the packet length.
		position = writer.writePosition;
		// Go back to the packet start and overwrite its length with 0xffff to mark it as chained.
		// No capacity check is needed since those bytes were already written, and the write
		// position is then restored.
		writer.writePosition = p;
		writer.writeShortNoCheck( 0xffff );
		writer.writePosition = position;

		// With a known length, the header is 8 bytes and carries the data length in bytes (once
		// encoded) plus one. Otherwise it is 4 bytes with no length field.
		if (len > 0) {
			writer.writeShort( 0x8008 );
			writer.writeShort( 0x146c );
			writer.writeInt( d.getLength(converter) + 1 );
		}
		else {
			writer.writeShort( 0x8004 );
			writer.writeShort( 0x146c );
		}
		if (connection.protocolVersion >= 7)
		{
			// null indicator
			if (d == null || d.isEmpty())
			{
				writer.writeByte( 0xff );
			}
			else
			{
				writer.writeByte( 0x00 );
			}
		}

		// Room left in the first segment: 0x7ff5 (32757), minus 4 for the length field, minus 1
		// for the null indicator. With both that is 32752.
		maxSize	 = 0x7ff5;
		if (len > 0) {
			maxSize -= 4;
		}

		if (connection.protocolVersion >= 7)
		{
			maxSize -= 1;
		}

		// reserve up to 512k for the write buffer
		writer.ensureCapacity(0x7ffff);

		// remaining is the number of bytes still free in the current segment.
		int remaining = maxSize;

		int totalChars = 0;

		// readTo writes already-encoded bytes through this sink, so remaining counts bytes, not
		// chars.
		ChunkSink sink = converter.chunkSink();

		// Only the first readTo call is told it starts the data.
		boolean firstSegment = true;
		while (true) {
			int amountWritten = d.readTo(sink, writer.buffer, writer.writePosition, remaining, firstSegment);
			firstSegment = false;

			// -1 marks the end of the stream. A short read that is not -1 keeps filling the same
			// segment.
			if (amountWritten == -1) {
				break;
			}

			writer.writePosition += amountWritten;
			writer.validLength += amountWritten;

			// Check if we need to end the current dss and start a new one.
			remaining -= amountWritten;
			// A full segment is flushed and a new one opened with a 0xffff length, which is 0x7ffd
			// (32765) bytes of room since it has no extra header.
			if (remaining == 0) {
				writer.flush();
				p = writer.writePosition;
				writer.writeShort( 0xffff );
				remaining = 0x7ffd;
			}
		}
		/* fill in length of data */
		writer.writeBlockLength(p);
		return;
	}

	/**
	 * Sends the blob data, chaining segments when it does not fit in one packet.
	 */
	final void writeBlobData(DrdaOutputBuffer writer, DataStream d, short chainFlags, int correlationId) throws SQLException, UtilException {
		int p;
		long len;
		int maxSize;
		int position;

		int packetDss = (this.connection.extendedLobs) ? 4 : 3;

		len = d.getLength();

		/* Header for this packet.
		*/
		p = writer.beginPacket((short)packetDss, chainFlags, correlationId);

		// Same single-packet rule as for CLOBs, here counted in bytes.
		if (len > 0 && len <= 0x7ff1 || this.connection.extendedLobs) {
			int data_len = (int)len;
			// An unknown length (-1) is asked from the stream before reading.
			if (data_len == -1) {
				data_len = d.getLength((ValueConverter)null);  // get length for real
			}

			// write pointer so we can backfill length when we are finished.
				position = writer.reserveAndWriteShort((short)0x146c);		// codepoint

				/* data
				*/
				if (connection.protocolVersion >= 7)
				{
					// null indicator
					if (d == null || d.isEmpty())
					{
						writer.writeByte( 0xff );
					}
					else
					{
						writer.writeByte( 0x00 );
					}
				}

				// insure that we can store the next block of data.
				writer.ensureCapacity(data_len);
				int writeLen = d.readBytes(0, writer.buffer, writer.writePosition, data_len);
				writer.writePosition += writeLen;
				writer.validLength += writeLen;

				// fill in length of data */
				writer.finishSegment(position);

				// write length of the complete packet
				if (this.connection.extendedLobs)
					writer.finishCompressedPacket(p);
				else
					writer.writeBlockLength(p);

				return;
		}

		// The data is sent in chained segments:
		// save position and place 0xffff as the packet length.
		position = writer.writePosition;
		// Marks the packet as chained, as for CLOB data, without moving the write position.
		writer.writePosition = p;
		writer.writeShortNoCheck( 0xffff );
		writer.writePosition = position;

		if (len > 0) {
			writer.writeShort( 0x8008 );
			writer.writeShort( 0x146c );
			writer.writeInt( (int)len + 1 );
		}
		else {
			writer.writeShort( 0x8004 );
			writer.writeShort( 0x146c );
		}
		if (connection.protocolVersion >= 7)
		{
			// null indicator
			if (d == null || d.isEmpty())
			{
				writer.writeByte( 0xff );
			}
			else
			{
				writer.writeByte( 0x00 );
			}
		}

		// Same arithmetic as for CLOBs: up to 32752 bytes in the first segment.
		maxSize	 = 0x7ff5;

		if (len > 0) {
			maxSize -= 4;
		}

		if (connection.protocolVersion >= 7)
		{
			maxSize -= 1;
		}

		// reserve up to 512k for the write buffer
		writer.ensureCapacity(0x7ffff);

	 	// offset counts the bytes sent so far and is where the next read starts.
	 	long offset = 0;
	 	for (;;) {
			// A negative return adds nothing and ends the loop below, since it is less than
			// maxSize.
			int writeLen = d.readBytes(offset, writer.buffer, writer.writePosition, maxSize);
			if (writeLen > 0) {
				writer.writePosition += writeLen;
				writer.validLength += writeLen;
				offset += writeLen;
			}

			// a short read or the full length ends the data
			if (writeLen < maxSize || len == offset) {
				// With an unknown length only a short read ends the data, because offset never
				// equals a len of 0 or less.
				writer.writeBlockLength(p);
				return;
			}

			// segment is full, chain to the next one.
			writer.flush();
			// Later segments have no extra header, so each holds 0x7ffd (32765) bytes.
			p = writer.writePosition;
			writer.writeShort( 0xffff );
			maxSize = 0x7ffd;
	 	}
	}


}
