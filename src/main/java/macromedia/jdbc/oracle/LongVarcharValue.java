/*
 * Holds a character value of type code 163, keeping decoded characters in a CharStore. Incoming
 * bytes are decoded with a CharsetConverter that comes from the DataFormat, from a copied value,
 * or from the connection after read. load and readStream fill the store from the network, setValue
 * and read fill it from other values or an InputBuffer, and write sends the characters to an
 * OutputBuffer. getString builds a String from the whole store and caches it, and each path that
 * replaces the characters resets that cache. getBytes encodes that string and cuts it to a byte
 * limit.
 */
package macromedia.jdbc.oracle;

import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.oraclebase.CharStore;
import macromedia.jdbc.oraclebase.CharacterStreamValue;
import macromedia.jdbc.oraclebase.DataFormat;
import macromedia.jdbc.oraclebase.InputBuffer;
import macromedia.jdbc.oraclebase.OutputBuffer;
import macromedia.jdbc.oraclebase.RequestContext;

public class LongVarcharValue extends CharacterStreamValue implements StreamedValue
{
    // ---------------------------- Variables -----------------------------

    private static String footprint = "$Revision: #4 $";
    LongDataBuffer buffer;

    // converter used to decode character data
    macromedia.oracleutil.CharsetConverter decoder;

    /**
     * Full string built by getString; it is valid only while cacheState is 10.
     */
    Object cachedValue;
    /**
     * Set to 10 when cachedValue holds the complete string, and to -1 whenever the characters are
     * replaced.
     */
    int cacheState;

    // ----------------------- Public Constructors -------------------------

    public LongVarcharValue(LongVarcharValue old)
    {
        super(old.connection, old.sqlType);
        // The decoder is copied before setValue, which replaces it only when the source is
        // non-null and also has type code 163.
        this.decoder = old.decoder;
        try {
            setValue(old);
        }
        catch (Exception e)
        {
        }
    }

    public LongVarcharValue(
            OracleImplConnection conn,
            DataFormat format
    )
    {
        super(conn.baseConnection, 163);
        // This converter is used by load and readStream until setValue or read replaces it.
        this.decoder = format.getConverter(null);
    }

    @Override
    public boolean isCharacterLengthKnown()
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
        if ( charStore == null)
            charStore = new CharStore(Integer.MAX_VALUE,connection.getExceptions());
        else
            charStore.setLength(0L); // clear stream
        
        try
        {
            packet.readChars(charStore, decoder);
        }
        catch (Exception ex)
        {
            throw  connection.getExceptions().convert(ex);
        }

        // As in the binary value, an empty result is reported as null.
        isNull = ( charStore.length() == 0 );

        buffer.processPacket(packet);
        // The cache is cleared after the new characters are in place, so the next getString
        // rebuilds from them.
        cachedValue = null;
        cacheState = -1;
    }

    public void reload(macromedia.jdbc.oracle.net8.DataPacket packet)
            throws macromedia.oracleutil.NetException, SQLException
    {
        load(packet);
    }

    public void readStream(macromedia.jdbc.oracle.net8.NetInputStream istream, int length)
            throws macromedia.oracleutil.NetException,SQLException
    {
        if (charStore == null)
            charStore = new CharStore(Integer.MAX_VALUE,connection.getExceptions());
        else
            charStore.setLength(0L); // clear stream
        
        // large values arriving in chunks are decoded as a stream
        if ( (length > 4000) && (istream instanceof macromedia.jdbc.oracle.net8.ChunkedNetInputStream) )
        {
            // Both conditions are needed: a length of 5000 on a plain NetInputStream, or 3000 on a
            // chunked one, takes the single-array path below.
            Reader is = decoder.getReader(((macromedia.jdbc.oracle.net8.ChunkedNetInputStream)istream).stream);
            charStore.readFrom(is);
        }
        else
        {
            byte[] bytes = new byte[length];
            istream.readFully(bytes, 0, length);
            String strVal = decoder.decode(bytes, 0, length);
            charStore.writeChars(charStore.length(),strVal.toCharArray());
        }

        isNull = ( charStore.length() == 0 );
        cachedValue = null;
        cacheState = -1;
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
    public void setValue(macromedia.jdbc.oraclebase.BaseValue other) throws SQLException
    {
        super.setValue(other);
        // The chars may have changed, so a string cached by getString is dropped.
        cachedValue = null;
        cacheState = -1;
        if (!isNull)
        {
            if (other.getSqlType() == 163)
            {
                // Only a non-null source with the same type code passes its decoder on; for any
                // other source the current decoder stays.
                this.decoder = ( (LongVarcharValue)other).decoder;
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
        buffer.writeNullIndicator(isNull);
        if (! isNull)
        {
          char[] bytes = charStore.toCharArray();
          // Characters are written as stored, without using the decoder.
          buffer.writeChars(bytes);
        }
    }

    @Override
    public void read(InputBuffer ibuffer)
            throws SQLException
    {
        cachedValue = null;
        cacheState = -1;
        isNull = ibuffer.readNullIndicator();
        if (! isNull)
        {
            Reader is = ibuffer.readCharacterStream();

            if (charStore == null )
                charStore = new CharStore(Integer.MAX_VALUE,connection.getExceptions());
            else
                charStore.setLength(0L); // clear stream
            
            charStore.readFrom(is);
        }
        hasConvertedValue = false;
        convertedValue = null;

        // The decoder is replaced by the connection's converter even for a null value, so later
        // decoding follows the connection and no longer the converter from construction or from a
        // copied value.
        decoder = ( (OracleImplConnection) connection.implConnection).charsetConverter;
    }

    @Override
    public macromedia.jdbc.oraclebase.BaseValue copy() throws SQLException
    {
        return new LongVarcharValue(this);
    }

    @Override
    public String getString(int maxlen, RequestContext context)
            throws SQLException
    {
        if (isNull)
            return null;
        // clear the sign bit, so -1 means no limit
        maxlen &= ( ~Integer.MIN_VALUE);
        // For example -1 becomes 2147483647 and takes the cached full-string path, while -5
        // becomes 2147483643 and takes the truncating path, which returns the whole string unless
        // it is longer than that.
        if (maxlen == Integer.MAX_VALUE)
        {
            // cache state 10 marks cachedValue as the full string
            if (cacheState == 10)
                return (String)cachedValue;

            long size = charStore.length();
            if ( size >= Integer.MAX_VALUE)      // max length of 2GB uses long data type.
                throw context.createException(6024);

            char[] buff = new char[(int)size];
            // Reading starts at position 1 of the store and fills buff from index 0.
            charStore.readChars(buff,0,1,buff.length);

            String tmpString = new String(buff);
            cachedValue = tmpString;
            cacheState = 10;
            return tmpString;
        }

        //else, need to truncate and leave unchanged underlying value
        String tmp;
        // A cached full string is reused when present, but a string built here is not cached, so
        // each truncated read without a cache rebuilds it.
        if (cacheState == 10)
            tmp = (String)cachedValue;
        else
        {
            long size = charStore.length();
            if ( size >= Integer.MAX_VALUE)
                    throw context.createException(6024);

            char[] buff = new char[(int)size];
            charStore.readChars(buff,0,1, buff.length);         // char stream starts at 1.
            tmp = new String(buff);
        }

        // The cut counts characters: maxlen 3 on "abcdef" returns "abc" and leaves the store and
        // the cache unchanged.
        if (maxlen < tmp.length())
            tmp = tmp.substring(0, maxlen);
        return tmp;
    }

    @Override
    public byte[] getBytes(
            int maxlen,
            macromedia.oracleutil.CharsetConverter converter,
            RequestContext context
    )
            throws SQLException
    {
        if (isNull)
            return null;
        // Passing -1 to getString yields the full string and also fills the cache.
        try
        {
            // get bytes of the full string representation
            byte[] result = toBytes(getString( -1, context), null, context);
            // truncate to maxlen if a limit is given
            if (maxlen != -1)
            {
                // Here maxlen counts bytes of the encoded result, so with 4 and a 6-byte result
                // only the first 4 bytes are kept.
                if (result.length > maxlen)
                {
                    byte[] tmp = new byte[maxlen];
                    System.arraycopy(result, 0, tmp, 0, maxlen);
                    result = tmp;
                }
            }
            return result;
        }
        catch (Exception e)
        {
            // SQLExceptions pass through unchanged; any other failure is reported as error 6024.
            if (e instanceof SQLException)
                throw ( (SQLException)e);

            throw context.createException(6024);
        }
    }
    
}
