/*
 * Handles TIME columns for the DRDA layer: values are exchanged as the column's length in
 * characters with no length prefix. Strings go through a converter, and Java time values are
 * parsed from and formatted into TimeValue bytes. readTime and writeTime share one lazily
 * allocated buffer of maxLength bytes, which holds only the most recent value.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.Types;
import java.util.Calendar;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.TimeValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * The SQL Standard based TIME data type.
 */

public class TimeType extends DrdaType
{
    private static String revision = "$Revision: #1 $";
    private byte[] buffer;

    public TimeType(DrdaConnection connection)
    {
        super(connection, (short) 34, 388,
              "TIME", Types.TIME);
        lengthPrefixed = false;
        maxLength = 8;
        defaultLength = maxLength;
        // Readers, writers, length codec and converter are taken from the connection, so this type
        // encodes like the connection's defaults.
        readers = connection.readers;
        writers = connection.writers;
        lengthCodec = connection.lengthCodec;
        converter = connection.defaultConverter;
    }

    @Override
    public final void setIndicatorDefaults(
            ColumnInfo columnInfo, int length, int precision, int scale, long __precision)
    {
        columnInfo.length = length;
        columnInfo.precision = length;
        columnInfo.flags = 0;
        columnInfo.scale = 0;
        // Precision and display size both equal the character length, e.g. 8 for the default.
        columnInfo.displaySize = length;
    }

    @Override
    public DataValue createValue(ColumnInfo columnInfo)
    {
        return new TimeValue(((DB2ConnectionBase) this.connection.baseConnection).timeZone);
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, java.sql.SQLException
    {
        // Reads with the column's converter, while writeString uses the type's converter taken
        // from the connection.
        return reader.readStringUsing(columnInfo.length, columnInfo.converter);
    }

    @Override
    public final void writeString(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo, String value)
        throws UtilException, java.sql.SQLException
    {
        outputBuffer.writeStringWithConverter(value, converter);
    }

    @Override
    public final DrdaValue readTime(
            DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, java.sql.SQLException
    {
        // Reads columnInfo.length bytes into the 8-byte buffer and parses only the bytes actually
        // read, with no calendar given.
        if (buffer == null)
            buffer = new byte[maxLength];
        int length = reader.readBytes(buffer, 0, columnInfo.length);
        return macromedia.jdbc.db2.data.TimeValue.parse((Calendar) null, buffer, 0, length);
    }

    @Override
    public final void writeTime(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws java.sql.SQLException, UtilException
    {
        if (buffer == null)
            buffer = new byte[maxLength];
        // format returns how many bytes it produced, and only those are sent; nothing pads them to
        // the column length here.
        int length = TimeValue.format(value, buffer, 0, maxLength);
        outputBuffer.writeBytesRange(buffer, 0, length);
    }

    @Override
    public final int readBytes(
            DrdaReader reader, ColumnInfo columnInfo, byte[] buffer, int offset,
            int length)
        throws UtilException, java.sql.SQLException
    {
        // Unlike BinaryType, the caller's length is honoured here.
        return reader.readBytes(buffer, offset, length);
    }

    @Override
    public final void writeBytes(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            byte[] buffer, int offset, int length)
        throws UtilException, java.sql.SQLException
    {
        // Input longer than the column fails; shorter input is sent as it is.
        if (length > columnInfo.length)
            throw lengthError();
        outputBuffer.writeBytesRange(buffer, offset, length);
    }

}
