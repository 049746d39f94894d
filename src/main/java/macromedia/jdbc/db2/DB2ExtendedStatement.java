package macromedia.jdbc.db2;

import java.sql.SQLException;

import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;

/** A cursor of a statement whose cursor mode is not forward-only. */
public class DB2ExtendedStatement extends DB2BaseStatement {

    /**
     * Adds nothing to DB2BaseStatement; only the cursor mode sets this class apart.
     */
    public DB2ExtendedStatement(DRDAStatement statement, DrdaConnection connection) throws SQLException {
        super(statement, connection);
    }
}
