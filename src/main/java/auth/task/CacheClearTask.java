/*
 * Runnable that calls clearCache(0) on the CacheManager it was built with.
 */
package auth.task;

final class CacheClearTask implements Runnable {
    private final CacheManager cache;

    CacheClearTask(CacheManager cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        this.cache.clearCache(0);
    }
}
