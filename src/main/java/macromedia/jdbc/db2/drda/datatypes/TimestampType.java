/*
 * Handles TIMESTAMP columns for the DRDA layer with no length prefix, so each written value is
 * made exactly columnInfo.length characters. Byte and string writes are checked position by
 * position against the timestamp layout. Malformed input is replaced by the template, short input
 * is completed from the ZERO pattern, and long input is cut. The Java date, time and timestamp
 * writers format into a shared buffer and then go through writeBytes, so the same rules apply to
 * them. An unknown scale or a scale above 9 is reported to JDBC as VARCHAR.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.TimestampValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.ColumnMetadata;

/**
 * The SQL Standard based TIMESTAMP data type.
 */

public class TimestampType extends DrdaType
{
    private static String revision = "$Revision: #2 $";
    // written in place of a value that is not a well-formed timestamp
    static byte[] template =
        { 0x78, 0x30, 0x30, 0x30, 0x2D, 0x30, 0x30, 0x2D, 0x30, 0x30,
          0x2D, 0x30, 0x30, 0x3A, 0x30, 0x30, 0x3A, 0x30, 0x30, 0x2E,
          0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
          0x30, 0x30 };

    // completes a value shorter than the column
    private static final String ZERO = "0000-00-00-00.00.00.000000000000";

    /**
     * Reused by readTimestamp, the write methods and writeBytes padding; allocated at maxLength on
     * first use.
     */
    private byte[] buffer;

    public TimestampType(DrdaConnection connection)
    {
        super(connection, (short) 36, 392,
              "TIMESTAMP", Types.TIMESTAMP);
        lengthPrefixed = false;
        // Newer non-legacy servers allow up to 32 characters with 29 as the default; otherwise 26
        // characters is both the limit and the default.
        if ((connection.serverVersion >= 10) && !connection.isLegacy())
        {
            maxLength = 32;
            defaultLength = 29;
        }
        else
            maxLength = defaultLength = 26;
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
        // Scale counts the fraction digits after the first 20 characters: 26 gives 6, 29 gives 9,
        // 32 gives 12, and 19, which has no fraction, gives 0.
        if (length == 19)
            columnInfo.scale = 0;
        else
            columnInfo.scale = length - 20;
    }

    @Override
    public DataValue createValue(ColumnInfo columnInfo)
    {
        return new TimestampValue(((DB2ConnectionBase)connection.baseConnection).timeZone);
    }

    @Override
    public final int readBytes(
            DrdaReader reader, ColumnInfo columnInfo, byte[] buffer, int offset,
            int length)
        throws UtilException, SQLException
    {
        // Reads the caller's length, not the column's.
        return reader.readBytes(buffer, offset, length);
    }

    @Override
    public final void writeBytes(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            byte[] buffer, int offset, int length)
        throws UtilException, SQLException
    {
        // A malformed value is replaced by the template at the column length, as in writeString.
        if (!isValidTimestampBytes(buffer, offset, length))
            outputBuffer.writeBytesRange(template, 0, columnInfo.length);
        else
        {
            // The value is sent at exactly the column length: short input is completed from a
            // zero timestamp (a date gets "-00.00.00.000000"), long input is cut off.
            int diff = columnInfo.length - length;
            if (diff > 0)
            {
                if (this.buffer == null)
                    this.buffer = new byte[maxLength];
                System.arraycopy(buffer, offset, this.buffer, 0, length);
                // A 19-character value stops before the fraction, so the separator that
                // isValidTimestampBytes requires at index 19 is written first. For example, 19
                // into 26 writes the separator and then 6 filler bytes, with diff dropping from 7
                // to 6.
                if (length == 19)
                {
                    this.buffer[19] = 0x2E;
                    --diff;
                    ++length;
                }
                // Each filler byte is the ZERO character at the same position, so a 10-character
                // date into a 26-character column takes positions 10 to 25 of ZERO.
                for (int lengthIndex = 0; lengthIndex < diff; ++lengthIndex)
                    this.buffer[length + lengthIndex] = (byte) ZERO.charAt(length + lengthIndex);
                // From here the padded copy in this.buffer is what gets written, at exactly the
                // column length.
                buffer = this.buffer;
                offset = 0;
                length = columnInfo.length;
            }
            else if (diff < 0)
                length = columnInfo.length;
            // When diff is negative only the first columnInfo.length bytes are sent, e.g. 32
            // formatted bytes into a 26-character column drop the last 6.
            outputBuffer.writeBytesRange(buffer, offset, length);
        }
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, SQLException
    {
        // Reads exactly the column length with the column's converter.
        return reader.readStringUsing(columnInfo.length, columnInfo.converter);
    }

    @Override
    public final void writeString(DRDAStatement statement, DrdaOutputBuffer outputBuffer,
            ColumnInfo columnInfo, String value)
        throws UtilException, SQLException
    {
        int length = value.length();
        // An empty string passes the check and is then made up entirely from ZERO at the column
        // length.
        if (!isValidTimestampChars(value.toCharArray(), 0, length))
            outputBuffer.writeBytesRange(template, 0, columnInfo.length);
        else
        {
            int diff = columnInfo.length - length;
            if (diff > 0)
            {
                // The rest comes from a zero timestamp; e.g. 19 characters into 26 add ".000000"
                // and a date alone adds "-00.00.00.000000".
                value += ZERO.substring(length, columnInfo.length);
            }
            else if (diff < 0)
                value = value.substring(0, columnInfo.length);
            // Writes with the type's converter from the connection, not columnInfo.converter.
            outputBuffer.writeStringWithConverter(value, converter);
        }
    }

    @Override
    public final DrdaValue readTimestamp(
            DrdaReader reader, ColumnInfo columnInfo)
        throws UtilException, SQLException
    {
        // Reads columnInfo.length bytes into the shared buffer and parses only those read, with no
        // calendar.
        if (buffer == null)
            buffer = new byte[maxLength];
        int length = reader.readBytes(buffer, 0, columnInfo.length);
        return TimestampValue.parse((Calendar) null, buffer, 0, length);
    }

    @Override
    public final void writeDate(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (buffer == null)
            buffer = new byte[maxLength];
        // Formats into the shared buffer, then reuses writeBytes, so validation, padding and
        // truncation apply; writeTime and writeTimestamp follow the same path.
        int length = TimestampValue.format(value, buffer, 0, maxLength);
        writeBytes(statement, outputBuffer, columnInfo, buffer, 0, length);
    }

    @Override
    public final void writeTime(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (buffer == null)
            buffer = new byte[maxLength];
        int length = TimestampValue.format(value, buffer, 0, maxLength);
        writeBytes(statement, outputBuffer, columnInfo, buffer, 0, length);
    }

    @Override
    public final void writeTimestamp(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            DrdaValue value)
        throws SQLException, UtilException
    {
        if (buffer == null)
            buffer = new byte[maxLength];
        int length = TimestampValue.format(value, buffer, 0, maxLength);
        writeBytes(statement, outputBuffer, columnInfo, buffer, 0, length);
    }

    /**
     * Checks each byte by its array index against the layout: delimiters at 4, 7, 10, 13, 16 and
     * 19, digits everywhere else, and it mirrors isValidTimestampChars. Positions past the end are
     * not checked, so a 10-character date passes and an empty range returns true.
     */
    private final boolean isValidTimestampBytes(
            byte[] bytes, int offset, int length)
    {
        for (int index = offset; index < (offset + length); ++index)
        {
            switch (index)
            {
            // only fixed delimiters and digits are checked
            case 10: // date/time separator
                if ((bytes[index] != 0x2D) && (bytes[index] != 0x20))
                    return false;
                break;

            case 4: // date delimiter
            case 7: // date delimiter
                if (bytes[index] != 0x2D)
                    return false;
                break;

            case 13: // time delimiter
            case 16: // time delimiter
                if ((bytes[index] != 0x3A) && (bytes[index] != 0x2E))
                    return false;
                break;

            case 19: // last series of seconds digits are preceded by a .
                if (bytes[index] != 0x2E)
                    return false;
                break;

            default:
                if ((bytes[index] < '0') || (bytes[index] > '9'))
                    return false;
                break;
            }
        }
        return true;
    }

    /**
     * Same positions as isValidTimestampBytes: index 10 accepts '-' or ' ', and indexes 13 and 16
     * accept ':' or '.'.
     */
    private final boolean isValidTimestampChars(
            char[] chars, int offset, int length)
    {
        for (int index = offset; index < (offset + length); ++index)
        {
            switch (index)
            {
            // only fixed delimiters and digits are checked
            case 10: // date/time separator
                if ((chars[index] != '-') && (chars[index] != ' '))
                    return false;
                break;

            case 4: // date delimiter
            case 7: // date delimiter
                if (chars[index] != '-')
                    return false;
                break;

            case 13: // time delimiter
            case 16: // time delimiter
                if ((chars[index] != ':') && (chars[index] != '.'))
                    return false;
                break;

            case 19: // last series of seconds digits are preceded by a .
                if (chars[index] != '.')
                    return false;
                break;

            default:
                if ((chars[index] < '0') || (chars[index] > '9'))
                    return false;
                break;
            }
        }
        return true;
    }

    @Override
    public int getJdbcType(ColumnMetadata typeDescriptor)
    {
        int scale = typeDescriptor.getScale();
        // unknown or too fine a scale is reported as VARCHAR
        if ((scale == -1) || (scale > 9))
            return 12;
        return jdbcType;
    }

    @Override
    public String getJdbcTypeName(ColumnMetadata typeDescriptor)
    {
        int scale = typeDescriptor.getScale();
        // unknown or too fine a scale is reported as VARCHAR
        if ((scale == -1) || (scale > 9))
            return DrdaConstants.jdbcTypeNameFor(12);
        return jdbcTypeName;
    }

    @Override
    public int adjustScale(ColumnMetadata typeDescriptor, int scale)
    {
        // Scales beyond 9 become -1, the value getJdbcType treats as unknown.
        if (scale > 9)
            return -1;
        return scale;
    }
}
