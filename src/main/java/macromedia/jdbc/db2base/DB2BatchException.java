package macromedia.jdbc.db2base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/** A batch that failed: the error, and the update counts of the rows done before it. */
public class DB2BatchException extends BatchUpdateException {

    public DB2BatchException(SQLException cause, int[] updateCounts) {
        // The message, SQLState and vendor code come from cause, which also stays attached as the
        // cause.
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
    }
}
