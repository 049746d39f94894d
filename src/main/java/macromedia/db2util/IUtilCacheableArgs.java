package macromedia.db2util;

/** What a pool hands to its IUtilCacheable objects with each event. */
public interface IUtilCacheableArgs {
}
