package macromedia.jdbc.db2;

import java.sql.DatabaseMetaData;
import java.util.LinkedHashMap;
import macromedia.jdbc.db2base.MetadataArguments;
import macromedia.jdbc.db2base.RequestedColumns;

/**
 * Builds the catalog queries that back the DB2 database metadata calls.
 */
public class DB2CatalogQueries
{
	private boolean initialized = false;
	private DB2ImplConnection connection;
	private String schemaName;
	private boolean hasFilter = false;
	private String[] cachedNames = null;
	private LinkedHashMap<String, String> nameCache = null;
	private int fetchLimit = -1;
	public String catalogName = null;
	public static String unionAll = " UNION ALL ";
	public static String union = " UNION ";

	/**
	 * Builds the getColumns query. It returns null when a catalog argument is given that does not
	 * match this connection's catalog. Search arguments are restored on every exit path.
	 */
	public String buildColumnsQuery(MetadataArguments searchArgs, RequestedColumns requestedMetadata)
	{
		requestedMetadata.reset();
		String catalogFilterString = (String) searchArgs.getArgument(1);
		// A null catalog means no catalog filter. Any other value must match, or no query is
		// built.
		if (catalogFilterString != null && !matchesCatalog(catalogFilterString))
		{
			
			// Restore before the early return so the caller sees its original arguments.
			searchArgs.restoreArguments();
			return null;
		}
		String catalog = this.catalogName;
		// Each entry is a predicate prefix, paired by position with the search values for
		// arguments 2 to 4: schema, table and column.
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
		// Ordinals 2, 3 and 17 are creator, table name and COLNO. If a SELECT list changes, these
		// positions must be updated to match.
		String orderby = " ORDER BY 2, 3, 17 FOR FETCH ONLY";
		// The same clause is appended after both the YES and NO SELECTs, so they stay filtered
		// identically.
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall,
				columnIndexesToFiltern);
		String queryString = null;
		// With synonyms included, the plain table SELECTs and the SYSTABLES joins can yield the
		// same row. These parts are joined with UNION rather than UNION ALL.
		if(connection.includeSynonyms){
			// Synonym rows report the synonym's creator and name (B) in place of the base table's,
			// so filters apply to B.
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
			// All buildWhereClause calls run before restoreArguments, because they read the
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
			// Restore only after every where clause is built. Restoring earlier would make the
			// later clauses use the original values.
			searchArgs.restoreArguments();
			queryString = columnsYesQuery + QueryWhereClause + union + tablesNoQuery + QueryWhereClause + union + synonymsYesQuery
			+ synonymsWhereClause + union + synonymsNoQuery + synonymsWhereClause + union + tablesYesQueryForTypeQuery + tablesWhereClause + union + tablesNoQueryForTypeQuery
			+ tablesWhereClause + orderby;
		}
		else{
			searchArgs.restoreArguments();
			queryString = columnsYesQuery + QueryWhereClause + unionAll
			+ tablesNoQuery + QueryWhereClause + orderby;
		}
		return queryString;
	}
	
	
	/**
	 * Builds the getProcedures query as two SELECTs. One is for routines with RESULT_SETS = 0 and
	 * one for RESULT_SETS > 0, each tagged with the matching DatabaseMetaData result constant.
	 */
	public String buildProceduresQuery2(MetadataArguments searchArgs, RequestedColumns requestedMetadata)
	{
		requestedMetadata.reset();
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.restoreArguments();
			return null;
		}
		String catalog = this.catalogName;
		String[] whereClauseForNullY = {" AND SCHEMA ", " AND NAME "};
		// On platformId 3, a name pattern shorter than 18 characters that contains '_' is padded
		// with trailing blanks before filtering.
		if(connection.server.platformId == 3) {
			/* Pad a name pattern containing '_' to 18 characters */
			if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf('_') != -1 && ((String) searchArgs.getCurrentArgument(2)).length() < 18 ){
				StringBuilder procedureName = new StringBuilder((String) searchArgs.getCurrentArgument(2));
				int i = ((String) searchArgs.getArgument(3)).length();
				for(; i < 18; i++){
					procedureName.append(" ");
				}
				// When the pattern holds an escaped underscore, one character is deleted and one
				// blank is appended. This keeps the padded length unchanged.
				if((String) searchArgs.getCurrentArgument(2) != null && ((String) searchArgs.getCurrentArgument(2)).indexOf("\\_") != -1){
					procedureName.deleteCharAt(((String) searchArgs.getCurrentArgument(2)).indexOf("\\_"));
					procedureName.append(" ");
				}
				// This overwrites argument 2 in place. It is undone by restoreArguments below.
				searchArgs.setArgument(2, procedureName.toString());
			}
		}
		String[] searchArgsForColumnsCall2 = getParameterValues(searchArgs, 2, 3);
		int[] columnIndexesToFiltern2 = {2, 3};
		StringBuilder temp = new StringBuilder();
		/* Query for procedures without result-sets */
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), 0, 0, 0, REMARKS, ")
		.append(DatabaseMetaData.procedureNoResult).append(", SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE RESULT_SETS = 0 ");
		String procsNoResultsQuery = temp.toString();
		temp = new StringBuilder();
		/* Query for procedures with result-sets */
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), 0, 0, 0, REMARKS, ")
		.append(DatabaseMetaData.procedureReturnsResult).append(", SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE RESULT_SETS > 0 ");
		String procsWithResultsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall2,
				columnIndexesToFiltern2);
		// Ordinals 2, 3 and 9 are schema, name and SPECIFICNAME. Overloads sharing a name are
		// therefore ordered by specific name.
		String orderby2 = " ORDER BY 2, 3,  9 FOR FETCH ONLY";
		searchArgs.restoreArguments();
		String queryString = procsNoResultsQuery + QueryWhereClause + unionAll + procsWithResultsQuery + QueryWhereClause + orderby2;
		return queryString;
	}
	/**
	 * Builds the getFunctions query over non-cast user-defined functions. It uses the same catalog
	 * check and name padding as the procedures query.
	 */
	public String buildFunctionsQuery2(MetadataArguments searchArgs, RequestedColumns requestedMetadata)
	{
		requestedMetadata.reset();
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.restoreArguments();
			return null;
		}
		String catalog = this.catalogName;
		String[] whereClauseForNullY = {" AND SCHEMA ", " AND NAME "};
		if(connection.server.platformId == 3){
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
		
		String[] searchArgsForColumnsCall2 = getParameterValues(searchArgs, 2, 3);
		int[] columnIndexesToFiltern2 = {2, 3};
		StringBuilder temp = new StringBuilder();
		/* Query for user-defined functions, excluding cast functions */
		
		temp.append("SELECT '").append(catalog)
		.append("', SCHEMA, rtrim(NAME), REMARKS, 0, SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES WHERE ROUTINETYPE = 'F' AND CAST_FUNCTION = 'N' ");
		String functionsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall2, columnIndexesToFiltern2);
		// Ordinals 1, 2, 3 and 6 are catalog, schema, name and SPECIFICNAME.
		String orderby2 = " ORDER BY 1, 2, 3, 6 FOR FETCH ONLY";
		searchArgs.restoreArguments();
		String queryString =  functionsQuery + QueryWhereClause + orderby2;
		return queryString;
	}


	/**
	 * Builds the getFunctionColumns query. The sort order can come from the requested metadata
	 * columns.
	 */
	public String buildFunctionParametersQuery(MetadataArguments searchArgs, RequestedColumns requestedMetadata)
	{
		String catalogArg = (String) searchArgs.getArgument(1);
		if (catalogArg != null && !matchesCatalog(catalogArg))
		{
			
			searchArgs.restoreArguments();
			return null;
		}
		String catalog = this.catalogName;
		
		String orderby1 = null;
		// The ordinal list is read before reset() below, which clears requestedMetadata.
		if (this.initialized && requestedMetadata.count() > 0)
		{
			String OrdinalList = " ORDER BY ";
			for (int j = 0; j < requestedMetadata.count(); j++)
			{
				int i = requestedMetadata.getOrdinal(j);
				// Non-positive ordinals are left out of the ORDER BY list.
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
		
		// Reset happens only after the ordinals have been captured.
		requestedMetadata.reset();
		String[] whereClauseForNullY = {" AND P.SCHEMA ", " AND P.NAME ", " AND P.PARMNAME "};
		String[] searchArgsForColumnsCall = getParameterValues(searchArgs, 2, 4);
		int[] columnIndexesToFiltern = {2, 3, 4};
		StringBuilder temp = new StringBuilder();
		// A parameter with a null PARMNAME is reported as 'RESULT_TYPE'. Column type is always
		// functionColumnUnknown.
		temp.append("SELECT '").append(catalog).append("', P.SCHEMA, P.NAME, COALESCE(P.PARMNAME, 'RESULT_TYPE'), ")
		.append("P.ROWTYPE, 0, P.TYPENAME, P.LENGTH, P.LENGTH, P.SCALE, 10,")
		.append(DatabaseMetaData.functionColumnUnknown)
		.append(", NULLIF('','')").append(", '', P.ORDINAL, 'NO', R.SPECIFICNAME ")
		.append(" FROM ").append(schemaName).append(".SYSROUTINES R, ")
		.append(schemaName).append(".SYSPARMS P WHERE R.ROUTINEID = P.ROUTINEID ")
		.append(" AND P.ROUTINETYPE = 'F' AND R.CAST_FUNCTION = 'N'");
		String columnsQuery = temp.toString();
		String QueryWhereClause = buildWhereClause(searchArgs, whereClauseForNullY, searchArgsForColumnsCall, columnIndexesToFiltern);
		// The default ordinals 1, 2, 3, 17 and 15 are catalog, schema, name, SPECIFICNAME and
		// P.ORDINAL. Parameters therefore list in declaration order within each specific function.
		String orderby = " ORDER BY 1, 2, 3, 17, 15 FOR FETCH ONLY";
		// A requested-column ordering, when present, replaces the default ordering entirely.
		if (orderby1 != null)
			orderby = orderby1;
		
			searchArgs.restoreArguments();
			String queryString = columnsQuery + QueryWhereClause + orderby;
			return queryString;
		}

}
