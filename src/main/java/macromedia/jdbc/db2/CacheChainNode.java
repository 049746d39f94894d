package macromedia.jdbc.db2;

/**
 * A LOB value of a result row that may still have to be loaded, linked to the ones fetched after
 * it so that closing the cursor loads them all.
 */
public interface CacheChainNode<T> {

    /** The value this node stands for. */
    T unwrap();

    /** The node that heads this value's chain. */
    CacheChainNode<T> getNode();

    /** Hangs node at the end of the chain. */
    void attach(Object node);
}
