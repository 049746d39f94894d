package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2Statement;
import macromedia.jdbc.db2base.DB2ParamBatches;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * Runs statements that return no cursor of their own: SQL text at once (EXCSQLIMM), SET
 * statements (EXCSQLSET), and prepared statements with their parameter data (EXCSQLSTT + SQLDTA).
 * Under autocommit the last request of a chain is followed by a commit (RDBCMM).
 */
public class DrdaDirectCommand extends DRDAStatement {

    static final int EXCSQLIMM = 0x200A, EXCSQLSTT = 0x200B, EXCSQLSET = 0x2014, RDBCMM = 0x200E;
    static final int SQLSTT = 0x2414, SQLDTA = 0x2412, FDODSC = 0x0010, FDODTA = 0x147A;
    /** EXCSQLSTT of a call: the procedure (PRCNAM), output expected (OUTEXP), result sets at most (MAXRSLCNT). */
    static final int PRCNAM = 0x2138, OUTEXP = 0x2111, MAXRSLCNT = 0x2140;
    /** The output values of a call (SQLDTARD). */
    static final int SQLDTARD = 0x2413;
    /**
     * The result sets of a call: their sections (RSLSETRM, PKGSNLST of PKGNAMCSN) and count
     * (SQLRSLRD), then per result set its replies from OPNQRYRM on (SQLCINRD, QRYDSC, its first
     * rows in QRYDTA), kept apart for its cursor.
     */
    static final int RSLSETRM = 0x2219, PKGSNLST = 0x2139, PKGNAMCSN = 0x2113, SQLRSLRD = 0x240E, OPNQRYRM = 0x2205;
    /** The sections of the result sets of the call, and the replies of the one being read. */
    private java.util.List<DrdaQueryOptions> resultSections;
    /**
     * The position in resultSections of the next result set to get a cursor.
     */
    private int resultIndex;
    /**
     * Null between result sets; it holds the kept replies only while one is being read.
     */
    private java.io.ByteArrayOutputStream kept;
    /**
     * The offset in kept of the header of the last DSS written, so its format byte can later end
     * the chain.
     */
    private int lastKept;

    /** The update counts of a batch, one per row or text as their replies come. */
    public int[] rowCounts;
    public boolean batchMode;
    /**
     * True by default, so a statement run outside a batch counts as the last of its own batch.
     */
    public boolean lastInBatch = true;
    public int completedCount;
    public boolean describedBatch;
    public boolean describePending;
    public String procedureName;
    public DrdaQueryOptions batchQueryOptions;
    /** The update count of the execution, kept apart from the SQLCARD of a commit chained after it. */
    private int updateCount;
    /**
     * Once an ENDUOWRM is seen, every later SQLCARD is the commit's; only resetStatement clears
     * it.
     */
    private boolean commitReplied;

    /** A command of statement's, its requests written to writer and its replies read from reader. */
    /** The statement the command runs for. */
    private final DB2Statement owner;

    public DrdaDirectCommand(DB2ImplConnection connection, DrdaConnection session, DrdaReader reader, DrdaOutputBuffer writer,
            DB2Statement statement, DrdaQueryOptions options, boolean cursorHeld) {
        super(connection, session, reader, writer, options, cursorHeld);
        owner = statement;
    }

    /** EXCSQLIMM: runs the SQL text without a prepare; index is its place in a batch of texts. */
    public void addImmediate(String sql, int index) throws SQLException {
        // Batch text 0 goes with correlation 1; a commit after it takes the next correlation.
        addText(EXCSQLIMM, sql, index + 1);
        directExecution = true;
    }

    /** EXCSQLSET: runs a SET statement. */
    public void addSetStatement(String sql, int index) throws SQLException {
        addText(EXCSQLSET, sql, index + 1);
    }

    /** Sends a statement text on its own, such as the one a pooled connection is given back with. */
    public void addRequest(String sql) throws SQLException {
        addImmediate(sql, 0);
    }

    /** The command with its PKGNAMCSN, then the text as SQLSTT (L7: 00, length, text, FF). */
    private void addText(int command, String sql, int correlation) throws SQLException {
        try {
            boolean commit = commitFollows();
            // 0x50 chains the request to an object with the same correlation, the SQLSTT that
            // follows.
            int dss = writer.beginPacket((short) 1, (short) 0x50, correlation);
            int at = writer.reserveAndWriteShort((short) command);
            writer.writeSection(statement, false, false);
            writer.finishSegment(at);
            writer.writeBlockLength(dss);
            // 0x40 chains to a further request with a new correlation (the commit or the next
            // statement); 0x00 ends the chain.
            dss = writer.beginPacket((short) 3, (short) (commit || !lastRequest ? 0x40 : 0x00), correlation);
            at = writer.reserveAndWriteShort((short) SQLSTT);
            if (session.protocolLevel >= 7) {
                writer.writeByte(0x00);
                writer.writeIntLengthStringAs(sql, session.converter);
                writer.writeByte(0xFF);
            } else {
                // Below level 7 the text carries a two-byte length, and a zero length follows it.
                writer.writeShortLengthStringAs(sql, session.converter);
                writer.writeShort(0);
            }
            writer.finishSegment(at);
            writer.writeBlockLength(dss);
            if (commit) {
                addCommit(correlation + 1);
            }
        } catch (UtilException e) {
            throw session.exceptions.wrap(e);
        }
    }

    /**
     * EXCSQLSTT of the prepared statement at correlation position, then its parameters as SQLDTA:
     * their descriptor (FDODSC) and values (FDODTA), and the data of LOB values as EXTDTA.
     */
    public void addExecute(int position, boolean allRows, DB2ParamBatches batches) throws SQLException {
        try {
            boolean commit = commitFollows();
            // Without a descriptor area or with no columns, no SQLDTA is sent, and the EXCSQLSTT
            // itself chains to the commit or ends the chain.
            boolean params = descriptorArea != null && columnCount != 0;
            int dss = writer.beginPacket((short) 1, (short) (params ? 0x50 : commit ? 0x40 : 0x00), position);
            int at = writer.reserveAndWriteShort((short) EXCSQLSTT);
            // a call runs in a fixed section of its package: 1 without parameters, 2 with them
            writer.writeSection(statement, procedureCall, params);
            if (procedureCall) {
                // the procedure named, its output parameters asked for, and every result set
                int name = writer.reserveAndWriteShort((short) PRCNAM);
                writer.writeString(procedureName);
                writer.finishSegment(name);
                if (owner.countOutputParams() > 0) {
                    // OUTEXP is 5 bytes long: its four-byte header and one byte of value.
                    writer.writeShort(5);
                    writer.writeShort(OUTEXP);
                    writer.writeByte(0xF1);
                }
                writer.writeShort(6);
                writer.writeShort(MAXRSLCNT);
                writer.writeShort(0xFFFF);
            }
            writer.finishSegment(at);
            writer.writeBlockLength(dss);
            if (params) {
                short chained = (short) (commit || !lastRequest ? 0x40 : 0x00);
                dss = writer.beginPacket((short) 3, chained, position);
                int data = writer.reserveAndWriteShort((short) SQLDTA);
                at = writer.reserveAndWriteShort((short) FDODSC);
                writeParameters();
                writer.finishSegment(at);
                at = writer.reserveAndWriteShort((short) FDODTA);
                // A fresh list per execution; writing the values queues each LOB column whose data
                // must follow as EXTDTA.
                pendingColumns = new java.util.ArrayList<>();
                writeParameterValues();
                writer.finishSegment(at);
                writer.finishSegment(data);
                writer.writeBlockLength(dss);
                // the LOB values queued by their types follow, each as EXTDTA of the same request
                int lobs = pendingColumns.size();
                if (lobs > 0) {
                    // The SQLDTA's format byte becomes 0x53, chained with the same correlation,
                    // because the EXTDTAs belong to this request. Its own chaining passes to the
                    // last EXTDTA: with two LOBs the first goes with 0x50 and the second with
                    // chained.
                    writer.buffer[dss + 3] = 0x50 | 3;
                }
                for (int i = 0; i < lobs; i++) {
                    ColumnInfo column = pendingColumns.get(i);
                    column.columnType.writeValueWithLength(this, writer, column, column.lobValue,
                            i < lobs - 1 ? 0x50 : chained, position);
                }
            }
            if (commit) {
                addCommit(position + 1);
            }
            directExecution = false;
        } catch (UtilException e) {
            try {
                // A failure of the reset is dropped so the original error is the one thrown.
                writer.resetPosition();
            } catch (UtilException ignored) {
            }
            throw session.exceptions.wrap(e);
        }
    }

    /** A commit ends the chain when autocommit is on and this is the last request of the unit of work. */
    private boolean commitFollows() {
        // a call commits once its result sets are read (DB2Statement.executeStep)
        return lastRequest && lastInBatch && connection.autoCommit && connection.inTransaction && !procedureCall;
    }

    /** RDBCMM, counted as a commit as soon as it is queued (as the close of a cursor does). */
    private void addCommit(int correlation) throws UtilException {
        int dss = writer.beginPacket((short) 1, (short) 0, correlation);
        int at = writer.reserveAndWriteShort((short) RDBCMM);
        writer.finishSegment(at);
        writer.writeBlockLength(dss);
        // The state is marked committed as soon as the commit is queued, before its reply is read.
        session.transactionState.committed();
        session.baseConnection.commitCount++;
    }

    /**
     * The SQLCARD of an execution gives its update count (in a batch, that of the next row until one
     * fails); the SQLCARD after an ENDUOWRM is the commit's.
     */
    @Override
    public boolean handleReply(int length, int codePoint, ReplyListener listener) throws SQLException {
        if (codePoint == 0x220C) {
            // This is set before anything else, so the SQLCARD that follows is handled as the
            // commit's.
            commitReplied = true;
        }
        try {
            // After an RSLSETRM, every reply from the first OPNQRYRM on is kept for its cursor
            // instead of being handled; PKGSNLST and SQLRSLRD before it are handled here.
            if (resultSections != null && (kept != null || codePoint == OPNQRYRM)) {
                keep(length, codePoint);
                return true;
            }
            switch (codePoint) {
                case SQLDTARD:
                    // the output values of a call: their descriptor and data follow as items of their own
                    return true;
                case FDODSC:
                    readQueryDescriptor(length, true);
                    return true;
                case RSLSETRM:
                    resultSections = new java.util.ArrayList<>();
                    resultIndex = 0;
                    return true;
                case PKGSNLST:
                    return true;
                case PKGNAMCSN:
                    // A PKGNAMCSN outside a result set list, or after SQLRSLRD has given the
                    // count, is handled as an ordinary reply.
                    if (resultSections == null || resultSetCount > 0) {
                        break;
                    }
                    // a result set's section: RDBNAM, RDBCOLID, PKGID (18 each), PKGCNSTKN, PKGSN
                    DrdaQueryOptions section = new DrdaQueryOptions(stream.readStringLocal(18).trim(),
                            stream.readStringLocal(18).trim(), stream.readStringLocal(18).trim(), 0, null);
                    section.consistencyToken = stream.readStringLocal(8);
                    section.sectionNumber = stream.readShort();
                    resultSections.add(section);
                    return true;
                case SQLRSLRD:
                    resultSetCount = stream.readShortValue();
                    // Six bytes are consumed: the four-byte header and the two-byte count; the
                    // rest of the reply is skipped.
                    stream.skipBytes(length - 6);
                    // cachedCursors and resultCursors are one array, with one slot per announced
                    // result set.
                    cachedCursors = resultCursors = new macromedia.jdbc.db2.DB2BaseStatement[resultSetCount];
                    return true;

                case FDODTA:
                    // the SQLCA of the call, then the row of parameter values
                    hasSqlca = false;
                    readSqlcaReply(listener);
                    hasReturnStatus = hasSqlca;
                    readColumnValues();
                    return true;
                default:
                    break;
            }
        } catch (UtilException e) {
            throw session.exceptions.wrap(e);
        }
        // Cleared so that after the superclass reads the SQLCARD, hasSqlca tells whether this
        // call's own SQLCA was present.
        if (codePoint == 0x2408 && procedureCall && !commitReplied) {
            hasSqlca = false;
        }
        boolean more = super.handleReply(length, codePoint, listener);
        if (codePoint == 0x2408 && procedureCall && !commitReplied) {
            // the SQLCA of a call holds its return status (SQLERRD1)
            hasReturnStatus = hasSqlca;
        }
        if (codePoint == 0x2408 && describePending) {
            // the SQLCARD of the prepare that leads a batch's chain
            describePending = false;
        } else if (codePoint == 0x2408 && !commitReplied) {
            updateCount = returnCode;
            // a batch counts the rows done before the first that failed
            if (batchMode && rowCounts != null && completedCount < rowCounts.length && pendingError == null) {
                rowCounts[completedCount++] = returnCode;
            }
        }
        return more;
    }

    /** Reads the replies; each result set of a call gets a cursor that reads the replies kept for it. */
    @Override
    public void processReplies(ReplyListener listener) throws SQLException {
        try {
            super.processReplies(listener);
        } finally {
            // Runs even when reading fails, so the last result set still gets its cursor. Clearing
            // the sections keeps a later read from reusing them.
            if (resultSections != null) {
                keepResult(listener);
                resultSections = null;
            }
        }
    }

    /**
     * Keeps a reply of a result set as a DSS of its own (chained to the next); an OPNQRYRM starts
     * the replies of the next result set.
     */
    private void keep(int length, int codePoint) throws SQLException, UtilException {
        if (codePoint == OPNQRYRM) {
            // An OPNQRYRM closes off the previous result set's replies before a new buffer starts.
            keepResult(null);
            kept = new java.io.ByteArrayOutputStream();
        }
        // length counts the four bytes of length and code point, which are not part of the body.
        byte[] body = new byte[length - 4];
        stream.readBytes(body, 0, body.length);
        lastKept = kept.size();
        // A six-byte DSS header is written: its length is the object's plus 6, then D0, format
        // 0x53 (chained, same correlation, object) and correlation 1. A 20-byte reply becomes 00
        // 1A D0 53 00 01 00 14 and its code point.
        kept.write(new byte[] { (byte) (length + 6 >> 8), (byte) (length + 6), (byte) 0xD0, 0x53, 0, 1,
            (byte) (length >> 8), (byte) length, (byte) (codePoint >> 8), (byte) codePoint }, 0, 10);
        kept.write(body, 0, body.length);
    }

    /**
     * The cursor of the result set whose replies were kept: it reads them (their last DSS ends the
     * chain), then fetches further blocks with the result set's own section.
     */
    private void keepResult(ReplyListener listener) throws SQLException {
        // Nothing is kept, or there are more result sets than SQLRSLRD announced; no cursor is
        // made.
        if (kept == null || resultIndex >= resultSetCount) {
            return;
        }
        byte[] replies = kept.toByteArray();
        kept = null;
        // The last DSS becomes 0x03, an unchained object, so the cursor stops reading after it.
        replies[lastKept + 3] = 0x03;
        macromedia.db2util.LobValue bytes = new macromedia.db2util.LobValue();
        bytes.setValueBytes(replies);
        macromedia.jdbc.db2.DB2BaseStatement cursor = session.cursorFactory.create(macromedia.jdbc.db2.DB2BaseStatement.class, this);
        // A listener is null when a cursor is made mid-reply from keep; the connection's reply
        // context is used then.
        cursor.setContext(listener != null ? listener : connection.replyContext);
        cursor.reexecute(bytes, replies.length, null, resultSections.get(resultIndex), true);
        // Cursors fill the slots in the order their OPNQRYRMs arrived.
        cachedCursors[resultIndex++] = cursor;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    /** An update count reported ahead (updatePending) is the next step's state once; the results end after it. */
    @Override
    public int nextResultState() {
        // The pending state is returned once; the next call goes on to the superclass.
        if (updatePending) {
            updatePending = false;
            return pendingState;
        }
        return super.nextResultState();
    }

    @Override
    public void resetStatement() throws SQLException {
        super.resetStatement();
        procedureCall = updatePending = false;
        updateCount = resultSetCount = 0;
        commitReplied = false;
    }

    /** Forgets the result sets of the last call. */
    public void clearCache() {
        cachedCursors = null;
        resultCursors = null;
        resultSetCount = 0;
    }

    /** Ends the command's results, as when a pooled connection is given back. */
    public void release() {
        clearCache();
    }
}
