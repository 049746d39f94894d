package macromedia.db2util;

/** An object kept in a pool: told when it is reused, released, destroyed or checked. */
public interface IUtilCacheable {

    void onReuse(IUtilCacheableArgs args);

    void onRelease(IUtilCacheableArgs args);

    void onDestroy(IUtilCacheableArgs args);

    void onCheck(IUtilCacheableArgs args);
}
