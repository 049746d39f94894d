/*
 * Represents a character LOB held by a locator and reads, measures, searches, truncates and writes
 * it through LOB requests on the connection's channel. Reads look in three places in turn: chars
 * carried after the locator in its response (decoded once into charBuffer), bytes prefetched into
 * a LobState (copied into byteBuffer and decoded into cachedCharBuffer), and finally a read
 * request to the server. decodeBytes turns bytes into chars according to the locator's width type,
 * and writeCharsRaw encodes chars the matching way before sending them. A write or truncate
 * replaces the locator and marks the decoded chars, the prefetched bytes and the known length as
 * stale. The six-argument constructor creates a temporary LOB on the server, fills it and keeps
 * its locator bytes in data; free releases that temporary handle.
 */
package macromedia.jdbc.oracle;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.oraclebase.DataValue;
import macromedia.oracleutil.CharConversion;
import macromedia.oracleutil.CharsetConverter;
import macromedia.oracleutil.StringAccess;

//**************************************************************************************************
/**
* Character LOB data of a row, read and written through LOB requests on the connection.
*/
//**************************************************************************************************
public class RowRecordLobImpl extends macromedia.jdbc.oraclebase.RowRecordLob
{
    private static String footprint = "$Revision: #10 $";

    /**
     * Locator of this LOB. Its bytes and length go with every request, and it also reports the
     * width type, the charset and any data carried inline.
     */
    public LobLocator response;
    private OracleImplConnection connection;
    /**
     * Created on the first write that uses the bind path and cleared before each later one.
     */
    private OracleParamBuffer paramBuffer = null;
    /**
     * Set by the constructors and by reset; free clears it, so the temporary handle is released at
     * most once.
     */
    boolean isOpen = false;
    /**
     * byteCount and byteBuffer hold bytes prefetched from a LobState, and -1 means there are none.
     * byteBuffer can be longer than byteCount because it is reused.
     */
    private int byteCount;
    private byte[] byteBuffer;
    /**
     * Chars decoded from byteBuffer: a count of -1 means not yet decoded, and 0 means there was
     * nothing to decode.
     */
    private int cachedCharCount;
    private char[] cachedCharBuffer;
    /**
     * Chars decoded from the data after the locator in response; -1 means not yet decoded.
     */
    private int charCount;
    private char[] charBuffer;
    /**
     * The LobState given at construction or by reset; write and truncate set its length and
     * byteCount to -1.
     */
    private LobState lobState;

    /**
     * totalLength is valid only while lengthKnown is true; otherwise getLength fills it in from
     * the server.
     */
    private long totalLength = 0;
    private boolean lengthKnown = false;

    /** The LOB as the row brought it (its locator, and the data after it), for LOBs of rows. */
    public OracleRowData rowData;
    /** The locator of a temporary LOB made by the 6-argument constructor, as a bind sends it. */
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * A negative ls.length leaves the length unknown. Prefetched bytes are copied into this
     * object's own buffer rather than keeping the LobState's array.
     */
    public RowRecordLobImpl(LobLocator response, OracleImplConnection connection, LobState ls)
        throws SQLException
	{
        super(connection.session.exceptionFactory);
		isOpen = true;
        this.connection = connection;
        this.lengthKnown = false;
        this.response = response;
        charCount = -1;
        byteCount = -1;
        this.cachedCharCount = -1;
        this.lobState = ls;
        if (ls != null) {
            if (ls.length >= 0) {
                this.totalLength = ls.length;
                this.lengthKnown = true;
            }
            byteCount = ls.byteCount;
            if (byteCount > 0) {
                if ((byteBuffer == null) || (byteBuffer.length < byteCount))
                    byteBuffer = new byte[byteCount];
                System.arraycopy(ls.bytes, 0, byteBuffer, 0, byteCount);
            }
        }
    }

    /** A LOB of a row: its image as LobColumnAccessor reads it; ls, if given, replaces what it prefetched. */
    public RowRecordLobImpl(OracleRowData rowData, OracleImplConnection connection, LobState ls)
        throws SQLException
    {
        // Builds the locator from the row image. The prefetched bytes read from that same image
        // are used only when no LobState is given.
        this(LobColumnAccessor.locator(rowData.getBytes(), connection), connection, ls != null ? ls : LobColumnAccessor.prefetched(rowData.getBytes()));
        this.rowData = rowData;
    }

    /**
     * Points this object at another locator. The existing LobLocator is overwritten with copyFrom
     * rather than replaced, and byteBuffer is reused when it is large enough; without a LobState
     * the old totalLength stays but is marked unknown.
     */
    final void reset(LobLocator response, LobState ls)
        throws SQLException
	{
		isOpen = true;
        this.lengthKnown = false;
        this.response.copyFrom(response);
        charCount = -1;
        byteCount = -1;
        this.cachedCharCount = -1;
        this.lobState = ls;
        if (ls != null) {
            if (ls.length >= 0) {
                this.totalLength = ls.length;
                this.lengthKnown = true;
            }
            byteCount = ls.byteCount;
            if (byteCount > 0) {
                if ((byteBuffer == null) || (byteBuffer.length < byteCount))
                    byteBuffer = new byte[byteCount];
                System.arraycopy(ls.bytes, 0, byteBuffer, 0, byteCount);
            }
        }
    }

    // **********************************************************************************************
    /**
    * decodeCache
    */
    // **********************************************************************************************
    protected void decodeCache()
        throws SQLException
    {
        // Sized at one char per prefetched byte; decodeBytes returns how many of those slots it
        // filled.
        cachedCharCount = 0;
        cachedCharBuffer = null;
        if (byteCount > 0) {
            cachedCharBuffer = new char[byteCount];
            cachedCharCount = decodeBytes(cachedCharBuffer, 0, byteBuffer, 0, byteCount);
        }
    }

    // **********************************************************************************************
    /**
    * decodeResponse
    */
    // **********************************************************************************************
    protected void decodeResponse()
        throws SQLException
    {
        // The data starts one byte past the locator's reported data offset. A zero length leaves
        // charCount at 0, which the read paths treat as no inline data.
        charCount = 0;
        charBuffer = null;
        if (response.getDataLength() > 0) {
            charBuffer = new char[response.getDataLength()];
            charCount = decodeBytes(charBuffer, 0, response.getBytes(), response.getDataOffset() + 1, response.getDataLength());
        }
    }

    // **********************************************************************************************
    /**
    * decodeBytes
    * @param dst Copy destination array.
    * @param dstOffset dst[dstOffset] will be the first element written to.
    * @param src Copy source array.
    * @param srcOffset src[srcOffset] will be the first element copied.
    * @param srcLen Number of elements copied from src[].
    * @return Number of valid chars in dst.
    */
    // **********************************************************************************************
    private final int decodeBytes(char[] dst, int dstOffset, byte[] src, int srcOffset, int srcLen)
        throws SQLException
    {
        int dstN = 0;

        if (srcLen > 0) {

            int srcN = 0;

            // The width type chooses the decoding. Types 1 and 2 read two-byte chars,
            // little-endian and big-endian, so 10 bytes give 5 chars. Type 3 reads tagged chars.
            // Type 4 follows the LOB's charset.
            switch (response.getWidthType())
            {
                // ********************************************************************************
                case 1:
                // ********************************************************************************
                    CharConversion.bytesLEToChars(src, srcOffset, dst, dstOffset, srcLen);
                    dstN = srcLen / 2;
                    break;

                // ********************************************************************************
                case 2:
                // ********************************************************************************
                    CharConversion.bytesBEToChars(src, srcOffset, dst, dstOffset, srcLen);
                    dstN = srcLen / 2;
                    break;

                // ********************************************************************************
                case 3:
                // ********************************************************************************
                    srcN = srcOffset + srcLen;
                    int num = 0;
                    for (; srcOffset<srcN;)
                    {
                        // Each char starts with a tag byte: 0 gives a NUL char with no payload, 1
                        // is followed by one payload byte, and 2 by a big-endian two-byte value.
                        // Example: 01 41 02 00 42 decodes to "AB" with num 2. Any other tag
                        // consumes only the tag byte and adds no char.
                        switch ((int)src[srcOffset++])
                        {
                            case 0x00:
                                dst[dstOffset+num++] = 0x00;
                                break;

                            case 0x01:
                                dst[dstOffset+num++] = (char)(src[srcOffset++] & 0xFF);
                                break;

                            case 0x02:
                                try {
                                    dst[dstOffset+num++] = (char)(( (src[srcOffset++] & 0xFF) <<8) | (src[srcOffset++] & 0xFF));
                                }
                                catch (java.lang.ArrayIndexOutOfBoundsException aie) {
                                    System.out.println("Hello");
                                }
                                break;

                            default:
                                // Do nothing (can't handle)
                                break;
                        }
                    }
                    dstN = num; // return the number of converted chars here.
                    break;

                // ********************************************************************************
                case 4:
                // ********************************************************************************
                    if (response.getCharsetId() == 2000)
                    {
                        CharConversion.bytesBEToChars(src, srcOffset, dst, dstOffset, srcLen);
                        dstN = srcLen / 2;
                    }
                    else if(response.getCharsetId() == 0x1f)
                    {
                        CharConversion.bytesToChars8Bit(src, srcOffset, dst, dstOffset, srcLen);
                        dstN = srcLen;
                    }
                    else
                    {
                        try
                        {
                            dstN = response.getCharsetConverter().decode(src, srcOffset, srcLen, dst, dstOffset);
                        }
                        catch(Exception ex)
                        {
                            throw connection.session.exceptionFactory.wrap(ex);
                        }
                    }
                    break;
            }

            // round-trip the decoded chars through the connection's converter
            if ((response.getWidthType() != 4) && connection.recodeLobChars)
            {
                CharsetConverter cvt = connection.converter;
                try
                {
                    byte[] bytesTmp = cvt.encode(dst, dstOffset, dstN);
                    cvt.decode(bytesTmp, 0, bytesTmp.length, dst, dstOffset);
                }
                catch(Exception ex)
                {
                }
            }
        }
        return dstN;
    }


    // **********************************************************************************************
    /**
    * RowRecordLobImpl
    * Create a new CLOB on the server
    */
    // **********************************************************************************************
    public RowRecordLobImpl(OracleImplStatement statement, DataValue value, int charsetId, boolean nationalCharset, String contents, byte[] bytesTmp)
        throws SQLException
    {
        // Creates a temporary LOB before anything is written: a LOB request with code 272 is sent
        // with a new 86-byte locator buffer, and the reply must be error-free before the locator
        // is wrapped.
        super(statement.session.exceptionFactory);
        isOpen = true;
        connection = statement.connection;
        macromedia.jdbc.oracle.net8.ResponseReader channel = connection.channel;

        byte lobLocator[] = new byte[86];
        lobLocator[1] = 'T';
        macromedia.jdbc.oracle.net8.LobRequest newCreateTemp = connection.getLobRequest();
        newCreateTemp.init(272,
            connection, null,
            0);
        newCreateTemp.locator = lobLocator;
        newCreateTemp.locatorLength = lobLocator.length;
        if (nationalCharset)
            newCreateTemp.offset = 2L;
        else
            newCreateTemp.offset = 1L;
        newCreateTemp.locatorFlags = 112;
        newCreateTemp.fillCount = 10;
        newCreateTemp.useLocator = true;
        newCreateTemp.length = 10;
        newCreateTemp.includeLocator = true;
        // charsetId is narrowed to short for the request, so it only reaches the server unchanged
        // when it fits in 16 bits. The full int is stored on the locator below.
        newCreateTemp.charsetId = (short)charsetId;

        int rcvrLob[] = newCreateTemp.receiverLobs = new int[1];
        rcvrLob[0] = 0;

        channel.write(newCreateTemp);
        channel.flush();
        channel.startReceive();

        macromedia.jdbc.oracle.net8.Net8Response responseTmp = connection.getResponse();
        connection.readResponse(newCreateTemp, responseTmp);
        if (responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }
        response = new LobLocator(newCreateTemp.locator,
            false, true, statement.getContext().getCharsetForm(), connection);

        response.setCharsetId(charsetId);
        // LOB positions are 1-based, so writing starts at 1.
        long writeOffset = 1;

        if (contents == null)
        {
            // With no contents string the value is streamed: the listed type codes give a
            // character stream, and any other type is read through a reader over its string form.
            Reader charReader = null;
            // character types are streamed, everything else goes through its string form
            switch (value.getType())
            {
                case 18:
                case 10:
                case 15:
                case 2:
                case 14:
                case 17:
                case 20:
                    charReader = value.getCharacterStream(-1, connection.baseConnection, connection.session.exceptionFactory);
                    break;

                default:
					charReader = new StringReader(value.getString(-1, connection.session.exceptionFactory));
					break;
            }

            int lineBufferLength = 0;

            // Reads into the connection's char buffer and writes each chunk at the running offset.
            // Example: reads of 4096 and 100 chars write at 1 and at 4097, leaving writeOffset at
            // 4197 and totalLength at 4196.
            char lineBuffer[] = connection.getCharBuffer();
            try
            {
                while((lineBufferLength = charReader.read(lineBuffer) ) > 0)
                {
                    writeCharsRaw(writeOffset, lineBuffer, 0, lineBufferLength, null);
                    writeOffset += lineBufferLength;
                }
            }
            catch (java.io.IOException ioe)
            {
                throw connection.session.exceptionFactory.wrap(ioe);
            }
            // Set after the loop because each writeCharsRaw clears lengthKnown; setting it earlier
            // would be undone.
            this.lengthKnown = true;
            this.totalLength = writeOffset - 1;
        }
        else if (contents.length() != 0) {
            // Non-empty contents go in a single write that passes bytesTmp along as
            // already-encoded bytes. An empty string writes nothing and leaves the length unknown.
            writeCharsRaw(writeOffset, StringAccess.getValue(contents), StringAccess.getOffset(contents), contents.length(), bytesTmp);
            this.totalLength = writeOffset - 1 + contents.length();
            this.lengthKnown = true;
        }
        // Copied last, after the writes, because each write replaces the locator.
        data.write(response.getBytes(), 0, response.getLocatorLength());
    }

    /**
    * getChunkSize
    */
    @Override
    public long getChunkSize()
    {
        // The same connection-wide value is returned for every LOB.
        return connection.lobChunkSize;
    }

    /**
    * supportsReads
    */
    @Override
    public boolean supportsReads()
    {
        return true;
    }

	// **********************************************************************************************
	/**
	* indexOfString
	* @param str String.
	* @param pos Seek to position.
	* @return Char position.
	* @exception SQLException.
	*/
	// **********************************************************************************************
	@Override
	public long indexOfString(String str, long pos)
        throws SQLException
	{
        long matchPos = -1;
        try
        {
            // Searches on the server through a callable statement that takes the LOB as its
            // locator bytes and the pattern as encoded bytes.
            CallableStatement stmt = connection.baseConnection.prepareCall(
                "{?=call dbms_lob.instr(?, ?, ?, ?)}");
            stmt.registerOutParameter(1, Types.INTEGER);
            stmt.setObject(2, this.response.getBytes(), 12345);
            byte[] patternArray;
            // The pattern is encoded to match the LOB: UTF-16BE for charset 2000, the connection's
            // converter otherwise. Only its first 4096 bytes are sent, so a longer pattern is
            // matched by that prefix alone.
            if (response.getCharsetId() == 2000)
                patternArray = str.getBytes("UTF-16BE");
            else
                patternArray = this.connection.converter.encodeString(str);
            if (patternArray.length > 4 * 1024)
            {
                byte[] tmpPattern = new byte[4 * 1024];
                System.arraycopy(patternArray, 0, tmpPattern, 0, 4 * 1024);
                patternArray = tmpPattern;
            }
            stmt.setObject(3, patternArray, 998);
            // The start position is narrowed to int, and the last argument asks for the first
            // occurrence.
            stmt.setInt(4, (int)pos);
            stmt.setInt(5, 1);
            stmt.execute();
            matchPos = stmt.getLong(1);
            stmt.close();
        }
        catch(Exception ex)
        {
            throw connection.session.exceptionFactory.wrap(ex);
        }
        // The call returns 0 when there is no match, which is reported as -1.
        return matchPos == 0 ? -1 : matchPos;
	}

    // **********************************************************************************************
    /**
    * getLength
    * Return the length of the LOB in characters.
    * @return Length of LOB.
    */
    // **********************************************************************************************
    @Override
    public long getLength()
    throws SQLException
    {
        // A non-zero count of inline chars is returned as the length first. Next comes the known
        // length, and only then a length request with code 1, whose answer is kept for later
        // calls.
        if (charCount == -1) {
            decodeResponse();
        }
        if (charCount > 0)
            return charCount;
        if (lengthKnown)
            return this.totalLength;

        macromedia.jdbc.oracle.net8.ResponseReader channel = connection.channel;
        macromedia.jdbc.oracle.net8.LobRequest newGetLength = connection.getLobRequest();
        newGetLength.init(1,
            connection, response.getBytes(),
                response.getLocatorLength());

        channel.write(newGetLength);
        channel.flush();
        channel.startReceive();

        macromedia.jdbc.oracle.net8.Net8Response responseTmp = connection.getResponse();
        connection.readResponse(newGetLength, responseTmp);
        if (responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }

        this.totalLength = newGetLength.length;
        this.lengthKnown = true;
        return this.totalLength;
    }


    // **********************************************************************************************
    /**
    * free
    */
    // **********************************************************************************************
    @Override
    public void free()
    throws SQLException
    {
		// Only an open LOB with a temporary handle is freed, under the base connection's lock;
		// calling free again does nothing.
		if (isOpen)
		{
           // Free the temporary LOB
            if (null != response.temporaryHandle)
            {
                synchronized(connection.baseConnection)
                {
                    connection.freeTemporaryLob(response.temporaryHandle);
                }
            }
			isOpen = false;
		}
    }


    // **********************************************************************************************
    /**
    * readChars
    * @param b Read to char array.
    * @param dstPos b[dstPos] will be the first element written to.
    * @param srcPos Read from LOB starting at this character position.
    * @param len Number of characters to read.
    * @return Number of valid chars in b.
    * @exception SQLException
    */
    // **********************************************************************************************
    @Override
    public int readChars(char b[], int dstPos, long srcPos, int len)
    throws SQLException
    {
        int charRead = 0;

        if (charCount == -1) {
            decodeResponse();
        }
        // The inline path copies the chars there are from srcPos, up to len, without consulting
        // the server.
        if (charCount > 0) {
            // Example: charCount 10, srcPos 8 and len 5 give min(5, 3) = 3 chars, taken from
            // charBuffer[7..9]. A srcPos past the end gives 0.
            len = (int)Math.max(0, Math.min(len, charCount - srcPos + 1));
            if (len > 0)
                System.arraycopy(charBuffer, ((int)srcPos) - 1,
                    b, dstPos, len);
            return len;
        }

        if (cachedCharCount == -1) {
            decodeCache();
        }

        // Prefetched chars serve the part they cover. Example: with 100 cached chars, srcPos 90
        // and len 20, 11 chars are copied; srcPos then becomes 101, len 9, and dstPos moves on by
        // 11 for the server read.
        if  (  (cachedCharCount > 0) && (srcPos <= cachedCharCount) ) {

            if (len <= (cachedCharCount - srcPos + 1)) {
                System.arraycopy(cachedCharBuffer, ((int)srcPos) - 1, b, dstPos, len);
                return len;
            }
            else {
                charRead = (int)(cachedCharCount - srcPos + 1);
                System.arraycopy(cachedCharBuffer, ((int)srcPos) - 1, b, dstPos, charRead);
                srcPos = srcPos + charRead;
                dstPos += charRead;
                len -= charRead;
            }
        }

        macromedia.jdbc.oracle.net8.ResponseReader channel = connection.channel;
        macromedia.jdbc.oracle.net8.LobRequest newRead = connection.getLobRequest();
        // Server read with code 2 for len chars from srcPos; the reqCode returned by the first
        // reply tells whether data follows.
        newRead.init(2,
            connection, response.getBytes(),
                response.getLocatorLength());

        newRead.useLocator = true;
        newRead.length = len;
        newRead.offset = srcPos;

        channel.write(newRead);
        channel.flush();
        channel.startReceive();

        macromedia.jdbc.oracle.net8.Net8Response responseTmp = connection.getResponse();
        int reqCode = connection.readResponse(newRead, responseTmp);
        if(responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }

        byte chars[] = connection.readBuffer;
        // The connection's read buffer is grown to len times the maximum bytes per char, rounded
        // up to a multiple of 1024. For example, 300 chars at 3 bytes need 900 bytes, which gives
        // 1024.
        if (chars.length < (len * response.getMaxBytesPerChar())) {
            //round up to even 1K size
            chars = new byte[ ( (len * response.getMaxBytesPerChar()) + 1023) & 0xfffffc00];
            connection.readBuffer = chars;
        }
        int charOffset = 0;

        // With reqCode 14 the data follows in the stream. If the current packet is used up,
        // packets are read one by one: for each, the chunk length is read, the rest of its input
        // is skipped and chunkLen bytes are appended, until a packet of type 3 ends the data.
        // Otherwise up to len bytes are read from the current packet.
        if (reqCode == 14) {
            try {
                if (channel.input.remaining == 0)
                {
                    // read chunks until one of packet type 3 arrives
                    boolean isDone = false;
                    while ( ! isDone) {
                        channel.input.nextPacket();
                        isDone = (channel.input.packetType() == 3);

                        int chunkLen = channel.input.readChunkLength();
                        channel.input.skip( channel.input.remaining );
                        channel.input.readBytes(chars, charOffset, chunkLen);
                        charOffset += chunkLen;
                    }

                    channel.input.remaining = 0;
                }
                else
                {
                    charOffset = channel.input.readInto(chars, 0, len);
                }
            }
            catch ( macromedia.oracleutil.NetException ex )
            {
                 throw super.exceptionFactory.wrap(ex);
            }
        }

        //-- get the data
        connection.readResponse(newRead, responseTmp);
        // A second reply follows the data and is checked for errors as well.
        if (responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }
        // The result counts the chars copied from the cache plus those decoded from the server's
        // bytes.
        charOffset = charRead + decodeBytes(b, dstPos, chars, 0, charOffset);

        return charOffset;
    }


    // **********************************************************************************************
    /**
    * truncate
    * @param len Truncate the LOB to this number of characters.
    * @exception SQLException
    */
    // **********************************************************************************************
    @Override
    public void truncate(long len)
        throws SQLException
    {
        macromedia.jdbc.oracle.net8.ResponseReader channel = connection.channel;
        macromedia.jdbc.oracle.net8.LobRequest newWriteLength = connection.getLobRequest();
        // Truncate request with code 32, carrying the new length in chars.
        newWriteLength.init(32,
            connection, response.getBytes(),
                response.getLocatorLength());

        newWriteLength.useLocator = true;
        newWriteLength.length = len;
        channel.write(newWriteLength);
        channel.flush();
        channel.startReceive();

        macromedia.jdbc.oracle.net8.Net8Response responseTmp = connection.getResponse();
        connection.readResponse(newWriteLength, responseTmp);
        if (responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }
        // The locator from the reply replaces the current one, and every cached form of the old
        // content is marked stale, the LobState included, so later reads and getLength do not
        // return data from before the truncate.
        response.setLocator(newWriteLength.locator);
        this.lengthKnown = false;
        this.charCount = -1;
        this.byteCount = -1;
        this.cachedCharCount = -1;
        if (this.lobState != null) {
            this.lobState.length = -1;
            this.lobState.byteCount = -1;
        }

    }


    // **********************************************************************************************
    /**
    * writeCharsRaw
    * Like writeChars but accepts and uses an additional raw parameter if provided
    * @param srcPos Write to LOB starting at this position.
    * @param b Character array to write.
    * @param bOffset b[bOffset] will be the first character written out.
    * @param len Number of character to write out.
    * @param bytesTmp Already encoded bytes to send instead of converting b, or null.
    */
    // **********************************************************************************************
    public int writeCharsRaw(long srcPos, char b[], int bOffset, int len, byte[] bytesTmp)
    throws SQLException
    {

        byte byteBuffer[] = null;
        // The encoding mirrors decodeBytes by width type. bytesTmp is used only for width type 4
        // with a charset other than 2000.
        switch (response.getWidthType())
        {
            // ************************************************************************************
            case 1:
            // ************************************************************************************
                byteBuffer = CharConversion.charsToBytesLE(b, bOffset, len);
                break;

            // ************************************************************************************
            case 2:
            // ************************************************************************************
                byteBuffer = CharConversion.charsToBytesBE(b, bOffset, len);
                break;

            // ************************************************************************************
            case 3:
            // ************************************************************************************
                byteBuffer = new byte[len * 3];
                // Width type 3 writes each char as tag 2 followed by two big-endian bytes, three
                // bytes per char, so 'A' becomes 02 00 41.
                int byteOffset = 0;
                for(int i=0; i<len; i++)
                {
                    byteBuffer[byteOffset++] = 0x02;
                    byteBuffer[byteOffset++] = (byte)( (b[bOffset] >> 8) & 0xFF);
                    byteBuffer[byteOffset++] = (byte)( (b[bOffset] >> 0) & 0xFF);
                    bOffset++;
                }
                break;

            // ************************************************************************************
            case 4:
            // ************************************************************************************
                if (response.getCharsetId() == 2000)
                {
                    byteBuffer = CharConversion.charsToBytesBE(b, bOffset, len);
                }
                else if (bytesTmp == null)
                {
                    // Encoded with the session charset's converter; conversion failures are
                    // wrapped as SQL exceptions.
                    CharsetConverter cvt = connection.session.getCharsetInfo().getConverter();

                    try
                    {
                        byteBuffer = cvt.encode(b, bOffset, len);
                    }
                    catch(macromedia.oracleutil.NetException ex)
                    {
                        throw connection.session.exceptionFactory.wrap(ex);
                    }
                }
                else
                {
                    byteBuffer = bytesTmp;
                }
                break;
        }

        macromedia.jdbc.oracle.net8.ResponseReader channel = connection.channel;
        macromedia.jdbc.oracle.net8.LobRequest newWrite = connection.getLobRequest();
        // Write request with code 64, sent ahead of the data: length counts chars, and offset is
        // the 1-based start position.
        newWrite.init(64,
            connection, response.getBytes(),
                response.getLocatorLength());

        newWrite.useLocator = true;
        newWrite.length = len;
        newWrite.offset = srcPos;

        channel.write(newWrite);
        if(paramBuffer == null)
        {
            paramBuffer = new OracleParamBuffer();
        }
        else
        {
            paramBuffer.clear();
        }

        // Direct path, taken when both the connection and the locator allow it: a packet of type
        // 14 is begun and flushed, then the bytes go straight to the output stream in blocks of at
        // most 8060, each behind a 72-byte header built once per connection.
        if((connection.directLobWrite) && (response.supportsDirectWrite()))
        {

        try
        {
        channel.output.beginPacket((byte)14);
        channel.flush();
        final int blockSize = 8060;

        // make up an oracle-like packet for the data
        if(connection.lobPacketHeader == null)
        {
            connection.lobPacketHeader = new byte[9 + 63];
            connection.lobPacketHeader[connection.session.lengthOffset] = 72;
            connection.lobPacketHeader[4] = 15;
        }

            for(int i=0; i<byteBuffer.length; )
            {
                int blockLength = 0;
                if(byteBuffer.length-i > blockSize)
                {
                    blockLength = blockSize;
                    // Byte 11 of the header is 2 for a block with more to follow and 3 for the
                    // final one, and the block length is written big-endian into bytes 14–15 and
                    // again into bytes 20–21. Example: 20000 bytes go out as blocks of 8060, 8060
                    // and 3880, flagged 2, 2 and 3.
                    connection.lobPacketHeader[11] = 2;
                }
                else
                {
                    blockLength = byteBuffer.length-i;
                    connection.lobPacketHeader[11] = 3;
                }

                connection.lobPacketHeader[14] =
                connection.lobPacketHeader[20] = (byte)(blockLength >> 8);
                connection.lobPacketHeader[15] =
                connection.lobPacketHeader[21] = (byte)blockLength;

                // -- and send the data
                    channel.output.stream.write(connection.lobPacketHeader, 0, connection.lobPacketHeader.length);
                    channel.output.stream.write(byteBuffer, i, blockLength);
                    i = i+blockLength;
            }
        }
        catch(Exception ex)
        {
            throw connection.session.exceptionFactory.wrap(ex);
        }
        }
        else
        {
            // Otherwise the bytes travel as one bind parameter in a cursor request with code 14.
            BindParam parameters = paramBuffer.nextParam();
            parameters.init(23,
                0, 0, 0, 0, 0, null,
                connection.session.bindCharset);
            parameters.data = byteBuffer;
            parameters.dataLength = byteBuffer.length;
            parameters.flags = 32;

            macromedia.jdbc.oracle.net8.CursorRequest cursor = connection.getCursorRequest(14);
            cursor.setParams(paramBuffer);

            channel.write(cursor);
            channel.flush();
        }
        // Both paths then read the single reply to the write request.
        channel.startReceive();

        macromedia.jdbc.oracle.net8.Net8Response responseTmp = connection.getResponse();
        connection.readResponse(newWrite, responseTmp);
        if (responseTmp.errorCode != 0)
        {
            String args[] = { responseTmp.errorMessage };
            throw connection.session.exceptionFactory.createServerError(6001, args, responseTmp.getSqlState(), responseTmp.errorCode);
        }
        // Like truncate, the new locator is kept and the known length, the chars the old locator
        // brought and the prefetched bytes are dropped here and in the LobState.
        this.response.setLocator(newWrite.locator);
        this.lengthKnown = false;
        this.charCount = -1;
        this.byteCount = -1;
        this.cachedCharCount = -1;
        if (this.lobState != null) {
            this.lobState.length = -1;
            this.lobState.byteCount = -1;
        }

        // Returns the request's length field as it stands after the reply has been read.
        return (int)newWrite.length;
    }

    // **********************************************************************************************
    /**
    * writeChars
    * @param srcPos Write to LOB starting at this position.
    * @param b Character array to write.
    * @param bOffset b[bOffset] will be the first character written out.
    * @param len Number of character to write out.
    */
    // **********************************************************************************************
    @Override
    public int writeChars(long srcPos, char b[], int bOffset, int len)
    throws SQLException
    {
        // A plain write: the chars are encoded here, and no pre-encoded bytes are passed.
        return writeCharsRaw(srcPos, b, bOffset, len, null);
    }

} // end of class RowRecordLobImpl
