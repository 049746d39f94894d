/*
 * Handles CHAR FOR BIT DATA columns, a fixed-width type whose width in bytes is carried in
 * info.type, with a maximum of 254. Every write sends exactly info.type bytes: shorter data is
 * padded with encoded blanks, built on first need by fillBlankPadding, and longer data raises a
 * truncation error. With a byte converter, numbers, booleans and decimals are sent as text through
 * writeString. Without one, numbers and booleans are binary-encoded into a shared eight-byte
 * buffer and sent through writeBytes. decodeValue writes a three-byte descriptor, or hands the
 * description to the type for code 41 or 201 when an output value does not fit.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

import macromedia.db2util.UtilException;
import macromedia.db2util.DrdaConverter;
import macromedia.jdbc.db2.data.BinaryValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.data.StringValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaExecuteCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2.drda.DrdaReplyProcessor;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DoubleFormatter;

public class CharForBitDataType extends DrdaType
{
    private static String revision = "$Revision: #1 $";
    /**
     * These are scratch buffers reused across calls. charBuffer holds a formatted double and is
     * grown to 32 chars when needed; byteBuffer holds a binary-encoded number of up to 8 bytes.
     */
    private char charBuffer[];
    private byte byteBuffer[];

    public CharForBitDataType(DrdaConnection connection)
    {
        super(connection, (short)38, 452, "CHAR FOR BIT DATA", -2);
        charBuffer = DrdaConstants.emptyChars;
        hasPadding = false;
        maxLength = 254;
        // The maximum length doubles as the type code, so both are 254.
        typeCode = maxLength;
        charConverter = connection.charConverter;
        byteConverter = connection.byteConverter;
        defaultCharConverter = connection.charConverter;
        converterOverride = connection.byteConverter;
        // Without a byte converter the type works in binary mode; with one, the length size is set
        // to one byte.
        binaryMode = byteConverter == null;
        if(!binaryMode)
            lengthSize = 1;
        byteBuffer = new byte[8];
    }

    // Builds the padding from blanks encoded with the column's converter; falls back to raw spaces.
    @Override
    protected void fillBlankPadding()
    {
        try
        {
        	// The converter is converterOverride, which the constructor sets to the connection's
        	// byte converter, or otherwise the connection's default converter. maxLength blanks
        	// are encoded, so any pad up to that width can be sliced from the start of the result.
        	DrdaConverter cv = converterOverride!=null?converterOverride:connection.defaultConverter;
        	
        	char tmpbuf[]=new char[maxLength];
        	Arrays.fill(tmpbuf, ' ');
        	
        	paddingBytes = cv.encode(tmpbuf, 0, maxLength);
        } catch(Exception e)
        {
        	paddingBytes = new byte[maxLength];
        	Arrays.fill(paddingBytes, (byte)' ');
        }
    }

    @Override
    public final void setIndicatorDefaults(ColumnInfo info, int typeCode, int precision, int scale, long lengthValue)
    {
        // For this type the length is the type code itself: code 10 gives a type and length of 10
        // and a maxByteLength of 20. The precision, scale and lengthValue arguments are ignored.
        info.type = typeCode;
        info.length = typeCode;
        info.scale = 0;
        info.precision = 0;
        info.maxByteLength = typeCode << 1;
    }

    
    @Override
    public DataValue createValue(ColumnInfo info)
    {
        // Without a byte converter, values are held as binary; with one, they are held as strings.
        if(byteConverter == null)
            return new BinaryValue(((DB2ConnectionBase)connection.baseConnection).connectionInfo, info.type);
        return new StringValue(((DB2ConnectionBase)connection.baseConnection).connectionInfo, info.type);
    }

    @Override
    public final int readBytes(DrdaReader reader, ColumnInfo info, byte bytes[], int start, int offset)
        throws UtilException, SQLException
    {
        // This always reads exactly info.type bytes, the column's fixed width, and ignores the
        // offset argument.
        return reader.readBytes(bytes, start, info.type);
    }

    @Override
    public final void writeBytes(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, byte bytes[], int start, int offset)
        throws UtilException, SQLException
    {
        // Here offset is the count of bytes to write. More than the column width fails, and fewer
        // are padded: 3 bytes into a width-10 column send 3 data bytes and then 7 pad bytes.
        if(offset > info.type)
            throw truncationError();
        buffer.writeBytesRange(bytes, start, offset);
        int padLength = info.type - offset;
        if(padLength > 0)
        {
            if(paddingBytes == null)
                fillBlankPadding();
            buffer.writeBytesRange(paddingBytes, 0, padLength);
        }
    }

    @Override
    public final int readChars(DrdaReader reader, ColumnInfo info, char chars[], int start, int offset)
        throws UtilException, SQLException
    {
        // Reads info.type bytes and decodes them with the column's own converter.
        return reader.readCharsUsing(chars, start, info.type, info.converter);
    }

    @Override
    public final void writeChars(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, char value[], int start, int length)
        throws UtilException, SQLException
    {
        // The count of encoded bytes returned, not the char count, decides the padding and the
        // truncation check, so multi-byte encodings are measured after conversion.
        int read = buffer.writeCharsWithConverter(value, start, length, converterOverride);
        int padLength = info.type - read;
        if(padLength < 0)
            throw truncationError();
        if(padLength > 0)
        {
            if(paddingBytes == null)
                fillBlankPadding();
            buffer.writeBytesRange(paddingBytes, 0, padLength);
        }
    }

    @Override
    public final String readString(DrdaReader reader, ColumnInfo info)
        throws SQLException, UtilException
    {
        // When the column has no converter, an error is raised before anything is read.
        if(info.converter == null)
			throw info.columnType.nullConverterError();
        return reader.readStringUsing(info.type, info.converter);
    }

    @Override
    public final void writeString(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, String value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
			throw info.columnType.nullConverterError();
        // Padding and truncation follow the encoded byte count, as in writeChars.
        int read = buffer.writeStringWithConverter(value, converterOverride);
            
        int padLength = info.type - read;
        if(padLength < 0)
            throw truncationError();
        if(padLength > 0)
        {
            if(paddingBytes == null)
                fillBlankPadding();
            buffer.writeBytesRange(paddingBytes, 0, padLength);
        }
    }

    @Override
    public final void writeBoolean(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, boolean value)
        throws SQLException, UtilException
    {
        // With no converter the boolean is one raw byte, 1 or 0. With a converter, columns
        // narrower than 5 get "t" or "f", because "false" is five characters; wider columns get
        // "true" or "false".
        if(converterOverride == null)
        {
            byteBuffer[0] = (byte)(value ? 1 : 0);
            writeBytes(statement, buffer, info, byteBuffer, 0, 1);
        } else
        if(info.type < 5)
            writeString(statement, buffer, info, value ? "t" : "f");
        else
            writeString(statement, buffer, info, Boolean.toString(value));
    }

    @Override
    public final void writeByte(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, byte value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            byteBuffer[0] = value;
            writeBytes(statement, buffer, info, byteBuffer, 0, 1);
        } else
        {
            writeString(statement, buffer, info, Byte.toString(value));
        }
    }

    @Override
    public final void writeShort(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, short value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            // The base class encodes the number in binary into byteBuffer, and the length it
            // returns sets how many of those bytes are sent and padded.
            int len = encodeShort(value, byteBuffer, 0, 2);
            writeBytes(statement, buffer, info, byteBuffer, 0, len);
        } else
        {
            writeString(statement, buffer, info, Short.toString(value));
        }
    }

    @Override
    public final void writeInt(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, int value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            int len = encodeInt(value, byteBuffer, 0, 4);
            writeBytes(statement, buffer, info, byteBuffer, 0, len);
        } else
        {
            writeString(statement, buffer, info, Integer.toString(value));
        }
    }

    @Override
    public final void writeLong(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, long value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            int len = encodeLong(value, byteBuffer, 0, 8);
            writeBytes(statement, buffer, info, byteBuffer, 0, len);
        } else
        {
            writeString(statement, buffer, info, Long.toString(value));
        }
    }

    @Override
    public final void writeFloat(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, float value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            int len = encodeFloat(value, byteBuffer, 0, 4);
            writeBytes(statement, buffer, info, byteBuffer, 0, len);
        } else
        {
            writeString(statement, buffer, info, Float.toString(value));
        }
    }

    @Override
    public final void writeDouble(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, double value)
        throws SQLException, UtilException
    {
        if(converterOverride == null)
        {
            int len = encodeDouble(value, byteBuffer, 0, 8);
            writeBytes(statement, buffer, info, byteBuffer, 0, len);
        } else
        if(((DB2ConnectionBase)connection.baseConnection).connectionInfo.isPlainDoubleFormat())
        {
            writeString(statement, buffer, info, Double.toString(value));
        } else
        {
            if(charBuffer.length < 32)
                charBuffer = new char[32];
            writeString(statement, buffer, info, DoubleFormatter.formatDouble(value, charBuffer));
        }
    }

    @Override
    public final void writeBigDecimal(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, BigDecimal value)
        throws SQLException, UtilException
    {
        // A BigDecimal is always sent as its toString text, so with no converter writeString
        // raises the null-converter error.
        writeString(statement, buffer, info, value.toString());
    }

    @Override
    public final boolean decodeValue(DRDAStatement statement, ColumnInfo info, DataValue value, byte buffer[], int offset, boolean isOutput)
        throws UtilException, SQLException
    {
        // Input parameters skip every check below and use this type's own descriptor.
        boolean needDescriptor = false;
        if(isOutput)
            if(connection.useFallbackLocator)
            {
                needDescriptor = true;
            } else
            {
                // A null output value is also described through type 41.
                if(value == null || value.isNull())
                {
                    needDescriptor = true;
                } else
                {
                    int length = value.getLength();
                    // A length of -1 means unknown, such as a stream. With fetch-ahead and locator
                    // support, and when the statement is not a DrdaExecuteCommand, the value is
                    // described through columnType 201 instead.
                    if(length == -1)
                        if(connection.useFetchAhead && value.canUseLocator() && !(statement instanceof DrdaExecuteCommand))
                        {
                            DrdaReplyProcessor rp = statement;
                            info.columnType = rp.session.getDataType(201);
                            // The replacement type's defaults are applied with a length of -1, and
                            // that type then writes the descriptor itself; returning true tells
                            // the caller another type took over.
                            info.columnType.setIndicatorDefaults(info, info.columnType.typeCode, 0, 0, length);
                            info.columnType.decodeValue(statement, info, value, buffer, offset, isOutput);
                            return true;
                        } else
                        {
                            // Otherwise the length is the value's encoded size under this type's
                            // converter.
                            length = value.getEncodedLength(converterOverride);
                        }
                    // Values that are empty or wider than the column, such as 12 bytes for a
                    // width-10 column, are described through type 41 instead.
                    if(length < 1 || length > info.type)
                        needDescriptor = true;
                }
            }
        if(needDescriptor)
        {
            DrdaReplyProcessor rp = statement;
            info.columnType = rp.session.getDataType(41);
            info.columnType.decodeValue(statement, info, value, buffer, offset, isOutput);
            return true;
        }
        // This type's own descriptor is the type byte, plus one for a null indicator unless
        // noNullIndicator is set, then a zero byte, then the column width in the low byte.
        buffer[offset] = (byte)(info.columnType.typeByte + (noNullIndicator ? 0 : (info.hasNullIndicator ? 1 : 0)));
        buffer[offset + 1] = 0;
        buffer[offset + 2] = (byte)info.type;
        return false;
    }
}
