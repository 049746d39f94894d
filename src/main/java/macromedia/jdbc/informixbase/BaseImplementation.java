package macromedia.jdbc.informixbase;

/** What a driver gives its connections: here, the table of its type codes. */
public abstract class BaseImplementation {

    /**
     * InformixImplementation returns one static table for all connections.
     */
    public abstract BaseTypeInfo getTypeInfo();
}
