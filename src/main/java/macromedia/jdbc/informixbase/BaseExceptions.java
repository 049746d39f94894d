/*
 * Loads message texts once from a classpath properties resource keyed by numeric id. It turns an
 * id and its parameters into an SQLException whose message is that text formatted by
 * MessageFormat, with argument 0 the id itself.
 */
package macromedia.jdbc.informixbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import macromedia.informixutil.UtilException;

/** Builds SQLExceptions from message ids (local or server codes) with texts from a properties file. */
public class BaseExceptions {

    private final Properties texts = new Properties();

    public BaseExceptions(String resource) {
        try (InputStream in = BaseExceptions.class.getResourceAsStream(resource)) {
            // A missing resource leaves the table empty, so every message falls back to the
            // default text.
            if (in != null) {
                texts.load(in);
            }
        } catch (IOException e) {
            // the ids are used as the messages then
        }
    }

    /** A failure of the connection's streams. */
    public SQLException convert(UtilException e) {
        // END_OF_DATA gets the general state HY000; any other stream failure gets 08S01,
        // communication link failure.
        String state = e.getCode() == UtilException.END_OF_DATA ? "HY000" : "08S01";
        return generate(e.getCode(), new String[] {String.valueOf(e.getMessage())}, state, e.getCode());
    }

    public SQLException generate(int code, String[] params, String state) {
        return generate(code, params, state, code);
    }

    public SQLException generate(int code, String[] params, String state, int vendorCode) {
        // An id with no text uses the "default" property, else "Error {0}"; so code 9001 with an
        // empty table reads "Error 9001".
        String text = texts.getProperty(String.valueOf(code), texts.getProperty("default", "Error {0}"));
        Object[] args = new Object[1 + (params == null ? 0 : params.length)];
        args[0] = String.valueOf(code);
        if (params != null) {
            System.arraycopy(params, 0, args, 1, params.length);
        }
        return new SQLException(MessageFormat.format(text, args), state, vendorCode);
    }
}
