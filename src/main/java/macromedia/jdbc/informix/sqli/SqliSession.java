package macromedia.jdbc.informix.sqli;

import macromedia.informixutil.UtilException;

/** The state of one SQLI session: a request may start only while the session is open. */
public class SqliSession {

    /**
     * Once this is set, beginRequest rejects every request.
     */
    boolean ended;

    /** Called before each request is written; fails once the session has ended. */
    public void beginRequest() throws UtilException {
        if (ended) {
            throw new UtilException(UtilException.PEER_CLOSED, "the session has ended");
        }
    }
}
