/*
 * Handles TIMESTAMP WITH TIME ZONE columns for the DRDA layer, whose values travel behind a
 * two-byte length of at most 38. Reads check that length before copying, and writes put it ahead
 * of the bytes or the converted string. The Java date, time and timestamp writers format through
 * TimestampTzValue with a lazily created Calendar and buffer. Metadata takes scale and precision
 * from type codes from 147 upward, with 147 meaning scale 0 and 160 scale 12. A scale above 9, or
 * a connection without time-zone support, makes the column report as VARCHAR.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.TimestampTzValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.ColumnMetadata;
import macromedia.jdbc.db2base.DrdaValue;

/**
 * The SQL Standard based TIMESTAMP WITH TIME ZONE data type.
 */

public class TimestampTzType extends DrdaDataType
{
    private static String revision = "$Revision: #1 $";
    /**
     * calendar and buffer are always created together, so a null calendar means neither exists
     * yet.
     */
    private Calendar calendar;
    /**
     * A one-element array handed to parse on every readTimestamp call.
     */
    private int[] tzOffsets = new int[1];
    private byte[] buffer;

    public TimestampTzType(DrdaConnection connection)
    {
        super(connection, (short) 182, 2448,
            "TIMESTAMP WITH TIME ZONE",
            connection.baseConnection.supportsTimeZone ? Types.TIMESTAMP : Types.VARCHAR);
        lengthPrefixed = false;
        maxLength = 38;
        defaultLength = 35;
        readers = connection.readers;
        writers = connection.writers;
        lengthCodec = connection.lengthCodec;
        converter = connection.defaultConverter;
    }

    @Override
    public final void setIndicatorDefaults(ColumnInfo columnInfo, int length, int precision, int scale,
            long __precision)
    {
        columnInfo.length = length;
        columnInfo.precision = length;
        columnInfo.flags = 0;
        columnInfo.displaySize = length;
        // Length 147 gives scale 0, and any other length gives length minus 148, e.g. 154 gives 6;
        // this is the inverse of the byte decodeValue writes.
        if (length == 147)
            columnInfo.scale = 0;
        else
            columnInfo.scale = length - 121 - 27;
    }

    @Override
    public DataValue createValue(ColumnInfo columnInfo)
    {
        return new TimestampTzValue(((DB2ConnectionBase)connection.baseConnection).timeZone);
    }

    @Override
    public final int readBytes(
            DrdaReader reader, ColumnInfo columnInfo, byte[] buffer, int offset,
            int length)
        throws UtilException, SQLException
    {
        // The length argument is ignored; the two-byte prefix decides, and a negative value or one
        // over 38 fails before any bytes are read.
        short l = reader.readShort();
        if ((l < 0) || (l > maxLength))
            throw lengthError();
        reader.readBytes(buffer, offset, l);
        return l;
    }

    @Override
    public final void writeBytes(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            byte[] buffer, int offset, int length)
        throws UtilException, SQLException
    {
        // Checked against maxLength rather than the column length, then sent as a two-byte length
        // followed by the bytes.
        if (length > maxLength)
            throw lengthError();
        outputBuffer.writeShort(length);
        outputBuffer.writeBytesRange(buffer, offset, length);
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, SQLException
    {
        // Reads the two-byte length first, then that many bytes through the column's converter.
        return reader.readStringUsing(reader.readShort(), columnInfo.converter);
    }

    @Override
    public final void writeString(
        DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo, String
        value)
        throws UtilException, SQLException
    {
        // The check and the prefix both use the character count, taken before conversion with the
        // type's converter.
        if (value.length() > maxLength)
            throw lengthError();
        outputBuffer.writeShort(value.length());
        outputBuffer.writeStringWithConverter(value, converter);
    }

    @Override
    public final DrdaValue readTimestamp(
            DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, SQLException
    {
        // Creates the reusable Calendar and buffer on first use; parse receives only the bytes
        // actually read, plus tzOffsets.
        if (calendar == null)
        {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        short l = reader.readShort();
        if ((l < 0) || (l > maxLength))
            throw lengthError();
        reader.readBytes(buffer, 0, l);
        return TimestampTzValue.parse(
            buffer, 0, l, calendar, tzOffsets);
    }

    @Override
    public final void writeDate(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (calendar == null)
        {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        // format returns the byte count, which is sent as the two-byte prefix ahead of the
        // formatted bytes; writeTime and writeTimestamp do the same.
        int length = TimestampTzValue.format(value, buffer, 0, maxLength, calendar);
        outputBuffer.writeShort(length);
        outputBuffer.writeBytesRange(buffer, 0, length);
    }

    @Override
    public final void writeTime(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (calendar == null)
        {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        int length = TimestampTzValue.format(value, buffer, 0, maxLength, calendar);
        outputBuffer.writeShort(length);
        outputBuffer.writeBytesRange(buffer, 0, length);
    }

    @Override
    public final void writeTimestamp(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (calendar == null)
        {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        int length = TimestampTzValue.format(value, buffer, 0, maxLength, calendar);
        outputBuffer.writeShort(length);
        outputBuffer.writeBytesRange(buffer, 0, length);
    }

    @Override
    public final int adjustPrecision(ColumnMetadata typeDescriptor, int scale)
    {
        // Maps the type code passed as scale to a precision: 147 gives 25, 160 gives 38, and other
        // codes subtract 122, e.g. 154 gives 32.
        if (scale == 147)
            return 25;
        if (scale == 160)
            return 38;
        return scale - 122;
    }

    private final int getScaleFromType(ColumnMetadata typeDescriptor)
    {
        // Codes below 147 keep the descriptor's own scale; from 147 on, the code carries the
        // scale, with 147 meaning 0, 160 meaning 12 and other codes minus 148, e.g. 154 gives 6.
        int typeCode = typeDescriptor.getTypeCode();
        if (typeCode < 147)
            return typeDescriptor.getScale();
        if (typeCode == 147)
            return 0;
        if (typeCode == 160)
            return 12;
        return (typeCode - 121 - 27);
    }

    @Override
    public final int adjustScale(ColumnMetadata typeDescriptor, int scale)
    {
        // Without time-zone support the result is -1. Codes below 147 keep the given scale, codes
        // 147 to 157 take the scale from the code (0 to 9 there), and codes from 158 up, including
        // 160, give -1.
        if (connection.baseConnection.supportsTimeZone)
        {
            int typeCode = typeDescriptor.getTypeCode();
            if (typeCode < 147)
                return scale;
            if (typeCode < 158)
            {
                int typeScale = getScaleFromType(typeDescriptor);
                if (typeScale > 9)
                    return -1;
                return typeScale;
            }
        }
        return -1;
    }

    @Override
    public int getJdbcType(ColumnMetadata typeDescriptor)
    {
        int scale = getScaleFromType(typeDescriptor);
        // unknown or too fine a scale is reported as VARCHAR
        if ((scale == -1) || (scale > 9))
            return 12;
        return jdbcType;
    }

    @Override
    public String getJdbcTypeName(ColumnMetadata typeDescriptor)
    {
        int scale = getScaleFromType(typeDescriptor);
        // unknown or too fine a scale is reported as VARCHAR
        if ((scale == -1) || (scale > 9))
            return DrdaConstants.jdbcTypeNameFor(12);
        return jdbcTypeName;
    }

    @Override
    public final boolean decodeValue(
            DRDAStatement statement, ColumnInfo columnInfo, DataValue value, byte[] buffer,
            int offset, boolean isOutParam)
        throws UtilException, SQLException
    {
        // Writes the three-byte descriptor: the type code, plus 1 when the type is not nullable
        // but the column has a null indicator, then a zero byte. This type never switches to
        // another type, so it returns false.
        buffer[offset] = (byte)(columnInfo.columnType.typeCode +
                        ((!nullable && columnInfo.hasNullIndicator) ? 0x1 : 0x0));
        buffer[++offset] = 0x0;
        // The length byte is 148 plus the scale, matching the setIndicatorDefaults formula, e.g. scale 6
        // gives 154.
        buffer[++offset] = (byte)(148 + columnInfo.scale);
        return false;
    }
}
