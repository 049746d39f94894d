package macromedia.jdbc.db2;

import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2ResultShape;

/**
 * Builder of catalog metadata queries for the DB2 driver; each method assembles a SQL statement for a JDBC DatabaseMetaData method call.
 * */
public class DB2CatalogQueries
{
	private boolean initialized = false;

	private String schemaName;

	/**
	 * This separator is shared by every builder and is public and mutable, so assigning to it
	 * changes all queries built afterwards.
	 */
	public static String unionAll = " UNION ALL ";
	
	/**
	 * The table type names are kept in alphabetical order.
	 */
	public final static String[] tableTypes = { "ALIAS", "SYNONYM", "SYSTEM TABLE", "TABLE", "TEMPORARY TABLE", "VIEW" };
	public final static String[] luwTableTypes = { "ALIAS", "HIERARCHY TABLE", "NICKNAME", "SUMMARY TABLE",
			"SYNONYMS", "SYSTEM TABLE", "TABLE", "VIEW" };

	private DB2ImplConnection connection;
	public String catalogName = null;
	private boolean isLuw;
	private boolean isOs390;
	private boolean escapeNames;

    /**
     * Builds a query that obtains the list of procedures in the database.
     */
    public String buildProceduresQuery(DB2ArgumentSource preparedArgs, DB2ResultShape resultShape)
    {
        resultShape.reset();

        // Argument 1 is the catalog. Arguments 2 and 3 are the schema and name patterns, which are
        // passed on to buildWhereClause.
        String catalog = (String)preparedArgs.getArgument(1);

        // A catalog argument that does not match the connection's catalog yields null and releases
        // the arguments. A null catalog means no filter. In both other cases the connection's own
        // catalogName is used.
        if (catalog != null && ! matchesCatalog(catalog)) {
            preparedArgs.release();
            return null;
        }
        else
            catalog = catalogName;

		// Each entry in nameList pairs with the value and argument ordinal at the same index. The
		// three arrays must keep the same length and order.
		String nameList[] = { " AND PROCSCHEMA ", " AND PROCNAME " };
		String valueList[] = getParameterValues( preparedArgs, 2, 3 );
		int ordinalList[] = { 2, 3 };

        // RESULT_SETS = 0 gives a procedure type of 1 and RESULT_SETS > 0 gives 2. The two ranges
        // are disjoint, so UNION ALL adds no duplicate rows.
        String s1 = "SELECT '', PROCSCHEMA, PROCNAME, 0, 0, 0, REMARKS, 1, SPECIFICNAME " + " FROM " + schemaName + ".PROCEDURES WHERE RESULT_SETS = 0 ";
        String s2 = "SELECT '', PROCSCHEMA, PROCNAME, 0, 0, 0, REMARKS, 2, SPECIFICNAME " + " FROM " + schemaName + ".PROCEDURES WHERE RESULT_SETS > 0 ";

        String s3 = buildWhereClause(preparedArgs, nameList, valueList, ordinalList);
        String s4 = " ORDER BY 2, 3, 9";

        // The arguments are released only after buildWhereClause has used them.
        preparedArgs.release();

        // The same WHERE fragment is appended after each branch, because both branches need the
        // schema and name filters.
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
	public String buildProcedureColumnsQuery(DB2ArgumentSource preparedArgs, DB2ResultShape resultShape)
	{
        String catalog = (String)preparedArgs.getArgument(1);

        if (catalog != null && ! matchesCatalog(catalog)) {
            preparedArgs.release();
            return null;
        }
        else
            catalog = catalogName;
        
        String orderBy = null;

        // The requested sort order is read here, before reset() clears the shape below. Moving the
        // reset above this block would always fall back to the default ordering.
        if (resultShape.getOrderColumnCount() > 0) {
            String prefix = " ORDER BY ";  

            for (int i = 0; i < resultShape.getOrderColumnCount(); i++) {
                int    ordinal = resultShape.getOrderColumn(i);
                
                if (ordinal > 0) {
                    String order = String.valueOf( ordinal );

                    if (i > 0) { prefix += ","; }

                    prefix += order;
                }
            }
            
            // The caller's sort columns are followed by column 18 (ORDINAL), so parameters of one
            // procedure keep their declared order. For example, order columns 2 and 3 give " ORDER
            // BY 2,3, 18 FOR FETCH ONLY". An ordinal of zero or less is skipped. If it is the
            // first entry, the next entry has no comma before it, so the caller must not place a
            // non-positive ordinal first.
            orderBy = prefix + ", 18 FOR FETCH ONLY";
        }

        resultShape.reset();

		String nameList[] = { " AND PROCSCHEMA ", " AND PROCNAME ", " AND PARMNAME " };
		String valueList[] = getParameterValues( preparedArgs, 2, 4 );
		int ordinalList[] = { 2, 3, 4 };

        String where = buildWhereClause(preparedArgs, nameList, valueList, ordinalList);

        // COLUMN_TYPE is 1 for IN, 4 for OUT and 2 for INOUT. NULLABLE is 0 for rows whose NULLS
        // value contains 'N' and 1 for rows whose NULLS value contains 'Y', and IS_NULLABLE is
        // 'NO' or 'YES' to match. PRECISION for DATE is fixed at 10 and TIME at 8. TIMESTAMP of
        // length 10 reports 26 and length 7 reports 19. Every other type reports its LENGTH.
        String query1 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 1, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "0, ' ', '', 0, 0, LENGTH, ORDINAL, 'NO', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%N%' AND PARM_MODE LIKE '%IN%' AND NOT (PARM_MODE IN ('INOUT'))";
        String query2 = "SELECT '', PROCSCHEMA, PROCNAME, PARMNAME, 1, 0, TYPENAME, " +
            "CASE WHEN TYPENAME = 'DATE' THEN 10 " +
            "WHEN TYPENAME = 'TIME' THEN 8 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 10 THEN 26 " +
            "WHEN TYPENAME = 'TIMESTAMP' AND LENGTH = 7 THEN 19 " +
            "ELSE LENGTH END, LENGTH, SCALE, 10," +
            "1, ' ', '', 0, 0, LENGTH, ORDINAL, 'YES', SPECIFICNAME " +
           " FROM " + schemaName + ".PROCPARMS WHERE NULLS LIKE '%Y%' AND PARM_MODE LIKE '%IN%' AND NOT (PARM_MODE IN ('INOUT'))";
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


        if (orderBy == null)
        {
            orderBy = " ORDER BY 2, 3, 18 FOR FETCH ONLY";
        }

        preparedArgs.release();

        // Each branch is appended to the same WHERE fragment, so the name filters apply to every
        // branch of the union. The order is IN (not nullable, nullable), INOUT (not nullable,
        // nullable), then OUT (not nullable, nullable). ORDER BY sorts the final rows, so the
        // branch order does not affect the result.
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
    public String buildFunctionsQuery(DB2ArgumentSource argSource, DB2ResultShape shape)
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

        String query = "SELECT '', FUNCSCHEMA, FUNCNAME, REMARKS, TYPE, SPECIFICNAME " +
            " FROM " + schemaName + ".FUNCTIONS " +
            " WHERE CAST_FUNCTION = 'N' AND ORIGIN IN ('Q', 'U') ";
        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);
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
    public String buildFunctionColumnsQuery(DB2ArgumentSource argSource, DB2ResultShape resultSetShape)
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

		String nameList[] = { " AND FP.FUNCSCHEMA ", " AND FP.FUNCNAME ", " AND COALESCE(FP.PARMNAME, 'RESULT_TYPE') " };
		String valueList[] = getParameterValues( argSource, 2, 4 );
		int ordinalList[] = { 2, 3, 4 };
        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);

        // The parameter name falls back to 'RESULT_TYPE' when PARMNAME is null. The WHERE filter
        // on argument 4 uses the same COALESCE, so the filter matches what is displayed.
        String query = "SELECT '', FP.FUNCSCHEMA, FP.FUNCNAME, COALESCE(FP.PARMNAME, 'RESULT_TYPE'), FP.ROWTYPE" +
            " , 0, FP.TYPENAME, FP.LENGTH, FP.LENGTH, FP.SCALE, 10, 2, '', FP.LENGTH, FP.ORDINAL, '', FP.SPECIFICNAME " +
            " FROM " + schemaName + ".FUNCTIONS F, " + schemaName + ".FUNCPARMS FP " +
            " WHERE F.CAST_FUNCTION = 'N' AND F.ORIGIN IN ('Q', 'U') AND F.FUNCSCHEMA = FP.FUNCSCHEMA AND F.FUNCNAME = FP.FUNCNAME ";

        // The ordering is fixed and ignores any order columns in the result shape, because the
        // shape is reset above without being read.
        orderby = " ORDER BY 2, 3, 6, 15, 5 FOR FETCH ONLY";

        argSource.release();

        return query + where + orderby;
    }

	/**
	 * Builds a query that obtains the list of schemas.
	 *
	 * @return a SQL statement
	 **/
	public String buildSchemasQuery(DB2ArgumentSource args, DB2ResultShape resultShape)
	{
        resultShape.reset();

        String catalog = null;

        if (args != null)
            catalog = (String)args.getArgument(2);

        // Unlike the other builders, a null catalog goes to matchesCatalog instead of passing
        // straight through. If args is null and the catalog does not match, args.release() is
        // called on null.
        if (! matchesCatalog(catalog)) {
            args.release();
            return null;
        }
        else
            catalog = "'" + catalogName + "'";

		return "select rtrim(schemaname)," + catalog + " from " + schemaName + ".schemata ORDER BY 1 FOR FETCH ONLY";
	}

	/**
	 * Builds a query that returns the catalog name.
	 *
	 * @return a SQL statement
	 **/
	public String buildTableSchemasQuery(DB2ArgumentSource preparedArgs, DB2ResultShape resultShape)
	{
        resultShape.reset();

		// DISTINCT collapses the rows to the single catalog name. An empty TABLES view returns no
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
	public String buildColumnPrivilegesQuery(DB2ArgumentSource argSource, DB2ResultShape resultShape)
	{
        resultShape.reset();

        String catalog = (String)argSource.getArgument(1); 
        
        if (catalog != null && ! matchesCatalog(catalog)) {
            argSource.release();
            return null;
        }
        else
            catalog = catalogName;

        String nameList[] = { " AND C.TABSCHEMA ", " AND C.TABNAME ", " AND T.COLNAME " };
        String valueList[] = getParameterValues( argSource, 2, 4 );
        int ordinalList[] = { 2, 3, 4 };

        String where = buildWhereClause(argSource, nameList, valueList, ordinalList);

		// Column grants come from COLAUTH, where PRIVTYPE 'U' is UPDATE and 'R' is REFERENCE.
		// GRANTABLE 'G' maps to 'YES' and 'N' maps to 'NO'. These column joins match on column and
		// table name but not on schema.
		String colUpdateGrantable = 
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'UPDATE', 'YES'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'U'"
			+ " AND C.GRANTABLE = 'G'";

		String colUpdateNotGrantable =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'UPDATE', 'NO'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'U'" 
			+ " AND C.GRANTABLE = 'N'";

		String colRefGrantable =
			  "SELECT '" + catalog + "'," 
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'REFERENCE', 'YES'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'R'" 
			+ " AND C.GRANTABLE = 'G'";

		String colRefNotGrantable =
			  "SELECT '" + catalog + "',"
			+ "C.TABSCHEMA, C.TABNAME, T.COLNAME, C.GRANTOR, C.GRANTEE, 'REFERENCE', 'NO'"
			+ " FROM " + schemaName + ".COLAUTH C, " + schemaName + 
            ".COLUMNS T" + " WHERE C.COLNAME = T.COLNAME" 
			+ " AND C.TABNAME = T.TABNAME" 
			+ " AND C.PRIVTYPE = 'R'"
			+ " AND C.GRANTABLE = 'N'";

		// Table grants come from TABAUTH joined to every column of the table, so one table
		// privilege yields a row per column. An auth value of 'G' maps to 'YES' and 'Y' maps to
		// 'NO'.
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

		String orderby = " ORDER BY 4, 7 FOR FETCH ONLY";

		argSource.release();

		// The where fragment uses the C. and T. aliases, which every branch defines, so the one
		// fragment fits all ten selects.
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
}
