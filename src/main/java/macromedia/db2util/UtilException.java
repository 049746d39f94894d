package macromedia.db2util;

/**
 * An error of the DRDA utility and protocol layer, carried as a message id plus its arguments; the
 * connection's error factory turns it into an SQLException. The files throw and catch it under the
 * names UtilException, DrdaException and DB2UtilException: they are this one class.
 */
public class UtilException extends Exception {

    private final int errorCode;
    private final String[] args;

    public UtilException(int errorCode) {
        // The cast picks the String[] constructor over the String one.
        this(errorCode, (String[]) null);
    }

    public UtilException(int errorCode, String arg) {
        this(errorCode, new String[] { arg });
    }

    public UtilException(int errorCode, String[] args) {
        // The message is the code alone, or "code: args": code 5 with "a" and "b" gives "5: a, b".
        super(args == null || args.length == 0 ? String.valueOf(errorCode) : errorCode + ": " + String.join(", ", args));
        this.errorCode = errorCode;
        // args is kept as given and may be null.
        this.args = args;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getArgs() {
        return args;
    }
}
