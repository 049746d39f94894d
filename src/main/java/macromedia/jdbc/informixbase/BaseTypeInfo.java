/*
 * Looks up type codes in parallel name and java.sql.Types arrays, giving UNKNOWN and Types.OTHER
 * for codes out of range or without a name.
 */
package macromedia.jdbc.informixbase;

import java.sql.Types;

/** The server's type codes with their names and java.sql.Types. */
public class BaseTypeInfo {

    private final String[] names;
    private final int[] sqlTypes;

    public BaseTypeInfo(String[] names, int[] sqlTypes) {
        this.names = names;
        this.sqlTypes = sqlTypes;
    }

    public String getName(int code) {
        return code >= 0 && code < names.length && names[code] != null ? names[code] : "UNKNOWN";
    }

    public int getSqlType(int code) {
        // A code counts as known by its name, because an unset int slot still reads 0.
        return code >= 0 && code < sqlTypes.length && names[code] != null ? sqlTypes[code] : Types.OTHER;
    }
}
