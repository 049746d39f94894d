/*
 * Maps a DatabaseMetaData method name to one query on Oracle's ALL_* dictionary views and to a
 * dbType code, picks which of the call's arguments bind to the query's markers, then prepares and
 * runs it on a new OracleImplStatement. The result set is built on that statement, which stays
 * open for it; if execution fails the statement is closed before the error is rethrown. Method
 * names outside the switch throw SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DatabaseMetaData catalog calls: each runs one query on the server's ALL_* dictionary views,
 * its arguments as parameters (a null pattern or schema matches all; Oracle has no catalogs, so
 * catalog arguments are not used and catalog columns are NULL), on a statement of the connection
 * whose dbType names the call; OracleCatalogResultSet gives the rows, fixed up by that dbType.
 */
final class OracleCatalogQueries
{
	/**
	 * A typed NULL, so the catalog column gets a VARCHAR2 type rather than an untyped NULL.
	 */
	private static final String NO_CATALOG = "CAST(NULL AS VARCHAR2(128)) ";

	/**
	 * PC.POSITION = FC.POSITION pairs each foreign key column with the referenced column at the
	 * same place. The numbers are the DatabaseMetaData codes: UPDATE_RULE 3 is
	 * importedKeyNoAction; DELETE_RULE CASCADE gives 0, SET NULL gives 2, anything else 3;
	 * DEFERRABILITY is 5 (initially deferred), 6 (initially immediate) or 7 (not deferrable).
	 */
	private static final String KEYS = "SELECT " + NO_CATALOG + "PKTABLE_CAT, P.OWNER PKTABLE_SCHEM, P.TABLE_NAME PKTABLE_NAME,"
		+ " PC.COLUMN_NAME PKCOLUMN_NAME, " + NO_CATALOG + "FKTABLE_CAT, F.OWNER FKTABLE_SCHEM, F.TABLE_NAME FKTABLE_NAME,"
		+ " FC.COLUMN_NAME FKCOLUMN_NAME, FC.POSITION KEY_SEQ, 3 UPDATE_RULE, DECODE(F.DELETE_RULE, 'CASCADE', 0, 'SET NULL', 2, 3) DELETE_RULE,"
		+ " F.CONSTRAINT_NAME FK_NAME, P.CONSTRAINT_NAME PK_NAME,"
		+ " DECODE(F.DEFERRABLE, 'DEFERRABLE', DECODE(F.DEFERRED, 'DEFERRED', 5, 6), 7) DEFERRABILITY"
		+ " FROM ALL_CONSTRAINTS F JOIN ALL_CONS_COLUMNS FC ON FC.OWNER = F.OWNER AND FC.CONSTRAINT_NAME = F.CONSTRAINT_NAME"
		+ " JOIN ALL_CONSTRAINTS P ON P.OWNER = F.R_OWNER AND P.CONSTRAINT_NAME = F.R_CONSTRAINT_NAME"
		+ " JOIN ALL_CONS_COLUMNS PC ON PC.OWNER = P.OWNER AND PC.CONSTRAINT_NAME = P.CONSTRAINT_NAME AND PC.POSITION = FC.POSITION"
		+ " WHERE F.CONSTRAINT_TYPE = 'R'";

	private OracleCatalogQueries()
	{
	}

	/** The java.sql.Types code of an Oracle type name; the TIMESTAMP(n) ... names are OracleCatalogResultSet's. */
	private static String typeCode(String typeName)
	{
		// For example 'VARCHAR2' gives 12 (Types.VARCHAR) and 'DATE' gives 93 (Types.TIMESTAMP);
		// any name not listed, such as 'XMLTYPE', gives 1111 (Types.OTHER).
		return "DECODE(" + typeName + ", 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 2, 'FLOAT', 6, 'LONG', -1, 'DATE', 93,"
			+ " 'TIMESTAMP', 93, 'RAW', -3, 'LONG RAW', -4, 'BINARY_FLOAT', 7, 'BINARY_DOUBLE', 8, 'ROWID', -8,"
			+ " 'CLOB', 2005, 'BLOB', 2004, 1111)";
	}

	static OracleCatalogResultSet execute(OracleImplConnection connection, String method, Object[] args) throws SQLException
	{
		int dbType;
		String sql;
		int[] parameters;
		switch (method)
		{
			case "getTables":
				dbType = 1;
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, OWNER TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, COMMENTS REMARKS"
					+ " FROM ALL_TAB_COMMENTS WHERE OWNER LIKE NVL(?, '%') AND TABLE_NAME LIKE NVL(?, '%')";
				// Each entry is an index into args, in the order of the markers:
				// getTables(catalog, schemaPattern, tableNamePattern, types) binds 1 and 2,
				// skipping the catalog at 0.
				parameters = new int[] { 1, 2 };
				break;
			case "getColumns":
				dbType = 2;
				// NVL(C.DATA_PRECISION, C.DATA_LENGTH) gives numbers their precision and other
				// types their byte length.
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, C.OWNER TABLE_SCHEM, C.TABLE_NAME, C.COLUMN_NAME, "
					+ typeCode("C.DATA_TYPE") + " DATA_TYPE, C.DATA_TYPE TYPE_NAME, NVL(C.DATA_PRECISION, C.DATA_LENGTH) COLUMN_SIZE,"
					+ " C.DATA_LENGTH BUFFER_LENGTH, C.DATA_SCALE DECIMAL_DIGITS, 10 NUM_PREC_RADIX, DECODE(C.NULLABLE, 'N', 0, 1) NULLABLE,"
					+ " M.COMMENTS REMARKS, C.DATA_DEFAULT COLUMN_DEF, CAST(NULL AS NUMBER) SQL_DATA_TYPE, CAST(NULL AS NUMBER) SQL_DATETIME_SUB,"
					+ " C.DATA_LENGTH CHAR_OCTET_LENGTH, C.COLUMN_ID ORDINAL_POSITION, DECODE(C.NULLABLE, 'N', 'NO', 'YES') IS_NULLABLE"
					+ " FROM ALL_TAB_COLUMNS C LEFT JOIN ALL_COL_COMMENTS M"
					+ " ON M.OWNER = C.OWNER AND M.TABLE_NAME = C.TABLE_NAME AND M.COLUMN_NAME = C.COLUMN_NAME"
					+ " WHERE C.OWNER LIKE NVL(?, '%') AND C.TABLE_NAME LIKE NVL(?, '%') AND C.COLUMN_NAME LIKE NVL(?, '%')"
					+ " ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION";
				parameters = new int[] { 1, 2, 3 };
				break;
			case "getProcedures":
				dbType = 5;
				sql = "SELECT " + NO_CATALOG + "PROCEDURE_CAT, OWNER PROCEDURE_SCHEM, OBJECT_NAME PROCEDURE_NAME, "
					+ NO_CATALOG + "RESERVED1, " + NO_CATALOG + "RESERVED2, " + NO_CATALOG + "RESERVED3, " + NO_CATALOG + "REMARKS,"
					+ " DECODE(OBJECT_TYPE, 'FUNCTION', 2, 1) PROCEDURE_TYPE, OBJECT_NAME SPECIFIC_NAME FROM ALL_OBJECTS"
					+ " WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION') AND OWNER LIKE NVL(?, '%') AND OBJECT_NAME LIKE NVL(?, '%')"
					+ " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME";
				parameters = new int[] { 1, 2 };
				break;
			case "getProcedureColumns":
				dbType = 6;
				// COLUMN_TYPE uses the DatabaseMetaData codes: position 0 (a function's result) is
				// 5, IN 1, OUT 4 and IN OUT 2. NVL(ARGUMENT_NAME, ' ') lets unnamed arguments
				// still match the default '%'.
				sql = "SELECT PACKAGE_NAME PROCEDURE_CAT, OWNER PROCEDURE_SCHEM, OBJECT_NAME PROCEDURE_NAME, ARGUMENT_NAME COLUMN_NAME,"
					+ " DECODE(POSITION, 0, 5, DECODE(IN_OUT, 'IN', 1, 'OUT', 4, 2)) COLUMN_TYPE, " + typeCode("DATA_TYPE") + " DATA_TYPE,"
					+ " DATA_TYPE TYPE_NAME, DATA_PRECISION PRECISION, DATA_LENGTH LENGTH, DATA_SCALE SCALE, 10 RADIX, 1 NULLABLE"
					+ " FROM ALL_ARGUMENTS WHERE OWNER LIKE NVL(?, '%') AND OBJECT_NAME LIKE NVL(?, '%')"
					+ " AND NVL(ARGUMENT_NAME, ' ') LIKE NVL(?, '%') ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, POSITION";
				parameters = new int[] { 1, 2, 3 };
				break;
			case "getCatalogs":
				dbType = 8;
				// Yields one row whose TABLE_CAT is NULL.
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT FROM DUAL";
				parameters = new int[0];
				break;
			case "getColumnPrivileges":
				// The grants on the columns, then the owner's rights on each column of its tables:
				// their READ_ONLY (YES or NO) stands in the PRIVILEGE column for OracleCatalogResultSet.
				dbType = 9;
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE,"
					+ " PRIVILEGE, GRANTABLE IS_GRANTABLE FROM ALL_COL_PRIVS"
					+ " WHERE TABLE_SCHEMA = NVL(?, TABLE_SCHEMA) AND TABLE_NAME = ? AND COLUMN_NAME LIKE NVL(?, '%')"
					+ " UNION ALL SELECT NULL, C.OWNER, C.TABLE_NAME, C.COLUMN_NAME, C.OWNER, C.OWNER, T.READ_ONLY, 'YES'"
					+ " FROM ALL_TAB_COLUMNS C JOIN ALL_TABLES T ON T.OWNER = C.OWNER AND T.TABLE_NAME = C.TABLE_NAME"
					+ " WHERE C.OWNER = NVL(?, C.OWNER) AND C.TABLE_NAME = ? AND C.COLUMN_NAME LIKE NVL(?, '%')"
					+ " ORDER BY 4, 6, 7";
				// Each half of the UNION ALL has its own schema, table and column markers, so args
				// 1, 2 and 3 are bound twice.
				parameters = new int[] { 1, 2, 3, 1, 2, 3 };
				break;
			case "getCrossReference":
				dbType = 10;
				sql = KEYS + " AND P.OWNER = NVL(?, P.OWNER) AND P.TABLE_NAME = ? AND F.OWNER = NVL(?, F.OWNER) AND F.TABLE_NAME = ?"
					+ " ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";
				// Arguments 0 and 3 are the parent and foreign catalogs; 1, 2 and 4, 5 are the
				// schema and table of each side.
				parameters = new int[] { 1, 2, 4, 5 };
				break;
			case "getExportedKeys":
				dbType = 11;
				sql = KEYS + " AND P.OWNER = NVL(?, P.OWNER) AND P.TABLE_NAME = ? ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";
				parameters = new int[] { 1, 2 };
				break;
			case "getImportedKeys":
				dbType = 12;
				sql = KEYS + " AND F.OWNER = NVL(?, F.OWNER) AND F.TABLE_NAME = ? ORDER BY PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ";
				parameters = new int[] { 1, 2 };
				break;
			case "getIndexInfo":
				// unique (argument 3) leaves out the indexes that are not unique
				dbType = 13;
				// TYPE 3 is tableIndexOther, and NON_UNIQUE is 0 for unique indexes so they sort
				// first.
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, I.TABLE_OWNER TABLE_SCHEM, I.TABLE_NAME,"
					+ " DECODE(I.UNIQUENESS, 'UNIQUE', 0, 1) NON_UNIQUE, I.OWNER INDEX_QUALIFIER, I.INDEX_NAME, 3 TYPE,"
					+ " C.COLUMN_POSITION ORDINAL_POSITION, C.COLUMN_NAME, DECODE(C.DESCEND, 'DESC', 'D', 'A') ASC_OR_DESC"
					+ " FROM ALL_INDEXES I JOIN ALL_IND_COLUMNS C ON C.INDEX_OWNER = I.OWNER AND C.INDEX_NAME = I.INDEX_NAME"
					+ " WHERE I.TABLE_OWNER = NVL(?, I.TABLE_OWNER) AND I.TABLE_NAME = ? AND (? = 0 OR I.UNIQUENESS = 'UNIQUE')"
					+ " ORDER BY NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION";
				parameters = new int[] { 1, 2, 3 };
				break;
			case "getPrimaryKeys":
				dbType = 14;
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, C.OWNER TABLE_SCHEM, C.TABLE_NAME, K.COLUMN_NAME, K.POSITION KEY_SEQ,"
					+ " C.CONSTRAINT_NAME PK_NAME FROM ALL_CONSTRAINTS C"
					+ " JOIN ALL_CONS_COLUMNS K ON K.OWNER = C.OWNER AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
					+ " WHERE C.CONSTRAINT_TYPE = 'P' AND C.OWNER = NVL(?, C.OWNER) AND C.TABLE_NAME = ? ORDER BY COLUMN_NAME";
				parameters = new int[] { 1, 2 };
				break;
			case "getTablePrivileges":
				dbType = 16;
				sql = "SELECT " + NO_CATALOG + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE,"
					+ " GRANTABLE IS_GRANTABLE FROM ALL_TAB_PRIVS WHERE TABLE_SCHEMA LIKE NVL(?, '%') AND TABLE_NAME LIKE NVL(?, '%')"
					+ " ORDER BY TABLE_SCHEM, TABLE_NAME, PRIVILEGE";
				parameters = new int[] { 1, 2 };
				break;
			case "getAttributes":
				dbType = 21;
				sql = "SELECT " + NO_CATALOG + "TYPE_CAT, OWNER TYPE_SCHEM, TYPE_NAME, ATTR_NAME, " + typeCode("ATTR_TYPE_NAME")
					+ " DATA_TYPE, ATTR_TYPE_NAME, NVL(PRECISION, LENGTH) ATTR_SIZE, SCALE DECIMAL_DIGITS FROM ALL_TYPE_ATTRS"
					+ " WHERE OWNER LIKE NVL(?, '%') AND TYPE_NAME LIKE NVL(?, '%') AND ATTR_NAME LIKE NVL(?, '%')"
					+ " ORDER BY TYPE_SCHEM, TYPE_NAME, ATTR_NO";
				parameters = new int[] { 1, 2, 3 };
				break;
			default:
				throw new SQLFeatureNotSupportedException(method);
		}
		List<Object> values = new ArrayList<>();
		// Values are collected in marker order; an argument left null makes NVL fall back to '%'
		// or to the column itself, matching everything.
		for (int parameter : parameters)
			values.add(args[parameter]);
		// Handled after the switch because the type filter must come before ORDER BY.
		if (dbType == 1)
		{
			// the table types asked for (null: all)
			String[] types = (String[])args[3];
			if (types != null)
			{
				// Types {"TABLE", "VIEW"} give IN (?, ?, NULL); the trailing NULL keeps the list
				// valid for an empty array and never matches, so an empty array selects no rows.
				sql += " AND TABLE_TYPE IN (" + "?, ".repeat(types.length) + "NULL)";
				values.addAll(List.of(types));
			}
			sql += " ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME";
		}
		OracleImplStatement statement = new OracleImplStatement(connection, false);
		statement.dbType = dbType;
		statement.prepare(sql);
		try
		{
			statement.execute(values.toArray(), new int[values.size()]);
		}
		catch (SQLException e)
		{
			// Closed here because no result set will own it.
			statement.close();
			throw e;
		}
		return new OracleCatalogResultSet(statement);
	}
}
