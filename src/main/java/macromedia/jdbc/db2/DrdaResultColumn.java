package macromedia.jdbc.db2;

import macromedia.db2util.CharacterConverter;

/** The metadata of one result column or parameter, as the DB2 statement layer reports it. */
public class DrdaResultColumn {

    /**
     * A plain holder: the statement layer fills these fields, and nothing here checks or derives
     * them.
     */
    public String name;
    public String label;
    public String schemaName;
    public String tableName;
    public String catalogName;
    public String baseName;
    public int jdbcType;
    public String typeName;
    public String sqlTypeName;
    public int sqlType;
    public int precision;
    public int scale;
    public int displaySize;
    public int nullable;
    public boolean signed;
    public boolean updatable;
    public boolean searchable;
    public boolean hasLength;
    public boolean lob;
    public boolean legacyFlag;
    /** A LOB column whose data starts with a null indicator byte. */
    public boolean scrollable;
    public CharacterConverter description;
    public String errorCode;
}
