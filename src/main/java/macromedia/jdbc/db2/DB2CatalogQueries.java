package macromedia.jdbc.db2;

import java.sql.Types;
import java.util.LinkedHashMap;
import macromedia.jdbc.db2base.CatalogRequest;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.TypeInfoList;
import macromedia.jdbc.db2base.TypeInfoRow;

/**
 * Builds DB2 catalog metadata for one connection; flags and JDBC type codes are fixed in the
 * constructor from the server platform and connection options.
 */
public class DB2CatalogQueries {
    //RCS Footprint information
    private static String footprint =
    "$Revision: #4 $";

    public String catalogName = null;

    public static String unionAll = " UNION ALL ",
                       union = " UNION ";

    public static final String[] luwTableTypes = { "ALIAS",
                                                   "HIERARCHY TABLE",
                                                   "NICKNAME",
                                                   "SUMMARY TABLE",
                                                   "SYNONYMS",
                                                   "SYSTEM TABLE",
                                                   "TABLE",
                                                   "VIEW" };

    public static final String[] tableTypes = { "ALIAS",
                                                "SYNONYM",
                                                "SYSTEM TABLE",
                                                "TABLE",
                                                "TEMPORARY TABLE",
                                                "VIEW" };


    //Constant flags
    private boolean isLuw, isOs390, escapeNames;

    private boolean initialized = false;

    /**
     * Platform 3 sets isOs390 and platform 8 sets escapeNames; isLuw is true for every other
     * platform, so each connection has exactly one of the three set.
     */
    private DB2ImplConnection connection;
    private String schemaName;
    private String owner;
    private String authId;

    private Short charType = null,
                  cachedShort = null,
                  deleteRule = null,
                  clobType = null,
                  queryTimeout = null;

    private boolean hasFilter = false;
    private String[] cachedNames = null;
    private LinkedHashMap<String, String> nameCache = null;
    private int fetchLimit = -1;

    //Constructor
    DB2CatalogQueries (DB2ImplConnection connection,
                             String schemaName, String owner) {
        this.connection  = connection;
        this.isOs390 = (connection.serverInfo.platform == 3);
        this.escapeNames = (connection.serverInfo.platform == 8);
        this.isLuw = !isOs390 && !escapeNames;
        this.schemaName = schemaName;
        this.owner = owner;
        // The auth id is upper-cased from currentSqlId when set, otherwise from the user name. A
        // null user with no current SQL id throws NullPointerException here.
        this.authId = connection.currentSqlId == null ?
                connection.user.toUpperCase() :
                connection.currentSqlId.toUpperCase();

        // The graphic rows in getTypeInfo take their JDBC type codes from these fields. The CHAR
        // option gives CHAR/VARCHAR/LONGVARCHAR/CLOB codes, otherwise the national
        // NCHAR/NVARCHAR/LONGNVARCHAR/NCLOB codes are used.
        if (((DB2ConnectionBase) connection).options.useCharCatalogTypes()) {
            charType = new Short((short) Types.CHAR);
            cachedShort = new Short((short) Types.VARCHAR);
            deleteRule = new Short((short) Types.LONGVARCHAR);
            clobType = new Short((short) Types.CLOB);
            // queryTimeout is VARBINARY in both branches; it becomes the data type of the ROWID
            // row.
            queryTimeout = new Short((short) Types.VARBINARY);
        } else { //Use the national character types
            charType = new Short((short) Types.NCHAR);
            cachedShort = new Short((short) Types.NVARCHAR);
            deleteRule = new Short((short) Types.LONGNVARCHAR);
            clobType = new Short((short) Types.NCLOB);
            queryTimeout = new Short((short) Types.VARBINARY);
        }
        hasFilter   = connection.useSchemaFilter;

        // Runs last so it can read the platform flags and type codes set above.
        initTypeConditions();
    }


    //SQL_TYPE_INFO
    //************************************************************************
    // Rows depend on the server platform (3, 8, 9 or other) and its version
    public TypeInfoList getTypeInfo (CatalogRequest sp) {
        Short shortzero         = new Short ((short) 0);
        Short shortone          = new Short ((short) 1);
        Short shorttwo          = new Short ((short) 2);
        Short shortthree        = new Short ((short) 3);
        TypeInfoList output =
               new TypeInfoList();
        TypeInfoRow column;
        boolean bigintFlag = false;
        // Searchable codes used below: 0 for none, 1 for LIKE only, 2 for all but LIKE, 3 for any
        // comparison. Numeric types start at 2 and go up to 3 only on newer servers.
        Short searchable = shorttwo;

        //check for BIGINT support and its searchability
        if (connection.serverInfo.platform == 3) {
            // On platform 3, BIGINT needs version 10 or later, or version 9 release 1 or later.
            // Every other platform always gets the row.
            if (connection.serverInfo.version > 9)
                bigintFlag = true;
            else if (connection.serverInfo.version == 9 &&
                      connection.serverInfo.release >= 1)
                bigintFlag = true;
        } else if (connection.serverInfo.platform == 8) {
            bigintFlag = true;
            // Platform 8 raises searchability to 3 from serverLevel 11, platform 9 from
            // serverLevel 13. Other platforms raise it from version 9 release 8 or any version
            // above 9.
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
          column = new TypeInfoRow(); // SQL_BIGINT
          column.typeName = "BIGINT";
          column.dataType = new Short ((short) Types.BIGINT);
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
        // The native VARBINARY and BINARY rows appear only on platform 3, with the same version
        // gate as BIGINT there. Both later rows reuse varbinFlag.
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
        column.literalPrefix = "X\'";
        column.literalSuffix = "\'";
        column.createParams = null;
        column.nullable = shortone;
        column.caseSensitive = Boolean.valueOf (false);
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
        // VARCHAR FOR BIT DATA is always fully searchable, unlike the long form, which uses
        // varSearch.
        column.searchable = shortthree;
        column.unsignedAttribute = null;
        column.fixedPrecScale = Boolean.valueOf (false);
        column.autoIncrement = null;
        column.localTypeName = column.typeName;
        column.minimumScale = null;
        column.maximumScale = null;
        column.numPrecRadix = null;
        output.add (column);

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
        // ROWID appears on platform 3, and on platform 8 only above serverLevel 2.
        if (connection.serverInfo.platform == 3)
           rowidFlag = true;
        else if (connection.serverInfo.platform == 8 &&
           connection.serverInfo.serverLevel > 2)
          rowidFlag = true;
        if(rowidFlag) {
           column = new TypeInfoRow(); // SQL_ROWID
           column.typeName = "ROWID";
           // Uses queryTimeout, which always holds VARBINARY. The row is reported as non-nullable
           // and not searchable.
           column.dataType = queryTimeout;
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
        // varSearch is reset here because the bit-data block may have lowered it to 1.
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

        // CHAR length is 254 by default, 255 on platform 3, and 32765 on platform 8 above
        // serverLevel 2.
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
        // numSearch follows the same thresholds as the BIGINT searchability above. Platform 3
        // always stays at 2.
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
        // NUMERIC and DECIMAL share precision 31 and scale 0 to 31.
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
        // DECFLOAT needs version 6 or later on platform 8. On platform 3 it needs version 9
        // release 1 or later. Elsewhere it needs version 9 release 3 or later. The row is reported
        // as DECIMAL with precision 34.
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
        // REAL reports FLOAT(4) as its local type name rather than its own type name.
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
        // Date and time types stay at searchability 2 on platforms 3 and 8. Elsewhere they use the
        // same thresholds as the numeric types.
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
        int maxScale = 6;
        int tsSize = 26;
        String fix = null;
        // From version 10, except on platform 8, TIMESTAMP takes a scale of 0 to 12 with length
        // 32. Otherwise the scale is fixed at 6 with length 26. Example: 19 date-time characters +
        // 1 dot + 12 fraction digits = 32; with 6 digits it is 26.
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
            // With timestampTzAsTimestamp set, the row reports TIMESTAMP with length 32. Otherwise
            // it reports VARCHAR with length 38.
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
        // BLOB is left out on platform 8 up to serverLevel 2 and on other non-3 platforms up to
        // version 7. varNullable here is the searchable value: 3 on platform 8, 1 elsewhere.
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
                // On platform 8, graphic literals use a plain quote instead of the G' prefix, and
                // the GRAPHIC length goes from 127 to 16352.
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
           if(dbclobFlag) {
              column = new TypeInfoRow(); //DBCLOB
              column.typeName = "DBCLOB";
              // clobType, charType, cachedShort and deleteRule hold the CLOB, CHAR, VARCHAR and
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
           column.dataType = cachedShort;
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
           column.dataType = deleteRule;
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
        // XML needs serverLevel 16 on platform 8. Elsewhere it needs version 9 release 1 or later.
        // The JDBC type code comes from the connection's xmlSqlType.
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

        return output;
     }
}
