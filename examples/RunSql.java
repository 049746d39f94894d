/*
 * Runs each SQL text given after the URL over one Connection and one Statement, printing the text
 * after "> ", then either a header of column names with one line per row, cells joined by " | ",
 * or the update count.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

/**
 * Opens a connection through DriverManager and runs each SQL text given, printing rows or update counts.
 * Usage: java -cp CLASSPATH examples/RunSql.java URL SQL... (user and password from -Duser=, -Dpassword=)
 */
public class RunSql {
    public static void main(String[] args) throws Exception {
        Properties info = new Properties();
        // A missing -Duser or -Dpassword becomes an empty string, so info always holds both keys.
        info.setProperty("user", System.getProperty("user", ""));
        info.setProperty("password", System.getProperty("password", ""));
        // args[0] must be the JDBC URL; try-with-resources closes the statement and then the
        // connection, even when a statement throws.
        try (Connection connection = DriverManager.getConnection(args[0], info);
             Statement statement = connection.createStatement()) {
            for (int i = 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                // execute returns true when the first result is a ResultSet; otherwise that first
                // result is an update count.
                if (statement.execute(args[i])) {
                    try (ResultSet rows = statement.getResultSet()) {
                        ResultSetMetaData meta = rows.getMetaData();
                        StringBuilder line = new StringBuilder();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            line.append(c > 1 ? " | " : "").append(meta.getColumnName(c));
                        }
                        System.out.println(line);
                        while (rows.next()) {
                            // Reuses the header's builder; setLength(0) empties it so each row
                            // starts fresh.
                            line.setLength(0);
                            for (int c = 1; c <= meta.getColumnCount(); c++) {
                                // getString gives null for SQL NULL, which StringBuilder appends
                                // as the text "null".
                                line.append(c > 1 ? " | " : "").append(rows.getString(c));
                            }
                            System.out.println(line);
                        }
                    }
                } else {
                    System.out.println(statement.getUpdateCount() + " row(s)");
                }
            }
        }
    }
}
