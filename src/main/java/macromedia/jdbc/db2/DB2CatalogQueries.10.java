package macromedia.jdbc.db2;

import java.sql.DatabaseMetaData;

import macromedia.db2util.SqlTextUtil;
import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2CatalogContext;

/**
 * Return the DB2 queries associated with metadata calls
 */
public class DB2CatalogQueries
{

    /**
     *	The catalog name
     */
    public String             catalogName = null;

    private boolean         initialized = false;
    private String            schemaName;
    private Short             cachedShort = null;

    public static String unionAll = " UNION ALL ";
    private boolean hasFilter = false;
    
    /**
     * Return the query that describes the access rights for a table.
     */
    public String getColumnPrivileges(DB2ArgumentSource ddd,
            DB2CatalogContext ddb) 
    {
        String colsql = "TABLE_CAT ";
        String schemasql = "TABLE_SCHEM ";
        String tablesql = "TABLE_NAME ";

        String [] whereCond = { " AND " + colsql ,
                " AND " + schemasql ,
                " AND " + tablesql      
        };
        // Arguments 1 to 3 become whereArgs[0..2], so slot i of whereReplace, whereCond and
        // whereArgs all describe the same argument.
        String[] whereArgs = getParameterValues(ddd,1,3);
        int[] whereReplace = {1,2,3};
        // This must run before ddd.clear(), because buildWhereClause reads the search-pattern flag
        // of each argument from ddd.
        String whereClause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
                
        ddd.clear();

        StringBuilder sql = new StringBuilder();
        // The filter clause starts with " AND ", so it can follow the fixed GRANTEE condition
        // directly.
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
    public String getBestRowIdentifier(DB2ArgumentSource ddd, DB2CatalogContext ddb) 
{
        // Both arguments are unboxed without a check, so a null or differently typed argument 1 or
        // 12 throws here.
        ddb.prepare();

        // These conditions have no leading AND because each sub-select ends its fixed text with
        // "WHERE" or "AND ". Two or more conditions would still need AND between them.
        String[] ICwhereCond = { " TABLE_SCHEMA " , " TABLE_NAME " };

        String[] wAna = {" CT.TABLE_SCHEMA " , " CT.TABLE_NAME " };

        String[] whereArgs = getParameterValues(ddd, 10, 11);
        int[] whereReplace = {10, 11};

        // Both arguments are unboxed without a check, so a null or differently typed argument 1 or
        // 12 throws here.
        int scope = ((Integer)ddd.getArgument(1)).intValue();
        boolean nullable = ((Boolean)ddd.getArgument(12)).booleanValue();

        String sql = "";
        String subSql1 = "";

        String subSql2 = "SELECT 0, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM  " 
                + schemaName
                + ".SYSCOLUMNS WHERE ";

        String subSql3 = "SELECT 1, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM  " 
                + schemaName 
                + ".SYSCOLUMNS WHERE IS_NULLABLE = 'N' AND ";

        String subSql4 = "SELECT 1, CT.COLUMN_NAME, 0, CT.DATA_TYPE, CT.LENGTH, 0, CT.NUMERIC_SCALE, 1 FROM "
                            + schemaName 
                            + ".SYSCOLUMNS CT, "
                            + schemaName 
                            + ".SYSKEYS KT, "
                            + schemaName 
                            + ".SYSINDEXES IT WHERE KT.INDEX_OWNER = IT.INDEX_OWNER AND KT.INDEX_NAME = IT.INDEX_NAME AND KT.COLUMN_NAME = CT.COLUMN_NAME AND ";

        String subSql5 = "SELECT 2, CT.COLUMN_NAME, 0, CT.DATA_TYPE, CT.LENGTH, 0, CT.NUMERIC_SCALE, 1 FROM " 
                        + schemaName 
                        + ".SYSINDEXES IT, "
                        + schemaName 
                        + ".SYSCOLUMNS CT WHERE IT.TABLE_SCHEMA = CT.TABLE_SCHEMA AND IT.TABLE_NAME = CT.TABLE_NAME AND ";

         // Two clauses are built from the same arguments: one with bare column names for the first
         // select, and one with the CT alias for the joined selects.
         String clause1 = buildWhereClause(ddd, ICwhereCond, whereArgs, whereReplace);
         // buildWhereClause writes the escaped form back into whereArgs, so this second call
         // receives values that were already escaped once.
         String clause2 = buildWhereClause(ddd, wAna, whereArgs, whereReplace);
         String subSql6 = " ORDER BY 1 FOR FETCH ONLY";

         ddd.clear();
         Object useModern = null;

        // Nullable columns are included only when nullable is true and scope is 0. Otherwise only
        // columns with IS_NULLABLE = 'N' are returned.
        if (nullable && scope == 0) {
            subSql1 = subSql2;
        } else {
            subSql1 = subSql3;
        }

        subSql1 += clause1;

        sql += subSql1;

        // Scope 1 appends index key columns and scope 2 appends indexed-table columns. Any other
        // scope returns only the first select.
        if (scope == 1) {
            sql += unionAll + subSql4 + clause2;
        }

        if (scope == 2) {
            sql += unionAll + subSql5 + clause2;
        }

        // The first select column holds the literal 0, 1 or 2, so ORDER BY 1 lists rows by that
        // value.
        sql += subSql6;

        return sql;
    }

    /**
     * Return the query that describes the version columns for a table.
     */
    public String getVersionColumns(DB2ArgumentSource ddd, DB2CatalogContext ddb) {
        ddb.prepare();

        String[] whereCond = {" AND TABLE_SCHEMA " , " AND TABLE_NAME " };
        String tablecatalog = (String) ddd.getArgument(1);
        // A null catalog, an empty catalog or one equal to catalogName passes. Any other catalog
        // gives a null query and clears the arguments first.
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.clear();
			return null;
		}
		else
			tablecatalog = catalogName;
			
        String[] whereArgs = getParameterValues(ddd, 10, 11);
        int[] whereReplace = {10, 11};
        StringBuilder sql = new StringBuilder();

        String clause = buildWhereClause(ddd, whereCond, whereArgs, whereReplace);
        ddd.clear();

        sql.append("SELECT 0, COLUMN_NAME, 0, DATA_TYPE, LENGTH, 0, NUMERIC_SCALE, 0 FROM ");
        sql.append(schemaName);

        // The optional schema and table conditions start with " AND " and are appended after this
        // fixed filter.
        sql.append(".SYSCOLUMNS WHERE IS_NULLABLE = 'N' AND COLUMN_DEFAULT IN ('S', 'U')"); 

        sql.append(clause);

        return sql.toString();
    }

    /**
     * Return the query for the set of primary keys of a table.
     */
    public String getPrimaryKeys(DB2ArgumentSource ddd, DB2CatalogContext ddb)
    {
        ddb.prepare();

        String tablecatalog = (String) ddd.getArgument(1);
        // A catalog that matchesCatalog rejects gives a null query. A passing catalog is replaced
        // by catalogName, which is then embedded as a quoted literal.
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.clear();
			return null;
		}
		else
			tablecatalog = catalogName;
			
        String[] whereCond = {" AND T1.TABLE_SCHEMA " ,
                " AND T1.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 2,3);
        int[] whereReplace = {2,3};
        
		StringBuilder sql = new StringBuilder();

        // The catalog is written into the SQL inside single quotes without escaping.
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

		ddd.clear();
        return sql.toString();
    }

    /**
     * Returns the query for all of the foreign key columns that
       * reference the specified table's primary key columns.
       */
    public String getExportedKeys(DB2ArgumentSource ddd, DB2CatalogContext ddb) {
        ddb.prepare();
        
        String tablecatalog = (String) ddd.getArgument(1);
        // A catalog that matchesCatalog rejects gives a null query. A passing catalog is replaced
        // by catalogName, which is then embedded as a quoted literal.
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.clear();
			return null;
		}
		else
			tablecatalog = catalogName;

        String[] whereCond = {" AND PK.TABLE_SCHEMA " ,
                " AND PK.TABLE_NAME " };
        
        String[] whereArgs = getParameterValues(ddd, 2, 3);

        int[] whereReplace = {2, 3};
        
		StringBuilder sql = new StringBuilder();

        // These are fixed JDBC codes: 3 is DatabaseMetaData.importedKeyNoAction and 7 is
        // importedKeyNotDeferrable. Only DELETE_RULE comes from the catalog.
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
        ddd.clear();
        return sql.toString();
    }

    /**
     * Returns the query for the primary key columns that are referenced
       * by the specified table's foreign key columns (i.e. the keys that
       * the specified table imports).
       */
    public String getImportedKeys(DB2ArgumentSource ddd, DB2CatalogContext ddb) {
        ddb.prepare();

        // Imported keys filter on the foreign-key side, so the catalog, schema and table come from
        // arguments 5 to 7 instead of 1 to 3.
        String tablecatalog = (String) ddd.getArgument(5);
        if (tablecatalog !=null && !matchesCatalog(tablecatalog)) {
			ddd.clear();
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
        String temp = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
        sql.append(clause);
        sql.append(temp);
        ddd.clear();
        return sql.toString();
    }

    /**
     * Describes how foreign key columns reference a specified table's primary
       * key columns.
       */
    public String getCrossReference(DB2ArgumentSource ddd, DB2CatalogContext ddb) {
        ddb.prepare();

        String primaryTable = (String) ddd.getArgument(1);
        
        String foreignTable = (String)ddd.getArgument(5);
        
        
        // foreignTable has no null guard, but matchesCatalog returns true for null, so a null
        // foreign catalog passes.
        if ( (primaryTable !=null && !matchesCatalog(primaryTable))
        		|| !matchesCatalog(foreignTable)  ){
			ddd.clear();
			return null;
		}
		else{
			primaryTable = catalogName;
			foreignTable = catalogName;
		}

        // Slots with -1 in whereReplace are skipped by buildWhereClause. Their empty conditions
        // only keep the three arrays aligned.
        String[] whereCond = { "", " AND PK.TABLE_SCHEMA " ,
                " AND PK.TABLE_NAME ", "", " AND FK.TABLE_SCHEMA ", " AND FK.TABLE_NAME " };
        
        // When stop is 0, getParameterValues returns every positional argument from index 0, sized
        // by the argument count. buildWhereClause still reads whereArgs[i] using the slot index i
        // of whereReplace.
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
        ddd.clear();
        return sql.toString();
    }

    /**
     * Return the query that describes the set of indexes associated
       * with the table.
       */
    public String getIndexInfo(DB2ArgumentSource ddd, DB2CatalogContext ddb) {
        ddb.prepare();

        String temp = "";
        String tableCatalog = (String)ddd.getArgument(1);
        // 3 is DatabaseMetaData.tableIndexOther. Every index row is reported with this type.
        int indexType = 3;
        if (tableCatalog !=null && !matchesCatalog(tableCatalog)) {
			ddd.clear();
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
        
        // The two index selects differ only in the UNIQUERULE IN('U','P') filter, which is applied
        // when argument 4 is true.
        boolean index = ((Boolean)ddd.getArgument(4)).booleanValue();
        
		StringBuilder cbuf = new StringBuilder();

        String clause = null;
        String uniqueIndexClause = null;
 
        if (index == false) {
			cbuf.append("SELECT '");
			cbuf.append(tableCatalog);
			cbuf.append("', TABLE_SCHEMA, TBNAME, 1,");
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
			// Index rows carry 1 in column 4 and the statistics row carries 0. ORDER BY 4
			// therefore lists the statistics row before the index rows.
			cbuf = new StringBuilder();
			cbuf.append("SELECT '");			
			cbuf.append(tableCatalog);
			cbuf.append("', TABLE_SCHEMA, TBNAME, 1,");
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
        // NULLIF('','') yields a typed NULL, which keeps the UNION ALL column list aligned with
        // the index select.
        cbuf.append(" NULLIF('',''), NULLIF('',''), ");
        cbuf.append(DatabaseMetaData.tableIndexStatistic);
        cbuf.append(",");
        cbuf.append(" 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')");
        cbuf.append(" FROM ");
        cbuf.append(schemaName); 
        cbuf.append(".SYSTABLES WHERE NAME <> ' ' ");

        // The same whereArgs array is reused here, and it was already escaped in place by the call
        // above.
        String clause1 = buildWhereClause(ddd, whereCond1, whereArgs, whereReplace);

        temp = " ORDER BY 4, 7 , 6, 8 FOR FETCH ONLY";
        // Clearing is deferred until both clauses are built, because each call reads the
        // search-pattern flags.
        ddd.clear();
        StringBuilder sql = new StringBuilder();
        // Both branches append the same parts. Only uniqueIndexClause differs between them.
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
        // With stop > 0, arguments start..stop are read through getArgument; for example, 10 and
        // 11 give a two-entry array. Otherwise all arguments are read positionally from 0. With
        // stop <= 0 and no arguments, values stays null and the loop does not run.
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

            // A value that is not a String, Integer or Boolean, including null, leaves its entry
            // null, and buildWhereClause then drops that condition.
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
                    // A blank or all-space value is never treated as a pattern.
                    if (nspl > 0) {
                        int ind = -1;
                        // This searches the untrimmed value, whereas the '_' check below uses the
                        // trimmed value and its length.
                        int idx = values[j].indexOf("\\");
                        if (idx < 0) {
                            // A '_' anywhere but the first or last position is not taken as a pattern
                            idx = nsp.lastIndexOf("_");
                            // Only the last '_' is checked. For "MY_TAB", idx is 2 and the length
                            // is 6, so it is not a pattern. For "TAB_", idx is 3, which is the
                            // last position, so it is.
                            if (idx > 0 && idx < nspl - 1) {
                                idx = -1;
                            }
                        } else if (idx + 1 < values[j].length()) {
                            // A backslash counts as an escape only before '_', '%' or another
                            // backslash. For example, "A\B" becomes "AB" and then falls through to
                            // the '%' check.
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
                            // After the '_' and backslash tests, a '%' anywhere marks the value as
                            // a pattern.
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
            // j advances for every argument, including skipped or null ones, so values stays
            // positionally aligned with start..stop.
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

                    // Non-positive positions consume a slot in all three arrays but produce no
                    // SQL.
                    if (cColIndex <= 0) {
                    /*
                    * If variable is -ve ; there is no placeholder
                    * for it in "whereArgs"
                    */
                        continue;
                    }

                    // The flag is read by position in ddd, while the value is read by slot i in
                    // whereArgs.
                    boolean isSearchPattern = ddd.isSearchPattern(cColIndex);

                    // skip the condition if the value is null
                    if (whereArgs[i] != null) {
                        // The escaped value is stored back into the caller's array, so the array
                        // is changed by this call.
                        whereArgs[i] = SqlTextUtil.escapeLiteral(whereArgs[i]);

                        String whereOper = null;
                        String param = "?";
                        String[] values = new String[2];
                        values[0] = param;
                        values[1] = whereArgs[i];

                        if (isSearchPattern) {
                            // The backslash escape matches the escapes that getParameterValues
                            // keeps in pattern values.
                            whereOper = whereCond[i] + " LIKE ? ESCAPE '\\'";
                        } else {
                            whereOper = whereCond[i] + " = ? ";
                        }

                        // The "?" in whereOper is replaced by the escaped value, so the clause
                        // contains literals rather than bind markers.
                        SqlTextUtil.appendReplacing(whereOper, values, cbuf, true);
                    }
                }
                return cbuf.toString();
            }

    /**
     * This returns true when either name is null or the argument is the empty string. Otherwise it
     * requires an exact, case-sensitive match with catalogName.
     */
    final boolean matchesCatalog(String schemaName_)
		{
			boolean equalNames = false;
			
			if((schemaName_ == null) || (catalogName == null))
				equalNames = true;
			else if( schemaName_.equals(catalogName) || schemaName_.equals("") )
				equalNames = true;
			
			return equalNames;			
		}	

}
