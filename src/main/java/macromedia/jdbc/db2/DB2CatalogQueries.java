/*
 * Builds the SQL text that DB2 metadata calls send to the server, and builds the type-information
 * rows in memory. The constructor puts the server into one of three platform flags, picks the
 * character type codes, and fills typeConditions and cachedNames. appendTypeCase and
 * appendTypeFilter turn those two fields into a table-type CASE and a WHERE filter. Most builders
 * reset the options, return null for a catalog that matchesCatalog rejects, and turn pattern
 * arguments into AND conditions with getParameterValues and then buildWhereClause. They then
 * release the arguments and return the joined SELECTs. When hasFilter is set, several table
 * builders hand the call to other builders.
 */
package macromedia.jdbc.db2;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Set;

import macromedia.db2util.SqlTextUtil;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2QueryOptions;
import macromedia.jdbc.db2base.DB2QueryRequest;
import macromedia.jdbc.db2base.TypeInfoList;
import macromedia.jdbc.db2base.TypeInfoRow;

/**
 * An instance is bound to one connection. Its platform flags, type codes and table-type conditions
 * are set in the constructor and shared by every builder. roleAuthAvailable is the only field a
 * builder method assigns after that.
 */
public class DB2CatalogQueries {
    //RCS Footprint information
    private static String footprint =
    "$Revision: #4 $";

    /**
     * The catalog name written as a literal in the first column of most result rows, and the value
     * matchesCatalog compares requests against. It starts null and is public, so it is set from
     * outside this class. While it is null, matchesCatalog accepts any requested catalog.
     */
    public String catalogName = null;

    /**
     * Separators placed between SELECTs. UNION drops duplicate rows across the branches it joins
     * and UNION ALL keeps them, so choosing between the two fields decides whether identical rows
     * from two branches show once or twice. Both strings carry a space on each side, so they can
     * sit straight after a WHERE filter and before the next SELECT.
     */
    public static String unionAll = " UNION ALL ",
                       union = " UNION ";

    /**
     * Default table types for a connection with isLuw set. getDefaultTableTypes returns this
     * array, and with hasFilter set it also gives the order in which table types are listed to
     * callers.
     */
    public static final String[] luwTableTypes = { "ALIAS",
                                                   "HIERARCHY TABLE",
                                                   "NICKNAME",
                                                   "SUMMARY TABLE",
                                                   "SYNONYMS",
                                                   "SYSTEM TABLE",
                                                   "TABLE",
                                                   "VIEW" };

    /**
     * Default table types for the two other platforms. buildTableTypesQuery takes the label of its
     * synonym SELECT from index 1 of this array, so the entry order matters: moving SYNONYM to
     * another index would change that label.
     */
    public static final String[] tableTypes = { "ALIAS",
                                                "SYNONYM",
                                                "SYSTEM TABLE",
                                                "TABLE",
                                                "TEMPORARY TABLE",
                                                "VIEW" };


    //Constant flags
    private boolean isLuw, isOs390, isISeries;

    /**
     * Becomes true only as the last step of the constructor. buildFunctionParametersQuery,
     * getProcedureColumnsSql, getProcedureColumns and getFunctionColumns build an ORDER BY from
     * the caller's sort columns only while it is true. buildProcedureColumnsQuery reads the sort
     * columns without testing it.
     */
    private boolean initialized = false;

    /**
     * Platform 3 sets isOs390 and platform 8 sets isISeries; isLuw is true for every other
     * platform, so each connection has exactly one of the three set.
     */
    private DB2ImplConnection connection;
    /**
     * Qualifier placed in front of every catalog view or table name in the generated SQL, as in
     * schemaName + ".TABLES". It is also concatenated as a quoted literal into the system-table
     * predicates. It therefore both names the catalog and marks which schema counts as holding
     * system tables.
     */
    private String schemaName;
    /**
     * Qualifier of the SQLTABLEPRIVILEGES view read by getSelectableTables and getTables.
     * getTables also leaves out tables whose schema equals it.
     */
    private String owner;
    /**
     * Upper-cased user identity. Grant checks compare it with GRANTEE or pass it to
     * SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID. It is upper-cased once in the constructor, so every
     * builder compares the same text.
     */
    private String authId;

    /**
     * Type codes reported for the DBCLOB, GRAPHIC, VARGRAPHIC and LONG VARGRAPHIC rows of
     * getTypeInfo. varbinaryType is the code of the ROWID row. They are filled once in the
     * constructor, and the same Short objects are shared by every list getTypeInfo returns.
     */
    private Short charType = null,
                  varcharType = null,
                  longVarcharType = null,
                  clobType = null,
                  varbinaryType = null;

    /**
     * Copied from connection.useSchemaFilter. When true, the table-type map holds only the default
     * type names, with no predicates. In that case getTablesSql, getTablePrivilegesSql,
     * getTablesByTypeQuery, getSelectableTables and buildTableTypesQuery each pass the call on to
     * another builder instead of using the CASE and type filter.
     */
    private boolean hasFilter = false;
    /**
     * Table type names in the order appendTypeCase writes its WHEN branches. It is also what
     * getTableTypes returns when hasFilter is false. initTypeConditions or initDefaultTypes fills
     * it.
     */
    private String[] cachedNames = null;
    /**
     * Maps each table type name to the SQL predicate that recognises it on catalog alias A, or to
     * null when the type has no predicate. appendTypeCase and appendTypeFilter both skip null and
     * empty predicates.
     */
    private LinkedHashMap<String, String> typeConditions = null;
    /**
     * Cache for isRoleAuthAvailable. -1 means the catalog has not been asked yet. Any other value
     * is the count the query returned, or 0 after a failure, and it is kept for the life of the
     * object.
     */
    private int roleAuthAvailable = -1;

    //Constructor
    DB2CatalogQueries (DB2ImplConnection connection,
                             String schemaName, String owner) {
        // The connection supplies the server platform, version, release and level, plus the
        // options the builders read later. Examples are serverInfo in getTypeInfo and the alias
        // and synonym switches in the column builders.
        this.connection  = connection;
        this.isOs390 = (connection.serverInfo.platform == 3);
        this.isISeries = (connection.serverInfo.platform == 8);
        this.isLuw = !isOs390 && !isISeries;
        this.schemaName = schemaName;
        this.owner = owner;
        // When the connection has a current SQL id, it is used instead of the login name.
        this.authId = connection.currentSqlId == null ?
                connection.userName.toUpperCase() :
                connection.currentSqlId.toUpperCase();

        // useCharCatalogTypes selects the plain CHAR, VARCHAR, LONGVARCHAR and CLOB codes;
        // otherwise the national NCHAR, NVARCHAR, LONGNVARCHAR and NCLOB codes are used. The
        // choice changes only the DATA_TYPE of the DBCLOB, GRAPHIC, VARGRAPHIC and LONG VARGRAPHIC
        // rows of getTypeInfo.
        if (connection.options.useCharCatalogTypes()) {
            charType = new Short((short) Types.CHAR);
            varcharType = new Short((short) Types.VARCHAR);
            longVarcharType = new Short((short) Types.LONGVARCHAR);
            clobType = new Short((short) Types.CLOB);
            // varbinaryType is VARBINARY in both branches; it becomes the data type of the ROWID
            // row.
            varbinaryType = new Short((short) Types.VARBINARY);
        } else { //Use the national character types
            charType = new Short((short) Types.NCHAR);
            varcharType = new Short((short) Types.NVARCHAR);
            longVarcharType = new Short((short) Types.LONGNVARCHAR);
            clobType = new Short((short) Types.NCLOB);
            varbinaryType = new Short((short) Types.VARBINARY);
        }
        // hasFilter must be set before initTypeConditions runs on the next line, because that
        // method reads it to choose between default types and conditioned types.
        hasFilter   = connection.useSchemaFilter;

        // Builds typeConditions and cachedNames. appendTypeCase loops over cachedNames and
        // appendTypeFilter reads the map, so both would throw NullPointerException if this step
        // were skipped.
        initTypeConditions();
        // From here on the host builders order by the result columns a caller asks for.
        initialized = true;
    }


    //SQL_TYPE_INFO
    //************************************************************************
    // Rows depend on the server platform (3, 8, 9 or other) and its version
    public TypeInfoList getTypeInfo (DB2ArgumentSource sp) {
        // These shared Short values fill the SEARCHABLE and NULLABLE fields. SEARCHABLE follows
        // the DatabaseMetaData codes: 0 not searchable, 1 usable only with LIKE, 2 usable with
        // everything but LIKE, 3 fully searchable. NULLABLE 0 means no nulls and 1 means nullable.
        // The same objects sit in many rows, which is harmless because Short is immutable.
        Short shortzero         = new Short ((short) 0);
        Short shortone          = new Short ((short) 1);
        Short shorttwo          = new Short ((short) 2);
        Short shortthree        = new Short ((short) 3);
        // Rows are appended in the order this method builds them. A row appears only when its
        // platform and version checks pass, so the length of the list depends on the server.
        TypeInfoList output =
               new TypeInfoList();
        TypeInfoRow column;
        // BIGINT support: platform 3 needs version 10 or later, or version 9 with release 1 or
        // later. Every other platform gets it. For example, platform 3 at version 9 release 0 gets
        // no BIGINT row.
        boolean bigintFlag = false;
        // searchable starts at 2 and rises to 3 only in these cases: platform 8 at serverLevel 11
        // or more, platform 9 at serverLevel 13 or more, or any other platform except 3 at version
        // 10 or later, or version 9 release 8 or later. Platform 3 keeps 2.
        Short searchable = shorttwo;

        //check for BIGINT support and its searchability
        if (connection.serverInfo.platform == 3) {
            if (connection.serverInfo.version > 9)
                bigintFlag = true;
            else if (connection.serverInfo.version == 9 &&
                      connection.serverInfo.release >= 1)
                bigintFlag = true;
        } else if (connection.serverInfo.platform == 8) {
            bigintFlag = true;
            if (connection.serverInfo.serverLevel >= 11)
                searchable = shortthree;
        } else {
            bigintFlag = true;
            if (connection.serverInfo.platform == 9) {
                if (connection.serverInfo.serverLevel >= 13)
                    searchable = shortthree;
            } else if (connection.serverInfo.version > 9 ||
               (connection.serverInfo.version == 9 && connection.serverInfo.release >= 8))
                searchable = shortthree;
        }

        // BIGINT
        if (bigintFlag) {
          // Each type gets a fresh TypeInfoRow whose fields are set one by one and then appended.
          // literalPrefix and literalSuffix tell a client how to write a constant of the type;
          // null means the constant needs no quoting.
          column = new TypeInfoRow(); // SQL_BIGINT
          column.typeName = "BIGINT";
          column.dataType = new Short ((short) Types.BIGINT);
          // BIGINT reports 19 digits, a scale range of 0 to 0 and a null radix.
          column.precision = new Integer (19);
          column.literalPrefix = null;
          column.literalSuffix = null;
          column.createParams = null;
          column.nullable = shortone;
          column.caseSensitive = Boolean.valueOf (false);
          column.searchable = searchable;
          column.unsignedAttribute = Boolean.valueOf (false);
          column.fixedPrecScale = Boolean.valueOf (false);
          column.autoIncrement = Boolean.valueOf (false);
          column.localTypeName = column.typeName;
          column.minimumScale = new Short ((short) 0);
          column.maximumScale = new Short ((short) 0);
          column.numPrecRadix = null;
          output.add (column);
        }

        //check for varbinary types
        boolean varbinFlag = false;
        // The VARBINARY and BINARY rows use the BIGINT version rule, but only on platform 3:
        // version 10 or later, or version 9 release 1 or later. No other platform gets these two
        // rows.
        if (connection.serverInfo.platform == 3) {
            if (connection.serverInfo.version > 9)
                varbinFlag = true;
            else if (connection.serverInfo.version == 9 &&
                     connection.serverInfo.release >= 1)
                varbinFlag = true;
        }

        //VARBINARY
        if (varbinFlag) {
           column = new TypeInfoRow(); // VARBINARY
           column.typeName = "VARBINARY";
           column.dataType = new Short ((short) Types.VARBINARY);
           column.precision = new Integer (32704);
           // A VARBINARY constant is written with the hex digits inside both the function call and
           // the quotes. For example, the bytes 0A1B become VARBINARY(X'0A1B').
           column.literalPrefix = "VARBINARY(X\'";
           column.literalSuffix = "\')";
           column.createParams = "(Max length)";
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (false);
           column.searchable = shortthree;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);
        }

        //Lengths of the bit data types are tuned per platform
        int longVarBinSize = 32698;
        // Sizes and searchability of the bit-data rows. Platform 3, and platform 8 up to
        // serverLevel 2, keep 32698, 32698 and 254 with SEARCHABLE 3. Platform 8 above serverLevel
        // 2 uses 32739, 32739 and 32765. Any other platform uses 32700 for LONG VARCHAR FOR BIT
        // DATA, drops it to SEARCHABLE 1, uses 32704 (version 7 or below) or 32762 for the VARCHAR
        // form, and keeps 254 for the CHAR form.
        int varBinSize = 32698;
        int charBitSize = 254;
        Short varSearch = shortthree;
        if (connection.serverInfo.platform != 3)  {
            if (connection.serverInfo.platform == 8) {
               if (connection.serverInfo.serverLevel > 2) {
                  longVarBinSize = 32739;
                  varBinSize = 32739;
                  charBitSize = 32765;
               }
            } else {
               varSearch = shortone;
               longVarBinSize = 32700;
               if (connection.serverInfo.version <= 7)
                  varBinSize = 32704;
               else
                  varBinSize = 32762;
            }
        }

        //LONG VARCHAR FOR BITDATA
        column = new TypeInfoRow(); // SQL_LONGVARBINARY
        column.typeName = "LONG VARCHAR FOR BIT DATA";
        column.dataType = new Short ((short)Types.LONGVARBINARY);
        column.precision = new Integer (longVarBinSize);
        // Bit-data constants are hex strings inside X'...'.
        column.literalPrefix = "X\'";
        column.literalSuffix = "\'";
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        // Only this row uses varSearch; VARCHAR() FOR BIT DATA and CHAR() FOR BIT DATA stay at
        // SEARCHABLE 3 on every platform.
        column.searchable = varSearch;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // VARCHAR() FOR BIT DATA
        column = new TypeInfoRow(); // SQL_VARBINARY
        column.typeName = "VARCHAR() FOR BIT DATA";
        column.dataType = new Short ((short)Types.VARBINARY);
        column.precision = new Integer (varBinSize);
        column.literalPrefix = "X\'";
        column.literalSuffix = "\'";
        column.createParams = "(Max length)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = shortthree;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // BINARY appears only together with VARBINARY, under the same varbinFlag.
        if (varbinFlag) { //BINARY
            column = new TypeInfoRow(); // BINARY(n)
            column.typeName = "BINARY";
            column.dataType = new Short ((short) Types.BINARY);
            column.precision = new Integer (255);
            column.literalPrefix = "BINARY(X\'";
            column.literalSuffix = "\')";
            column.createParams = "(length)";
            column.nullable = shortone;
            column.caseSensitive = Boolean.valueOf (false);
            column.searchable = shortthree;
            column.unsignedAttribute = null;
            column.fixedPrecScale = Boolean.valueOf (false);
            column.autoIncrement = null;
            column.localTypeName = column.typeName;
            column.minimumScale = null;
            column.maximumScale = null;
            column.numPrecRadix = null;
            output.add (column);
        }

        column = new TypeInfoRow(); // CHAR() FOR BIT DATA
        column.typeName = "CHAR() FOR BIT DATA";
        column.dataType = new Short ((short)Types.BINARY);
        // CHAR() FOR BIT DATA is reported as Types.BINARY with charBitSize as its largest length:
        // 254 unless platform 8 is above serverLevel 2, where it is 32765.
        column.precision = new Integer (charBitSize);
        column.literalPrefix = "X\'";
        column.literalSuffix = "\'";
        column.createParams = "(length)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = shortthree;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        //ROWID
        boolean rowidFlag = false;
        // ROWID is listed on platform 3 and on platform 8 above serverLevel 2. Other platforms get
        // no ROWID row.
        if (connection.serverInfo.platform == 3)
           rowidFlag = true;
        else if (connection.serverInfo.platform == 8 &&
           connection.serverInfo.serverLevel > 2)
          rowidFlag = true;
        if(rowidFlag) {
           column = new TypeInfoRow(); // SQL_ROWID
           column.typeName = "ROWID";
           // Uses varbinaryType, which always holds VARBINARY. The row is reported as non-nullable
           // and not searchable.
           column.dataType = varbinaryType;
           column.precision = new Integer (40);
           column.literalPrefix = null;
           column.literalSuffix = null;
           column.createParams = "not null generated always";
           column.nullable = shortzero;
           column.caseSensitive = Boolean.valueOf (false);
           column.searchable = shortzero;
           column.unsignedAttribute = Boolean.valueOf (true);
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = Boolean.valueOf (false);
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);
        }

        //LONG VARCHAR
        //The length of the type is tuned per platform
        int colSize = 32700;
        // LONG VARCHAR is 32704 on platform 3, 32698 on platform 8 up to serverLevel 2 and 32700
        // above it, and 32700 elsewhere. On those other platforms it is also searchable only with
        // LIKE (1). varSearch is reset to 3 first, because the bit-data block above may have left
        // it at 1.
        varSearch = shortthree;
        if (connection.serverInfo.platform == 3) {
            colSize = 32704;
        } else if (connection.serverInfo.platform == 8) {
            if (connection.serverInfo.serverLevel <= 2) colSize = 32698;
        } else {
            varSearch = shortone;
        }

        column = new TypeInfoRow(); // SQL_LONGVARCHAR
        column.typeName = "LONG VARCHAR";
        column.dataType = new Short ((short)Types.LONGVARCHAR);
        column.precision = new Integer (colSize);
        column.literalPrefix = "\'";
        column.literalSuffix = "\'";
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (true);
        column.searchable = varSearch;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // CHAR size is 254 by default, 255 on platform 3 and 32765 on platform 8 above serverLevel
        // 2. This row reports Types.CHAR directly, unlike GRAPHIC, which uses charType.
        colSize = 254;
        if (connection.serverInfo.platform == 3) {
            colSize = 255;
        } else if (connection.serverInfo.platform == 8 &&
                   connection.serverInfo.serverLevel > 2) {
            colSize = 32765;
        }
        column = new TypeInfoRow(); // SQL_CHAR
        column.typeName = "CHAR";
        column.dataType = new Short ((short) Types.CHAR);
        column.precision = new Integer (colSize);
        column.literalPrefix = "\'";
        column.literalSuffix = "\'";
        column.createParams = "(length)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (true);
        column.searchable = shortthree;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        //searchability of the numeric types
        Short numSearch = shorttwo;
        // numSearch follows the same conditions as searchable above. BIGINT and the NUMERIC,
        // DECIMAL, DECFLOAT, INTEGER, SMALLINT, FLOAT, REAL and DOUBLE rows therefore all share
        // one SEARCHABLE value on a given server.
        if (connection.serverInfo.platform == 8) {
            if (connection.serverInfo.serverLevel >= 11)
                numSearch = shortthree;
        } else if (connection.serverInfo.platform != 3) {
            if (connection.serverInfo.platform == 9) {
                if (connection.serverInfo.serverLevel >= 13)
                    numSearch = shortthree;
            } else if (connection.serverInfo.version > 9 ||
                (connection.serverInfo.version == 9 && connection.serverInfo.release >= 8))
                numSearch = shortthree;
        }

        // NUMERIC, capped at 31
        column = new TypeInfoRow(); // SQL_NUMERIC
        column.typeName = "NUMERIC";
        column.dataType = new Short ((short)Types.NUMERIC);
        // NUMERIC and DECIMAL both allow up to 31 digits, a scale from 0 to 31 and radix 10.
        column.precision = new Integer (31);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = "(Precision, scale)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = new Short ((short) 0);
        column.maximumScale = new Short ((short) 31);
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // DECIMAL
        column = new TypeInfoRow(); // SQL_DECIMAL
        column.typeName = "DECIMAL";
        column.dataType = new Short ((short)Types.DECIMAL);
        column.precision = new Integer (31);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = "(Precision, scale)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = new Short ((short) 0);
        column.maximumScale = new Short ((short) 31);
        column.numPrecRadix = new Integer (10);
        output.add (column);

        //check if DECFLOAT types are supported
        boolean decfloatFlag = false;
        // DECFLOAT support: platform 8 from version 6; platform 3 from version 10 or version 9
        // release 1; any other platform from version 10 or version 9 release 3. For example, a
        // server that is neither platform 3 nor 8, at version 9 release 2, gets no DECFLOAT row.
        if (connection.serverInfo.platform == 8) {
            if (connection.serverInfo.version >= 6)
                decfloatFlag = true;
        } else if (connection.serverInfo.platform == 3) {
            if (connection.serverInfo.version > 9)
                decfloatFlag = true;
            else if (connection.serverInfo.version == 9 &&
                     connection.serverInfo.release >= 1)
                decfloatFlag = true;
        } else if (connection.serverInfo.version > 9 ||
                   (connection.serverInfo.version == 9 && connection.serverInfo.release >= 3))
            decfloatFlag = true;

        if(decfloatFlag) { //DECFLOAT
           column = new TypeInfoRow(); // DECFLOAT
           column.typeName = "DECFLOAT";
           // java.sql.Types has no DECFLOAT code, so this row reports Types.DECIMAL with 34 digits
           // and a scale range of 0 to 0. A client sees two DECIMAL rows that differ in typeName.
           column.dataType = new Short ((short) Types.DECIMAL);
           column.precision = new Integer (34);
           column.literalPrefix = null;
           column.literalSuffix = null;
           column.createParams = "(Precision)";
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (false);
           column.searchable = numSearch;
           column.unsignedAttribute = Boolean.valueOf (false);
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = Boolean.valueOf (false);
           column.localTypeName = column.typeName;
           column.minimumScale = new Short ((short) 0);
           column.maximumScale = new Short ((short) 0);
           column.numPrecRadix = new Integer (10);
           output.add (column);
        }

        // INTEGER
        column = new TypeInfoRow(); // SQL_INTEGER
        column.typeName = "INTEGER";
        column.dataType = new Short ((short)Types.INTEGER);
        column.precision = new Integer (10);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = new Short ((short) 0);
        column.maximumScale = new Short ((short) 0);
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // SMALLINT
        column = new TypeInfoRow(); // SQL_SMALLINT
        column.typeName = "SMALLINT";
        column.dataType = new Short ((short)Types.SMALLINT);
        column.precision = new Integer (5);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = new Short ((short) 0);
        column.maximumScale = new Short ((short) 0);
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // FLOAT
        column = new TypeInfoRow(); // SQL_FLOAT
        column.typeName = "FLOAT";
        column.dataType = new Short ((short)Types.FLOAT);
        column.precision = new Integer (15);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // REAL
        column = new TypeInfoRow(); // SQL_REAL
        column.typeName = "REAL";
        column.dataType = new Short ((short)Types.REAL);
        column.precision = new Integer (7);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        // REAL keeps typeName REAL but gives FLOAT(4) as its local type name.
        column.localTypeName = "FLOAT(4)";
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // DOUBLE
        column = new TypeInfoRow(); // SQL_DOUBLE
        column.typeName = "DOUBLE";
        column.dataType = new Short ((short)Types.DOUBLE);
        column.precision = new Integer (15);
        column.literalPrefix = null;
        column.literalSuffix = null;
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = numSearch;
        column.unsignedAttribute = Boolean.valueOf (false);
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = Boolean.valueOf (false);
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = new Integer (10);
        output.add (column);

        // VARCHAR
        colSize     = 32698;
        // VARCHAR size is 32698 on platform 3 and on platform 8 up to serverLevel 2, 32739 on
        // platform 8 above it, and 32704 or 32762 elsewhere depending on whether the version is at
        // most 7. varNullable here holds the SEARCHABLE value, and each of the three branches sets
        // it to 3.
        Short varNullable = shortone;
        if (connection.serverInfo.platform == 3){
            varNullable   = shortthree;
        } else if (connection.serverInfo.platform == 8){
            varNullable   = shortthree;
            if (connection.serverInfo.serverLevel > 2) {
                colSize = 32739;
            }
        } else {
            if(connection.serverInfo.version <= 7)
                colSize = 32704;
            else
                colSize = 32762;
            varNullable   = shortthree;
        }

        column = new TypeInfoRow(); // SQL_VARCHAR
        column.typeName = "VARCHAR";
        column.dataType = new Short ((short)Types.VARCHAR);
        column.precision = new Integer (colSize);
        column.literalPrefix = "\'";
        column.literalSuffix = "\'";
        column.createParams = "(Max length)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (true);
        column.searchable = varNullable;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        //searchability of the date and time types
        Short dateSearch = shorttwo;
        // dateSearch stays 2 on platforms 3 and 8. Platform 9 reaches 3 at serverLevel 13, and any
        // other platform at version 10 or version 9 release 8. DATE, TIME and TIMESTAMP share this
        // value; the zoned timestamp row below uses 2 on its own.
        if (connection.serverInfo.platform != 3 && connection.serverInfo.platform != 8) {
            if (connection.serverInfo.platform == 9) {
                if (connection.serverInfo.serverLevel >= 13)
                    dateSearch = shortthree;
            } else if (connection.serverInfo.version > 9 ||
                (connection.serverInfo.version == 9 && connection.serverInfo.release >= 8))
                dateSearch = shortthree;
        }

        // DATE
        column = new TypeInfoRow(); // SQL_DATE
        column.typeName = "DATE";
        column.dataType = new Short ((short)Types.DATE);
        column.precision = new Integer (10);
        // Date and time constants use the JDBC escape syntax, such as {d 'yyyy-mm-dd'}, {t
        // 'hh:mm:ss'} and {ts '...'}.
        column.literalPrefix = "{d \'";
        column.literalSuffix = "\'}";
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = dateSearch;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // TIME
        column = new TypeInfoRow(); // SQL_TIME
        column.typeName = "TIME";
        column.dataType = new Short ((short)Types.TIME);
        column.precision = new Integer (8);
        column.literalPrefix = "{t \'";
        column.literalSuffix = "\'}";
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = dateSearch;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // TIMESTAMP
        int minScale = 6;
        // TIMESTAMP defaults to 6 fractional digits, a size of 26 and no create parameters. On any
        // platform except 8, from version 10 on, the scale ranges from 0 to 12 and createParams
        // becomes scale. The size then rises from 26 to 32, exactly the six extra fractional
        // digits.
        int maxScale = 6;
        int tsSize = 26;
        String fix = null;
        if (connection.serverInfo.platform != 8 && connection.serverInfo.version >= 10) {
            minScale = 0;
            maxScale = 12;
            tsSize = 32;
            fix = "scale";
        }

        column = new TypeInfoRow(); // SQL_TIMESTAMP
        column.typeName = "TIMESTAMP";
        column.dataType = new Short ((short)Types.TIMESTAMP);
        column.precision = new Integer (tsSize);
        column.literalPrefix = "{ts \'";
        column.literalSuffix = "\'}";
        column.createParams = fix;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
        column.searchable = dateSearch;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = new Short ((short) minScale);
        column.maximumScale = new Short ((short) maxScale);
        column.numPrecRadix = null;
        output.add (column);


        //TIMESTAMP WITH TIME ZONE
        boolean tstzFlag = (connection.serverInfo.platform == 3 &&
                    connection.serverInfo.version >= 10);
        // TIMESTAMP WITH TIME ZONE is listed only on platform 3 from version 10, and its
        // SEARCHABLE is set to 2 directly.
        if(tstzFlag) {
            column = new TypeInfoRow();
            column.typeName = "TIMESTAMP WITH TIME ZONE";
            column.literalPrefix = "{ts \'";
            column.literalSuffix = "\'}";
            column.createParams = "scale";
            column.nullable = shortone;
            column.caseSensitive = Boolean.valueOf (false);
            column.searchable = shorttwo;
            column.unsignedAttribute = null;
            column.fixedPrecScale = Boolean.valueOf (false);
            column.autoIncrement = null;
            column.localTypeName = column.typeName;
            column.numPrecRadix = null;
            column.minimumScale = new Short ((short) 0);
            column.maximumScale = new Short ((short) 12);
            // connection.timestampTzAsTimestamp decides how the type is exposed: as
            // Types.TIMESTAMP with size 32, or as Types.VARCHAR with size 38. The rest of the row
            // is the same either way.
            if (connection.timestampTzAsTimestamp) {
              column.dataType = new Short ((short) Types.TIMESTAMP);
              column.precision = new Integer (32);
            } else {
              column.dataType = new Short ((short) Types.VARCHAR);
              column.precision = new Integer (38);
            }
            output.add (column);
        }

        // BLOB
        boolean blobFlag = true;
        // BLOB is listed except on platform 8 up to serverLevel 2 and on platforms other than 3
        // and 8 up to version 7. varNullable again carries SEARCHABLE: 1 by default and 3 on
        // platform 8.
        varNullable   = shortone;
        if (connection.serverInfo.platform != 3) {
            if (connection.serverInfo.platform == 8) {
                varNullable   = shortthree;
                if (connection.serverInfo.serverLevel <= 2) blobFlag = false;
            } else if (connection.serverInfo.version <= 7) {
                blobFlag = false;
            }
        }

        if(blobFlag) {
           column = new TypeInfoRow(); // SQL_BLOB
           column.typeName = "BLOB";
           column.dataType = new Short ((short)Types.BLOB);
           // Large-object sizes use Integer.MAX_VALUE, the largest value the int precision field
           // can hold.
           column.precision = new Integer (Integer.MAX_VALUE);
           column.literalPrefix = null;
           column.literalSuffix = null;
           column.createParams = "(length)";
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (true);
           column.searchable = varNullable;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);
        }

        // CLOB
        colSize = Integer.MAX_VALUE;
        // CLOB is listed on every platform, but its size falls to 32700 on the same older servers
        // that get no BLOB row. Its SEARCHABLE follows the same 1-or-3 rule as BLOB.
        varNullable   = shortone;
        if (connection.serverInfo.platform != 3) {
            if (connection.serverInfo.platform == 8) {
                varNullable   = shortthree;
                if (connection.serverInfo.serverLevel <= 2) {
                    colSize = 32700;
                }
            } else if (connection.serverInfo.version <= 7) {
                colSize = 32700;
            }
        }

        column = new TypeInfoRow(); // SQL_CLOB
        column.typeName = "CLOB";
        column.dataType = new Short ((short)Types.CLOB);
        column.precision = new Integer (colSize);
        column.literalPrefix = "\'";
        column.literalSuffix = "\'";
        column.createParams = "(length)";
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (true);
        column.searchable = varNullable;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

        // GRAPHIC
        boolean graphicFlag = true;
        // Graphic types. Platform 3 lists all four rows, with GRAPHIC size 127 and G'...'
        // literals. Platform 8 uses plain quotes and size 16352, drops DBCLOB up to serverLevel 2,
        // and above that appends a CCSID clause to the DBCLOB create parameters. Other platforms
        // list the rows only when serverInfo.useUnicode and serverInfo.journaled are both set,
        // with size 16352 and LONG VARGRAPHIC searchable only with LIKE.
        boolean dbclobFlag = true;
        String fixDBCLOB = "(length)";
        varNullable   = shortone;
        colSize = 127;
        varSearch   = shortthree;
        String fixPre = "G\'";
        String fixPost = "\'";
        if (connection.serverInfo.platform != 3) {
            if (connection.serverInfo.platform == 8) {
                varNullable   = shortthree;
                fixPre = "\'";
                colSize = 16352;
                if (connection.serverInfo.serverLevel > 2) {
                    fixDBCLOB = fixDBCLOB + " CCSID 13488";
                } else {
                    dbclobFlag = false;
                }
            } else if (connection.serverInfo.useUnicode && connection.serverInfo.journaled) {
                colSize = 16352;
                varSearch   = shortone;
            } else {
                graphicFlag = false;
            }
        }

        if (graphicFlag) {
           // dbclobFlag is cleared only on platform 8 up to serverLevel 2. DBCLOB's SEARCHABLE
           // follows the BLOB and CLOB rule, 1 by default and 3 on platform 8.
           if(dbclobFlag) {
              column = new TypeInfoRow(); //DBCLOB
              column.typeName = "DBCLOB";
              // clobType, charType, varcharType and longVarcharType hold the CLOB, CHAR, VARCHAR and
              // LONGVARCHAR codes or their national forms, as chosen in the constructor.
              column.dataType = clobType;
              column.precision = new Integer (Integer.MAX_VALUE);
              column.literalPrefix = "\'";
              column.literalSuffix = "\'";
              column.createParams = fixDBCLOB;
              column.nullable = shortone;
              column.caseSensitive = Boolean.valueOf (true);
              column.searchable = varNullable;
              column.unsignedAttribute = null;
              column.fixedPrecScale = Boolean.valueOf (false);
              column.autoIncrement = null;
              column.localTypeName = column.typeName;
              column.minimumScale = null;
              column.maximumScale = null;
              column.numPrecRadix = null;
              output.add (column);
           }
           column = new TypeInfoRow(); // SQL_GRAPHIC
           column.typeName = "GRAPHIC";
           column.dataType = charType;
           column.precision = new Integer (colSize);
           column.literalPrefix = fixPre;
           column.literalSuffix = fixPost;
           column.createParams = "(length)";
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (true);
           column.searchable = shortthree;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);

           column = new TypeInfoRow(); // SQL_VARGRAPHIC
           column.typeName = "VARGRAPHIC";
           column.dataType = varcharType;
           // VARGRAPHIC and LONG VARGRAPHIC report size 16352 on every platform, whatever colSize
           // was chosen for GRAPHIC.
           column.precision = new Integer (16352);
           column.literalPrefix = fixPre;
           column.literalSuffix = fixPost;
           column.createParams = "(length)";
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (true);
           column.searchable = shortthree;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);

           column = new TypeInfoRow(); // SQL_LONG_VARGRAPHIC
           column.typeName = "LONG VARGRAPHIC";
           column.dataType = longVarcharType;
           column.precision = new Integer (16352);
           column.literalPrefix = fixPre;
           column.literalSuffix = fixPost;
           column.createParams = null;
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (true);
           column.searchable = varSearch;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);
        }

        //XML
        boolean xmlFlag = false;
        // XML is listed on platform 8 from serverLevel 16, and on any other platform from version
        // 10 or version 9 release 1.
        if (connection.serverInfo.platform == 8){
            if(connection.serverInfo.serverLevel >= 16)
                xmlFlag = true;
        } else if (connection.serverInfo.version > 9) {
            xmlFlag = true;
        } else if (connection.serverInfo.version == 9 &&
                   connection.serverInfo.release >= 1) {
            xmlFlag = true;
        }

       if (xmlFlag) {
           column = new TypeInfoRow(); // SQL_XML
           column.typeName = "XML";
           // The XML type code comes from connection.xmlSqlType, so the connection decides which
           // JDBC code XML maps to. The row is marked not searchable (0).
           column.dataType = new Short ((short)connection.xmlSqlType);
           column.precision = new Integer (Integer.MAX_VALUE);
           column.literalPrefix = "\'";
           column.literalSuffix = "\'";
           column.createParams = null;
           column.nullable = shortone;
           column.caseSensitive = Boolean.valueOf (true);
           column.searchable = shortzero;
           column.unsignedAttribute = null;
           column.fixedPrecScale = Boolean.valueOf (false);
           column.autoIncrement = null;
           column.localTypeName = column.typeName;
           column.minimumScale = null;
           column.maximumScale = null;
           column.numPrecRadix = null;
           output.add (column);
        }

        // Each call builds a new list with new row objects; only the Short codes from the
        // constructor are shared between calls.
        return output;
     }

    /**
     * Gets the set of table types that have a condition.
     *  
     * @return The set of table types.
     */
    public Set<String> getTypeKeys()
    {
        // Returns the live key view of typeConditions, not a copy. Its iteration order is
        // insertion order, which matches cachedNames in both modes, because one of the two is
        // always filled from the other.
        return typeConditions.keySet();
    }
    
    /**
     * Appends the CASE expression used to handle the TABLE_TYPE column.
     * 
     * @param sql The StringBuilder containing the WHERE clause the CASE is to be appended to
     * @return The StringBuilder passed into this method and modified with the case
     */
    private final StringBuilder appendTypeCase(StringBuilder sql)
    {
        // The CASE maps each catalog row to a JDBC table type name by testing the conditions in
        // cachedNames order. The first WHEN that matches wins, so an order where a broader
        // condition comes before a narrower one changes the label.
        sql.append("CASE ");
        // Example on an isLuw connection: a catalog row with TYPE 'V' and STATUS 'X' passes the
        // INOPERATIVE VIEW test before VIEW is tried, so it is labelled INOPERATIVE VIEW.
        for (String type : cachedNames)
        {
            String condition = typeConditions.get(type);
            // Types with no predicate add no WHEN. If every entry lacked a predicate, the
            // expression would shrink to CASE ELSE 'UNKNOWN' END.
            if (null != condition && 0 != condition.length()) 
            {
                sql.append(" WHEN ");                
                sql.append(condition);
                // The type name is written inside single quotes, so a name added to the map must
                // not contain a single quote.
                sql.append(" THEN '");
                sql.append(type);
                sql.append("' ");
            }
        }
        
        // Rows that match no WHEN, such as a catalog TYPE with no entry in the map, are labelled
        // UNKNOWN rather than dropped. It is appendTypeFilter that keeps such rows out of a
        // result.
        sql.append(" ELSE '");
        sql.append("UNKNOWN");
        sql.append("' END");
        
        return sql;
    }
    
    /**
     * Appends the filter by TABLE_TYPE to a WHERE clause.
     * 
     * @param sql The WHERE clause
     * @param types The table types to use in the WHERE clause. Can be either the default
     *      table types or the requested table types.
     * @return The StringBuilder passed into this method and modified with the WHERE clause.
     */
    private final StringBuilder appendTypeFilter(StringBuilder sql, String[] types)
    {
        // Each requested type adds its predicate once, and the predicates are joined by OR inside
        // one AND (...) group. aliasAdded and synAdded stop ALIAS, SYNONYM and SYNONYMS from
        // adding the same predicate twice when a caller asks for more than one of them.
        boolean aliasAdded = false;
        boolean synAdded = false;
        boolean wherePredicateAdded = false;
    
        sql.append(" AND (");
        
        // Example on an isLuw connection with types {VIEW, SYNONYM}. VIEW adds (A.TYPE = 'V' AND
        // A.STATUS = 'N'), and SYNONYM is read as ALIAS and adds OR A.TYPE = 'A'. The result is
        // AND ((A.TYPE = 'V' AND A.STATUS = 'N') OR A.TYPE = 'A').
        for (String type : types)
        {
            String sType = type;
            
            // z/OS filters synonyms by themselves; the other platforms treat them as aliases
            if (isOs390)
            {
                // On the isOs390 platform both spellings become SYNONYM, whose map entry is null,
                // so they add nothing to this filter. buildTableTypesQuery writes a separate
                // SYSSYNONYMS SELECT when synonyms are requested.
                if (sType.equals("SYNONYM") || sType.equals("SYNONYMS"))
                {
                    if (synAdded)
                    {
                        continue;
                    }
                    else
                    {
                        sType = "SYNONYM";
                        synAdded = true;
                    } 
                }
            }
            else 
            {
                if (sType.equals("ALIAS") || sType.equals("SYNONYM") || sType.equals("SYNONYMS"))
                {
                    if (aliasAdded)
                    {
                        continue;
                    }
                    else
                    {
                        sType = "ALIAS";
                        aliasAdded = true;
                    } 
                }
            }
            
            // A name missing from the map gives null here and is skipped. An example is HIERARCHY
            // TABLE on the isOs390 platform.
            String condition = typeConditions.get(sType);
            if (null != condition && 0 != condition.length()) 
            {
                if (wherePredicateAdded) 
                {
                    sql.append(" OR ");                
                }
                wherePredicateAdded = true;
                sql.append(condition);       
            }
        }
        
        /* If no table type has been added to the WHERE clause, no tables/views
         * are to be returned, so add "0 = 1" */ 
        if (!wherePredicateAdded)
        {
            sql.append("0 = 1");
        }
        sql.append(")");
        
        return sql;
    }
    
    /**
     * Gets all the supported types in the form of an array.
     *
     * @return  The list of table types for this database.
     */
    public String[] getTableTypes()
    {
        // With hasFilter set, returns the platform's default list. Otherwise it returns
        // cachedNames, which on isLuw holds the longer list from initTypeConditions, including
        // INOPERATIVE VIEW and TYPED TABLE. Either way the array itself is returned, not a copy,
        // so a caller that changes it changes this object's state.
        if (hasFilter)
        {
            return getDefaultTableTypes(); 
        }
        return cachedNames;
    }
    
    /**
     * Gets the default table types for the connected platform.
     * 
     * @return The default table types.
     */
    public String[] getDefaultTableTypes()
    {
        // The initial assignment is always overwritten: any platform other than LUW gets
        // tableTypes.
        String[] defaultTypes = luwTableTypes;
        if (isLuw)
        {
            defaultTypes = luwTableTypes;
        }
        else
        {
            defaultTypes = tableTypes;
        }   
        return defaultTypes;
    }
    
    /**
     * Gets the conditions that determine if a table/view matches a particular table type. 
     */ 
    private final void initTypeConditions()
    {
        // With hasFilter set, initDefaultTypes fills both fields with the default names and no
        // predicates. Otherwise the branches below give each type a predicate on the platform's
        // catalog columns.
        if (this.hasFilter)
        {
            initDefaultTypes();
        }
        else
        {
            // A LinkedHashMap keeps insertion order, and cachedNames is taken from its key order.
            // That key order is the WHEN order in the CASE expression.
            typeConditions = new LinkedHashMap<String, String>();

            if (isLuw)
            {
                // LUW predicates test A.TYPE and, for views, A.STATUS: a view with STATUS 'X' is
                // an INOPERATIVE VIEW and one with STATUS 'N' is a VIEW.
                typeConditions.put("ALIAS", "A.TYPE = 'A'");
                typeConditions.put("HIERARCHY TABLE", "A.TYPE = 'H'");
                typeConditions.put("INOPERATIVE VIEW", "(A.TYPE = 'V' AND A.STATUS = 'X')");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TYPE = 'S'");
                typeConditions.put("NICKNAME", "A.TYPE = 'N'");
                // schemaName is concatenated into the SQL literal as is. The same schema list
                // defines both SYSTEM TABLE and its negation in TABLE, so together the two cover
                // these types with no overlap.
                String systemSchema = "(A.TABSCHEMA = 'SYSIBM' OR A.TABSCHEMA = 'SYSCAT' OR A.TABSCHEMA = '" + schemaName + "')";  
                typeConditions.put("SYSTEM TABLE", "(" + systemSchema + " AND (A.TYPE = 'T' OR A.TYPE = 'G' OR A.TYPE = 'L'))");
                typeConditions.put("TABLE", "((A.TYPE = 'T' OR A.TYPE = 'G' OR A.TYPE = 'L') AND NOT " + systemSchema + ")");
                typeConditions.put("TYPED TABLE", "A.TYPE = 'U'");
                typeConditions.put("TYPED VIEW", "A.TYPE = 'W'");
                typeConditions.put("VIEW", "(A.TYPE = 'V' AND A.STATUS = 'N')");
            }
            else if (isISeries) // DB2 iSeries
            {
                // These predicates use A.TABLE_TYPE and A.TABLE_OWNER instead of A.TYPE and
                // A.TABSCHEMA. A type code L, P or T counts as SYSTEM TABLE when the owner is
                // schemaName and as TABLE otherwise.
                typeConditions.put("ALIAS", "A.TABLE_TYPE = 'A'");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TABLE_TYPE = 'M'");
                String systemSchema = "(A.TABLE_OWNER = '" + schemaName + "')";  
                typeConditions.put("SYSTEM TABLE", "(" + systemSchema + " AND (A.TABLE_TYPE = 'L' OR A.TABLE_TYPE = 'P' OR A.TABLE_TYPE = 'T'))");
                typeConditions.put("TABLE", "((A.TABLE_TYPE = 'L' OR A.TABLE_TYPE = 'P' OR A.TABLE_TYPE = 'T') AND NOT " + systemSchema + ")");
                typeConditions.put("VIEW", "A.TABLE_TYPE = 'V'");
            }
            else // DB2 zOS
            {
                typeConditions.put("ALIAS", "A.TYPE = 'A'");
                typeConditions.put("HISTORY TABLE", "A.TYPE = 'H'");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TYPE = 'M'");
                // SYNONYM gets a key with no predicate. It therefore shows in cachedNames and
                // getTableTypes but adds no WHEN and no filter term.
                typeConditions.put("SYNONYM", null);
                // Here system tables are found by A.CREATOR in SYSIBM, SYSCAT or schemaName. TABLE
                // takes the same five type codes with that creator test negated.
                String systemCreator = "(A.CREATOR IN ('SYSIBM', 'SYSCAT', '" + schemaName + "'))"; 
                typeConditions.put("SYSTEM TABLE", "((A.TYPE = 'C' OR A.TYPE = 'G' OR A.TYPE = 'P' OR A.TYPE = 'T' OR A.TYPE = 'X') AND " + systemCreator + ")");        
                typeConditions.put("TABLE", "((A.TYPE = 'C' OR A.TYPE = 'G' OR A.TYPE = 'P' OR A.TYPE = 'T' OR A.TYPE = 'X') AND NOT " + systemCreator + ")");        
                typeConditions.put("VIEW", "A.TYPE = 'V'");
            }   
            
            // Assign this array to be the table types
            cachedNames = new String[typeConditions.size()];
            // cachedNames copies the key order once; later changes to the map would not reach it.
            typeConditions.keySet().toArray(cachedNames);
        }
    }
    
    /**
     * Uses the default table types, which have no conditions.
     */
    private final void initDefaultTypes()
    {
        typeConditions = new LinkedHashMap<String, String>();

        if (isLuw)
        {
            // cachedNames points at the shared public static array, not a copy. Callers of
            // getTableTypes then receive that same array.
            cachedNames = luwTableTypes;
        }
        else
        {
            cachedNames = tableTypes;
        }   
        
        // Each default type gets a null predicate. appendTypeCase would then write no WHEN, and
        // appendTypeFilter would write 0 = 1 for any request. Every builder that uses them hands
        // the call elsewhere when hasFilter is set.
        for (int i = 0; i < cachedNames.length; i++)
        {    
            typeConditions.put(cachedNames[i], null);
        }
    }
    
    /**
     * Determines if roleauth catalog table is available.
     * 
     * @return true if roleauth catalog table is available, false if not
     */
    public boolean isRoleAuthAvailable()
    {
        // Check to see if roleauth catalog table exists
        if (roleAuthAvailable == -1)
        {
            // Runs SELECT COUNT(*) on schemaName.TABLES for a table named ROLEAUTH in schemaName,
            // through an internal statement. The statement is bound, executed, stepped and given a
            // cursor; then one row is read and the statement is closed, in that order.
            try 
            {
                 DB2Statement sListMetaDataStmt = 
                     this.connection.createInternalStatement(1000, 1003);
                 sListMetaDataStmt.setConnection(this.connection);
                 DB2QueryRequest sqlQuery = new DB2QueryRequest("SELECT COUNT(*)" +
                         " FROM " + schemaName + ".TABLES" +
                         " WHERE TABNAME='ROLEAUTH'" +
                         " AND TABSCHEMA='" + schemaName + "'", 
                         0, 
                         this.connection.escapeOptions, 
                         null, 
                         this.connection.sqlParser);
                 sListMetaDataStmt.bindStatement(sqlQuery);
                 sListMetaDataStmt.executeStatement();
                 sListMetaDataStmt.executeStep();
                 DB2AbstractStatement sCurrentStatement = 
                     sListMetaDataStmt.openCursor();
                 sCurrentStatement.attach(sListMetaDataStmt);
                 if (sCurrentStatement.next())
                 {
                     // The count in column 1 is cached; any value other than 0 later reads as
                     // available.
                     roleAuthAvailable = (Integer) sCurrentStatement.fetch(1, 4).getObject(Integer.class);
                 } 
                 else 
                 {
                     // An empty result is cached as 0.
                     roleAuthAvailable = 0;
                 }
                 sListMetaDataStmt.close();
            }
            catch (Exception e) 
            {
                // Any exception is cached as 0 and not retried. Role grants are then left out of
                // getTablePrivilegesSql for the rest of this object's life.
                roleAuthAvailable = 0;
            }
        }
        return (roleAuthAvailable != 0);
    }
    
    /**
     * Constructs a SQL statement that selects information about tables and views in a database.
     * 
     * @param ddaSource
     *            the incoming parameters.
     * @return SQL statement that can be sent to the server to retrieve catalog
     *         information requested.
     */
    public String getTablesSql(DB2ArgumentSource ddaSource, DB2QueryOptions transform)
    {
        // With the default table types, build the query from one select per type
        if (this.hasFilter)
        {
            // With hasFilter set the map has no predicates. This builder therefore hands the call
            // to getTableTypesSql, which writes one SELECT per type instead of a CASE and a
            // filter.
            return getTableTypesSql(ddaSource, transform);
        }

        String ddaSql = null;
        // The options are reset before any early return, so even a null result leaves them
        // cleared.
        transform.reset();
        
        // Argument 1 is the catalog. A value that matchesCatalog rejects releases the arguments
        // and ends the call with null.
        String requestedCatalog = (String) ddaSource.getArgument(1);
        if (requestedCatalog != null && 
                !this.matchesCatalog(requestedCatalog))
        {
            ddaSource.release();
            return ddaSql;
        }
        
        // Argument 4 is the types array. Null means the defaults from getTableTypes; an empty
        // array means no rows and a null result.
        String requestedTypes[] = (String[]) ddaSource.getArgument(4);
        if (requestedTypes == null)
        {
            requestedTypes = getTableTypes();
        }
        // Return no result since incoming array is empty. 
        else if (requestedTypes.length == 0)
        {
            ddaSource.release();
            return ddaSql;
        } 
    
        // Arguments 2 and 3 are the schema and table patterns. getParameterValues runs first
        // because it may set or clear each argument's search-pattern flag, which buildWhereClause
        // then reads to choose LIKE or =.
        String whereClause = buildWhereClause(
            ddaSource,
            new String[] {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "},
            getParameterValues(ddaSource, 2, 3),
            new int[] {2, 3});

        StringBuilder sqlQuery = new StringBuilder(2048);
        // Result columns are the catalog literal, schema, name, the type label from the CASE,
        // REMARKS, then five nullif(1, 1) columns. Each of those yields NULL and fills out the row
        // shape.
        sqlQuery.append("SELECT '" + catalogName + "', TABLE_SCHEMA, TABLE_NAME,");
        
        // Append the TABLE_TYPE column
        appendTypeCase(sqlQuery).append(", ");
        sqlQuery.append("REMARKS" 
            + ", " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
        // WHERE 1 = 1 lets every filter that follows start with AND.
        sqlQuery.append(" FROM " + schemaName + ".SYSTABLES A WHERE 1 = 1 ");

        appendTypeFilter(sqlQuery, requestedTypes);
        
        sqlQuery.append(whereClause);
        // ORDER BY 4, 2, 3 sorts by type label, then schema, then name.
        sqlQuery.append(" ORDER BY 4, 2, 3 FOR FETCH ONLY");

        ddaSource.release();

        return sqlQuery.toString();
    }

    /**
     * Constructs a SQL statement that selects information about tables and views in a database
     * as a union of one select per table type.
     * 
     * @param ddaSource
     *            the incoming parameters.
     * @return SQL statement that can be sent to the server to retrieve catalog
     *         information requested.
     */
    public String getTableTypesSql(DB2ArgumentSource ddaSource, DB2QueryOptions transform)
    {
        // This variant writes one SELECT per requested type and joins them with UNION. The select
        // head, the filter column names and the catalog table all depend on the platform flag.
        String ddaSql = null;
        transform.reset();
        
        // Filter column names for each platform, in the order of arguments 2 and 3.
        String[] replaceColNamesIN_UNT = new String[]
            {
                    " AND TABSCHEMA ", " AND TABNAME " };

        String[] replaceColNamesIN_ZOS = new String[]
            {
                    " AND CREATOR ", " AND NAME " };

        String[] replaceColNamesIN_ISERIES = new String[]
            {
                " AND TABLE_SCHEMA ", " AND TABLE_NAME " };
            
        String requestedCatalog = (String) ddaSource.getArgument(1);
        if (requestedCatalog != null && !this.matchesCatalog(requestedCatalog))
        {
            ddaSource.release();
            return ddaSql;
        }

        String catalog = this.catalogName;
        // The values and the filter are built here, before ddaSource.release(); release comes only
        // after argument 4 has been read.
        String[] parameterValues = getParameterValues(ddaSource, 2, 3);
        int[] parameterIndexes = new int[]
            {
                    2, 3 };

        String selectTableZOS = null;
        String tableInClauseReplacementsZOS = null;
        String selectTableUnt = null;
        String tableInClauseReplacements = null;
        String selectTableISeries = null;
        String tableInClauseReplacementsIS = null;

        // Only the branch for the current platform fills its select head and filter. The other two
        // pairs stay null and are not read.
        if (isLuw)
        {
            selectTableUnt = "SELECT '" + catalog + "', TABSCHEMA, TABNAME,";
            tableInClauseReplacements = buildWhereClause(
                    ddaSource,
                    replaceColNamesIN_UNT,
                    parameterValues,
                    parameterIndexes);
        }
        else if (isISeries)
        {
            selectTableISeries = "SELECT '" + catalog + "', TABLE_SCHEMA, TABLE_NAME,";
            tableInClauseReplacementsIS = buildWhereClause(
                    ddaSource,
                    replaceColNamesIN_ISERIES,
                    parameterValues,
                    parameterIndexes);
        }
        else
        {
            selectTableZOS = "SELECT '" + catalog + "', CREATOR, NAME,";
            tableInClauseReplacementsZOS = buildWhereClause(
                    ddaSource,
                    replaceColNamesIN_ZOS,
                    parameterValues,
                    parameterIndexes);
        }

        // These fragments keep "?" as a placeholder for the catalog table. replaceTokens fills it
        // in later with schemaName plus TABLES, SYSTABLES or SYSSYNONYMS.
        String tablesTSUntWC = " 'TABLE', REMARKS, "
            + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'T' " //$NON-NLS-1$ //$NON-NLS-2$
            + "AND NOT (CREATOR IN ('SYSIBM', 'SYSCAT', '" + schemaName + "'))"; //$NON-NLS-1$ //$NON-NLS-2$

        // Each fragment starts with the type label and the remaining columns, so it can follow a
        // select head that ends with a comma. tablesTSUntWC (isOs390) filters on CREATOR,
        // tablesTSWC (isLuw) filters on TABSCHEMA, and tablesTSWCISeries (isISeries) accepts TYPE
        // T or P.
        String tablesTSWC = " 'TABLE', REMARKS, "
            + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'T' " //$NON-NLS-1$ //$NON-NLS-2$
            + "AND TABSCHEMA <> 'SYSIBM' AND TABSCHEMA <> 'SYSCAT' AND TABSCHEMA <> '" + schemaName + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        
        String tablesTSWCISeries = " 'TABLE', REMARKS, "
           + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE (TYPE = 'T' OR TYPE = 'P') " //$NON-NLS-1$ //$NON-NLS-2$
           + "AND TABLE_SCHEMA <> 'QSYS2' AND TABLE_SCHEMA <> 'QSYS2' AND TABLE_SCHEMA <> '" + schemaName + "'"; //$NON-NLS-1$ //$NON-NLS-2$

        String viewsC = " 'VIEW', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'V'"; //$NON-NLS-1$

        String viewsCISeries = " 'VIEW', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE (TYPE = 'V' OR TYPE = 'L') "; //$NON-NLS-1$
        
        String aliasC = " 'ALIAS', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'A'"; //$NON-NLS-1$

        // Synonym rows put a literal blank in the REMARKS position instead of reading a column.
        String synonymsC = " 'SYNONYM', '" + " " + "', " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE 1=1";

        String hierarchyC = " 'HIERARCHY', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'H'";

        String nicknameC = " 'NICKNAME', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'N'";

        String summaryC = " 'SUMMARY', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'S'";

        // The system-table fragments take only objects whose creator or schema equals schemaName.
        // The TABLE fragments also leave out their other listed schemas.
        String systemC = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE CREATOR = '" + schemaName
            + "'";

        String systemTSWC = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TABSCHEMA = '" + schemaName + "'";
        
        String systemTSWCISeries = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TABLE_SCHEMA = '" + schemaName
        + "'";

        // Argument 4 is read here because the release on the next line ends access to the
        // arguments.
        String[] typesToReturn = (String[]) ddaSource.getArgument(4);
        ddaSource.release();
        
        // Use TABLES on LUW, SYSTABLES on iSeries and z/OS
        String tableStr = "." + "TABLES";
        
        // The defaults suit isLuw: the TABLES view and the TABSCHEMA head. The branches below swap
        // in SYSTABLES, with the matching head and filter, for the other two platforms.
        String selectStatementSys = selectTableUnt;
        String whereClause = tableInClauseReplacements;
        
        if (isISeries) // use SYSTABLES and use different table columns
        {
            tableStr = "." + "SYSTABLES";
            selectStatementSys = selectTableISeries;
            whereClause = tableInClauseReplacementsIS;
        }
        else if (isOs390)
        {
            tableStr = "." + "SYSTABLES";
            selectStatementSys = selectTableZOS;
            whereClause = tableInClauseReplacementsZOS; 
        }
        
        String[] systemTableTablesReplaceSource = new String[]
                {
                "?", schemaName + tableStr};  

        String[] synonymReplaceSource = new String[]
            {
                "?", schemaName + ".SYSSYNONYMS" };
        
        StringBuilder sNewQuery = new StringBuilder();
        
        boolean aliasEntered = false;

        // Unlike getTablesSql, an empty types array is not rejected here. The loop then adds
        // nothing and the method returns an empty string rather than null.
        if (typesToReturn == null)
        {
            typesToReturn = this.getTableTypes();
        }
            
        for (int i = 0; i < typesToReturn.length; i++)
        {
            String selectStatement = null;
            
            // The checks are separate ifs rather than else-ifs, but a type string can match at
            // most one of them, so each entry makes at most one SELECT.
            if (typesToReturn[i].equals("TABLE"))
            {
                if (isLuw)
                {
                    selectStatement = selectStatementSys + tablesTSWC;
                }
                else
                {
                    if (isISeries)
                    {
                        selectStatement = selectStatementSys + tablesTSWCISeries;
                    }
                    else
                    {
                        selectStatement = selectStatementSys + tablesTSUntWC;
                    }
                }
            }

            if (typesToReturn[i].equals("VIEW"))
            {
                if (isISeries)
                {
                    selectStatement = selectStatementSys + viewsCISeries;
                }
                else
                {
                    selectStatement = selectStatementSys + viewsC;
                }
            }

            // aliasEntered makes ALIAS, SYNONYM and SYNONYMS share one alias SELECT on isLuw and
            // isISeries. On isOs390 each synonym entry gets its own SELECT; repeated entries add
            // identical SELECTs, whose rows UNION merges.
            if (typesToReturn[i].equals("ALIAS") && !aliasEntered)
            {
                selectStatement = selectStatementSys + aliasC;
                aliasEntered = true;
            }

            if (typesToReturn[i].equals("SYNONYMS") || typesToReturn[i].equals("SYNONYM"))
            {
                if (isOs390)
                {
                    selectStatement = selectStatementSys + synonymsC;
                }
                else if (!aliasEntered)
                {
                    // Synonyms are reported as aliases on the other platforms
                    selectStatement = selectStatementSys + aliasC;
                    aliasEntered = true;
                }
            }

            // NICKNAME, SUMMARY TABLE and HIERARCHY TABLE get a SELECT on every platform; their
            // fragments test only TYPE codes N, S and H.
            if (typesToReturn[i].equals("NICKNAME"))
            {
               selectStatement = nicknameC; 
               selectStatement = selectStatementSys + selectStatement;
            }

            if (typesToReturn[i].equals("SUMMARY TABLE"))
            {
                selectStatement = summaryC; 
                selectStatement = selectStatementSys + selectStatement;
            }

            if (typesToReturn[i].equals("HIERARCHY TABLE"))
            {
                selectStatement = hierarchyC;
                selectStatement = selectStatementSys + selectStatement;
            }

            if (typesToReturn[i].equals("SYSTEM TABLE"))
            {
                if (isLuw)
                {
                    selectStatement = selectStatementSys + systemTSWC;
                }
                else
                {
                   if (isISeries)
                   {
                       selectStatement = selectStatementSys + systemTSWCISeries;
                   }
                   else
                   {
                       selectStatement = selectStatementSys + systemC;
                   }
                }
            }
            
            // Types with no branch, such as TEMPORARY TABLE from tableTypes, leave selectStatement
            // null and add nothing.
            if (selectStatement != null) 
            {
                StringBuilder queryBuffer = new StringBuilder();

                // Replace the "?" placeholder with the catalog table to select from
                if (!typesToReturn[i].equals("SYNONYMS") && !typesToReturn[i].equals("SYNONYM") || !isOs390)
                {
                    // Every SELECT reads the platform's table catalog, except a synonym SELECT on
                    // isOs390, which reads SYSSYNONYMS. The condition groups as (not a synonym) or
                    // (not isOs390).
                    SqlTextUtil.replaceTokens(
                            selectStatement,
                            systemTableTablesReplaceSource,
                            queryBuffer,
                            false);
                }
                else
                {
                    SqlTextUtil.replaceTokens(
                            selectStatement,
                            synonymReplaceSource,
                            queryBuffer,
                            false);
                }

                // Make the WHERE clause
                String unionPart = queryBuffer.toString() + whereClause;
                
                // The filter is added only after the placeholder has been filled, so the user
                // values it holds do not pass through the ? replacement. UNION, not UNION ALL,
                // joins the SELECTs.
                if (sNewQuery.length() > 0)
                {
                    sNewQuery.append(union);
                }
                sNewQuery.append(unionPart);
            }
        } // end for

        ddaSql = sNewQuery.toString();
        
        // ORDER BY is added only when at least one SELECT was written, so an empty string comes
        // back unchanged.
        if (ddaSql != null && ddaSql.trim().length() > 0)
        {
           ddaSql += " ORDER BY 4, 2, 3 FOR FETCH ONLY"; 
        }
        
        return ddaSql;
    }
    
    /**
     * Constructs a SQL statement that selects information about tables and views in a database.
     * 
     * @param ddaSource
     *            the incoming parameters.
     * @param useSecureGroups
     *            <code>true</code> to return only the tables that the user, the user's groups
     *            or PUBLIC may select from.
     * @return SQL statement that can be sent to the server to retrieve catalog
     *         information requested.
     */
    public String getTablePrivilegesSql(DB2ArgumentSource ddaSource, DB2QueryOptions transform, boolean useSecureGroups)
    {
        if (this.hasFilter)
        {
            // With hasFilter set, the call goes to getTablesQuery. Its third parameter is
            // includeAlias, and useSecureGroups is passed into it.
            return getTablesQuery(ddaSource, transform, useSecureGroups);
        }

        StringBuilder sqlQuery = new StringBuilder(2048);
        transform.reset();
        
        String requestedCatalog = (String) ddaSource.getArgument(1);
        if (requestedCatalog != null && !this.matchesCatalog(requestedCatalog))
        {
            ddaSource.release();
            return null;
        }
        
        String requestedTypes[] = (String[]) ddaSource.getArgument(4);
        if (requestedTypes == null)
        {
            requestedTypes = getTableTypes();
        }
        // Return no result since incoming array is empty. 
        else if (requestedTypes.length == 0)
        {
            ddaSource.release();
            return null;
        } 
    
        // The filter tests A.TABSCHEMA and A.TABNAME with arguments 2 and 3 and is built before
        // the release at the end.
        String whereClause = buildWhereClause(
            ddaSource,
            new String[] {" AND A.TABSCHEMA ", " AND A.TABNAME "},
            getParameterValues(ddaSource, 2, 3),
            new int[] {2, 3});
        
        // Role-derived grants are included only when the catalog has the ROLEAUTH table.
        boolean isSecurityOn_AUTH_TABAUTH = (isRoleAuthAvailable());
        
        // isRoleAuthAvailable is called before this branch, so the first call on an object runs
        // its catalog query even when useSecureGroups is false.
        if (useSecureGroups)
        {
            // A is joined to TABAUTH B and to a derived table C(GROUP). C holds the user's groups
            // from SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID, authId, PUBLIC and PUBLIC*, plus roles
            // when ROLEAUTH exists. A table passes when some grantee in C has SELECTAUTH Y or G on
            // it; an alias (TYPE 'A') is checked against the grant on its BASE_TABNAME. DISTINCT
            // removes repeats caused by several matching grants.
            sqlQuery.append("SELECT DISTINCT '" + catalogName + "', A.TABSCHEMA, A.TABNAME,");

            appendTypeCase(sqlQuery).append(",");
            
            sqlQuery.append(" A.REMARKS, "
                    + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
            sqlQuery.append(" FROM " + schemaName + ".TABLES A");
            sqlQuery.append(", " + schemaName + ".TABAUTH B");
            sqlQuery.append(", TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS D");
            sqlQuery.append(" UNION");
            sqlQuery.append(" SELECT * FROM (VALUES '" + authId + "','PUBLIC','PUBLIC*') AS V");
            
            if (isSecurityOn_AUTH_TABAUTH)
            { 
                sqlQuery.append(" UNION");
                // Roles granted to the user directly (GRANTEETYPE U) and roles granted to any of
                // the user's groups (GRANTEETYPE G) join the grantee list.
                sqlQuery.append(" SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH WHERE GRANTEE = '" + authId + "' AND GRANTEETYPE = 'U'");
                sqlQuery.append(" UNION");
                sqlQuery.append(" SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH F, TABLE(SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS E ");
                sqlQuery.append("WHERE F.GRANTEE = E.GROUP AND GRANTEETYPE = 'G'");
            }
            
            // Closes the derived table and names its single column GROUP, which the join below
            // compares with B.GRANTEE.
            sqlQuery.append(" ) AS C (GROUP)");
            sqlQuery.append(" WHERE B.GRANTEE = C.GROUP AND");
            sqlQuery.append(" (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') AND" +
            		" ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) OR (A.TYPE = 'A' AND" +
            		" A.BASE_TABNAME = B.TABNAME)) AND A.TABSCHEMA = B.TABSCHEMA");
        }
        else
        {
            // Without useSecureGroups the same columns come from TABLES alone, with no grant
            // check.
            sqlQuery.append("SELECT DISTINCT '" + catalogName + "', A.TABSCHEMA, A.TABNAME,");
            appendTypeCase(sqlQuery).append(",");
            sqlQuery.append(" A.REMARKS, "
                    + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
            sqlQuery.append(" FROM " + schemaName + ".TABLES A");
            sqlQuery.append(" WHERE 1 = 1");
        }
        
        // The type filter applies to both forms. Its predicates read A.TYPE, A.STATUS and
        // A.TABSCHEMA, and both forms take those from TABLES A.
        appendTypeFilter(sqlQuery, requestedTypes);
        
        sqlQuery.append(whereClause);
        sqlQuery.append(" ORDER BY 4, 2, 3 FOR FETCH ONLY");
        ddaSource.release();

        return sqlQuery.toString();
    }

    public String getTablesQuery(DB2ArgumentSource arguments, DB2QueryOptions context, boolean includeAlias) {
        // Writes a CASE of its own instead of the map-based one. Objects in schemaName or SYSIBM
        // are SYSTEM TABLE, and the rest are labelled by TYPE code A, H, N, S, T or V. Any other
        // code yields NULL, since the inner CASE has no ELSE.
        context.reset();
        String[] filterColumns = {" AND A.TABSCHEMA ", " AND A.TABNAME "};
        String catalog = (String) arguments.getArgument(1);
        if (catalog != null && !matchesCatalog(catalog)) {
            arguments.release();
            return null;
        }
        // From here on the catalog column uses catalogName, whatever spelling the caller passed.
        catalog = this.catalogName;
        String[] param = getParameterValues(arguments, 2, 3);
        int[] filterIndices = {2, 3};
        String whereClause = buildWhereClause(arguments, filterColumns, param, filterIndices);
        String sql = null;
        // includeAlias picks the grant-checked form. On isLuw the grantee list also takes role
        // grants, without asking isRoleAuthAvailable first. On the other platforms the list is the
        // user's groups, authId, PUBLIC and PUBLIC*.
        if (includeAlias) {
            if (isLuw) {
                // grants may also come from the user's groups and roles
                sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B," + " TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS D" + " UNION" + " SELECT * FROM (VALUES '" + authId + "','PUBLIC','PUBLIC*')" + " UNION" + " SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH WHERE GRANTEE = '" + authId + "' AND GRANTEETYPE = 'U'" + " UNION" + " SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH F, TABLE(SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS E WHERE F.GRANTEE = E.GROUP AND GRANTEETYPE = 'G'" + " ) AS C (GROUP)" + " WHERE B.GRANTEE = C.GROUP AND" + " (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') " + "AND ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) " + "OR (A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME)) " + "AND A.TABSCHEMA = B.TABSCHEMA";
            } else {
                sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B," + " TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS D" + " UNION" + " SELECT * FROM (VALUES '" + authId + "','PUBLIC','PUBLIC*') AS V" + " ) AS C (GROUP)" + " WHERE B.GRANTEE = C.GROUP AND" + " (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') " + "AND ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) " + "OR (A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME)) " + "AND A.TABSCHEMA = B.TABSCHEMA";
            }
        } else {
            // Without includeAlias, every row of TABLES is a candidate, and WHERE 1 = 1 lets the
            // filters start with AND.
            sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A" + " WHERE 1 = 1";
        }
        String endClause = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        String[] tableTypes = (String[]) arguments.getArgument(4);
        arguments.release();
        StringBuilder buffer = new StringBuilder(sql);
        // includeSysTables stays true when no types filter the rows. Once a non-empty array is
        // given, it becomes true only if SYSTEM TABLE is in it.
        boolean includeSysTables = true;
        if (tableTypes == null) {
            tableTypes = getTableTypes();
        }
        String filterClause = null;
        // An empty types array leaves filterClause null: no type filter is added and system tables
        // are kept.
        if (tableTypes.length > 0) {
            filterClause = " AND A.TYPE IN (";
            includeSysTables = false;
        }
        boolean foundAlias = false;
        for (int k = 0; k < tableTypes.length; k++) {
            String type = tableTypes[k];
            if (type.equals("TABLE")) {
                // A comma goes before each code but the first one written.
                if (!filterClause.endsWith("(")) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'T'";
            } else if (type.equals("VIEW")) {
                if (!filterClause.endsWith("(")) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'V'";
            } else if (type.equals("ALIAS") || type.equals("SYNONYMS") || type.equals("SYNONYM")) {
                // aliases and synonyms share the catalog type 'A'
                if (!foundAlias) {
                    foundAlias = true;
                    if (!filterClause.endsWith("(")) {
                        filterClause = filterClause + ",";
                    }
                    filterClause = filterClause + "'A'";
                }
            } else if (type.equals("NICKNAME")) {
                if (!filterClause.endsWith("(")) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'N'";
            } else if (type.equals("SUMMARY TABLE")) {
                if (!filterClause.endsWith("(")) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'S'";
            } else if (type.equals("HIERARCHY TABLE")) {
                if (!filterClause.endsWith("(")) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'H'";
            } else if (type.equals("SYSTEM TABLE")) {
                // SYSTEM TABLE adds no type code. It only keeps the system schemas from being left
                // out below.
                includeSysTables = true;
            }
        }
        if (tableTypes.length > 0) {
            // With no catalog code written, only system tables (the rows the CASE labels so) or
            // no rows were asked for.
            filterClause = !filterClause.endsWith("(") ? filterClause + ")" : includeSysTables
                    ? " AND (A.TABSCHEMA = '" + schemaName + "' OR A.TABSCHEMA = 'SYSIBM')" : " AND 0 = 1";
        }
        // Examples: {TABLE, VIEW} gives AND A.TYPE IN ('T','V') plus the SYSCAT and SYSIBM
        // exclusion. {SYSTEM TABLE} alone gives AND (A.TABSCHEMA = schemaName OR A.TABSCHEMA =
        // 'SYSIBM') with no exclusion. A list that names no known type gives AND 0 = 1.
        if (filterClause != null) {
            buffer.append(filterClause);
        }
        // Leaves out SYSCAT and SYSIBM objects whenever a types list without SYSTEM TABLE was
        // given.
        if (!includeSysTables) {
            buffer.append(" AND A.TABSCHEMA != 'SYSCAT' AND A.TABSCHEMA != 'SYSIBM'");
        }
        buffer.append(whereClause);
        String result = buffer.toString();
        // result starts with the non-empty select, so the ORDER BY is added on every path that
        // reaches here.
        if (result != null && result.trim().length() > 0) {
            result = result + endClause;
        }
        return result;
    }

    public String getTablesByTypeQuery(DB2ArgumentSource arguments, DB2QueryOptions context, boolean requiresPrivileges) {
        // With hasFilter set, getTablesUnionQuery writes one SELECT per type instead.
        if (this.hasFilter) {
            return getTablesUnionQuery(arguments, context, requiresPrivileges);
        }
        context.reset();
        String catalog = (String) arguments.getArgument(1);
        if (catalog != null && !matchesCatalog(catalog)) {
            arguments.release();
            return null;
        }
        String[] tableTypes = (String[]) arguments.getArgument(4);
        if (tableTypes == null) {
            tableTypes = getTableTypes();
        } else if (tableTypes.length == 0) {
            arguments.release();
            return null;
        }
        String[] param = getParameterValues(arguments, 2, 3);
        int[] filterIndices = {2, 3};
        String[] filterColumns = {" AND A.TABSCHEMA ", " AND A.TABNAME "};
        String whereClause = buildWhereClause(arguments, filterColumns, param, filterIndices);
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append("SELECT DISTINCT '").append(this.catalogName).append("', A.TABSCHEMA, A.TABNAME,");
        appendTypeCase(buffer).append(", A.REMARKS, ").append("nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)").append(" FROM ").append(this.schemaName).append(".TABLES A");
        String endClause = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        // With requiresPrivileges, TABAUTH B is joined. A row passes when authId, PUBLIC or
        // PUBLIC* holds SELECT (Y or G) on it, directly or, for an alias, on its base table.
        // Unlike getTablesQuery, this grantee list has no groups or roles.
        if (requiresPrivileges) {
            buffer.append(", ").append(this.schemaName).append(".TABAUTH B WHERE ").append("((A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME) OR A.TABNAME = B.TABNAME) ").append("AND B.GRANTEE IN ('").append(this.authId).append("','PUBLIC','PUBLIC*') ").append("AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')");
        } else {
            buffer.append(" WHERE 1 = 1");
        }
        // appendTypeFilter adds AND (...) after either the privilege predicates or WHERE 1 = 1.
        appendTypeFilter(buffer, tableTypes);
        buffer.append(whereClause);
        buffer.append(endClause);
        // The arguments are released only after the filter and the types have been read from them.
        arguments.release();
        return buffer.toString();
    }

    public String getTablesUnionQuery(DB2ArgumentSource arguments, DB2QueryOptions context, boolean requiresPrivileges) {
        context.reset();
        String[] filterColumns = {" AND A.TABSCHEMA ", " AND A.TABNAME "};
        String catalog = (String) arguments.getArgument(1);
        if (catalog != null && !matchesCatalog(catalog)) {
            arguments.release();
            return null;
        }
        catalog = this.catalogName;
        String[] param = getParameterValues(arguments, 2, 3);
        int[] filterIndices = {2, 3};
        String tableSql = null;
        String viewSql = null;
        String aliasSql = null;
        String hierarch = null;
        String nicknameSql = null;
        String summarySql = null;
        String systemSql = null;
        String sqlStart = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME,";
        String whereClause = buildWhereClause(arguments, filterColumns, param, filterIndices);
        // With requiresPrivileges only the TABLE, VIEW and ALIAS SELECTs join TABAUTH. The
        // HIERARCHY, NICKNAME, SUMMARY and SYSTEM TABLE SELECTs are the same in both branches and
        // carry no grant check.
        if (requiresPrivileges) {
            // TABLE rows leave out SYSIBM, SYSCAT and schemaName, while SYSTEM TABLE rows are the
            // objects in schemaName. When schemaName is neither SYSIBM nor SYSCAT, a TYPE T table
            // in those two schemas appears in neither SELECT.
            tableSql = " 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B WHERE A.TYPE = 'T'" + " AND A.TABNAME = B.TABNAME AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*')" + " AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')" + " AND A.TABSCHEMA <> 'SYSIBM' AND A.TABSCHEMA <> 'SYSCAT' AND A.TABSCHEMA <> '" + schemaName + "'";
            viewSql = " 'VIEW', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B WHERE A.TYPE = 'V' " + " AND A.TABNAME = B.TABNAME AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*')" + " AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";
            // Aliases are checked against the grant on their base table through A.BASE_TABNAME.
            aliasSql = " 'ALIAS', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B WHERE A.TYPE = 'A' " + " AND A.BASE_TABNAME = B.TABNAME AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*')" + " AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";
            hierarch = " 'HIERARCHY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'H'";
            nicknameSql = " 'NICKNAME', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'N'";
            summarySql = " 'SUMMARY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'S'";
            systemSql = " 'SYSTEM TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TABSCHEMA = '" + schemaName + "'";
        } else {
            tableSql = " 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'T'" + " AND A.TABSCHEMA <> 'SYSIBM' AND A.TABSCHEMA <> 'SYSCAT' AND A.TABSCHEMA <> '" + schemaName + "'";
            viewSql = " 'VIEW', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'V'";
            aliasSql = " 'ALIAS', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'A'";
            hierarch = " 'HIERARCHY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'H'";
            nicknameSql = " 'NICKNAME', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'N'";
            summarySql = " 'SUMMARY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TYPE = 'S'";
            systemSql = " 'SYSTEM TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A WHERE A.TABSCHEMA = '" + schemaName + "'";
        }
        String endClause = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        String[] tableTypes = (String[]) arguments.getArgument(4);
        arguments.release();
        StringBuilder buffer = new StringBuilder();
        boolean alreadyHasAlias = false;
        // A null types argument means the defaults. An empty array writes no SELECT and returns an
        // empty string.
        if (tableTypes == null) {
            tableTypes = getTableTypes();
        }
        for (int k = 0; k < tableTypes.length; k++) {
            String type = tableTypes[k];
            String tableClause = null;
            if (type.equals("TABLE")) {
                tableClause = sqlStart + tableSql;
            } else if (type.equals("VIEW")) {
                tableClause = sqlStart + viewSql;
            } else if (type.equals("ALIAS")) {
                if (!alreadyHasAlias) {
                    tableClause = sqlStart + aliasSql;
                    alreadyHasAlias = true;
                }
            } else if (type.equals("SYNONYMS") || type.equals("SYNONYM")) {
                if (!alreadyHasAlias) {
                    tableClause = sqlStart + aliasSql;
                    alreadyHasAlias = true;
                }
            } else if (type.equals("NICKNAME")) {
                tableClause = sqlStart + nicknameSql;
            } else if (type.equals("SUMMARY TABLE")) {
                tableClause = sqlStart + summarySql;
            } else if (type.equals("HIERARCHY TABLE")) {
                tableClause = sqlStart + hierarch;
            } else if (type.equals("SYSTEM TABLE")) {
                tableClause = sqlStart + systemSql;
            }
            if (tableClause != null) {
                // Each SELECT gets the same schema and name filter before it is joined to the rest
                // with UNION.
                tableClause = tableClause + whereClause;
                if (buffer.length() > 0) {
                    buffer.append(union);
                }
                buffer.append(tableClause);
            }
        }
        String result = buffer.toString();
        if (result != null && result.trim().length() > 0) {
            result = result + endClause;
        }
        return result;
    }

    public String getColumnsQuery(DB2ArgumentSource arguments, DB2QueryOptions context) {
        // Reads COLUMNS with one SELECT for nullable columns and one for the rest. The two differ
        // only in NULLABLE (1 or 0) and IS_NULLABLE (YES or NO).
        context.reset();
        String param = (String) arguments.getArgument(1);
        if (param != null && !matchesCatalog(param)) {
            arguments.release();
            return null;
        }
        param = this.catalogName;
        String[] filterColumns = {" AND TABSCHEMA ", " AND TABNAME ", " AND COLNAME "};
        // Arguments 2 to 4 are the schema, table and column patterns.
        String[] filterValues = getParameterValues(arguments, 2, 4);
        int[] filterIndices = {2, 3, 4};
        // COLNO+1 gives ORDINAL_POSITION, so COLNO 0 becomes 1. It is the 17th select column,
        // which ORDER BY 2, 3, 17 sorts on after schema and table.
        String sql = "SELECT '" + param + "', TABSCHEMA, TABNAME, COLNAME, 0, TYPENAME," + " LENGTH, 0, SCALE, 10, 1, REMARKS, DEFAULT, 0," + " 0, 0, COLNO+1, 'YES',nullif(1,1),nullif(1,1),nullif(1,1)" + ",nullif(1,1), GENERATED, CODEPAGE FROM " + schemaName + ".COLUMNS" + " WHERE NULLS LIKE '%Y%'";
        String sql2 = "SELECT '" + param + "', TABSCHEMA, TABNAME, COLNAME, 0, TYPENAME," + " LENGTH, 0, SCALE, 10, 0, REMARKS, DEFAULT, 0," + " 0, 0, COLNO+1, 'NO',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, CODEPAGE" + " FROM " + schemaName + ".COLUMNS" + " WHERE NULLS LIKE '%N%'";
        String whereClause = buildWhereClause(arguments, filterColumns, filterValues, filterIndices);
        String endClause = " ORDER BY 2, 3, 17 FOR FETCH ONLY";
        String result = null;
        arguments.release();
        // When describeAliasColumns is set, each alias row B in TABLES is joined to the COLUMNS of
        // its base table. The alias is then reported with the base table's columns under its own
        // schema and name.
        if (connection.describeAliasColumns) {
            // also report the columns of aliases through their base tables
            String[] filterColumns2 = {" AND B.TABSCHEMA ", " AND B.TABNAME ", " AND A.COLNAME "};
            String sqlBlk = "SELECT '" + param + "', B.TABSCHEMA, B.TABNAME, A.COLNAME, 0, A.TYPENAME," + " A.LENGTH, 0, A.SCALE, 10, 1, A.REMARKS, A.DEFAULT, 0," + " 0, 0, A.COLNO+1, 'YES',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, A.CODEPAGE" + " FROM " + schemaName + ".COLUMNS A, " + schemaName + ".TABLES B " + " WHERE NULLS LIKE '%Y%' AND B.BASE_TABNAME=A.TABNAME " + " AND A.TABSCHEMA=B.BASE_TABSCHEMA";
            String sqlBlk2 = "SELECT '" + param + "', B.TABSCHEMA, B.TABNAME, A.COLNAME, 0, A.TYPENAME," + " A.LENGTH, 0, A.SCALE, 10, 0, A.REMARKS, A.DEFAULT, 0," + " 0, 0, A.COLNO+1, 'NO',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, A.CODEPAGE" + " FROM " + schemaName + ".COLUMNS A, " + schemaName + ".TABLES B " + " WHERE NULLS LIKE '%N%' AND B.BASE_TABNAME=A.TABNAME " + " AND A.TABSCHEMA=B.BASE_TABSCHEMA";
            String whereClauseAlias = buildWhereClause(arguments, filterColumns2, filterValues, filterIndices);
            // Branch order is nullable table rows, nullable alias rows, non-nullable table rows,
            // then non-nullable alias rows, all joined with UNION ALL; ORDER BY then sorts them.
            result = sql + whereClause + unionAll + sqlBlk + whereClauseAlias + unionAll + sql2 + whereClause + unionAll + sqlBlk2 + whereClauseAlias + endClause;
        } else {
            result = sql + whereClause + unionAll + sql2 + whereClause + endClause;
        }
        return result;
    }

    /**
     * Builds a query that obtains the list of procedures in the database.
     */
    public String buildProceduresQuery(DB2ArgumentSource preparedArgs, DB2QueryOptions resultShape)
    {
        // Reads PROCEDURES. PROCEDURE_TYPE is 1 for procedures with no result sets and 2 for those
        // with some, the DatabaseMetaData values procedureNoResult and procedureReturnsResult.
        resultShape.reset();

        String catalog = (String)preparedArgs.getArgument(1);

        if (catalog != null && ! matchesCatalog(catalog)) {
            preparedArgs.release();
            return null;
        }
        else
            catalog = catalogName;

		String nameList[] = { " AND PROCSCHEMA ", " AND PROCNAME " };
		String valueList[] = getParameterValues( preparedArgs, 2, 3 );
		int ordinalList[] = { 2, 3 };

        // The first column is an empty-string literal rather than the catalog name.
        String s1 = "SELECT '', PROCSCHEMA, PROCNAME, 0, 0, 0, REMARKS, 1, SPECIFICNAME " + " FROM " + schemaName + ".PROCEDURES WHERE RESULT_SETS = 0 ";
        String s2 = "SELECT '', PROCSCHEMA, PROCNAME, 0, 0, 0, REMARKS, 2, SPECIFICNAME " + " FROM " + schemaName + ".PROCEDURES WHERE RESULT_SETS > 0 ";

        String s3 = buildWhereClause(preparedArgs, nameList, valueList, ordinalList);
        String s4 = " ORDER BY 2, 3, 9";

        preparedArgs.release();

        // Both SELECTs get the same filter. ORDER BY 2, 3, 9 sorts by schema, name and specific
        // name.
        return s1 + s3 + unionAll + s2 + s3 + s4;
    }

    /**
     * Builds a query that obtains descriptions of the parameters for a procedure.  The parameters are returned
     * via a result set having the following columns and contents: 
     * <ol> 
     * <li>PROCEDURE\_CAT String => procedure catalog (may be null)
     * <li>PROCEDURE\_SCHEM String => procedure schema (may be null)
     * <li>PROCEDURE\_NAME String => procedure name 
     * <li>COLUMN\_NAME String => column/parameter name 
     * <li>COLUMN\_TYPE Short => kind of column/parameter: 
     * <ul> 
     * <li>procedureColumnUnknown - nobody knows
     * <li>procedureColumnIn - IN parameter
     * <li>procedureColumnInOut - INOUT parameter
     * <li>procedureColumnOut - OUT parameter
     * <li>procedureColumnReturn - procedure return value
     * <li>procedureColumnResult - result column in ResultSet </ul>
     * <li>DATA\_TYPE short => SQL type from java.sql.Types
     * <li>TYPE\_NAME String => SQL type name
     * <li>PRECISION int => precision
     * <li>LENGTH int => length in bytes of data
     * <li>SCALE short => scale
     * <li>RADIX short => radix
     * <li>NULLABLE short => can it contain NULL?
     * <ul>
     * <li>procedureNoNulls - does not allow nulls 
     * <li> procedureNullable - allows nulls 
     * <li> procedureNullableUnknown - nullability unknown 
     * </ul> 
     * <li>REMARKS String => comment describing parameter/column
     * </ol>
     * 
     * <P>Note: Some database may not return the column descriptions for a procedure. Additional columns beyond REMARKS can be defined by the database.
     */
	public String buildProcedureColumnsQuery(DB2ArgumentSource preparedArgs, DB2QueryOptions resultShape)
	{
        String catalog = (String)preparedArgs.getArgument(1);

        if (catalog != null && ! matchesCatalog(catalog)) {
            preparedArgs.release();
            return null;
        }
        else
            catalog = catalogName;
        
        String orderBy = null;

        // The caller's sort columns are read here, before resultShape.reset() further down clears
        // them. ORDINAL, column 18, is appended as the last key.
        if (resultShape.getSortColumnCount() > 0) {
            String prefix = " ORDER BY ";  

            for (int i = 0; i < resultShape.getSortColumnCount(); i++) {
                int    ordinal = resultShape.getSortColumn(i);
                
                if (ordinal > 0) {
                    String order = String.valueOf( ordinal );

                    if (i > 0) { prefix += ","; }

                    prefix += order;
                }
            }
            
            // Example: sort columns 2 and 3 give ORDER BY 2,3, 18 FOR FETCH ONLY.
            orderBy = prefix + ", 18 FOR FETCH ONLY";
        }

        resultShape.reset();

		String nameList[] = { " AND PROCSCHEMA ", " AND PROCNAME ", " AND PARMNAME " };
		String valueList[] = getParameterValues( preparedArgs, 2, 4 );
		int ordinalList[] = { 2, 3, 4 };

        String where = buildWhereClause(preparedArgs, nameList, valueList, ordinalList);

        // Six SELECTs split parameters by mode and by nullability. IN, OUT and INOUT get
        // COLUMN_TYPE 1, 4 and 2, the DatabaseMetaData values procedureColumnIn,
        // procedureColumnOut and procedureColumnInOut. NULLS N or Y gives NULLABLE 0 or 1 with
        // IS_NULLABLE NO or YES.
        String query1 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 1, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "0, ' ', '', 0, 0, LENGTH, ORDINAL, 'NO', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%N%' AND PARM_MODE LIKE '%IN%' AND NOT (PARM_MODE IN ('INOUT'))";
        // PRECISION is 10 for DATE, 8 for TIME, 26 for a TIMESTAMP of LENGTH 10 and 19 for one of
        // LENGTH 7; any other type reports its LENGTH.
        String query2 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 1, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "1, ' ', '', 0, 0, LENGTH, ORDINAL, 'YES', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%Y%' AND PARM_MODE LIKE '%IN%' AND NOT (PARM_MODE IN ('INOUT'))";
        // PARM_MODE LIKE '%IN%' would also match INOUT, which is why the IN SELECTs add NOT
        // (PARM_MODE IN ('INOUT')). The OUT and INOUT SELECTs match by prefix.
        String query3 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 4, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "0, ' ', '', 0, 0, LENGTH, ORDINAL, 'NO', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%N%' AND PARM_MODE LIKE 'OUT%'";
        String query4 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 4, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "1, ' ', '', 0, 0, LENGTH, ORDINAL, 'YES', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%Y%' AND PARM_MODE LIKE 'OUT%'";
        String query5 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 2, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "0, ' ', '', 0, 0, LENGTH, ORDINAL, 'NO', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%N%' AND PARM_MODE LIKE 'INOUT%'";
        String query6 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 2, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "1, ' ', '', 0, 0, LENGTH, ORDINAL, 'YES', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%Y%' AND PARM_MODE LIKE 'INOUT%'";


        // Without caller sort columns, rows are ordered by schema, procedure name and ORDINAL.
        if (orderBy == null)
        {
            orderBy = " ORDER BY 2, 3, 18 FOR FETCH ONLY";
        }

        preparedArgs.release();

        // The same filter follows each of the six SELECTs, so every branch is limited to the same
        // schema, procedure and parameter patterns.
        return query1 + where + unionAll + 
               query2 + where + unionAll + 
               query5 + where + unionAll + 
               query6 + where + unionAll + 
               query3 + where + unionAll + 
               query4 + where + orderBy;
	}

    /**
     * Builds a query that obtains a description of user functions. The descriptions
     * are returned in a result set ordered by <Code>catalogName</Code>, <Code>schemaName</Code>, <Code>functionName</Code>,
     * and <Code>specificName</Code>. The result set has the following columns and contents:  
     * <ol> 
     * <li>FUNCTION\_CAT String => function catalog (may be null) 
     * <li>FUNCTION\_SCHEM String => function schema (may be null) 
     * <li>FUNCTION\_NAME String => function name -- This is the name used to invoke the function
     * <li>REMARKS String => comment describing the function
     * <li>FUNCTION\_TYPE short => kind of function:
     * <ul>
     * <li>functionNoTable - Does not return a table
     * <li>functionReturnsTable - returns a table
     * <li>functionTypeUnknown - nobody knows </ul>
     * <li>SPECIFIC\_NAME String => the origin-unique function name
     * </ol>
     */
    public String buildFunctionsQuery(DB2ArgumentSource argSource, DB2QueryOptions shape)
    {
        shape.reset();

        String catalog = (String)argSource.getArgument(1);

        if (catalog != null && ! matchesCatalog(catalog)) {
            argSource.release();
            return null;
        }
        else
            catalog = catalogName;

        String nameList[] = { " AND FUNCSCHEMA ", " AND FUNCNAME " };
        String valueList[] = getParameterValues( argSource, 2, 3 );
        int ordinalList[] = { 2, 3 };

        // Lists user functions from FUNCTIONS, leaving out cast functions and keeping ORIGIN Q or
        // U. FUNCTION_TYPE is the catalog TYPE column as stored.
        String query = "SELECT '', FUNCSCHEMA, FUNCNAME, REMARKS, TYPE, SPECIFICNAME " +
            " FROM " + schemaName + ".FUNCTIONS " +
            " WHERE CAST_FUNCTION = 'N' AND ORIGIN IN ('Q', 'U') ";
        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);
        // Sorts by the empty-string first column, then schema, name and specific name.
        String orderBy = " ORDER BY 1, 2, 3, 6";

        argSource.release();

        return query + where + orderBy; 
    }

    /**
     * Builds a query that obtains a description of a catalog's stored functions' parameters and return type. The return types are returned in a result set ordered by <Code>catalogName</Code>, <Code>schemaName</Code>, <Code>functionName</Code>,
     * and <Code>specificName</Code>. The result set has the following columns and contents:
     * <ol>
     * <li>FUNCTION\_CAT String => function catalog (may be null) 
     * <li>FUNCTION\_SCHEM String => function schema (may be null)
     * <li>FUNCTION\_NAME String => function name
     * <li>COLUMN\_NAME String => column/parameter name
     * <li>COLUMN\_TYPE Short => kind of column/parameter: 
     * <ul>
     * <li>functionColumnUnknown - nobody knows
     * <li>functionColumnIn - IN parameter
     * <li>functionColumnInOut - INOUT parameter
     * <li>functionColumnOut - OUT parameter
     * <li>functionColumnReturn - function return value
     * <li>functionColumnResult - Indicates that the parameter or column is a column in the ResultSet </ul>
     * <li>DATA\_TYPE short => SQL type from java.sql.Types 
     * <li>TYPE\_NAME String => SQL type name 
     * <li>PRECISION int => precision 
     * <li>LENGTH int => length in bytes of data
     * <li>SCALE short => scale
     * <li>RADIX short => radix 
     * <li>NULLABLE short => can it contain NULL? 
     * <ul> 
     * <li>functionNoNulls - does not allow NULL values
     * <li>functionNullable - allows NULL values
     * <li>functionNullableUnknown - nullability unknown </ul>
     * <li>REMARKS String => comment describing column/parameter 
     * <li>CHAR\_OCTET\_LENGTH int => the maximum length of binary and character based parameters or columns. For any other datatype the returned value is a NULL
     * <li>ORDINAL\_POSITION int => the ordinal position, starting from 1, for the input and output parameters. A value of 0 is returned if this row describes the function's return value. 
     * <li>IS\_NULLABLE String => ISO rules are used to determine the nullability for a column.
     * <ul>
     * <li>YES --- if the parameter can include NULLs
     * <li>NO --- if the parameter cannot include NULLs 
     * <li>empty string --- if the nullability for the parameter is unknown </ul>
     * <li>SPECIFIC\_NAME String => the name which uniquely identifies this function within its schema.
     * </ol>
     */
    public String buildFunctionColumnsQuery(DB2ArgumentSource argSource, DB2QueryOptions resultSetShape)
    {
        String catalog = (String)argSource.getArgument(1);
        
        if (catalog != null && ! matchesCatalog(catalog)) {
            argSource.release();
            return null;
        }
        else
            catalog = catalogName;

        String orderby = null;
        
        resultSetShape.reset();

		// The parameter-name filter uses the same COALESCE as the select list, so a pattern such
		// as RESULT_TYPE also finds the unnamed return row.
		String nameList[] = { " AND FP.FUNCSCHEMA ", " AND FP.FUNCNAME ", " AND COALESCE(FP.PARMNAME, 'RESULT_TYPE') " };
		String valueList[] = getParameterValues( argSource, 2, 4 );
		int ordinalList[] = { 2, 3, 4 };
        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);

        // Joins each function to its FUNCPARMS rows by schema, name and specific name. NULLABLE is
        // the literal 2, DatabaseMetaData.functionNullableUnknown, and COLUMN_TYPE is the catalog
        // ROWTYPE as stored.
        String query = "SELECT '', FP.FUNCSCHEMA, FP.FUNCNAME, COALESCE(FP.PARMNAME, 'RESULT_TYPE'), FP.ROWTYPE" +
            " , 0, FP.TYPENAME, FP.LENGTH, FP.LENGTH, FP.SCALE, 10, 2, '', FP.LENGTH, FP.ORDINAL, '', FP.SPECIFICNAME " +
            " FROM " + schemaName + ".FUNCTIONS F, " + schemaName + ".FUNCPARMS FP " +
            " WHERE F.CAST_FUNCTION = 'N' AND F.ORIGIN IN ('Q', 'U') AND F.FUNCSCHEMA = FP.FUNCSCHEMA AND F.FUNCNAME = FP.FUNCNAME AND F.SPECIFICNAME = FP.SPECIFICNAME ";

        // Sorts by schema, function name, the constant 0 column, ORDINAL (column 15) and ROWTYPE.
        orderby = " ORDER BY 2, 3, 6, 15, 5 FOR FETCH ONLY";

        argSource.release();

        return query + where + orderby;
    }

	/**
	 * Builds a query that obtains the list of schemas.
	 *
	 * @return a SQL statement
	 **/
	public String buildSchemasQuery(DB2ArgumentSource args, DB2QueryOptions resultShape)
	{
        resultShape.reset();

        String catalog = null;

        // Here the catalog is argument 2. When args is null, catalog stays null and matchesCatalog
        // accepts it, so the release in the reject branch is not reached with a null source.
        if (args != null)
            catalog = (String)args.getArgument(2);

        if (! matchesCatalog(catalog)) {
            args.release();
            return null;
        }
        else
            catalog = "'" + catalogName + "'";

        if (args != null)
            args.release();
		// rtrim removes trailing blanks from the schema names; the second column is the quoted
		// catalog literal.
		return "select rtrim(schemaname)," + catalog + " from " + schemaName + ".schemata ORDER BY 1 FOR FETCH ONLY";
	}

	/**
	 * Builds a query that returns the catalog name.
	 *
	 * @return a SQL statement
	 **/
	public String buildCatalogsQuery(DB2ArgumentSource preparedArgs, DB2QueryOptions resultShape)
	{
        resultShape.reset();

		// DISTINCT over a constant returns one row holding catalogName, as long as TABLES has any
		// row.
		String query = "SELECT DISTINCT '" + catalogName + "' FROM " + 
            schemaName + ".TABLES ORDER BY 1 FOR FETCH ONLY";
        
        return query;
	}

    /**
    Builds a query that obtains a description of the access rights for a table's 
    columns. The description is returned in a result set ordered by <Code>columnName</Code>,
    and <Code>privilege</Code>.

    <P>The following result set columns are returned:
    <ol> 
    <li> TABLE\_CAT String => table catalog name (may be null).
    <li> TABLE\_SCHEM String => table schema (may be null).
    <li> TABLE\_NAME String => table name.
    <li> COLUMN\_NAME String => column name.
    <li> GRANTOR => grantor of access (may be null). 
    <li> GRANTEE String => grantee of access.
    <li> PRIVILEGE String => name of access (SELECT, INSERT, UPDATE, REFRENCES, ...).
    <li> IS\_GRANTABLE String => "YES" if grantee is permitted to grant to others; "NO" if not; null if unknown.
    </ol>
    */
	public String buildColumnPrivilegesQuery(DB2ArgumentSource argSource, DB2QueryOptions resultShape)
	{
        resultShape.reset();

        String catalog = (String)argSource.getArgument(1); 
        
        if (catalog != null && ! matchesCatalog(catalog)) {
            argSource.release();
            return null;
        }
        else
            catalog = catalogName;

        // Filters test C.TABSCHEMA, C.TABNAME and T.COLNAME with arguments 2 to 4, so one column
        // pattern limits both the column-level and the table-level rows.
        String nameList[] = { " AND C.TABSCHEMA ", " AND C.TABNAME ", " AND T.COLNAME " };
        String valueList[] = getParameterValues( argSource, 2, 4 );
        int ordinalList[] = { 2, 3, 4 };

        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);

		// Column grants come from COLAUTH, where PRIVTYPE 'U' is UPDATE and 'R' is REFERENCE.
		// GRANTABLE 'G' maps to 'YES' and 'N' maps to 'NO'. These column joins match on column,
		// schema and table name.
		String colUpdateGrantable = 
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'UPDATE', 'YES'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABSCHEMA = T.TABSCHEMA AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'U'"
			+ " AND C.GRANTABLE = 'G'";

		String colUpdateNotGrantable =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'UPDATE', 'NO'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABSCHEMA = T.TABSCHEMA AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'U'" 
			+ " AND C.GRANTABLE = 'N'";

		String colRefGrantable =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'REFERENCE', 'YES'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABSCHEMA = T.TABSCHEMA AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'R'" 
			+ " AND C.GRANTABLE = 'G'";

		String colRefNotGrantable =
			  "SELECT '" + catalog + "',"
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'REFERENCE', 'NO'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABSCHEMA = T.TABSCHEMA AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'R'"
			+ " AND C.GRANTABLE = 'N'";

		// Table-level grants from TABAUTH are spread to every column of the table by joining
		// COLUMNS on schema and table. A SELECTAUTH, INSERTAUTH or DELETEAUTH value of 'G' gives
		// grantable YES, and 'Y' gives NO.
		String tabSelectYes =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'SELECT', 'YES'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.SELECTAUTH = 'G'";

		String tabSelectNo =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'SELECT', 'NO'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.SELECTAUTH = 'Y'";

		String tabInsertYes =
			  "SELECT '" + catalog + "',"
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'INSERT', 'YES'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.INSERTAUTH = 'G'"; 

		String tabInsertNo =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'INSERT', 'NO'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.INSERTAUTH = 'Y'";

		String tabDeleteYes =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'DELETE', 'YES'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.DELETEAUTH = 'G'";

		String tabDeleteNo =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'DELETE', 'NO'"
			+ " FROM " + schemaName + ".TABAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.TABSCHEMA = T.TABSCHEMA" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.DELETEAUTH = 'Y'";

		// Sorts by column name, then privilege.
		String orderby = " ORDER BY 4, 7 FOR FETCH ONLY";

		argSource.release();

		// The ten SELECTs are joined with UNION ALL, so a grant recorded twice shows twice.
		String query = colUpdateGrantable + where + unionAll 
            + colUpdateNotGrantable + where + unionAll 
            + colRefGrantable + where + unionAll 
            + colRefNotGrantable + where + unionAll
			+ tabSelectYes + where + unionAll 
            + tabSelectNo + where + unionAll 
            + tabInsertYes + where + unionAll 
            + tabInsertNo + where + unionAll
			+ tabDeleteYes + where + unionAll 
            + tabDeleteNo + where + orderby;

		return query;
	}

  public String getTablePrivilegesLuw(final DB2ArgumentSource parms, final DB2QueryOptions opts) {

    opts.reset();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // get schema and table qualifier filters
    final String[] filters = {
      " AND TABSCHEMA ", " AND TABNAME "};
    final String filter = buildWhereClause(parms, filters,
                              getParameterValues(parms, 2, 3),
                              new int[] {2, 3});

    // The release comes after the filter is built, since buildWhereClause has already read the
    // search-pattern flags.
    parms.release();

    // Define SELECTS for each privilege join-ed with UNIONs
    // Returns TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE
    final String s1 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE," + "' ',' ' FROM " + schemaName + ".TABAUTH" +
       " WHERE LENGTH(TABNAME) > 0";
    // Each privilege gets two SELECTs. The YES row needs the flag to contain 'G' (held with the
    // grant option), or 'Y' with CONTROLAUTH 'Y', since CONTROL lets the holder grant it; the NO
    // row needs the flag to contain 'Y' and CONTROLAUTH to contain 'N'.
    final String s2 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'ALTER','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (ALTERAUTH LIKE '%G%' OR ALTERAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    // Example for ALTER: ALTERAUTH 'G' yields a YES row. ALTERAUTH 'Y' with CONTROLAUTH 'Y' also
    // yields YES, because AND binds tighter than OR inside the parentheses. ALTERAUTH 'Y' with
    // CONTROLAUTH 'N' yields a NO row.
    final String s3 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'ALTER','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE ALTERAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s4 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'DELETE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (DELETEAUTH LIKE '%G%' OR DELETEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s5 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'DELETE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE DELETEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s6 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INDEX','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (INDEXAUTH LIKE '%G%' OR INDEXAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s7 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INDEX','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE INDEXAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s8 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INSERT','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (INSERTAUTH LIKE '%G%' OR INSERTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s9 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INSERT','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE INSERTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s10 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'REFERENCE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (REFAUTH LIKE '%G%' OR REFAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s11 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'REFERENCE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE REFAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s12 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'SELECT','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (SELECTAUTH LIKE '%G%' OR SELECTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s13 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'SELECT','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE SELECTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";
    final String s14 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'UPDATE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE (UPDATEAUTH LIKE '%G%' OR UPDATEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%')";
    final String s15 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'UPDATE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE UPDATEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%N%'";

    // Sorts by schema, table and privilege.
    final String order = " ORDER BY 2, 3, 6 FOR FETCH ONLY";

    // s1 gives one row per TABAUTH grant with a blank privilege and grantable flag. It is joined
    // to s2 with UNION and the rest follow with UNION ALL, so, read left to right, only s1 and s2
    // are merged for duplicates.
    return s1 + filter + " UNION " + s2 + filter + unionAll + s3 +
              filter + unionAll + s4 + filter + unionAll + s5 +
              filter + unionAll + s6 + filter + unionAll + s7 +
              filter + unionAll + s8 + filter + unionAll + s9 +
              filter + unionAll + s10 + filter + unionAll + s11 +
              filter + unionAll + s12 + filter + unionAll + s13 +
              filter + unionAll + s14 + filter + unionAll + s15 + order;
  }

  public String getBestRowIdentifierLuw(final DB2ArgumentSource parms, DB2QueryOptions opts) {

    opts.reset();

    // In this builder the catalog is argument 9, the schema and table are arguments 10 and 11, and
    // the nullable flag is argument 12.
    final String[] filters = {
      " AND CT.TABSCHEMA ", " AND CT.TABNAME "};
    final String filter = buildWhereClause(parms, filters,
                                  getParameterValues(parms, 10, 11),
                                  new int[] {10, 11});
    // Order by scope
    final String order = " ORDER BY 1 FOR FETCH ONLY";
    String s = null;

    // The nullable argument is unboxed directly, so it has to be a non-null Boolean.
    final boolean nullable = ((Boolean) parms.getArgument(12)).booleanValue();

    final String cat = (String) parms.getArgument(9);

                                    // scope |COLUMN_NAME |DATA_TYPE |Type Name| PRECISION LENGTH SCALE Psedo_Column= Not-Pseudo
    final String scriptPart1 = "SELECT 2, CT.COLNAME, 0, CT.TYPENAME, CT.LENGTH, 0, CT.SCALE, 1 FROM  " + schemaName + ".COLUMNS CT, " + schemaName + ".INDEXES IT, " + schemaName + ".INDEXCOLUSE ICUT WHERE" + " IT.UNIQUERULE <> 'D' AND" + " IT.TABSCHEMA = CT.TABSCHEMA AND IT.TABNAME=CT.TABNAME AND " + "IT.INDNAME = ICUT.INDNAME AND CT.COLNAME = ICUT.COLNAME " ;

    // scriptPart1a adds CT.NULLS = 'N', keeping only key columns that cannot hold null; it is used
    // when nullable is false. UNIQUERULE <> 'D' keeps the indexes that the index builders here
    // count as unique.
    final String scriptPart1a = "SELECT 2, CT.COLNAME, 0, CT.TYPENAME, CT.LENGTH, 0, CT.SCALE, 1 FROM  " + schemaName + ".COLUMNS CT, " + schemaName + ".INDEXES IT, " + schemaName + ".INDEXCOLUSE ICUT WHERE" + " IT.UNIQUERULE <> 'D' AND" + " IT.TABSCHEMA = CT.TABSCHEMA AND IT.TABNAME=CT.TABNAME AND " + "IT.INDNAME = ICUT.INDNAME AND CT.COLNAME = ICUT.COLNAME" + " AND CT.NULLS = 'N'";

    parms.release();

    final String scriptPart2 = ((nullable)? (scriptPart1 + filter) : (scriptPart1a + filter));

    // A catalog that differs from catalogName, compared case-sensitively, does not make this
    // builder return null. Instead AND 0=1 is appended, so the query runs and returns no rows.
    String filteredScript = null;

    //If catalog is not null and is not the same as current catalog name
    //return 0 rows
    if(cat!= null && catalogName.compareTo(cat)!= 0)
       filteredScript = scriptPart2 + " AND 0=1 ";
    else
       filteredScript = scriptPart2;

    // Ordered by column 1, the scope literal, which is 2 on every row here.
    s = filteredScript + order;

    return s;
  }

  public String getIdentityColumns(final DB2ArgumentSource parms, final DB2QueryOptions opts) {

    opts.reset();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    // Reports columns that are NOT NULL with GENERATED 'A'. Scope, pseudo-column flag and the
    // other numeric columns are literal 0.
    final String baseScript = "SELECT 0, COLNAME, 0, TYPENAME, LENGTH, 0, SCALE, 0 FROM  " + schemaName + ".COLUMNS WHERE NULLS = 'N' AND GENERATED = 'A' ";

    // get table name filter
    final String cataName = catalogName;
    final String[] filters = {
      " AND TABSCHEMA ", " AND TABNAME "};
    // Schema and table patterns come from arguments 10 and 11, as in the other row-identifier
    // builders.
    final String filter = buildWhereClause(parms, filters,
                                 getParameterValues(parms, 10, 11),
                                 new int[] {10, 11});

    parms.release();

    // No ORDER BY is added to this query.
    return baseScript + filter;
  }

  public String getPrimaryKeysLuw(final DB2ArgumentSource parms, DB2QueryOptions opts) {

    opts.reset();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // Get table name filter
    final String[] filters = {
      " AND IT.TABSCHEMA ", " AND IT.TABNAME "};
    // Filters on the index's schema and table with arguments 2 and 3.
    final String filter = buildWhereClause(parms, filters,
                                 getParameterValues(parms, 2, 3),
                                 new int[] {2, 3});

    // UNIQUERULE = P is to make sure that only primary key will be selected
    final String baseScript = "SELECT DISTINCT '" + cataName + "', IT.TABSCHEMA, IT.TABNAME, KT.COLNAME, " + "KT.COLSEQ, IT.INDNAME" + " FROM " + schemaName + ".INDEXCOLUSE KT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.INDSCHEMA = KT.INDSCHEMA AND " + "KT.INDNAME = IT.INDNAME";

    // Sorts on column 4, the key column name. The key sequence is column 5.
    final String order = " ORDER BY 4 FOR FETCH ONLY";

    parms.release();

    // Index rows are joined to their key columns by INDSCHEMA and INDNAME, and DISTINCT removes
    // repeats.
    return baseScript + filter + order;
  }


  // Returns the keys that reference the named primary key table (the exported keys, as
  // DB2DatabaseMetaData uses it), one SELECT per delete rule joined with UNION ALL.
  public String getExportedKeysLuw(final DB2ArgumentSource parms, final DB2QueryOptions opts) {

    opts.reset();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // get filter for the primary key table's schema and name
    final String[] filters = {
      " AND IT.TABSCHEMA ", " AND IT.TABNAME "};
    // Argument 2 is matched against IT.TABSCHEMA and argument 3 against IT.TABNAME.
    final String filter = buildWhereClause(parms, filters,
                                 getParameterValues(parms, 2, 3),
                                 new int[] {2, 3});

    // Print the correct script according to the value of the deleterule
    final String baseScriptA = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyNoAction   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'A'";

    // Each SELECT joins REFERENCES RT to the parent key columns PT and the child key columns FT,
    // pairing columns with equal COLSEQ, and to the parent's primary key index IT. The four differ
    // only in DELETERULE A, C, N or R. These become DELETE_RULE importedKeyNoAction,
    // importedKeyCascade, importedKeySetNull or importedKeyRestrict; UPDATE_RULE is
    // importedKeyNoAction in each.
    final String baseScriptC = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyCascade   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'C'";

    final String baseScriptN = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeySetNull  + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'N'";

    final String baseScriptR = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyRestrict + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'R'";

    // Sorts by foreign key schema, table and key sequence.
    final String order = " ORDER BY 6, 7, 9 FOR FETCH ONLY";

    parms.release();

    // Each branch carries its own DELETE_RULE literal, so no row can repeat across branches, and
    // UNION ALL merges nothing that UNION would.
    return baseScriptA + filter +
              unionAll + baseScriptC + filter +
              unionAll + baseScriptN + filter +
              unionAll + baseScriptR + filter + order;
  }

  // Returns the keys the named foreign key table holds (the imported keys, as DB2DatabaseMetaData
  // uses it), one SELECT per delete rule joined with UNION.

  // UNION - eliminate duplicate values; returns distinct values
  // UNION ALL - includes all rows, including duplicates
  public String getImportedKeysLuw(final DB2ArgumentSource parms, final DB2QueryOptions opts) {

    opts.reset();

    // For imported keys, the catalog is argument 5 and the schema and table patterns are arguments
    // 6 and 7.
    final String catalog = (String) parms.getArgument(5);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // get filter for the foreign key table's schema and name
    final String[] filters = {
      " AND FT.TABSCHEMA ", " AND FT.TABNAME "};
    // Arguments 6 and 7 filter FT.TABSCHEMA and FT.TABNAME.
    final String filter = buildWhereClause(parms, filters,
                                 getParameterValues(parms, 6, 7),
                                 new int[] {6, 7});

    // Print the correct script according to the value of the deleterule
    final String baseScriptA = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyNoAction   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'A'";

    // These are the same four SELECTs as in the exported-key builder; here the filter limits the
    // child table FT instead of the parent.
    final String baseScriptC = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyCascade   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'C'";

    final String baseScriptN = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeySetNull  + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'N'";

    final String baseScriptR = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyRestrict + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.TABSCHEMA = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ AND FT.CONSTNAME = RT.CONSTNAME AND PT.CONSTNAME = RT.REFKEYNAME" + " AND RT.DELETERULE = 'R'";

    // Sorts by primary key schema, table and key sequence.
    final String order = " ORDER BY 2, 3, 9 FOR FETCH ONLY";

    // Because each branch has its own DELETE_RULE value, UNION can merge only rows that repeat
    // within one branch.
    parms.release();

    // Unlike the exported-key query, these branches are joined with UNION, so identical rows are
    // removed.
    return baseScriptA + filter +
              " UNION " + baseScriptC + filter +
              " UNION " + baseScriptN + filter +
              " UNION " + baseScriptR + filter + order;
  }
  /********************************************************/

	public String buildColumnsQuery(DB2ArgumentSource searchArgs, DB2QueryOptions requestedMetadata)
	{
		// Reads SYSCOLUMNS by TBCREATOR and TBNAME. By default it writes one SELECT for nullable
		// columns and one for the rest, joined with UNION ALL.
		requestedMetadata.reset();
		String catalogFilterString = (String) searchArgs.getArgument(1);
		if (catalogFilterString != null && !matchesCatalog(catalogFilterString))
		{
			
			searchArgs.release();
			return null;
		}
		String catalog = this.catalogName;
		// Arguments 2 to 4 filter TBCREATOR, TBNAME and NAME.
		String[] whereClauseForNullY = {" AND TBCREATOR ", " AND TBNAME ", " AND NAME "};
		String[] searchArgsForColumnsCall = getParameterValues(searchArgs, 2, 4);
		int[] columnIndexesToFiltern = {2, 3, 4};
		StringBuilder temp = new StringBuilder();
		/* Query for columns may contain tables and synonyms */
		
		/* Query for columns that allow NULLs */
		temp.append("SELECT '").append(catalog)
		.append("', TBCREATOR, TBNAME, NAME, 0,")
		.append(" CASE WHEN COLTYPE = 'FLOAT' AND LENGTH = 4 THEN 'REAL'")
		.append(" WHEN COLTYPE = 'FLOAT' AND LENGTH = 8 THEN 'DOUBLE'")
		.append(" ELSE COLTYPE")
		.append(" END CASE,")
		.append(" LENGTH, 0, SCALE, 10, 1, REMARKS, DEFAULT, 0,")
		.append(" 0, 0, COLNO, 'YES',nullif(1,1),nullif(1,1),nullif(1,1)")
		.append(" ,nullif(1,1), FOREIGNKEY FROM ").append(schemaName).append(".SYSCOLUMNS")
		.append(" WHERE NULLS LIKE '%Y%'"); 
		// The CASE reports FLOAT of LENGTH 4 as REAL and of LENGTH 8 as DOUBLE; other types keep
		// COLTYPE. COLNO is used as stored, with no +1 as in getColumnsQuery.
		String columnsYesQuery = temp.toString();
		temp = new StringBuilder();
		/* Query for columns that do not allow NULLs */
		temp.append("SELECT '").append(catalog)
		.append("', TBCREATOR, TBNAME, NAME, 0,")
		.append(" CASE WHEN COLTYPE = 'FLOAT' AND LENGTH = 4 THEN 'REAL'")
		.append(" WHEN COLTYPE = 'FLOAT' AND LENGTH = 8 THEN 'DOUBLE'")
		.append(" ELSE COLTYPE")
		.append(" END CASE,")
		.append(" LENGTH, 0, SCALE, 10, 0, REMARKS, DEFAULT, 0,")
		.append(" 0, 0, COLNO, 'NO',nullif(1,1),nullif(1,1),nullif(1,1)")
		.append(",nullif(1,1), FOREIGNKEY FROM ").append(schemaName).append(".SYSCOLUMNS")
		.append(" WHERE NULLS LIKE '%N%'");
		String tablesNoQuery = temp.toString();
		temp = new StringBuilder();
		// Sorts by schema, table and COLNO, the 17th column.
		String orderby = " ORDER BY 2, 3, 17 FOR FETCH ONLY";
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall,
				columnIndexesToFiltern);
		String queryString = null;
		// includeSynonyms adds four more SELECTs. Two report columns reached through SYSSYNONYMS
		// under the synonym's creator and name; two report columns joined with SYSTABLES under the
		// table's own creator and name. All six are joined with UNION, so a row repeated across
		// branches shows once.
		if(connection.includeSynonyms){
			String[] synonymWhereClauseColumns = {" AND B.CREATOR ", " AND B.NAME ", " AND A.NAME "};
			/* Query for synonym columns that allow NULLs */
			temp.append("SELECT '").append(catalog)
			.append("', B.CREATOR,")
			.append(" B.NAME, A.NAME, 0,")
			.append(" CASE WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'")
			.append(" WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'")
			.append(" ELSE A.COLTYPE")
			.append(" END CASE,")
			.append(" A.LENGTH,")
			.append(" 0, A.SCALE, 10, 1, A.REMARKS, A.DEFAULT, 0, 0, 0, A.COLNO,")
			.append(" 'YES', nullif(1,1), nullif(1,1), nullif(1,1) ,nullif(1,1), FOREIGNKEY")
			.append(" FROM ").append(schemaName).append(".SYSCOLUMNS A, ").append(schemaName).append(".SYSSYNONYMS B")
			.append(" WHERE B.TBNAME=A.TBNAME AND B.TBCREATOR = A.TBCREATOR")
			.append(" AND NULLS LIKE '%Y%'");

			String synonymsYesQuery = temp.toString();
			temp = new StringBuilder();
			/* Query for synonym columns that do not allow NULLs */
			temp.append("SELECT '").append(catalog)
			.append("', B.CREATOR,")
			.append(" B.NAME, A.NAME, 0,")
			.append(" CASE WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'")
			.append(" WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'")
			.append(" ELSE A.COLTYPE")
			.append(" END CASE,")
			.append(" A.LENGTH,")
			.append(" 0, A.SCALE, 10, 0, A.REMARKS, A.DEFAULT, 0, 0, 0, A.COLNO,")
			.append(" 'NO', nullif(1,1), nullif(1,1), nullif(1,1) ,nullif(1,1), FOREIGNKEY")
			.append(" FROM ").append(schemaName).append(".SYSCOLUMNS A, ").append(schemaName).append(".SYSSYNONYMS B")
			.append(" WHERE B.TBNAME=A.TBNAME AND B.TBCREATOR = A.TBCREATOR")
			.append(" AND NULLS LIKE '%N%'");
			String synonymsNoQuery = temp.toString();
			temp = new StringBuilder();
			// All buildWhereClause calls run before release, because they read the
			// current search arguments.
			String synonymsWhereClause = buildWhereClause(searchArgs, synonymWhereClauseColumns, searchArgsForColumnsCall,
					columnIndexesToFiltern);
			
			String[] tableWhereClauseColumns = {" AND B.CREATOR ", " AND B.NAME ", " AND A.NAME "};
			/* Query for table columns that allow NULLs */
			temp.append("SELECT '").append(catalog)
			.append("', B.CREATOR,")
			.append(" B.NAME, A.NAME, 0,")
			.append(" CASE WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'")
			.append(" WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'")
			.append(" ELSE A.COLTYPE")
			.append(" END CASE,")
			.append(" A.LENGTH,")
			.append(" 0, A.SCALE, 10, 1, A.REMARKS, A.DEFAULT, 0, 0, 0, A.COLNO,")
			.append(" 'YES', nullif(1,1), nullif(1,1), nullif(1,1) ,nullif(1,1), FOREIGNKEY")
			.append(" FROM ").append(schemaName).append(".SYSCOLUMNS A, ").append(schemaName).append(".SYSTABLES B")
			.append(" WHERE B.TBNAME=A.TBNAME  AND A.TBCREATOR=B.CREATOR")
			.append(" AND NULLS LIKE '%Y%'");

			String tablesYesQueryForTypeQuery = temp.toString();
			temp = new StringBuilder();
			/* Query for table columns that do not allow NULLs */
			temp.append("SELECT '").append(catalog)
			.append("', B.CREATOR,")
			.append(" B.NAME, A.NAME, 0,")
			.append(" CASE WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'")
			.append(" WHEN A.COLTYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'")
			.append(" ELSE A.COLTYPE")
			.append(" END CASE,")
			.append(" A.LENGTH,")
			.append(" 0, A.SCALE, 10, 0, A.REMARKS, A.DEFAULT, 0, 0, 0, A.COLNO,")
			.append(" 'NO', nullif(1,1), nullif(1,1), nullif(1,1) ,nullif(1,1), FOREIGNKEY")
			.append(" FROM ").append(schemaName).append(".SYSCOLUMNS A, ").append(schemaName).append(".SYSTABLES B")
			.append(" WHERE B.TBNAME=A.TBNAME  AND A.TBCREATOR=B.CREATOR")
			.append(" AND NULLS LIKE '%N%'");
			String tablesNoQueryForTypeQuery = temp.toString();
			String tablesWhereClause = buildWhereClause(searchArgs, tableWhereClauseColumns, searchArgsForColumnsCall,
					columnIndexesToFiltern);
			searchArgs.release();
			// Branch order: nullable base, non-nullable base, nullable synonym, non-nullable
			// synonym, nullable table, non-nullable table. ORDER BY decides the final order of
			// rows.
			queryString = columnsYesQuery + QueryWhereClause + union + tablesNoQuery + QueryWhereClause + union + synonymsYesQuery
			+ synonymsWhereClause + union + synonymsNoQuery + synonymsWhereClause + union + tablesYesQueryForTypeQuery + tablesWhereClause + union + tablesNoQueryForTypeQuery
			+ tablesWhereClause + orderby;
		}
		else{
			searchArgs.release();
			queryString = columnsYesQuery + QueryWhereClause + unionAll
			+ tablesNoQuery + QueryWhereClause + orderby;
		}
		return queryString;
	}
	
	
	public String buildProceduresQueryOs390(DB2ArgumentSource searchArgs, DB2QueryOptions requestedMetadata)
	{
		requestedMetadata.reset();
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.release();
			return null;
		}
		String catalog = this.catalogName;
		String[] whereClauseForNullY = {" AND SCHEMA ", " AND NAME "};
		// On platform 3, a name pattern shorter than 18 characters that contains '_' is padded
		// with trailing blanks before filtering.
		if(connection.serverInfo.platform == 3) {
			/* Pad a name pattern containing '_' to 18 characters */
			if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf('_') != -1 && ((String) searchArgs.getCurrentArgument(2)).length() < 18 ){
				// If the pattern holds the sequence backslash-underscore, its backslash is deleted
				// and one blank is appended in its place, so that step leaves the length
				// unchanged.
				StringBuilder procedureName = new StringBuilder((String) searchArgs.getCurrentArgument(2));
				int i = ((String) searchArgs.getArgument(3)).length();
				for(; i < 18; i++){
					procedureName.append(" ");
				}
				if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf("\\_") != -1){
					procedureName.deleteCharAt(((String) searchArgs.getCurrentArgument(2)).indexOf("\\_"));
					procedureName.append(" ");
				}
				// This overwrites argument 2 in place. It is undone by release below.
				searchArgs.setArgument(2, procedureName.toString());
			}
		}
		// The possibly padded argument 2 is read here, so the padding above has to come before
		// this call.
		String[] searchArgsForColumnsCall = getParameterValues(searchArgs, 2, 3);
		int[] columnIndexesToFiltern = {2, 3};
		StringBuilder temp = new StringBuilder();
		/* Query for procedures without result-sets */
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), 0, 0, 0, REMARKS, ")
		.append(DatabaseMetaData.procedureNoResult).append(", SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE RESULT_SETS = 0 ");
		// Column 8 is procedureNoResult for RESULT_SETS = 0 and procedureReturnsResult for more.
		// rtrim removes trailing blanks from NAME.
		String procsNoResultsQuery = temp.toString();
		temp = new StringBuilder();
		/* Query for procedures with result-sets */
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), 0, 0, 0, REMARKS, ")
		.append(DatabaseMetaData.procedureReturnsResult).append(", SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE RESULT_SETS > 0 ");
		String procsWithResultsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall,
				columnIndexesToFiltern);
		// Sorts by schema, name and SPECIFICNAME.
		String orderby = " ORDER BY 2, 3,  9 FOR FETCH ONLY";
		searchArgs.release();
		String queryString = procsNoResultsQuery + QueryWhereClause + unionAll + procsWithResultsQuery + QueryWhereClause + orderby;
		return queryString;
	}
	public String buildFunctionsQueryOs390(DB2ArgumentSource searchArgs, DB2QueryOptions requestedMetadata)
	{
		requestedMetadata.reset();
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.release();
			return null;
		}
		String catalog = this.catalogName;
		String[] whereClauseForNullY = {" AND SCHEMA ", " AND NAME "};
		// On platform 3, a short pattern that contains _ is padded in the same way as in
		// buildProceduresQueryOs390.
		if(connection.serverInfo.platform == 3){
			/* Pad a name pattern containing '_' to 18 characters */
			if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf('_') != -1 && ((String) searchArgs.getCurrentArgument(2)).length() < 18 ){
				StringBuilder functionName = new StringBuilder((String) searchArgs.getCurrentArgument(2));
				int i = ((String) searchArgs.getArgument(3)).length();
				for(; i < 18; i++){
					functionName.append(" ");
				}
				if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf("\\_") != -1){
					functionName.deleteCharAt(((String) searchArgs.getCurrentArgument(2)).indexOf("\\_"));
					functionName.append(" ");
				}
				searchArgs.setArgument(2, functionName.toString());
			}
		}
		
		String[] searchArgsForColumnsCall = getParameterValues(searchArgs, 2, 3);
		int[] columnIndexesToFiltern = {2, 3};
		StringBuilder temp = new StringBuilder();
		/* Query for user-defined functions, excluding cast functions */
		
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), REMARKS, 0, SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE ROUTINETYPE = 'F' AND CAST_FUNCTION = 'N' ");
		// Keeps functions (ROUTINETYPE F) that are not cast functions. FUNCTION_TYPE is the
		// literal 0, DatabaseMetaData.functionResultUnknown.
		String functionsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall, columnIndexesToFiltern);
		// Sorts by the catalog literal, schema, name and SPECIFICNAME.
		String orderby = " ORDER BY 1, 2, 3, 6 FOR FETCH ONLY";
		searchArgs.release();
		String queryString =  functionsQuery + QueryWhereClause + orderby;
		return queryString;
	}


	public String buildFunctionParametersQuery(DB2ArgumentSource searchArgs, DB2QueryOptions requestedMetadata)
	{
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.release();
			return null;
		}
		String catalog = this.catalogName;
		
		String orderby1 = null;
		// When initialized is true, caller sort columns replace the default ORDER BY. They are
		// read before requestedMetadata.reset() clears them, and no tie-break column is added.
		if (this.initialized && requestedMetadata.getSortColumnCount() > 0)
		{
			String OrdinalList = " ORDER BY ";
			for (int j = 0; j < requestedMetadata.getSortColumnCount(); j++)
			{
				int i = requestedMetadata.getSortColumn(j);
				if (i > 0)
				{
					String col = String.valueOf(i);
					if (j > 0)
						OrdinalList = OrdinalList + ",";
					OrdinalList = OrdinalList + col;
				}
			}
			orderby1 = OrdinalList + " FOR FETCH ONLY";
		}
		
		requestedMetadata.reset();
		String[] whereClauseForNullY = {" AND P.SCHEMA ", " AND P.NAME ", " AND P.PARMNAME "};
		String[] searchArgsForColumnsCall = getParameterValues(searchArgs, 2, 4);
		int[] columnIndexesToFiltern = {2, 3, 4};
		StringBuilder temp = new StringBuilder();
		// Joins SYSROUTINES R to SYSPARMS P by ROUTINEID. COALESCE names the unnamed return row
		// RESULT_TYPE. Column 12 holds DatabaseMetaData.functionColumnUnknown, and NULLIF('','')
		// yields a NULL in column 13.
		temp.append("SELECT '").append(catalog).append("', P.SCHEMA, P.NAME, COALESCE(P.PARMNAME, 'RESULT_TYPE'), ")
		.append("P.ROWTYPE, 0, P.TYPENAME, P.LENGTH, P.LENGTH, P.SCALE, 10,")
		.append(DatabaseMetaData.functionColumnUnknown)
		.append(", NULLIF('','')").append(", '', P.ORDINAL, 'NO', R.SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES R, ")
		.append(schemaName).append(".SYSPARMS P WHERE R.ROUTINEID = P.ROUTINEID ")
		.append(" AND P.ROUTINETYPE = 'F' AND R.CAST_FUNCTION = 'N'");
		String columnsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall, columnIndexesToFiltern);
		// Default order: catalog, schema, function name, SPECIFICNAME (column 17) and ORDINAL
		// (column 15).
		String orderby = " ORDER BY 1, 2, 3, 17, 15 FOR FETCH ONLY";
		if (orderby1 != null)
			orderby = orderby1;
		
			// The arguments are released after the filter is built and before the query is
			// returned.
			searchArgs.release();
			String queryString = columnsQuery + QueryWhereClause + orderby;
			return queryString;
		}

	/**
	 * Build the correct SQL string for the requested procedure parameters
	 * If null is passed in ALL procedure parameters are selected.
	 * 
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getProcedureColumnsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		String catalog = (String) arguments.getArgument(1);
		if (catalog != null && !matchesCatalog(catalog)) {
			arguments.release();
			return null;
		}

		catalog = (this.catalogName);

		String extra = null;
		// Caller sort columns are read before props.reset() further down. The parameter ORDINAL,
		// column 18, is appended as the last key.
		if (initialized && props.getSortColumnCount() > 0) {
			String sortClause = " ORDER BY ";
			for (int i = 0; i < props.getSortColumnCount(); i++) {
				int sort_index = props.getSortColumn(i);
				if (sort_index > 0) {
					String sort = String.valueOf(sort_index);
					if (i > 0) {
						sortClause = sortClause + ",";
					}
					sortClause = sortClause + sort;
				}
			}
			extra = sortClause + ",18 FOR FETCH ONLY";
		}

		props.reset();

		String select_columns = 
			" AND P.SCHEMA ";
		String select_columns1 = 
			" AND P.NAME ";
		String select_columns2 = 
			" AND P.PARMNAME ";
		
		// Arguments 2 to 4 filter P.SCHEMA, P.NAME and P.PARMNAME.
		String[] where1 = getParameterValues(arguments, 2, 4);

		String where =
			buildWhereClause(arguments, 
							 new String[] {select_columns, select_columns1, select_columns2},
							 where1, 
							 new int[] {2, 3, 4});

		// Shared middle of the six SELECTs. PRECISION is 10 for DATE, 8 for TIME, 26 for a
		// TIMESTAMP of LENGTH 10 and 19 for LENGTH 7, otherwise LENGTH. SCALE is 6 and 0 for those
		// two TIMESTAMP lengths, otherwise SCALE, and RADIX is 10. Example: a TIMESTAMP parameter
		// of LENGTH 10 reports precision 26 and scale 6.
		String cases = "CASE WHEN P.TYPENAME = 'DATE' THEN 10 "
				+ 		"WHEN P.TYPENAME = 'TIME' THEN 8 "
				+ 		"WHEN P.TYPENAME = 'TIMESTAMP' AND P.LENGTH = 10 THEN 26 "
				+		"WHEN P.TYPENAME = 'TIMESTAMP' AND P.LENGTH = 7 THEN 19 "
				+		"ELSE P.LENGTH "
				+		"END, "
				+		"P.LENGTH, "
				+		"CASE WHEN P.TYPENAME = 'TIMESTAMP' AND P.LENGTH = 10 THEN 6 "
				+		"WHEN P.TYPENAME = 'TIMESTAMP' AND P.LENGTH = 7 THEN 0 "
				+		"ELSE P.SCALE "
				+		"END, "
				+		"10, ";
			
		// remarks and nullableRemarks differ only in IS_NULLABLE, NO or YES, matching the NULLABLE
		// constant placed before each.
		String remarks = ", NULLIF('',''), '', 0, 0, P.LENGTH, P.ORDINAL, 'NO', R.SPECIFICNAME ";
		String nullableRemarks = ", NULLIF('',''), '', 0, 0, P.LENGTH, P.ORDINAL, 'YES', R.SPECIFICNAME ";
			
		// R.NULL_CALL 'N' or 'Y' selects the procedureNoNulls or procedureNullable form. P.ROWTYPE
		// P, O or B selects procedureColumnIn, procedureColumnOut or procedureColumnInOut.
		String in1 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnIn + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				 " FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'P'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String in2 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnIn + ", 0, P.TYPENAME, " + 
				 cases +
				DatabaseMetaData.procedureNullable +
				nullableRemarks +
 				 " FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'P'" 
				 + " AND P.ROUTINETYPE = 'P'";
		
		String out1 =
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnOut + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				" FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'O'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String out2 =
			"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
			 DatabaseMetaData.procedureColumnOut + ", 0, P.TYPENAME, " + 
			 cases +
			DatabaseMetaData.procedureNullable +
				nullableRemarks +
				" FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'O'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String i_o1 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnInOut + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				" FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'B'" 
				 + " AND P.ROUTINETYPE = 'P'";
		
		String i_o2 = 
			"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
			 DatabaseMetaData.procedureColumnInOut + ", 0, P.TYPENAME, " + 
			 cases +
			DatabaseMetaData.procedureNullable +
			nullableRemarks +
 				 " FROM " + schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'B'" 
				 + " AND P.ROUTINETYPE = 'P'";

		if (extra == null) {
			// Default order: schema, procedure name, the constant 0 column, then ORDINAL.
			extra = " ORDER BY 2, 3, 6, 18 FOR FETCH ONLY";
		}

		arguments.release();

 		// The branches are written in the order IN, INOUT, OUT, but ORDER BY sets the order of the
 		// rows.
 		return 
			in1 + where + unionAll +
			in2 + where + unionAll +
			i_o1 + where + unionAll +
			i_o2 + where + unionAll +
			out1 + where + unionAll +
			out2 + where + extra;
	}

	/**
	 * Build the correct SQL string for the listing schemas.
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getSchemasSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		String mmSchema = null;
		if(arguments != null) {
			// The catalog is argument 2 here. With a null source it stays null and matchesCatalog
			// accepts it.
			mmSchema = (String) arguments.getArgument(2);
		}

		if (!matchesCatalog(mmSchema)) {
			arguments.release();
			return null;
		}

		String catalog = "'" + catalogName + "'";
		String schem = "rtrim(schemaname)";
		
		// Three DISTINCT SELECTs joined by UNION collect schema names from sysschemaauth, from
		// table creators in SYSTABLES and from routine schemas in SYSROUTINES. A name found in
		// several shows once, and no ORDER BY is added.
		String sysSchema1 = "select DISTINCT " + schem + "," + catalog + " from " +
					schemaName + ".sysschemaauth" +
					union;

		String sysSchema2 = "SELECT DISTINCT rtrim(CREATOR)," + catalog +
					" FROM " + schemaName + ".SYSTABLES" +  union;

		String sysSchema3 = "SELECT DISTINCT rtrim(SCHEMA)," + catalog +
					" FROM " + schemaName + ".SYSROUTINES";

		if (arguments != null) {
			arguments.release();
		}
		return sysSchema1 + sysSchema2 + sysSchema3;
	}

	/**
	 * Build the correct SQL string query for the catalogs
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string
	 */
	public String getCatalogsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		// SYSIBM.SYSDUMMY1 is read with DISTINCT, giving one row that holds catalogName. The
		// arguments are neither read nor released.
		props.reset();

		// build sql command
		return "SELECT DISTINCT '" + catalogName + "' FROM SYSIBM.SYSDUMMY1 ORDER BY 1 FOR FETCH ONLY";
	}

	/**
	 * Build the correct SQL string query for the column privileges
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getColumnPrivilegesSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		// current implementation only returns privileges in the database's catalog
		String catalog = (String) arguments.getArgument(1);
		if (catalog != null && !matchesCatalog(catalog)) {
			arguments.release();
			return null;
		}

		catalog = (this.catalogName);

		// Construct the where clause from the given parameters
		String select_columns = 
			" AND CREATOR ";
		String select_columns1 = 
			" AND TNAME ";
		String select_columns2 = 
			" AND COLNAME ";
		
		// Arguments 2 to 4 filter CREATOR, TNAME and COLNAME.
		String[] where1 = getParameterValues(arguments, 2, 4);

		String where =
			buildWhereClause(arguments, 
				 new String[] {select_columns, select_columns1, select_columns2},
								where1,
								 new int[] {2, 3, 4}
							 );
							
		// Sorts by column name and privilege.
		String trailing_clause = " ORDER BY 4, 7 FOR FETCH ONLY";
		// Column grants come from SYSCOLAUTH. PRIVILEGE blank is reported as UPDATE and R as
		// REFERENCE, both with grantable YES.
		String grant = 
			"SELECT '" + catalog + "', CREATOR, TNAME, COLNAME, GRANTOR, GRANTEE, 'UPDATE', 'YES'" +
			" FROM " + schemaName + ".SYSCOLAUTH WHERE PRIVILEGE = ' '";
		String grant1 = 
			"SELECT '" + catalog + "', CREATOR, TNAME, COLNAME, GRANTOR, GRANTEE, 'REFERENCE', 'YES'" +
			" FROM " + schemaName + ".SYSCOLAUTH WHERE PRIVILEGE = 'R'";

		//build sql command
		arguments.release();

		return grant + where + unionAll + grant1 + where + trailing_clause;
	}

	/**
	 * Build the correct SQL string query for the table privileges
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getTablePrivilegesSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		// current implementation only returns privileges in the database's catalog
		String catalog = (String) arguments.getArgument(1);
		// The catalog is compared with equals. Unlike matchesCatalog, this test is case-sensitive,
		// and an empty string does not match a non-empty catalogName.
		if (catalog != null && !catalog.equals(this.catalogName)) {
			arguments.release();
			return null;
		}

		catalog = (this.catalogName);

		String select_columns = 
			" AND TCREATOR ";
		String select_columns1 = 
			" AND TTNAME ";
		String where =
			buildWhereClause(arguments, 
					new String[]{select_columns, select_columns1},
						    getParameterValues(arguments, 2, 3), 
							new int[] {2, 3}
							 );		

		// For each privilege, an AUTH column value of 'G' gives a YES row and 'Y' gives a NO row.
		String grant1_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'ALTER','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE ALTERAUTH = 'G'";
		String grant1_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'ALTER', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE ALTERAUTH = 'Y'";
		String grant2_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'DELETE','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE DELETEAUTH = 'G'";
		String grant2_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'DELETE', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE DELETEAUTH = 'Y'";
		String grant3_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INDEX','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE INDEXAUTH = 'G'";
		String grant3_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INDEX', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE INDEXAUTH = 'Y'";
		String grant4_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INSERT','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE INSERTAUTH = 'G'";
		String grant4_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INSERT', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE INSERTAUTH = 'Y'";
		// REFERENCES and UPDATE rows are kept only where REFCOLS or UPDATECOLS is not '*'.
		String grant5_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'REFERENCES','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE REFERENCESAUTH = 'G' AND REFCOLS <> '*'";
		String grant5_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'REFERENCES', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE REFERENCESAUTH = 'Y' AND REFCOLS <> '*'";
		String grant6_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'SELECT','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE SELECTAUTH = 'G'";
		String grant6_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'SELECT', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE SELECTAUTH = 'Y'";
		String grant7_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'UPDATE','YES' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE UPDATEAUTH = 'G' AND UPDATECOLS <> '*'";
		String grant7_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'UPDATE', 'NO' FROM " + schemaName + ".SYSTABAUTH" +
			" WHERE UPDATEAUTH = 'Y' AND UPDATECOLS <> '*'";
		// Sorts by schema, table and privilege.
		String trailer = " ORDER BY 2, 3, 6 FOR FETCH ONLY";

		//build sql command
		arguments.release();

		return 
			grant1_1 + where + unionAll +
			grant1_2 + where + unionAll +
			grant2_1 + where + unionAll +
			grant2_2 + where + unionAll +
			grant3_1 + where + unionAll +
			grant3_2 + where + unionAll +
			grant4_1 + where + unionAll +
			grant4_2 + where + unionAll +
			grant5_1 + where + unionAll +
			grant5_2 + where + unionAll +
			grant6_1 + where + unionAll +
			grant6_2 + where + unionAll +
			grant7_1 + where + unionAll +
			grant7_2 + where + trailer;
	}

	/**
	 * Build the correct SQL string query for the columns in a specific table
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string
	 */
	public String getBestRowIdentifierSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		String selectColumns =
			" AND CT.TBCREATOR ";

		String selectColumns1 =
			" AND CT.TBNAME " ;
		// Arguments 10 and 11 give schema and table, argument 1 the scope and argument 12 the
		// nullable flag; the last two are unboxed directly.
		String[] where1 = getParameterValues(arguments, 10, 11);

		int scope = ((Integer) arguments.getArgument(1)).intValue();
		boolean nullable = ((Boolean) arguments.getArgument(12)).booleanValue();

		String where =
			buildWhereClause(arguments, new String[]{ selectColumns, selectColumns1},
								 where1, new int[] {10, 11});

		String orderBy = " ORDER BY 1 FOR FETCH ONLY";

		arguments.release();

		String sqlQuery;
		// Base SELECT: with nullable set and scope 0, every column of the table is returned with
		// scope 0. Otherwise only NOT NULL columns are returned, with scope 1.
		if (nullable && scope == 0) {
			sqlQuery = "SELECT 0, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 0 FROM  " + schemaName +
						".SYSCOLUMNS CT WHERE 1 = 1" + where;
		} else {
			sqlQuery = "SELECT 1, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 0 FROM  " + schemaName +
						".SYSCOLUMNS CT WHERE CT.NULLS = 'N'" + where;
		}
		
		// Scope 1 adds the columns of the table's index keys, joined through SYSKEYS and
		// SYSINDEXES, with pseudo flag 1.
		if (scope == 1) {
			sqlQuery = sqlQuery + unionAll + "SELECT 1, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE,1 FROM " +
				schemaName + ".SYSCOLUMNS CT, " + schemaName + ".SYSKEYS KT, " +
				schemaName + ".SYSINDEXES IT " +
				"WHERE KT.IXCREATOR = IT.CREATOR AND KT.IXNAME = IT.NAME AND KT.COLNAME = CT.NAME" +
				" AND IT.TBCREATOR = CT.TBCREATOR AND IT.TBNAME = CT.TBNAME" + where;
		}

		// Scope 2 adds the columns of tables that have a P or U index, with scope 2. Example:
		// scope 2 with nullable false gives the NOT NULL columns with scope 1, then this SELECT
		// after UNION ALL.
		if (scope == 2) {
			sqlQuery = sqlQuery + unionAll + "SELECT 2, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 1 FROM " +
				schemaName + ".SYSINDEXES IT, " + schemaName + ".SYSCOLUMNS CT " +
				"WHERE IT.TBCREATOR = CT.TBCREATOR AND IT.TBNAME = CT.TBNAME AND " +
				"(IT.UNIQUERULE = 'P' OR IT.UNIQUERULE = 'U')" + where;
		}

		// Sorted by the scope column only.
		return sqlQuery + orderBy;
	}

	/**
	 * Build the correct SQL string query for the version columns of a table
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getVersionColumnsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		// Construct the where clause from the given parameters
		String select_columns = 
			" AND TBCREATOR ";
		String select_columns1 = 
			" AND TBNAME ";
		String catalog = (String) arguments.getArgument(1);
		if (catalog != null && !matchesCatalog(catalog)) {
			arguments.release();
			return null;
		}

		catalog = (this.catalogName);

		String[] where1 = getParameterValues(arguments, 10, 11);

		String where =
			buildWhereClause(arguments, new String[]{select_columns, select_columns1},
								where1, 
									new int[] {10, 11}
							 );

		// build sql command
		arguments.release();

		// Reports NOT NULL columns whose DEFAULT is S or U. This builder adds no ORDER BY.
		String sqlCommand =
			"SELECT 0, NAME, 0, COLTYPE, LENGTH, 0, SCALE, 0 FROM " + schemaName + ".SYSCOLUMNS " +
			"WHERE NULLS = 'N' AND DEFAULT IN ('S', 'U')";

		return sqlCommand + where;
	}

  	public String buildPrimaryKeysQuery(DB2ArgumentSource aMetaData,
                                        DB2QueryOptions ctx)
	{
		String s;
		ctx.reset();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.release();
			return null;
		}
		catalog = catalogName;


		String kColList[] = {" AND IT.TBCREATOR ", " AND IT.TBNAME "};
		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		s = "SELECT DISTINCT " +
		  '\'' + catalog + "', " +
		  "IT.TBCREATOR, IT.TBNAME, " +
		  "KT.COLNAME, KT.COLSEQ, " +
		  "IT.NAME" +
		  " FROM " + schemaName + ".SYSKEYS KT, " +
		  schemaName + ".SYSINDEXES IT" +
		  " WHERE IT.UNIQUERULE = 'P' AND IT.CREATOR = KT.IXCREATOR AND KT.IXNAME = IT.NAME";

				 s += buildWhereClause(aMetaData, kColList, sArgs, sIndex);
		s	+= " ORDER BY 4 FOR FETCH ONLY";
		aMetaData.release();
		return s;
	}

	// Builds the query for getExportedKeys
	public String buildExportedKeysQuery(DB2ArgumentSource aMetaData,
                                         DB2QueryOptions ctx)
	{
		String s1;
		ctx.reset();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.release();
			return null;
		}
		catalog = catalogName;

		String KCols[] = {" AND RT.REFTBCREATOR ", " AND RT.REFTBNAME "};

		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		s1 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		String s6 = buildWhereClause(aMetaData, KCols, sArgs, sIndex);
		String s5 = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
		aMetaData.release();

		return s1 + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6+ s5;
	}

	// Builds the query for getImportedKeys; the filters apply to the foreign key table.
	public String buildImportedKeysQuery(DB2ArgumentSource aMetaData,
                                         DB2QueryOptions ctx)
	{
		String s1;
		ctx.reset();

		String catalog;
		catalog = (String) aMetaData.getArgument(5); // colArgFKCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.release();
			return null;
		}
		catalog = catalogName;

		String kCols[] = {" AND RT.CREATOR ", " AND RT.TBNAME "};

		String sArgs[] = getParameterValues(aMetaData, 6, 7);
		int sIndex[] = {6, 7}; //colArgFKSchemaPattern, colArgFKTableName

		s1 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names

		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		String s6 = buildWhereClause(aMetaData, kCols, sArgs, sIndex);
		String s5 = " ORDER BY 2, 3, 9 FOR FETCH ONLY";
		aMetaData.release();

		return s1 + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6 + s5;
	}

	public String buildCrossReferenceQuery(DB2ArgumentSource aMetaData,
                                           DB2QueryOptions ctx)
	{
		String s;
		ctx.reset();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		String fkCatalog = (String) aMetaData.getArgument(5); // colArgFKCatalogName

		if ((catalog != null && !matchesCatalog(catalog)) ||
		  !matchesCatalog(fkCatalog)) {
			aMetaData.release();
			return null;
		}
		catalog = catalogName;


		// Filters on the primary key table, then on the foreign key table
		String kCols[] = {"", " AND RT.REFTBCREATOR ", " AND RT.REFTBNAME ", "", " AND RT.CREATOR ", " AND RT.TBNAME "};

		String[] sArgs = getParameterValues(aMetaData, 0, 0);
		int[] sIndex = {-1, 2, 3, -1, 6, 7}; //colArgSchemaPattern, colArgTableName, colArgFKSchemaPattern, colArgFKTableName

		s = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
 		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";

		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names

		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		String s6 = buildWhereClause(aMetaData, kCols, sArgs, sIndex);
		String s5 = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
		aMetaData.release();

		return s + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6 + s5;

	}


	public String buildIndexInfoQueryOs390(DB2ArgumentSource aMetaData,
                                      DB2QueryOptions ctx)
	{
		String s1;
		ctx.reset();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.release();
			return null;
		}
		catalog = this.catalogName;


		String kColList[] = {" AND IT.TBCREATOR ", " AND IT.TBNAME "};
		String tCol[] = {" AND CREATOR ", " AND NAME "};
		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		Boolean aBoolean = (Boolean)aMetaData.getArgument(4); // colArgUnique
		boolean unique = Boolean.valueOf(aBoolean.booleanValue()).booleanValue();

		String indexType = "' '";


		// Clustered indexes
		String s = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexClustered +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED = 'Y'";                            // Clustered

		// Unique clustered indexes
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexClustered +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED = 'Y' AND IT.UNIQUERULE <> 'D'";   // Clustered and unique


		// Other indexes
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexOther +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED <> 'Y'";                          // Not Clustered


		// Other unique indexes
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexOther +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED <> 'Y' AND IT.UNIQUERULE <> 'D'";   // Not Clustered and unique



		// One table statistics row per table
		String s5 = "SELECT " +
		  '\'' + catalog + "', " +
		  "CREATOR, NAME, " +
		  "0,"                                 + " NULLIF('',''), NULLIF('',''), " +
		  DatabaseMetaData.tableIndexStatistic +  "," +
		  " 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')" +
		  " FROM " + schemaName + ".SYSTABLES" +
		  " WHERE NAME <> ' '";
		s1 = null;

		String s6 = buildWhereClause(aMetaData, kColList, sArgs, sIndex);
		String s9 = buildWhereClause(aMetaData, tCol, sArgs, sIndex);
		String s7 = " ORDER BY 4, 7, 6, 8 FOR FETCH ONLY";

		StringBuilder url;
		url  = new StringBuilder();
		aMetaData.release();
		if (unique == true) {
			s1 = s2 + s6 + unionAll + s4 + s6 + unionAll + s5 + s9;
		}
		else if (unique == false) {
			s1 = s + s6 + unionAll + s3 + s6 + unionAll + s5 + s9;
		}
		s1 += s7;

		return s1;
	}

	/**
	 * Builds the query for the columns of the matching tables.
	 *
	 * @param args arguments are CATALOG, SCHEMA, TABLE, COLUMN
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getColumns(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectP1;
		String selectP2;
		String orderBy;
		String query;

		String[] columnFilters = {" AND TABLE_SCHEMA ", " AND TABLE_NAME ", " AND COLUMN_NAME "};
		String[] filterValues = getParameterValues(args, 2, 4);
		int[] filterIndices = {2, 3, 4};

		// nullable columns
		selectP1 = "SELECT '" + catalog + "', TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, 0," +
		" CASE" +
		" WHEN DATA_TYPE = 'FLOAT' AND LENGTH = 8 THEN 'DOUBLE'" +
		" WHEN DATA_TYPE = 'FLOAT' AND LENGTH = 4 THEN 'REAL'" +
		" ELSE DATA_TYPE" +
		" END CASE," +
		" LENGTH, IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, IS_NULLABLE, LONG_COMMENT, COLUMN_DEFAULT, 0," +
		" 0, 0, ORDINAL_POSITION, 'YES',nullif(1,1),nullif(1,1),nullif(1,1)" +
		" ,nullif(1,1), CCSID FROM " + schemaName + ".SYSCOLUMNS" + " WHERE NULLS = 'Y'";

		// non-nullable columns
		selectP2 = "SELECT '" + catalog + "', TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, 0," +
		" CASE" +
		" WHEN DATA_TYPE = 'FLOAT' AND LENGTH = 8 THEN 'DOUBLE'" +
		" WHEN DATA_TYPE = 'FLOAT' AND LENGTH = 4 THEN 'REAL'" +
		" ELSE DATA_TYPE" +
		" END CASE," +
		" LENGTH, IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, IS_NULLABLE, LONG_COMMENT, COLUMN_DEFAULT, 0," +
		" 0, 0, ORDINAL_POSITION, 'NO',nullif(1,1),nullif(1,1),nullif(1,1)" +
		" ,nullif(1,1), CCSID FROM " + schemaName + ".SYSCOLUMNS" + " WHERE NULLS = 'N'";

		//add parameter values to the where clause
		whereClause = buildWhereClause(args, columnFilters, filterValues, filterIndices);

		orderBy = " ORDER BY 2, 3, 17 FOR FETCH ONLY";

		if ( connection.includeAliasColumns == true) {
			// columns reached through the base table of each entry in SYSTABLES
			String[] aliasFilters = {" AND B.TABLE_SCHEMA ", " AND B.TABLE_NAME ",
			" AND A.COLUMN_NAME "};

			String aliasP1 = "SELECT '" + catalog + "', B.TABLE_SCHEMA, B.TABLE_NAME, A.COLUMN_NAME, 0," +
			" CASE" +
			" WHEN A.DATA_TYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'" +
			" WHEN A.DATA_TYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'" +
			" ELSE A.DATA_TYPE" +
			" END CASE," +
			" A.LENGTH, IFNULL(A.NUMERIC_PRECISION, A.CHARACTER_MAXIMUM_LENGTH)," +
			" A.NUMERIC_SCALE, A.NUMERIC_PRECISION_RADIX, A.IS_NULLABLE, A.LONG_COMMENT, A.COLUMN_DEFAULT, 0," +
			" 0, 0, A.ORDINAL_POSITION, 'YES',nullif(1,1),nullif(1,1),nullif(1,1)" +
			" ,nullif(1,1), CCSID FROM " + schemaName + ".SYSCOLUMNS A, " + schemaName + ".SYSTABLES B" +
			" WHERE NULLS = 'Y' AND B.BASE_TABLE_NAME=A.TABLE_NAME AND A.TABLE_SCHEMA=B.BASE_TABLE_SCHEMA";

			String aliasP2 = "SELECT '" + catalog + "', B.TABLE_SCHEMA, B.TABLE_NAME, A.COLUMN_NAME, 0," +
			" CASE" +
			" WHEN A.DATA_TYPE = 'FLOAT' AND A.LENGTH = 8 THEN 'DOUBLE'" +
			" WHEN A.DATA_TYPE = 'FLOAT' AND A.LENGTH = 4 THEN 'REAL'" +
			" ELSE A.DATA_TYPE" +
			" END CASE," +
			" A.LENGTH, IFNULL(A.NUMERIC_PRECISION, A.CHARACTER_MAXIMUM_LENGTH)," +
			" A.NUMERIC_SCALE, A.NUMERIC_PRECISION_RADIX, A.IS_NULLABLE, A.LONG_COMMENT, A.COLUMN_DEFAULT, 0," +
			" 0, 0, A.ORDINAL_POSITION, 'NO',nullif(1,1),nullif(1,1),nullif(1,1)" +
			" ,nullif(1,1), CCSID FROM " + schemaName + ".SYSCOLUMNS A, " + schemaName + ".SYSTABLES B" +
			" WHERE NULLS = 'N' AND B.BASE_TABLE_NAME=A.TABLE_NAME AND A.TABLE_SCHEMA=B.BASE_TABLE_SCHEMA";

			//add parameter values to the where clause
			String aliasWhereClause = buildWhereClause(args, aliasFilters, filterValues, filterIndices);

			args.release();

			//complete query
			query = selectP1 + whereClause + union + aliasP1 + aliasWhereClause + unionAll
			+ selectP2 + whereClause + union + aliasP2 + aliasWhereClause + orderBy;
		}
		else {
			args.release();

			//complete query
			query = selectP1 + whereClause + unionAll + selectP2 + whereClause + orderBy;
		}

		return query;
	}

	/**
	 * Builds the query for the matching procedures.
	 *
	 * @param args arguments are CATALOG, SCHEMA, PROCEDURE
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getProcedures(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectNoResults;
		String selectWithResults;
		String orderBy;

		String[] procedureFilters = {" AND ROUTINE_SCHEMA ", " AND ROUTINE_NAME "};
		String[] filterValues = getParameterValues(args, 2, 3);
		int[] filterIndices = {2, 3};

		selectNoResults = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, 0, 0, 0, LONG_COMMENT, "
		+ 1 + ", SPECIFIC_NAME " + " FROM " + schemaName + ".SYSPROCS WHERE RESULT_SETS = 0 ";
		selectWithResults = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, 0, 0, 0, LONG_COMMENT, "
		+ 2 + ", SPECIFIC_NAME " + " FROM " + schemaName + ".SYSPROCS WHERE RESULT_SETS > 0 ";

		//add parameter values to the where clause
		whereClause = buildWhereClause(args, procedureFilters, filterValues, filterIndices);

		orderBy = " ORDER BY 2, 3, 9 FOR FETCH ONLY";

		args.release();

		//complete query
		return selectNoResults + whereClause + unionAll +
		selectWithResults + whereClause + orderBy;
	}

	/**
	 * Builds the query for the parameters of the matching procedures.
	 *
	 * @param args arguments are CATALOG, SCHEMA, PROCEDURE, COLUMN
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getProcedureColumns(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		// catalog
		String str = (String) args.getArgument(1);
	
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}

		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy = null;

		// Builds ORDER BY from the requested result columns before opts.reset() runs, since that call
		// comes later. Non-positive indexes are skipped, so a skipped first index followed by a
		// kept one still gets a comma, e.g. indexes 0 and 3 give " ORDER BY ,3".
		if ( initialized == true && opts.getSortColumnCount() > 0) { // order by the requested result columns
			orderBy = " ORDER BY ";

			for ( int i = 0; i < opts.getSortColumnCount(); i++) {
				int index = opts.getSortColumn( i);
				if ( index > 0) {
					
					String number = String.valueOf(index);
					if ( i > 0)
						orderBy += ",";
					orderBy += number;
				}
			}
			orderBy += " FOR FETCH ONLY";
		}

		opts.reset();
		String[] filterValues = getParameterValues(args, 2, 4);
		int[] filterIndices = {2, 3, 4};
		// Each filter starts with AND to extend the WHERE 1 = 1 of the SYSPARMS select.
		whereClause = buildWhereClause(args, new String[] {" AND SPECIFIC_SCHEMA ", " AND SPECIFIC_NAME ",
			" AND PARAMETER_NAME "}, filterValues, filterIndices);

		selectList = "SELECT '" + catalogName + "', SPECIFIC_SCHEMA, SPECIFIC_NAME, PARAMETER_NAME, " +
		" PARAMETER_MODE , 0, DATA_TYPE, IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, IS_NULLABLE, NULLIF('','')" +
		", '', 0, 0, CHARACTER_OCTET_LENGTH, ORDINAL_POSITION, 'NO', SPECIFIC_NAME " + " FROM ";
		selectList += schemaName + ".SYSPARMS WHERE 1 = 1";

		if ( orderBy == null)
			orderBy = " ORDER BY 2, 3, 6, 20 FOR FETCH ONLY";

		args.release();

		if ( whereClause != null && !whereClause.equals( "")) {
		}

		//complete query
		return selectList + whereClause +  orderBy;
	}


	/**
	 * Builds the query for the matching user defined functions.
	 *
	 * @param args arguments are CATALOG, SCHEMA, FUNCTION
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getFunctions(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy;

		String[] functionFilters = {" AND ROUTINE_SCHEMA ", " AND ROUTINE_NAME "};
		String[] filterValues = getParameterValues(args, 2, 3);
		int[] filterIndices = {2, 3};

		selectList = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, REMARKS, FUNCTION_TYPE, SPECIFIC_NAME " + " FROM ";
		selectList += schemaName + ".SYSFUNCS WHERE IS_USER_DEFINED_CAST = 'NO' ";

		//add parameter values to the where clause
		whereClause = buildWhereClause(args, functionFilters, filterValues, filterIndices);

		orderBy = " ORDER BY 1, 2, 3, 6 FOR FETCH ONLY";

		args.release();

		//complete query
		return selectList + whereClause + orderBy;
	}

	/**
	 * Builds the query for the parameters and return types of the matching functions.
	 *
	 * @param args arguments are CATALOG, SCHEMA, FUNCTION, COLUMN
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getFunctionColumns(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}

		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy = null;

		if ( initialized == true && opts.getSortColumnCount() > 0) { // order by the requested result columns
			orderBy = " ORDER BY ";

			for ( int i = 0; i < opts.getSortColumnCount(); i++) {
				int index = opts.getSortColumn( i);
				if ( index > 0) {
					String number = String.valueOf(index);
					if ( i > 0)
						orderBy += ",";
					orderBy += number;
				}
			}
			orderBy += " FOR FETCH ONLY";
		}

		opts.reset();
		String[] parameterFilters = {" AND R.SPECIFIC_SCHEMA ", " AND R.SPECIFIC_NAME ",
			" AND IFNULL(P.PARAMETER_NAME, 'RETURN_TYPE') "};
		String[] filterValues = getParameterValues(args, 2, 4);
		int[] filterIndices = {2, 3, 4};
		whereClause = buildWhereClause(args, parameterFilters, filterValues, filterIndices);

		selectList = "SELECT '" + catalogName + "', P.SPECIFIC_SCHEMA, P.SPECIFIC_NAME, " +
			"IFNULL(P.PARAMETER_NAME, 'RETURN_TYPE'), " +
			" ROW_TYPE , 0, DATA_TYPE, IFNULL(NUMERIC_PRECISION, " +
			"CHARACTER_MAXIMUM_LENGTH)," +
			" IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
			" NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, IS_NULLABLE, NULLIF('','')" +
			", CHARACTER_OCTET_LENGTH, ORDINAL_POSITION, 'NO', P.SPECIFIC_NAME," +
			" R.FUNCTION_TYPE, R.IN_PARMS " + " FROM ";
		selectList += schemaName + ".SYSROUTINES R, " + schemaName + ".SYSPARMS P "
			+ " WHERE R.SPECIFIC_SCHEMA = P.SPECIFIC_SCHEMA AND R.SPECIFIC_NAME = P.SPECIFIC_NAME"
			+ " AND R.IS_USER_DEFINED_CAST = 'NO'"
		;

		if ( orderBy == null)
			orderBy = " ORDER BY 2, 3, 5, 15 FOR FETCH ONLY";

		args.release();
		//complete query
		return selectList + whereClause + orderBy;
	}

	/**
	 * Builds the query or procedure call that lists the schemas.
	 *
	 * @param args arguments, may be null
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getSchemas(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String str = null;
		if (args != null) 
		{
			str = (String) args.getArgument(2);
		}


		String setValue;
		if (str != null)
		{
			if ( matchesCatalog(str) == false) {
				// Reached only when str is not null, which requires args to be non-null, so
				// args.release() cannot be called on null here.
				args.release();
				return null;
			}
			// for correctness must be a literal (this is not at parsing stage yet)
			setValue = "'" + catalogName + "'";
		}
		else
		{
			setValue = "nullif(1,1)";
		}


		String qry;
	    if ( connection.serverInfo.version >= 6 || (connection.serverInfo.version == 5 && connection.serverInfo.release == 4) ) {
    		connection.settings.schemasByProcedure = true;
	        qry = "{CALL SYSIBM.SQLTABLES (NULL,'%',NULL,NULL,'GETSCHEMAS=1,DATATYPE=JDBC;DYNAMIC=0')}";
	    }
		else
		{
			// Both branches carry the catalog literal or null, so the UNION lists a schema that
			// is both a CREATOR and a TABLE_SCHEMA once.
			qry = "SELECT DISTINCT CREATOR," + setValue + " FROM ";

			qry += schemaName + ".SYSTABLES ";
	        qry +=	"UNION SELECT DISTINCT TABLE_SCHEMA," + setValue + " FROM "
		    + schemaName + ".SYSTABLES " + "ORDER BY 1 FOR FETCH ONLY";
		}

		if (args != null)
			args.release();
		return qry;
	}

	/**
	 * Builds the query that lists the catalog.
	 *
	 * @param args arguments
	 * @param opts result options
	 * @return the query
	 */
	public String getCatalogs(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String catalogsQuery;

		catalogsQuery = "SELECT DISTINCT '" + catalogName + "'";

		catalogsQuery += " FROM ";

		catalogsQuery += schemaName + ".SYSTABLES";

		catalogsQuery += " ORDER BY 1 FOR FETCH ONLY";

		return catalogsQuery;
	}

	/**
	 * Nothing is queried here; the arguments are only released.
	 * @param args The argument source arguments.
	 * @param opts The resulting options.
	 * @return null
	 */
	public String getPseudoColumns(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		args.release();

		// Return with no results.
		return null;
	}



	/**
	 * Builds the query for the tables the current user may select from.
	 *
	 * @param args arguments are CATALOG, SCHEMA, TABLE, TYPES
	 * @param opts result options
	 * @return the query, or null if the catalog does not match or no types are requested
	 */
	public String getSelectableTables(DB2ArgumentSource args, DB2QueryOptions opts)
	{

		if ( hasFilter == true )
			return getTables( args, opts);

		opts.reset();

		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}

		String[] querys = null;
		String whereClause;

		String[] tableFilters = {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "};
		querys = (String[])args.getArgument(4);
		if (querys == null)
			querys = getTableTypes();
		else if (querys.length == 0) {
			args.release();
			return null;
		}

		//add parameter values to the where clause
		String[] filterValues = getParameterValues(args, 2, 3);
		int[] filterIndices = {2, 3};
		whereClause = buildWhereClause(args, tableFilters, filterValues, filterIndices);

		StringBuilder sb = new StringBuilder(2 * 1024);

		sb.append( "SELECT '" + catalogName + "', A.TABLE_SCHEMA, A.TABLE_NAME, ");
		appendTypeCase( sb).append( ", "); //case
		sb.append( "A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) ");
		sb.append( "FROM "   ).append( schemaName).append( ".SYSTABLES A, ").append( owner).append( ".SQLTABLEPRIVILEGES B ");
		sb.append( "WHERE B.TABLE_NAME = A.TABLE_NAME AND B.GRANTEE = '").append( authId).append( "' AND B.PRIVILEGE = 'SELECT'");
		appendTypeFilter( sb, querys);
		sb.append( whereClause);
		sb.append( " ORDER BY 4, 2, 3 FOR FETCH ONLY");

		args.release();

		//complete query
		return sb.toString();
	}


	/**
	 * Builds the query for the matching tables, one select per requested table type.
	 *
	 * @param args arguments are CATALOG, SCHEMA, TABLE, TYPES
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getTables(DB2ArgumentSource args, DB2QueryOptions opts)
	{
		opts.reset();

		String[] tableFilters = {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "};
		String str = (String) args.getArgument(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.release();
			return null;
		}

		str = catalogName;

		String whereClause;
		String tablesSelect = "SELECT '" + str + "', A.TABLE_SCHEMA, A.TABLE_NAME,";

		String tablesTableTable = " 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A, " + owner + ".SQLTABLEPRIVILEGES B WHERE (A.TYPE = 'T' OR A.TYPE = 'P')"
		+ " AND B.TABLE_NAME = A.TABLE_NAME AND B.GRANTEE = '"
		+ authId + "' AND B.PRIVILEGE = 'SELECT' "
		+ " AND A.TABLE_SCHEMA <> 'QSYS2' AND A.TABLE_SCHEMA <> '" + schemaName + "' AND A.TABLE_SCHEMA <> '" + owner + "'";

		String tablesViewTable = " 'VIEW', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A, " + owner + ".SQLTABLEPRIVILEGES B WHERE (A.TYPE = 'V' OR A.TYPE = 'L') "
		+ " AND B.TABLE_NAME = A.TABLE_NAME AND B.GRANTEE = '"
		+ authId + "' AND B.PRIVILEGE = 'SELECT' ";

		String tablesAliasTable = " 'ALIAS', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A, " + owner + ".SQLTABLEPRIVILEGES B WHERE A.TYPE = 'A'"
		+ " AND B.TABLE_NAME = A.TABLE_NAME AND B.GRANTEE = '"
		+ authId + "' AND B.PRIVILEGE = 'SELECT' ";

		String tablesHierarchyTable = " 'HIERARCHY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A WHERE A.TYPE = 'H'";

		String tablesNicknameTable = " 'NICKNAME', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A WHERE A.TYPE = 'N'";

		String tablesSummaryTable = " 'SUMMARY', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A WHERE A.TYPE = 'S'";

		String tablesSystemTable = " 'SYSTEM TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM "
		+ schemaName + ".SYSTABLES A WHERE A.TABLE_SCHEMA = '" + schemaName + "'";


		String tablesOrderBy = " ORDER BY 4, 2, 3 FOR FETCH ONLY";

		//add parameter values to the where clause
		String[] filterValues = getParameterValues(args, 2, 3);
		int[] filterIndices = {2, 3};
		whereClause = buildWhereClause(args, tableFilters, filterValues, filterIndices);

		// The types array must be read before args.release() on the next line, since the arguments are
		// released there.
		String querys[] = (String[])args.getArgument(4);
		args.release();

		StringBuilder sb = new StringBuilder(2 * 1024);

		// A null types argument means all default types; unlike getSelectableTables, an empty array
		// is not rejected here and yields an empty query string.
		if (querys == null) {
            //default
			querys = getTableTypes();
		}


		boolean bHadSynonyms = false; // aliases and synonyms are selected only once

		for (int i = 0; i < querys.length; i++) {
			// select the appropriate query string
			String queryString = null;

			if (querys[i].equals("TABLE")) {
				queryString = (tablesSelect + tablesTableTable);
			} else if (querys[i].equals("VIEW")) {
				queryString = (tablesSelect + tablesViewTable);
			} else if (querys[i].equals("ALIAS")) {
				if (!bHadSynonyms) {
					queryString = (tablesSelect + tablesAliasTable);
					bHadSynonyms = true;
				}
			} else if (querys[i].equals("SYNONYMS")) {
				if (!bHadSynonyms) {
					queryString = (tablesSelect + tablesAliasTable);
					bHadSynonyms = true;
				}
			} else if (querys[i].equals("SYNONYM")) {
				if (!bHadSynonyms) {
					queryString = (tablesSelect + tablesAliasTable);
					bHadSynonyms = true;
				}
			} else if (querys[i].equals("NICKNAME")) {
				queryString = (tablesSelect + tablesNicknameTable);
			} else if (querys[i].equals("SUMMARY TABLE")) {
				queryString = (tablesSelect + tablesSummaryTable);
			} else if (querys[i].equals("HIERARCHY TABLE")) {
				queryString = (tablesSelect + tablesHierarchyTable);
			} else if (querys[i].equals("SYSTEM TABLE")) {
				queryString = (tablesSelect + tablesSystemTable);
			}
	
			if ( queryString != null) {
				queryString += whereClause;
	
				// append with union
				if ( sb. length() > 0)
					sb.append( union);
	
				sb.append(queryString);
			}
		}

		String qry2 = sb.toString();

		if( qry2 != null && qry2.trim().length() > 0 )
		{
			qry2 += tablesOrderBy;
		}

		//complete query
		return qry2;
	}

    /**
     * Return the query that describes the access rights for a table.
     */
    public String getTablePrivileges(DB2ArgumentSource ddd,
            DB2QueryOptions ddb) 
    {
        String colsql = "TABLE_CAT ";
        String schemasql = "TABLE_SCHEM ";
        String tablesql = "TABLE_NAME ";

        String [] whereCond = { " AND " + colsql ,
                " AND " + schemasql ,
                " AND " + tablesql      
        };
        String[] whereArgs = getParameterValues(ddd,1,3);
        int[] whereReplace = {1,2,3};
        // This must run before ddd.release(), because buildWhereClause reads the search-pattern flag
        // of each argument from ddd.
        String whereClause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
                
        ddd.release();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE, IS_GRANTABLE FROM ");
        sql.append(schemaName); 
        sql.append(".SQLTABLEPRIVILEGES ");
        sql.append("WHERE GRANTEE <> 'PUBLIC' ");
        sql.append(whereClause);
        sql.append("ORDER BY 1,2,3,6 FOR FETCH ONLY");

        return sql.toString();
    }

    /**
     * Return the query that describes the best row identifier for a table's columns.
     */
    public String getBestRowIdentifier(DB2ArgumentSource ddd, DB2QueryOptions ddb) 
{
        ddb.reset();

        // Each condition starts with AND, as each sub-select ends its fixed text with a condition.
        String[] ICwhereCond = { " AND TABLE_SCHEMA " , " AND TABLE_NAME " };

        String[] wAna = {" AND CT.TABLE_SCHEMA " , " AND CT.TABLE_NAME " };

        String[] whereArgs = getParameterValues(ddd, 10, 11);
        int[] whereReplace = {10, 11};

        int scope = ((Integer)ddd.getArgument(1)).intValue();
        boolean nullable = ((Boolean)ddd.getArgument(12)).booleanValue();

        String sql = "";
        String subSql1 = "";

        String subSql2 = "SELECT 0, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM  " 
                + schemaName
                + ".SYSCOLUMNS WHERE 1 = 1";

        String subSql3 = "SELECT 1, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM  " 
                + schemaName 
                + ".SYSCOLUMNS WHERE IS_NULLABLE = 'N'";

        String subSql4 = "SELECT 1, CT.COLUMN_NAME, 0, CT.DATA_TYPE, CT.LENGTH, 0, CT.NUMERIC_SCALE, 1 FROM "
                            + schemaName 
                            + ".SYSCOLUMNS CT, "
                            + schemaName 
                            + ".SYSKEYS KT, "
                            + schemaName 
                            + ".SYSINDEXES IT WHERE KT.INDEX_OWNER = IT.INDEX_OWNER AND KT.INDEX_NAME = IT.INDEX_NAME AND KT.COLUMN_NAME = CT.COLUMN_NAME"
                            + " AND IT.TABLE_SCHEMA = CT.TABLE_SCHEMA AND IT.TABLE_NAME = CT.TABLE_NAME";

        String subSql5 = "SELECT 2, CT.COLUMN_NAME, 0, CT.DATA_TYPE, CT.LENGTH, 0, CT.NUMERIC_SCALE, 1 FROM " 
                        + schemaName 
                        + ".SYSINDEXES IT, "
                        + schemaName 
                        + ".SYSCOLUMNS CT WHERE IT.TABLE_SCHEMA = CT.TABLE_SCHEMA AND IT.TABLE_NAME = CT.TABLE_NAME";

         String clause1 = buildWhereClause(ddd, ICwhereCond, whereArgs, whereReplace);
         String clause2 = buildWhereClause(ddd, wAna, whereArgs, whereReplace);
         String subSql6 = " ORDER BY 1 FOR FETCH ONLY";

         ddd.release();

        if (nullable && scope == 0) {
            subSql1 = subSql2;
        } else {
            subSql1 = subSql3;
        }

        subSql1 += clause1;

        sql += subSql1;

        if (scope == 1) {
            sql += unionAll + subSql4 + clause2;
        }

        if (scope == 2) {
            sql += unionAll + subSql5 + clause2;
        }

        sql += subSql6;

        return sql;
    }

    /**
     * Return the query that describes the version columns for a table.
     */
    public String getVersionColumns(DB2ArgumentSource ddd, DB2QueryOptions ddb) {
        ddb.reset();

        String[] whereCond = {" AND TABLE_SCHEMA " , " AND TABLE_NAME " };
        String tablecatalog = (String) ddd.getArgument(1);
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.release();
			return null;
		}
		else
			tablecatalog = catalogName;
			
        String[] whereArgs = getParameterValues(ddd, 10, 11);
        int[] whereReplace = {10, 11};
        StringBuilder sql = new StringBuilder();

        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        ddd.release();

        sql.append("SELECT 0, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM ");
        sql.append(schemaName);

        sql.append(".SYSCOLUMNS WHERE IS_NULLABLE = 'N' AND COLUMN_DEFAULT IN ('S', 'U')"); 

        sql.append(clause);

        return sql.toString();
    }

    /**
     * Return the query for the set of primary keys of a table.
     */
    public String getPrimaryKeys(DB2ArgumentSource ddd, DB2QueryOptions ddb)
    {
        ddb.reset();

        String tablecatalog = (String) ddd.getArgument(1);
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.release();
			return null;
		}
		else
			tablecatalog = catalogName;
			
        String[] whereCond = {" AND T1.TABLE_SCHEMA " ,
                " AND T1.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 2,3);
        int[] whereReplace = {2,3};
        
		StringBuilder sql = new StringBuilder();

        sql.append("SELECT DISTINCT '");
        sql.append(tablecatalog);
        sql.append("', T1.TABLE_SCHEMA, T1.TABLE_NAME, T1.COLUMN_NAME, T1.ORDINAL_POSITION, ");
        sql.append(" T1.CONSTRAINT_NAME FROM ");
        sql.append(schemaName);
        sql.append(".SYSKEYCST T1, ");
        sql.append(schemaName); 
        sql.append(".SYSCST T2 WHERE ");
        sql.append(" T1.CONSTRAINT_NAME = T2.CONSTRAINT_NAME AND T1.CONSTRAINT_SCHEMA = T2.CONSTRAINT_SCHEMA ");
        sql.append(" AND T2.CONSTRAINT_TYPE = 'PRIMARY KEY' ");
        
        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        String temp = " ORDER BY 2,3,5 FOR FETCH ONLY";

        sql.append(clause);
        sql.append(temp);

		ddd.release();
        return sql.toString();
    }

    /**
     * Returns the query for all of the foreign key columns that
       * reference the specified table's primary key columns.
       */
    public String getExportedKeys(DB2ArgumentSource ddd, DB2QueryOptions ddb) {
        ddb.reset();
        
        String tablecatalog = (String) ddd.getArgument(1);
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.release();
			return null;
		}
		else
			tablecatalog = catalogName;

        String[] whereCond = {" AND PK.TABLE_SCHEMA " ,
                " AND PK.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 2, 3);

        int[] whereReplace = {2, 3};
        
		StringBuilder sql = new StringBuilder();

        int updateRule = 3;
        int deferrability = 7;

        sql.append("SELECT DISTINCT '");			
        sql.append(tablecatalog);
        sql.append("', PK.TABLE_SCHEMA, PK.TABLE_NAME, PK.COLUMN_NAME, '");
        sql.append(tablecatalog);
        sql.append("', FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.COLUMN_NAME, ");
        sql.append(" PK.ORDINAL_POSITION,");
        sql.append(updateRule);
        sql.append(" , R.DELETE_RULE, ");
        sql.append(" FK.CONSTRAINT_NAME, PK.CONSTRAINT_NAME, ");
        sql.append(deferrability);
        sql.append(" FROM ");
        sql.append(schemaName);
        sql.append(".SYSCST C, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST PK, ");
        sql.append(schemaName); 
        sql.append(".SYSREFCST R, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST FK WHERE ");
        sql.append(" C.CONSTRAINT_NAME = PK.CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = PK.CONSTRAINT_SCHEMA AND ");
        sql.append(" C.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND");
        sql.append(" R.CONSTRAINT_NAME = FK.CONSTRAINT_NAME AND R.CONSTRAINT_SCHEMA = FK.CONSTRAINT_SCHEMA AND ");
        sql.append(" PK.ORDINAL_POSITION = FK.ORDINAL_POSITION ");
        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        String temp = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
        sql.append(clause);
        sql.append(temp);
        ddd.release();
        return sql.toString();
    }

    /**
     * Returns the query for the primary key columns that are referenced
       * by the specified table's foreign key columns (i.e. the keys that
       * the specified table imports).
       */
    public String getImportedKeys(DB2ArgumentSource ddd, DB2QueryOptions ddb) {
        ddb.reset();

        String tablecatalog = (String) ddd.getArgument(5);
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.release();
			return null;
		}
		else
			tablecatalog = catalogName;

        String[] whereCond = {" AND FK.TABLE_SCHEMA " ,
                " AND FK.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 6, 7);
        int[] whereReplace = {6, 7};
        
		StringBuilder sql = new StringBuilder();

        int updateRule = 3;
        int deferrability = 7;

        sql.append("SELECT DISTINCT '");			
        sql.append(tablecatalog);
        sql.append("', PK.TABLE_SCHEMA, PK.TABLE_NAME, PK.COLUMN_NAME, '");
        sql.append(tablecatalog);
        sql.append("', FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.COLUMN_NAME, ");
        sql.append(" FK.ORDINAL_POSITION,");
        sql.append(updateRule);
        sql.append(" , R.DELETE_RULE, ");
        sql.append(" FK.CONSTRAINT_NAME, PK.CONSTRAINT_NAME, ");
        sql.append(deferrability);
        sql.append(" FROM ");
        sql.append(schemaName);
        sql.append(".SYSCST C, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST PK, ");
        sql.append(schemaName); 
        sql.append(".SYSREFCST R, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST FK WHERE ");
        sql.append(" C.CONSTRAINT_NAME = PK.CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = PK.CONSTRAINT_SCHEMA AND ");
        sql.append(" C.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND");
        sql.append(" R.CONSTRAINT_NAME = FK.CONSTRAINT_NAME AND R.CONSTRAINT_SCHEMA = FK.CONSTRAINT_SCHEMA AND ");
        sql.append(" PK.ORDINAL_POSITION = FK.ORDINAL_POSITION ");
        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        String temp = " ORDER BY 2, 3, 9 FOR FETCH ONLY";
        sql.append(clause);
        sql.append(temp);
        ddd.release();
        return sql.toString();
    }

    /**
     * Describes how foreign key columns reference a specified table's primary
       * key columns.
       */
    public String getCrossReference(DB2ArgumentSource ddd, DB2QueryOptions ddb) {
        ddb.reset();

        String primaryTable = (String) ddd.getArgument(1);
        
        String foreignTable = (String)ddd.getArgument(5);
        
        
        if ( (primaryTable !=null && !matchesCatalog(primaryTable))
        		|| !matchesCatalog(foreignTable)  ){
			ddd.release();
			return null;
		}
		else{
			primaryTable = catalogName;
			foreignTable = catalogName;
		}

        String[] whereCond = { "", " AND PK.TABLE_SCHEMA " ,
                " AND PK.TABLE_NAME ", "", " AND FK.TABLE_SCHEMA ", " AND FK.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 0, 0);
        int[] whereReplace = {-1, 2, 3, -1, 6, 7};
        
		StringBuilder sql = new StringBuilder();

        int updateRule = 3;
        int deferrability = 7;


        sql.append("SELECT DISTINCT '");			
        sql.append(primaryTable);
        sql.append("', PK.TABLE_SCHEMA, PK.TABLE_NAME, PK.COLUMN_NAME, '");
        sql.append(foreignTable);
        sql.append("', FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.COLUMN_NAME, ");
        sql.append(" FK.ORDINAL_POSITION,");
        sql.append(updateRule);
        sql.append(" , R.DELETE_RULE, ");
        sql.append(" FK.CONSTRAINT_NAME, PK.CONSTRAINT_NAME, ");
        sql.append(deferrability);
        sql.append(" FROM ");
        sql.append(schemaName);
        sql.append(".SYSCST C, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST PK, ");
        sql.append(schemaName); 
        sql.append(".SYSREFCST R, ");
        sql.append(schemaName); 
        sql.append(".SYSKEYCST FK WHERE ");
        sql.append(" C.CONSTRAINT_NAME = PK.CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = PK.CONSTRAINT_SCHEMA AND ");
        sql.append(" C.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND C.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND");
        sql.append(" R.CONSTRAINT_NAME = FK.CONSTRAINT_NAME AND R.CONSTRAINT_SCHEMA = FK.CONSTRAINT_SCHEMA AND ");
        sql.append(" PK.ORDINAL_POSITION = FK.ORDINAL_POSITION ");
        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        String temp = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
        sql.append(clause);
        sql.append(temp);
        ddd.release();
        return sql.toString();
    }

    /**
     * Return the query that describes the set of indexes associated
       * with the table.
       */
    public String getIndexInfo(DB2ArgumentSource ddd, DB2QueryOptions ddb) {
        ddb.reset();

        String temp = "";
        String tableCatalog = (String)ddd.getArgument(1);
        int indexType = 3;
        if (tableCatalog !=null && !matchesCatalog(tableCatalog)) {
			ddd.release();
			return null;
		}
		else
			tableCatalog = catalogName;
        
        String[] whereCond = {" AND TABLE_SCHEMA ",
                " AND TBNAME " };

        // The table statistics row filters on TABLE_NAME instead of TBNAME
        String[] whereCond1 = {" AND TABLE_SCHEMA ",
                " AND TABLE_NAME " };

        String[] whereArgs = getParameterValues(ddd, 2, 3);
        int[] whereReplace = {2, 3};
        
        // The two index selects differ in the UNIQUERULE IN('U','P') filter, which is applied
        // when argument 4 is true.
        boolean index = ((Boolean)ddd.getArgument(4)).booleanValue();
        
		StringBuilder cbuf = new StringBuilder();

        String clause = null;
        String uniqueIndexClause = null;
 
        if (index == false) {
			cbuf.append("SELECT '");
			cbuf.append(tableCatalog);
			cbuf.append("', TABLE_SCHEMA, TBNAME, CASE WHEN UNIQUERULE IN('U', 'P') THEN 0 ELSE 1 END,");
			cbuf.append(" ' ', NAME, ");
			cbuf.append(indexType);
			cbuf.append(",");
			cbuf.append(" COLSEQ, COLNAME, ORDERING, COLCOUNT, 0, ' '");
			cbuf.append(" FROM ");
			cbuf.append(schemaName);
			cbuf.append(".SYSINDEXES, ");
			cbuf.append(schemaName); 
			cbuf.append(".SYSKEYS WHERE CREATOR = IXCREATOR");
			cbuf.append(" AND NAME = IXNAME ");
			uniqueIndexClause = cbuf.toString();
		}
		else if (index == true) {
			// Index rows of unique indexes carry 0 in column 4 (NON_UNIQUE), as the statistics row
			// does; ORDER BY 4, 7 lists the statistics row (type 0) first.
			cbuf = new StringBuilder();
			cbuf.append("SELECT '");			
			cbuf.append(tableCatalog);
			cbuf.append("', TABLE_SCHEMA, TBNAME, 0,");
			cbuf.append(" ' ', NAME, ");
			cbuf.append(indexType);
			cbuf.append(",");
			cbuf.append(" COLSEQ, COLNAME, ORDERING, COLCOUNT, 0, ' '");
			cbuf.append(" FROM ");
			cbuf.append(schemaName);
			cbuf.append(".SYSINDEXES, ");
			cbuf.append(schemaName); 
			cbuf.append(".SYSKEYS WHERE CREATOR = IXCREATOR");
			cbuf.append(" AND NAME = IXNAME AND UNIQUERULE IN('U', 'P') ");
			uniqueIndexClause = cbuf.toString();
		}
		clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);

		cbuf = new StringBuilder();
        cbuf.append("SELECT '");
        cbuf.append(tableCatalog);
        cbuf.append("', TABLE_SCHEMA, NAME, 0,");
        cbuf.append(" NULLIF('',''), NULLIF('',''), ");
        cbuf.append(DatabaseMetaData.tableIndexStatistic);
        cbuf.append(",");
        cbuf.append(" 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')");
        cbuf.append(" FROM ");
        cbuf.append(schemaName); 
        cbuf.append(".SYSTABLES WHERE NAME <> ' ' ");

        // The same whereArgs array is reused here; buildWhereClause leaves it as given.
        String clause1 = buildWhereClause(ddd, whereCond1, whereArgs, whereReplace);

        temp = " ORDER BY 4, 7 , 6, 8 FOR FETCH ONLY";
        ddd.release();
        StringBuilder sql = new StringBuilder();
        if (index == true) {
            sql.append(uniqueIndexClause);
            sql.append(clause);
            sql.append(unionAll);
            sql.append(cbuf.toString());
            sql.append(clause1);
        } else if (index == false) {
            sql.append(uniqueIndexClause);
            sql.append(clause);
            sql.append(unionAll);
            sql.append(cbuf.toString());
            sql.append(clause1);
        }
        sql.append(temp);
        return sql.toString();
    }

    /**
     * Fetches and returns the parameter values for static queries
     * @return an array of type Strings
     */
    public static String[] getParameterValues(DB2ArgumentSource ddd, int start, int stop) {
        int len = ddd.getArgumentCount();
        // Defaults
        boolean notdd = true;
        String[] values = null;
        if (stop > 0) {
            // Specified range
            values = new String[stop - start + 1];
            len = stop + 1;
        } else if (len > 0) {
            // All arguments
            values = new String[len];
            start = 0;
            notdd = false;
        }

        for (int i = start, j = 0; i < len; i++) {
            Object o;
            if (notdd) {
                o = ddd.getArgument(i);
            } else {
                o = ddd.getPositionalArgument(i);
            }

            if (o instanceof String) {
                values[j] = (String) o;
            } else if (o instanceof Integer) {
                values[j] = Integer.toString
                    (((Integer) o).intValue());
            } else if (o instanceof Boolean) {
                values[j] = ((Boolean) o).toString();
            }

            // check for pattern search
            if (ddd.isSearchPattern(i)) {
                if (values[j] != null) {
                    // check for isSearchPattern
                    String nsp = values[j].trim();
                    int nspl = nsp.length();
                    if (nspl > 0) {
                        int ind = -1;
                        int idx = values[j].indexOf("\\");
                        if (idx < 0) {
                            // A '_' anywhere but the first or last position is not taken as a pattern
                            idx = nsp.lastIndexOf("_");
                            if (idx > 0 && idx < nspl - 1) {
                                idx = -1;
                            }
                        } else if (idx + 1 < values[j].length()) {
                            if (values[j].charAt(idx + 1) != '_'
                                && values[j].charAt(idx + 1) != '%'
                                && values[j].charAt(idx + 1) != '\\') {
                                /*
                                * Call it an escape char only if used correctly;
                                * Otherwise remove it from the string
                                */
                                values[j] = new StringBuilder(values[j]).
                                    deleteCharAt(idx).toString();
                                idx = -1;
                            }
                        }
                        if (idx < 0) {
                            idx = values[j].indexOf("%");
                        }
                        if (idx >= 0) {
                            ddd.setSearchPattern(i, true);
                        } else {
                            ddd.setSearchPattern(i, false);
                        }
                    } else {
                        ddd.setSearchPattern(i, false);
                    }
                }
            }
            j++;
        }
        return values;
    }

    /**
     * This method builds the where clause for the Static metadata queries
       * It takes three arrays as arguments :
       *
       * 1) whereCond : Contains the core "where condition" which should get applied.
       * Array will contain something like :  " AND <COLNAME> "
       *
       * 2) whereArgs : Contains the "user parameter" for the where condition.
       * These values are substituted for the "?" placeholder.
       *
       * 3) whereReplace : Contains the argument position for each condition.
       * Positions that are not positive are skipped. Depending on whether the
       * argument at that position is a search pattern, the condition uses
       * "LIKE" or "=".
       *
       * @param ddd The parameter info
       * @param whereCond The "condition portion"  of where clause instruction
       * @param whereArgs The parameter values
       * @param whereReplace The position info of where clause
       *
       *@return The method returns the "static where clause" which gets concatenated
       *to existing sql query.
       */
    public static String buildWhereClause(
            DB2ArgumentSource ddd,
            String[] whereCond,
            String[] whereArgs,
            int[] whereReplace) {
                StringBuilder cbuf = new StringBuilder(256);

                int cColIndex = 0;
                int cColLen = whereReplace.length;

                for (int i = 0; i < cColLen; i++) {
                    cColIndex = whereReplace[i];

                    if (cColIndex <= 0) {
                    /*
                    * If variable is -ve ; there is no placeholder
                    * for it in "whereArgs"
                    */
                        continue;
                    }

                    boolean isSearchPattern = ddd.isSearchPattern(cColIndex);

                    // skip the condition if the value is null
                    if (whereArgs[i] != null) {
                        // The caller's array keeps the value as given, so it can build another
                        // clause.
                        String whereOper = null;
                        String param = "?";
                        String[] values = new String[2];
                        values[0] = param;
                        values[1] = SqlTextUtil.escapeLiteral(whereArgs[i]);

                        if (isSearchPattern) {
                            whereOper = whereCond[i] + " LIKE ? ESCAPE '\\'";
                        } else {
                            whereOper = whereCond[i] + " = ? ";
                        }

                        SqlTextUtil.replaceTokens(whereOper, values, cbuf, true);
                    }
                }
                return cbuf.toString();
            }

    final boolean matchesCatalog(String schemaName_)
		{
			boolean equalNames = false;
			
			if((schemaName_ == null) || (catalogName == null))
				equalNames = true;
			else if( schemaName_.equalsIgnoreCase(catalogName) || schemaName_.equals("") )
				equalNames = true;
			
			return equalNames;			
		}	

    /**
     * Builds the query for the tables of the requested types, optionally
     * limited to the tables the user may select from.
     */
    public String buildTableTypesQuery(DB2ArgumentSource call, DB2QueryOptions cr, boolean priv){
        if (hasFilter) {
            return buildTableTypesUnionQuery(call, cr, priv);
        }
        cr.reset();
        
        String cName = (String) call.getArgument(1);
        if (cName != null && !matchesCatalog(cName)) {
            call.release();
            return null;
        }
        
        
        int[] sciParams = {2, 3};
        
        /*
         *  optional parameter: "types"
         */
        String[] types = (String[]) call.getArgument(4);
        if (types == null){
            types = getTableTypes();
        }else if (types.length == 0){
            call.release();
            return null;
        }
        
        // schema and table name patterns
        
        String schemaClause = buildWhereClause(call, new String[] {
                 " AND A.CREATOR ", " AND A.NAME "
         }, getParameterValues(call, 0 + 2, 0 + 3), sciParams);

        StringBuilder queryBuilder = new StringBuilder(2048);
        boolean hasSyn = false;
        boolean hasTab = false;
        
        
        /*
         * Append union's of specific queries for each table type
         */
        for (int idx = 0; idx < types.length; idx++){
            String type = types[idx];
            
            // SYNONYM
            if (!hasSyn && (type.equals("SYNONYM") || type.equals("SYNONYMS"))){
                
                if (hasTab)
                    queryBuilder.append(union);
                
                queryBuilder.append("SELECT DISTINCT '").append(catalogName).append("', A.CREATOR, A.NAME,");
                queryBuilder.append("'").append(tableTypes[1]).append("', ");
                queryBuilder.append("' ', ").append("nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
                queryBuilder.append(" FROM ").append(schemaName).append(".SYSSYNONYMS A");
                
                if (priv){
                    queryBuilder.append(", ").append(schemaName).append(".SYSTABAUTH B ");
                    queryBuilder.append("WHERE A.TBNAME = B.TTNAME AND B.GRANTEE IN ('").append(authId)
                                        .append("','PUBLIC','PUBLIC*') AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')");
                }
                else{
                    queryBuilder.append(" WHERE 1 = 1");
                }
                hasSyn = true;
            }
            
            // TABLE
            else if (!hasTab){
                
                if (hasSyn)
                    queryBuilder.append(union);
                
                queryBuilder.append("SELECT DISTINCT '").append(catalogName).append("', A.CREATOR, A.NAME,");
                appendTypeCase(queryBuilder).append(", ");
                queryBuilder.append("A.REMARKS, ")
                    .append("nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
                queryBuilder.append(" FROM ").append(schemaName).append(".SYSTABLES A");

                if (priv){
                    queryBuilder.append(", ").append(schemaName).append(".SYSTABAUTH B ");
                    // The cached condition lets system tables pass without a matching grant.
                    // typeConditions must hold a "SYSTEM TABLE" entry before a privileged call, or
                    // "null" is spliced into the SQL.
                    String tmpCond = typeConditions.get("SYSTEM TABLE");
                    queryBuilder.append("WHERE (").append(tmpCond).append(" OR A.NAME = B.TTNAME) ")
                                        .append("AND B.GRANTEE IN ('").append(authId).append("','PUBLIC','PUBLIC*') ")
                                        .append("AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')");
                }
                else{
                    queryBuilder.append(" WHERE 1 = 1");
                }
                appendTypeFilter(queryBuilder, types);
                hasTab = true;
            }
            
            // schema / table name filter
            queryBuilder.append(schemaClause);
            
            // both queries are in place
            if (hasTab && hasSyn){
                break;
            }
        }

        call.release();
        
        // ORDER - FETCHONLY
        return queryBuilder.append(" ORDER BY 4, 2, 3 FOR FETCH ONLY").toString();
        
    }
    
    
    
    /**
     * Builds the tables query as a union of one select per requested table type.
     */
    public String buildTableTypesUnionQuery(DB2ArgumentSource call, DB2QueryOptions cr, boolean priv){
        cr.reset();

        String[] filters = {" AND A.CREATOR ", " AND A.NAME "};

        String cName = (String) call.getArgument(1);
        if (cName != null && !matchesCatalog(cName)) {
            call.release();
            return null;
        }
        
        
        String catalog = catalogName;
        String where = buildWhereClause(call, filters,  getParameterValues(call, 0 + 2, 0 + 3), new int[]{2,3});

        // initial query
        String head_query = "SELECT DISTINCT '" + catalog + "', A.CREATOR, A.NAME,";

        // default queries
        String tableSql = 
        	" 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" +
        	" FROM " + schemaName + ".SYSTABLES A,";
        
        tableSql += schemaName + ".SYSTABAUTH B WHERE " +
        	"A.TYPE IN ('T', 'G', 'X')  " +
        	"AND A.NAME = B.TTNAME " +
        	"AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*') " +
        	"AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') " +
        	"AND NOT (A.CREATOR IN ('SYSIBM', 'SYSCAT', '" + schemaName + "'))";

        String viewSql = " 'VIEW', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " +
        schemaName + ".SYSTABLES A,";
        
        viewSql += schemaName + ".SYSTABAUTH B WHERE TYPE = 'V' " +
        	"AND A.NAME = B.TTNAME " +
        	"AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*') " +
        	"AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";

        String aliasSql = " 'ALIAS', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " +
        schemaName + ".SYSTABLES A,";
        
        aliasSql += schemaName + ".SYSTABAUTH B WHERE TYPE = 'A' " +
        	"AND A.TBNAME = B.TTNAME " +
			"AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*') " +
			"AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";

        String synonymSql = 
        	" 'SYNONYM', ' ', nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
        	"FROM " + schemaName + ".SYSSYNONYMS A,";
        
        synonymSql += schemaName + ".SYSTABAUTH B " +
        	" WHERE A.TBNAME = B.TTNAME " +
        	"AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*') " +
        	"AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";
        
        
        String hierarchySql = " 'HIERARCHY', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
        	"FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'H'";
        
        String nicknameSql = " 'NICKNAME', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
        	"FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'N'";
        
        String summarySql = " 'SUMMARY', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
        	"FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'S'";
        
        String systableSql = " 'SYSTEM TABLE', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
        	"FROM " + schemaName + ".SYSTABLES A WHERE CREATOR = '" + schemaName + "'";

        if (!priv){
            tableSql = " 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
            	"FROM " + schemaName + ".SYSTABLES A " +
            	"WHERE A.TYPE  IN ('T', 'G', 'X')  AND NOT (A.CREATOR IN ('SYSIBM', 'SYSCAT', '" + schemaName + "'))";
            
            viewSql = " 'VIEW', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1) FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'V'";
            
            aliasSql = " 'ALIAS', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) " +
            		"FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'A'";
            
            synonymSql = " 'SYNONYM', ' ', nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".SYSSYNONYMS A WHERE 1=1";
            
            hierarchySql = " 'HIERARCHY', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'H'";
            
            nicknameSql = " 'NICKNAME', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'N'";
            
            summarySql = " 'SUMMARY', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".SYSTABLES A WHERE TYPE = 'S'";
            
            systableSql = " 'SYSTEM TABLE', REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), " +
            		"nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".SYSTABLES A WHERE CREATOR = '" + schemaName + "'";
        }
        
        String order_fetch = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        
        
                
        String[] tType = (String[])call.getArgument(4);
        call.release();
        
        StringBuilder searchBuild = new StringBuilder(); 
        boolean alias_done = false;

        if (tType == null)
            tType = getTableTypes();
        
        for (int i=0; i < tType.length; i++) {
        	
        	String current = null;
        	
            if (tType[i].equals("TABLE")) current = head_query + tableSql;
            if (tType[i].equals("VIEW")) current = head_query + viewSql;
            if (tType[i].equals("ALIAS") && !alias_done) {current = head_query + aliasSql;alias_done = true;};
            if (tType[i].equals("SYNONYMS") || tType[i].equals("SYNONYM")) {
                // only server type 3 lists real synonyms, otherwise aliases stand in for them
                if (connection.serverInfo.platform == 3)
                    current = head_query + synonymSql;
                else if (!alias_done) {current = head_query + aliasSql;alias_done = true;}
            }
            if (tType[i].equals("NICKNAME")) current = head_query + nicknameSql;
            if (tType[i].equals("SUMMARY TABLE")) current = head_query + summarySql;
            if (tType[i].equals("HIERARCHY TABLE")) current = head_query + hierarchySql;
            if (tType[i].equals("SYSTEM TABLE")) current = head_query + systableSql;
            
            if (current != null) {
                String result = current + where;
                if (searchBuild.length()>0) searchBuild.append(union);
                searchBuild.append(result);
            }
        }

        // copy to result
        String mQuery = searchBuild.toString();
        if (mQuery != null && mQuery.trim().length()>0)
            mQuery += order_fetch;
                
        return mQuery;  
        
    }

    
    /**
     *  Builds the query for the foreign keys between a primary key table
     *  and a foreign key table, one select per delete rule.
     */
    public String buildForeignKeysQuery(DB2ArgumentSource call, DB2QueryOptions context){
        context.reset();
        
        String cName = (String) call.getArgument(1);
        String fkCatalog = (String) call.getArgument(5);        
        if ((cName != null && !matchesCatalog(cName)) || !matchesCatalog(fkCatalog)) {
            call.release();
            return null;
        }
        
        String catalog = catalogName;
        String[] filterClause = {"", " AND RT.REFTABSCHEMA ", " AND RT.REFTABNAME ", "", " AND RT.TABSCHEMA ", " AND RT.TABNAME "};
        String[] patterns = getParameterValues(call, 0, 0);
        int[] sciParams = {-1, 2, 3, -1, 6, 7};

        String sourceTables = schemaName + ".REFERENCES RT, " +
            schemaName + ".KEYCOLUSE KT, " +
            schemaName + ".INDEXES IT";
     
        // delete rule NO ACTION
        String query1 = 
        "SELECT '" + catalog + "', RT.REFTABSCHEMA, RT.REFTABNAME, RT.PK_COLNAMES," +
        " '" + catalog + "', RT.TABSCHEMA, RT.TABNAME, RT.FK_COLNAMES, KT.COLSEQ," +
        		DatabaseMetaData.importedKeyNoAction + ", " +
        		DatabaseMetaData.importedKeyNoAction + "," +
        	" RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable +
        	" FROM " + sourceTables +
        	" WHERE IT.UNIQUERULE = 'P'" +
        	" AND IT.TABSCHEMA = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" +   
        	" AND KT.TABSCHEMA = RT.REFTABSCHEMA AND KT.TABNAME = RT.REFTABNAME" +
        	" AND RT.DELETERULE = 'A'";

        // delete rule CASCADE
        String query2 = 
        "SELECT '" + catalog + "', RT.REFTABSCHEMA, RT.REFTABNAME, RT.PK_COLNAMES," +
        " '" + catalog + "', RT.TABSCHEMA, RT.TABNAME, RT.FK_COLNAMES, KT.COLSEQ," +
        		DatabaseMetaData.importedKeyNoAction + ", " +
        		DatabaseMetaData.importedKeyCascade + "," +
        	" RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable +
        	" FROM " + sourceTables +
        	" WHERE IT.UNIQUERULE = 'P'" +
        	" AND IT.TABSCHEMA = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" +   
        	" AND KT.TABSCHEMA = RT.REFTABSCHEMA AND KT.TABNAME = RT.REFTABNAME" +
        	" AND RT.DELETERULE = 'C'";

        // delete rule SET NULL
        String query3 = 
        "SELECT '" + catalog + "', RT.REFTABSCHEMA, RT.REFTABNAME, RT.PK_COLNAMES," +
        " '" + catalog + "', RT.TABSCHEMA, RT.TABNAME, RT.FK_COLNAMES, KT.COLSEQ," +
        		DatabaseMetaData.importedKeyNoAction + ", " +
        		DatabaseMetaData.importedKeySetNull + "," +
        	" RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable +
        	" FROM " + sourceTables + 
        	" WHERE IT.UNIQUERULE = 'P'" +
        	" AND IT.TABSCHEMA = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" + 
        	" AND KT.TABSCHEMA = RT.REFTABSCHEMA AND KT.TABNAME = RT.REFTABNAME" +
        	" AND RT.DELETERULE = 'N'";
        
        // delete rule RESTRICT
        String query4 = 
        "SELECT '" + catalog + "', RT.REFTABSCHEMA, RT.REFTABNAME, RT.PK_COLNAMES," +
        " '" + catalog + "', RT.TABSCHEMA, RT.TABNAME, RT.FK_COLNAMES, KT.COLSEQ," +
        		DatabaseMetaData.importedKeyNoAction + ", " +
        		DatabaseMetaData.importedKeyRestrict + "," +
        	" RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable +
        	" FROM " + sourceTables + 
        	" WHERE IT.UNIQUERULE = 'P'" +
        	" AND IT.TABSCHEMA = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" + 
        	" AND KT.TABSCHEMA = RT.REFTABSCHEMA AND KT.TABNAME = RT.REFTABNAME" +
        	" AND RT.DELETERULE = 'R'";

        String where = buildWhereClause(call, filterClause, patterns, sciParams);
        String query = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
        
        call.release();
        return query1 + where + unionAll + query2 + where + unionAll + query3 + where + unionAll + query4 + where + query;
    }

    
    // ---------------------------------------------------------------
    
    /**
     * Builds the query for index information, optionally limited to unique indexes,
     * followed by one statistics row per table.
     */
    public String buildIndexInfoQuery(DB2ArgumentSource call, DB2QueryOptions context){
        context.reset();
        String cName = (String) call.getArgument(1);
        if (cName != null && !matchesCatalog(cName)) {
            call.release();
            return null;
        }
        String catalog = catalogName;
        String[] indexFilter = {" AND IT.TABSCHEMA ", " AND IT.TABNAME "};
        String[] tableFilter = {" AND TABSCHEMA ", " AND TABNAME "};
        String[] patterns = getParameterValues(call, 2, 3);
        int[] sciParams = {2, 3};
        boolean unique = (Boolean) call.getArgument(4);

        String clusteredSql = "SELECT '" + catalog
                + "', IT.TABSCHEMA, IT.TABNAME, CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE,"
                + " ' ', IT.INDNAME, " + DatabaseMetaData.tableIndexClustered + ","
                + " IU.COLSEQ, IU.COLNAME, IU.COLORDER, IT.UNIQUE_COLCOUNT, IT.SEQUENTIAL_PAGES, ' '"
                + " FROM " + schemaName + ".INDEXCOLUSE IU, " + schemaName
                + ".INDEXES IT WHERE IU.INDNAME = IT.INDNAME"
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'CLUS'";
        String uniqueClusteredSql = "SELECT '" + catalog
                + "', IT.TABSCHEMA, IT.TABNAME, CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE,"
                + " ' ', IT.INDNAME, " + DatabaseMetaData.tableIndexClustered + ","
                + " IU.COLSEQ, IU.COLNAME, IU.COLORDER, IT.UNIQUE_COLCOUNT, IT.SEQUENTIAL_PAGES , ' '"
                + " FROM " + schemaName + ".INDEXCOLUSE IU, " + schemaName
                + ".INDEXES IT WHERE IU.INDNAME = IT.INDNAME"
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'CLUS' AND IT.UNIQUERULE <> 'D'";
        String otherSql = "SELECT '" + catalog
                + "', IT.TABSCHEMA, IT.TABNAME, CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE,"
                + " ' ', IT.INDNAME, " + DatabaseMetaData.tableIndexOther + ","
                + " IU.COLSEQ, IU.COLNAME, IU.COLORDER, IT.UNIQUE_COLCOUNT, IT.SEQUENTIAL_PAGES , ' '"
                + " FROM " + schemaName + ".INDEXCOLUSE IU, " + schemaName
                + ".INDEXES IT WHERE IU.INDNAME = IT.INDNAME"
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'REG'";
        String uniqueOtherSql = "SELECT '" + catalog
                + "', IT.TABSCHEMA, IT.TABNAME, CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE,"
                + " ' ', IT.INDNAME, " + DatabaseMetaData.tableIndexOther + ","
                + " IU.COLSEQ, IU.COLNAME, IU.COLORDER, IT.UNIQUE_COLCOUNT, IT.SEQUENTIAL_PAGES , ' '"
                + " FROM " + schemaName + ".INDEXCOLUSE IU, " + schemaName
                + ".INDEXES IT WHERE IU.INDNAME = IT.INDNAME"
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'REG' AND IT.UNIQUERULE <> 'D'";
        String indexWhere = buildWhereClause(call, indexFilter, patterns, sciParams);
        String statisticSql = "SELECT '" + catalog + "', TABSCHEMA, TABNAME, 0,"
                + " NULLIF('',''), NULLIF('',''), " + DatabaseMetaData.tableIndexStatistic + ","
                + " 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')" + " FROM " + schemaName
                + ".TABLES WHERE TABNAME <> ' '";
        String tableWhere = buildWhereClause(call, tableFilter, patterns, sciParams);
        String order = " ORDER BY 4, 7, 6, 8 FOR FETCH ONLY";
        new StringBuilder();
        call.release();
        String query = null;
        // When unique is set, only unique and primary key indexes (UNIQUERULE 'U' or 'P') are
        // selected. The statistics row is added in both cases.
        if (unique) {
            query = uniqueClusteredSql + indexWhere + unionAll + uniqueOtherSql + indexWhere + unionAll + statisticSql + tableWhere;
        } else if (!unique) {
            query = clusteredSql + indexWhere + unionAll + otherSql + indexWhere + unionAll + statisticSql + tableWhere;
        }
        return query + order;
    }
}
