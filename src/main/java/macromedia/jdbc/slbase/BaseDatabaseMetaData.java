/*
 * Maps a DatabaseMetaData method name to a catalog kind number and builds the result's column
 * description from a compact text table, then hands both to the statement. A kind's number is its
 * row index in KINDS, and the empty first row keeps numbering from 1. A method the table lacks
 * closes the statement and is refused as unsupported.
 */
package macromedia.jdbc.slbase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

import macromedia.jdbc.base.ImplResultSet;

/**
 * The catalog calls of java.sql.DatabaseMetaData as statement kinds (databaseMetaDataResultSet
 * 1 to 18) and the columns JDBC gives each result: "NAME" is VARCHAR, "NAME:code" another
 * java.sql.Types code.
 */
public final class BaseDatabaseMetaData {

    /**
     * Shared by getCrossReference, getExportedKeys and getImportedKeys, which return the same
     * columns; KEY_SEQ, the two rule columns and DEFERRABILITY are SMALLINT (5).
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,"
            + "FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:5,UPDATE_RULE:5,DELETE_RULE:5,FK_NAME,PK_NAME,DEFERRABILITY:5";
    /**
     * Shared by getBestRowIdentifier and getVersionColumns; DATA_TYPE, COLUMN_SIZE and
     * BUFFER_LENGTH are INTEGER (4), the rest SMALLINT or VARCHAR.
     */
    private static final String ROW = "SCOPE:5,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,"
            + "DECIMAL_DIGITS:5,PSEUDO_COLUMN:5";

    /**
     * Each row's index is the kind passed to catalog, so rows must not be reordered. Each row
     * holds the method name and its column list, comma-separated, using codes such as 4 INTEGER, 5
     * SMALLINT, -7 BIT and -5 BIGINT.
     */
    private static final String[][] KINDS = {
        {},
        {"getTables", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                + "SELF_REFERENCING_COL_NAME,REF_GENERATION"},
        {"getColumns", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,"
                + "DECIMAL_DIGITS:4,NUM_PREC_RADIX:4,NULLABLE:4,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,"
                + "CHAR_OCTET_LENGTH:4,ORDINAL_POSITION:4,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
                + "SOURCE_DATA_TYPE:5,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN"},
        {"getTypeInfo", "TYPE_NAME,DATA_TYPE:4,PRECISION:4,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:5,"
                + "CASE_SENSITIVE:-7,SEARCHABLE:5,UNSIGNED_ATTRIBUTE:-7,FIXED_PREC_SCALE:-7,AUTO_INCREMENT:-7,"
                + "LOCAL_TYPE_NAME,MINIMUM_SCALE:5,MAXIMUM_SCALE:5,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,NUM_PREC_RADIX:4"},
        {"getTableTypes", "TABLE_TYPE"},
        {"getProcedures", "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
                + "PROCEDURE_TYPE:5,SPECIFIC_NAME"},
        {"getProcedureColumns", "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:5,DATA_TYPE:4,"
                + "TYPE_NAME,PRECISION:4,LENGTH:4,SCALE:5,RADIX:5,NULLABLE:5,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,"
                + "SQL_DATETIME_SUB:4,CHAR_OCTET_LENGTH:4,ORDINAL_POSITION:4,IS_NULLABLE,SPECIFIC_NAME"},
        {"getBestRowIdentifier", ROW},
        {"getCatalogs", "TABLE_CAT"},
        {"getColumnPrivileges", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE"},
        {"getCrossReference", KEYS},
        {"getExportedKeys", KEYS},
        {"getImportedKeys", KEYS},
        {"getIndexInfo", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:-7,INDEX_QUALIFIER,INDEX_NAME,TYPE:5,"
                + "ORDINAL_POSITION:5,COLUMN_NAME,ASC_OR_DESC,CARDINALITY:-5,PAGES:-5,FILTER_CONDITION"},
        {"getPrimaryKeys", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:5,PK_NAME"},
        {"getSchemas", "TABLE_SCHEM,TABLE_CATALOG"},
        {"getTablePrivileges", "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE"},
        {"getUDTs", "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE:4,REMARKS,BASE_TYPE:5"},
        {"getVersionColumns", ROW},
    };

    /**
     * A private constructor: the class is used only through its static method.
     */
    private BaseDatabaseMetaData() {
    }

    /** Runs the catalog call {@code method} with its arguments on a new statement of the driver. */
    public static ImplResultSet execute(BaseImplStatement statement, String method, Object[] arguments) throws SQLException {
        // Starts at 1 so the empty row 0, which has no name to compare, is never read; the search
        // walks all 18 named rows.
        for (int kind = 1; kind < KINDS.length; kind++) {
            if (KINDS[kind][0].equals(method)) {
                BaseColumns description = new BaseColumns();
                for (String column : KINDS[kind][1].split(",")) {
                    String[] nameType = column.split(":");
                    // Example: "DATA_TYPE:4" splits into the name DATA_TYPE and code 4, INTEGER,
                    // while "TABLE_CAT" has no colon and becomes VARCHAR. The code must be a valid
                    // java.sql.Types value, since BaseColumn's JDBCType.valueOf throws on any
                    // other.
                    description.add(new BaseColumn(nameType[0], nameType.length > 1 ? Integer.parseInt(nameType[1]) : Types.VARCHAR));
                }
                // catalog runs the statement and makes the returned result set close it; if the
                // run fails, catalog closes the statement itself.
                return statement.catalog(kind, arguments, description);
            }
        }
        // Closed here because no result set takes ownership of the statement for an unknown
        // method; SQLFeatureNotSupportedException is a subclass of SQLException.
        statement.close();
        throw new SQLFeatureNotSupportedException(method + " is not supported");
    }
}
