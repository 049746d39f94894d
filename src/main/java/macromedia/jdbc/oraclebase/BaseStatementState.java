package macromedia.jdbc.oraclebase;

/**
 * What the results of a statement read of it: the implementation connection it runs on, as the
 * driver's own class, and the DatabaseMetaData call whose rows it gives.
 */
public class BaseStatementState<C extends ConnectionHolder> extends ConnectionRef
{
	/**
	 * Typed by C, so results reach the driver's own connection class without a cast.
	 */
	public C oracleConnection;
	/**
	 * The catalog call of the statement's rows: 1 getTables, 2 getColumns, 5 getProcedures,
	 * 6 getProcedureColumns, 8 getCatalogs, 9 getColumnPrivileges, 10 getCrossReference,
	 * 11 getExportedKeys, 12 getImportedKeys, 13 getIndexInfo, 14 getPrimaryKeys,
	 * 16 getTablePrivileges, 21 getAttributes; 0 for other statements.
	 */
	public int dbType;
}
