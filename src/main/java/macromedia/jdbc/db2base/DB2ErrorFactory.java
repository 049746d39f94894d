package macromedia.jdbc.db2base;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import macromedia.db2util.UtilException;

/**
 * Builds the SQLExceptions of the DB2 driver from message ids (texts in
 * macromedia/jdbc/db2/messages.properties) and from the server's SQLCODEs. The session reaches it
 * as errorFactory, exceptions, errors and exceptionMapper: one object.
 */
public class DB2ErrorFactory {

    /**
     * Loaded once with the class; a missing bundle makes class initialisation fail.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("macromedia.jdbc.db2.messages");

    /** The last error recorded and not thrown. */
    public SQLException recorded;

    public SQLException create(int id) {
        // With no state given, the state is HY000 and the vendor code is the message id.
        return create(id, (String[]) null, "HY000", id);
    }

    public SQLException create(int id, String sqlState) {
        return create(id, (String[]) null, sqlState, id);
    }

    public SQLException create(int id, String[] args) {
        return create(id, args, "HY000", id);
    }

    public SQLException create(int id, String[] args, String sqlState) {
        return create(id, args, sqlState, id);
    }

    /** An id without a text of ours is a server SQLCODE: its message tokens are shown. */
    public SQLException create(int id, String[] args, String sqlState, int vendorCode) {
        // Every message starts with "[DB2] ".
        return new SQLException("[DB2] " + getString(id, args, sqlState), sqlState, vendorCode);
    }

    public SQLException createException(Exception e) {
        return wrap(e);
    }

    public SQLException createException(int id) {
        return create(id);
    }

    public SQLException createException(int id, String[] args) {
        return create(id, args);
    }

    public SQLException createException(SQLException e, int chain, int id) {
        return wrap(e, chain, id);
    }

    public SQLException createFormattedException(int id, String[] args) {
        return create(id, args);
    }

    public SQLException createSqlException(int id, String[] args, String sqlState, int vendorCode) {
        return create(id, args, sqlState, vendorCode);
    }

    public SQLException build(int id) {
        return create(id);
    }

    public SQLException toSQLException(Exception e) {
        return wrap(e);
    }

    public SQLException wrapException(Exception e) {
        return wrap(e);
    }

    public SQLException translate(UtilException e) {
        return wrap(e);
    }

    /** An error noticed but not thrown; the last one is kept. */
    public void record(SQLException e) {
        // Replaces any earlier recorded error.
        recorded = e;
    }

    public SQLException wrap(Exception e) {
        // SQLExceptions are returned as they are, not wrapped again.
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        if (e instanceof UtilException) {
            // The UtilException's own error code and arguments choose the message.
            return map((UtilException) e, "HY000");
        }
        // Anything else becomes message 7121 with the original message text; a null message shows
        // as "null".
        SQLException wrapped = create(7121, new String[] { String.valueOf(e.getMessage()) });
        wrapped.initCause(e);
        return wrapped;
    }

    /** A new error id around e; with chain 1, e follows the new error, otherwise it leads. */
    public SQLException wrap(SQLException e, int chain, int id) {
        SQLException created = create(id);
        created.initCause(e);
        // With chain 1, the caller gets the new error and reaches e through getNextException.
        // Otherwise e is returned with the new error chained after it.
        if (chain == 1) {
            created.setNextException(e);
            return created;
        }
        e.setNextException(created);
        return e;
    }

    public SQLException map(UtilException e, String sqlState) {
        SQLException mapped = create(e.getErrorCode(), e.getArgs(), sqlState);
        mapped.initCause(e);
        return mapped;
    }

    /** The message texts: this factory itself. */
    public DB2ErrorFactory getResources() {
        return this;
    }

    public DB2ErrorFactory getMessages() {
        return this;
    }

    public String getString(int id, Object arg) {
        // A null arg formats with no arguments. With no state, a text-less id shows "SQLSTATE
        // null".
        return getString(id, arg == null ? null : new String[] { String.valueOf(arg) }, null);
    }

    private String getString(int id, String[] args, String sqlState) {
        try {
            // A null args formats the pattern with no arguments. MessageFormat treats single
            // quotes specially, so the texts must double them.
            return MessageFormat.format(TEXTS.getString(Integer.toString(id)), (Object[]) args);
        } catch (MissingResourceException e) {
            // Example: id 12345 without a text, state 42000 and args {"T1"} gives "SQLCODE 12345,
            // SQLSTATE 42000: T1".
            return "SQLCODE " + id + ", SQLSTATE " + sqlState + (args == null ? "" : ": " + String.join(", ", args));
        }
    }
}
