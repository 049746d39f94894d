/*
 * Answers DatabaseMetaData calls by method name. catalog looks the name up in CALLS, sql feeds the
 * arguments to a DB2ArgumentSource and picks the platform's builder, and run executes that SQL and
 * wraps the live cursor in CatalogRows. getTypeInfo, getTableTypes and calls whose builder yields
 * no SQL are answered from driver-held Rows instead. The internal statement that run opens stays
 * open while its rows are read and is closed by CatalogRows.close, or at once when execution fails
 * or yields no result set.
 */
package macromedia.jdbc.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import macromedia.jdbc.base.ImplResultSet;
import macromedia.jdbc.base.JdbcConnection;
import macromedia.jdbc.base.JdbcResultSet;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2QueryOptions;
import macromedia.jdbc.db2base.DrdaValue;
import macromedia.jdbc.db2base.TypeInfoRow;

/**
 * The DB2 DatabaseMetaData catalog calls: DB2CatalogQueries builds each call's SQL for the server's
 * platform (3 mainframe host, 8 midrange host, other LUW), an internal statement runs it and
 * DB2ColumnMetaData fixes up its rows. getTypeInfo and getTableTypes come from the class's own lists.
 */
final class DB2DatabaseMetaData {

    /** One catalog call: the slot of each argument, the slots taking search patterns, the row fix-ups, JDBC's columns. */
    private static final class Call {
        /**
         * One slot per argument of the JDBC method, in the method's order, handed with the
         * arguments to DB2ArgumentSource; getTables takes four arguments, so it has four slots.
         */
        final int[] slots;
        /**
         * The slots that DB2ArgumentSource receives as search patterns; this is empty where every
         * argument is an exact name, as in the key calls.
         */
        final int[] patterns;
        /**
         * Copied onto the internal statement before it executes; CatalogRows pads columns only for
         * 2, the value getColumns uses.
         */
        final int stmtType;
        final String[] columns;

        Call(int[] slots, int[] patterns, int stmtType, String columns) {
            this.slots = slots;
            this.patterns = patterns;
            this.stmtType = stmtType;
            // The names are split on commas, so getCatalogs gets one name and getColumns gets 24.
            this.columns = columns.split(",");
        }
    }

    /**
     * The 14 column names shared by getImportedKeys, getExportedKeys and getCrossReference, whose
     * rows have the same shape.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,"
            + "FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
    /**
     * The 8 column names shared by getBestRowIdentifier and getVersionColumns, which also share
     * statement type 7.
     */
    private static final String ROW_ID = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,"
            + "PSEUDO_COLUMN";
    /**
     * Keyed by the DatabaseMetaData method name; Map.ofEntries gives an unmodifiable map and fails
     * at class initialization on a duplicate key. getTypeInfo and getTableTypes have no entry
     * because catalog answers them before the lookup.
     */
    private static final Map<String, Call> CALLS = Map.ofEntries(
            Map.entry("getTables", new Call(new int[] {1, 2, 3, 4}, new int[] {2, 3}, 1, "TABLE_CAT,TABLE_SCHEM,"
                    + "TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION")),
            Map.entry("getColumns", new Call(new int[] {1, 2, 3, 4}, new int[] {2, 3, 4}, 2, "TABLE_CAT,TABLE_SCHEM,"
                    + "TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,"
                    + "NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
                    + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,"
                    + "IS_GENERATEDCOLUMN")),
            Map.entry("getProcedures", new Call(new int[] {1, 2, 3}, new int[] {2, 3}, 5, "PROCEDURE_CAT,"
                    + "PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE,SPECIFIC_NAME")),
            Map.entry("getProcedureColumns", new Call(new int[] {1, 2, 3, 4}, new int[] {2, 3, 4}, 6, "PROCEDURE_CAT,"
                    + "PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,"
                    + "RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,"
                    + "ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME")),
            Map.entry("getFunctions", new Call(new int[] {1, 2, 3}, new int[] {2, 3}, 23, "FUNCTION_CAT,FUNCTION_SCHEM,"
                    + "FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME")),
            Map.entry("getFunctionColumns", new Call(new int[] {1, 2, 3, 4}, new int[] {2, 3, 4}, 24, "FUNCTION_CAT,"
                    + "FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,"
                    + "RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME")),
            // the builders read the catalog of getSchemas from slot 2
            Map.entry("getSchemas", new Call(new int[] {2, 3}, new int[] {3}, 15, "TABLE_SCHEM,TABLE_CATALOG")),
            Map.entry("getCatalogs", new Call(new int[] {}, new int[] {}, 3, "TABLE_CAT")),
            Map.entry("getTablePrivileges", new Call(new int[] {1, 2, 3}, new int[] {2, 3}, 9, "TABLE_CAT,TABLE_SCHEM,"
                    + "TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE")),
            Map.entry("getColumnPrivileges", new Call(new int[] {1, 2, 3, 4}, new int[] {4}, 14, "TABLE_CAT,TABLE_SCHEM,"
                    + "TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE")),
            // catalog, schema, table in slots 9 to 11, the scope in slot 1, nullable in slot 12
            Map.entry("getBestRowIdentifier", new Call(new int[] {9, 10, 11, 1, 12}, new int[] {}, 7, ROW_ID)),
            Map.entry("getVersionColumns", new Call(new int[] {1, 10, 11}, new int[] {}, 7, ROW_ID)),
            Map.entry("getPrimaryKeys", new Call(new int[] {1, 2, 3}, new int[] {}, 4, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,"
                    + "COLUMN_NAME,KEY_SEQ,PK_NAME")),
            // imported keys name the foreign side (slots 5 to 7), exported keys the primary side
            Map.entry("getImportedKeys", new Call(new int[] {5, 6, 7}, new int[] {}, 12, KEYS)),
            Map.entry("getExportedKeys", new Call(new int[] {1, 2, 3}, new int[] {}, 11, KEYS)),
            Map.entry("getCrossReference", new Call(new int[] {1, 2, 3, 5, 6, 7}, new int[] {}, 10, KEYS)),
            Map.entry("getIndexInfo", new Call(new int[] {1, 2, 3, 4, 8}, new int[] {}, 13, "TABLE_CAT,TABLE_SCHEM,"
                    + "TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,"
                    + "CARDINALITY,PAGES,FILTER_CONDITION")),
            Map.entry("getPseudoColumns", new Call(new int[] {1, 2, 3, 4}, new int[] {2, 3, 4}, 0, "TABLE_CAT,"
                    + "TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,COLUMN_USAGE,"
                    + "REMARKS,CHAR_OCTET_LENGTH,IS_NULLABLE")));

    private final DB2ImplConnection connection;
    /**
     * Built once for each metadata object; the SQL of every call and both driver-held lists come
     * from it.
     */
    private final DB2CatalogQueries queries;

    /** @param catalogSchema the schema of the catalog tables; null for the platform's own */
    DB2DatabaseMetaData(DB2ImplConnection connection, String catalogSchema) {
        this.connection = connection;
        // Platform 3 reads SYSIBM, 8 reads QSYS2 and any other value reads SYSCAT, unless the
        // caller named a catalog schema; the second schema argument is SYSIBM on every platform.
        int platform = connection.serverInfo.platform;
        queries = new DB2CatalogQueries(connection, catalogSchema != null ? catalogSchema
                : platform == 3 ? "SYSIBM" : platform == 8 ? "QSYS2" : "SYSCAT", "SYSIBM");
        // Set after construction, so the builder carries the database name the connection had when
        // this object was made.
        queries.catalogName = connection.databaseName;
    }

    ResultSet catalog(JdbcConnection front, String method, Object[] args) throws SQLException {
        ImplResultSet rows;
        if (method.equals("getTypeInfo")) {
            List<Object[]> types = new ArrayList<>();
            // Every row holds 18 values in the column order below, with SQL_DATA_TYPE and
            // SQL_DATETIME_SUB always null, so Rows reports those two columns as VARCHAR.
            for (TypeInfoRow t : queries.getTypeInfo(null)) {
                types.add(new Object[] {t.typeName, t.dataType, t.precision, t.literalPrefix, t.literalSuffix,
                        t.createParams, t.nullable, t.caseSensitive, t.searchable, t.unsignedAttribute, t.fixedPrecScale,
                        t.autoIncrement, t.localTypeName, t.minimumScale, t.maximumScale, null, null, t.numPrecRadix});
            }
            rows = new Rows(("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,"
                    + "CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
                    + "MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX").split(","), types);
        } else if (method.equals("getTableTypes")) {
            List<Object[]> types = new ArrayList<>();
            // One single-column row for each table type the builder lists.
            for (String type : queries.getTableTypes()) {
                types.add(new Object[] {type});
            }
            rows = new Rows(new String[] {"TABLE_TYPE"}, types);
        } else {
            Call call = CALLS.get(method);
            // A name with no Call, such as getSuperTables, ends here and never reaches sql.
            if (call == null) {
                throw new SQLFeatureNotSupportedException(method);
            }
            String sql = sql(method, args);
            // A null SQL still yields a result set, with the call's JDBC column names and no rows;
            // getColumnPrivileges on platform 8 always takes this path.
            rows = sql == null ? new Rows(call.columns, new ArrayList<>()) : run(sql, call);
        }
        return new JdbcResultSet(null, rows);
    }

    /** The SQL of a catalog call from the platform's builder; null when no rows can match. */
    String sql(String method, Object... args) {
        Call call = CALLS.get(method);
        // Each call gets its own argument source and a fresh DB2QueryOptions, which the chosen
        // builder receives.
        DB2ArgumentSource a = new DB2ArgumentSource(args, call.slots, call.patterns);
        DB2QueryOptions o = new DB2QueryOptions();
        DB2CatalogQueries q = queries;
        boolean os390 = connection.serverInfo.platform == 3, iSeries = connection.serverInfo.platform == 8;
        switch (method) {
            case "getTables":
                return os390 ? q.buildTableTypesQuery(a, o, false) : iSeries ? q.getTablesSql(a, o)
                        : q.getTablePrivilegesSql(a, o, false);
            case "getColumns":
                return os390 ? q.buildColumnsQuery(a, o) : iSeries ? q.getColumns(a, o) : q.getColumnsQuery(a, o);
            case "getProcedures":
                return os390 ? q.buildProceduresQueryOs390(a, o) : iSeries ? q.getProcedures(a, o) : q.buildProceduresQuery(a, o);
            case "getProcedureColumns":
                return os390 ? q.getProcedureColumnsSql(a, o) : iSeries ? q.getProcedureColumns(a, o)
                        : q.buildProcedureColumnsQuery(a, o);
            case "getFunctions":
                return os390 ? q.buildFunctionsQueryOs390(a, o) : iSeries ? q.getFunctions(a, o) : q.buildFunctionsQuery(a, o);
            case "getFunctionColumns":
                return os390 ? q.buildFunctionParametersQuery(a, o) : iSeries ? q.getFunctionColumns(a, o)
                        : q.buildFunctionColumnsQuery(a, o);
            case "getSchemas":
                return os390 ? q.getSchemasSql(a, o) : iSeries ? q.getSchemas(a, o) : q.buildSchemasQuery(a, o);
            case "getCatalogs":
                return os390 ? q.getCatalogsSql(a, o) : iSeries ? q.getCatalogs(a, o) : q.buildCatalogsQuery(a, o);
            case "getTablePrivileges":
                return os390 ? q.getTablePrivilegesSql(a, o) : iSeries ? q.getTablePrivileges(a, o) : q.getTablePrivilegesLuw(a, o);
            case "getColumnPrivileges":
                // the midrange host has no column privileges query
                return os390 ? q.getColumnPrivilegesSql(a, o) : iSeries ? null : q.buildColumnPrivilegesQuery(a, o);
            case "getBestRowIdentifier":
                return os390 ? q.getBestRowIdentifierSql(a, o) : iSeries ? q.getBestRowIdentifier(a, o) : q.getBestRowIdentifierLuw(a, o);
            case "getVersionColumns":
                return os390 ? q.getVersionColumnsSql(a, o) : iSeries ? q.getVersionColumns(a, o) : q.getIdentityColumns(a, o);
            case "getPrimaryKeys":
                return os390 ? q.buildPrimaryKeysQuery(a, o) : iSeries ? q.getPrimaryKeys(a, o) : q.getPrimaryKeysLuw(a, o);
            case "getImportedKeys":
                return os390 ? q.buildImportedKeysQuery(a, o) : iSeries ? q.getImportedKeys(a, o) : q.getImportedKeysLuw(a, o);
            case "getExportedKeys":
                return os390 ? q.buildExportedKeysQuery(a, o) : iSeries ? q.getExportedKeys(a, o) : q.getExportedKeysLuw(a, o);
            case "getCrossReference":
                return os390 ? q.buildCrossReferenceQuery(a, o) : iSeries ? q.getCrossReference(a, o) : q.buildForeignKeysQuery(a, o);
            case "getIndexInfo":
                return os390 ? q.buildIndexInfoQueryOs390(a, o) : iSeries ? q.getIndexInfo(a, o) : q.buildIndexInfoQuery(a, o);
            default:
                // From catalog only getPseudoColumns reaches here, since every other CALLS key has
                // its own case; it uses one builder on all platforms.
                return q.getPseudoColumns(a, o);
        }
    }

    /** Runs the SQL on an internal statement, whose cursor (DB2ColumnMetaData) rewrites the rows. */
    private ImplResultSet run(String sql, Call call) throws SQLException {
        DB2Settings.use(connection);
        DB2Statement statement = connection.createInternalStatement(1000, 1003);
        // Assigned before execute, so the statement already carries the call's type when the SQL
        // runs.
        statement.stmtType = call.stmtType;
        try {
            // false means the SQL produced no result set; the statement is closed and an empty
            // result with the call's columns is returned.
            if (!statement.execute(sql)) {
                statement.close();
                return new Rows(call.columns, new ArrayList<>());
            }
        } catch (SQLException e) {
            // Closes the internal statement when execute fails so it is not left open, then
            // rethrows the original exception.
            statement.close();
            throw e;
        }
        // From here on the statement stays open; the CatalogRows owns it and closes it in close.
        return new CatalogRows(statement, (DB2AbstractStatement) statement.getResultSet(), call);
    }

    /**
     * The rows of a catalog query under JDBC's column names. getColumns has JDBC's columns even where
     * the server's rows have fewer: DB2ColumnMetaData pads them.
     */
    private static final class CatalogRows implements ImplResultSet {
        private final DB2Statement statement;
        private final DB2AbstractStatement cursor;
        private final String[] columns;
        private final int count;

        CatalogRows(DB2Statement statement, DB2AbstractStatement cursor, Call call) throws SQLException {
            this.statement = statement;
            this.cursor = cursor;
            columns = call.columns;
            // For getColumns with DB2Settings.extendedMeta set, the count is at least the 24 JDBC
            // names: a server row of 18 columns reports 24, while 30 columns stay 30. Other calls
            // report the server's count, which may be below or above the length of the JDBC name
            // list.
            count = call.stmtType == 2 && DB2Settings.extendedMeta ? Math.max(columns.length, cursor.getColumnCount())
                    : cursor.getColumnCount();
        }

        /** A column the server's rows carry. */
        private boolean served(int column) throws SQLException {
            // Compares against the cursor's count on every call; columns past it exist only
            // through the padding in getColumnCount.
            return column <= cursor.getColumnCount();
        }

        @Override
        public boolean next() throws SQLException {
            return cursor.next();
        }

        @Override
        public int getColumnCount() {
            return count;
        }

        @Override
        public String getColumnName(int column) throws SQLException {
            // Beyond the JDBC name list the server's own name is used, for example for column 25
            // of a 26-column server row.
            return column <= columns.length ? columns[column - 1] : cursor.getColumnName(column);
        }

        @Override
        public int getColumnType(int column) throws SQLException {
            // Padded columns the server does not send are typed VARCHAR; the type name and
            // nullability below follow the same rule, and padded columns count as nullable.
            return served(column) ? cursor.getColumnType(column) : Types.VARCHAR;
        }

        @Override
        public String getColumnTypeName(int column) throws SQLException {
            return served(column) ? cursor.getColumnTypeName(column) : "VARCHAR";
        }

        @Override
        public int isNullable(int column) throws SQLException {
            return served(column) ? cursor.isNullable(column) : java.sql.ResultSetMetaData.columnNullable;
        }

        @Override
        public Object getObject(int column) throws SQLException {
            return getObject(column, Object.class);
        }

        @Override
        public Object getObject(int column, Class<?> type) throws SQLException {
            // Passes the column's type from getColumnType to fetch, so padded columns are asked
            // for as VARCHAR; a null from fetch is returned as null with no conversion.
            DrdaValue value = cursor.fetch(column, getColumnType(column));
            return value == null ? null : value.getObject(type);
        }

        @Override
        public void close() throws SQLException {
            // Closes the statement that run opened, not only the cursor.
            statement.close();
        }
    }

    /** Rows the driver holds itself: the type and table-type lists, and the empty result of a call with no SQL. */
    private static final class Rows implements ImplResultSet {
        private final String[] columns;
        private final List<Object[]> rows;
        /**
         * Starts before the first row, so the first call to next moves to index 0.
         */
        private int row = -1;

        Rows(String[] columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        @Override
        public boolean next() {
            // The index grows on every call, even past the end, so once next returns false it
            // keeps returning false.
            return ++row < rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            // Columns are 1-based as in JDBC, so column 1 is columns[0].
            return columns[column - 1];
        }

        /** From the first value the column holds: SMALLINT, INTEGER, BOOLEAN, else VARCHAR. */
        @Override
        public int getColumnType(int column) {
            // Scans the rows for the first non-null value in the column. A column that is null in
            // every row, or a result with no rows, is VARCHAR, and so are values other than Short,
            // Integer and Boolean, such as Long.
            for (Object[] r : rows) {
                if (r[column - 1] != null) {
                    Object v = r[column - 1];
                    return v instanceof Short ? Types.SMALLINT : v instanceof Integer ? Types.INTEGER
                            : v instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
                }
            }
            return Types.VARCHAR;
        }

        @Override
        public String getColumnTypeName(int column) {
            // JDBCType.valueOf maps the int code back to its JDBCType, whose getName gives a name
            // such as SMALLINT.
            return java.sql.JDBCType.valueOf(getColumnType(column)).getName();
        }

        @Override
        public Object getObject(int column) {
            // Reads the row that next last moved to, so it is valid only after next has returned
            // true.
            return rows.get(row)[column - 1];
        }

        @Override
        public void close() {
            // Moves the index to the end so any later next returns false; the list itself is kept.
            row = rows.size();
        }
    }
}
