package macromedia.jdbc.db2base;

import java.sql.SQLException;

/** What the DRDA layer reads from the DB2 connection that owns the session. */
public abstract class DB2ConnectionBase {

    public final DB2ErrorFactory exceptions = new DB2ErrorFactory();
    /** The listener replies read on the connection's behalf report to; also its warning list. */
    public final ReplyListener readOptions = new ReplyListener(exceptions);
    public final ReplyListener warnings = readOptions;
    /** Commits sent on this connection. */
    public int commitCount;
    /** Set once the connection is closed, so that a later flush is refused. */
    public boolean flushCheckRequired;

    public void checkBeforeFlush() throws SQLException {
        if (flushCheckRequired) {
            throw exceptions.create(7018, "08003");
        }
    }
}
