package macromedia.jdbc.informixbase;

/** A driver's implementation connection. */
public abstract class BaseImplConnection {

    /**
     * InformixImplConnection sets this first in its constructor; it is null before that.
     */
    public BaseImplementation implementation;
}
