package com.cyvevo.ondjoss.components;

import app.util.AppLog;

/**
 * Writes a caught exception, with its stack trace, to the log.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        AppLog.logException(e);
    }
}
