package macromedia.jdbc.db2;

import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2ResultOptions;

public class DB2CatalogQueries
{
    /** catalog name to return for each table */
	public String catalogName = null;
	public static String unionAll = " UNION ALL ";
	public static String union = " UNION ";
	private boolean initialized = false;
	private DB2ImplConnection connection;
	private String schemaName;
	private String owner;
	private String authId;
	private boolean hasFilter = false;

	/**
	 * Builds the query for the columns of the matching tables.
	 *
	 * @param args arguments are CATALOG, SCHEMA, TABLE, COLUMN
	 * @param opts result options
	 * @return the query, or null if the catalog does not match
	 */
	public String getColumns(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		opts.a();

		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectP1;
		String selectP2;
		String orderBy;
		String query;

		String[] columnFilters = {" AND TABLE_SCHEMA ", " AND TABLE_NAME ", " AND COLUMN_NAME "};
		String[] str2 = getParameterValues(args, 2, 4);
		int[] int1 = {2, 3, 4};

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
		whereClause = buildWhereClause(args, columnFilters, str2, int1);

		// Sorts by schema, table and column 17, which is ORDINAL_POSITION in the select list.
		orderBy = " ORDER BY 2, 3, 17 FOR FETCH ONLY";

		// When alias columns are included, each nullability half gets a second select that reaches
		// the columns through SYSTABLES base-table references. UNION between a plain select and
		// its alias select removes rows found both ways, while UNION ALL keeps the nullable and
		// non-nullable halves apart.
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
			String aliasWhereClause = buildWhereClause(args, aliasFilters, str2, int1);

			// Arguments are released only after every where clause has been built from them; in
			// both branches this happens just before the query is assembled.
			args.c();

			//complete query
			query = selectP1 + whereClause + union + aliasP1 + aliasWhereClause + unionAll
			+ selectP2 + whereClause + union + aliasP2 + aliasWhereClause + orderBy;
		}
		else {
			args.c();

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
	public String getProcedures(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		opts.a();

		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectNoResults;
		String selectWithResults;
		String orderBy;

		String[] procedureFilters = {" AND ROUTINE_SCHEMA ", " AND ROUTINE_NAME "};
		String[] str2 = getParameterValues(args, 2, 3);
		int[] int1 = {2, 3};

		// Rows without result sets carry 1 and rows with result sets carry 2 in the eighth column,
		// which is the procedure result type.
		selectNoResults = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, 0, 0, 0, LONG_COMMENT, "
		+ 1 + ", SPECIFIC_NAME " + " FROM " + schemaName + ".SYSPROCS WHERE RESULT_SETS = 0 ";
		selectWithResults = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, 0, 0, 0, LONG_COMMENT, "
		+ 2 + ", SPECIFIC_NAME " + " FROM " + schemaName + ".SYSPROCS WHERE RESULT_SETS > 0 ";

		//add parameter values to the where clause
		whereClause = buildWhereClause(args, procedureFilters, str2, int1);

		// Column 9 is SPECIFIC_NAME, so overloaded procedures with the same name keep a fixed
		// order.
		orderBy = " ORDER BY 2, 3, 9 FOR FETCH ONLY";

		args.c();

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
	public String getProcedureColumns(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		// catalog
		String str = (String) args.a(1);
	
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}

		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy = null;

		// Builds ORDER BY from the requested result columns before opts.a() runs, since that call
		// comes later. Non-positive indexes are skipped, so a skipped first index followed by a
		// kept one still gets a comma, e.g. indexes 0 and 3 give " ORDER BY ,3".
		if ( initialized == true && opts.c () > 0) { // order by the requested result columns
			orderBy = " ORDER BY ";

			for ( int i = 0; i < opts.c (); i++) {
				int index = opts.a( i);
				if ( index > 0) {
					
					String number = String.valueOf(index);
					if ( i > 0)
						orderBy += ",";
					orderBy += number;
				}
			}
			orderBy += " FOR FETCH ONLY";
		}

		opts.a();
		String[] str2 = getParameterValues(args, 2, 4);
		int[] int1 = {2, 3, 4};
		// Here the first filter starts with WHERE because the SYSPARMS select has no WHERE of its
		// own; the other methods start with AND to extend an existing condition.
		whereClause = buildWhereClause(args, new String[] {" WHERE SPECIFIC_SCHEMA ", " AND SPECIFIC_NAME ",
			" AND PARAMETER_NAME "}, str2, int1);

		selectList = "SELECT '" + catalogName + "', SPECIFIC_SCHEMA, SPECIFIC_NAME, PARAMETER_NAME, " +
		" PARAMETER_MODE , 0, DATA_TYPE, IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" IFNULL(NUMERIC_PRECISION, CHARACTER_MAXIMUM_LENGTH)," +
		" NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, IS_NULLABLE, NULLIF('','')" +
		", '', 0, 0, CHARACTER_OCTET_LENGTH, ORDINAL_POSITION, 'NO', SPECIFIC_NAME " + " FROM ";
		selectList += schemaName + ".SYSPARMS ";

		// Falls back to schema, procedure name, column 6 and column 20 when no usable ordering was
		// built.
		if ( orderBy == null)
			orderBy = " ORDER BY 2, 3, 6, 20 FOR FETCH ONLY";

		args.c();

		// This branch has no body, so the where clause is appended below whether or not it is
		// empty.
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
	public String getFunctions(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		opts.a();

		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}


		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy;

		String[] functionFilters = {" AND ROUTINE_SCHEMA ", " AND ROUTINE_NAME "};
		String[] str2 = getParameterValues(args, 2, 3);
		int[] int1 = {2, 3};

		selectList = "SELECT '" + catalog + "', ROUTINE_SCHEMA, ROUTINE_NAME, REMARKS, FUNCTION_TYPE, SPECIFIC_NAME " + " FROM ";
		selectList += schemaName + ".SYSFUNCS WHERE IS_USER_DEFINED_CAST = 'NO' ";

		//add parameter values to the where clause
		whereClause = buildWhereClause(args, functionFilters, str2, int1);

		// Column 1 is the constant catalog literal, so in practice ordering is by schema, name and
		// then SPECIFIC_NAME.
		orderBy = " ORDER BY 1, 2, 3, 6 FOR FETCH ONLY";

		args.c();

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
	public String getFunctionColumns(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}

		String catalog = catalogName;

		String whereClause;
		String selectList;
		String orderBy = null;

		// Same ordering scheme as getProcedureColumns; the default below is used when nothing was
		// requested.
		if ( initialized == true && opts.c () > 0) { // order by the requested result columns
			orderBy = " ORDER BY ";

			for ( int i = 0; i < opts.c (); i++) {
				int index = opts.a( i);
				if ( index > 0) {
					String number = String.valueOf(index);
					if ( i > 0)
						orderBy += ",";
					orderBy += number;
				}
			}
			orderBy += " FOR FETCH ONLY";
		}

		opts.a();
		// The parameter-name filter goes through the same IFNULL as the select list, so a pattern
		// of RETURN_TYPE matches the return-value row, whose parameter name is null.
		String[] str2 = {" AND R.SPECIFIC_SCHEMA ", " AND R.SPECIFIC_NAME ",
			" AND IFNULL(P.PARAMETER_NAME, 'RETURN_TYPE') "};
		String[] str3 = getParameterValues(args, 2, 4);
		int[] int1 = {2, 3, 4};
		whereClause = buildWhereClause(args, str2, str3, int1);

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

		args.c();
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
	public String getSchemas(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		// Unlike the other methods, args may be null here; the catalog is read from position 2
		// rather than 1.
		opts.a();

		String str = null;
		if (args != null) 
		{
			str = (String) args.a(2);
		}


		String setValue;
		if (str != null)
		{
			if ( matchesCatalog(str) == false) {
				// Reached only when str is not null, which requires args to be non-null, so
				// args.c() cannot be called on null here.
				args.c ();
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
	    // Servers at version 6 or later, or at 5.4, list schemas through the SQLTABLES procedure
	    // call; the flag set here records that choice on the shared connection settings.
	    if ( connection.settings.serverVersion >= 6 || (connection.settings.serverVersion == 5 && connection.settings.serverRelease == 4) ) {
    		connection.settings.schemasByProcedure = true;
	        qry = "{CALL SYSIBM.SQLTABLES (NULL,'%',NULL,NULL,'GETSCHEMAS=1,DATATYPE=JDBC;DYNAMIC=0')}";
	    }
		else
		{
			// The first branch returns CREATOR values with the catalog literal or null; the UNION
			// adds TABLE_SCHEMA values with null, so a schema appearing in both can show up twice
			// if the second column differs.
			qry = "SELECT DISTINCT CREATOR," + setValue + " FROM ";

			qry += schemaName + ".SYSTABLES ";
	        qry +=	"UNION SELECT DISTINCT TABLE_SCHEMA,nullif(1,1) FROM "
		    + schemaName + ".SYSTABLES " + "ORDER BY 1 FOR FETCH ONLY";
		}

		return qry;
	}

	/**
	 * Builds the query that lists the catalog.
	 *
	 * @param args arguments
	 * @param opts result options
	 * @return the query
	 */
	public String getCatalogs(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		opts.a();

		String catalogsQuery;

		// DISTINCT over a constant gives a single row as long as SYSTABLES is not empty; with an
		// empty SYSTABLES no row is returned.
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
	public String getPseudoColumns(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		// Options and arguments are reset or released just as in the other methods, even though no
		// query is built.
		opts.a();

		args.c();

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
	public String getTablePrivileges(DB2ArgumentSource args, DB2ResultOptions opts)
	{

		// With a filter set this delegates entirely to getTables, which applies the same
		// SELECT-privilege join per type.
		if ( hasFilter == true )
			return getTables( args, opts);

		opts.a();

		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
			return null;
		}

		String[] querys = null;
		String whereClause;

		String[] str2 = {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "};
		querys = (String[])args.a(4);
		// Null types means the default list; an explicit empty list means nothing was asked for,
		// so no query is built.
		if (querys == null)
			querys = getTableTypes();
		else if (querys.length == 0) {
			args.c ();
			return null;
		}

		//add parameter values to the where clause
		String[] str3 = getParameterValues(args, 2, 3);
		int[] int1 = {2, 3};
		whereClause = buildWhereClause(args, str2, str3, int1);

		StringBuilder sb = new StringBuilder(2 * 1024);

		sb.append( "SELECT '" + catalogName + "', A.TABLE_SCHEMA, A.TABLE_NAME, ");
		appendTypeCase( sb).append( ", "); //case
		sb.append( "A.REMARKS, nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1), nullif(1, 1) ");
		sb.append( "FROM "   ).append( schemaName).append( ".SYSTABLES A, ").append( owner).append( ".SQLTABLEPRIVILEGES B ");
		sb.append( "WHERE B.TABLE_NAME = A.TABLE_NAME AND B.GRANTEE = '").append( authId).append( "' AND B.PRIVILEGE = 'SELECT'");
		appendTypeFilter( sb, querys);
		sb.append( whereClause);
		sb.append( " ORDER BY 4, 2, 3 FOR FETCH ONLY");

		args.c();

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
	public String getTables(DB2ArgumentSource args, DB2ResultOptions opts)
	{
		opts.a();

		String[] str2 = {" AND A.TABLE_SCHEMA ", " AND A.TABLE_NAME "};
		String str = (String) args.a(1);
		if ( ((str != null) && (!matchesCatalog(str)))) {
			args.c ();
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


		// Sorts by table type, then schema, then name, matching the order of the four leading
		// select columns.
		String tablesOrderBy = " ORDER BY 4, 2, 3 FOR FETCH ONLY";

		//add parameter values to the where clause
		String[] str3 = getParameterValues(args, 2, 3);
		int[] int1 = {2, 3};
		whereClause = buildWhereClause(args, str2, str3, int1);

		// The types array must be read before args.c() on the next line, since the arguments are
		// released there.
		String querys[] = (String[])args.a(4);
		args.c ();

		StringBuilder sb = new StringBuilder(2 * 1024);

		// A null types argument means all default types; unlike getTablePrivileges, an empty array
		// is not rejected here and yields an empty query string.
		if (querys == null) {
            //default
			querys = getTableTypes();
		}


		// ALIAS, SYNONYMS and SYNONYM all map to the same select, so only the first of them
		// contributes; a second would duplicate rows even under UNION.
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
				// The same where clause is appended to each per-type select, so the schema and
				// table filters apply to every part of the union.
				queryString += whereClause;
	
				// append with union
				if ( sb. length() > 0)
					sb.append( union);
	
				sb.append(queryString);
			}
		}

		String qry2 = sb.toString();

		// Empty when every requested type was unknown or repeated an alias kind; then no ORDER BY
		// is added and the empty string is returned rather than null.
		if( qry2 != null && qry2.trim().length() > 0 )
		{
			qry2 += tablesOrderBy;
		}

		//complete query
		return qry2;
	}

}
