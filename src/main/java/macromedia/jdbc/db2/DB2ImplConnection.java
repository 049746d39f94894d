package macromedia.jdbc.db2;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.base.ImplStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaDirectCommand;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaSectionRequest;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DB2ImplStatement;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * A DB2 connection over one DRDA session. Reads host, port, DatabaseName, user, password,
 * CatalogSchema and the settings of the driver's packages (see packageCollection). The host-only
 * options the DRDA files test (XA, sync-control framing) stay off.
 */
public class DB2ImplConnection extends DB2ConnectionBase implements ImplConnection {

    /** UOWDSP: the server committed, or rolled back, the unit of work. */
    public static final byte COMMITTED = 1;
    public static final byte ROLLED_BACK = 2;

    public final String databaseName;
    public final DrdaConnection drdaConnection;
    public final DrdaOutputBuffer outputBuffer;
    public final Settings settings = new Settings();
    /**
     * config is the same object as settings, so a change through either one shows in both.
     */
    public final Settings config = settings;
    /**
     * New connections start in autocommit, as JDBC requires.
     */
    public boolean autoCommit = true;
    public boolean inTransaction;
    public boolean keepCursors;
    public boolean xaEnabled;
    /** The last unit-of-work disposition the server reported (UOWDSP). */
    public byte status;
    /** The database (RDB) the statements' packages are in, and their collection (null: NULLID). */
    public String catalog;
    public String schema;
    public String defaultSchema;
    public String schemaList;
    /** The statements open on this connection. */
    public final List<DB2Statement> openStatements = new ArrayList<>();
    /**
     * Counts up for every statement made, which gives each statement its id.
     */
    private int statementCount;
    public int connectionId;
    /** 1: result columns are not matched with the table a query names. */
    public int statementMode = 1;
    /** 1 copies column names into labels, 2 labels into names; 0 keeps both. */
    public int columnNameMode;
    public int columnOptions;
    /** 0: forward-only cursors. */
    public int cursorMode;
    public int readOnlyMode;
    public int cacheMode;
    public int cacheSizeKb;
    public int lobJdbcType = java.sql.Types.BLOB;
    public long lobOffset;
    public long maxFieldSizeDefault;
    public long maxLobSizeDefault;
    public int epoch;
    /** Statement texts are sent without line breaks and tabs outside literals and comments. */
    public String stripCommentsOption = "true";
    public String streamingMode = "";
    public String codePageOverride;
    /** A DB2 for z/OS or for i, which take the host-only request options. */
    public boolean isHostServer;
    public boolean forwardOnly = true;
    /** A cursor closed at its end, or by the application, commits under autocommit. */
    public boolean commitOnClose = true;
    /**
     * Options of other servers and pools, off: scrolling, extended types and sections,
     * packages bound per statement, held selects, describe retries, commits by the server.
     */
    public boolean scrollable, extendedTypesEnabled, extendedOptionSupported, optionsEnabled, multiSectionEnabled,
            packageEnabled, keepSelectOpen, retryOnDescribeError, serverCommit;
    /** What a pooled connection sends when it is given back. */
    public DrdaDirectCommand releaseCommand;
    public String releaseRequest;
    /** The user the session was opened for, and the SQL id statements run under (null: the user). */
    public final String userName;
    public String currentSqlId;
    /** The server as the catalog queries tell platforms, versions and levels apart. */
    public final ServerInfo serverInfo = new ServerInfo();
    /**
     * Catalog options, off: table types listed one select per type, alias and synonym columns
     * reported with getColumns, TIMESTAMP WITH TIME ZONE typed as TIMESTAMP, fractional seconds of
     * zoned timestamps.
     */
    public boolean useSchemaFilter, describeAliasColumns, includeSynonyms, includeAliasColumns, timestampTzAsTimestamp,
            fractionalSeconds;
    /** The java.sql.Types code getTypeInfo reports XML with. */
    public int xmlSqlType = java.sql.Types.SQLXML;
    /** The schema of the catalog tables (property CatalogSchema); null: the platform's own. */
    private final String catalogSchema;
    /**
     * Made on the first catalog call and reused for every later one.
     */
    private DB2DatabaseMetaData metaData;
    /**
     * The driver's packages (PackageBinder), bound after ACCRDB: their collection, which statements
     * run in and DROP PACKAGE names (PackageCollection, default NULLID); owner (PackageOwner); the
     * user EXECUTE is granted to (Grantee, default PUBLIC) unless GrantExecute is false; whether a
     * bind replaces them (BindOption); the sections of each (PackageSize, default 200); whether the
     * catalog check is skipped and the packages taken as there (SkipPackageCheck, default true).
     * CreateDefaultPackage=true binds them at every connect.
     */
    public final String packageCollection, collectionId, packageOwner, grantee, grantExecute, bindOption, packageSize;
    public final boolean skipPackageCheck;
    /** The isolation level (java.sql.Connection) whose packages statements run in. */
    public int isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;

    public DB2ImplConnection(Properties properties) throws SQLException {
        databaseName = properties.getProperty("DatabaseName");
        if (databaseName == null || databaseName.isEmpty()) {
            // A missing or empty DatabaseName fails with SQLState 08001 before any session is
            // opened.
            throw exceptions.create(7021, "08001");
        }
        String port = properties.getProperty("port");
        drdaConnection = new DrdaConnection(this);
        // An absent or empty port means 50000; a port that is not numeric throws
        // NumberFormatException.
        drdaConnection.open(properties.getProperty("host"), port == null || port.isEmpty() ? 50000 : Integer.parseInt(port),
                properties.getProperty("user"), properties.getProperty("password"), databaseName);
        outputBuffer = drdaConnection.writer;
        dbConnection = drdaConnection;
        catalog = databaseName;
        // Any serverType other than 0 counts as a host server.
        isHostServer = drdaConnection.serverType != 0;
        userName = properties.getProperty("user");
        // unqualified procedure names are those of the user's own schema
        defaultSchema = userName == null ? null : userName.toUpperCase();
        catalogSchema = properties.getProperty("CatalogSchema");
        serverInfo.platform = drdaConnection.serverType;
        serverInfo.serverLevel = drdaConnection.serverLevel;
        // PRDID pppvvrrm: product, version, release, modification level
        String level = drdaConnection.productId.length() >= 7 ? drdaConnection.productId.substring(3, 7) : "";
        // Version and release stay 0 when PRDID is shorter than 7 characters or its level is not
        // four digits.
        if (level.matches("\\d{4}")) {
            serverInfo.version = Integer.parseInt(level.substring(0, 2));
            serverInfo.release = Integer.parseInt(level.substring(2));
        }
        this.properties = properties;
        // The collection is also the starting schema and collectionId, and all three hold the same
        // string.
        packageCollection = collectionId = schema = properties.getProperty("PackageCollection", "NULLID");
        packageOwner = properties.getProperty("PackageOwner");
        grantee = properties.getProperty("Grantee", "PUBLIC");
        grantExecute = properties.getProperty("GrantExecute", "true");
        bindOption = properties.getProperty("BindOption");
        packageSize = properties.getProperty("PackageSize", "200");
        // Only an explicit "false", in any case, turns the package check on; an absent or other
        // value skips it.
        skipPackageCheck = !"false".equalsIgnoreCase(properties.getProperty("SkipPackageCheck"));
        // Writes the default back into the properties passed in, so later readers see the option
        // set; an explicit value is kept.
        properties.setProperty("CreateDefaultPackage", properties.getProperty("CreateDefaultPackage", "false"));
        PackageBinder binder = new PackageBinder(drdaConnection, this);
        // The binder serves as both the session's sections and its section manager.
        drdaConnection.sections = drdaConnection.sectionManager = binder;
        try {
            // On a bind failure the DRDA session is closed before the exception propagates.
            binder.bindPackages(null);
        } catch (SQLException e) {
            drdaConnection.close();
            throw e;
        }
    }

    /** A statement the driver runs for itself, such as a catalog query. */
    public DB2Statement createInternalStatement(int fetchDirection, int resultSetType) throws SQLException {
        // The statement is read-only whatever the caller asked, and it is listed in openStatements
        // like any other.
        return (DB2Statement) createImplStatement(resultSetType, java.sql.ResultSet.CONCUR_READ_ONLY);
    }

    /** The DatabaseMetaData calls that return result sets: the catalog queries of the server's platform. */
    @Override
    public java.sql.ResultSet catalog(macromedia.jdbc.base.JdbcConnection connection, String method, Object[] args)
            throws SQLException {
        if (metaData == null) {
            metaData = new DB2DatabaseMetaData(this, catalogSchema);
        }
        return metaData.catalog(connection, method, args);
    }

    @Override
    public void setTransactionIsolation(int level) {
        // The level is only recorded here and nothing is sent to the server; it picks the packages
        // that later statements run in.
        isolationLevel = level;
    }

    @Override
    public int getTransactionIsolation() {
        return isolationLevel;
    }

    @Override
    public ImplStatement createImplStatement() throws SQLException {
        return createImplStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
    }

    /** A statement of this connection; its cursors are forward-only, of the given concurrency. */
    @Override
    public DB2ImplStatement createImplStatement(int resultSetType, int concurrency) throws SQLException {
        // Statement ids count up from 1 on each connection.
        DB2Statement statement = new DB2Statement(this, ++statementCount, concurrency, exceptions);
        // Each statement gets its own reply listener, which shares the connection's exception
        // factory.
        statement.executionContext = new ReplyListener(exceptions);
        statement.setConnection(this);
        openStatements.add(statement);
        return statement;
    }

    /** Statement.executeBatch: the texts go as one chain of EXCSQLIMM. */
    @Override
    public int[] executeBatch(List<String> sql) throws SQLException {
        // A fresh statement serves each batch and is closed in finally, even when a text fails.
        DB2ImplStatement statement = createImplStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        try {
            return statement.executeBatch(sql);
        } finally {
            statement.close();
        }
    }

    @Override
    public SQLWarning getWarnings() {
        return warnings.getWarnings();
    }

    @Override
    public void clearWarnings() {
        warnings.clearWarnings();
    }

    @Override
    public void beginUnitOfWork() {
        // Marks the transaction as open; setStatus and committed clear it.
        inTransaction = true;
    }

    /** The UOWDSP of a reply: the unit of work ended. */
    public void setQueryAttribute(byte disposition) {
        setStatus(disposition);
    }

    /** Commits the open unit of work, as a cursor's close does under autocommit. */
    public void completeTransaction() throws SQLException {
        commit();
    }

    /** 1 when statements keep the cursors they cached. */
    public int getCacheMode() {
        return cacheMode;
    }

    /** Connections are not pooled by this driver: nothing is set up to give one back. */
    public void prepareRelease() throws SQLException {
        throw new SQLFeatureNotSupportedException("releaseConnection");
    }

    /** 1 when cursors stay in the protocol's first mode (held past their last row). */
    public int getProtocolMode() {
        return keepCursors ? 1 : 0;
    }

    public void setStatus(byte disposition) {
        status = disposition;
        // Any disposition the server reports ends the transaction here, whether it committed or
        // rolled back.
        inTransaction = false;
    }

    /** A commit chained behind a request ended the transaction. */
    public void committed() {
        inTransaction = false;
    }

    @Override
    public void setAutoCommit(boolean on) throws SQLException {
        // Turning autocommit on while it was off commits the pending work first; any other change
        // sends nothing.
        if (on && !autoCommit) {
            commit();
        }
        autoCommit = on;
    }

    @Override
    public void commit() throws SQLException {
        endUnitOfWork(1);
        // Counted only after the commit returns, so a failed commit is never counted.
        commitCount++;
    }

    @Override
    public void rollback() throws SQLException {
        // 2 is the rollback request.
        endUnitOfWork(2);
    }

    /** RDBCMM (1) or RDBRLLBCK; the reply is ENDUOWRM with UOWDSP, then an SQLCARD. */
    private void endUnitOfWork(int request) throws SQLException {
        // Each commit or rollback builds its own request over the session's reader and writer.
        DrdaSectionRequest section = new DrdaSectionRequest(this, drdaConnection, drdaConnection.reader, outputBuffer);
        section.sendEndUnitOfWork(request);
        section.processReplies(readOptions);
    }

    @Override
    public void close() throws SQLException {
        flushCheckRequired = true;
        drdaConnection.close();
    }

    /** Options of the session that only host servers offer. */
    public static final class Settings {
        /** Frame requests in SYNCCTL (XA); off. */
        public boolean syncControl;
        /** Chain a SYNCCTL new-unit-of-work ahead of an open; off. */
        public boolean enablePrefixCommand;
        /** The server keeps the data of cursors between requests; off. */
        public boolean serverCaching;
        /** getSchemas was answered by the server's SQLTABLES procedure. */
        public boolean schemasByProcedure;
    }

    /** The server: platform 3 z/OS, 8 i, other LUW (serverType), version and release (PRDID), SQLAM level. */
    public static final class ServerInfo {
        public int platform, version, release, serverLevel;
        /** The server keeps Unicode data and journaled tables (graphic type sizes); off. */
        public boolean useUnicode, journaled;
    }
}
