package macromedia.jdbc.db2base;

import macromedia.db2util.CharacterConverter;

/** How the server described a parameter: type, name, sizes, nullability and mode. */
public class DrdaSqlVariableMetadata {

    /**
     * Plain fields without checks; a field never set stays 0, false or null.
     */
    public int sqlType;
    public String typeName;
    public int precision;
    public int scale;
    public int displaySize;
    public int nullable;
    public boolean hasLength;
    public short parameterMode;
    public CharacterConverter description;
}
