package macromedia.jdbc.db2base;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An SQL text, or a batch of them, as a DB2 statement runs it: its verb and its kind (1 a query,
 * 3 a procedure call, 4 anything else; 0 is no request). A JDBC call escape becomes the CALL it
 * stands for.
 */
public class DB2QueryRequest {

    /**
     * Takes the first FROM anywhere in the text, together with dots and quotes: "SELECT a FROM s.t
     * WHERE x=1" gives s.t.
     */
    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+([\\w.\"]+)");
    /** The JDBC call escape, {call p(...)} or {? = call p(...)}. */
    private static final Pattern CALL_ESCAPE = Pattern.compile("(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*?)\\s*}\\s*");
    /**
     * Matched only at the start of the text, after optional whitespace.
     */
    private static final Pattern PROCEDURE = Pattern.compile("(?i)\\s*call\\s+([\\w.\"]+)");

    private final List<String> batch = new ArrayList<>();
    private final Object connection;
    private final Pattern parser;
    private final int escapeOptions;
    private String sql;
    /**
     * -1: before the first batch text.
     */
    private int position = -1;
    /** Parameter 1 of the call escape is the procedure's return status. */
    private boolean returnValue;

    /** sqlParser finds the verb: its first group is the first word of the text. */
    public DB2QueryRequest(String sql, int kind, int escapeOptions, Object connection, Pattern sqlParser) {
        this.sql = sql;
        this.escapeOptions = escapeOptions;
        this.connection = connection;
        this.parser = sqlParser;
        Matcher call = CALL_ESCAPE.matcher(sql);
        if (call.matches()) {
            // "{? = call p(?, ?)}" becomes "CALL p(?, ?)" with returnValue true; text that is not
            // a call escape stays as given.
            this.sql = "CALL " + call.group(2);
            returnValue = call.group(1) != null;
        }
    }

    /** The text was {? = call ...}: parameter 1 is the return status, not a procedure argument. */
    public boolean hasReturnValue() {
        return returnValue;
    }

    /** The procedure a CALL names, as written (qualified or not). */
    public String getProcedureName() {
        Matcher m = PROCEDURE.matcher(sql);
        // "CALL s.p(?)" gives s.p; any other text gives null.
        return m.lookingAt() ? m.group(1) : null;
    }

    public String getSql() {
        return sql;
    }

    public String getVerb() {
        Matcher m = parser.matcher(sql);
        // Locale.ROOT keeps the upper-casing the same in every default locale. When sqlParser does
        // not match, the verb is "", which is kind 4.
        return m.lookingAt() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    public int getType() {
        // Case is ignored here: "with x as (...) select ..." is a query (1).
        switch (getVerb()) {
            case "SELECT":
            case "VALUES":
            case "WITH":
                return 1;
            case "CALL":
                return 3;
            default:
                return 4;
        }
    }

    /** Adds a text to the batch. */
    public void addBatch(String text) {
        batch.add(text);
    }

    public int getBatchSize() {
        return batch.size();
    }

    /** Moves to the next text of the batch. */
    public void nextBatch() {
        // Replaces the current SQL, so the verb and kind follow the current text. Calling it past
        // the last text throws IndexOutOfBoundsException.
        sql = batch.get(++position);
    }

    /** The table a query reads, qualified as written; null when there is none. */
    public String getTableName(java.sql.Connection jdbcConnection) {
        Matcher m = FROM.matcher(sql);
        return m.find() ? m.group(1) : null;
    }
}
