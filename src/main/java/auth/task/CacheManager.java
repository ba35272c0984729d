package auth.task;

/**
 * Something holding cached entries that can be dropped on request; CacheClearTask runs the clear later.
 */
interface CacheManager {

    /**
     * Drops the cached entries; the argument is the caller's reason code (0 = plain clear).
     */
    void clearCache(int reason);
}
