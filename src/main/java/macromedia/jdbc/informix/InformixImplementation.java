/*
 * Builds, once at class load, the BaseTypeInfo that maps Informix type codes to names and
 * java.sql.Types, using two arrays indexed by the code.
 */
package macromedia.jdbc.informix;

import java.sql.Types;

import macromedia.jdbc.informixbase.BaseImplementation;
import macromedia.jdbc.informixbase.BaseTypeInfo;

/** The Informix type codes (0-45, without flag bits), their names and java.sql.Types. */
public class InformixImplementation extends BaseImplementation {

    private static final BaseTypeInfo TYPES;

    static {
        // The 46 slots hold codes 0 to 45; codes 19 to 42 have no row, so their names stay null
        // and lookups give UNKNOWN and Types.OTHER.
        String[] names = new String[46];
        int[] types = new int[46];
        Object[][] table = {
            {0, "CHAR", Types.CHAR}, {1, "SMALLINT", Types.SMALLINT}, {2, "INTEGER", Types.INTEGER},
            {3, "FLOAT", Types.DOUBLE}, {4, "SMALLFLOAT", Types.REAL}, {5, "DECIMAL", Types.DECIMAL},
            {6, "SERIAL", Types.INTEGER}, {7, "DATE", Types.DATE}, {8, "MONEY", Types.DECIMAL},
            {9, "NULL", Types.NULL}, {10, "DATETIME", Types.TIMESTAMP}, {11, "BYTE", Types.LONGVARBINARY},
            {12, "TEXT", Types.LONGVARCHAR}, {13, "VARCHAR", Types.VARCHAR}, {14, "INTERVAL", Types.OTHER},
            {15, "NCHAR", Types.CHAR}, {16, "NVARCHAR", Types.VARCHAR}, {17, "INT8", Types.BIGINT},
            {18, "SERIAL8", Types.BIGINT}, {43, "LVARCHAR", Types.LONGVARCHAR},
            {44, "VARBINARY", Types.VARBINARY}, {45, "BOOLEAN", Types.BOOLEAN},
        };
        // Each row holds code, name and type. For example, code 10, DATETIME, maps to TIMESTAMP,
        // which InformixColumn narrows to DATE or TIME by its qualifier.
        for (Object[] row : table) {
            names[(Integer) row[0]] = (String) row[1];
            types[(Integer) row[0]] = (Integer) row[2];
        }
        TYPES = new BaseTypeInfo(names, types);
    }

    @Override
    public BaseTypeInfo getTypeInfo() {
        return TYPES;
    }
}
