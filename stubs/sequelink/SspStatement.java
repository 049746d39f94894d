package sequelink;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A statement context of the SequeLink stand-in, over H2; the client numbers it and it comes into
 * being with its first request. Ops and bodies (reply after the arrow; see the driver's
 * StatementContext): 13 PREPARE {string sql, byte has params}; 14 EXEC_DIRECT {string sql, int
 * rtype, values}; 15 PREP_EXEC {string sql, int rtype, byte has params, values}; 16 EXECUTE {int
 * rtype, values}; 17 EXEC_RSN {int rsn, values} -> result {int type (0 no result set, 1 result
 * set, 2 end), int row count (-1 none), outs}; 26 NEXT_RESULT -> result; 18 EXEC_BATCH {int n, n x
 * values} -> int k, k counts (k < n with the error of set k+1); 19 DESCRIBE_COLS / 20
 * DESCRIBE_PARAMS -> int n (-1 none), per column or parameter one value per item (CURSOR_ITEMS,
 * PARAMETER_ITEMS); 21 DEFINE {byte 1 columns / 2 parameters, int n, n x {int voc, int type, int
 * length or scale, int mode (2 in, 5 out, 6 in/out)}}; 22 FREE {byte kind}; 23 FETCH {int rows
 * wanted} -> int rows (at most 100), byte more, per row one datum per defined column, outs; 24
 * GET_LONG {int voc, long offset, int length} -> value (string or bytes) of the current row;
 * 25 PUT_LONG {int voc, int type, byte first, bytes}; 27 TIMEOUT {int seconds}; 28 CLOSE.
 * Values are int n and n x {int voc, datum}; outs a byte 1 and one datum per output parameter, or
 * a byte 0; a datum a byte 0 for NULL, or 1 and the value by its type (BIT byte, TINYINT to
 * INTEGER int, BIGINT long, REAL int bits, FLOAT and DOUBLE long bits, binary types bytes, others
 * a string: decimals as plain text, dates, times and timestamps in JDBC escape form).
 * Direct SQL text may hold several statements separated by ';': each gives its result in turn.
 * Prepared text runs as an H2 CallableStatement; with rtype 1 (a call) its output parameters are
 * the columns of the row the call returns (as H2 gives them) and no result set is reported.
 * Character and binary values longer than a defined length are cut, with warning 01004. CLOB and
 * BLOB values are sent as a locator (long) and length (long) of a copy the session keeps.
 * Catalog requests (rsn 101 to 118) run H2's DatabaseMetaData method of the same place in
 * java.sql.DatabaseMetaData; the client defines the columns it wants of the result.
 */
class SspStatement {

    /** Describe items: 1 name, 2 label, 3 type, 4 type name, 5 precision, 6 scale, 7 nullable, 8 signed, 10 class name, 11 character set, 12 mode. */
    static final int[] CURSOR_ITEMS = {1, 2, 3, 4, 5, 6};
    static final int[] PARAMETER_ITEMS = {3, 4, 5, 6, 7, 8, 10, 11, 12};

    private static final String[] RSN = {"getProcedures", "getProcedureColumns", "getTables", "getSchemas",
        "getCatalogs", "getTableTypes", "getColumns", "getColumnPrivileges", "getTablePrivileges",
        "getBestRowIdentifier", "getVersionColumns", "getPrimaryKeys", "getImportedKeys", "getExportedKeys",
        "getCrossReference", "getTypeInfo", "getIndexInfo", "getSchemas"};
    private static final int MAX_ROWS = 100;
    private static final int H2_MAX_LENGTH = 1_000_000_000;

    private final SspConnection connection;
    private CallableStatement prepared;
    /** The statement running now, for a cancel; the one whose results are reported; the direct ones run whose results follow. */
    private volatile Statement running;
    private Statement current;
    private ResultSet rs;
    private final List<Statement> pending = new ArrayList<>();
    private final List<int[]> columns = new ArrayList<>();
    private final Map<Integer, int[]> parameters = new TreeMap<>();
    private final Map<Integer, List<byte[]>> longValues = new HashMap<>();
    private final Map<Integer, Integer> longTypes = new HashMap<>();
    private final Map<Integer, Object> rowLongs = new HashMap<>();
    private int timeout;

    SspStatement(SspConnection connection) {
        this.connection = connection;
    }

    /** Reads a request's body; the work that answers it. */
    SspConnection.Work request(int op, DataInputStream in, DataOutputStream body, List<SQLException> warnings) throws IOException {
        switch (op) {
            case 13: {
                String sql = SspConnection.readString(in);
                in.readByte();
                return () -> prepare(sql);
            }
            case 14: {
                String sql = SspConnection.readString(in);
                in.readInt();
                readValues(in);
                return () -> {
                    close();
                    direct(sql);
                    result(body, nextDirect(), 0);
                };
            }
            case 15: {
                String sql = SspConnection.readString(in);
                int rtype = in.readInt();
                in.readByte();
                Map<Integer, Object> values = readValues(in);
                return () -> {
                    prepare(sql);
                    execute(body, rtype, values);
                };
            }
            case 16: {
                int rtype = in.readInt();
                Map<Integer, Object> values = readValues(in);
                return () -> execute(body, rtype, values);
            }
            case 17: {
                int rsn = in.readInt();
                Map<Integer, Object> values = readValues(in);
                return () -> {
                    close();
                    rs = catalog(rsn, new ArrayList<>(values.values()));
                    result(body, true, 0);
                };
            }
            case 18: {
                List<Map<Integer, Object>> sets = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    sets.add(readValues(in));
                }
                return () -> batch(body, sets, warnings);
            }
            case 19: return () -> describe(body, rs != null ? rs.getMetaData() : prepared != null ? prepared.getMetaData() : null);
            case 20: return () -> describeParameters(body);
            case 21: {
                int kind = in.readByte();
                List<int[]> defined = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    defined.add(new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});
                }
                return () -> define(kind, defined);
            }
            case 22: {
                int kind = in.readByte();
                return () -> define(kind, new ArrayList<>());
            }
            case 23: {
                int wanted = in.readInt();
                return () -> fetch(body, wanted, warnings);
            }
            case 24: {
                int voc = in.readInt();
                long offset = in.readLong();
                int length = in.readInt();
                return () -> getLong(body, voc, offset, length);
            }
            case 25: {
                int voc = in.readInt();
                int type = in.readInt();
                boolean first = in.readByte() == 1;
                byte[] chunk = SspConnection.readBytes(in);
                return () -> putLong(voc, type, first, chunk);
            }
            case 26: return () -> result(body, nextResult(), 0);
            case 27: {
                int seconds = in.readInt();
                return () -> timeout = seconds;
            }
            default: return this::close;
        }
    }

    /** Cancels the statement running now, if any. */
    void cancel() throws SQLException {
        Statement s = running;
        if (s != null) {
            s.cancel();
        }
    }

    private void close() throws SQLException {
        rowLongs.clear();
        rs = null;
        for (Statement s : pending) {
            s.close();
        }
        pending.clear();
        if (current != null && current != prepared) {
            current.close();
        }
        current = null;
    }

    private void prepare(String sql) throws SQLException {
        close();
        if (prepared != null) {
            prepared.close();
        }
        prepared = null;
        prepared = connection.h2().prepareCall(sql);
    }

    /** The statements of a direct text, split at each ';' outside quotes. */
    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : sql.toCharArray()) {
            if (quote == 0 && c == ';') {
                statements.add(current.toString());
                current.setLength(0);
                continue;
            }
            quote = quote == 0 && (c == '\'' || c == '"') ? c : quote == c ? 0 : quote;
            current.append(c);
        }
        statements.add(current.toString());
        statements.removeIf(s -> s.isBlank());
        return statements;
    }

    /** Runs each statement of a direct text; their results follow in turn. */
    private void direct(String sql) throws SQLException {
        try {
            for (String text : split(sql)) {
                Statement s = connection.h2().createStatement();
                pending.add(s);
                s.setQueryTimeout(timeout);
                running = s;
                s.execute(text);
            }
        } finally {
            running = null;
        }
    }

    /** The first result of the next direct statement: true a result set, false a count, null when none is left. */
    private Boolean nextDirect() throws SQLException {
        if (current != null && current != prepared) {
            current.close();
        }
        current = pending.isEmpty() ? null : pending.remove(0);
        rs = current == null ? null : current.getResultSet();
        return current == null ? null : rs != null;
    }

    private Boolean nextResult() throws SQLException {
        rowLongs.clear();
        rs = null;
        if (current != null && current.getMoreResults()) {
            rs = current.getResultSet();
            return true;
        }
        return nextDirect();
    }

    /** A result: true a result set, false an update count, null the end. */
    private void result(DataOutputStream body, Boolean isResultSet, int outs) throws SQLException, IOException {
        body.writeInt(isResultSet == null ? 2 : isResultSet ? 1 : 0);
        body.writeInt(isResultSet == null || isResultSet ? -1 : current.getUpdateCount());
        body.writeByte(outs);
    }

    private void execute(DataOutputStream body, int rtype, Map<Integer, Object> values) throws SQLException, IOException {
        if (prepared == null) {
            throw new SQLException("No statement prepared", "HY010");
        }
        close();
        bind(values, 0);
        prepared.setQueryTimeout(timeout);
        running = prepared;
        current = prepared;
        boolean isResultSet;
        try {
            isResultSet = prepared.execute();
        } finally {
            running = null;
        }
        longValues.clear();
        List<Integer> outs = new ArrayList<>();
        parameters.forEach((voc, def) -> {
            if (def[2] != 2) {
                outs.add(voc);
            }
        });
        if (rtype != 1 || outs.isEmpty()) {
            rs = isResultSet ? prepared.getResultSet() : null;
            result(body, isResultSet, 0);
            return;
        }
        body.writeInt(0);
        body.writeInt(-1);
        body.writeByte(1);
        for (int voc : outs) {
            int type = parameters.get(voc)[0];
            writeDatum(body, type, prepared.getObject(voc, javaClass(type)), 0, null);
        }
    }

    /** Binds one parameter set: the values sent, the long values put before, NULL for outputs. */
    private void bind(Map<Integer, Object> values, int set) throws SQLException {
        for (Map.Entry<Integer, int[]> e : parameters.entrySet()) {
            int[] def = e.getValue();
            if (def[2] != 2) {
                prepared.registerOutParameter(e.getKey(), def[0]);
            }
            if (def[2] == 5) {
                prepared.setNull(e.getKey(), def[0]);
            }
        }
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            prepared.setObject(e.getKey(), e.getValue());
        }
        for (Map.Entry<Integer, List<byte[]>> e : longValues.entrySet()) {
            byte[] value = e.getValue().get(set);
            int type = longTypes.get(e.getKey());
            boolean chars = type == Types.LONGVARCHAR || type == Types.CLOB;
            prepared.setObject(e.getKey(), value == null ? null : chars ? new String(value, StandardCharsets.UTF_8) : value);
        }
    }

    private void batch(DataOutputStream body, List<Map<Integer, Object>> sets, List<SQLException> errors) throws SQLException, IOException {
        if (prepared == null) {
            throw new SQLException("No statement prepared", "HY010");
        }
        close();
        List<Integer> counts = new ArrayList<>();
        running = prepared;
        try {
            for (int i = 0; i < sets.size(); i++) {
                bind(sets.get(i), i);
                counts.add(prepared.executeUpdate());
            }
        } catch (SQLException e) {
            errors.add(e);
        } finally {
            running = null;
        }
        longValues.clear();
        body.writeInt(counts.size());
        for (int count : counts) {
            body.writeInt(count);
        }
    }

    private void define(int kind, List<int[]> defined) {
        if (kind == 1) {
            columns.clear();
            columns.addAll(defined);
        } else {
            parameters.clear();
            for (int[] d : defined) {
                parameters.put(d[0], new int[] {d[1], d[2], d[3]});
            }
        }
    }

    private void fetch(DataOutputStream body, int wanted, List<SQLException> warnings) throws SQLException, IOException {
        if (rs == null) {
            throw new SQLException("No result set", "24000");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream rows = new DataOutputStream(bytes);
        int count = 0;
        boolean more = true;
        while (count < Math.min(wanted, MAX_ROWS)) {
            rowLongs.clear();
            if (!rs.next()) {
                more = false;
                break;
            }
            count++;
            for (int[] c : columns) {
                Object value = rs.getObject(c[0], javaClass(c[1]));
                boolean lob = c[1] == Types.CLOB || c[1] == Types.BLOB;
                writeDatum(rows, c[1], lob && value != null ? connection.locator(value) : value, c[2], warnings);
            }
        }
        body.writeInt(count);
        body.writeByte(more ? 1 : 0);
        body.write(bytes.toByteArray());
        body.writeByte(0);
    }

    private void getLong(DataOutputStream body, int voc, long offset, int length) throws SQLException, IOException {
        if (!rowLongs.containsKey(voc)) {
            boolean chars = mapType(rs.getMetaData(), voc) == Types.LONGVARCHAR;
            rowLongs.put(voc, chars ? rs.getString(voc) : rs.getBytes(voc));
        }
        Object value = rowLongs.get(voc);
        if (value instanceof String) {
            String s = (String) value;
            SspConnection.writeValue(body, s.substring((int) Math.min(offset, s.length()), (int) Math.min(offset + length, s.length())));
        } else {
            byte[] b = (byte[]) value;
            SspConnection.writeValue(body, b == null ? null : Arrays.copyOfRange(b, (int) Math.min(offset, b.length), (int) Math.min(offset + length, b.length)));
        }
    }

    private void putLong(int voc, int type, boolean first, byte[] chunk) {
        List<byte[]> values = longValues.computeIfAbsent(voc, v -> new ArrayList<>());
        longTypes.put(voc, type);
        if (first) {
            values.add(chunk);
        } else {
            byte[] last = values.get(values.size() - 1);
            byte[] joined = Arrays.copyOf(last, last.length + chunk.length);
            System.arraycopy(chunk, 0, joined, last.length, chunk.length);
            values.set(values.size() - 1, joined);
        }
    }

    /** H2's DatabaseMetaData method of the rsn, with the values in order as its arguments. */
    private ResultSet catalog(int rsn, List<Object> values) throws SQLException {
        DatabaseMetaData md = connection.h2().getMetaData();
        String name = rsn >= 101 && rsn <= 118 ? RSN[rsn - 101] : "";
        for (Method m : DatabaseMetaData.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == values.size()) {
                Object[] args = values.toArray();
                for (int i = 0; i < args.length; i++) {
                    if (m.getParameterTypes()[i] == String[].class && args[i] != null) {
                        args[i] = ((String) args[i]).split(",");
                    }
                }
                try {
                    return (ResultSet) m.invoke(md, args);
                } catch (InvocationTargetException e) {
                    throw (SQLException) e.getCause();
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new SQLException("Bad arguments for catalog request " + rsn, "HY000", e);
                }
            }
        }
        throw new SQLException("Unknown catalog request " + rsn, "HY000");
    }

    private void describe(DataOutputStream body, ResultSetMetaData md) throws SQLException, IOException {
        body.writeInt(md == null ? -1 : md.getColumnCount());
        for (int i = 1; md != null && i <= md.getColumnCount(); i++) {
            for (int item : CURSOR_ITEMS) {
                switch (item) {
                    case 1: SspConnection.writeValue(body, md.getColumnName(i)); break;
                    case 2: SspConnection.writeValue(body, md.getColumnLabel(i)); break;
                    case 3: SspConnection.writeValue(body, mapType(md, i)); break;
                    case 4: SspConnection.writeValue(body, md.getColumnTypeName(i)); break;
                    case 5: SspConnection.writeValue(body, md.getPrecision(i)); break;
                    default: SspConnection.writeValue(body, md.getScale(i)); break;
                }
            }
        }
    }

    private void describeParameters(DataOutputStream body) throws SQLException, IOException {
        if (prepared == null) {
            throw new SQLException("No statement prepared", "HY010");
        }
        ParameterMetaData md = prepared.getParameterMetaData();
        body.writeInt(md.getParameterCount());
        for (int i = 1; i <= md.getParameterCount(); i++) {
            int type = mapType(md.getParameterType(i), md.getPrecision(i));
            boolean chars = javaClass(type) == String.class && type != Types.NUMERIC && type != Types.DECIMAL;
            for (int item : PARAMETER_ITEMS) {
                switch (item) {
                    case 3: SspConnection.writeValue(body, type); break;
                    case 4: SspConnection.writeValue(body, md.getParameterTypeName(i)); break;
                    case 5: SspConnection.writeValue(body, md.getPrecision(i)); break;
                    case 6: SspConnection.writeValue(body, md.getScale(i)); break;
                    case 7: SspConnection.writeValue(body, md.isNullable(i)); break;
                    case 8: SspConnection.writeValue(body, md.isSigned(i) ? 1 : 0); break;
                    case 10: SspConnection.writeValue(body, md.getParameterClassName(i)); break;
                    case 11: SspConnection.writeValue(body, chars ? "UTF-8" : null); break;
                    default: SspConnection.writeValue(body, md.getParameterMode(i)); break;
                }
            }
        }
    }

    private static int mapType(ResultSetMetaData md, int column) throws SQLException {
        return mapType(md.getColumnType(column), md.getPrecision(column));
    }

    /**
     * The type the driver is told for an H2 type: BOOLEAN is BIT, zoned times are plain ones,
     * character and binary data without a length limit are long data, types the driver has no
     * class for are text.
     */
    static int mapType(int type, int precision) {
        switch (type) {
            case Types.BOOLEAN: return Types.BIT;
            case Types.TIMESTAMP_WITH_TIMEZONE: return Types.TIMESTAMP;
            case Types.TIME_WITH_TIMEZONE: return Types.TIME;
            case Types.VARCHAR: return precision >= H2_MAX_LENGTH ? Types.LONGVARCHAR : type;
            case Types.VARBINARY: return precision >= H2_MAX_LENGTH ? Types.LONGVARBINARY : type;
            case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            case Types.CHAR: case Types.BINARY: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            case Types.CLOB: case Types.BLOB:
                return type;
            default: return Types.VARCHAR;
        }
    }

    static Class<?> javaClass(int type) {
        switch (type) {
            case Types.BIT: return Boolean.class;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class;
            case Types.BIGINT: return Long.class;
            case Types.REAL: return Float.class;
            case Types.FLOAT: case Types.DOUBLE: return Double.class;
            case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class;
            case Types.DATE: return java.sql.Date.class;
            case Types.TIME: return java.sql.Time.class;
            case Types.TIMESTAMP: return java.sql.Timestamp.class;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return byte[].class;
            default: return String.class;
        }
    }

    /** One datum of a value of the type; character and binary values cut to length (if > 0), with a warning. */
    private static void writeDatum(DataOutputStream out, int type, Object value, int length, List<SQLException> warnings) throws IOException {
        if (value == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        if (length > 0 && (value instanceof String && ((String) value).length() > length
                || value instanceof byte[] && ((byte[]) value).length > length)) {
            value = value instanceof String ? ((String) value).substring(0, length) : Arrays.copyOf((byte[]) value, length);
            warnings.add(new SQLWarning("Data truncated to " + length, "01004"));
        }
        switch (type) {
            case Types.CLOB: case Types.BLOB:
                out.writeLong(((long[]) value)[0]);
                out.writeLong(((long[]) value)[1]);
                break;
            case Types.BIT: out.writeByte((Boolean) value ? 1 : 0); break;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: out.writeInt((Integer) value); break;
            case Types.BIGINT: out.writeLong((Long) value); break;
            case Types.REAL: out.writeInt(Float.floatToIntBits((Float) value)); break;
            case Types.FLOAT: case Types.DOUBLE: out.writeLong(Double.doubleToLongBits((Double) value)); break;
            case Types.NUMERIC: case Types.DECIMAL: SspConnection.writeString(out, ((BigDecimal) value).toPlainString()); break;
            default:
                if (value instanceof byte[]) {
                    SspConnection.writeBytes(out, (byte[]) value);
                } else {
                    SspConnection.writeString(out, value.toString());
                }
        }
    }

    /** The parameter values of a request, decoded by the types defined for them. */
    private Map<Integer, Object> readValues(DataInputStream in) throws IOException {
        Map<Integer, Object> values = new TreeMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            int voc = in.readInt();
            int[] def = parameters.get(voc);
            if (def == null) {
                throw new IOException("value of undefined parameter " + voc);
            }
            values.put(voc, readDatum(in, def[0]));
        }
        return values;
    }

    private static Object readDatum(DataInputStream in, int type) throws IOException {
        if (in.readByte() == 0) {
            return null;
        }
        switch (type) {
            case Types.BIT: return in.readByte() != 0;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return in.readInt();
            case Types.BIGINT: return in.readLong();
            case Types.REAL: return Float.intBitsToFloat(in.readInt());
            case Types.FLOAT: case Types.DOUBLE: return Double.longBitsToDouble(in.readLong());
            case Types.NUMERIC: case Types.DECIMAL: return new BigDecimal(SspConnection.readString(in));
            case Types.DATE: return java.sql.Date.valueOf(SspConnection.readString(in));
            case Types.TIME: return java.sql.Time.valueOf(SspConnection.readString(in));
            case Types.TIMESTAMP: return java.sql.Timestamp.valueOf(SspConnection.readString(in));
            case Types.BINARY: case Types.VARBINARY: return SspConnection.readBytes(in);
            default: return SspConnection.readString(in);
        }
    }
}
