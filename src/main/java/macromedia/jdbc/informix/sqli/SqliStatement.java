/*
 * Runs the client side of a statement over a token-based server protocol: it writes request
 * packets, reads reply tokens until a terminating one, and decodes the fetched rows into column
 * values. A request opens with context.session.beginRequest(), continues with writePacket calls
 * and flush(), and ends with readReplies(). processReplyToken dispatches each reply token: it
 * records cursor ids and column descriptions, appends row bytes to rowBuffer and notes server
 * errors. nextRow refills that buffer from the server when it runs dry, then parseRow or skipRow
 * consumes the rows in order through rowReader. The reader, the writer and any InformixCursorState
 * passed in are shared with the SqliContext and the connection.
 */
package macromedia.jdbc.informix.sqli;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import macromedia.informixutil.ByteSource;
import macromedia.informixutil.DataReader;
import macromedia.informixutil.DataWriter;
import macromedia.informixutil.DebugAssert;
import macromedia.informixutil.UtilException;
import macromedia.jdbc.informix.InformixBlob;
import macromedia.jdbc.informix.InformixColumn;
import macromedia.jdbc.informix.InformixColumnList;
import macromedia.jdbc.informix.InformixCursorState;
import macromedia.jdbc.informix.InformixImplConnection;
import macromedia.jdbc.informix.InformixLocalMessages;
import macromedia.jdbc.informixbase.BaseColumnList;
import macromedia.jdbc.informixbase.BaseTimestamp;

/**
 * Holds one statement's cursor, its fetch buffer and its column metadata; one instance serves
 * execute, prepare, fetch and close.
 */
public class SqliStatement extends SqliStatementBase
{

    // class variables
    
    private static String footprint =
	"$Revision: #3 $";

    // instance variables
    protected SqliContext context;

    /**
     * May be null; when present, cursor ids go to it and packet 4 reads the cursor id from it
     * instead of the cursorId field.
     */
    protected InformixCursorState cursorState = null;

    // io streams
    public DataReader reader = null;
    public DataWriter writer = null;
    /**
     * Built anew over rowBuffer after each fetch that adds rows, so reading starts at byte 0 of
     * the batch.
     */
    protected DataReader rowReader;

    
    // fetch buffer 
    private int rowWidth = 0; // server computed row width
    /**
     * Holds the current batch of rows back to back; each row's length is in rowOffsets at the same
     * index.
     */
    public byte[] rowBuffer = null;
    public int bufferSize = 0; // current size of fetch buffer
    /**
     * Despite its name, each slot holds a row's byte length, not its start; the start is found by
     * reading the rows in order.
     */
    public int[] rowOffsets = null; // length of each row held in rowBuffer

    // Indices and buffers used when fetching rows from server
    public int bufferUsed; // bytes used in rowBuffer
    /**
     * Counts every row received since the last reset(), and nextRow() does not clear it; together
     * with fetchedCount it tells whether unread rows remain.
     */
    public int rowCount = 0; // number of rows in buffer
    /**
     * Also grows across batches, so fetchedCount < rowCount means unread rows are still buffered.
     */
    public int fetchedCount = 0; // number of rows parsed or skipped
    /**
     * Indexes rowOffsets within the current batch only; nextRow() sets it back to 0 before each
     * fetch.
     */
    public int fetchIndex = 0; // index of next row to fetch
    public int offsetCount = 0; // next slot in rowOffsets
    protected int defaultBufferSize = 4096; // number of bytes for row fetch buffer
    /**
     * Set by parseRow() once a row is decoded; nextRow() uses it to decide whether the current row
     * must be skipped.
     */
    public boolean fetchDone; // true if row is fetched
    

    // columns
    public BaseColumnList columns = null;
    /**
     * Number of columns with type code 45, counted in readColumnDescriptors; computeRowSize needs
     * it for the older-server row layout.
     */
    public int booleanColumnCount;

    // output parameters
    public BaseColumnList outputColumns = null;

    /**
     * -1 means no cursor is open, and close() then sends nothing.
     */
    private int cursorId = -1;
    private int cursorType = 0;

    /**
     * Scales rowWidth when reset() sizes the fetch buffer; 0 means no scaling.
     */
    protected int rowMultiplier = 0;

    /**
     * Set by readError() and checked once readReplies() has read the last token, so every reply is
     * consumed before the exception is thrown.
     */
    protected boolean errorPending = false;
    protected int errorCode = 0;
    protected String[] errorParams = null;
    protected String sqlState = null;
    // the query string
    String queryText = null;

    protected int columnCount = 0;
    protected int updateCount = 0;

    // parameters and blobs
    protected InformixBlob[] blobs;
    protected int paramCount = 0;

    /**
     * True after execute(); close() then returns without sending a cursor close.
     */
    protected boolean queryMode = false;
    /**
     * Set by reply token 15; after a fetch, nextRow() turns it into endOfData.
     */
    protected boolean moreToFetch = false;
    /**
     * Once true, nextRow() sends no further fetch requests until reset() clears it.
     */
    public boolean endOfData = false;
    /**
     * When set, nextRow() sends the column descriptors again before each fetch.
     */
    protected boolean hasLongColumns = false;

    // read reply variables
    public int nextToken;
    public boolean wasSuccessful = true;

    // scroll cursors
    protected boolean needsRelease = false;
    /**
     * cursorTotal, cursorPosition and cursorLimit come from reply token 99; releaseIfNeeded
     * compares position with limit.
     */
    protected int cursorTotal = 0;
    protected int cursorPosition = 0;
    protected int cursorLimit = 0;

    /**
     * Filled from reply tokens 101 and 103; nothing in this class reads them.
     */
    public int serverRowCount;
    public int serverStatus;
    public int outputColumnCount;
    public boolean reservedFlag;
    /**
     * Read by readCursorDescription and written back into packet 104.
     */
    public long serverSessionId;
    public int sessionFlags;
    

    /**
     * Takes the reader and writer from the context, so every request and reply of this statement
     * shares the context's streams.
     */
    public SqliStatement(SqliContext context,
		InformixCursorState cursorState)
	{
	// initialize common instance variables
	this.context = context;
	this.cursorState = cursorState;
	reader = context.getReader();
	writer = context.getWriter();

	// Sets the baseline size that reset() uses for rowBuffer.
	defaultBufferSize = context.getConnection().defaultBufferSize;
	}

    /**
     * Reads a 2-byte token and hands it to processReplyToken, repeating until that call returns
     * false; UtilException code 1001 also ends the loop without an error.
     */
    public void readReplies() throws SQLException
	{
	boolean more = true;
	try {
	    // The token is read before each dispatch, and nextToken keeps the last one read.
	    for (; more; more = processReplyToken(nextToken)) {
		nextToken = reader.readShort();
	    }
	} catch (UtilException e) {
	    // code 1001 ends the replies without an error
	    if (e.getCode() != 1001) {
		throw context.exceptions.convert(e);
	    }
	}
	// Clears the flag before throwing, so the next request does not report this error again.
	if (errorPending) {
	    errorPending = false;
	    if (errorCode == -582) {
		wasSuccessful = false;
	    }
	    // The code is passed twice, and errorParams carries the server name set by readError().
	    throw context.exceptions.generate(errorCode, errorParams, sqlState, errorCode);
	}
	}


    // realSize is the number of bytes the row will contain
    private final void growBuffer(int realSize)
	{
	// Sizes the buffer to hold what is used plus the new row: for example, 4000 bytes used and a
	// 201-byte request give a 4201-byte array, with the first 4000 bytes copied over.
	int newSize = realSize + bufferUsed;
	byte[] newBuffer = new byte[newSize];
	if (bufferUsed > 0)
	    System.arraycopy(rowBuffer, 0, newBuffer, 0, bufferUsed);
	rowBuffer = newBuffer;
	bufferSize = newSize;
	}

    /**
     * Adds 256 slots and keeps the existing lengths; processReplyToken calls it when offsetCount
     * reaches the array length.
     */
    private final void growOffsets()
	{
	int[] newOffsets = new int[rowOffsets.length + 256];
	if (offsetCount > 0)
	    System.arraycopy(rowOffsets, 0, newOffsets, 0, offsetCount);
	rowOffsets = newOffsets;
	}

    /**
     * Returns false only for tokens 12, 97 and 103, which end readReplies(); every other token,
     * known or not, keeps the loop going after reading its payload.
     */
    protected boolean processReplyToken(int token) throws SQLException
	{
	try {
	    switch (token) {
	    case 8 :
		readColumnDescriptors();
		return true;
	    case 12 :
		return false;
	    case 13 :
		readError();
		return true;
	    // Appends one row to rowBuffer: a 2-byte field that is ignored, a 4-byte length, the row
	    // bytes, and one pad byte when the length is odd.
	    case 14 :
		{
		reader.readShort(); // skip row length
		int theLength = reader.readInt(); // actual length of a row.
		// Rejects negative lengths and lengths whose sum with bufferUsed plus one would overflow
		// an int.
		if (theLength < 0 || theLength > Integer.MAX_VALUE - bufferUsed - 1)
		    throw context.exceptions.generate(InformixLocalMessages.ROW_LENGTH_EXCEEDED,
					    (String[]) null, "HY000");

		// Grows only when the row plus one byte does not fit: with bufferSize 4096 and 4000 bytes
		// used, a 95-byte row fits but a 96-byte row grows the buffer.
		if ((theLength + bufferUsed + 1) > bufferSize) 
		    growBuffer(theLength + 1);
		if (offsetCount >= rowOffsets.length)
		    growOffsets();
		// On older servers of type 11, booleanColumnCount * 4 bytes are left out of the first
		// read; with 2 such columns and a 100-byte row, 92 bytes are read here.
		int nBytesInBuffer = theLength;
		// older servers send boolean values after the row data
		if (((context.getConnection().serverType) == 11) &&
		    ((context.getConnection().serverVersion) < 50) && (booleanColumnCount > 0) ){
		    nBytesInBuffer -= booleanColumnCount * 4;
		    if (nBytesInBuffer < 0)
			throw context.exceptions.generate(InformixLocalMessages.ROW_LENGTH_EXCEEDED,
					    (String[]) null, "HY000");
		}
		// pull bytes from server
		reader.readBytes(rowBuffer, bufferUsed, nBytesInBuffer);
		
		// compute the number of bytes we actually have
		if (((context.getConnection().serverType) == 11) &&
		    ((context.getConnection().serverVersion) < 50) && (booleanColumnCount > 0) ){
		    
		    // The row's stored size is then what computeRowSize walks over, which may include
		    // boolean bytes pulled from the stream after the row.
		    nBytesInBuffer = computeRowSize(bufferUsed, nBytesInBuffer);
		}


		// The pad byte follows the full server length, not nBytesInBuffer, so the stream stays
		// aligned even when boolean bytes were removed.
		if ((theLength % 2) == 1)
		    reader.readByte();

		// The row's length must be recorded before offsetCount advances, since parseRow and
		// skipRow read it by fetchIndex.
		rowOffsets[offsetCount] = nBytesInBuffer;

		bufferUsed += nBytesInBuffer;
		rowCount++;
		offsetCount++;
		return true;
		}
	    // Marks that the server has ended the result, and keeps the rows-affected count for
	    // getUpdateCount().
	    case 15 :
		moreToFetch = true;
		reader.readShort();
		// read rows affected
		updateCount = reader.readInt();
		reader.readInt();
		reader.readInt();
		return true;
	    case 55 :
		reader.readInt();
		reader.readInt();
		return true;
	    case 73 :
		reader.readShort();
		return true;
	    case 84 :
		reader.readShort();
		return true;
	    case 94 :
		reader.readShort();
		reader.readLong();
		return true;
	    case 97 :
		return false;

	    // Keeps the scroll-cursor counters and arms releaseIfNeeded to check them after the
	    // request.
	    case 99 :
		cursorTotal = reader.readShort();
		cursorPosition = reader.readShort();
		cursorLimit = reader.readShort();
		needsRelease = true;
		return true;

	    case 101 :
		serverRowCount = reader.readInt();
		return true;

	    // The status is stored and the reply loop stops at this token.
	    case 103 :
		serverStatus = reader.readShort();
		return false;

	    case 104 :
		readCursorDescription();
		return true;

	    // Unknown tokens are ignored without reading any payload.
	    default :
		return true;
	    }
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
}

    private final int readByte(int pos)
	{
	return rowBuffer[pos];
	}

    /**
     * Assembles a big-endian int from four buffer bytes: bytes 00 00 01 02 give 258.
     */
    private final int readInt(int pos)
	{
	return (((rowBuffer[pos]   & 0xff) << 24) +
		((rowBuffer[pos+1] & 0xff) << 16) +
		((rowBuffer[pos+2] & 0xff) <<  8) +
		((rowBuffer[pos+3] & 0xff)));
	}

    // compute how many bytes of the row are in the buffer; boolean values
    // sent after the row are moved into the buffer
    private final int computeRowSize( int offset, int rowSize )
        throws SQLException
    {
       // rowLen follows the same per-type widths that parseRow consumes, and it advances past each
       // column in the row's buffered bytes.
       int rowLen = 0;
       int i;

       // Refreshes columnCount from the column list so the walk covers every described column.
       columnCount = columns.getCount(0);
       for (i = 1; i <= columnCount; i++) {
	   InformixColumn col = (InformixColumn) columns.getColumn(i);
	   switch (col.typeCode) {
	   case 0 :
	   case 15 :
	       rowLen += col.encodedLength;
	       break;
	   case 1 :
	       rowLen += 2;
	       break;
	   case 2 :
	   case 6 :
	       rowLen += 4;
	       break;
	   case 3 :
	       rowLen += 8;
	       break;
	   case 4 :
	       rowLen += 4;
	       break;
	   case 5 :
	   case 8 : {
	       // The high byte of encodedLength gives intLen and the low byte's parity picks the
	       // formula: intLen 10 with an even low byte gives (10+3)/2 = 6 bytes, and with an odd
	       // one (10+4)/2 = 7.
	       int intLen = col.encodedLength >> 8;
	       if (((col.encodedLength & 0xFF) % 2) == 1) {
		   rowLen += (intLen + 4) / 2;
		   break;
	       }
	       rowLen += (intLen + 3) / 2;
	       break;
	       }
	   case 7 :
	       rowLen += 4;
	       break;
	   case 9 :
	       break;
	   case 10 :
	       // One byte for the field code plus one byte per two digits: encodedLength 0x0E00 gives
	       // 1 + 15/2 = 8 bytes.
	       rowLen += 1 + ((col.encodedLength >> 8) + 1) / 2;
	       break;
	   case 11 :
	   case 12 :
	       rowLen += 56;
	       break;
	   case 13 :
	   case 16 :
	       if (col.encodedLength > 0)
		   rowLen += col.encodedLength + 1;
	       break;
	   case 17 :
	   case 18 :
	       rowLen += 10;
	       break;
	   // The length is counted even when the value is null, but the data bytes are added only when
	   // the flag byte is not 1.
	   case 43 : {
	       // null flag byte, 4 byte length, data
	       int nFirst = readByte(offset + rowLen++);
	       int nLen = readInt(offset + rowLen);
	       rowLen += 4;
	       if (nFirst != 1) // row is not null, increment by nLen
		   rowLen += nLen;
	       break;
	       }
	   case 44 : {
	       int nFirst = readByte(offset + rowLen++);
	       int nLen = readInt(offset + rowLen);
	       rowLen += 4;
	       if (nFirst != 1)
		    rowLen += nLen;
	       break;
		 }
	   // When the flag byte is 1, one byte is pulled from the stream and stored after the row's
	   // bytes at offset + rowSize, which grows the row that parseRow later sees.
	   case 45 :
	       // The value byte is counted whether or not it was pulled from the stream.
	       if (readByte(offset + rowLen++) == 1) {
		   try {
		       rowBuffer[offset + rowSize++] = reader.readByte();
		   } catch (UtilException e) {
		       throw this.context.exceptions.convert(e);
		   }
	       }
	       rowLen++;
	       break;
	   default: //  unknown type
	       throw this.context.exceptions.generate(InformixLocalMessages.UNSUPPORTED_TYPE,
				       (String[]) null, "HY000");
	   }
      }
      // Returns the walked length, which processReplyToken stores as the row's length in place of
      // the bytes read.
      return rowLen;
    }

    /**
     * Records a server error so that readReplies() can throw it after the reply loop; a code of
     * 100 returns without setting errorPending.
     */
    private final void readError() throws SQLException
	{
	try {
            errorCode = reader.readShort();
	    reader.readShort(); // informix only
	    reader.readShort(); // informix only

	    errorParams = new String[1];
	    errorParams[0] = this.context.getServerName();

	    // skip the message (if present)
	    if (errorCode == 0 || errorCode == -937) {
		// Only for codes 0 and -937 a message block is present: 6 bytes, a 2-byte length, then
		// that many bytes are skipped.
		reader.skip(6);
		short msgLen = reader.readShort();
		reader.skip(msgLen);
	    }

	    // HY000 is the default state, and the switch below replaces it for the listed codes.
	    sqlState = "HY000";
        
	    // map server error to sqlstate
	    switch (errorCode) {
	    case -1213:
		sqlState = "22018";
		break;
	    case -952:
		sqlState = "28000";
		break;
	    case -691:
	    case -391:
	    case -292:
	    case -239:
		sqlState = "23000";
		break;
	    case -580:
                sqlState = "01006"; 
		break;
	    case -382: 
		sqlState = "21S02";
		break;
	    case -352:
	    case -217:
		sqlState = "42S22";
		break;
	    case -350:
	    case -316: 
		sqlState = "42S11";
		break;
	    case -328: 
		sqlState = "42S21";
		break;
	    case -319: 
		sqlState = "42S12";
		break;
	    case -310: 
		sqlState = "42S01";
		break;
	    case -236: 
		sqlState = "21S01";
		break;
	    case -206:
		sqlState = "42S02";
		break;
	    case -201: 
		sqlState = "42000";
		break;
	    case 100:
                // Leaves errorPending false, so readReplies() raises nothing for this code.
                return;
	    default :
		break;
	    }
	    // indicate that a server error is pending
	    errorPending = true;
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
	}

   /**
    * Sends a commit only when the connection logs transactions, auto-commit is on, token 99 was
    * seen and cursorPosition has passed cursorLimit; the flag is cleared even when no commit is
    * sent.
    */
   protected void releaseIfNeeded() throws SQLException
    {
	 boolean transactionConnection =  
	    context.getConnection().transactionLogging;
	 boolean autoCommitConnection = 
	    context.getConnection().autoCommit;

         if (transactionConnection && 
             autoCommitConnection && 
             needsRelease == true) { 
             needsRelease = false;
             if (cursorPosition > cursorLimit) {
               commit();    
       }
       }
       
    }


    /**
     * Handles reply token 8: reads the cursor header, resets the fetch buffer for the new
     * rowWidth, then builds the column list from per-column descriptors followed by one block of
     * names.
     */
    private final void readColumnDescriptors() throws UtilException, SQLException
	{
	cursorType = reader.readShort();
	cursorId = reader.readShort();
	// Keeps the shared cursor state in step with the local cursorType and cursorId.
	if (cursorState != null) {
	   cursorState.setCursorType(cursorType);
	   cursorState.setCursorId(cursorId);
	}
        reader.readInt();

	rowWidth = reader.readShort();
	columnCount = reader.readShort();
	short namesLength = reader.readShort();
	// Must run after rowWidth is read, since reset() sizes the fetch buffer from it.
	reset(); // mark as being at start of fetch buffer

	// preload the columns with meta data
	columns = new InformixColumnList();
	InformixImplConnection con = context.getConnection();

        booleanColumnCount = 0; 

	// Each column takes the connection's encoding and converter before its descriptor is read.
	for (int i = 1; i <= columnCount; i++) {
	    InformixColumn column = new InformixColumn();
	    column.columnEncoding = con.columnEncoding;
	    column.columnConverter = con.columnConverter;
	    column.readDescriptor(context);
	    column.setTypeInfo(context.getConnection().implementation.getTypeInfo());
	    if (column.typeCode == 45) {
		booleanColumnCount++;
	    }
            if (column.extendedId > 0)
		hasLongColumns = true;
	    columns.addColumn(column);
	}

	// Names come in one block after all descriptors, so this second pass has to follow the first.
	byte[] column_descriptions = context.readDescriptionBytes(namesLength);

	for (int i = 1; i <= columnCount; i++) {
	    ((InformixColumn) columns.getColumn(i)).readNames(context.converter,
                column_descriptions);
	}
	}

    // public interface
    public void execute(String qstr) throws SQLException
	{
        // Marks the statement as executed directly, so close() will not send a cursor close.
        queryMode = true;
	    queryText=qstr;
        try {
	context.session.beginRequest();
        writePacket(1);
        writePacket(22);
	writePacket(7);
	writePacket(11);
	writePacket(12);
	flush();
	readReplies();
	
	// cursorType is read before releaseIfNeeded, which may send a commit and read more replies.
	boolean cursorOpenedForOneRowQA = (cursorType == 1);
	releaseIfNeeded();
	if (cursorOpenedForOneRowQA) {
	    context.getConnection().cursorOpened();    
	}

        } catch (UtilException e) {
            throw context.exceptions.convert(e);
        }
        }
        

    public void setQueryText(String qstr) { queryText = qstr; }

    /**
     * Sends packets 2, 22, 49 and 12; packet 2 carries paramCount and the query text, so
     * setParamCount and setQueryText must come first.
     */
    public void prepare()
	throws SQLException
	{
        this.queryMode = false;
	try {
	    context.session.beginRequest();
	    writePacket(2);
	    writePacket(22);
	    writePacket(49);
	    writePacket(12);
	    flush();

	    readReplies();
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
	}

    /**
     * Opens the prepared statement's cursor; when paramCount is above zero, receiveBlobs runs
     * before packet 4 and packet 5 sends the blobs after it.
     */
    public void fetchRows()
	throws SQLException
	{
	queryMode = false;
	try {

	context.session.beginRequest();

	if (paramCount > 0) {
	  receiveBlobs();
	}

	writePacket(4);


	if (paramCount > 0) {
	    writePacket(5);
	}

	writePacket(7);
	writePacket(12);

	flush();
	readReplies();
	releaseIfNeeded();
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
	}
    
    /**
     * Executes the query text set by an earlier execute call again.
     */
    public void executeCurrent()
	throws SQLException
	{
        // Sends the same packet sequence as execute(), using queryText as it stands.
        queryMode = true;
	    try {
	context.session.beginRequest();
        writePacket(1);
        writePacket(22);
	writePacket(7);
	writePacket(11);
	writePacket(12);
	flush();
	readReplies();
	boolean cursorOpenedForOneRowQA = (cursorType == 1);
	releaseIfNeeded();
	if (cursorOpenedForOneRowQA) {
	    context.getConnection().cursorOpened();    
	}
	    } catch (UtilException e) {
		    throw context.exceptions.convert(e);
		}
	}

    /**
     * Returns true when a row is ready for parseRow or skipRow; once the buffered rows are used up
     * and endOfData is false, it fetches the next batch with packets 4, 9 and 12.
     */
    public boolean nextRow() throws SQLException, UtilException
	{

	// a row that was not parsed is skipped without pulling it into memory
	if ((rowCount != fetchedCount)&&(!fetchDone))
	    skipRow();

	// Cleared here so the row now current will be skipped on the next call unless parseRow decodes
	// it.
	fetchDone = false;


	// Both counts grow across batches, so this is true while rows of the current batch remain
	// unread.
	if (fetchedCount < rowCount) {
	    return true;
	}

	if (endOfData) {
	    return false;
	}

	// Clears the flag so that only a token 15 in this fetch's replies marks the end of data.
	moreToFetch = false;

	// Starts the batch at the front of rowBuffer; rowCount and fetchedCount are kept, so the
	// comparisons above still hold.
	bufferUsed = 0;
	offsetCount = 0;
	fetchIndex = 0;

	context.session.beginRequest();

	writePacket(4);
	// Columns with an extendedId are described again ahead of every fetch.
	if (hasLongColumns) {
	    writeDescriptors();
	}

        writePacket(9);
	writePacket(12);

	flush();
	readReplies();

	// After token 15 no further fetch is sent, although rows from this reply may still be
	// returned.
	if (moreToFetch) {
	    endOfData = true;
	}

	// The new reader starts at byte 0 of rowBuffer, where this batch begins.
	if (fetchedCount < rowCount) {
	    rowReader = new DataReader(
                 new ByteSource(rowBuffer));
            if (context.converter != null)
		rowReader.setConverter(context.converter);
	}

	if (fetchedCount < rowCount)
	    return true;

	// Returns false when the server ended the result without sending rows; when it sent neither
	// rows nor token 15, this returns true.
	return !moreToFetch;

	}


    /**
     * Hands all blobs to InformixBlob.send through the shared context; it is reached from
     * writePacket(5).
     */
    private final void sendBlobs()
	throws SQLException, UtilException
	{
	InformixBlob.send(blobs, context);
	}



    private final void receiveBlobs()
	throws SQLException, UtilException
	{
	InformixBlob.receive(blobs, context);
	}

    /**
     * Sends packets 35 and 12 and reads the replies; startTransaction, commit and rollback each
     * make one round trip.
     */
    public void startTransaction()
	throws SQLException
	{
	try {
	context.session.beginRequest();
        writePacket(35);
        writePacket(12);
	flush();
	readReplies();
	} catch (UtilException e) {
	    throw this.context.exceptions.convert(e);
	}
	}

    /**
     * releaseIfNeeded calls this, so a server error here surfaces from the fetch or execute that
     * triggered it.
     */
    public void commit()
	throws SQLException
	{
	try {
	context.session.beginRequest();
        writePacket(19);
        writePacket(12);
	flush();
	readReplies();
	} catch (UtilException e) {
	    throw this.context.exceptions.convert(e);
	}
	}


    public void rollback()
	throws SQLException
	{
	try {
	context.session.beginRequest();
        writePacket(20);
        writePacket(12);
	flush();
	readReplies();
	} catch (UtilException e) {
	    throw this.context.exceptions.convert(e);
	}
	}

    public void beforeClose() throws SQLException
	{
	}

    /**
     * Sends a cursor close with packets 4, 11 and 12 when a cursor id is set, checking the shared
     * cursor state first when there is one.
     */
    public void close() throws SQLException
	{
	beforeClose();
        if (queryMode) // An execute has no true cursor oriented closure to contend with
	    return;


	// A cursor id of -1 means nothing is open, so no request is sent.
	if (cursorState != null) {
	    if (cursorState.getCursorId() == -1)  return;    
	} else {
	    if (cursorId == -1)  return;
	}


	// A SQLException with error code -258 is swallowed, and the cursor id is still cleared
	// afterwards.
	try {
	context.session.beginRequest();
        writePacket(4);
        writePacket(11);
        writePacket(12);
	flush();
	readReplies();
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	} catch (SQLException e) { // error -258 on close is ignored
	  if (e.getErrorCode() != -258) { 
	      throw e;
	  }
        }

	// Both ids are set to -1 so a second close() sends nothing.
	if (cursorState != null) {
	     cursorState.setCursorId(-1);
	} 
	cursorId = -1;
	}

    /**
     * Writes 84 and 12 directly, reads the replies, then writes 56 and flushes without reading a
     * reply for it.
     */
    public void freeStatement() throws SQLException
	{
	try {
	context.session.beginRequest();
        writer.writeShort(84);
        writer.writeShort(12);
	flush();
	readReplies();
	writer.writeShort(56);
	flush();
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
	}

    public void flush() throws SQLException
	{
	try {
	    writer.flush();
	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
	}

    /**
     * Writes the packet type as a short, then that type's payload; the types listed together below
     * have no payload, and unknown types are reported through DebugAssert.
     */
    public void writePacket(int pktype)
	throws SQLException, UtilException
    {
        writer.writeShort(pktype);
        switch (pktype) {
        case 1:
            writer.writeShort(0);
            this.context.writeQuery(queryText);
	    break;
	
        case 2:
            writer.writeShort(paramCount); 
	    this.context.writeQuery(queryText);
	    break;

        case 3:
	    DebugAssert.report("writePacket: packet type " + pktype +
		" should be defined in sub class.", false);
	    break;

        // Sends the cursor id, taken from the shared cursor state when there is one.
        case 4:
	    if (cursorState != null) {
             writer.writeShort(cursorState.getCursorId());
	     break;
	    }
	    writer.writeShort(cursorId);
	    break;

        case 5:
            sendBlobs();
            break;

        case 6:
        case 7:
        case 10:
        case 11:
        case 12:
        case 15:
        case 19:
        case 22:
        case 35:
        case 43:
        case 49:
        case 56:
        case 84:
        case 100:
        case 101:
        case 102:
	    break;

        case 9:
	    // bufferSize is written as a short, capped at 32767 (growBuffer may pass it).
	    writer.writeShort(Math.min(bufferSize, 32767));
	    writer.writeShort(0);
	    break;

        case 20:
	    writer.writeShort(0);
            break;

	// Echoes the session id and flags saved by readCursorDescription, followed by three fixed
	// bytes.
	case 104 :
          writer.writeLong(serverSessionId);
	  writer.writeInt(sessionFlags);
	  byte b[] = {(byte)0,(byte)1,(byte)1};
	  writer.writeBytes(b);
	  break;

        default:
	    DebugAssert.report("writePacket: packet type " + pktype +
		" is not recognized.", false);
            break;
    } // end switch

} // end function

    /**
     * Writes token 101, the length as a short, and the characters, then a 1 or 0 for
     * isNullTerminated.
     */
    public void writeString(String text, boolean isNullTerminated)
throws SQLException, UtilException
{
writer.writeShort(101);
int nLen = text.length();
writer.writeShort(nLen);
writer.writeChars(text);
// An odd length gets a zero pad byte, so a 5-character text takes 6 bytes.
if ((nLen % 2) == 1)
writer.writeByte(0);
if (isNullTerminated)
writer.writeShort(1);
else
writer.writeShort(0);
}

/**
 * Starts a request and writes token 102 with the cursor id, indicator and hold flag; nothing is
 * flushed, so the caller must flush and read the replies.
 */
public void writeCursorRequest(int cursorId, int indicator, boolean
isHold)
throws SQLException, UtilException
{
	context.session.beginRequest();
  writer.writeShort(102);
  writer.writeInt(cursorId);
  writer.writeShort(indicator);
  if (isHold)
	writer.writeShort(1);
  else
	writer.writeShort(0);
}

    /**
     * Follows packet 100 with 1 and columnCount, then each column's type code, its extended and
     * owner names when extendedId is above zero, and its encodedLength.
     */
    protected void writeDescriptors()
throws UtilException, SQLException
{
// describe the columns again so the server returns long data
writePacket(100);
writer.writeShort(1);
writer.writeShort(columnCount);
for (int i = 1; i <= columnCount; i++) {
InformixColumn col =
(InformixColumn) columns.getColumn(i);
writer.writeShort(col.typeCode);
// Each name is padded to an even length, in the same way as writeString.
if (col.extendedId > 0) {
writer.writePrefixedString(col.extendedName);
if (col.extendedName.length() % 2 == 1)
writer.writeByte(0);
writer.writePrefixedString(col.ownerName);
if (col.ownerName.length() % 2 == 1)
writer.writeByte(0);
}
writer.writeInt(col.encodedLength);
}
}

    public void setParamCount(int numParams)
        {
	 paramCount = numParams;
	}

    public void setBlobs(InformixBlob[] blobs)
	{
	 this.blobs = blobs;
	}

    public int getUpdateCount()
	{
	 return updateCount;
	}

    public int getColumnCount()
	{
	 return columnCount;
	}

public void setRowMultiplier(int row_multiplier)
        {
	  rowMultiplier = row_multiplier;
        }

    /**
     * Decodes the current row into each column's value by type code, reading rowReader in order;
     * it must follow a nextRow() that returned true and does nothing when the row was already
     * decoded.
     */
    public void parseRow() throws SQLException
	{
	// check the flag if we are already done

	if (fetchDone) // this value set from nextRow() method
	    return;

	int bytesConsumed = 0;
	// The row's stored length bounds every column read and sets how many bytes are skipped at the
	// end.
	int rowLen = rowOffsets[fetchIndex];

	try {
	    columnCount = columns.getCount(0);
	    for (int i = 1; i <= columnCount; i++) {
		InformixColumn col =
		    (InformixColumn) columns.getColumn(i);
		switch (col.typeCode) {
		// Fixed-width text; a value whose first character is NUL becomes null.
		case 0 :
                case 15 :
		{
		    String text = rowReader.readString(col.encodedLength);
		    if (text.charAt(0) == '\0')
			col.value = null;
		    else
			col.value = text;
		    bytesConsumed += col.encodedLength;
		    break;
		}
		// The smallest value of each integer width is treated as null.
		case 1 :
		{
		    short val = rowReader.readShort();
		    if (val == Short.MIN_VALUE)
			col.value = null;
		    else
			col.value = new Short(val);
		    bytesConsumed += 2;
		    break;
		}
		case 2 :
                case 6 :
		{
		    int val = rowReader.readInt();
		    if (val == Integer.MIN_VALUE)
			col.value = null;
		    else {
			col.value = new Integer(val);
		    }
		    bytesConsumed += 4;
		    break;
		}
		// A value with all bits set is treated as null, in the same way as the 4-byte case below.
		case 3 :
		{
		    long bits = rowReader.readLong();
		    if (bits == 0xFFFFFFFFFFFFFFFFL)
			col.value = null;
		    else
			col.value = new Double(Double.longBitsToDouble(bits));
		    bytesConsumed += 8;
		    break;
		}
		case 4 :
		{
		    int bits = rowReader.readInt();
		    if (bits == 0xFFFFFFFF)
			col.value = null;
		    else
			col.value = new Float(Float.intBitsToFloat(bits));
		    bytesConsumed += 4;
		    break;
		}
		// The first byte holds the sign in bit 7 and an exponent in the other bits, and each later
		// byte holds two decimal digits.
		case 5 :
		case 8 :
		    {
		    // For encodedLength 0x0A02, intLen is 10 and scale is 2, which gives bLen 6; after the
		    // first byte, 5 digit bytes remain.
		    int encLen = col.encodedLength;
		    int intLen = encLen >> 8;
		    int scale = encLen & 0xFF;
		    int bLen;
		    if ((scale % 2) == 1)
			bLen = (intLen + 4) / 2;
		    else
			bLen = (intLen + 3) / 2;
		    // A first byte of 0 means null, and the remaining digit bytes are skipped.
		    short first = rowReader.readUnsignedByte();
		    bytesConsumed += 1;
		    bLen -= 1;
		    if (first == 0) {
			col.value = null;
			rowReader.skip(bLen);
			bytesConsumed += bLen;
			break;
		    }
		    // A clear sign bit means negative; then the exponent bits and each digit byte are
		    // complemented, as 99 - d.
		    int sign = ((first & 0x80) == 0) ? -1 : 1;
		    int exponent = first & 0x7F;
		    if (sign < 0)
			exponent ^= 0x7F;
		    exponent -= 64;
		    StringBuilder builder = new StringBuilder((bLen << 1) + 1);
		    int lastLow = 0;
		    int lastDigit = 0;
		    boolean hasDigits = false;
		    // mantissa portion
		    if (bLen == 0) {
			// With no digit bytes, the mantissa is "0" and scale is set to 1.
			builder.append(0);
			scale = 1;
		    }
		    // lastDigit records the position of the last nonzero digit, which the floating scale
		    // below relies on.
		    for (int j = 0; j < bLen; j++) {
			int digits = rowReader.readUnsignedByte();
			if (sign < 0)
			    digits = 100 - digits - 1;
			int high = (digits) / 10;
			int low = (digits) % 10;
			if (low != 0) {
			    lastDigit = (j << 1) + 1;
			    hasDigits = true;
			} else if (high != 0) {
			    lastDigit = (j << 1);
			    hasDigits = true;
			}
			builder.append(high);
			builder.append(low);
		    }
		    bytesConsumed += bLen;
		    String mantissa = builder.toString();
		    BigDecimal b = new BigDecimal(mantissa);
		    // For negatives, one is added to the complemented mantissa before it is negated, and
		    // lastDigit is taken from the sum's stripped scale.
		    if (sign < 0) {
			b = b.add(BigDecimal.valueOf((long) 1));
			lastDigit = (bLen << 1) - 1 + b.stripTrailingZeros().scale();
			b = b.negate();
		    }
		    // The exponent counts pairs of digits: with 5 digit bytes 01 23 45 00 00 and exponent
		    // 1, 123450000 moves left 8 places to 1.23450000, and scale 2 gives 1.23.
		    BigDecimal decimal =
			b.movePointLeft((bLen - exponent) << 1);
		    // Scale 255 keeps as many fraction digits as reach the last nonzero digit, and 0 when
		    // there are none.
		    if (scale == 255) {
			int ndigits = (lastDigit + 1) - (exponent << 1);
			if ((ndigits) > 0 && hasDigits) {
			    decimal = decimal.setScale(ndigits, BigDecimal.ROUND_FLOOR);
			} else {
			    decimal = decimal.setScale(0, BigDecimal.ROUND_FLOOR);
			}
		    } else {
			decimal = decimal.setScale(scale, BigDecimal.ROUND_FLOOR);
		    }
		    col.value = decimal;
		    break;
		}
		// A day count from Dec 31, 1899; Integer.MIN_VALUE is null.
		case 7 :
		{
		    int days = rowReader.readInt();
		    bytesConsumed += 4;
		    if (days == Integer.MIN_VALUE) {
			col.value = null;
			break;
		    }
		    // Moving the Gregorian change to the earliest possible time keeps the proleptic
		    // Gregorian rules for every date.
		    Calendar c = Calendar.getInstance();
		    ((GregorianCalendar) c).setGregorianChange(
			    new Date(Long.MIN_VALUE));
		    // Jan 0, 1900 == Dec 31, 1899
		    c.set(1899, 11, 31);
		    c.add(Calendar.DAY_OF_YEAR, days);
		    int nYear = c.get(Calendar.YEAR);
		    int nMonth = c.get(Calendar.MONTH);
		    int nDate = c.get(Calendar.DATE);

		    col.value = new java.sql.Date(nYear - 1900, nMonth, nDate);
		    break;
		}
		case 9 :
		    col.value = null;
		    break;
		// Fields run from the start code in the first byte downward, one byte each; start 199 with
		// 8 bytes reads codes 199 to 193: year high, year low, month, day, hour, minute, second.
		case 10 :
		{
		    // bytesConsumed counts the whole field, code byte included, before any field is read.
		    int lenBytes = 1 + ((col.encodedLength >> 8) + 1) / 2;
		    short type = rowReader.readUnsignedByte();
		    bytesConsumed += lenBytes;

		    // initialize values to be used for DTI types
		    int nYearVal = 0;
		    int nMonthVal = 0;
		    short nDateVal = 1;
		    short nHour = 0;
		    short nMinute = 0;
		    short nSecond = 0;
		    int nFraction = 0;
		    // A start code of 0 marks null, and the rest of the field is skipped.
		    if (type == 0) {
			col.value = null;
			rowReader.skip(lenBytes - 1);
			break;
		    }
		    int currentType = type;
		    for (int j = 1; j < lenBytes; j++) {
			switch (currentType) {
			// fractional seconds
			case 190 :
			    nFraction += rowReader.readUnsignedByte() * 1000;
			    break;
			case 191 :
			    nFraction += rowReader.readUnsignedByte() * 100000;
			    break;
			// Code 192 assigns and 191 and 190 add, so bytes 12 and 34 give 120000000 + 3400000 =
			// 123400000.
			case 192 :
			    nFraction = rowReader.readUnsignedByte() * 10000000;
			    break;
			// second, minute , hour
			case 193 :
			    nSecond = rowReader.readUnsignedByte();
			    break;
			case 194 :
			    nMinute = rowReader.readUnsignedByte();
			    break;
			case 195 :
			    nHour = rowReader.readUnsignedByte();
			    break;
			// day and month
			case 196 :
			    nDateVal = rowReader.readUnsignedByte();
			    break;
			case 197 :
			    nMonthVal = rowReader.readUnsignedByte() - 1; // make month relative zero
			    break;
			// year: low and high order
			case 198 :
			    nYearVal += rowReader.readUnsignedByte();
			    break;
			// The high year byte assigns and the low one adds: bytes 19 and 5 give 1905.
			case 199 :
			    nYearVal = rowReader.readUnsignedByte() * 100;
			    break;
			default :
			    // other fields are ignored
			    rowReader.readUnsignedByte();
			    break;
			}
			currentType--;
		    }
		    // A Time is built when targetType is 12, or when the fields start at or below the hour
		    // and end at or above code 192; otherwise targetType 11 gives a Date and any other
		    // value a BaseTimestamp.
		    if (col.targetType != 12 && ((type > 195) || ((type - lenBytes + 1) < 192))) {
			if (col.targetType == 11) {
			    col.value = new java.sql.Date(nYearVal - 1900,
				    nMonthVal, nDateVal);
			} else {
                        col.value =  new BaseTimestamp(nYearVal,
                                     nMonthVal,
					     nDateVal,
					     nHour,
					     nMinute,
					     nSecond,
					     nFraction,
					           null);
			}
		    } else {
			col.value = new Time(nHour, nMinute, nSecond);
		    }
		    break;
		}
		case 11 :
		case 12 :
		{
		    // Raw 56-byte value; it is null when its first two bytes are zero.
		    byte[] bytes2 = new byte[56];
                    rowReader.readBytes(bytes2, 0, 56);
		    if (bytes2[0] == 0 && bytes2[1] == 0)
			col.value = null;
		    else
			col.value = bytes2;
		    bytesConsumed += 56;
		    break;
		}
		// With encodedLength 0, nothing is read or counted and the value stays null; otherwise a
		// length byte and the text are read and the rest of the slot is skipped.
		case 13 :
		case 16 :
		{
		    col.value = null;
		    if (col.encodedLength > 0) {
			short len = rowReader.readUnsignedByte();
			String text = rowReader.readString(len);
			rowReader.skip(col.encodedLength - len);
			if (len == 0)
			    col.value = "";
			else if (len == 1 && text.charAt(0) == '\0')
			    col.value = null;
			else
			    col.value = text;
			bytesConsumed += col.encodedLength + 1;
		    }
		    break;
		}
		case 17 :
		case 18 :
		{
		    short sign = rowReader.readShort();
		    // The low unsigned int comes first and the high one is shifted 32 bits; the sign short
		    // multiplies the result, and a sign of 0 means null.
		    long magnitude = rowReader.readUnsignedInt() + (rowReader.readUnsignedInt() << 32);
		    if (sign == 0)
			col.value = null;
		    else
			col.value = new Long(magnitude * sign);
		    bytesConsumed += 10;
		    break;
		}
		// A flag byte and a 4-byte length always take 5 bytes; the data follows only when the flag
		// is not 1.
		case 43 :
		{
		    byte nullFlag = rowReader.readByte();
		    int len = rowReader.readInt();
		    if (nullFlag == 1) {
			col.value = null;
			bytesConsumed += 5;
			break;
		    }
		    col.value = rowReader.readString(len);
		    bytesConsumed += len + 5;
		    break;
		}
		case 44 :
		{
		    byte nullFlag = rowReader.readByte();
		    int len = rowReader.readInt();
		    if (nullFlag == 1) {
			col.value = null;
			bytesConsumed += 5;
			break;
		    }
		    col.value = new byte[len];
		    rowReader.readBytes((byte[]) col.value, 0, len);
		    bytesConsumed += 5 + len;
		    break;
		}
		// Older servers of type 11 send no length int after the flag, so len is fixed at 1.
		case 45 :
		{
		    byte nullFlag = rowReader.readByte(); 
		    int len;
		    if (((context.getConnection().serverType) == 11) &&
			((context.getConnection().serverVersion) < 50) ){
			len = 1;
			bytesConsumed += 1;
		    } else {
			len = rowReader.readInt();
			bytesConsumed += 5;
		    }
		    byte boolByte = 0;
		    if (len > 0) {
			boolByte = rowReader.readByte();
			bytesConsumed += 1;
		    }
		    // Any value byte other than 0, 70 or 102 gives TRUE.
		    if (nullFlag == 1)
			col.value = null;
		    else if (((boolByte != 0)) && ((boolByte != 70) ) && ((boolByte != 102) )) {
			col.value = Boolean.TRUE;
		    } else {
			col.value = Boolean.FALSE;
		    }
		    break;
		}
		default :
				// for unknown codes
		    throw context.exceptions.generate(InformixLocalMessages.UNSUPPORTED_TYPE,
					    (String[]) null, "HY000");
		}
		// Checked after every column, so a row shorter than its columns claim fails before the
		// next read.
		if (bytesConsumed > rowLen)
		    throw context.exceptions.generate(InformixLocalMessages.ROW_LENGTH_EXCEEDED,
					    (String[]) null, "HY000");
            }
	    // Skipping the unread tail puts rowReader at the start of the next row.
	    rowReader.skip(rowLen - bytesConsumed);

        fetchDone = true;
	    fetchedCount++;
	    fetchIndex++;

	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
    }

    /**
     * Moves past the current row by its stored length, and advances the counters in the same way
     * as parseRow.
     */
    public void skipRow() throws SQLException
	{
	try {
	int rowLen = rowOffsets[fetchIndex];

	rowReader.skip(rowLen);

	fetchedCount++;
	fetchIndex++;

	} catch (UtilException e) {
	    throw context.exceptions.convert(e);
	}
    }

    public SqliContext getContext()
    {
        return( context );
    }

public boolean isSuccessful()
	{
	return wasSuccessful;
	}

/**
 * Sizes rowBuffer as defaultBufferSize, or rowWidth when larger, or rowMultiplier * rowWidth when
 * larger still: 4096, 300 and 20 give 6000, while a multiplier of 200 gives 60000, capped at
 * 32767.
 */
public void reset()
	{
	// Size the fetch buffer from the default size, the server row width
	// and the row multiplier, capped at 32767 bytes.
        int nBuffSize;
        if (rowWidth == 0) 
           nBuffSize = defaultBufferSize;
        else if (rowMultiplier == 0) 
           nBuffSize = Math.max(defaultBufferSize, rowWidth);
	else {
		nBuffSize =  Math.max(defaultBufferSize, rowMultiplier * rowWidth);
	}
        if (nBuffSize > 32767) nBuffSize = 32767;

        // Reallocates only when the new size exceeds the current one; a smaller size keeps the
        // existing array and offsets.
        if (nBuffSize > bufferSize) {
            rowBuffer = new byte[nBuffSize];
            rowOffsets = new int[256];
            bufferSize = nBuffSize;
        }

        // Clears every counter and both end flags, so nextRow() will fetch again from the start.
        bufferUsed = 0;
        fetchedCount = 0;
        rowCount = 0; // num rows in buffer
	offsetCount = 0;
	fetchIndex = 0;
	moreToFetch = false;
	endOfData = false;
	}

  /**
   * Handles reply token 104: saves the session id and flags for packet 104, then replaces columns
   * with the first descriptor set and fills outputColumns with the second.
   */
  private final void readCursorDescription() throws UtilException, SQLException
  {
    serverSessionId = reader.readLong();
    sessionFlags = reader.readInt();
    reader.skip(3);

    reader.readInt();
    reader.readLong();
    reader.readInt();

    // read past two alignment bytes
    reader.skip(2);

    // The first set's count includes only the columns stored in columns; the second count is read
    // after them.
    outputColumnCount = reader.readShort();

    columns = new InformixColumnList();
    InformixColumn col = null;
    InformixImplConnection con = context.getConnection();

    for (int i = 1; i <= outputColumnCount; i++) {
       col = new InformixColumn();
       col.columnEncoding = con.columnEncoding;
       col.columnConverter = con.columnConverter;
       col.readOutputDescriptor(context);
       col.setTypeInfo(context.getConnection().implementation
		       .getTypeInfo());
       if (col.extendedId > 0)
          hasLongColumns = true;

      columns.addColumn(col);

    }

    // Columns in this second set also set hasLongColumns, so nextRow() describes them again before
    // fetching.
    short hiddenColumnCount = reader.readShort();
    outputColumns = new InformixColumnList();
    for (int i = 1; i <= hiddenColumnCount; i++) {
       InformixColumn column = new InformixColumn();

       column.columnEncoding = con.columnEncoding;
       column.columnConverter = con.columnConverter;

       column.readOutputDescriptor(context);

       column.setTypeInfo(context.getConnection().implementation
         .getTypeInfo());

       if (column.extendedId > 0)
            hasLongColumns = true;
       outputColumns.addColumn(column);
    }
  }
}
