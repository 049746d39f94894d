package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import macromedia.db2util.ClobValue;
import macromedia.db2util.UtilException;
import macromedia.db2util.IUtilCacheableArgs;
import macromedia.db2util.LobValue;
import macromedia.jdbc.db2.DB2BaseStatement;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DrdaResultColumn;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.datatypes.DrdaLengthType;
import macromedia.jdbc.db2base.DB2ParamBlock;
import macromedia.jdbc.db2base.DB2ResultSetData;
import macromedia.jdbc.db2base.DrdaSqlDescriptorArea;
import macromedia.jdbc.db2base.DrdaSqlVariable;
import macromedia.jdbc.db2base.DrdaSqlVariableMetadata;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * The reference holder for all resources necessary to execute a statement.
 */
public class DRDAStatement
    extends DrdaReplyProcessor
    implements IUtilCacheableArgs {

    static private String footprint = "$Revision: #13 $";

    public ColumnInfo[] columns;
    DB2ResultSetData metaData;
    public boolean scrollable;
    public short updatability;
    public short sensitivity;
    public DrdaSqlDescriptorArea descriptorArea;
    /**
     * Starts as DrdaConstants.defaultBuffer and is replaced by a larger array in writeParameters
     * when a packet does not fit.
     */
    protected byte[] buffer = DrdaConstants.defaultBuffer;
    private HashMap<Short, DrdaColumnOverride> columnOverrides;
    /**
     * Tested before columnOverrides is read, so a null map is never looked up.
     */
    private boolean hasColumnOverrides;
    public int rowCount;
    public boolean endOfRows;
    public DrdaQueryOptions[] sections;

    public DB2BaseStatement[] parameters;
    public DB2BaseStatement[] outputParameters;

    public boolean readOnly;
    public boolean hasNullableColumns;
    public ArrayList<ColumnInfo> columnList;
    public ArrayList<ColumnInfo> pendingColumns;
    protected ArrayList<ColumnInfo> outputColumns;
    public boolean columnsPopulated;
    public int columnCount;
    public short statementFlags;

    /**
     * Written verbatim by writePrepare as the attribute clause. Which clause is used depends on
     * useExtendedTypes, forceReadOnly and readOnlyMode.
     */
    private static final byte[] readOnlyClause = {0, 0, 0, 0, 14, 70, 79, 82,
        32, 82, 69, 65, 68, 32, 79, 78, 76,
        89, 32, -1};
    private static final byte[] forUpdateClause = {0, 0, 0, 0, 11, 70,
        79, 82, 32, 85, 80, 68, 65, 84, 69, 32, -1};
    private static final byte[] readOnlyCurrentlyCommittedClause =
        {0, 0, 0, 0, 38, 70, 79, 82, 32, 82, 69, 65, 68, 32, 79, 78, 76,
        89, 32, 85, 83, 69, 32, 67, 85, 82, 82, 69, 78,
        84, 76, 89, 32, 67, 79, 77, 77, 73, 84, 84, 69, 68, 32, -1};
    private static final byte[] readOnlyWaitOutcomeClause = {0, 0, 0, 0,
        31, 70, 79, 82, 32, 82, 69, 65, 68, 32, 79, 78, 76, 89, 32,
        87, 65, 73, 84, 32, 70, 79, 82, 32, 79, 85, 84, 67, 79, 77, 69, 32, -1};

    public boolean streamingEnabled; // whether to use streaming
    public long maxFieldSize;
    public long maxLobSize;
    protected boolean useExtendedTypes = false;

    /** Set when the column list was built from descriptors sent by the server. */
    private boolean describedByResult;


    /**
     * Creates a new DRDAStatement object.
     *
     * @param sessionA    the session in which the statement will run
     * @param connection  the connection associated with the session
     * @param readerA     a reader object on which to read from
     * @param writerA     a writer object on which to write to
     * @param statementA  the statement options
     * @param cursorHeld
     */
    public DRDAStatement(
        DB2ImplConnection sessionA, DrdaConnection connection,
        DrdaReader readerA, DrdaOutputBuffer writerA, DrdaQueryOptions statementA,
            boolean cursorHeld) {

        super(sessionA, connection, readerA, writerA);

        super.statement = statementA;

        super.inFlight = true;
        this.hasNullableColumns = false;
        columnsPopulated = false;

        super.cursorHeld = cursorHeld;
        // Streaming needs a protocol above 7 and a streaming mode of "streaming" in any case.
        streamingEnabled = connection.protocolVersion > 7 &&
            sessionA.streamingMode.equalsIgnoreCase(
                "streaming");
        maxFieldSize = sessionA.maxFieldSizeDefault;
        maxLobSize = sessionA.maxLobSizeDefault;
        useExtendedTypes = sessionA.extendedTypesEnabled;
    }

    /**
     * Returns <code>true</code> if statement is open (i.e. in a valid state for processing).
     *
     * @return  <code>true</code> if statement is open
     */
    public final boolean isOpen() {

        return open;
    }

    /** Flag indicating that statement is open (i.e. in a valid state for processing). */
    private boolean open = false;

    /**
     * Sets whether statement is open (i.e. in a valid state for processing).
     *
     * @param isOpen  <code>true</code> if statement is open
     */
    public final void setOpen(boolean isOpen) {

        // While open, the stream falls back to this statement; closing removes that link.
        if (super.stream != null)
            super.stream.fallbackStream = isOpen ? this : null;

        open = isOpen;
    }

    /**
     * Sets the statements DrdaSqlDescriptorArea. The column list is cleared when
     * another descriptor area is set or the current one is marked dirty.
     *
     * @param areaA  descriptor area
     */
    public final void setDescriptorArea(DrdaSqlDescriptorArea areaA) {

        // Reset the column list so that it is rebuilt from the descriptor area.
        if (!super.expectEnd  && !describedByResult &&
                     (areaA != descriptorArea ||  //reference is different
                      (areaA != null && areaA.dirty)))
            columnList = null;

        descriptorArea = areaA;

        // A null area leaves columnCount unchanged.
        if (descriptorArea != null) {

            columnCount = descriptorArea.size();
            // Clearing dirty means that setting the same area again keeps the column list.
            descriptorArea.dirty = false;
        }
    }

    /**
     * Reset the activation statement before a new execution is requested.
     *
     * @throws SQLException  if an error occurs
     */
    public void resetStatement() throws SQLException {

        try {

            // reset() runs first. A UtilException from any step becomes an SQLException through
            // the session's error factory.
            reset();
            super.writer.resetPosition();
            columnOverrides = null;
            hasColumnOverrides = false;
            super.returnCode = 0;
            super.pendingContinue = false;
            // Closing also clears the stream's fallback to this statement.
            setOpen(false);
            super.outstandingRequest = false;
            super.sendParams = false;
        }
        catch (UtilException e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Clear references to results.
     *
     * @throws SQLException  if an error occurs
     */
    public void clearResult() throws SQLException {

        // Unlike resetStatement, this drops descriptors, columns and overrides, and leaves
        // inFlight set as after construction.
        reset();
        super.inFlight = true;
        this.hasNullableColumns = false;
        columns = null;
        metaData = null;
        super.sendParams = false;
        rowCount = 0;
        sections = null;
        descriptorArea = null;
        readOnly = false;
        super.isDisabled = false;
        parameters = null;

        if (columnList != null)
            columnList.clear();

        columnsPopulated = false;

        if (columnOverrides != null)
            columnOverrides.clear();

        hasColumnOverrides = false;
    }

    /**
     * Writes the command for the statement text, optionally followed by the
     * statement attributes, and the statement text itself.
     *
     * @param sqlText        statement text to write
     * @param returnDescriptor writes 0xF1 instead of 0xF0 in the command
     * @param holdable       selects the chaining flags of the last block
     * @param describeResult true to write the attribute clause
     * @param forceReadOnly  true to never write the FOR UPDATE clause
     *
     * @throws SQLException  if an error occurs
     */
    public final void writePrepare(
        String sqlText, boolean returnDescriptor, boolean holdable,
        boolean describeResult, boolean forceReadOnly) throws SQLException {

        try {

            int sectionCount = 1;

            // If we are using extended section support, need to write the extended section information package
            if (super.connection.multiSectionEnabled &&
                super.connection.packageEnabled &&
                super.connection.dbConnection.extendedSectionSupport) {
                // sectionCount is used as 1 here and then incremented, so every following block
                // carries 2.
                int pktp = super.writer.beginPacket((short) 0x01, (short) 0x40, sectionCount++);
                int segmentOffset = super.writer.reserveAndWriteShort((short) 0x1055);
                super.writer.writeShort(0x0005);
                super.writer.writeShort(0x1187);
                super.writer.writeByte(0x09);
                super.writer.writeShort(0x0008);
                super.writer.writeShort(0x1801);
                super.writer.writeInt(-1);
                super.writer.writeShort(0x0008);
                super.writer.writeShort(0x1903);
                super.writer.writeInt(0);
                super.writer.finishSegment(segmentOffset);
                super.writer.writeBlockLength(pktp);
            }

            // sectionCount is 2 when the extended section information was written, otherwise 1.

            int pktp = super.writer.beginPacket((short) 0x01, (short) 0x50, sectionCount);
            int segmentOffset = super.writer.reserveAndWriteShort((short) 0x200D);

            // Parameters are written only with sendParams and a non-empty descriptor area.
            boolean writeParams = super.sendParams &&
                (descriptorArea != null) &&
                (descriptorArea.size() > 0);

            super.writer.writeSection(super.statement, super.sendParams, writeParams);
            super.writer.writeShort(0x0005);
            super.writer.writeShort(0x2116);

            if (returnDescriptor) {

                super.writer.writeByte(0xF1);

                // Extended isolation adds one more 5-byte parameter after the flag byte.
                if (super.session.extendedIsolation) {
                    super.writer.writeShort(0x0005);
                    super.writer.writeShort(0x2146);
                    super.writer.writeByte(0x04);
                }
            }
            else {
                super.writer.writeByte(0xF0);
            }

            super.writer.finishSegment(segmentOffset);
            super.writer.writeBlockLength(pktp);

            // Blocks after the open request use type 0x04 when compression is on and are closed
            // with finishCompressedPacket. The earlier blocks always use 0x01 and
            // writeBlockLength.
            int dsstyp = 0x03;

            if (super.session.compressionEnabled)
                dsstyp = 0x04;

            // The attribute clause is sent only when requested and the protocol is above 7.
            if (describeResult && super.session.protocolVersion > 7) {

                pktp = super.writer.beginPacket((short) dsstyp, (short) 0x50, sectionCount);
                segmentOffset = super.writer.reserveAndWriteShort((short) 0x2450);
                byte[] clause;

                // The update clause depends on useExtendedTypes and forceReadOnly, not on
                // returnDescriptor.
                if (useExtendedTypes && !forceReadOnly) {
                    clause = forUpdateClause;
                }
                else {
                    // Default is READ ONLY.
                    clause = readOnlyClause;

                    // Check if we can send read-only clause of this connection.
                    if (super.session.readOnlyClauseEnabled) {

                        // readOnlyMode values other than 0, 1 and 2 keep the default clause.
                        switch (super.connection.readOnlyMode) {

                            case 0:
                                clause = readOnlyClause;
                                break;

                            case 1:
                                clause = readOnlyCurrentlyCommittedClause;
                                break;

                            case 2:
                                clause = readOnlyWaitOutcomeClause;
                                break;

                            default:
                                break;
                        }
                    }
                }
                super.writer.writeBytes(clause);
                super.writer.finishSegment(segmentOffset);

                if (super.session.compressionEnabled)
                    super.writer.finishCompressedPacket(pktp);
                else
                    super.writer.writeBlockLength(pktp);
            }

            // holdable selects 0x00 instead of 0x40 in the last block header.
            if (holdable)
                pktp = super.writer.beginPacket((short) dsstyp, (short) 0x00, sectionCount);
            else
                pktp = super.writer.beginPacket((short) dsstyp, (short) 0x40, sectionCount);

            segmentOffset = super.writer.reserveAndWriteShort((short) 0x2414);

            // From protocol 7 the cursor name is written with an int length between a 0x00 and a
            // 0xFF byte. Earlier protocols use a short length followed by a zero short.
            if (super.session.protocolVersion >= 7) {

                super.writer.writeByte(0x00);
                super.writer.writeIntLengthStringAs(sqlText, super.session.converter);
                super.writer.writeByte(0xFF);
            }
            else {
                super.writer.writeShortLengthStringAs(sqlText, super.session.converter);
                super.writer.writeShort(0);
            }

            super.writer.finishSegment(segmentOffset);

            if (super.session.compressionEnabled)
                super.writer.finishCompressedPacket(pktp);
            else
                super.writer.writeBlockLength(pktp);
        }
        catch (UtilException e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Writes the DSS block of the statement request for the given section.
     *
     * @param sectionNum  section number
     * @throws            SQLException on error
     */
    public final void writeDescribe(short sectionNum) throws SQLException {

        try {

            // The section number comes from the caller. With extended sections, the information
            // block takes it and the request uses the next number.
            int sectionCount = sectionNum;

            // IF we are using extended section support, need to write the extended section information package.
            if (super.connection.multiSectionEnabled &&
                super.connection.packageEnabled &&
                super.connection.dbConnection.extendedSectionSupport) {
                int pktp = super.writer.beginPacket((short) 0x01, (short) 0x40, sectionCount++);
                int segmentOffset = super.writer.reserveAndWriteShort((short) 0x1055);
                super.writer.writeShort(0x0005);
                super.writer.writeShort(0x1187);
                super.writer.writeByte(0x09);
                super.writer.writeShort(0x0008);
                super.writer.writeShort(0x1801);
                super.writer.writeInt(-1);
                super.writer.writeShort(0x0008);
                super.writer.writeShort(0x1903);
                super.writer.writeInt(0);
                super.writer.finishSegment(segmentOffset);
                super.writer.writeBlockLength(pktp);
            }
            int pktp = super.writer.beginPacket((short) 0x01, (short) 0x00, sectionCount);
            int segmentOffset = super.writer.reserveAndWriteShort((short) 0x2008);

            super.writer.writeShort(0x0005);

            if (super.session.extendedIsolation) {
                super.writer.writeShort(0x2146);
                super.writer.writeByte(0x05);
            }
            else {
                super.writer.writeShort(0x2146);
                super.writer.writeByte(0x01);
            }

            // descriptorArea is read only when sendParams is set, so it must be non-null then.
            boolean writeParams = super.sendParams && (descriptorArea.size() > 0);
            super.writer.writeSection(super.statement, super.sendParams, writeParams);
            super.writer.finishSegment(segmentOffset);
            super.writer.writeBlockLength(pktp);
        }
        catch (UtilException e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /** Logical size of parameter data packet. */
    private int packetLength;

    /**
     * Write a parameter data packet based on the current parameter values.
     *
     * @throws UtilException on error
     * @throws SQLException
     */
    public final void writeParameters() throws UtilException, SQLException {

        try {

            // Each column takes 3 bytes and each chunk starts with a 3-byte header, so 84 columns
            // fill exactly 255 bytes (3 + 84 * 3). That is the most one length byte can state.
            int chainBoundry = 84;
            // There is one 3-byte slot per column, one leading header, and one more header for
            // every further 84 columns. For 100 columns: (101 + 99 / 84) * 3 = (101 + 1) * 3 =
            // 306. For 0 columns, (-1) / 84 truncates to 0, giving 3.
            packetLength = ((columnCount + 1) + (columnCount - 1) / chainBoundry) * 3;

            // The buffer only grows. It is replaced when a packet would not fit and is then kept
            // for later calls.
            if (buffer.length < packetLength)
                buffer = new byte[packetLength];

            int index = 0;
            byte[] localBuffer = buffer;
            final int packetHeaderSize = 3;

            // GET METADATA
            if (columnList == null) {
                buildColumnList();
            }

            // BEGIN BUILDING PACKET

            // length
            int offset = 0;
            // The length byte holds at most 255, so longer packets continue in the chunks started
            // in the loop. For 306 bytes this writes 0xFF.
            localBuffer[index++] = packetLength > 0xFF ? (byte) 0xFF : (byte) packetLength;

            // param data packet
            localBuffer[index++] = DrdaProtocolBase.headerBytes[0];
            localBuffer[index++] = DrdaProtocolBase.headerBytes[1];

            int currentChunk = packetLength;

            for (int i = 0; i < columnCount; i++) {

                // After every 84 columns a 3-byte continuation header is inserted. It holds the
                // bytes left in the packet, capped at 255, followed by two fixed bytes.
                if (++offset > chainBoundry) {

                    // For 306 bytes the second header holds 306 - 255 = 51, which is 3 header
                    // bytes plus 16 columns of 3.
                    currentChunk -= 255;
                    localBuffer[index++] = currentChunk > 255 ? (byte) 0xFF : (byte) currentChunk;
                    localBuffer[index++] = (byte) 0x7F;
                    localBuffer[index++] = 0;

                    offset = 1;
                }

                int variableIndex = i + 1;
                DrdaSqlVariable variable = null;
                variable = descriptorArea.getVariable(variableIndex);

                if (variable == null)
                    variable = descriptorArea.getParameter(variableIndex);

                ColumnInfo column = columnList.get(i);

                // The value occupies the 3 bytes at index. The last argument is true unless the
                // statement is read-only.
                column.columnType.decodeValue(
                    this, column, (DataValue) variable.getValue(), localBuffer, index, readOnly == false);

                // update index
                index += packetHeaderSize;
            }

            // BUFFER TO STREAM
            super.writer.writeBytesRange(localBuffer, 0, packetLength);
            // The trailer follows the packetLength bytes just written, so any extra buffer
            // capacity is never sent.
            super.writer.writeBytes(DrdaProtocolBase.trailerBytes);
        }
        catch (Exception e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Creates the columnList from the Descriptor Area.
     *
     * @exception SQLException     if an error occurs
     * @exception UtilException    if an error occurs
     */
    private final void buildColumnList() throws SQLException, UtilException {

        // Cleared so that a later setDescriptorArea may drop this list.
        describedByResult = false;
        ColumnInfo column;

        // No descriptor area: an empty column list.
        if (descriptorArea == null) {
            // Without a descriptor area the list is empty but non-null, so writeParameters does
            // not rebuild it again.
            columnList = new ArrayList<ColumnInfo>();
            return;
        }

        int size = descriptorArea.size();
        columnList = new ArrayList<ColumnInfo>(size);
        pendingColumns = new ArrayList<ColumnInfo>();

        for (int i = 0; i < size; i++) {

            boolean isOutputParameter = false;

            // getParameter is tried first, and a hit marks the column as an output parameter.
            DrdaSqlVariable variable = descriptorArea.getParameter(i + 1);

            if (variable != null) {
                isOutputParameter = true;
            }
            else {
                variable = descriptorArea.getVariable(i + 1);
            }

            // Metadata is 0-based while variables are 1-based.
            DrdaSqlVariableMetadata md = descriptorArea.getMetadata(i);
            // sendParams is passed as isJCCQuery.
            column  = createColumn(variable, md, isOutputParameter, super.sendParams);
            columnList.add(column);
        }
    }

    private final ColumnInfo createColumn(
            DrdaSqlVariable var,
            DrdaSqlVariableMetadata md,
            boolean outputParameter,
            boolean isJCCQuery) {

        ColumnInfo col = new ColumnInfo(super.connection.dbConnection, var);

        // With metadata, the type comes from its sqlType and typeName. Without it, the type comes
        // from the variable's sqlType and the type's own sizes.
        if (md != null) {

            if (md.sqlType == java.sql.Types.TIMESTAMP &&
                    md.typeName != null &&
                    md.typeName.equals("TIMESTAMP WITH TIME ZONE")) {

                col.setJdbcType(183);
            }
            else if (md.typeName != null && md.typeName.equals("XML")) {

                if (isJCCQuery && super.session.isXmlSupported()) {

                    // Map the XML type based on the input type from the client.
                    int sqlType = var.sqlType;
                    // Only an SQLXML input is remapped by the variable's type code; codes not
                    // listed map to VARCHAR.
                    if (sqlType == Types.SQLXML) {

                        switch(var.getSqlType()) {

                            case 2:
                                sqlType = Types.VARBINARY;
                                break;

                            case 14:
                                sqlType = Types.LONGVARBINARY;
                                break;

                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                sqlType = Types.LONGVARCHAR;
                                break;

                            case 19:
                                sqlType = Types.BLOB;
                                break;

                            case 20:
                                sqlType = Types.CLOB;
                                break;

                            default:
                                sqlType = Types.VARCHAR;
                                break;
                        }
                    }
                    col.setJdbcType(super.session.typeMapper.mapType(
                        sqlType, outputParameter, isJCCQuery));
                }
                else {
                    col.setJdbcType(199);
                }
            }
            else {
                col.setJdbcType(super.session.typeMapper.mapType(
                    md.sqlType, outputParameter, isJCCQuery));
            }

            DrdaLengthType lenType = col.columnType;
            int prec = md.precision;
            // Precision serves as both length and precision, and the long length is 0.
            lenType.setIndicatorDefaults(col, prec, prec, md.scale, 0L);
            col.converter = md.description;
        }
        else {

            col.setJdbcType(super.session.typeMapper.mapType(
                var.sqlType, outputParameter, isJCCQuery));
            col.columnType.setIndicatorDefaults(col, col.columnType.maxDisplaySize,
                    col.columnType.maxDisplaySize, col.columnType.scaleValue, 0L);
            col.converter = col.columnType.valueAccessor;
        }

        return col;
    }

    /**
     * Writes the values of all parameters to the output buffer.
     *
     * @throws SQLException  if an error occurs
     */
    public final void writeParameterValues() throws SQLException {

        try {

            // When columnsPopulated is set, pendingColumns restarts empty so it holds only columns
            // added during this write.
            if (columnsPopulated) {

                if (pendingColumns == null)
                    pendingColumns = new ArrayList<ColumnInfo>();
                else
                    pendingColumns.clear();
            }

            // A zero byte precedes the values.
            super.writer.writeByte(0);

            for (int i = 0; i < columnCount; i++) {

                int variableIndex = i + 1;
                // getEntry is tried with 1 first, then with 2.
                DrdaSqlVariable variable = descriptorArea.getEntry(variableIndex, 1);

                if (variable == null)
                    variable = descriptorArea.getEntry(variableIndex, 2);

                ColumnInfo column = columnList.get(i);

                // Null values are written by the column type; other values write themselves using
                // the column.
                if (variable.isNull())
                    column.columnType.writeNullIndicator(this, column);
                else
                    ((DataValue) variable.getValue()).writeTo(this, super.writer, column);
            }
        }
        catch (UtilException e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Handles one reply object identified by its code point.
     *
     * @param length     length of the reply object
     * @param codePoint  code point of the reply object
     * @param context    reply context
     * @return           <code>false</code> when processing of the reply should stop
     * @throws SQLException  if an error occurs
     */
    @Override
    public boolean handleReply(int length, int codePoint, ReplyListener context) throws SQLException {

        try {

            // Returning false stops processing of the reply; only 9233 and 9243 can return false
            // here.
            switch (codePoint) {

                case 8450:
                    statementFlags = super.stream.readShort();
                    return true;

                case 8469:
                    super.connection.setQueryAttribute(super.stream.readByte());
                    return true;

                case 8479:
                    // This only ever sets cursorHeld; any other value leaves it unchanged.
                    if (super.stream.readUnsignedByte() == 241)
                        super.cursorHeld = true;
                    return true;

                case 8521:
                    if (super.stream.readUnsignedByte() == 241) {
                        scrollable = true;
                        return true;
                    }
                    scrollable = false;
                    return true;

                case 8528:
                    updatability = super.stream.readByte();
                    return true;

                case 8535:
                    sensitivity = super.stream.readByte();
                    return true;

                case 8706:
                    super.outstandingRequest = false;
                    if (super.closeRequested) {
                        super.warning = super.session.errorFactory.createException(7080);
                        return true;
                    }
                    // length includes 4 bytes already read, so only the rest is skipped.
                    super.stream.skipBytes(length - 4);
                    return true;

                case 8709:
                    super.outstandingRequest = true;
                    super.sendFlag = true;
                    return true;

                case 8715:
                case 8722:
                    super.sendFlag = false;
                    return true;

                case 8716:
                    return true;

                case 8719:
                    super.stream.skipBytes(length - 4);
                    super.outstandingRequest = false;
                    super.sendFlag = false;
                    return true;

                case 9227:
                    readDescription();
                    return true;

                case 9233:
                    readSqlcaReply(context);
                    // Protocol 7 adds the header group before the column descriptors.
                    if (super.session.protocolVersion >= 7)
                        schemaInfo(context);
                    readColumnDescriptions(context);
                    // Operation 3 stops processing once the descriptors are read.
                    if (super.operation == 3)
                        return false;
                    return true;

                case 9242:
                    readQueryDescriptor(length, false);
                    return true;

                case 9243:
                    setOpen(true);
                    // For operations 0 and 1, processing stops once the query is open.
                    if (super.operation != 1 && super.operation != 0)
                        return true;
                    return false;

                default:
                    return super.handleReply(length, codePoint, context);
            }
        }
        catch (UtilException e) {

            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Reads or skips the data of a LOB column, or prepares an empty value when
     * the column has no data.
     *
     * @param column  the column
     * @param skip    <code>true</code> to skip the data
     * @throws SQLException  if an error occurs
     */
    public final void readLobColumn(ColumnInfo column, boolean skip) throws SQLException {

        try {

            int length = (int) column.lobHolder.getLength();
            boolean isNull = false;

            // A zero length means no segment follows, so nothing is read from the stream for this
            // column.
            if (length != 0) {

                super.stream.readDssHeader();
                int segmentLength = super.stream.ddmLength;
                int dataLength;

                // Two segment lengths are special: 32776 takes the length from extendedLength, and
                // 32772 yields -1. Any other value includes the 4-byte segment header, so 104
                // gives 100 data bytes.
                if (segmentLength == 32776)
                    dataLength = super.stream.extLength;
                else if (segmentLength == 32772)
                    dataLength = -1;
                else
                    dataLength = segmentLength - 4;

                // A leading null indicator precedes the data.
                if (column.columnType.isNullable && super.session.protocolVersion >= 7) {
                    // The indicator byte is counted in dataLength and is therefore subtracted; 255
                    // means null. When skipping, the rest is skipped whether or not the value is
                    // null.
                    isNull = super.stream.readUnsignedByte() == 255;
                    dataLength--;
                }

                if (skip)
                    super.stream.skipBytes(dataLength);
                else if (!isNull)
                    readStream(column.lobHolder, dataLength, dataLength);
            }
            else {

                // Character data also covers XML, unless the connection maps LOBs to
                // java.sql.Types.BLOB (2004).
                boolean character = column.isClob() ||
                    (column.isXml() && super.connection.lobJdbcType != 2004);

                // An existing value holder is kept; one is only created when none is set.
                if (column.lobHolder.getLobValue() == null) {

                    if (lobChunkSize > 0) {

                        // A ClobValue gets half the chunk size, for example 16384 for a chunk size
                        // of 32768.
                        if (character)
                            column.lobHolder.setLobValue(new ClobValue(lobChunkSize / 2));
                        else
                            column.lobHolder.setLobValue(new LobValue(lobChunkSize));
                    }
                    else if (character)
                        column.lobHolder.setLobValue(new ClobValue());
                    else
                        column.lobHolder.setLobValue(new LobValue());
                }
            }
        }
        catch (Exception e) {

            throw super.session.errorFactory.createException(e);
        }

        // This runs only when no exception was thrown. The holder stops being pending and the
        // variable's length follows lobSource.
        column.lobHolder.setPending(false);
        column.sqlVariable.setLength(column.lobSource.getLength());
    }

    /**
     * Reads a query descriptor and applies its type descriptions to the columns.
     *
     * @param length         length of the descriptor object
     * @param forParameters  <code>true</code> to describe parameters instead of result columns
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void readQueryDescriptor(int length, boolean forParameters) throws UtilException, SQLException {

        // length includes 4 bytes already consumed before this call. The loop runs until the parts
        // account for the rest exactly.
        int remaining = length - 4;
        int index = 0;

        do {

            int partLength = super.stream.readUnsignedByte();
            byte partType = super.stream.readByte();
            // A part length counts its own length and type fields, 2 bytes in all, so both values
            // drop by 2. A part length of 11 leaves 9 data bytes.
            partLength -= 2;
            remaining -= 2;

            switch (partType) {

                case 112:
                case 113:
                    super.stream.skipBytes(partLength);
                    remaining -= partLength;
                    break;

                case 118:
                case 127: {

                    byte[] data;
                    int offset;

                    // When the whole part is already buffered it is parsed in place without
                    // copying; otherwise it is copied into a new array.
                    if (super.stream.remaining() >= partLength) {
                        data = super.stream.getBuffer();
                        offset = super.stream.getPosition();
                        super.stream.skip(partLength);
                    }
                    else {
                        data = new byte[partLength];
                        super.stream.readBytes(data, 0, partLength);
                        offset = 0;
                    }

                    remaining -= partLength;

                    if (forParameters) {
                        // The first data byte of the part is not a triplet and is skipped. index
                        // carries over between parts, so a second part continues with the next
                        // column.
                        index += parseParameterDescriptor(data, offset + 1, partLength - 1, index);
                        break;
                    }

                    index += parseResultDescriptor(data, offset + 1, partLength - 1, index);
                    break;
                }

                case 120: {

                    // Reads 2 bytes, then a 2-byte header. Only header[0] == 1 carries an
                    // override; otherwise one more byte is consumed and the part ends.
                    super.stream.readShort();
                    remaining -= 2;
                    byte[] header = new byte[2];
                    super.stream.readBytes(header, 0, header.length);
                    remaining -= header.length;

                    if (header[0] != 1) {
                        super.stream.readByte();
                        remaining--;
                        break;
                    }

                    // The override body is 13 bytes (1+1+1+1+1+2+1+1+4), matching remaining -= 13
                    // below.
                    DrdaColumnOverride override = new DrdaColumnOverride();
                    override.type = (short) super.stream.readUnsignedByte();
                    super.stream.readByte();
                    super.stream.readByte();
                    override.localId = (short) super.stream.readUnsignedByte();
                    override.protocolType = super.stream.readUnsignedByte();
                    override.ccsid = super.stream.readShort() & 0xFFFF;
                    override.flags = super.stream.readByte();
                    override.options = super.stream.readByte();
                    override.attributes = super.stream.readInt();

                    if (columnOverrides == null)
                        columnOverrides = new LinkedHashMap<Short, DrdaColumnOverride>();

                    // Entries are keyed by localId, and a repeated localId replaces the earlier
                    // entry. Keys are Short and lookups box a short type, so both sides must stay
                    // short or containsKey never matches.
                    columnOverrides.put(override.localId, override);
                    hasColumnOverrides = true;
                    remaining -= 13;
                    break;
                }

                default: {

                    String[] args = new String[1];
                    args[0] = Integer.toHexString(partType);
                    // An unknown part sets a warning and is skipped, so parsing continues with the
                    // next part.
                    super.warning = super.session.errorFactory.createException(7073, args);
                    super.stream.skipBytes(partLength);
                    remaining -= partLength;
                    break;
                }
            }
        }
        while (remaining != 0);
    }

    /** Applies the type triplets of a descriptor to the result columns; returns the number of columns described. */
    private final int parseResultDescriptor(byte[] data, int start, int length, int index)
            throws UtilException, SQLException {

        // Each triplet is 3 bytes: a type byte read here plus 2 bytes handed to parseDescriptor. A
        // 9-byte range therefore describes 3 columns starting at index.
        int startIndex = index;
        int end = start + length;
        int pos = start;

        while (pos < end) {

            // More triplets than described columns raise an error instead of writing past the
            // array.
            if (index >= columns.length)
                throw super.session.errorFactory.createException(new ArrayIndexOutOfBoundsException(index));

            ColumnInfo column = columns[index];
            short type = (short) (data[pos++] & 0xff);

            // A type equal to an override's localId takes the override's type and character set. A
            // ccsid of 65535 marks binary data and selects the binary converter, and a ccsid of 0
            // keeps the current description.
            if (hasColumnOverrides && columnOverrides.containsKey(type)) {

                DrdaColumnOverride override = columnOverrides.get(type);
                short overrideType = override.type;
                boolean binary = override.ccsid == 65535;
                column.setOverrideType(overrideType, binary);

                if (binary)
                    column.converter = super.session.binaryConverter;
                else if (!column.columnType.isBinary && !binary && override.ccsid != 0)
                    column.converter = super.session.converterCache.getConverter(override.ccsid + "");
            }
            else {
                column.setJdbcType(type);
            }

            // Any nullable column sets hasNullableColumns; only the constructor and clearResult
            // reset it.
            if (column.isNullable()) {

                hasNullableColumns = true;

                if (column.converter == null) {

                    if (column.isXml())
                        column.converter = super.session.xmlConverter;
                    else
                        column.converter = column.columnType.converter;
                }
            }
            else if (column.converter == null) {
                column.converter = column.columnType.converter;
            }

            column.columnType.readVarLength(this, column, data, pos);
            pos += 2;

            // An existing value is reused; one is only created for columns that have none.
            if (column.dataValue == null)
                column.setDataValue(column.columnType.createValue(column));

            index++;
        }

        return index - startIndex;
    }

    /** Applies the type triplets of a descriptor to the parameter columns; returns the number of columns described. */
    private final int parseParameterDescriptor(byte[] data, int start, int length, int index)
            throws UtilException, SQLException {

        // Marks the column list as coming from the server, so setDescriptorArea keeps it.
        describedByResult = true;

        if (columnList == null)
            columnList = new ArrayList<ColumnInfo>();

        int end = start + length;
        int startIndex = index;
        int pos = start;

        while (pos < end) {

            int variableIndex = index + 1;
            DrdaSqlVariable variable = descriptorArea.getParameter(variableIndex);
            // A variable found through getParameter is an output parameter; one found through
            // getVariable is not.
            boolean outputParameter = true;

            if (variable == null) {
                variable = descriptorArea.getVariable(variableIndex);
                outputParameter = false;
            }

            ColumnInfo column = null;

            // An entry already at this index is reused and rebound to the current variable. Only
            // missing positions are appended.
            if (columnList.size() > index) {
                column = columnList.get(index);
                column.sqlVariable = variable;
            }

            if (column == null) {
                column = new ColumnInfo(super.session, variable);
                columnList.add(column);
            }
            else {
                column.outputParameter = outputParameter;
            }

            short type = (short) (data[pos++] & 0xff);

            if (hasColumnOverrides && columnOverrides.containsKey(type)) {

                DrdaColumnOverride override = columnOverrides.get(type);
                short overrideType = override.type;
                boolean binary = override.ccsid == 65535;
                column.setOverrideType(overrideType, binary);

                if (binary)
                    column.converter = super.session.binaryConverter;
                else if (!column.columnType.isBinary)
                    column.converter = super.session.converterCache.getConverter(override.ccsid + "");
            }
            else {

                column.setJdbcType(type);

                if (column.converter == null) {

                    if (column.isXml())
                        column.converter = super.session.xmlConverter;
                    else
                        column.converter = column.columnType.converter;
                }

                // Only on the non-override path is the variable given the column's description.
                variable.description = column.converter;
            }

            column.columnType.readVarLength(this, column, data, pos);
            pos += 2;

            // A variable with sqlType -1 takes the described JDBC type.
            if (variable.sqlType == -1)
                variable.sqlType = column.getJdbcType();

            // A value already bound to the variable is kept and shared with the column.
            DataValue value = (DataValue) variable.getValue();

            if (value == null)
                value = column.columnType.createValue(column);

            column.setDataValue(value);
            index++;
        }

        return index - startIndex;
    }

    /**
     * Read one row of parameter values from the response.
     *
     * @exception UtilException if an error occurs
     */
    public final void readColumnValues() throws SQLException, UtilException {

        boolean isNull = false;
        int size = columnList.size();
        // One indicator byte covers the whole row. 0xFF marks every value null, and no value data
        // follows.
        byte indicatorByte = super.stream.readByte();

        if (indicatorByte == (byte) 0xFF)
            isNull = true;

        for (int i = 0; i < size; i++) {

            ColumnInfo col = columnList.get(i);

            // Lookup order is output parameter first, then variable.
            if (col.sqlVariable == null)
                col.sqlVariable = descriptorArea.getParameter(i + 1);

            if (col.sqlVariable == null)
                col.sqlVariable = descriptorArea.getVariable(i + 1);


            // dataValue must be non-null here, or the row cannot be stored.
            DataValue value = col.dataValue;

            if (isNull)
                value.setNullFlag(true);
            else  {
                value.readFrom(this, stream, col);
            }
        }
    }

    /**
     * Reads the column descriptions of the statement.
     *
     * @throws UtilException  if an error occurs
     * @throws SQLException
     */
    public final void readDescription() throws UtilException, SQLException {

        // From protocol 7 the description uses the grouped format and the connection's reply
        // context.
        if ((super.session.protocolVersion >= 7)) {
            schemaInfo(connection.replyContext);
            readColumnDescriptions(connection.replyContext);
        }
        else {

            String tmp;
            // This local shadows the field, so the columnCount field is not changed.
            int columnCount = super.stream.readShortValue();

            clearColumns();
            columns = new ColumnInfo[columnCount];
            metaData = null;

            for (int i = 0; i < columnCount; i++) {

                columns[i] = new ColumnInfo(super.session, new DrdaResultColumn());
                ColumnInfo column = columns[i];

                column.label = super.stream.readCcsidString(i + 1);

                // The name falls back to the label.
                tmp = super.stream.readStringOrDefault(column.label);

                column.name = tmp;
                // skip two length-prefixed fields
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());
            }
        }
    }

    /**
     * Reads the column descriptors of a describe reply, either into the column list
     * (when describing parameters) or into the columns array.
     *
     * @param context  reply context
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void readColumnDescriptions(ReplyListener context) throws UtilException, SQLException {

        // Operation 4 describes parameters into columnList and the descriptor metadata. Any other
        // operation replaces the columns array and drops cached metadata.
        boolean describeParameters = super.operation == 4;
        short count = super.stream.readShortValue();

        if (describeParameters) {

            if (columnList == null)
                columnList = new ArrayList<ColumnInfo>();
            else
                columnList.clear();

            if (pendingColumns != null)
                pendingColumns.clear();

            columnsPopulated = false;
            describedByResult = true;
        }
        else {
            clearColumns();
            columns = new ColumnInfo[count];
            metaData = null;
        }

        for (int i = 0; i < count; i++) {

            boolean isVariable = false;
            DrdaSqlVariable variable;

            if (describeParameters) {

                // Here variables are looked up before output parameters, the reverse of
                // buildColumnList. A placeholder variable is made when neither exists.
                variable = descriptorArea.getVariable(i + 1);
                isVariable = variable != null;

                if (variable == null)
                    variable = descriptorArea.getParameter(i + 1);

                if (variable == null)
                    variable = new DrdaSqlVariable(super.connection.dataContext);
            }
            else {
                variable = null;
            }

            short precision = super.stream.readShortValue();
            short scale = super.stream.readShortValue();
            int length = 0;
            long longLength = 0L;

            if (super.session.protocolVersion >= 6) {

                longLength = super.stream.readLongBits();

                // From protocol 6 the length is 8 bytes. Values of 2147483647 and above, such as
                // 3000000000, leave length at 0 and are carried only in longLength.
                if (longLength < 2147483647L)
                    length = (int) longLength;
            }
            else {
                length = super.stream.readIntValue();
            }

            short sqlType = super.stream.readShortValue();
            short ccsid = super.stream.readShort();

            // From protocol 9 an extra 8-byte field follows, and it must be zero.
            if (super.session.protocolVersion >= 9 && super.stream.readLong() != 0L)
                throw super.session.errorFactory.createException(7140);

            // ccsid is a signed short, so an all-ones value reads as -1. The mask turns it into
            // 65535 for the binary test.
            boolean binary = (ccsid & 0xffff) == 65535;

            // This applies only to entries found through getVariable and to non-binary columns.
            if (isVariable && !binary && sqlType == 453)
                sqlType = 449;

            ColumnInfo column = new ColumnInfo(super.connection.dbConnection, variable);
            column.initialize(sqlType, binary, length, precision, scale, ccsid, describeParameters);
            column.columnType.setIndicatorDefaults(column, length, precision, scale, longLength);

            // When codePageOverride is set, it replaces the server's ccsid as the converter name.
            if (ccsid != 0 && ccsid != 65535 && ccsid != -1) {

                try {

                    if (super.connection.codePageOverride != null)
                        column.errorCodeName = super.connection.codePageOverride;
                    else
                        column.errorCodeName = ccsid + "";

                    column.converter = super.session.converterCache.getConverter(column.errorCodeName);
                }
                catch (UtilException e) {
                    // the type defaults below apply
                }
            }

            // Parameter columns take the type's description; result columns take the type's
            // default description.
            if (column.converter == null) {

                if (variable != null) {
                    column.errorCodeName = column.columnType.dbName;
                    column.converter = column.columnType.valueAccessor;
                }
                else {
                    column.errorCodeName = column.columnType.sqlName;
                    column.converter = column.columnType.converter;
                }
            }

            if (super.session.protocolVersion < 7) {

                column.label = super.stream.readCcsidString(i + 1);
                column.name = super.stream.readStringOrDefault(column.label);
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());

                if (super.session.protocolVersion >= 6)
                    skipColumnNames(column, context);

                // Before protocol 7 there is no extended group, so type codes 30 and 31 alone mark
                // a LOB.
                if (column.columnType.typeCode == 30
                        || column.columnType.typeCode == 31)
                    column.lob = true;
            }
            else {
                readColumnGroup(column, i, context);
            }

            if (super.operation == 4) {

                // columnsPopulated becomes true at the first nullable parameter and stays true,
                // which makes writeParameterValues reset pendingColumns.
                if (!columnsPopulated && column.isNullable())
                    columnsPopulated = true;

                columnList.add(column);

                // Metadata is indexed from 0, while variables are looked up from 1.
                DrdaSqlVariableMetadata md = descriptorArea.getMetadata(i);

                if (md == null)
                    md = new DrdaSqlVariableMetadata();

                md.precision = column.getPrecision();
                int columnScale = column.getScale();
                // A scale of -1 is stored as 0.
                md.scale = columnScale == -1 ? 0 : columnScale;
                md.nullable = column.columnType.isNullable ? 1 : 0;
                md.typeName = column.columnType.sqlTypeName;
                md.hasLength = column.columnType.hasLength;
                md.parameterMode = column.parameterMode;
                md.sqlType = column.getJdbcType();
                md.displaySize = column.getDisplaySize();
            }
            else {
                columns[i] = column;
            }
        }
    }

    /**
     * Reads the descriptor header group of a describe reply.
     *
     * @param context  reply context
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void schemaInfo(ReplyListener context) throws UtilException, SQLException {

        // A 255 byte means the group is absent and nothing else is read.
        if (super.stream.readUnsignedByte() != 255) {

            // Six fixed 2-byte fields, 12 bytes in all, are skipped.
            super.stream.skipBytes(2);
            super.stream.skipBytes(2);
            super.stream.skipBytes(2);
            super.stream.skipBytes(2);
            super.stream.skipBytes(2);
            super.stream.skipBytes(2);

            if (super.session.protocolVersion >= 9 && super.stream.readShort() != 0)
                throw super.session.errorFactory.createException(7141);

            super.stream.skipBytes(super.stream.readShort());
            // The name is read only to advance the stream; its value is discarded.
            super.stream.readStringOrDefault(
                new String(super.connection.dbConnection.getDatabaseName()));

            // Protocol 10 adds two more length-prefixed fields.
            if (super.session.protocolVersion >= 10) {

                short firstLength = super.stream.readShort();
                super.stream.skipBytes(firstLength);
                short secondLength = super.stream.readShort();
                super.stream.skipBytes(secondLength);
            }
        }
    }

    /**
     * Reads the name group of a column descriptor.
     *
     * @param column   the column
     * @param index    zero based column index
     * @param context  reply context
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void readColumnGroup(ColumnInfo column, int index, ReplyListener context)
            throws UtilException, SQLException {

        if (super.stream.readUnsignedByte() != 255) {

            super.stream.skipBytes(2);
            column.name = super.stream.readCcsidString(index + 1);
            // label starts as the name; readColumnExtendedInfo may replace it.
            column.label = column.name;
            // This string is read and discarded.
            super.stream.readCcsidString(-1);
            super.stream.skipBytes(super.stream.readShort());
            super.stream.skipBytes(super.stream.readShort());
            skipColumnNames(column, context);
            readColumnExtendedInfo(column, index, context);
        }
    }

    /**
     * Skips the optional name fields of a column descriptor.
     *
     * @param column   the column
     * @param context  reply context
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void skipColumnNames(ColumnInfo column, ReplyListener context) throws UtilException, SQLException {

        if (super.stream.readUnsignedByte() != 255) {

            if (super.session.protocolVersion >= 7) {

                super.stream.skipBytes(4);
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());

                if (super.session.protocolVersion >= 10) {

                    short firstLength = super.stream.readShort();
                    super.stream.skipBytes(firstLength);
                    short secondLength = super.stream.readShort();
                    super.stream.skipBytes(secondLength);
                }
            }
            else {
                super.stream.skipBytes(super.stream.readShort());
                super.stream.skipBytes(super.stream.readShort());
            }
        }
    }

    /**
     * Reads the extended group of a column descriptor.
     *
     * @param column   the column
     * @param index    zero based column index
     * @param context  reply context
     * @throws UtilException  if an error occurs
     * @throws SQLException   if an error occurs
     */
    public final void readColumnExtendedInfo(ColumnInfo column, int index, ReplyListener context)
            throws UtilException, SQLException {

        if (super.stream.readUnsignedByte() != 255) {

            // Only a value of exactly 1 marks the column updatable.
            if (super.stream.readShort() == 1)
                column.updatable = true;

            super.stream.skipBytes(2);

            if (super.stream.readShort() != 0)
                column.lob = true;

            column.parameterMode = super.stream.readShortValue();

            if (super.session.protocolVersion >= 9) {

                // Protocol 9 adds two shorts that must both be zero.
                if (super.stream.readShort() != 0)
                    throw super.session.errorFactory.createException(7141);

                if (super.stream.readShort() != 0)
                    throw super.session.errorFactory.createException(7142);
            }

            super.stream.skipBytes(super.stream.readShort());
            super.stream.skipBytes(super.stream.readShort());
            super.stream.skipBytes(super.stream.readShort());
            column.schema = super.stream.readStringOrDefault("");
            super.stream.skipBytes(super.stream.readShort());
            super.stream.skipBytes(super.stream.readShort());
            // The label falls back to the column name.
            column.label = super.stream.readStringOrDefault(column.name);

            if (super.session.protocolVersion >= 10) {

                short firstLength = super.stream.readShort();
                super.stream.skipBytes(firstLength);
                short secondLength = super.stream.readShort();
                super.stream.skipBytes(secondLength);
            }
        }
        else if (column.columnType.typeCode == 30
                || column.columnType.typeCode == 31) {
            // Without the extended group, type codes 30 and 31 still mark a LOB.
            column.lob = true;
        }
    }

    /**
     * Builds result set metadata from the described columns.
     *
     * @return DrDa result set meta data
     */
    public final DB2ResultSetData getMetaData() {

        // Built once and cached. readDescription, readColumnDescriptions and clearResult set
        // metaData to null so it is rebuilt. columns must be non-null.
        if (metaData == null) {

            metaData = new DB2ResultSetData();
            int columnCount = columns.length;

            for (int i = 0; i < columnCount; i++) {

                DrdaResultColumn meta = new DrdaResultColumn();
                ColumnInfo column = columns[i];
                DrdaConstants.populateColumn(meta, column, super.session.typeInfo.valueConverter);
                meta.lob = column.lob;
                meta.signed = column.columnType.isSigned;
                meta.updatable = column.updatable;
                meta.hasLength = column.columnType.hasLength;
                meta.nullable = column.isNullable() ? 1 : 0;
                meta.label = column.label;
                meta.name = column.name;
                meta.description = column.converter;
                meta.errorCode = column.errorCodeName;
                meta.schemaName = column.schema;
                meta.tableName = column.tableName;
                // Type codes 30 and 31 always report a precision of 1
                if (column.columnType.typeCode != 30 && column.columnType.typeCode != 31) {
                    meta.precision = column.descriptor.precision;
                }
                else {
                    meta.precision = 1;
                }
                meta.sqlTypeName = column.columnType.sqlTypeName;
                // legacy is set only below protocol 7 with extended isolation.
                if (super.session.protocolVersion < 7) {
                    if (super.session.extendedIsolation) {
                        meta.legacyFlag = true;
                    }
                }
                metaData.addColumn(meta);
            }
        }

        return metaData;
    }

    /** Clear the columns array. */
    public final void clearColumns() {

        // metaData is left as is; callers that replace columns reset it themselves.
        if (columns != null)
            columns = null;
    }

    /** Add a column which does not yet have the required sizing information to a list of columns. */
    public void addPendingColumn(ColumnInfo col) {

        // pendingColumns must exist. It is created by buildColumnList and, when columnsPopulated
        // is set, by writeParameterValues.
        pendingColumns.add(col);
    }

    /** Add a column to output columns array. */
    public void addOutputColumn(ColumnInfo column) {

        // outputColumns must be non-null before this is called.
        outputColumns.add(column);
    }

    /** A parameter went as a LOB locator or EXTDTA. */
    public boolean hasLocatorParameters;
    /** Bytes a LOB value holds in memory at a time; 0 for the whole value. */
    public int lobChunkSize;
    /** Rows of the cursor are copied per row rather than bound in place. */
    public boolean cached;
    /** Streamed LOB columns of the current row, read in column order. */
    public ArrayList<ColumnInfo> cachedColumns;
    public DrdaQueryOptions cursorInfo;
    public boolean cursorOpen;
    private boolean cacheable;
    private boolean moreRows;
    /** The result sets a procedure call returned, and their cursors. */
    public int resultSetCount;
    public DB2BaseStatement[] cachedCursors;
    public DB2BaseStatement[] resultCursors;
    /** The request must be sent again, after a new describe of its parameters. */
    public boolean resendRequired;
    /** The statement ran without a prepare (EXCSQLIMM). */
    public boolean directExecution;

    /** The parameters of the next execution. */
    public void setParams(DB2ParamBlock params) {
        setDescriptorArea(params);
    }

    /** The update count of the last execution (SQLERRD3 of its SQLCA). */
    public int getUpdateCount() {
        return returnCode;
    }

    /** The return status of a procedure call (SQLERRD1 of its SQLCA). */
    public int getReturnStatus() {
        return resultLength;
    }

    /** 2 when the execution left result sets to read, 1 when it is done. */
    public int nextResultState() {
        return resultSetCount > 0 ? 2 : 1;
    }

    /** The rows of an open query wait in the reply stream: its close skips the rest of the block. */
    public boolean isCacheable() {
        return cacheable || isOpen();
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /** The query is open on the server. */
    public boolean isCursorOpen() {
        return sendFlag;
    }

    public boolean isForwardOnly() {
        return connection.forwardOnly;
    }

    /** Whether rows are left to read. */
    public void setMoreRows(boolean moreRows) {
        this.moreRows = moreRows;
    }
}
