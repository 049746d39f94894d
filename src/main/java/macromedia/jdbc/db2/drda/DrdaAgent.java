package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import macromedia.jdbc.db2base.ReplyListener;

/**
 * The agent switch a bind is wrapped in where the session asks for one (requiresAgentSwitch). No
 * server this driver serves asks for it, so the switch is not sent.
 */
public class DrdaAgent {

    /** On while the packages are bound. */
    public boolean enabled;

    /**
     * Both steps throw SQLFeatureNotSupportedException at once, so a bind that reaches them fails
     * without writing anything.
     */
    public void write() throws SQLException {
        throw new SQLFeatureNotSupportedException("agent switch");
    }

    public void readReply(ReplyListener listener) throws SQLException {
        throw new SQLFeatureNotSupportedException("agent switch");
    }
}
