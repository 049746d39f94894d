/*
 * DATE column type. It reads and writes dates as raw bytes through one reusable byte buffer, and
 * DateValue does the encoding and decoding. Strings and bytes pass straight through the reader and
 * writer, using the connection's converter.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.util.Calendar;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.DateValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * DATE column type. Dates move as raw bytes and are converted by DateValue.
 */
public class DrdaDateType extends DrdaType {
	static private String revisionTag = "$Revision: #1 $";

	public DrdaDateType(DrdaConnection conn) {
		super(conn, (short)32, 384, "DATE", java.sql.Types.DATE);
		this.isNullable = false;
		this.displaySize = 10;
		this.maxDisplaySize = displaySize;
		this.dbName = connection.dbName;
		this.valueAccessor = connection.valueAccessor;
		this.sqlName = connection.sqlName;
		this.converter = connection.converter;
	}

	/**
	 * Scratch buffer shared by readDate and writeDate on this instance. It starts empty and is
	 * grown to displaySize (10) on first use.
	 */
	private byte []dateBuffer = DrdaConstants.emptyBytes;

	/**
	 * Ignores the scale, flags and lobLen it is given: flags and scale are always zero, and
	 * length, display length and max length all equal len.
	 */
	public final void setIndicatorDefaults(ColumnInfo col, int len, int scale, int flags, long lobLen) {
		col.length = len;
		col.displayLength = len;
		col.flags = 0;
		col.scale = 0;
		col.maxLength = col.length;
	}

	public DataValue createValue(ColumnInfo col) {
		// Each value takes the base connection's calendar, so it can interpret dates in that
		// calendar.
		return new DateValue(((DB2ConnectionBase)connection.baseConnection).calendar);
	}

	public final String readString(DrdaReader reader, ColumnInfo col) throws UtilException, SQLException {
		return reader.readStringUsing(col.length, col.converter);
	}
	public final void writeString(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, String value) throws UtilException, SQLException {
		writer.writeStringWithConverter(value, this.converter);
	}
	public final int readBytes(DrdaReader reader, ColumnInfo col, byte []buff, int offset, int length) throws UtilException, SQLException {
		return reader.readBytes(buff, offset, length);
	}
	public final void writeBytes(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, byte []buff, int offset, int length) throws UtilException, SQLException {
		// Caps the bytes sent at the column length: 12 bytes for a 10-byte column sends only the
		// first 10.
		if (length > col.length) {
			length = col.length;
		}
		writer.writeBytesRange(buff, offset, length);
	}

	public final DrdaValue readDate(DrdaReader reader, ColumnInfo col) throws UtilException, SQLException {
		// read the raw bytes and leave the conversion to the date value
		if (dateBuffer.length < displaySize)
			dateBuffer = new byte[displaySize];

		// The count the reader returns, not col.length, bounds what fromBytes decodes.
		final int realLength = reader.readBytes(dateBuffer, 0, col.length);

		return DateValue.fromBytes((Calendar)null, dateBuffer, 0, realLength);
	}

	public final void writeDate(DRDAStatement s, DrdaOutputBuffer writer, ColumnInfo col, DrdaValue value) throws SQLException, UtilException {
		// encode the date straight into the byte buffer
		if (dateBuffer.length < displaySize) {
			dateBuffer = new byte[displaySize];
		}
		// displaySize is passed as the room available; only the byte count encodeValue returns is
		// written.
		int writeLength = DateValue.encodeValue(value, dateBuffer, 0, displaySize);
		writer.writeBytesRange(dateBuffer, 0, writeLength);
	}

}
