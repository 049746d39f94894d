/*
 * Describes a fixed-length binary column type for the DRDA layer. It fills column metadata from a
 * length, reads and writes exactly the column's byte length, and builds the three-byte parameter
 * descriptor. writeBytes pads short input up to the column length. decodeValue may hand an output
 * parameter to another registered type by replacing columnInfo.columnType and delegating to it, so
 * later calls on that column reach the replacement type.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.BinaryValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * The SQL Standard based BINARY data type with a maximum
 * length of 254 bytes.
 */

public class BinaryType extends DrdaType
{
    private static String revision = "$Revision: #1 $";
    public BinaryType(DrdaConnection connection)
    {
        super(connection, (short) 192, 912,
                "BINARY", Types.BINARY);
        // Values carry no length prefix on the wire, so readBytes and writeBytes rely on
        // columnInfo.length to know how many bytes belong to one value.
        lengthPrefixed = false;
        variableLength = true;
        maxLength = 254;
        defaultLength = maxLength;
    }

    @Override
    public final void setIndicatorDefaults(
            ColumnInfo columnInfo, int length, int precision, int scale, long __precision)
    {
        columnInfo.length = length;
        columnInfo.precision = length;
        columnInfo.flags = 0;
        columnInfo.scale = 0;
        // Display size is twice the byte length, e.g. a 254-byte column reports 508.
        columnInfo.displaySize = length << 1;
    }

    @Override
    public DataValue createValue(ColumnInfo columnInfo)
    {
        return new BinaryValue(
            ((DB2ConnectionBase)this.connection.baseConnection).timeZone, columnInfo.length);
    }

    @Override
    public final int readBytes(
            DrdaReader reader, ColumnInfo columnInfo, byte[] buffer, int offset,
            int length)
        throws java.sql.SQLException, UtilException
    {
        // The length argument is ignored: exactly columnInfo.length bytes are read, so the buffer
        // needs that much room past offset.
        return reader.readBytes(buffer, offset, columnInfo.length);
    }

    @Override
    public final void writeBytes(
            DRDAStatement statement, DrdaOutputBuffer outputBuffer, ColumnInfo columnInfo,
            byte[] buffer, int offset, int length)
        throws java.sql.SQLException, UtilException
    {
        // Input longer than the column fails; shorter input is followed by padding so the server
        // receives columnInfo.length bytes, e.g. 10 bytes into a 16-byte column add 6 padding
        // bytes.
        if (length > columnInfo.length)
            throw lengthError();
        outputBuffer.writeBytesRange(buffer, offset, length);
        int diff = columnInfo.length - length;
        if (diff > 0)
        {
            // The padding array is set up by allocatePadding on first need and reused afterwards.
            if (paddingBytes == null)
                allocatePadding();
            outputBuffer.writeBytesRange(paddingBytes, 0, diff);
        }
    }

    @Override
    public final boolean decodeValue(
            DRDAStatement statement, ColumnInfo columnInfo, DataValue value, byte[] buffer,
            int offset, boolean isOutParam)
        throws UtilException, SQLException
    {
        // non-zero when the value has to be sent with another length type
        int typeCode = 0;
        // Only output parameters can switch type: a forced null indicator, a null value, or a
        // length that does not fit the column each select the type for code 195, e.g. 300 bytes
        // against a 254-byte column.
        if (isOutParam)
        {
            if (connection.forceNullIndicator)
                typeCode = 1;
            else if ((value != null) && !value.isNull())
            {
                int length = value.getLength();
                if (length == -1)
                {
                    // An unknown length (-1) lets a locator-capable value use the type for code
                    // 201 instead, except on DrdaExecuteCommand statements. That type's defaults
                    // are applied first so its own decodeValue sees a consistent columnInfo.
                    if (connection.useLocators && value.isLocatorCapable() &&
                            !(statement instanceof DrdaExecuteCommand))
                    {
                        columnInfo.columnType = statement.session
                            .getDataType(201);
                        columnInfo.columnType.setIndicatorDefaults(
                                columnInfo, columnInfo.columnType.defaultLength, 0, 0,
                                length);
                        columnInfo.columnType.decodeValue(
                                statement, columnInfo, value, buffer, offset, isOutParam);
                        return true;
                    }
                    // Otherwise the length is computed from the value itself before the range
                    // check.
                    length = value.computeLength(null);
                }
                if ((length < 1) || (length > columnInfo.length))
                    typeCode = 1;
            }
            else
                typeCode = 1;
        }
        // Returning true tells the caller the descriptor was written by the replacement type,
        // which columnInfo now holds.
        if (typeCode != 0)
        {
            columnInfo.columnType = statement.session
                .getDataType(195);
            columnInfo.columnType.decodeValue(
                    statement, columnInfo, value, buffer, offset, isOutParam);
            return true;
        }
        // Descriptor: the type code, plus 1 when this type is not nullable but the column carries
        // a null indicator, then a zero byte and the column length in one byte; the length fits
        // because maxLength is 254.
        buffer[offset] = (byte)(columnInfo.columnType.typeCode +
                        ((!nullable && columnInfo.hasNullIndicator) ? 0x1 : 0x0));
        buffer[++offset] = 0x0;
        buffer[++offset] = (byte)columnInfo.length;
        return false;
    }
}
