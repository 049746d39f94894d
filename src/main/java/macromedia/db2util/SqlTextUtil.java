package macromedia.db2util;

/** Text helpers for the SQL the DB2 catalog queries build. */
public final class SqlTextUtil {

    private SqlTextUtil() {
    }

    /** Doubles each single quote, so the value can stand inside a quoted SQL literal. */
    public static String escapeLiteral(String value) {
        // For example, it's becomes it''s.
        return value.replace("'", "''");
    }

    /**
     * Appends text to out with the token tokens[0] replaced by tokens[1], written as a quoted
     * literal when quote is set.
     */
    public static void replaceTokens(String text, String[] tokens, StringBuilder out, boolean quote) {
        // Every occurrence of tokens[0] is replaced, not just the first.
        out.append(text.replace(tokens[0], quote ? "'" + tokens[1] + "'" : tokens[1]));
    }
}
