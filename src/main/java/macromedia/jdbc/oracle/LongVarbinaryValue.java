/*
 * Holds a binary value of type code 164, keeping its bytes in a ByteStore whose length is not
 * known in advance. Bytes come in through four paths: load reads a network DataPacket, readStream
 * reads a NetInputStream for a given length, setValue copies another value, and read takes an
 * InputBuffer. They go out through write to an OutputBuffer. Each path empties the store before
 * filling it, and load and readStream report an empty result as null. The LongDataBuffer given to
 * setBuffer is used by both load and copyFrom, so it must be set before either is called.
 */
package macromedia.jdbc.oracle;

import java.io.InputStream;
import java.sql.SQLException;

import macromedia.jdbc.oraclebase.BinaryStreamValue;
import macromedia.jdbc.oraclebase.DataFormat;
import macromedia.jdbc.oraclebase.InputBuffer;
import macromedia.jdbc.oraclebase.OutputBuffer;
import macromedia.oracleutil.ByteStore;

public class LongVarbinaryValue extends BinaryStreamValue implements StreamedValue
{
    // ---------------------------- Variables -----------------------------

    private static String footprint = "$Revision: #1 $";
    LongDataBuffer buffer;

    // ----------------------- Public Constructors -------------------------

    public LongVarbinaryValue(LongVarbinaryValue old) throws SQLException
    {
        super(old.connection, old.sqlType);
        // The null flag and the bytes are copied by setValue, as in LongVarcharValue.
        setValue(old);
    }

    public LongVarbinaryValue(
            OracleImplConnection conn,
            DataFormat format
    )
    {
        super(conn.baseConnection, 164);
        // Only this constructor creates the store up front; the copy constructor leaves that to
        // setValue, which creates one when the store is still null.
        byteStore = new ByteStore(Integer.MAX_VALUE);
    }

    @Override
    public boolean isBinaryLengthKnown()
    {
        return false;
    }

    //////////////////////////////////////////////////

    public void setBuffer(LongDataBuffer buf)
    {
        this.buffer = buf;
    }

    public void load(macromedia.jdbc.oracle.net8.DataPacket packet)
            throws macromedia.oracleutil.NetException, SQLException
    {
        byteStore.clear(); // truncate the data before setting it again with new data

        try
        {
            packet.readBytes(0L, byteStore);
        }
        catch (Exception ex)
        {
           throw  connection.getExceptions().convert(ex);
        }

        // A zero-length payload is reported as null, so after load an empty binary value cannot be
        // told apart from SQL NULL.
        isNull = ( byteStore.length() == 0 );

        // The packet is passed on only after its bytes have been copied out, and this step needs
        // setBuffer to have been called.
        buffer.processPacket(packet);
    }

    public void reload(macromedia.jdbc.oracle.net8.DataPacket packet)
            throws macromedia.oracleutil.NetException, SQLException
    {
        load(packet);
    }

    public void readStream(macromedia.jdbc.oracle.net8.NetInputStream istream, int length)
            throws macromedia.oracleutil.NetException,SQLException
    {
        byteStore.clear(); // truncate the data before setting it again with new data

        // The whole value is read in one array of length bytes; unlike the character value
        // there is no chunked path.
        byte bytes[] = new byte[length];
        istream.readFully(bytes, 0, length);

        // The store was just emptied, so writing at its current length writes at offset 0; with a
        // length of 0 it stays empty and the value becomes null.
        byteStore.writeBytes(byteStore.length(),bytes);
        isNull = ( byteStore.length() == 0 );
    }

    public void copyFrom(macromedia.jdbc.oracle.net8.DescribeRequest other)
            throws macromedia.oracleutil.NetException, SQLException
    {
        other.advance();
        buffer.processDescribe(other);
    }

    public void reset()
    {
    }

    @Override
    public macromedia.jdbc.oraclebase.BaseValue copy() throws SQLException
    {
        return new LongVarbinaryValue(this);
    }

    //----------------------------------------------------------------------
    @Override
    public void setValue(macromedia.jdbc.oraclebase.BaseValue other) throws SQLException
    {
        super.setValue(other);

        if (!isNull) 
        {
            // Bytes are copied only when the source has the same type code this class gives its
            // superclass; for other types only the superclass copy applies.
            if (other.getSqlType() == 164)
            {
                if (byteStore == null)
                    byteStore = new ByteStore(Integer.MAX_VALUE);
                else {
                    try {
                        // An existing store is reused after being cut to length 0, so the new
                        // bytes never mix with old ones.
                        byteStore.setLength(0L);
                    } catch (macromedia.oracleutil.NetException ex) {
                            throw connection.getExceptions().convert(ex);
                    }
                }
                            
                try 
                {
                   byteStore.writeBytes(0L, other.getBinaryBytes(-1, connection, connection.getExceptions(), false));
                }
                catch(Exception ex){
                    throw connection.getExceptions().convert(ex);
                }
            }
        }
    }

    /**
     * Writes the value to the output buffer.
     */
    @Override
    public void write(OutputBuffer buffer)
            throws SQLException
    {
        // The indicator always comes first, and the bytes follow only for a non-null value.
        buffer.writeNullIndicator(isNull);
        if (!isNull)
            buffer.writeBytes(byteStore.toByteArray(), false);
    }

    @Override
    public void read(InputBuffer ibuffer)
            throws SQLException
    {
        isNull = ibuffer.readNullIndicator();
        if (! isNull)
        {
            InputStream is = ibuffer.readBinaryStream();
            
            if (byteStore == null)
                byteStore = new ByteStore(Integer.MAX_VALUE);
            else {
                try {
                    byteStore.setLength(0L);
                } catch (macromedia.oracleutil.NetException ex) {
                        throw connection.getExceptions().convert(ex);
                }
            }

            try 
            {
                // The stream is copied into the emptied store from offset 0, and any failure is
                // converted into the connection's SQLException.
                byteStore.readFrom(0L, is);
            }
            catch(Exception ex)
            {
                throw connection.getExceptions().convert(ex);
            }  
        }
        // Any earlier conversion is dropped because the bytes have just been replaced.
        hasConvertedValue = false;
        convertedValue = null;
    }

}
