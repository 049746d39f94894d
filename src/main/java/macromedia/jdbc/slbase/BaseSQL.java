package macromedia.jdbc.slbase;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The SQL text of a statement, or the texts of a statement batch, walked with
 * {@link #nextBatchStatement()}.
 */
public class BaseSQL {

    private static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final List<String> texts;
    private final boolean batch;
    private final int parameterCount;
    private int current;

    /** {@code processing} is the statement's getRequiredSQLProcessing: 0 when no markers can occur. */
    public BaseSQL(String text, int processing) {
        texts = List.of(text);
        batch = false;
        parameterCount = processing == 0 ? 0 : countMarkers(text);
    }

    public BaseSQL(List<String> batchTexts) {
        texts = batchTexts;
        batch = true;
        parameterCount = 0;
        current = -1;
    }

    /** The ? markers outside quoted literals and identifiers. */
    private static int countMarkers(String text) {
        int count = 0;
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    public String getFormatted() {
        return texts.get(current);
    }

    /** 1 for a procedure call ({call ...} or {? = call ...}), which may return values through its parameters; else 0. */
    public int resultType() {
        return CALL.matcher(getFormatted()).matches() ? 1 : 0;
    }

    public boolean isBatch() {
        return batch;
    }

    public int batchSize() {
        return texts.size();
    }

    public void nextBatchStatement() {
        current++;
    }
}
