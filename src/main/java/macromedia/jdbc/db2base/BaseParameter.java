package macromedia.jdbc.db2base;

import java.sql.SQLException;

/** A parameter of a statement: its java.sql.Types code and, when it has one, its name. */
public class BaseParameter {

    /** The java.sql.Types code of the value; -1 until known. */
    public int sqlType = -1;
    protected String name;

    /** The parameter's name, or null when it is only known by position. */
    public String getName(int index, DB2ErrorFactory errors) throws SQLException {
        // Ignores index and errors here and returns the stored name.
        return name;
    }
}
