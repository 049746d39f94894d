package macromedia.informixutil;

/**
 * A failure of the byte streams. Codes: 1001 end of data (the end of an in-memory source),
 * 1002 the peer closed the connection, 1018 an I/O error.
 */
public class UtilException extends Exception {

    public static final int END_OF_DATA = 1001;
    public static final int PEER_CLOSED = 1002;
    public static final int IO_ERROR = 1018;

    private final int code;

    public UtilException(int code) {
        // With only a code the message is null, and getCode carries the reason.
        this(code, null);
    }

    public UtilException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
