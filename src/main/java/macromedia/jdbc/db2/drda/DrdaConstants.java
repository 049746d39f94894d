package macromedia.jdbc.db2.drda;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import macromedia.db2util.CharacterConverter;
import macromedia.jdbc.db2.DrdaResultColumn;
import macromedia.jdbc.db2.drda.datatypes.DrdaType;

/** Shared constants of the DRDA layer, and the session's naming of code points and message tokens. */
public class DrdaConstants {

    /**
     * EMPTY_BYTES, emptyBytes and SHARED_BYTE_BUFFER are one zero-length array, so sharing it is
     * harmless because nothing can be written into it.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] emptyBytes = EMPTY_BYTES;
    /**
     * emptyChars, blankChars and SHARED_CHAR_BUFFER are one and the same zero-length array.
     */
    public static final char[] emptyChars = new char[0];
    public static final char[] blankChars = emptyChars;
    public static final char[] SHARED_CHAR_BUFFER = emptyChars;
    public static final byte[] SHARED_BYTE_BUFFER = EMPTY_BYTES;
    /** Where the parameter descriptor of a request is built. */
    public static final byte[] defaultBuffer = new byte[255];
    /** Scratch bytes for decoding streamed values. */
    public static final byte[] sharedBuffer = new byte[32767];

    /** The name of an unnamed column: its position. */
    public static String stringOf(int position) {
        return Integer.toString(position);
    }

    /** A code point as it appears in messages. */
    public String getName(int codePoint) {
        // The mask keeps a sign-extended short to four digits, so a code point read as a negative
        // short still prints as 0xD052, not 0xFFFFD052.
        return String.format("0x%04X", codePoint & 0xFFFF);
    }

    /**
     * Splits the SQLERRMC bytes into at most max tokens at each separator byte; null bytes give no
     * tokens.
     */
    public String[] parseTokens(byte[] bytes, int max, short separator, CharacterConverter converter) {
        List<String> tokens = new ArrayList<>();
        if (bytes != null) {
            int start = 0;
            // The loop runs to i == bytes.length so the text after the last separator is a token.
            // An empty array gives one empty token, and adjacent separators give empty tokens.
            // With separator 0xFF, max 2 and bytes A FF B FF C, the result is A and B; C is
            // dropped, not joined to B.
            for (int i = 0; i <= bytes.length && tokens.size() < max; i++) {
                // Only the low byte of separator is compared, and both sides are unsigned, so a
                // byte of 0xFF matches a separator of 0xFF.
                if (i == bytes.length || (bytes[i] & 0xFF) == (separator & 0xFF)) {
                    tokens.add(converter.decode(bytes, start, i - start));
                    start = i + 1;
                }
            }
        }
        return tokens.toArray(new String[0]);
    }

    /** The SQLTYPE of a java.sql.Types code, plus one when nullable. */
    public int mapSqlType(int jdbcType, boolean nullable) {
        int sqlType;
        // Several JDBC types share one SQLTYPE: TINYINT, BOOLEAN and BIT go as SMALLINT, FLOAT and
        // DOUBLE as REAL, LONGVARBINARY as VARBINARY; any code not listed goes as 448.
        switch (jdbcType) {
            case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN: case Types.BIT: sqlType = 500; break;
            case Types.INTEGER: sqlType = 496; break;
            case Types.BIGINT: sqlType = 492; break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: sqlType = 480; break;
            case Types.DECIMAL: case Types.NUMERIC: sqlType = 484; break;
            case Types.CHAR: sqlType = 452; break;
            case Types.DATE: sqlType = 384; break;
            case Types.TIME: sqlType = 388; break;
            case Types.TIMESTAMP: sqlType = 392; break;
            case Types.BINARY: sqlType = 912; break;
            case Types.VARBINARY: case Types.LONGVARBINARY: sqlType = 908; break;
            case Types.BLOB: sqlType = 404; break;
            case Types.CLOB: sqlType = 408; break;
            default: sqlType = 448; break;
        }
        // The nullable form is the odd code one above, e.g. INTEGER 496 becomes 497.
        return nullable ? sqlType + 1 : sqlType;
    }

    /**
     * The java.sql.Types code of a DB2 type name as the catalog reports it (CHARACTER, VARG,
     * VARCHAR() FOR BIT DATA, TIMESTMP, ...); OTHER for a name of no JDBC type.
     */
    public int lookupType(String typeName) {
        // The match is exact and case-sensitive, so "varchar" gives OTHER; a null name throws
        // NullPointerException.
        switch (typeName) {
            case "CHAR": case "CHARACTER": return Types.CHAR;
            case "VARCHAR": return Types.VARCHAR;
            case "LONG VARCHAR": case "LONGVAR": return Types.LONGVARCHAR;
            case "GRAPHIC": return Types.NCHAR;
            case "VARGRAPHIC": case "VARG": return Types.NVARCHAR;
            case "LONG VARGRAPHIC": case "LONGVARG": return Types.LONGNVARCHAR;
            case "BINARY": case "CHAR() FOR BIT DATA": return Types.BINARY;
            case "VARBINARY": case "VARBIN": case "VARCHAR() FOR BIT DATA": return Types.VARBINARY;
            case "LONG VARCHAR() FOR BIT DATA": return Types.LONGVARBINARY;
            case "SMALLINT": return Types.SMALLINT;
            case "INTEGER": case "INT": return Types.INTEGER;
            case "BIGINT": return Types.BIGINT;
            case "REAL": return Types.REAL;
            case "FLOAT": case "DOUBLE": return Types.DOUBLE;
            case "DECIMAL": case "NUMERIC": case "DECFLOAT": return Types.DECIMAL;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "TIMESTAMP": case "TIMESTMP": return Types.TIMESTAMP;
            case "BLOB": return Types.BLOB;
            case "CLOB": return Types.CLOB;
            case "DBCLOB": return Types.NCLOB;
            case "ROWID": return Types.ROWID;
            case "BOOLEAN": return Types.BOOLEAN;
            case "XML": return Types.SQLXML;
            default: return Types.OTHER;
        }
    }

    /** The name of a java.sql.Types code, e.g. VARCHAR for 12. */
    public static String jdbcTypeNameFor(int jdbcType) {
        // The first public field of Types with that value wins, e.g. 12 gives "VARCHAR"; an
        // unknown code such as 9999 gives "9999".
        for (Field field : Types.class.getFields()) {
            try {
                if (field.getInt(null) == jdbcType) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // The search stops on an access failure and the number itself is returned.
                break;
            }
        }
        return Integer.toString(jdbcType);
    }

    /**
     * Fills the result metadata of a described column: names, JDBC type and name as the type the
     * server described it with reports them, precision, scale, display size and nullability. With name mode 1 the label
     * is the column's name.
     */
    public static void describeColumn(DrdaResultColumn meta, ColumnInfo column, int nameMode) {
        meta.name = column.name;
        meta.label = nameMode == 1 ? column.name : column.label;
        // The type the column's data was described with wins over its column type when set.
        DrdaType described = column.dataType != null ? column.dataType : column.columnType;
        meta.jdbcType = described.getJdbcType(column);
        meta.typeName = described.getJdbcTypeName(column);
        meta.sqlTypeName = described.sqlTypeName;
        meta.sqlType = described.sqlType;
        meta.precision = column.descriptor.precision;
        meta.scale = column.scale;
        meta.displaySize = column.displaySize;
        // Only columnNullable (1) or columnNoNulls (0) is reported, never columnNullableUnknown.
        meta.nullable = column.nullable ? 1 : 0;
        meta.schemaName = column.schema;
        meta.tableName = column.tableName;
    }

    /** Fills the metadata of a described column, its text decoded by converter. */
    public static void populateColumn(DrdaResultColumn meta, ColumnInfo column, CharacterConverter converter) {
        // Name mode 0 keeps the column's label as the label.
        describeColumn(meta, column, 0);
        meta.description = converter;
    }
}
