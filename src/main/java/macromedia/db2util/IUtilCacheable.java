package macromedia.db2util;

/**
 * An object kept in a pool: told when it is reused, released, destroyed or checked. An object
 * takes the events it has work for; the others pass it by.
 */
public interface IUtilCacheable {

    /**
     * Each default does nothing, so an implementation overrides only the events it handles.
     */
    default void onReuse(IUtilCacheableArgs args) {
    }

    default void onRelease(IUtilCacheableArgs args) {
    }

    default void onDestroy(IUtilCacheableArgs args) {
    }

    default void onCheck(IUtilCacheableArgs args) {
    }
}
