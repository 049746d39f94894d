/*
 * Exposes a DRDA cached cursor as a statement result that the connection cache can pool and reuse.
 * The constructors, attach and onReuse bind a cursor and connection. fetch reads cached column
 * values and links any not-yet-loaded large values of types 20 and 19 into chains headed by
 * lobHead and blobHead. close drains pending replies, loads every chained value, sends the close
 * request, releases the cursors, and returns the statement to the cache when refCount is zero.
 * getMetaData builds column descriptions once per cursor, and the read/write entry and lob methods
 * hand spilling to a RandomAccessFile to DB2EntryChain and DB2ResultChain.
 */
package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.db2util.IUtilCacheable;
import macromedia.db2util.IUtilCacheableArgs;
import macromedia.db2util.LobValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaCachedCursor;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaConstants;
import macromedia.jdbc.db2.drda.DrdaQueryOptions;
import macromedia.jdbc.db2.drda.DrdaReader;
import macromedia.jdbc.db2.drda.DrdaStatementReply;
import macromedia.jdbc.db2base.BaseCharLob;
import macromedia.jdbc.db2base.BaseLobEntry;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2ImplStatement;
import macromedia.jdbc.db2base.DrdaSqlDescriptorArea;
import macromedia.jdbc.db2base.DB2ResultSetData;

public class DB2BaseStatement extends DB2AbstractStatement
        implements IUtilCacheable {

    private static String footprint = "$Revision: #12 $";

    /**
     * Cursor that carries this statement's requests and replies; close and reset set it to null,
     * and attach or onReuse acquire a new one.
     */
    public DrdaCachedCursor request;
    /**
     * Set by the no-arg constructor, markClosed and the end of a successful close; while it is
     * set, close returns early and advance returns false.
     */
    boolean closed;
    DrdaConnection connection;
    /**
     * Set by reexecute and cleared by reset and onReuse.
     */
    boolean sent;
    /**
     * Cached result of getMetaData; close, reset and onReuse clear it so the next call rebuilds it
     * from the current cursor.
     */
    DB2ResultSetData metaData;
    /**
     * Head of a chain of type-20 values that fetch found not fully loaded; close walks it through
     * getParent and loads each value before it sends its request.
     */
    CacheChainNode<DB2ResultChain> lobHead;
    /**
     * Head of the matching chain for type-19 values, walked the same way in close.
     */
    CacheChainNode<DB2EntryChain> blobHead;
    String cacheKey;
    int rowIndex;
    int rowLimit;
    int cursorPosition;
    int resultId;
    /** The state of the cursor of a procedure's result set (SQLCSRHLD). */
    public DrdaQueryOptions cursorInfo;

    public DB2BaseStatement(DrdaCachedCursor request, DrdaConnection connection)
            throws SQLException {
        this.cacheKey = null;
        this.rowIndex = 0;
        this.rowLimit = 0;

        // These two start at -1, the same values reset restores, while rowIndex and rowLimit start
        // at 0.
        this.cursorPosition = -1;
        this.resultId = -1;

        this.request = request;
        this.closed = false;
        this.sent = false;
        this.connection = connection;
        this.metaData = null;
    }

    /**
     * Acquires its cursor from the connection's cache for the given statement instead of taking
     * one directly; metaData keeps its default null.
     */
    public DB2BaseStatement(DRDAStatement statement, DrdaConnection connection)
            throws SQLException {
        this.cacheKey = null;
        this.rowIndex = 0;
        this.rowLimit = 0;

        this.cursorPosition = -1;
        this.resultId = -1;

        this.request = connection.cache.acquire(DrdaCachedCursor.class, statement);
        this.closed = false;
        this.sent = false;
        this.connection = connection;
    }

    /**
     * Builds an instance that is already closed and has no cursor or connection, so close on it
     * only clears metaData and returns.
     */
    public DB2BaseStatement()
            throws SQLException {
        this.cacheKey = null;
        this.rowIndex = 0;
        this.rowLimit = 0;

        this.cursorPosition = -1;
        this.resultId = -1;

        this.closed = true;
    }

    @Override
    public void close()
            throws SQLException {
        // Cleared first so metaData is gone even when the statement was already closed and close
        // returns early.
        this.metaData = null;
        try {
            // The same state 3 to state 1 step that advance applies; it runs before the closed
            // check, so it also happens on an already closed statement.
            if ((this.request != null) && (this.request.stream != null)
                    && (this.request.stream.state == 3)) {
                this.request.stream.state = 1;
                this.request.outstandingRequest = true;
            }
            if (this.closed) {
                return;
            }
            // After the close, any replies still unread on the stream are drained, and then those
            // on cacheCursor, which is swapped in as the stream only while its replies are
            // processed.
            this.request.closeCursor();
            if (!this.request.stream.atEndOfData()) {
                this.request.reset();
                this.request.processReplies(this.context);
            }
            if ((this.request.cacheCursor != null) && (!this.request.cacheCursor.atEndOfData())) {
                this.request.reset();
                this.request.stream = this.request.cacheCursor;
                this.request.processReplies(this.context);
                // The stream is restored from previousCursor, not from the value it held before
                // the swap.
                this.request.stream = this.request.previousCursor;
            }
            // With sendFlag set, every value linked by fetch is read in full before the request is
            // sent.
            if (this.request.sendFlag) {
                for (DB2ResultChain chain = this.lobHead == null ? null : this.lobHead.unwrap(); chain != null; chain = chain.getParent()) {
                    chain.ensureLoaded();
                }
                for (DB2EntryChain entryChain = this.blobHead == null ? null : this.blobHead.unwrap(); entryChain != null; entryChain = entryChain.getParent()) {
                    entryChain.ensureLoaded();
                }
                // On a connection that shares cursors, the request is sent only when the owner
                // holds at most one cursor; without an owner or sharing it is always sent.
                if ((this.connection.sharesCursors()) && (this.owner != null)) {
                    if ((((DB2Statement) this.owner).cursors == null) || (((DB2Statement) this.owner).cursors.length <= 1)) {
                        this.request.sendRequest(this.context, this.holdCursor);
                        this.request.finishRequest();
                        this.request.processReplies(this.context);
                    }
                } else {
                    this.request.sendRequest(this.context, this.holdCursor);
                    this.request.finishRequest();
                    this.request.processReplies(this.context);
                }
            } else if ((this.connection.implConnection.autoCommit) && (this.connection.implConnection.commitOnClose)
                    && (this.connection.implConnection.inTransaction)
                    && ((this.owner == null) || (((DB2Statement) this.owner).cursors == null) || (((DB2Statement) this.owner).cursors.length <= 1))) {
                this.connection.implConnection.completeTransaction();
            }
            if (this.request.cacheCursor != null) {
                this.connection.releaseCursor(this.request.cacheCursor);
                this.request.cacheCursor = null;
            }
            if (this.request != null) {
                if ((this.request instanceof DrdaCachedCursor)) {
                    this.connection.cache.release(this.request);
                }
                this.request = null;
            }
            // The statement goes back to the connection cache only when nothing else still counts
            // a reference to it.
            if (this.refCount == 0) {
                this.connection.cache.release(this);
            }
            // closed is set last, so a UtilException above leaves the statement marked open.
            this.closed = true;

        } catch (UtilException e) {
            // Any UtilException from the cursor calls above becomes an SQLException built by the
            // connection.
            throw this.connection.exceptions.toSQLException(e);
        }
    }

    @Override
    public void markClosed()
            throws SQLException {
        this.closed = true;
    }

    @Override
    public boolean advance(int count)
            throws SQLException {
        if (this.closed) {
            return false;
        }
        this.request.hasError = false;
        if (this.request.advance(this.context)) {
            return true;
        }
        this.request.setMoreRows(this.request.isCursorOpen() && (this.request.stream.remaining() > 0));
        if (this.request.stream.state == 3) {
            this.request.stream.state = 1;
            this.request.outstandingRequest = true;
        }
        return false;
    }

    @Override
    public DrdaValue fetch(int columnIndex, int valueType)
            throws SQLException {
        // Values of types 20 and 19 that are not fully loaded are linked into lobHead or blobHead
        // so close can load them; the first becomes the head and later ones go to the tail.
        DrdaValue value = this.request.getCachedValue(columnIndex, this.context);
        if (valueType == 20) {
            Object valueObject = value.getObject();
            if ((valueObject instanceof DB2ResultChain)) {
                DB2ResultChain chain = (DB2ResultChain) valueObject;
                // Only values that are not yet fully loaded are linked; loaded ones need nothing
                // more from close.
                if (!chain.isLoaded()) {
                    if (this.lobHead == null) {
                        this.lobHead = chain;
                    } else if (this.lobHead != chain.getNode()) {
                        this.lobHead.attach(chain);
                    }
                }
            }
        } else if (valueType == 19) {
            Object valueObject = value.getObject();
            if ((valueObject instanceof DB2EntryChain)) {
                DB2EntryChain entryChain = (DB2EntryChain) valueObject;
                if (!entryChain.isLoaded()) {
                    if (this.blobHead == null) {
                        this.blobHead = entryChain;
                    } else if (this.blobHead != entryChain.getNode()) {
                        this.blobHead.attach(entryChain);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Marks the statement sent, builds a reader over lobValue using the reply's section when the
     * stream is a DrdaStatementReply and the session's current section otherwise, then replaces
     * request with a new cursor. The new cursor shares the old one's connection, session, writer
     * and held state, is flagged as a resubmitted last packet with parameters, and has its replies
     * processed at once.
     */
    public void reexecute(LobValue lobValue, long length, DrdaSqlDescriptorArea descriptor, DrdaQueryOptions options, boolean sendFlag)
            throws SQLException {
        this.sent = true;
        DrdaReader reader;
        if ((this.request.stream instanceof DrdaStatementReply))
            reader = this.connection.createReader(((DrdaStatementReply) this.request.stream).section, lobValue, (int) length);
        else {
            reader = this.connection.createReader(this.request.session.currentSection, lobValue, (int) length);
        }
        this.request = new DrdaCachedCursor(this.request.connection, this.request.session, reader,
                this.request.writer, options, this.request.cursorHeld);

        this.request.setDescriptorArea(descriptor);
        this.request.resubmitted = true;
        this.request.lastPacket = true;
        this.request.sendParams = true;
        this.request.sendFlag = sendFlag;
        this.request.errorLevel = 0;
        this.request.processReplies(this.context);
    }

    /**
     * Built only on the first call and kept afterwards. A cursor with no columns array yields an
     * empty result. The cast of owner.baseConnection means an owner must be attached.
     */
    public DB2ResultSetData getMetaData() {
        if (this.metaData == null) {
            this.metaData = new DB2ResultSetData();
            int i = 0;
            if (this.request.columns != null) {
                i = this.request.columns.length;
            }
            for (int j = 0; j < i; j++) {
                DrdaResultColumn column = new DrdaResultColumn();
                ColumnInfo columnInfo = this.request.columns[j];
                // describeColumn fills the column first, and the assignments that follow overwrite
                // the fields they name with the values from ColumnInfo.
                DrdaConstants.describeColumn(column, columnInfo, ((DB2ImplConnection) this.owner.baseConnection).columnOptions);

                column.name = columnInfo.name;
                column.jdbcType = columnInfo.dataType.jdbcType;
                column.label = columnInfo.label;
                column.nullable = (columnInfo.nullable ? 1 : 0);
                column.scale = columnInfo.scale;
                column.schemaName = columnInfo.schema;
                column.tableName = columnInfo.tableName;
                column.catalogName = columnInfo.catalogName;
                column.baseName = columnInfo.baseName;
                column.searchable = columnInfo.searchable;
                column.updatable = columnInfo.updatable;
                // type codes 30 and 31 always report a precision of 1
                if ((columnInfo.dataType.typeCode == 30) || (columnInfo.dataType.typeCode == 31)) {
                    column.precision = 1;
                } else {
                    column.precision = columnInfo.descriptor.precision;
                }
                // legacyFlag is set only when both conditions hold, for example protocol version 6
                // with useLegacyDescribe on.
                if (this.request.stream.protocolVersion < 7) {
                    if (this.connection.useLegacyDescribe) {
                        column.legacyFlag = true;
                    }
                }
                this.metaData.addColumn(column);
            }
        }
        return this.metaData;
    }

    @Override
    public BaseLobEntry readEntry(RandomAccessFile file)
            throws SQLException, IOException {
        return DB2EntryChain.readFrom(file, this.connection.implConnection);
    }

    @Override
    public void writeEntry(RandomAccessFile file, BaseLobEntry entry)
            throws SQLException, IOException {
        ((DB2EntryChain) entry).writeTo(file);
    }

    @Override
    public BaseCharLob readLob(RandomAccessFile file)
            throws SQLException, IOException {
        return DB2ResultChain.readFrom(file, this.connection.implConnection);
    }

    @Override
    public void writeLob(RandomAccessFile file, BaseCharLob lob)
            throws SQLException, IOException {
        ((DB2ResultChain) lob).writeTo(file);
    }

    @Override
    public int getFetchSize() {
        // A resultState of -1 falls back to the inherited fetch size; any other value is returned
        // as the fetch size.
        if (this.request.resultState == -1) {
            return super.getFetchSize();
        }
        return this.request.resultState;
    }

    @Override
    public int getResultType() {
        if ((this.request.isForwardOnly()) && (this.request.connection.cursorMode == -1)) {
            return 1;
        }
        return 2;
    }

    @Override
    public void attach(DB2ImplStatement statement) {
        super.attach(statement);
        if (this.request == null) {
            DB2Statement ownerStatement = (DB2Statement) statement;
            this.request = ownerStatement.session.cache.acquire(DrdaCachedCursor.class, ownerStatement.activeCursor);
        }
    }

    @Override
    public void reset() {
        DB2Statement ownerStatement;
        if (this.owner != null) {
            ownerStatement = (DB2Statement) this.owner;
            ownerStatement.currentCursor = null;
            ownerStatement.cursors = null;
            this.owner = null;
        }
        super.reset();
        this.blobHead = null;
        this.lobHead = null;
        this.metaData = null;
        this.rowIndex = 0;
        this.fetchedRows = 0;
        this.holdCursor = false;
        this.sent = false;
        this.closed = false;
        this.maxRows = -1;
        this.rowLimit = 0;

        this.request = null;

        this.resultId = -1;
        this.cursorPosition = -1;
    }

    /**
     * When the cache takes this statement back, the owner drops it from its cursor list.
     */
    public void onAdd(IUtilCacheableArgs args) {
        ((DB2Statement) this.owner).removeCursor(this);
    }

    public void onEvict(IUtilCacheableArgs args) {
    }

    /**
     * Starts from reset, then binds a cursor for the statement in args and takes the connection
     * from that statement's session before marking the instance open.
     */
    public void onReuse(IUtilCacheableArgs args) {
        reset();
        DrdaConnection session = ((DRDAStatement) args).session;
        if ((args instanceof DRDAStatement)) {
            DRDAStatement statement = (DRDAStatement) args;
            this.request = this.connection.cache.acquire(DrdaCachedCursor.class, statement);
        } else {
            this.request = ((DrdaCachedCursor) args);
        }
        this.closed = false;
        this.sent = false;
        this.connection = session;
        this.metaData = null;
    }

    public void onRelease(IUtilCacheableArgs args) {
    }

    public void setLive(boolean live) {
    }
}
