package db2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Not a stand-in: the bodies of Java procedures the DB2 tests declare in Derby (CREATE PROCEDURE ...
 * PARAMETER STYLE JAVA EXTERNAL NAME 'db2.Procedures.name'); Derby runs them in the server, its
 * result sets come from the calling connection (jdbc:default:connection).
 */
public final class Procedures {

    private Procedures() {
    }

    /** IN a, IN b, OUT sum = a + b, INOUT n doubled. */
    public static void addAndDouble(int a, int b, int[] sum, int[] n) {
        sum[0] = a + b;
        n[0] *= 2;
    }

    /** One result set: the query given. */
    public static void query(String sql, ResultSet[] result) throws SQLException {
        result[0] = caller().prepareStatement(sql).executeQuery();
    }

    /** Two result sets: the queries given, in order. */
    public static void twoQueries(String first, String second, ResultSet[] one, ResultSet[] two) throws SQLException {
        one[0] = caller().prepareStatement(first).executeQuery();
        two[0] = caller().prepareStatement(second).executeQuery();
    }

    private static Connection caller() throws SQLException {
        return DriverManager.getConnection("jdbc:default:connection");
    }
}
