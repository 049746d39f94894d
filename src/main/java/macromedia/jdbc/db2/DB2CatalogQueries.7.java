package macromedia.jdbc.db2;

import java.sql.DatabaseMetaData;

import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2QueryOptions;

/**
 * This class encapsulates the DB2 SQL
 * needed to get catalog information (such as the tables, columns, keys/indexes,
 * foreign keys and access privileges of db tables).
 */
public class DB2CatalogQueries {
	public String catalogName = null;
	public static String unionAll = " UNION ALL ";
	public static String union = " UNION ";
    private boolean    initialized   = false;
	private String systemSchema; // which schema is used for system tables

	/**
	 * Build the correct SQL string for the requested procedure parameters
	 * If null is passed in ALL procedure parameters are selected.
	 * 
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getProcedureColumnsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		// Argument 1 is the catalog. A null catalog means no restriction. Any other value must
		// match, or the arguments are released and null is returned.
		String catalog = (String) arguments.getArgument(1);
		if (catalog != null && !matchesCatalog(catalog)) {
			arguments.release();
			return null;
		}

		// From here on, the configured catalog name is what appears as a literal in every row.
		catalog = (this.catalogName);

		String extra = null;
		// A caller sort order is used only once initialized is set. Non-positive sort indices are
		// skipped rather than emitted.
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
			// The trailing 18 is the P.ORDINAL column, so rows that tie on the caller's sort
			// columns still come back in declared parameter order.
			extra = sortClause + ",18 FOR FETCH ONLY";
		}

		// The sort columns must be read before this reset, because the reset clears the options
		// the ORDER BY was built from.
		props.reset();

		String select_columns = 
			" AND P.SCHEMA ";
		String select_columns1 = 
			" AND P.NAME ";
		String select_columns2 = 
			" AND P.PARMNAME ";
		
		String[] where1 = getParameterValues(arguments, 2, 4);

		String where =
			buildWhereClause(arguments, 
							 new String[] {select_columns, select_columns1, select_columns2},
							 where1, 
							 new int[] {2, 3, 4});

		// Display size, length and scale are derived per type. DATE gives 10 and TIME gives 8. A
		// TIMESTAMP of length 10 reports 26 with scale 6, and one of length 7 reports 19 with
		// scale 0. Any other type falls back to P.LENGTH and P.SCALE.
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
			
		// The two tails differ only in the IS_NULLABLE literal ('NO' or 'YES'). NULLIF('','')
		// produces a NULL in the remarks position. Both tails must keep the same column count as
		// the select lists they end.
		String remarks = ", NULLIF('',''), '', 0, 0, P.LENGTH, P.ORDINAL, 'NO', R.SPECIFICNAME ";
		String nullableRemarks = ", NULLIF('',''), '', 0, 0, P.LENGTH, P.ORDINAL, 'YES', R.SPECIFICNAME ";
			
		// Six branches cover IN, INOUT and OUT parameters, each split by R.NULL_CALL. A value of
		// 'N' maps to procedureNoNulls and 'Y' maps to procedureNullable. Every branch must list
		// the same columns in the same order for the UNION ALL to be valid.
		String in1 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnIn + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				 " FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'P'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String in2 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnIn + ", 0, P.TYPENAME, " + 
				 cases +
				DatabaseMetaData.procedureNullable +
				nullableRemarks +
 				 " FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'P'" 
				 + " AND P.ROUTINETYPE = 'P'";
		
		String out1 =
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnOut + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				" FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'O'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String out2 =
			"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
			 DatabaseMetaData.procedureColumnOut + ", 0, P.TYPENAME, " + 
			 cases +
			DatabaseMetaData.procedureNullable +
				nullableRemarks +
				" FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'O'" 
				 + " AND P.ROUTINETYPE = 'P'";

		String i_o1 = 
				"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
				 DatabaseMetaData.procedureColumnInOut + ", 0, P.TYPENAME, " + 
				 cases +
				 DatabaseMetaData.procedureNoNulls +
				 remarks +
				" FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'N' AND P.ROWTYPE = 'B'" 
				 + " AND P.ROUTINETYPE = 'P'";
		
		String i_o2 = 
			"SELECT '" + catalog + "', P.SCHEMA, P.NAME, P.PARMNAME, " + 
			 DatabaseMetaData.procedureColumnInOut + ", 0, P.TYPENAME, " + 
			 cases +
			DatabaseMetaData.procedureNullable +
			nullableRemarks +
 				 " FROM " + systemSchema + ".SYSROUTINES R, " + systemSchema + ".SYSPARMS P "
				 + "WHERE R.SCHEMA = P.SCHEMA AND R.NAME = P.NAME" 
				 + " AND R.ROUTINETYPE = P.ROUTINETYPE AND R.NULL_CALL = 'Y' AND P.ROWTYPE = 'B'" 
				 + " AND P.ROUTINETYPE = 'P'";

		if (extra == null) {
			// The default order is schema, procedure name, column 6, then ordinal. It is used when
			// no caller sort was built.
			extra = " ORDER BY 2, 3, 6, 18 FOR FETCH ONLY";
		}

		// The arguments are released only after every argument read above, so no later step may
		// read them.
		arguments.release();

 		// The filter is appended to every branch because each SELECT in a UNION ALL keeps its own
 		// WHERE. The ORDER BY goes only on the last branch, where it applies to the whole result.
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
		// Here the options are reset first, since no sort columns are honoured for schemas.
		props.reset();

		String mmSchema = null;
		if(arguments != null) {
			// Argument 2 is the value checked against the catalog. When arguments is null, that
			// value stays null.
			mmSchema = (String) arguments.getArgument(2);
		}

		if (!matchesCatalog(mmSchema)) {
			arguments.release();
			return null;
		}

		String catalog = "'" + catalogName + "'";
		String schem = "rtrim(schemaname)";
		
		// Schemas are gathered from schema authorities, table creators and routine schemas. UNION
		// rather than UNION ALL removes names found in more than one source, and rtrim keeps
		// padded names from counting as distinct.
		String sysSchema1 = "select DISTINCT " + schem + "," + catalog + " from " +
					systemSchema + ".sysschemaauth" +
					union;

		String sysSchema2 = "SELECT DISTINCT rtrim(CREATOR)," + catalog +
					" FROM " + systemSchema + ".SYSTABLES" +  union;

		String sysSchema3 = "SELECT DISTINCT rtrim(SCHEMA)," + catalog +
					" FROM " + systemSchema + ".SYSROUTINES";

		return sysSchema1 + sysSchema2 + sysSchema3;
	}

	/**
	 * Build the correct SQL string query for the catalogs
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string
	 */
	public String getCatalogsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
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
		
		// Arguments 2 to 4 are schema, table and column, and they filter CREATOR, TNAME and
		// COLNAME in that order.
		String[] where1 = getParameterValues(arguments, 2, 4);

		String where =
			buildWhereClause(arguments, 
				 new String[] {select_columns, select_columns1, select_columns2},
								where1,
								 new int[] {2, 3, 4}
							 );
							
		String trailing_clause = " ORDER BY 4, 7 FOR FETCH ONLY";
		// A PRIVILEGE of blank is reported as UPDATE and 'R' as REFERENCE. Both are always shown
		// as grantable 'YES'.
		String grant = 
			"SELECT '" + catalog + "', CREATOR, TNAME, COLNAME, GRANTOR, GRANTEE, 'UPDATE', 'YES'" +
			" FROM " + systemSchema + ".SYSCOLAUTH WHERE PRIVILEGE = ' '";
		String grant1 = 
			"SELECT '" + catalog + "', CREATOR, TNAME, COLNAME, GRANTOR, GRANTEE, 'REFERENCE', 'YES'" +
			" FROM " + systemSchema + ".SYSCOLAUTH WHERE PRIVILEGE = 'R'";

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
		// This check compares with equals against catalogName, so the match is exact.
		if (catalog != null && !catalog.equals(this.catalogName)) {
			arguments.release();
			return null;
		}

		catalog = (this.catalogName);

		String select_columns = 
			" AND TCREATOR ";
		String select_columns1 = 
			" AND TTNAME ";
		// Arguments 2 and 3 filter TCREATOR and TTNAME. The same clause is appended to each of the
		// fourteen branches.
		String where =
			buildWhereClause(arguments, 
					new String[]{select_columns, select_columns1},
						    getParameterValues(arguments, 2, 3), 
							new int[] {2, 3}
							 );		

		// For each privilege, an authority flag of 'G' yields IS_GRANTABLE 'YES' and 'Y' yields
		// 'NO'. A row therefore appears only when the privilege is held.
		String grant1_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'ALTER','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE ALTERAUTH = 'G'";
		String grant1_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'ALTER', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE ALTERAUTH = 'Y'";
		String grant2_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'DELETE','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE DELETEAUTH = 'G'";
		String grant2_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'DELETE', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE DELETEAUTH = 'Y'";
		String grant3_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INDEX','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE INDEXAUTH = 'G'";
		String grant3_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INDEX', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE INDEXAUTH = 'Y'";
		String grant4_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INSERT','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE INSERTAUTH = 'G'";
		String grant4_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'INSERT', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE INSERTAUTH = 'Y'";
		// REFERENCES and UPDATE rows exclude entries whose column list is '*'.
		String grant5_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'REFERENCES','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE REFERENCESAUTH = 'G' AND REFCOLS <> '*'";
		String grant5_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'REFERENCES', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE REFERENCESAUTH = 'Y' AND REFCOLS <> '*'";
		String grant6_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'SELECT','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE SELECTAUTH = 'G'";
		String grant6_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'SELECT', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE SELECTAUTH = 'Y'";
		String grant7_1 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'UPDATE','YES' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE UPDATEAUTH = 'G' AND UPDATECOLS <> '*'";
		String grant7_2 = 
			"SELECT '" + catalog + "',TCREATOR,TTNAME,GRANTOR,GRANTEE,'UPDATE', 'NO' FROM " + systemSchema + ".SYSTABAUTH" +
			" WHERE UPDATEAUTH = 'Y' AND UPDATECOLS <> '*'";
		// The final order is by schema, table, then privilege name (column 6).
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
	public String getColumnsSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		String selectColumns =
			" CT.TBCREATOR ";

		String selectColumns1 =
			" AND CT.TBNAME " ;
		// Arguments 10 and 11 are the table schema and name.
		String[] where1 = getParameterValues(arguments, 10, 11);

		// Argument 1 must be a non-null Integer and argument 12 a non-null Boolean, or the cast or
		// unboxing throws.
		int scope = ((Integer) arguments.getArgument(1)).intValue();
		boolean nullable = ((Boolean) arguments.getArgument(12)).booleanValue();

		String where =
			buildWhereClause(arguments, new String[]{ selectColumns, selectColumns1},
								 where1, new int[] {10, 11});

		String orderBy = " ORDER BY 1 FOR FETCH ONLY";

		arguments.release();

		String sqlQuery;
		// With nullable allowed and scope 0, every column qualifies and scope is reported as 0.
		// Otherwise only NOT NULL columns are returned, with scope 1.
		if (nullable && scope == 0) {
			sqlQuery = "SELECT 0, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 0 FROM  " + systemSchema +
						".SYSCOLUMNS CT WHERE " + where;
		} else {
			sqlQuery = "SELECT 1, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 0 FROM  " + systemSchema +
						".SYSCOLUMNS CT WHERE CT.NULLS = 'N' AND " + where;
		}
		
		// Scope 1 adds columns that appear in an index key of the table.
		if (scope == 1) {
			sqlQuery = sqlQuery + unionAll + "SELECT 1, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE,1 FROM " +
				systemSchema + ".SYSCOLUMNS CT, " + systemSchema + ".SYSKEYS KT, " +
				systemSchema + ".SYSINDEXES IT " +
				"WHERE KT.IXCREATOR = IT.CREATOR AND KT.IXNAME = IT.NAME AND KT.COLNAME = CT.NAME AND " + where;
		}

		// Scope 2 adds columns of tables that have a primary-key or unique index (UNIQUERULE 'P'
		// or 'U').
		if (scope == 2) {
			sqlQuery = sqlQuery + unionAll + "SELECT 2, CT.NAME, 0, CT.COLTYPE, CT.LENGTH, 0, CT.SCALE, 1 FROM " +
				systemSchema + ".SYSINDEXES IT, " + systemSchema + ".SYSCOLUMNS CT " +
				"WHERE IT.TBCREATOR = CT.TBCREATOR AND IT.TBNAME = CT.TBNAME AND " +
				"(IT.UNIQUERULE = 'P' OR IT.UNIQUERULE = 'U') AND" + where;
		}

		// The result is ordered by the leading scope literal.
		return sqlQuery + orderBy;
	}

	/**
	 * Build the correct SQL string query for best identifier query for a table
	 * @param arguments DB2ArgumentSource
	 * @param props DB2QueryOptions
	 * @return the SQL string, or null if the catalog does not match
	 */
	public String getBestRowIdentifierSql(DB2ArgumentSource arguments, DB2QueryOptions props) {
		props.reset();

		// Construct the where clause from the given parameters
		String select_columns = 
			" AND TBCREATOR ";
		String select_columns1 = 
			" AND TBNAME ";
		// Argument 1 is the catalog, checked the same way as in the other builders.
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

		// Candidates are NOT NULL columns whose DEFAULT is 'S' or 'U'. The table filter from
		// arguments 10 and 11 is appended after this condition.
		String sqlCommand =
			"SELECT 0, NAME, 0, COLTYPE, LENGTH, 0, SCALE, 0 FROM " + systemSchema + ".SYSCOLUMNS " +
			"WHERE NULLS = 'N' AND DEFAULT IN ('S', 'U')";

		return sqlCommand + where;
	}

}
