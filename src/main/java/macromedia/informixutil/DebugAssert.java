package macromedia.informixutil;

import java.util.logging.Logger;

/** Reports a condition the code expects to hold; a false one is logged, nothing more. */
public final class DebugAssert {

    private static final Logger LOG = Logger.getLogger("macromedia.informixutil");

    private DebugAssert() {
    }

    public static void report(String text, boolean condition) {
        // A false condition only logs a warning, and execution goes on.
        if (!condition) {
            LOG.warning(text);
        }
    }
}
