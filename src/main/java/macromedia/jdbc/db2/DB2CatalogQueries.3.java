package macromedia.jdbc.db2;
import macromedia.jdbc.db2base.MetadataArguments;
import macromedia.jdbc.db2base.MetadataContext;

public class DB2CatalogQueries {
    public String catalogName = null;
    public static String unionAll = " UNION ALL ";
    public static String union = " UNION ";
    public static final String[] luwTableTypes = {"ALIAS", "HIERARCHY TABLE", "NICKNAME", "SUMMARY TABLE", "SYNONYMS", "SYSTEM TABLE", "TABLE", "VIEW"};
    private DB2ImplConnection connection;
    private String schemaName;
    private String authId;
    private boolean hasFilter = false;

    public String getTablesQuery(MetadataArguments arguments, MetadataContext context, boolean includeAlias) {
        context.begin();
        String[] filterColumns = {" AND A.TABSCHEMA ", " AND A.TABNAME "};
        String catalog = (String) arguments.getArgument(1);
        // A catalog that does not match this connection gives no query at all; a null catalog
        // means no restriction.
        if (catalog != null && !matchesCatalog(catalog)) {
            arguments.release();
            return null;
        }
        // From here on the connection's own catalog name is used in the output, whatever case or
        // spelling the caller passed in the argument that matched it.
        catalog = this.catalogName;
        String[] param = getParameterValues(arguments, 2, 3);
        int[] filterIndices = {2, 3};
        String whereClause = buildWhereClause(arguments, filterColumns, param, filterIndices);
        String sql = null;
        boolean isLuw = connection.serverInfo.isLuw();
        if (includeAlias) {
            if (isLuw) {
                // grants may also come from the user's groups and roles
                sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B," + " TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS D" + " UNION" + " SELECT * FROM (VALUES '" + authId + "','PUBLIC','PUBLIC*')" + " UNION" + " SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH WHERE GRANTEE = '" + authId + "' AND GRANTEETYPE = 'U'" + " UNION" + " SELECT DISTINCT ROLENAME FROM " + schemaName + ".ROLEAUTH F, TABLE(SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS E WHERE F.GRANTEE = E.GROUP AND GRANTEETYPE = 'G'" + " ) AS C (GROUP)" + " WHERE B.GRANTEE = C.GROUP AND" + " (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') " + "AND ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) " + "OR (A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME)) " + "AND A.TABSCHEMA = B.TABSCHEMA";
            } else {
                sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B," + " TABLE (SELECT DISTINCT GROUP FROM TABLE (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID('" + authId + "')) AS D" + " UNION" + " SELECT * FROM (VALUES '" + authId + "','PUBLIC','PUBLIC*') AS V" + " ) AS C (GROUP)" + " WHERE B.GRANTEE = C.GROUP AND" + " (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G') " + "AND ((A.TYPE <> 'A' AND A.TABNAME = B.TABNAME) " + "OR (A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME)) " + "AND A.TABSCHEMA = B.TABSCHEMA";
            }
        } else {
            sql = "SELECT DISTINCT '" + catalog + "', A.TABSCHEMA, A.TABNAME," + " CASE WHEN  A.TABSCHEMA = '" + schemaName + "' THEN 'SYSTEM TABLE'" + " WHEN  A.TABSCHEMA = 'SYSIBM' THEN 'SYSTEM TABLE'" + " ELSE CASE A.TYPE" + " WHEN 'A' THEN 'ALIAS'" + " WHEN 'H' THEN 'HIERARCHY'" + " WHEN 'N' THEN 'NICKNAME'" + " WHEN 'S' THEN 'SUMMARY'" + " WHEN 'T' THEN 'TABLE'" + " WHEN 'V' THEN 'VIEW'" + " END" + " END," + " A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1)" + " FROM " + schemaName + ".TABLES A" + " WHERE 1 = 1";
        }
        // All three generated statements sort by column 4 (the type label), then schema, then
        // name, so the CASE labels decide the row order across types.
        String endClause = " ORDER BY 4, 2, 3 FOR FETCH ONLY";
        String[] tableTypes = (String[]) arguments.getArgument(4);
        arguments.release();
        StringBuilder buffer = new StringBuilder(sql);
        boolean includeSysTables = true;
        if (tableTypes == null) {
            tableTypes = getTableTypes();
        }
        String filterClause = null;
        // An empty type array leaves filterClause null, so no IN list and no system-schema
        // exclusion is appended and every type is returned.
        if (tableTypes.length > 0) {
            filterClause = " AND A.TYPE IN (";
            includeSysTables = false;
        }
        boolean foundAlias = false;
        for (int k = 0; k < tableTypes.length; k++) {
            String type = tableTypes[k];
            if (type.equals("TABLE")) {
                // The comma is keyed on the array position, not on whether anything was already
                // written, so a list starting with an unmapped name such as "SYSTEM TABLE" yields
                // "IN (,'T')"; keep this in mind when reordering the branches.
                if (k > 0) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'T'";
            } else if (type.equals("VIEW")) {
                if (k > 0) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'V'";
            } else if (type.equals("ALIAS") || type.equals("SYNONYMS") || type.equals("SYNONYM")) {
                // aliases and synonyms share the catalog type 'A'
                if (!foundAlias) {
                    foundAlias = true;
                    if (k > 0) {
                        filterClause = filterClause + ",";
                    }
                    filterClause = filterClause + "'A'";
                }
            } else if (type.equals("NICKNAME")) {
                if (k > 0) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'N'";
            } else if (type.equals("SUMMARY TABLE")) {
                if (k > 0) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'S'";
            } else if (type.equals("HIERARCHY TABLE")) {
                if (k > 0) {
                    filterClause = filterClause + ",";
                }
                filterClause = filterClause + "'H'";
            } else if (type.equals("SYSTEM TABLE")) {
                includeSysTables = true;
            }
        }
        if (tableTypes.length > 0) {
            filterClause = filterClause + ")";
        }
        if (filterClause != null) {
            buffer.append(filterClause);
        }
        // When the caller names types but not "SYSTEM TABLE", rows from SYSCAT and SYSIBM are
        // dropped; a null type list is replaced by getTableTypes() first and, if that list is
        // non-empty, gets the same exclusion.
        if (!includeSysTables) {
            buffer.append(" AND A.TABSCHEMA != 'SYSCAT' AND A.TABSCHEMA != 'SYSIBM'");
        }
        buffer.append(whereClause);
        String result = buffer.toString();
        // The buffer always starts with the SELECT text, so this check never fails here; the ORDER
        // BY is always appended.
        if (result != null && result.trim().length() > 0) {
            result = result + endClause;
        }
        return result;
    }

    /**
     * With hasFilter set, the work is delegated to the per-type UNION form; otherwise one SELECT
     * with a type filter is built.
     */
    public String getTablesByTypeQuery(MetadataArguments arguments, MetadataContext context, boolean requiresPrivileges) {
        if (this.hasFilter) {
            return getTablesUnionQuery(arguments, context, requiresPrivileges);
        }
        context.begin();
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
        if (requiresPrivileges) {
            // The grantee list holds only the user and PUBLIC, not groups or roles, unlike the LUW
            // alias query in getTablesQuery.
            buffer.append(", ").append(this.schemaName).append(".TABAUTH B WHERE ").append("((A.TYPE = 'A' AND A.BASE_TABNAME = B.TABNAME) OR A.TABNAME = B.TABNAME) ").append("AND B.GRANTEE IN ('").append(this.authId).append("','PUBLIC','PUBLIC*') ").append("AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')");
        } else {
            buffer.append(" WHERE 1 = 1");
        }
        appendTypeFilter(buffer, tableTypes);
        buffer.append(whereClause);
        buffer.append(endClause);
        arguments.release();
        return buffer.toString();
    }

    /**
     * Builds one SELECT per requested type and joins them with UNION; the duplicate removal done
     * by UNION is relied on together with alreadyHasAlias to avoid repeated alias rows.
     */
    public String getTablesUnionQuery(MetadataArguments arguments, MetadataContext context, boolean requiresPrivileges) {
        context.begin();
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
        if (requiresPrivileges) {
            // User tables exclude the SYSIBM, SYSCAT and catalog schemas here, so those rows reach
            // the result only through the "SYSTEM TABLE" branch.
            tableSql = " 'TABLE', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B WHERE A.TYPE = 'T'" + " AND A.TABNAME = B.TABNAME AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*')" + " AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')" + " AND A.TABSCHEMA <> 'SYSIBM' AND A.TABSCHEMA <> 'SYSCAT' AND A.TABSCHEMA <> '" + schemaName + "'";
            viewSql = " 'VIEW', A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) FROM " + schemaName + ".TABLES A, " + schemaName + ".TABAUTH B WHERE A.TYPE = 'V' " + " AND A.TABNAME = B.TABNAME AND B.GRANTEE IN ('" + authId + "','PUBLIC','PUBLIC*')" + " AND (B.SELECTAUTH = 'Y' OR B.SELECTAUTH = 'G')";
            // Aliases are matched to privileges through BASE_TABNAME, the table the alias points
            // to, not through the alias name itself.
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
            // Unknown type names are skipped silently; if none of the names match, the result is
            // an empty string and no ORDER BY is added.
            if (tableClause != null) {
                // Every branch gets the same schema and name filter, so the filter must use the A.
                // prefix that each branch shares.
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

    public String getColumnsQuery(MetadataArguments arguments, MetadataContext context) {
        context.begin();
        // Argument 1 is the catalog; arguments 2 to 4 are the schema, table and column patterns
        // that are matched against filterColumns in order.
        String param = (String) arguments.getArgument(1);
        if (param != null && !matchesCatalog(param)) {
            arguments.release();
            return null;
        }
        param = this.catalogName;
        String[] filterColumns = {" AND TABSCHEMA ", " AND TABNAME ", " AND COLNAME "};
        String[] filterValues = getParameterValues(arguments, 2, 4);
        int[] filterIndices = {2, 3, 4};
        // Nullable and non-nullable columns come from separate SELECTs that differ only in the
        // NULLABLE value (1 or 0) and the IS_NULLABLE text ('YES' or 'NO'); COLNO+1 turns the
        // zero-based position into a one-based ordinal.
        String sql = "SELECT '" + param + "', TABSCHEMA, TABNAME, COLNAME, 0, TYPENAME," + " LENGTH, 0, SCALE, 10, 1, REMARKS, DEFAULT, 0," + " 0, 0, COLNO+1, 'YES',nullif(1,1),nullif(1,1),nullif(1,1)" + ",nullif(1,1), GENERATED, CODEPAGE FROM " + schemaName + ".COLUMNS" + " WHERE NULLS LIKE '%Y%'";
        String sql2 = "SELECT '" + param + "', TABSCHEMA, TABNAME, COLNAME, 0, TYPENAME," + " LENGTH, 0, SCALE, 10, 0, REMARKS, DEFAULT, 0," + " 0, 0, COLNO+1, 'NO',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, CODEPAGE" + " FROM " + schemaName + ".COLUMNS" + " WHERE NULLS LIKE '%N%'";
        String whereClause = buildWhereClause(arguments, filterColumns, filterValues, filterIndices);
        // Sorts by schema, table and column 17 (the ordinal), so rows from the UNION ALL branches
        // interleave back into column order.
        String endClause = " ORDER BY 2, 3, 17 FOR FETCH ONLY";
        String result = null;
        arguments.release();
        // Alias rows take their column data from the base table (A) but report the alias schema
        // and name (B), which is why the alias branches need their own filter prefixes.
        if (connection.describeAliasColumns) {
            // also report the columns of aliases through their base tables
            String[] filterColumns2 = {" AND B.TABSCHEMA ", " AND B.TABNAME ", " AND A.COLNAME "};
            String sqlBlk = "SELECT '" + param + "', B.TABSCHEMA, B.TABNAME, A.COLNAME, 0, A.TYPENAME," + " A.LENGTH, 0, A.SCALE, 10, 1, A.REMARKS, A.DEFAULT, 0," + " 0, 0, A.COLNO+1, 'YES',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, A.CODEPAGE" + " FROM " + schemaName + ".COLUMNS A, " + schemaName + ".TABLES B " + " WHERE NULLS LIKE '%Y%' AND B.BASE_TABNAME=A.TABNAME " + " AND A.TABSCHEMA=B.BASE_TABSCHEMA";
            String sqlBlk2 = "SELECT '" + param + "', B.TABSCHEMA, B.TABNAME, A.COLNAME, 0, A.TYPENAME," + " A.LENGTH, 0, A.SCALE, 10, 0, A.REMARKS, A.DEFAULT, 0," + " 0, 0, A.COLNO+1, 'NO',nullif(1,1),nullif(1,1),nullif(1,1),nullif(1,1), GENERATED, A.CODEPAGE" + " FROM " + schemaName + ".COLUMNS A, " + schemaName + ".TABLES B " + " WHERE NULLS LIKE '%N%' AND B.BASE_TABNAME=A.TABNAME " + " AND A.TABSCHEMA=B.BASE_TABSCHEMA";
            String whereClauseAlias = buildWhereClause(arguments, filterColumns2, filterValues, filterIndices);
            // The filter values are built once and reused; the alias branches only swap the column
            // prefixes, so both filters see the same patterns.
            result = sql + whereClause + unionAll + sqlBlk + whereClauseAlias + unionAll + sql2 + whereClause + unionAll + sqlBlk2 + whereClauseAlias + endClause;
        } else {
            result = sql + whereClause + unionAll + sql2 + whereClause + endClause;
        }
        return result;
    }

}
