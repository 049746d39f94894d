/*
 * Collects an outgoing request in a growable byte array and sends it to the connection's socket in
 * a single write from flush. Two positions drive it: writePosition, where the next byte goes, and
 * validLength, the end of what flush sends; appending methods advance both and grow the array
 * through ensureCapacity. Length fields are written in two steps: beginPacket and
 * reserveAndWriteShort leave room and return its index, and writeBlockLength,
 * finishCompressedPacket or finishSegment later go back and patch it. For long data, those methods
 * also shift later bytes to insert continuation headers or a 4-byte extended length.
 */
package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.db2util.UtilCharConverter;
import macromedia.db2util.UtilDebug;
import macromedia.db2util.UtilException;
import macromedia.db2util.UtilTempBuffer;

public  class DrdaOutputBuffer
{

    private static String footprint = "$Revision: #3 $";
	public Socket socket;
	public OutputStream outputStream;
	public byte[] buffer;
	/**
	 * Index of the next byte to write; the patching methods move it back temporarily and then
	 * restore it.
	 */
	public int writePosition;
	/**
	 * End of the data in buffer. flush sends bytes 0 to validLength and then sets both positions
	 * to 0.
	 */
	public int validLength;
	// growth increment, doubled each time the buffer grows
	private int bufferSize;
	public DrdaConnection connection;

	protected UtilCharConverter converter;		// converter for strings
	protected byte[] scratchBuffer;
	/**
	 * One-element out-parameter through which converter.toBytes reports how many bytes of the
	 * returned array to use.
	 */
	private int[] byteCountHolder;
	private UtilTempBuffer tempBuffer;

	static char[] zeroDigits = {
		'0', '0', '0', '0', 
        '0', '0', '0', '0', 
        '0', '0', '0', '0' };

    static  String timestampLiteral = "x011-04-01-10:20:30.000000000000";
	
	
	/**
	 * Starts with a 4096-byte array, a growth increment of 4096 and a 16384-byte scratch array.
	 */
	public DrdaOutputBuffer(DrdaConnection conn, UtilCharConverter converter)
	{
		this.connection = conn;
		this.converter = converter;
		this.socket = connection.getSocket();

		scratchBuffer = new byte[ 0x4000 ];
		byteCountHolder = new int[ 1 ];
		writePosition = 0;
		validLength = 0;
		this.bufferSize = 4096;
		buffer = new byte[ bufferSize ];
		
		try {
			outputStream = socket.getOutputStream();
		} catch (Exception e) {	
		}
	}


	public void setSocket(Socket socket)
	{
		this.socket = socket;

		try {
			outputStream = this.socket.getOutputStream();
		}
		catch( Exception ioe ) {
		}
	}


	public void resetPosition() throws UtilException
	{
		writePosition = 0;
		validLength = 0;
	}


	/**
	 * Unlike resetPosition, this also resets tempBuffer when one is set.
	 */
	public void clear() throws UtilException
	{
		writePosition = 0;
		validLength = 0;
		if (tempBuffer != null)
		{
			tempBuffer.reset(true);
		}
	}
	

	public void setConverter(UtilCharConverter converter)
	{
		this.converter = converter;
	}


	/**
	 * Writes a 6-byte header whose first 2 bytes are a zero placeholder for the length. The
	 * returned start index must later be passed to writeBlockLength or finishCompressedPacket.
	 */
	public final int beginPacket(short dssType, short chainFlags, int correlationId) throws UtilException
	{
		int index = writePosition;
		if (connection.traceEnabled) {
			UtilDebug.markPosition(connection.getSocket(), index, "Start of Packet", true);
		}
		writePadding((byte)  0, 2);
		writeByte( 0xD0 );
		writeByte( dssType | chainFlags);
		writeShort(correlationId);
		return index;
	}


	/**
	 * Writes a header at an earlier index and restores writePosition afterwards. validLength is
	 * left unchanged when the 6 bytes lie within the existing data.
	 */
	public final void beginPacketAt(int index, short dssType, short chainFlags, int correlationId) throws UtilException
	{
		int current = writePosition;
		writePosition = index;
		if (connection.traceEnabled) {
			UtilDebug.markPosition(connection.getSocket(), current, "Start of Packet", true);
		}
		writePadding((byte)  0, 2);
		writeByteUnchecked(0xD0);
		writeByteUnchecked( dssType | chainFlags );
		writeShortNoCheck(correlationId);
		writePosition = current;	// restore the write position
	}


	/**
	 * Patches the 2-byte length at lengthIndex, header included. A block over 32767 bytes gets
	 * 65535 there, and a 2-byte continuation header is inserted every 32767 bytes. Each
	 * continuation header holds the remaining length counted from itself, or 65535 when more than
	 * 32765 remain. Example: 40000 bytes from index 0 gives 65535 at 0, a header inserted at 32767
	 * holding 40002 - 32767 = 7235, and writePosition 40002.
	 */
	public final void writeBlockLength(int lengthIndex) throws UtilException
	{
		int index = writePosition;
		writePosition = lengthIndex;
		int blkLength = index - lengthIndex;

		if ( blkLength > 32767 ) {
			blkLength = index - lengthIndex;
			writeShortNoCheck(65535);

			lengthIndex += 32767;

			// split into chained blocks, each with its own 2-byte length
			while ( lengthIndex < index ) {
				insertPadding(lengthIndex, 2);
				index += 2;

				writePosition = lengthIndex;
				blkLength = index - lengthIndex;
				if ( blkLength > 32765 ) {
					blkLength = 65535;
				}

				writeShortNoCheck(blkLength);
				lengthIndex += 32767;
			}

		} else {
			writeShortNoCheck(blkLength);
		}

		writePosition = index;
	}



	/**
	 * Compresses the data already written into the buffer between
	 * index + 6 and writePosition, writes the compressed data back
	 * in place and then writes the block length at "index".
	 **/
	public final void finishCompressedPacket(int index) throws UtilException, SQLException
	{
		int saveWritePosition = writePosition;	// last datum //
		writePosition = index;

		int pos = index + 6;  // options + flag + blk len
		int len = saveWritePosition - (index + 6);
		
		// ensureCapacity is measured from writePosition, which was moved back to index, so the
		// 6-byte header is added to the room the compressed data needs.
		ensureCapacity(6 + connection.compressor.maxCompressedLength(len));
		len = connection.compressor.compress(buffer, pos, len, buffer, pos);
		len = len + 6;
		
		// validLength is cut back to the end of the compressed data, dropping the uncompressed
		// tail past it.
		int endPos = index + len;
		validLength = endPos;
		
		// A long compressed packet is split with the same continuation headers as
		// writeBlockLength.
		if ( len > 32767 ) {
			len = endPos - index;
			writeShortNoCheck(65535);

			pos = index + 32767;

			while ( pos < endPos ) {
				insertPadding(pos, 2);
				endPos += 2;

				writePosition = pos;
				len = endPos - pos;
				if ( len > 32765 ) {
					len = 65535;
				}

				writeShortNoCheck(len);
				pos += 32767;
			}

		} else {
			writeShortNoCheck(len);
			
		}

		writePosition = endPos;
		if (writePosition > validLength) {
			validLength = writePosition;
		}
	}


	/**
	 * Leaves 2 bytes for a length, writes the code point and returns the length's index for
	 * finishSegment. When the array has room, the 2 bytes are skipped rather than zeroed, so they
	 * hold old content until they are patched.
	 */
	public final int reserveAndWriteShort(short entry) throws UtilException
	{
		int index = writePosition;
		if (validLength + 2 > buffer.length) {
			writePadding((byte)  0, 2);
		} else {
			writePosition += 2;
			if (writePosition > validLength) {
				validLength = writePosition;
			}
		}
		writeShort(entry);
		return index;
	}


	/**
	 * The segment length counts its own 2 bytes and the code point. Above 32767, it writes the
	 * flag value 32776, inserts 4 bytes after the code point and stores segmentLen - 4 there.
	 * Example: 40000 is stored as 39996, and writePosition ends 40004 past the start. Because this
	 * shifts later bytes, nested segments must be finished innermost first and before the
	 * enclosing block length.
	 */
	public final void finishSegment(int segmentLenIndex) throws UtilException
	{
		int index = writePosition;
		writePosition = segmentLenIndex;
		int segmentLen = index - segmentLenIndex;

        if ( segmentLen > 32767 ) {
            // extended length: flag value, then a 4-byte length after the code point
            writeShortNoCheck(32776);

            writePosition += 2;
			insertPadding( writePosition, 4 );			
            writeIntNoCheck( segmentLen - 4 );
            index += 4;
        } else {
			writeShortNoCheck(index - segmentLenIndex);
		}

		writePosition = index;
	}
	

	/**
	 * Writes the raw names, each padded to 18 bytes with 0x40. Unlike writeSection, it neither
	 * resolves the section nor acquires a section number.
	 */
	public final void writeSectionName(DrdaQueryOptions section) throws UtilException
	{
		int index = reserveAndWriteShort((short)0x2113);
		writePaddedString(section.databaseName, connection.nameConverter, 18, (byte)  0x40);
		writePaddedString(section.collectionId, connection.nameConverter, 18, (byte)  0x40);
		writePaddedString(section.packageId, connection.nameConverter, 18, (byte)  0x40);
		writeString(section.consistencyToken);
		writeShort(section.sectionNumber);
		finishSegment(index);
	}


	/**
	 * Resolves the section if needed. When sectionNumber is 0, it acquires a number and stores it
	 * in the section, so later writes reuse it.
	 */
	public final void writeSection(DrdaQueryOptions section, boolean useHold, boolean forScroll) throws UtilException, SQLException
	{
		int index = reserveAndWriteShort((short)0x2113);
		if (!section.resolved) {
			section.resolve(connection, this);
		}
		writeString(section.encodedDatabaseName);
		writeString(section.encodedCollectionId);
		writeString(section.encodedPackageId);
		writeString(section.consistencyToken);
		
		// holdability is ignored when cursors close on commit
		useHold = useHold && !connection.cursorsCloseOnCommit;
		if (section.sectionNumber == 0) {
			try {
			    section.sectionNumber = connection.sectionManager.acquireSection(
					useHold, forScroll);
			} catch (SQLException sqx) {
				// discard the partially written segment before rethrowing
				resetPosition();
				// resetPosition sets both positions to 0, which also drops every earlier packet
				// still in the buffer.
				throw sqx;
			}
		}
		writeShort(section.sectionNumber);
		finishSegment(index);
	}

	/**
	 * Same as writeSection but without a section number, so it never acquires one.
	 */
	public final void writeSectionDefinition(DrdaQueryOptions section) throws UtilException
	{
		int index = reserveAndWriteShort((short)0x2112);
		if (!section.resolved) {
			section.resolve(connection, this);
		}
		writeString(section.encodedDatabaseName);
		writeString(section.encodedCollectionId);
		writeString(section.encodedPackageId);
		writeString(section.consistencyToken);
		finishSegment(index);
	}

	
  	/**
  	 * The checked writers grow the array when needed and add their size to validLength.
  	 * validLength stays equal to the data end only if they are called with writePosition at
  	 * validLength.
  	 */
  	public int writeByte(int src) throws UtilException
	{
		if (writePosition + 1 > buffer.length) {
			ensureCapacity(1);
		}

		buffer[ writePosition++ ] = (byte) src;
		validLength++;
		return 1;
	}

  	/**
  	 * The NoCheck and Unchecked writers skip both the capacity check and the validLength update.
  	 * They are used to overwrite bytes already in the array, such as patched lengths and headers.
  	 */
  	public int writeByteUnchecked(int src) throws UtilException
	{
		buffer[ writePosition++ ] = (byte) src;

		return 1;
	}


  	public int writeShortNoCheck(int src) throws UtilException
	{
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src);
		return 2;
	}

    
  	public int writeShort(int src) throws UtilException
	{
		if (writePosition + 2 > buffer.length) {
			ensureCapacity(2);
		}

		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src);
		validLength += 2;
		return 2;
	}
    

  	public int writeShortLittleEndian(int src) throws UtilException
	{
		if (writePosition + 2 > buffer.length) {
			ensureCapacity(2);
		}

		buffer[ writePosition++ ] = (byte) src;
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		validLength += 2;
		return 2;
	}


  	public int writeInt(int src) throws UtilException
	{
		if (writePosition + 4 > buffer.length) {
			ensureCapacity(4);
		}

		buffer[ writePosition++ ] = (byte) (src >>> 24);
		buffer[ writePosition++ ] = (byte) (src >>> 16);
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src);
		validLength += 4;
		return 4;
	}


  	public int writeIntNoCheck(int src) throws UtilException
	{
		buffer[writePosition++] = (byte) (src >>> 24);
		buffer[writePosition++] = (byte) (src >>> 16);
		buffer[writePosition++] = (byte) (src >>> 8);
		buffer[writePosition++] = (byte) (src);
		return 4;
	}


  	public int writeIntLittleEndian(int src) throws UtilException
	{
		if (writePosition + 4 > buffer.length) {
			ensureCapacity(4);
		}

		buffer[ writePosition++ ] = (byte) src;
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src >>> 16);
		buffer[ writePosition++ ] = (byte) (src >>> 24);
		validLength += 4;
		return 4;
	}


  	public int writeFloat(float src) throws UtilException
	{
		writeInt( Float.floatToIntBits( src ) );
		return 4;
	}

  	public int writeLong(long src) throws UtilException
	{
		if (writePosition + 8 > buffer.length) {
			ensureCapacity(8);
		}

		buffer[ writePosition++ ] = (byte) (src >>> 56);
		buffer[ writePosition++ ] = (byte) (src >>> 48);
		buffer[ writePosition++ ] = (byte) (src >>> 40);
		buffer[ writePosition++ ] = (byte) (src >>> 32);
		buffer[ writePosition++ ] = (byte) (src >>> 24);
		buffer[ writePosition++ ] = (byte) (src >>> 16);
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src);
		validLength += 8;
		return 8;
	}


  	public int writeLongLittleEndian(long src) throws UtilException
	{
		if (writePosition + 8 > buffer.length) {
			ensureCapacity(8);
		}

		buffer[ writePosition++ ] = (byte) (src);
		buffer[ writePosition++ ] = (byte) (src >>> 8);
		buffer[ writePosition++ ] = (byte) (src >>> 16);
		buffer[ writePosition++ ] = (byte) (src >>> 24);
		buffer[ writePosition++ ] = (byte) (src >>> 32);
		buffer[ writePosition++ ] = (byte) (src >>> 40);
		buffer[ writePosition++ ] = (byte) (src >>> 48);
		buffer[ writePosition++ ] = (byte) (src >>> 56);
		validLength += 8;
		return 8;
	}


  	public int writeDouble(double src) throws UtilException
	{
		writeLong( Double.doubleToLongBits( src ) );
		return 8;
	}


  	/**
  	 * Appends only the byte count reported through byteCountHolder, with no length prefix. A null
  	 * src writes nothing and returns 0.
  	 */
  	public int writeString(String src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		byte[] srcBytes = converter.toBytes(src, byteCountHolder);
		int byteCount = byteCountHolder[ 0 ];
		appendBytes(srcBytes, 0, byteCount);
		
		return byteCount;
	}


  	public int writeSecureString(String src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		byte[] srcBytes = converter.toBytes(src, byteCountHolder);

		if (connection.traceEnabled) {
			// trace only position and length, not the sensitive bytes
			UtilDebug.markOmitted(connection.getSocket(), writePosition, srcBytes.length, "(Sensitive Info Omitted Here)");
		}

		int byteCount = byteCountHolder[ 0 ];
		appendBytes(srcBytes, 0, byteCount);
		return byteCount;
	}


  	/**
  	 * Unlike writeString, this takes the whole converted array as the byte count.
  	 */
  	public int writeChars(char[] src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		byte[] srcBytes = converter.charsToBytes(src, 0, src.length);

		if (connection.traceEnabled) {
			// trace only position and length, not the sensitive bytes
			UtilDebug.markOmitted(connection.getSocket(), writePosition, srcBytes.length, "(Sensitive Info Omitted Here)");
		}

		int byteCount = srcBytes.length;
		appendBytes(srcBytes, 0, byteCount);
		return byteCount;
	}


  	/**
  	 * The 2-byte prefix counts encoded bytes, not characters. The return value includes the 2
  	 * prefix bytes.
  	 */
  	public int writeStringWithShortLength(String src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		byte[] srcBytes = converter.toBytes(src, byteCountHolder);
		int byteCount = byteCountHolder[ 0 ];
		writeShort(byteCount);
		appendBytes(srcBytes, 0, byteCount);

		return byteCount + 2;
	}


  	public int writeStringWithIntLength(String src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		byte[] srcBytes = converter.toBytes(src, byteCountHolder);
		int byteCount = byteCountHolder[ 0 ];
		writeInt(byteCount);
		appendBytes(srcBytes, 0, byteCount);

		return byteCount + 4;
	}



  	public int writeBytes(byte[] src) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		appendBytes(src, 0, src.length);
		return src.length;
	}


  	public int writeBytesRange(byte[] src, int offset, int byteCount) throws UtilException
	{
		if (src == null || byteCount <= 0) {
			return 0;
		}

		appendBytes(src, offset, byteCount);
		return byteCount;
	}


  	/**
  	 * Appends in chunks of at most 16384 bytes. Example: 40000 goes out as 16384, 16384 and 7232.
  	 * A length of zero or less writes nothing.
  	 */
  	public int writePadding(byte charToPad, int paddedLength) throws UtilException
	{
		int byteCount = paddedLength > scratchBuffer.length ? scratchBuffer.length : paddedLength;

		for (int j = 0; j < byteCount; j++) {
			scratchBuffer[j] = charToPad;
		}

		int left = paddedLength;
		while (left > 0) {
			byteCount = left < scratchBuffer.length ? left : scratchBuffer.length;
			appendBytes(scratchBuffer, 0, byteCount);			
			left -= byteCount;
		}

		return paddedLength;
	}

  	/**
  	 * Reserves length times maxBytesPerChar bytes, then encodes straight into buffer. The
  	 * converter parameter hides the field, so the current converter is neither used nor changed.
  	 */
  	public int writeStringWithConverter(String src, UtilCharConverter converter) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		// reserve room for the maximum bytes per char
		ensureCapacity( src.length() * converter.maxBytesPerChar());

		// direct write to buffer
		int writeLen = converter.encodeInto(src, buffer, writePosition);
		// adjust writePosition and validLength 
		writePosition += writeLen;
		if (writePosition	> validLength) {
			validLength = writePosition;
		}

		return writeLen;
	}


  	public int writeCharsWithConverter(char[] src, int startAt, int charCount, UtilCharConverter converter) throws UtilException
	{
		if (src == null || charCount == 0) {
			return 0;
		}

		// reserve room for the maximum bytes per char
		ensureCapacity( charCount * converter.maxBytesPerChar());

		// direct write to buffer
		int writeLen = converter.encodeCharsInto(src, startAt, charCount, buffer, writePosition);
		// adjust writePosition and validLength 
		writePosition += writeLen;
		if (writePosition	> validLength) {
			validLength = writePosition;
		}

		return writeLen;
	}


	/**
	 * Makes charConversion the current converter for one call and then restores the previous one.
	 * writeIntLengthStringAs does the same with a 4-byte length prefix.
	 */
	public int writeShortLengthStringAs(String src, UtilCharConverter charConversion) throws UtilException
	{
		if (src == null) {
			return 0;
		}

        UtilCharConverter savedConv = getConverter();
		setConverter(charConversion);
		int bytesWritten = writeStringWithShortLength(src);
        setConverter(savedConv);
		return bytesWritten;
	}


	public int writeIntLengthStringAs(String src, UtilCharConverter charConversion) throws UtilException
	{
		if (src == null) {
			return 0;
		}

		UtilCharConverter savedConv = getConverter();
		setConverter(charConversion);
		int bytesWritten = writeStringWithIntLength(src);
		setConverter(savedConv);
		return bytesWritten;
	}

	/**
	 * Always writes exactly paddedLength bytes: null writes only padding, shorter text is padded,
	 * and longer text is cut at paddedLength bytes. Example: a 7-byte name with length 18 writes 7
	 * bytes of text and 11 pad bytes.
	 */
	public void writePaddedString(String src, UtilCharConverter charConversion, int paddedLength, byte charToPad) throws UtilException
	{
		UtilCharConverter savedConv = getConverter();
		setConverter(charConversion);
        if (src == null) {
            writePadding(charToPad, paddedLength);
        } else {
			byte[] srcBytes = converter.toBytes(src, byteCountHolder);
			int byteCount = byteCountHolder[ 0 ];
			// byte-count smaller than padLen
			if ( byteCount < paddedLength) {
				appendBytes(srcBytes, 0, byteCount);
				writePadding(charToPad, paddedLength - byteCount);
			}
			// byte-count equal to padLen
			else if ( byteCount == paddedLength) {
				appendBytes(srcBytes, 0, byteCount);
			}
			// byte-count larger than padLen
			else {	// append up to padLen
				appendBytes(srcBytes, 0, paddedLength);
			}
        }
		setConverter(savedConv);
	}

  	// fills the given array only; writePosition is NOT incremented!
	public void fillPaddedBytes(String src, byte[] way, UtilCharConverter charConversion, byte charToPad) throws UtilException
	{
		if (src == null) {
			for (int j = 0; j < way.length; j++) {
				way[j] = charToPad;
			}
		} else {
			byte[] srcBytes =	charConversion.toBytes(src, byteCountHolder);
			int byteCount = byteCountHolder[0];

			// byte-count smaller than way.length
			if ( byteCount < way.length) {
				// fill with data
				System.arraycopy(srcBytes, 0, way, 0, byteCount);
				// now fill the rest with padchar
				int j = byteCount;
				while  (	j < way.length) {
					way[j++] = charToPad;
				}
			}	
			// byte-count equal to way.length
			else if ( byteCount == way.length) {
				System.arraycopy(srcBytes, 0, way, 0, byteCount);
			} else {
				// byte-count larger than way.length
				System.arraycopy(srcBytes, 0, way, 0, way.length);
			}
		}
	}

	public  UtilCharConverter getConverter()
	{
		return converter;
	}

	/**
	 * Opens padLen zero bytes at insertPadPos by moving bytes up to validLength upward, last byte
	 * first, so that none is overwritten before it moves; writePosition is untouched.
	 * ensureCapacity measures from writePosition, so asking for validLength - writePosition +
	 * padLen gives room for validLength + padLen.
	 */
	private final void insertPadding(int insertPadPos, int padLen)
	{
		int maxValidPos = validLength;
		
		if (validLength + padLen > buffer.length) {
			ensureCapacity(maxValidPos - writePosition + padLen);
		}

		// shift the data up to make room
		for (int t = maxValidPos - 1; t >= insertPadPos; --t) {
			buffer[t + padLen] = buffer[t];
		}

		for (int t = 0; t < padLen; ++t) {
			buffer[insertPadPos + t] = 0;
		}

		validLength = maxValidPos + padLen;
	}

	// grow buffer if it needs it.  After it returns buffer.length >= writePosition+neededSize
	public void ensureCapacity(int needed)
	{
		int cap = buffer == null ? 0 :buffer.length;
		
		if (writePosition + needed <= cap)
		{
			//still enough space in buffer 
			return;
		}

		// The new size is the old capacity plus needed rounded up to a multiple of the increment,
		// and the increment then doubles. Example: capacity 4096, needed 10 and increment 4096
		// give 8192, with a next increment of 8192. Only the first validLength bytes are copied.
		byte[] newBuffer = new byte[cap + (needed / bufferSize) * bufferSize + (needed % bufferSize == 0 ? 0 : bufferSize)];
		
		// double the growth increment
		bufferSize <<= 1;		
		if (buffer != null && validLength != 0)
		{
			System.arraycopy(buffer, 0, newBuffer, 0, validLength);
		}
		buffer = newBuffer;
	}

	// append bytes to buffer
	public void appendBytes(byte[] srcBytes, int offset, int length)
	{
		if (length <= 0)
		{
			return;
		}

		if (writePosition + length > buffer.length)
		{
			ensureCapacity(length);
		}

		System.arraycopy(srcBytes, offset, buffer, writePosition, length);
		writePosition += length;
		
		if (writePosition > validLength)
		{
			validLength = writePosition;
		}
	}
	
	/***
	 * Flush the buffer to the socket
	 **/
	public void flush() throws UtilException, SQLException
	{
		try
		{
			if( connection.baseConnection.flushCheckRequired ) {
				connection.baseConnection.checkBeforeFlush();
			}
			
			outputStream.write( buffer, 0, validLength );
		} catch ( InterruptedIOException interrupt ) {
			throw new SQLException("SOCKETTIMEOUT");
		} catch ( IOException ioe ) {
			throw new UtilException(1018, ioe.getMessage());
		}
		// Reached only after a successful write; after an exception the request stays in the
		// buffer.
		writePosition = 0;
		validLength = 0;
	}
}
