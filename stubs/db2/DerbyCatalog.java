package db2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.derby.catalog.TypeDescriptor;
import org.apache.derby.catalog.types.RoutineAliasInfo;

/**
 * Stand-in for the DB2 for Linux, Unix and Windows catalog (SYSCAT) that the DB2 driver's catalog
 * queries read: views of the same names and columns over Derby's own catalog (SYS.SYSTABLES,
 * SYS.SYSCOLUMNS, SYS.SYSALIASES, ...), so they answer from the objects users create. Derby refuses
 * SYS* schema names, so they live in {@link #SCHEMA}, which the driver's CatalogSchema property names.
 * The functions below read what Derby keeps as descriptor text (types, index keys, routines).
 */
public final class DerbyCatalog {

    public static final String SCHEMA = "DB2CAT";

    private static final String TYPE = "CAST(C.COLUMNDATATYPE AS VARCHAR(1000))";
    /**
     * The views fix some values: TABLES.STATUS is always 'N', every REMARKS column is null, and
     * COLAUTH.GRANTABLE and FUNCTIONS.CAST_FUNCTION are always 'N'. In DB2 these can also report
     * check-pending ('C') or inoperative ('X') tables, the comments set on objects, grantable
     * column privileges ('G') and cast functions ('Y'). ROLEAUTH gives every grantee type as 'U',
     * where DB2 also lists groups ('G') and roles ('R').
     */
    private static final String[] DDL = {
        "CREATE SCHEMA DB2CAT",
        "CREATE FUNCTION DB2CAT.TYPENAME(T VARCHAR(1000)) RETURNS VARCHAR(128) LANGUAGE JAVA PARAMETER STYLE JAVA"
            + " NO SQL EXTERNAL NAME 'db2.DerbyCatalog.typeName'",
        "CREATE FUNCTION DB2CAT.TYPELENGTH(T VARCHAR(1000)) RETURNS INTEGER LANGUAGE JAVA PARAMETER STYLE JAVA"
            + " NO SQL EXTERNAL NAME 'db2.DerbyCatalog.typeLength'",
        "CREATE FUNCTION DB2CAT.TYPESCALE(T VARCHAR(1000)) RETURNS SMALLINT LANGUAGE JAVA PARAMETER STYLE JAVA"
            + " NO SQL EXTERNAL NAME 'db2.DerbyCatalog.typeScale'",
        "CREATE FUNCTION DB2CAT.KEYSEQ(D VARCHAR(1000), C INTEGER) RETURNS SMALLINT LANGUAGE JAVA PARAMETER STYLE JAVA"
            + " NO SQL EXTERNAL NAME 'db2.DerbyCatalog.keySequence'",
        "CREATE FUNCTION DB2CAT.ROUTINEPARMS() RETURNS TABLE (ROUTINESCHEMA VARCHAR(128), ROUTINENAME VARCHAR(128),"
            + " SPECIFICNAME VARCHAR(128), ROUTINETYPE CHAR(1), RESULT_SETS SMALLINT, PARMNAME VARCHAR(128),"
            + " ORDINAL SMALLINT, ROWTYPE CHAR(1), PARM_MODE VARCHAR(5), TYPENAME VARCHAR(128), LENGTH INTEGER,"
            + " SCALE SMALLINT) LANGUAGE JAVA PARAMETER STYLE DERBY_JDBC_RESULT_SET READS SQL DATA"
            + " EXTERNAL NAME 'db2.DerbyCatalog.routineParameters'",
        "CREATE VIEW DB2CAT.SCHEMATA (SCHEMANAME) AS SELECT SCHEMANAME FROM SYS.SYSSCHEMAS",
        // Derby's system tables (S) are tables; synonyms (A) are DB2 aliases
        "CREATE VIEW DB2CAT.TABLES (TABSCHEMA, TABNAME, TYPE, STATUS, REMARKS) AS SELECT S.SCHEMANAME, T.TABLENAME,"
            + " CASE T.TABLETYPE WHEN 'S' THEN 'T' ELSE T.TABLETYPE END, 'N', CAST(NULL AS VARCHAR(254))"
            + " FROM SYS.SYSTABLES T JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID",
        "CREATE VIEW DB2CAT.COLUMNS (TABSCHEMA, TABNAME, COLNAME, TYPENAME, LENGTH, SCALE, NULLS, GENERATED) AS"
            + " SELECT S.SCHEMANAME, T.TABLENAME, C.COLUMNNAME, DB2CAT.TYPENAME(" + TYPE + "), DB2CAT.TYPELENGTH(" + TYPE
            + "), DB2CAT.TYPESCALE(" + TYPE + "), CASE WHEN " + TYPE + " LIKE '% NOT NULL' THEN 'N' ELSE 'Y' END,"
            + " CASE WHEN CAST(C.COLUMNDEFAULT AS VARCHAR(32672)) LIKE 'GENERATED ALWAYS%'"
            + " OR (C.AUTOINCREMENTINC IS NOT NULL AND C.COLUMNDEFAULT IS NULL) THEN 'A'"
            + " WHEN C.AUTOINCREMENTINC IS NOT NULL THEN 'D' ELSE ' ' END"
            + " FROM SYS.SYSCOLUMNS C JOIN SYS.SYSTABLES T ON T.TABLEID = C.REFERENCEID"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID",
        // the owner of a table or view holds CONTROL and every privilege with the grant option (G);
        // Derby's grants are held without it (its 'y' is DB2's 'Y')
        "CREATE VIEW DB2CAT.TABAUTH (GRANTOR, GRANTEE, TABSCHEMA, TABNAME, CONTROLAUTH, ALTERAUTH, DELETEAUTH, INDEXAUTH,"
            + " INSERTAUTH, REFAUTH, SELECTAUTH, UPDATEAUTH) AS SELECT 'SYSIBM', S.AUTHORIZATIONID, S.SCHEMANAME,"
            + " T.TABLENAME, 'Y', 'G', 'G', 'G', 'G', 'G', 'G', 'G' FROM SYS.SYSTABLES T"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID WHERE T.TABLETYPE IN ('T', 'V')"
            + " UNION ALL SELECT P.GRANTOR, P.GRANTEE, S.SCHEMANAME, T.TABLENAME, 'N', 'N', " + auth("DELETEPRIV")
            + ", 'N', " + auth("INSERTPRIV") + ", " + auth("REFERENCESPRIV") + ", " + auth("SELECTPRIV") + ", "
            + auth("UPDATEPRIV") + " FROM SYS.SYSTABLEPERMS P JOIN SYS.SYSTABLES T ON T.TABLEID = P.TABLEID"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID",
        "CREATE VIEW DB2CAT.COLAUTH (GRANTOR, GRANTEE, TABSCHEMA, TABNAME, COLNAME, PRIVTYPE, GRANTABLE) AS"
            + " SELECT P.GRANTOR, P.GRANTEE, S.SCHEMANAME, T.TABLENAME, C.COLUMNNAME,"
            + " CASE UPPER(P.TYPE) WHEN 'S' THEN 'S' WHEN 'U' THEN 'U' ELSE 'R' END, 'N'"
            + " FROM SYS.SYSCOLPERMS P JOIN SYS.SYSTABLES T ON T.TABLEID = P.TABLEID"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID JOIN SYS.SYSCOLUMNS C ON C.REFERENCEID = T.TABLEID"
            + " WHERE DB2CAT.KEYSEQ(CAST(P.COLUMNS AS VARCHAR(1000)), C.COLUMNNUMBER - 1) > 0",
        "CREATE VIEW DB2CAT.ROLEAUTH (ROLENAME, GRANTEE, GRANTEETYPE) AS SELECT ROLEID, GRANTEE, 'U' FROM SYS.SYSROLES",
        // an index backing a primary key is P, one that is unique otherwise U, the rest D
        "CREATE VIEW DB2CAT.INDEXES (INDSCHEMA, INDNAME, TABSCHEMA, TABNAME, UNIQUERULE) AS"
            + " SELECT S.SCHEMANAME, G.CONGLOMERATENAME, S.SCHEMANAME, T.TABLENAME, CASE WHEN K.TYPE = 'P' THEN 'P'"
            + " WHEN CAST(G.DESCRIPTOR AS VARCHAR(1000)) LIKE 'UNIQUE%' THEN 'U' ELSE 'D' END"
            + " FROM SYS.SYSCONGLOMERATES G JOIN SYS.SYSTABLES T ON T.TABLEID = G.TABLEID"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID LEFT JOIN (SYS.SYSKEYS Y"
            + " JOIN SYS.SYSCONSTRAINTS K ON K.CONSTRAINTID = Y.CONSTRAINTID) ON Y.CONGLOMERATEID = G.CONGLOMERATEID"
            + " WHERE G.ISINDEX",
        "CREATE VIEW DB2CAT.INDEXCOLUSE (INDSCHEMA, INDNAME, COLNAME, COLSEQ) AS"
            + " SELECT S.SCHEMANAME, G.CONGLOMERATENAME, C.COLUMNNAME,"
            + " DB2CAT.KEYSEQ(CAST(G.DESCRIPTOR AS VARCHAR(1000)), C.COLUMNNUMBER)"
            + " FROM SYS.SYSCONGLOMERATES G JOIN SYS.SYSTABLES T ON T.TABLEID = G.TABLEID"
            + " JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID JOIN SYS.SYSCOLUMNS C ON C.REFERENCEID = T.TABLEID"
            + " WHERE G.ISINDEX AND DB2CAT.KEYSEQ(CAST(G.DESCRIPTOR AS VARCHAR(1000)), C.COLUMNNUMBER) > 0",
        "CREATE VIEW DB2CAT.PROCEDURES (PROCSCHEMA, PROCNAME, SPECIFICNAME, RESULT_SETS, REMARKS) AS"
            + " SELECT DISTINCT ROUTINESCHEMA, ROUTINENAME, SPECIFICNAME, RESULT_SETS, CAST(NULL AS VARCHAR(254))"
            + " FROM TABLE (DB2CAT.ROUTINEPARMS()) R WHERE ROUTINETYPE = 'P'",
        "CREATE VIEW DB2CAT.PROCPARMS (PROCSCHEMA, PROCNAME, SPECIFICNAME, PARMNAME, ORDINAL, TYPENAME, LENGTH, SCALE,"
            + " NULLS, PARM_MODE) AS SELECT ROUTINESCHEMA, ROUTINENAME, SPECIFICNAME, PARMNAME, ORDINAL, TYPENAME,"
            + " LENGTH, SCALE, 'Y', PARM_MODE FROM TABLE (DB2CAT.ROUTINEPARMS()) R"
            + " WHERE ROUTINETYPE = 'P' AND ORDINAL > 0",
        // Derby's functions are Java routines: user-defined (U) unless Derby's own (SYS* schemas)
        "CREATE VIEW DB2CAT.FUNCTIONS (FUNCSCHEMA, FUNCNAME, SPECIFICNAME, REMARKS, TYPE, CAST_FUNCTION, ORIGIN) AS"
            + " SELECT DISTINCT ROUTINESCHEMA, ROUTINENAME, SPECIFICNAME, CAST(NULL AS VARCHAR(254)),"
            + " CASE WHEN ROWTYPE = 'C' AND ORDINAL > 0 THEN 'T' ELSE 'S' END, 'N',"
            + " CASE WHEN ROUTINESCHEMA LIKE 'SYS%' THEN 'B' ELSE 'U' END FROM TABLE (DB2CAT.ROUTINEPARMS()) R"
            + " WHERE ROUTINETYPE = 'F' AND ROWTYPE = 'C'",
        "CREATE VIEW DB2CAT.FUNCPARMS (FUNCSCHEMA, FUNCNAME, SPECIFICNAME, PARMNAME, ROWTYPE, ORDINAL, TYPENAME,"
            + " LENGTH, SCALE) AS SELECT ROUTINESCHEMA, ROUTINENAME, SPECIFICNAME, PARMNAME, ROWTYPE, ORDINAL,"
            + " TYPENAME, LENGTH, SCALE FROM TABLE (DB2CAT.ROUTINEPARMS()) R WHERE ROUTINETYPE = 'F'",
    };

    private DerbyCatalog() {
    }

    /** DB2's Y/N of a Derby privilege column ('y' granted, 'Y' granted with grant option). */
    private static String auth(String column) {
        return "CASE P." + column + " WHEN 'y' THEN 'Y' WHEN 'Y' THEN 'G' ELSE 'N' END";
    }

    /** Creates the catalog views once per database. */
    static void create(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT 1 FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = '" + SCHEMA + "'")) {
            if (r.next()) {
                return;
            }
            for (String ddl : DDL) {
                s.execute(ddl);
            }
        }
    }

    private static final Pattern TYPE_TEXT = Pattern.compile("([A-Z ]+?) ?(?:\\((\\d+)(?:,(\\d+))?\\))?( FOR BIT DATA)?( NOT NULL)?");

    /** Derby's type text, e.g. "DECIMAL(10,2)", "CHAR (4) FOR BIT DATA", "INTEGER NOT NULL"; else a Java class name. */
    private static Matcher parse(String type) {
        Matcher m = TYPE_TEXT.matcher(type);
        return m.matches() ? m : null;
    }

    /** DB2's type name of a Derby type: "CHAR (4) FOR BIT DATA" is CHARACTER (with code page 0 in DB2). */
    public static String typeName(String type) {
        Matcher m = parse(type);
        String name = m == null ? type : m.group(1);
        return name.equals("CHAR") ? "CHARACTER" : name;
    }

    /** The length DB2 keeps: the declared length or precision, else the size of the value in bytes. */
    public static int typeLength(String type) {
        Matcher m = parse(type);
        if (m == null) {
            return 0;
        }
        if (m.group(2) != null) {
            return Integer.parseInt(m.group(2));
        }
        switch (m.group(1)) {
            case "SMALLINT": return 2;
            case "INTEGER": case "REAL": case "DATE": return 4;
            case "BIGINT": case "DOUBLE": return 8;
            case "TIME": return 3;
            case "TIMESTAMP": return 10;
            case "BOOLEAN": return 1;
            default: return 0;
        }
    }

    public static short typeScale(String type) {
        Matcher m = parse(type);
        return m == null ? 0 : m.group(3) != null ? Short.parseShort(m.group(3)) : m.group(1).equals("TIMESTAMP") ? (short) 6 : 0;
    }

    /**
     * The 1-based place of a column number in a list Derby writes as text: an index descriptor
     * "UNIQUE BTREE (2 DESC, 1)", or a column set "{0, 2}"; 0 when absent.
     */
    public static short keySequence(String list, int column) {
        String[] keys = list.substring(list.indexOf(list.endsWith("}") ? '{' : '(') + 1, list.length() - 1).split(",");
        for (short i = 0; i < keys.length; i++) {
            if (keys[i].trim().split(" ")[0].equals(Integer.toString(column))) {
                return (short) (i + 1);
            }
        }
        return 0;
    }

    /**
     * Table function: one row per parameter of each procedure (P) and function (F), and one per
     * function result (ROWTYPE C; ordinal 0 for a scalar result, 1.. for the columns of a table).
     */
    public static ResultSet routineParameters() throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:default:connection");
        List<Object> values = new ArrayList<>();
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT S.SCHEMANAME, A.ALIAS, A.SPECIFICNAME, A.ALIASTYPE, A.ALIASINFO"
                     + " FROM SYS.SYSALIASES A JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = A.SCHEMAID"
                     + " WHERE A.ALIASTYPE IN ('P', 'F')")) {
            while (r.next()) {
                RoutineAliasInfo info = (RoutineAliasInfo) r.getObject(5);
                Object[] routine = { r.getString(1), r.getString(2), r.getString(3), r.getString(4),
                        info.getMaxDynamicResultSets() };
                TypeDescriptor[] types = info.getParameterTypes();
                for (int i = 0; i < info.getParameterCount(); i++) {
                    int mode = info.getParameterModes()[i];
                    String parmMode = mode == java.sql.ParameterMetaData.parameterModeOut ? "OUT"
                            : mode == java.sql.ParameterMetaData.parameterModeInOut ? "INOUT" : "IN";
                    addRow(values, routine, info.getParameterNames()[i], i + 1, "P", parmMode, types[i]);
                }
                TypeDescriptor result = info.getReturnType();
                if (result != null && result.isRowMultiSet()) {
                    for (int i = 0; i < result.getRowTypes().length; i++) {
                        addRow(values, routine, result.getRowColumnNames()[i], i + 1, "C", "OUT", result.getRowTypes()[i]);
                        }
                } else if (result != null) {
                    addRow(values, routine, null, 0, "C", "OUT", result);
                } else if (info.getParameterCount() == 0) {
                    addRow(values, routine, null, 0, "P", "IN", null);
                }
            }
        }
        return rows(values, 12);
    }

    /** The rows of a table function: Derby reads them by next, the getters by position and wasNull. */
    private static ResultSet rows(List<Object> values, int width) {
        int[] at = {-width, 0};
        return (ResultSet) java.lang.reflect.Proxy.newProxyInstance(DerbyCatalog.class.getClassLoader(),
                new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            at[0] += width;
                            return at[0] < values.size();
                        case "wasNull":
                            return at[1] == 1;
                        case "close":
                        case "getWarnings":
                            return null;
                        default:
                            if (args == null) throw new UnsupportedOperationException(method.getName());
                            Object value = values.get(at[0] + (Integer) args[0] - 1);
                            at[1] = value == null ? 1 : 0;
                            return method.getReturnType() == String.class ? (value == null ? null : value.toString())
                                    : method.getReturnType() == short.class ? (value == null ? 0 : ((Number) value).shortValue())
                                    : method.getReturnType() == int.class ? (value == null ? 0 : ((Number) value).intValue()) : value;
                    }
                });
    }

    /** A routine without parameters or result still gets one row (type null), so the views list it. */
    private static void addRow(List<Object> values, Object[] routine, String name, int ordinal, String rowType,
            String mode, TypeDescriptor type) {
        String text = type == null ? null : type.getSQLstring() + (type.isNullable() ? "" : " NOT NULL");
        java.util.Collections.addAll(values, routine);
        values.add(name);
        values.add(ordinal);
        values.add(rowType);
        values.add(mode);
        values.add(text == null ? null : typeName(text));
        values.add(text == null ? null : typeLength(text));
        values.add(text == null ? null : typeScale(text));
    }
}
