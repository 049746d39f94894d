package macromedia.jdbc.db2base;

import java.sql.SQLWarning;

/** Collects the warnings that replies carry (positive SQLCODEs and driver warnings). */
public class ReplyListener {

    private final DB2ErrorFactory errors;
    private SQLWarning warnings;

    public ReplyListener(DB2ErrorFactory errors) {
        this.errors = errors;
    }

    /** A driver warning by message id. */
    public void add(int id) {
        // Driver warnings carry the general SQLSTATE 01000, with the message id as the vendor
        // code.
        chain(new SQLWarning(errors.getString(id, null), "01000", id));
    }

    public void addWarning(int sqlCode, String sqlState, int vendorCode) {
        addWarning(sqlCode, null, sqlState, vendorCode);
    }

    public void addWarning(int sqlCode, String[] tokens, String sqlState, int vendorCode) {
        // The error is built only for its message text; the warning keeps the given SQLSTATE and
        // vendor code.
        java.sql.SQLException e = errors.create(sqlCode, tokens, sqlState, vendorCode);
        chain(new SQLWarning(e.getMessage(), sqlState, vendorCode));
    }

    private void chain(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            // setNextWarning appends at the end of the chain, so warnings stay in arrival order.
            warnings.setNextWarning(warning);
        }
    }

    /** The warnings collected since the last clear, chained; null when there are none. */
    public SQLWarning getWarnings() {
        return warnings;
    }

    public void clearWarnings() {
        warnings = null;
    }
}
