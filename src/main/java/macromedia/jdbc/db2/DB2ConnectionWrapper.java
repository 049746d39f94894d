package macromedia.jdbc.db2;

/** The connection a query request was made for. */
public class DB2ConnectionWrapper {

    /**
     * Final, so a wrapper always refers to the connection it was made for.
     */
    public final DB2ImplConnection connection;

    public DB2ConnectionWrapper(DB2ImplConnection connection) {
        this.connection = connection;
    }
}
