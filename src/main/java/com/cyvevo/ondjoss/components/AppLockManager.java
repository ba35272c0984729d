package com.cyvevo.ondjoss.components;

/**
 * Tells the pass-code check whether it runs for the first time since the process started.
 */
public class AppLockManager {
    private static volatile AppLockManager instance;

    private boolean coldStart = true;

    public static AppLockManager getInstance() {
        AppLockManager local = instance;
        if (local == null) {
            synchronized (AppLockManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AppLockManager();
                }
            }
        }
        return local;
    }

    /**
     * True for the first call after the process started, false after that.
     */
    public synchronized boolean isColdStart() {
        boolean result = coldStart;
        coldStart = false;
        return result;
    }
}
