package macromedia.jdbc.db2;

import java.sql.DatabaseMetaData;
import java.util.LinkedHashMap;
import macromedia.jdbc.db2base.CatalogCall;
import macromedia.jdbc.db2base.CatalogContext;

public class DB2CatalogQueryBuilder {

    /**
     *  The catalog name for the DBMS.
     */
    public String catalogName = null;
    
    
    /**
     *  The current Connection.
     */
    private DB2ImplConnection connection;
    
    /**
     *  Schema that qualifies the system catalog tables.
     */
    private String schemaName;
    
    /**
     *  Authorization id checked against the privilege tables.
     */
    private String authId;
    
    private boolean isLuw;
    
    
    
    // --------------------- CATALOG QUERY SPECIFIC VALUES -----------------

    /**
     *  Catalog query string for UNION ALL.
     */
    public static String unionAll = " UNION ALL ";

    /**
     * Catalog query string for UNION.
     */
    public static String union = " UNION ";
    
    
    /**
     *  Table types that can be requested.
     */
    public static final String[] tableTypes = new String[] {
            "ALIAS", 
            "SYNONYM", 
            "SYSTEM TABLE", 
            "TABLE", 
            "TEMPORARY TABLE",
            "VIEW"
    };
    
    private Short clobType = null;
    
    private Short queryTimeout = null;

    /**
     *  When set, the tables query is built as one union per requested type.
     */
    private boolean hasFilter = false;
    
    private LinkedHashMap<String, String> nameCache = null;
    
    /**
     * Builds the query for the tables of the requested types, optionally
     * limited to the tables the user may select from.
     */
    public String buildTableTypesQuery(CatalogCall call, CatalogContext cr, boolean priv){
        // When hasFilter is set, the whole request goes to the per-type union builder, and nothing
        // below runs.
        if (hasFilter) {
            return buildTableTypesUnionQuery(call, cr, priv);
        }
        cr.reset();
        
        String cName = (String) call.getParameter(1);
        // A catalog that does not match yields null, meaning no query. The call is released on
        // this path too, since the normal release below is never reached.
        if (cName != null && !matchesCatalog(cName)) {
            call.release();
            return null;
        }
        
        
        int[] sciParams = {2, 3};
        
        /*
         *  optional parameter: "types"
         */
        String[] types = (String[]) call.getParameter(4);
        // A null types array means all types. An empty array matches nothing and returns null,
        // which is different from null.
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
                // The five nullif(1, 1) columns yield typed NULLs. They keep this arm's column
                // count equal to the SYSTABLES arm so UNION can combine them.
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
                    // nameCache must hold a "SYSTEM TABLE" entry before a privileged call, or
                    // "null" is spliced into the SQL.
                    String tmpCond = nameCache.get("SYSTEM TABLE");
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

        // The call is released only after all parameters have been read.
        call.release();
        
        // ORDER - FETCHONLY
        return queryBuilder.append(" ORDER BY 4, 2, 3 FOR FETCH ONLY").toString();
        
    }
    
    
    
    /**
     * Builds the tables query as a union of one select per requested table type.
     */
    public String buildTableTypesUnionQuery(CatalogCall call, CatalogContext cr, boolean priv){
        cr.reset();

        String[] filters = {" AND A.CREATOR ", " AND A.NAME "};

        String cName = (String) call.getParameter(1);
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
        
        // System schemas and the catalog schema itself are excluded from TABLE rows. Those objects
        // are reported only under SYSTEM TABLE.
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

        // Without the privilege check, every select drops the SYSTABAUTH join and grantee test.
        // The column list stays the same so the union arms still line up.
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
        
        // Rows from every select are sorted by column 4 (the type label), then creator and name,
        // so the order of the union arms does not matter.
        String order_fetch = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        
        
                
        String[] tType = (String[])call.getParameter(4);
        call.release();
        
        StringBuilder searchBuild = new StringBuilder(); 
        boolean alias_done = false;

        if (tType == null)
            tType = getTableTypes();
        
        // Unrecognized type names produce no select and are skipped. If none match, the result is
        // an empty string, not null.
        for (int i=0; i < tType.length; i++) {
        	
        	String current = null;
        	
            if (tType[i].equals("TABLE")) current = head_query + tableSql;
            if (tType[i].equals("VIEW")) current = head_query + viewSql;
            // ALIAS and, on servers other than type 3, SYNONYM share the alias select. alias_done
            // keeps it from appearing twice when both types or duplicates are requested.
            if (tType[i].equals("ALIAS") && !alias_done) {current = head_query + aliasSql;alias_done = true;};
            if (tType[i].equals("SYNONYMS") || tType[i].equals("SYNONYM")) {
                // only server type 3 lists real synonyms, otherwise aliases stand in for them
                if (connection.serverInfo.serverType == 3)
                    current = head_query + synonymSql;
                else if (!alias_done) {current = head_query + aliasSql;alias_done = true;}
            }
            if (tType[i].equals("NICKNAME")) current = head_query + nicknameSql;
            if (tType[i].equals("SUMMARY TABLE")) current = head_query + summarySql;
            if (tType[i].equals("HIERARCHY TABLE")) current = head_query + hierarchySql;
            if (tType[i].equals("SYSTEM TABLE")) current = head_query + systableSql;
            
            if (current != null) {
                String result = current + where;
                // Selects are joined with UNION rather than UNION ALL, so duplicate rows across
                // arms collapse into one.
                if (searchBuild.length()>0) searchBuild.append(union);
                searchBuild.append(result);
            }
        }

        // copy to result
        String mQuery = searchBuild.toString();
        // The ORDER BY is added only when at least one select was built. An empty request stays
        // empty rather than becoming a bare " ORDER BY ..." fragment.
        if (mQuery != null && mQuery.trim().length()>0)
            mQuery += order_fetch;
                
        return mQuery;  
        
    }

    
    /**
     *  Builds the query for the foreign keys between a primary key table
     *  and a foreign key table, one select per delete rule.
     */
    public String buildForeignKeysQuery(CatalogCall call, CatalogContext context){
        context.reset();
        
        String cName = (String) call.getParameter(1);
        String fkCatalog = (String) call.getParameter(5);        
        // The foreign key catalog (parameter 5) is checked even when null, unlike the primary key
        // catalog. Whether null passes depends on matchesCatalog.
        if ((cName != null && !matchesCatalog(cName)) || !matchesCatalog(fkCatalog)) {
            call.release();
            return null;
        }
        
        String catalog = catalogName;
        // filterClause, patterns and sciParams are parallel arrays. Empty strings and -1 mark the
        // two catalog slots (parameters 1 and 5), which take no filter. Slots 1-2 map to
        // parameters 2-3 and slots 4-5 to parameters 6-7.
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
        	" AND IT.DEFINER = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" +   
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
        	" AND IT.DEFINER = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" +   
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
        	" AND IT.DEFINER = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" + 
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
        	" AND IT.DEFINER = KT.TABSCHEMA AND IT.TABNAME = KT.TABNAME" + 
        	" AND KT.TABSCHEMA = RT.REFTABSCHEMA AND KT.TABNAME = RT.REFTABNAME" +
        	" AND RT.DELETERULE = 'R'";

        String where = buildWhereClause(call, filterClause, patterns, sciParams);
        // Sorting by columns 6, 7 and 9 orders the rows by foreign key schema, foreign key table
        // and key sequence.
        String query = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
        
        call.release();
        // The same where clause is appended after each of the four selects so every arm is
        // filtered alike. UNION ALL is used because the delete rules are disjoint, so no
        // duplicates can occur.
        return query1 + where + unionAll + query2 + where + unionAll + query3 + where + unionAll + query4 + where + query;
    }

    
    // ---------------------------------------------------------------
    
    /**
     * Builds the query for index information, optionally limited to unique indexes,
     * followed by one statistics row per table.
     */
    public String buildIndexInfoQuery(CatalogCall call, CatalogContext context){
        context.reset();
        String cName = (String) call.getParameter(1);
        if (cName != null && !matchesCatalog(cName)) {
            call.release();
            return null;
        }
        String catalog = catalogName;
        String[] indexFilter = {" AND IT.TABSCHEMA ", " AND IT.TABNAME "};
        String[] tableFilter = {" AND TABSCHEMA ", " AND TABNAME "};
        String[] patterns = getParameterValues(call, 2, 3);
        int[] sciParams = {2, 3};
        // Unboxing throws NullPointerException if parameter 4 is null.
        boolean unique = (Boolean) call.getParameter(4);

        // The CASE maps UNIQUERULE 'D' to 1 and everything else to 0. This fills the fourth
        // column, which the ORDER BY sorts first.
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
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'CLUS' AND IT.UNIQUERULE = 'U'";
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
                + " AND IU.INDSCHEMA = IT.INDSCHEMA AND IT.INDEXTYPE = 'REG' AND IT.UNIQUERULE = 'U'";
        String indexWhere = buildWhereClause(call, indexFilter, patterns, sciParams);
        // The statistics row uses NULLIF('','') to yield typed NULLs where an index row has names,
        // keeping the column count equal to the index selects.
        String statisticSql = "SELECT '" + catalog + "', TABSCHEMA, TABNAME, 0,"
                + " NULLIF('',''), NULLIF('',''), " + DatabaseMetaData.tableIndexStatistic + ","
                + " 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')" + " FROM " + schemaName
                + ".TABLES WHERE TABNAME <> ' '";
        // The statistics select reads an unaliased table, so it needs its own filter prefixes. It
        // uses the same patterns and parameter mapping as the index filter.
        String tableWhere = buildWhereClause(call, tableFilter, patterns, sciParams);
        // Rows are sorted by non-unique flag, then type, then index name, then column sequence.
        String order = " ORDER BY 4, 7, 6, 8 FOR FETCH ONLY";
        new StringBuilder();
        call.release();
        String query = null;
        // When unique is set, only indexes with UNIQUERULE 'U' are selected. The statistics row is
        // added in both cases.
        if (unique) {
            query = uniqueClusteredSql + indexWhere + unionAll + uniqueOtherSql + indexWhere + unionAll + statisticSql + tableWhere;
        } else if (!unique) {
            query = clusteredSql + indexWhere + unionAll + otherSql + indexWhere + unionAll + statisticSql + tableWhere;
        }
        return query + order;
    }

}
