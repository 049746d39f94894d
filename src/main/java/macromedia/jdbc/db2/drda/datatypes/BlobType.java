/*
 * Maps the BLOB column type onto the DRDA wire format for one connection. The constructor picks
 * the wire code from the connection's protocol level, and readValue turns a fetched value's header
 * into a BlobValue. The write methods send only a header and queue the data as a pending column on
 * the statement. Byte, binary and string inputs are first copied into a LocatorBlobValue kept on
 * the ColumnInfo and then sent through writeLob. The code in info.type picks the header shape: for
 * 32777 a flag byte plus an 8-byte length, and for any other code a 4-byte length.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.io.InputStream;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.BlobValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.db2util.LobValue;
import macromedia.jdbc.db2.data.DataStream;
import macromedia.jdbc.db2.data.LocatorBlobValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaCachedCursor;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2base.ConvertUtil;
import macromedia.jdbc.db2base.DB2ConnectionBase;

public class BlobType extends DrdaType
{
    private static String revision = "$Revision: #4 $";
    public BlobType(DrdaConnection connection)
    {
        // The fixed values go to the DrdaType base, and the flags set after them mark this as a
        // variable-length, nullable, unpadded binary LOB with a two-byte length prefix.
        super(connection, (short)200, 404, "BLOB", 2004);
        variableLength = true;
        nullable = true;
        hasPadding = false;
        lengthPrefixSize = 2;
        binaryMode = true;
        isLob = true;
        // Protocol level 8 and above use code 32777, whose headers carry a flag byte and an 8-byte
        // length; lower levels use 32772 with a 4-byte length.
        if(connection.protocolLevel >= 8)
        {
            typeCode = 32777;
        }
        else
        {
            typeCode = 32772;
        }
    }

    @Override
    public final void setIndicatorDefaults(ColumnInfo info, int typeCode, int precision, int scale, long lengthValue)
    {
        // A caller that already passes one of the BLOB codes keeps it, and an unknown length of
        // zero becomes the maximum. Any other code is replaced with this columnType's own code.
        if(typeCode == 32777 || typeCode == 32772)
        {
            // If either field is zero, both are reset, so the length and the byte length never
            // disagree about being unknown.
            if(info.length == 0 || info.maxByteLength == 0)
            {
                info.length = 0x7fffffff;
                info.maxByteLength = 0x7fffffff;
            }
            info.type = typeCode;
        } else
        {
            if(lengthValue == 0L || lengthValue > 0x7fffffffL)
            {
                info.length = 0x7fffffff;
                info.maxByteLength = 0x7fffffff;
            } else
            {
                info.length = (int)lengthValue;
                // maxByteLength is twice the length, capped at Integer.MAX_VALUE once doubling
                // would overflow: a length of 1000 gives 2000, while anything above 0x3fffffff
                // would pass the int range when shifted.
                if(info.length > 0x3fffffff)
                    info.maxByteLength = 0x7fffffff;
                else
                    info.maxByteLength = info.length << 1;
            }
            info.lengthValue = lengthValue;
            info.type = this.typeCode;
        }
        // Scale and precision do not apply to a BLOB, so both branches end with them cleared.
        info.scale = 0;
        info.precision = 0;
    }

    @Override
    public DataValue createValue(ColumnInfo info)
    {
        return new BlobValue(((DB2ConnectionBase)connection.baseConnection).connectionInfo, connection);
    }

    @Override
    public final void readValue(DRDAStatement statement, DrdaReader reader, ColumnInfo info, DataStream value)
        throws UtilException, SQLException
    {
        BlobValue val = (BlobValue)value;
        byte flag = 0;
        long length;
        // (short)32777 equals -32759, so this branch reads the long header: a flag byte, then an
        // 8-byte length. Other codes read only a 4-byte length and leave the flag at 0.
        if((short)info.type == -32759)
        {
            flag = reader.readByte();
            length = reader.readLong();
        } else
        {
            length = reader.readInt();
        }
        val.setFlag(flag);
        val.setLength(length);
        // Flag 1 means the data follows inline. It is read at once into a buffer supplied by the
        // value, with the long length cast to int for the read, and the value is marked complete.
        if(flag == 1)
        {
            int len = (int)length;
            byte saved[] = val.allocateBytes(len);
            reader.readBytes(saved, 0, len);
            val.setBytes(saved);
            val.setPending(false);
            return;
        }
        // An empty value needs no further fetch, whatever the flag, and keeps no earlier row's bytes.
        if(length == 0L)
        {
            val.setBytes(new byte[0]);
            val.setPending(false);
            return;
        }
        // Flag 3 carries an 8-byte locator instead of data. The value's cached array is reused
        // when present, and the statement is stored as its cursor so the data can be fetched
        // through it later.
        if(flag == 3)
        {
            byte locator[] = val.getCachedBytes();
            if(locator == null)
                locator = new byte[8];
            reader.readBytes(locator, 0, 8);
            val.setCachedBytes(locator);
            val.setCursor((DrdaCachedCursor)statement);
            val.setPending(true);
            val.setStreamed(false);
        } else
        {
            // Any other flag leaves the data pending without a locator.
            val.setPending(true);
        }
        // A value that still needs its data is queued on the statement: as a pending column when
        // the column has a null indicator, and as an output column otherwise.
        if(val.needsFetch())
        {
            if(info.hasNullIndicator)
                statement.addPendingColumn(info);
            else
                statement.addOutputColumn(info);
        }
    }

    @Override
    public final void writeLob(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, LobValue value)
        throws SQLException, UtilException
    {
        // The header goes to the statement's writer rather than the buffer argument. A zero length
        // sends the header alone; a nonzero length stores the value on info and queues the column
        // so its data is sent afterwards.
        long len = value.getLobLength();
        if(info.type == 32777)
        {
            statement.writer.writeByte(2);
            statement.writer.writeLong(len);
            if(len != 0L)
            {
                info.lobValue = value;
                statement.addPendingColumn(info);
            }
        } else
        {
            statement.writer.writeInt((int)len);
            if(len != 0L)
            {
                info.lobValue = value;
                statement.addPendingColumn(info);
            }
        }
    }

    /**
     * Both byte writers copy the data into a locator value first, then send its header through
     * writeLob.
     */
    @Override
    public final void writeBytes(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, byte value[], int offset, int length)
        throws SQLException, UtilException
    {
        storeBytes(info, value, offset, length);
        writeLob(statement, buffer, info, info.lobValue);
    }

    @Override
    public final void writeBinary(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, byte value[], int offset, int length)
        throws SQLException, UtilException
    {
        storeBytes(info, value, offset, length);
        writeLob(statement, buffer, info, info.lobValue);
    }

    @Override
    public final void writeString(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, String value)
        throws SQLException, UtilException
    {
        // The string is encoded with the connection's CCSID and is then handled exactly like raw
        // bytes.
        byte bytes[] = ConvertUtil.encode(value, null, connection.ccsid);
        storeBytes(info, bytes, 0, bytes.length);
        writeLob(statement, buffer, info, info.lobValue);
    }

    @Override
    public final void writeStream(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info, InputStream stream)
        throws SQLException, UtilException
    {
        // A stream's length is not known here, so the header carries -1 as its length. The column
        // is queued in every case so the stream data can follow.
        if(info.type == 32777)
        {
            buffer.writeByte(2);
            buffer.writeLong(-1L);
        } else
        {
            buffer.writeInt(-1);
        }
        statement.addPendingColumn(info);
    }

    @Override
    public final boolean decodeValue(DRDAStatement statement, ColumnInfo info, DataValue value, byte buffer[], int offset, boolean isOutput)
        throws UtilException, SQLException
    {
        if(!connection.skipLengthCheck)
        {
            int length = -1;
            if(value != null && !value.isNull())
                length = value.getEncodedLength(converterOverride);
        }
        // Three descriptor bytes are written: the type byte, plus one when the column has a null
        // indicator unless noNullIndicator is set, then the high and low bytes of the column
        // type's code. Returning false means this type wrote the descriptor itself.
        buffer[offset] = (byte)(info.columnType.typeByte + (noNullIndicator ? 0 : (info.hasNullIndicator ? 1 : 0)));
        buffer[offset + 1] = (byte)(info.columnType.typeCode >> 8 & 0xff);
        buffer[offset + 2] = (byte)(info.columnType.typeCode & 0xff);
        return false;
    }

    @Override
    public final void writeValueWithLength(DRDAStatement statement, DrdaOutputBuffer buffer, ColumnInfo info,
                DataStream value, short chainFlags, int correlationId)
            throws SQLException, UtilException
    {
        writeBlobData(buffer, value, chainFlags, correlationId);
    }

    private final void storeBytes(ColumnInfo info, byte value[], int offset, int length)
        throws SQLException
    {
        LobValue lobValue = info.getLobValue();
        // A LocatorBlobValue already on the column is reused; any other LOB value is replaced with
        // a new one.
        if(!(lobValue instanceof LocatorBlobValue))
        {
            lobValue = new LocatorBlobValue(((DB2ConnectionBase)connection.baseConnection).connectionInfo, connection);
            info.setLobValue(lobValue);
        }
        BlobValue blobValue = (BlobValue)lobValue;
        // When the whole array is used, it is handed over without a copy. A slice is copied into
        // an array of exactly length bytes; for example, offset 4 and length 10 copy bytes 4 to
        // 13.
        if(offset == 0 && length == value.length)
        {
            blobValue.setValueBytes(value);
        } else
        {
            byte arr[] = new byte[length];
            System.arraycopy(value, offset, arr, 0, length);
            blobValue.setValueBytes(arr);
        }
        info.lobValue = lobValue;
        // this.typeCode is always one of the two BLOB codes, so this takes the first branch.
        // info.type becomes this type's code and a zero length is widened to Integer.MAX_VALUE;
        // the byte count passed in is not used there.
        setIndicatorDefaults(info, typeCode, 0, 0, length);
    }

}
