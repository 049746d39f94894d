package macromedia.jdbc.db2;

import java.util.LinkedHashMap;
import java.util.Set;

import macromedia.db2util.SqlTextUtil;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2ConnectionBase;
import macromedia.jdbc.db2base.DB2QueryTransform;
import macromedia.jdbc.db2base.RSQueryInfo;

/**
 * Encapsulates catalog queries for DB2 data source.
 */
public class DB2CatalogQueries 
{
    /** Used to generate the TABLE_CAT column */
    public String catalogName = null;
    
    /** Simple constants */
    public static String unionAllKeyword = " UNION ALL ";
    public static String unionKeyword = " UNION ";
    
    /** Default table types for DB2 for Linux, Unix and Windows */
    public static final String[] LUW_TABLE_TYPES = new String[] 
        {
            "ALIAS",
            "HIERARCHY TABLE",
            "NICKNAME",
            "SUMMARY TABLE",
            "SYNONYMS",
            "SYSTEM TABLE",
            "TABLE",
            "VIEW"
        };
    
    /** Default table types for DB2 for z/OS and DB2 for iSeries */
    public static final String[] HOST_TABLE_TYPES = new String[]
        {
            "ALIAS",
            "SYNONYM",
            "SYSTEM TABLE",
            "TABLE",
            "TEMPORARY TABLE",
            "VIEW"
        };
    
    /** <code>true</code> when connected to DB2 for Linux, Unix and Windows */
    private boolean isLuw;
    
    /** <code>true</code> when connected to DB2 for z/OS */
    private boolean isZos;
    
    /** <code>true</code> when connected to DB2 for iSeries */
    private boolean isISeries;
    
    private boolean legacyServer = false;
    
    /** The connection used to run internal catalog queries */
    private DB2ImplConnection connection;
    
    /** The schema that holds the catalog tables */
    private String catalogSchema;

    /** The user ID whose authorizations are checked */
    private String userId;
    
    /**
     * <code>true</code> if the default table types are used,
     * <code>false</code> if the conditions per table type are used.
     */
    private boolean useDefaultTypes = false;

    /**
     * The table types returned by getTableTypes.
     */
    private String[] tableTypes = null;
    
    /**
     * Maps table types to conditions that filter the table type from the catalog method 
     */
    private LinkedHashMap<String, String> typeConditions = null;
    
    /**
     * Whether the ROLEAUTH catalog table is available: -1 not checked yet, 0 not available.
     */
    private int roleAuthAvailable = -1;

    /**
     * Gets the set of table types that have a condition.
     *  
     * @return The set of table types.
     */
    public Set<String> getTypeKeys()
    {
        // Returns the live key set of typeConditions, so it reflects whichever init ran last. It
        // throws a NullPointerException if no init method has run yet, because the map starts as
        // null.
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
        // tableTypes order. The first WHEN that matches wins, so an order where a broader
        // condition comes before a narrower one changes the label.
        sql.append("CASE ");
        for (String type : tableTypes)
        {
            String condition = typeConditions.get(type);
            // Types whose condition is null or empty get no WHEN branch. This is the case for
            // every type after initDefaultTypes and for SYNONYM on z/OS. Rows of such types fall
            // through to UNKNOWN.
            if (null != condition && 0 != condition.length()) 
            {
                sql.append(" WHEN ");                
                sql.append(condition);
                sql.append(" THEN '");
                sql.append(type);
                sql.append("' ");
            }
        }
        
        // Any row that matches no condition is still returned, labelled 'UNKNOWN' rather than
        // dropped.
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
        // These flags collapse duplicate requests. For example, a request of {"ALIAS", "SYNONYMS"}
        // off z/OS adds the ALIAS predicate once, not twice.
        boolean aliasAdded = false;
        boolean synAdded = false;
        boolean wherePredicateAdded = false;
    
        // The filter is opened with AND, so the caller's SQL must already have a WHERE clause,
        // such as "WHERE 1 = 1".
        sql.append(" AND (");
        
        for (String type : types)
        {
            String sType = type;
            
            // z/OS filters synonyms by themselves; the other platforms treat them as aliases
            if (isZos)
            {
                // On z/OS both spellings are mapped to the single key "SYNONYM" and counted once.
                // That key's condition is null, so it adds no predicate here.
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
                // Off z/OS, SYNONYM and SYNONYMS are folded into ALIAS, so they select the same
                // rows as an ALIAS request.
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
            
            // Types that are absent from typeConditions, such as a misspelled or unsupported name,
            // simply add nothing to the filter.
            String condition = typeConditions.get(sType);
            if (null != condition && 0 != condition.length()) 
            {
                // OR is placed only between predicates, so the first condition is never preceded
                // by OR.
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
            // Keeps the parenthesised group valid SQL when no requested type has a condition, and
            // makes the query return no rows.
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
        if (useDefaultTypes)
        {
            return getDefaultTableTypes(); 
        }
        return tableTypes;
    }
    
    /**
     * Gets the default table types for the connected platform.
     * 
     * @return The default table types.
     */
    public String[] getDefaultTableTypes()
    {
        // The initial assignment is always overwritten: any platform other than LUW gets
        // HOST_TABLE_TYPES.
        String[] defaultTypes = LUW_TABLE_TYPES;
        if (isLuw)
        {
            defaultTypes = LUW_TABLE_TYPES;
        }
        else
        {
            defaultTypes = HOST_TABLE_TYPES;
        }   
        return defaultTypes;
    }
    
    /**
     * Gets the conditions that determine if a table/view matches a particular table type. 
     */ 
    private final void initTypeConditions()
    {
        // In default mode, typeConditions holds only null conditions, so appendTypeCase and
        // appendTypeFilter would produce nothing useful. The public methods route to the
        // union-based builders instead.
        if (this.useDefaultTypes)
        {
            initDefaultTypes();
        }
        else
        {
            // A LinkedHashMap keeps insertion order, and tableTypes is taken from its key order.
            // That key order is the WHEN order in the CASE expression.
            typeConditions = new LinkedHashMap<String, String>();

            if (isLuw)
            {
                typeConditions.put("ALIAS", "A.TYPE = 'A'");
                typeConditions.put("HIERARCHY TABLE", "A.TYPE = 'H'");
                // Views with STATUS 'X' are reported as INOPERATIVE VIEW. Only STATUS 'N' counts
                // as VIEW, so each view row matches exactly one of the two.
                typeConditions.put("INOPERATIVE VIEW", "(A.TYPE = 'V' AND A.STATUS = 'X')");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TYPE = 'S'");
                typeConditions.put("NICKNAME", "A.TYPE = 'N'");
                // catalogSchema is concatenated into the SQL literal as is. The same schema list
                // defines both SYSTEM TABLE and its negation in TABLE, so together the two cover
                // these types with no overlap.
                String systemSchema = "(A.TABSCHEMA = 'SYSIBM' OR A.TABSCHEMA = 'SYSCAT' OR A.TABSCHEMA = '" + catalogSchema + "')";  
                typeConditions.put("SYSTEM TABLE", "(" + systemSchema + " AND (A.TYPE = 'T' OR A.TYPE = 'G' OR A.TYPE = 'L'))");
                typeConditions.put("TABLE", "((A.TYPE = 'T' OR A.TYPE = 'G' OR A.TYPE = 'L') AND NOT " + systemSchema + ")");
                typeConditions.put("TYPED TABLE", "A.TYPE = 'U'");
                typeConditions.put("TYPED VIEW", "A.TYPE = 'W'");
                typeConditions.put("VIEW", "(A.TYPE = 'V' AND A.STATUS = 'N')");
            }
            else if (isISeries) // DB2 iSeries
            {
                typeConditions.put("ALIAS", "A.TABLE_TYPE = 'A'");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TABLE_TYPE = 'M'");
                String systemSchema = "(A.TABLE_OWNER = '" + catalogSchema + "')";  
                typeConditions.put("SYSTEM TABLE", "(" + systemSchema + " AND (A.TABLE_TYPE = 'L' OR A.TABLE_TYPE = 'P' OR A.TABLE_TYPE = 'T'))");
                typeConditions.put("TABLE", "((A.TABLE_TYPE = 'L' OR A.TABLE_TYPE = 'P' OR A.TABLE_TYPE = 'T') AND NOT " + systemSchema + ")");
                typeConditions.put("VIEW", "A.TABLE_TYPE = 'V'");
            }
            else // DB2 zOS
            {
                typeConditions.put("ALIAS", "A.TYPE = 'A'");
                typeConditions.put("HISTORY TABLE", "A.TYPE = 'H'");
                typeConditions.put("MATERIALIZED QUERY TABLE", "A.TYPE = 'M'");
                // SYNONYM is a valid z/OS type but has a null condition. It is therefore listed by
                // getTableTypes yet never matched by the CASE or the filter.
                typeConditions.put("SYNONYM", null);
                String systemCreator = "(A.CREATOR IN ('SYSIBM', 'SYSCAT', '" + catalogSchema + "'))"; 
                typeConditions.put("SYSTEM TABLE", "((A.TYPE = 'C' OR A.TYPE = 'G' OR A.TYPE = 'P' OR A.TYPE = 'T' OR A.TYPE = 'X') AND " + systemCreator + ")");        
                typeConditions.put("TABLE", "((A.TYPE = 'C' OR A.TYPE = 'G' OR A.TYPE = 'P' OR A.TYPE = 'T' OR A.TYPE = 'X') AND NOT " + systemCreator + ")");        
                typeConditions.put("VIEW", "A.TYPE = 'V'");
            }   
            
            // Assign this array to be the table types
            tableTypes = new String[typeConditions.size()];
            // toArray fills the presized array in map order. Changing the map before this line
            // changes the reported type list.
            typeConditions.keySet().toArray(tableTypes);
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
            // tableTypes points at the shared public static array, not a copy. Callers of
            // getTableTypes then receive that same array.
            tableTypes = LUW_TABLE_TYPES;
        }
        else
        {
            tableTypes = HOST_TABLE_TYPES;
        }   
        
        for (int i = 0; i < tableTypes.length; i++)
        {    
            typeConditions.put(tableTypes[i], null);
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
            // The answer is cached in roleAuthAvailable after the first call. Any failure,
            // including a missing table, is cached as 0, so the check is never retried.
            try 
            {
                 DB2Statement sListMetaDataStmt = 
                     (DB2Statement) this.connection.createInternalStatement(1000, 1003);
                 DB2ConnectionBase baseConnection = this.connection;
                 sListMetaDataStmt.init(
                             baseConnection,
                             baseConnection.sessionContext);       
                 RSQueryInfo sqlQuery = new RSQueryInfo("SELECT COUNT(*)" +
                         " FROM " + catalogSchema + ".TABLES" +
                         " WHERE TABNAME='ROLEAUTH'" +
                         " AND TABSCHEMA='" + catalogSchema + "'", 
                         0, 
                         ((DB2ConnectionBase) this.connection).queryFlags, 
                         null, 
                         ((DB2ConnectionBase) this.connection).queryContext);
                 sListMetaDataStmt.setQueryInfo(sqlQuery);
                 sListMetaDataStmt.prepare();
                 sListMetaDataStmt.execute();
                 DB2AbstractStatement sCurrentStatement = 
                     sListMetaDataStmt.getCurrentStatement();
                 if (sCurrentStatement.fetch(0))
                 {
                     // The stored value is COUNT(*), so any positive count means the table is
                     // available. The method only compares it with 0.
                     roleAuthAvailable = sCurrentStatement.getColumnValue(1, 4).getInt();
                 } 
                 else 
                 {
                     roleAuthAvailable = 0;
                 }
                 // close runs only on success. If an exception is thrown, the statement is left
                 // unclosed and the cache is still set to 0.
                 sListMetaDataStmt.close();
            }
            catch (Exception e) 
            {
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
    public String getTablesSql(DB2ArgumentSource ddaSource, DB2QueryTransform transform)
    {
        // With the default table types, build the query from one select per type
        if (this.useDefaultTypes)
        {
            return getTableTypesSql(ddaSource, transform);
        }

        String ddaSql = null;
        transform.reset();
        
        // Argument 1 is the catalog, 2 and 3 are the schema and table patterns, and 4 is the type
        // array. The other methods read the same indexes.
        String requestedCatalog = (String) ddaSource.getArgument(1);
        if (requestedCatalog != null && 
                !this.matchesCatalog(requestedCatalog))
        {
            // Every early return releases ddaSource before leaving, just as the normal path does.
            // A null result means no query is to be run.
            ddaSource.release();
            return ddaSql;
        }
        
        String requestedTypes[] = (String[]) ddaSource.getArgument(4);
        if (requestedTypes == null)
        {
            // A null type array means all types that have conditions are used. An empty array
            // instead returns null with no query.
            requestedTypes = getTableTypes();
        }
        // Return no result since incoming array is empty. 
        else if (requestedTypes.length == 0)
        {
            ddaSource.release();
            return ddaSql;
        } 
    
        // buildWhereClause is called before release, because it still reads ddaSource.
        String whereClause = buildWhereClause(
            ddaSource,
            new String[] {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "},
            getParameterValues(ddaSource, 2, 3),
            new int[] {2, 3});

        StringBuilder sqlQuery = new StringBuilder(2048);
        // catalogName is placed inside quotes as a literal. When it is null, the text 'null' is
        // produced.
        sqlQuery.append("SELECT '" + catalogName + "', TABLE_SCHEMA, TABLE_NAME,");
        
        // Append the TABLE_TYPE column
        appendTypeCase(sqlQuery).append(", ");
        sqlQuery.append("REMARKS" 
            + ", " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
        sqlQuery.append(" FROM " + catalogSchema + ".SYSTABLES A WHERE 1 = 1 ");

        appendTypeFilter(sqlQuery, requestedTypes);
        
        sqlQuery.append(whereClause);
        // The ordering is by TABLE_TYPE, then schema, then name, using column positions in the
        // select list.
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
    public String getTableTypesSql(DB2ArgumentSource ddaSource, DB2QueryTransform transform)
    {
        String ddaSql = null;
        transform.reset();
        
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
        // in later with catalogSchema plus TABLES, SYSTABLES or SYSSYNONYMS.
        String tablesTSUntWC = " 'TABLE', REMARKS, "
            + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'T' " //$NON-NLS-1$ //$NON-NLS-2$
            + "AND NOT (CREATOR IN ('SYSIBM', 'SYSCAT', '" + catalogSchema + "'))"; //$NON-NLS-1$ //$NON-NLS-2$

        String tablesTSWC = " 'TABLE', REMARKS, "
            + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'T' " //$NON-NLS-1$ //$NON-NLS-2$
            + "AND TABSCHEMA <> 'SYSIBM' AND TABSCHEMA <> 'SYSCAT' AND TABSCHEMA <> '" + catalogSchema + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        
        String tablesTSWCISeries = " 'TABLE', REMARKS, "
           + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE (TYPE = 'T' OR TYPE = 'P') " //$NON-NLS-1$ //$NON-NLS-2$
           + "AND TABLE_SCHEMA <> 'QSYS2' AND TABLE_SCHEMA <> 'QSYS2' AND TABLE_SCHEMA <> '" + catalogSchema + "'"; //$NON-NLS-1$ //$NON-NLS-2$

        String viewsC = " 'VIEW', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'V'"; //$NON-NLS-1$

        String viewsCISeries = " 'VIEW', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE (TYPE = 'V' OR TYPE = 'L') "; //$NON-NLS-1$
        
        String aliasC = " 'ALIAS', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'A'"; //$NON-NLS-1$

        // Synonym rows carry a single blank instead of REMARKS, and the always-true WHERE 1=1 lets
        // the appended AND predicates attach.
        String synonymsC = " 'SYNONYM', '" + " " + "', " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE 1=1";

        String hierarchyC = " 'HIERARCHY', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'H'";

        String nicknameC = " 'NICKNAME', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'N'";

        String summaryC = " 'SUMMARY', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TYPE = 'S'";

        String systemC = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE CREATOR = '" + catalogSchema
            + "'";

        String systemTSWC = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TABSCHEMA = '" + catalogSchema + "'";
        
        String systemTSWCISeries = " 'SYSTEM TABLE', REMARKS, " + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM ? WHERE TABLE_SCHEMA = '" + catalogSchema
        + "'";

        String[] typesToReturn = (String[]) ddaSource.getArgument(4);
        // The type array is read before release. After this line ddaSource is not used again.
        ddaSource.release();
        
        // Use TABLES on LUW, SYSTABLES on iSeries and z/OS
        String tableStr = "." + "TABLES";
        
        String selectStatementSys = selectTableUnt;
        String whereClause = tableInClauseReplacements;
        
        if (isISeries) // use SYSTABLES and use different table columns
        {
            tableStr = "." + "SYSTABLES";
            selectStatementSys = selectTableISeries;
            whereClause = tableInClauseReplacementsIS;
        }
        else if (isZos)
        {
            tableStr = "." + "SYSTABLES";
            selectStatementSys = selectTableZOS;
            whereClause = tableInClauseReplacementsZOS; 
        }
        
        String[] systemTableTablesReplaceSource = new String[]
                {
                "?", catalogSchema + tableStr};  

        String[] synonymReplaceSource = new String[]
            {
                "?", catalogSchema + ".SYSSYNONYMS" };
        
        StringBuilder sNewQuery = new StringBuilder();
        
        boolean aliasEntered = false;

        if (typesToReturn == null)
        {
            // Types with no matching branch below, such as TEMPORARY TABLE, leave selectStatement
            // null and add no select.
            typesToReturn = this.getTableTypes();
        }
            
        for (int i = 0; i < typesToReturn.length; i++)
        {
            String selectStatement = null;
            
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

            // aliasEntered is shared with the synonym branch, so ALIAS and SYNONYM(S) together
            // produce only one alias select off z/OS.
            if (typesToReturn[i].equals("ALIAS") && !aliasEntered)
            {
                selectStatement = selectStatementSys + aliasC;
                aliasEntered = true;
            }

            if (typesToReturn[i].equals("SYNONYMS") || typesToReturn[i].equals("SYNONYM"))
            {
                if (isZos)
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
            
            if (selectStatement != null) 
            {
                StringBuilder queryBuffer = new StringBuilder();

                // Replace the "?" placeholder with the catalog table to select from
                if (!typesToReturn[i].equals("SYNONYMS") && !typesToReturn[i].equals("SYNONYM") || !isZos)
                {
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
                
                if (sNewQuery.length() > 0)
                {
                    // UNION, not UNION ALL, also removes duplicate rows across the selects.
                    sNewQuery.append(unionKeyword);
                }
                sNewQuery.append(unionPart);
            }
        } // end for

        ddaSql = sNewQuery.toString();
        
        // If no requested type produced a select, an empty string is returned without ORDER BY,
        // rather than null.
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
    public String getTablePrivilegesSql(DB2ArgumentSource ddaSource, DB2QueryTransform transform, boolean useSecureGroups)
    {
        if (this.useDefaultTypes)
        {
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
    
        String whereClause = buildWhereClause(
            ddaSource,
            new String[] {" AND A.TABSCHEMA ", " AND A.TABNAME "},
            getParameterValues(ddaSource, 2, 3),
            new int[] {2, 3});
        
        // Role-derived grants are included only when the server reports role support.
        // isRoleAuthAvailable is not consulted here.
        boolean isSecurityOn_AUTH_TABAUTH = (connection.serverInfo.supportsRoles());
        
        if (useSecureGroups)
        {
            sqlQuery.append("SELECT DISTINCT '" + catalogName + "', A.TABSCHEMA, A.TABNAME,");

            appendTypeCase(sqlQuery).append(",");
            
            sqlQuery.append(" A.REMARKS, "
                    + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
            sqlQuery.append(" FROM " + catalogSchema + ".TABLES A");
            sqlQuery.append(", " + catalogSchema + ".TABAUTH B");
            // The authorization IDs considered are the user's groups, the user itself, PUBLIC and
            // 'PUBLIC*', plus roles when roles are supported. A table matching several IDs is
            // collapsed by DISTINCT.
            sqlQuery.append(", TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + userId + "')) AS D");
            sqlQuery.append(" UNION");
            sqlQuery.append(" SELECT * FROM (VALUES '" + userId + "','PUBLIC','PUBLIC*') AS V");
            
            if (isSecurityOn_AUTH_TABAUTH)
            { 
                sqlQuery.append(" UNION");
                sqlQuery.append(" SELECT DISTINCT ROLENAME FROM " + catalogSchema + ".ROLEAUTH WHERE GRANTEE = '" + userId + "' AND GRANTEETYPE = 'U'");
                sqlQuery.append(" UNION");
                sqlQuery.append(" SELECT DISTINCT ROLENAME FROM " + catalogSchema + ".ROLEAUTH F, TABLE(SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + userId + "')) AS E ");
                sqlQuery.append("WHERE F.GRANTEE = E.GROUP AND GRANTEETYPE = 'G'");
            }
            
            sqlQuery.append(" ) AS C (GROUP)");
            sqlQuery.append(" WHERE B.GRANTEE = C.GROUP AND");
            // A grant counts if SELECTAUTH is 'Y' or 'G'. For an alias, the grant is matched
            // against the alias's base table name.
            sqlQuery.append(" (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') AND" +
            		" ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) OR (A.TYPE = 'A' AND" +
            		" A.BASE_TABNAME = B.TABNAME)) AND A.TABSCHEMA = B.TABSCHEMA");
        }
        else
        {
            sqlQuery.append("SELECT DISTINCT '" + catalogName + "', A.TABSCHEMA, A.TABNAME,");
            appendTypeCase(sqlQuery).append(",");
            sqlQuery.append(" A.REMARKS, "
                    + "nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)");
            sqlQuery.append(" FROM " + catalogSchema + ".TABLES A");
            sqlQuery.append(" WHERE 1 = 1");
        }
        
        // The type filter starts with AND, so both branches above must already end inside a WHERE
        // clause.
        appendTypeFilter(sqlQuery, requestedTypes);
        
        sqlQuery.append(whereClause);
        sqlQuery.append(" ORDER BY 4, 2, 3 FOR FETCH ONLY");
        ddaSource.release();

        return sqlQuery.toString();
    }
}
