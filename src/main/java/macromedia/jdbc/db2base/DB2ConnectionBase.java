package macromedia.jdbc.db2base;

import java.sql.SQLException;
import java.util.regex.Pattern;

import macromedia.jdbc.db2.drda.DrdaConnection;

/**
 * What the DRDA layer reads from the DB2 connection that owns the session. The connection is also
 * the context its values are made with (time zone, calendar, number formats); the files reach it
 * as context, connectionInfo, timeZone, calendar, connection, dataContext and converterContext.
 */
public abstract class DB2ConnectionBase {

    public final DB2ErrorFactory exceptions = new DB2ErrorFactory();
    /** The listener replies read on the connection's behalf report to; also its warning list. */
    public final ReplyListener readOptions = new ReplyListener(exceptions);
    /**
     * All four listener names share one object, so a warning added under any name shows under all
     * of them.
     */
    public final ReplyListener warnings = readOptions;
    public final ReplyListener replyContext = readOptions;
    public final ReplyListener replyHandler = readOptions;
    /**
     * Each of these names is this connection, so every one of them sees the same state.
     */
    public final DB2ConnectionBase context = this;
    public final DB2ConnectionBase connectionInfo = this;
    public final DB2ConnectionBase timeZone = this;
    public final DB2ConnectionBase calendar = this;
    public final DB2ConnectionBase connection = this;
    public final DB2ConnectionBase dataContext = this;
    public final DB2ConnectionBase converterContext = this;
    /** The context the types of descriptor entries are made with (the package binder's SQLSTTVRB). */
    public final DB2ConnectionBase typeContext = this;
    /** Finds the verb of an SQL text: the first word, after any opening parentheses. */
    public final Pattern sqlParser = Pattern.compile("[\\s(]*(\\w+)");
    /** JDBC escape processing of the SQL texts: off. */
    public int escapeOptions;
    /** The connection properties (URL pairs and the Properties argument; names case-insensitive). */
    public java.util.Properties properties;
    /** The DRDA session of the connection. */
    public DrdaConnection dbConnection;
    /** The java.sql.Connection the application holds, for catalog lookups. */
    public java.sql.Connection jdbcConnection;
    /** The server keeps TIMESTAMP WITH TIME ZONE values. */
    public boolean supportsTimeZone;
    /** Doubles written as text use Double.toString, not the plain notation of DoubleFormatter. */
    public boolean plainDoubleFormat;
    /** Commits sent on this connection. */
    public int commitCount;
    /** Set once the connection is closed, so that a later flush is refused. */
    public boolean flushCheckRequired;
    /** The connection under the name the catalog code reads its options by. */
    public final DB2ConnectionBase options = this;
    /** Catalog rows report graphic types as CHAR, VARCHAR, LONGVARCHAR, CLOB, not as the national types: off. */
    public boolean charCatalogTypes;

    /**
     * Throws once flushCheckRequired is set; otherwise it does nothing.
     */
    public void checkBeforeFlush() throws SQLException {
        if (flushCheckRequired) {
            // Error 7018 with SQLSTATE 08003.
            throw exceptions.create(7018, "08003");
        }
    }

    /** A statement is about to send work: a unit of work is open until the next commit or rollback. */
    public abstract void beginUnitOfWork();

    /** A value DB2ColumnMetaData sets in a catalog row: a string, an int, or one of the type it sets. */
    public DB2ColumnValue newString() {
        // The type set here decides what getObject returns: VARCHAR gives a String, INTEGER an
        // Integer, OTHER the value as it is.
        return new DB2ColumnValue(java.sql.Types.VARCHAR);
    }

    public DB2ColumnValue newInt() {
        return new DB2ColumnValue(java.sql.Types.INTEGER);
    }

    public DB2ColumnValue newValue() {
        return new DB2ColumnValue(java.sql.Types.OTHER);
    }

    public boolean useCharCatalogTypes() {
        return charCatalogTypes;
    }

    /**
     * These three methods read the same flag under different names.
     */
    public boolean useDoubleToString() {
        return plainDoubleFormat;
    }

    public boolean usesJavaDoubleFormat() {
        return plainDoubleFormat;
    }

    public boolean isPlainDoubleFormat() {
        return plainDoubleFormat;
    }
}
