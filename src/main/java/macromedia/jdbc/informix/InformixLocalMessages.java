package macromedia.jdbc.informix;

/** Ids of the messages the driver raises itself (texts in Informix.properties). */
public final class InformixLocalMessages {

    /**
     * These ids share the properties file with the server's codes; each id is looked up as a key.
     */
    public static final int ROW_LENGTH_EXCEEDED = 9001;
    public static final int UNSUPPORTED_TYPE = 9002;
    public static final int UNSUPPORTED_PARAMETER = 9003;

    private InformixLocalMessages() {
    }
}
