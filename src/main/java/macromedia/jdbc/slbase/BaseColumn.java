package macromedia.jdbc.slbase;

import java.sql.JDBCType;

/** The description of one result column: name, java.sql.Types code, type name, precision, scale. */
public class BaseColumn {

    public String name;
    public int type;
    public String typeName;
    public int precision;
    public int scale;

    public BaseColumn() {
    }

    /** A column of a catalog result set, as JDBC describes it. */
    public BaseColumn(String name, int type) {
        this.name = name;
        this.type = type;
        // JDBCType.valueOf throws IllegalArgumentException for a code JDBC does not define; 5
        // gives SMALLINT.
        this.typeName = JDBCType.valueOf(type).getName();
    }

    /**
     * Copies every field of the description.
     */
    protected BaseColumn(BaseColumn description) {
        name = description.name;
        type = description.type;
        typeName = description.typeName;
        precision = description.precision;
        scale = description.scale;
    }
}
