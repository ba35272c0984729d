package com.cyvevo.ondjoss.components;

import android.util.Log;

/** Records errors the app caught; here they go to the system log. */
public class CrashReporter {
    private static final String TAG = "ondjoss";

    public static void report(Throwable e) {
        Log.e(TAG, "caught", e);
    }
}
