/*
 * Routes the app's log calls to one private printer and sends throwables to crash reporting.
 * printLog writes to Logcat under the tag "g" at priority 7 only when its flag is false, which
 * only logAssert passes. logMessage, logDetail, logTrace and the alias methods pass true and so
 * write nothing there. logException is the one path that reaches CrashReporter.
 */
package app.util;

import android.util.Log;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.components.CrashReporter;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class AppLog {

    private static final String TAG = "g";

    public static void logMessage(String message) {
        printLog(message, true);
    }

    public static void logDetail(String name, String detail) {
        // Name and detail are joined with "///", so logDetail("a", "b") logs "a///b".
        logMessage(name + "///" + detail);
    }

    public static void logTrace(String message) {
        printLog(message, true);
    }

    /**
     * A null throwable returns before anything is read; otherwise the trace goes to standard
     * error, may go to CrashReporter, and is rendered to text for logTrace.
     */
    public static void logException(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        } else {
            return;
        }

        final AppPreferences mAppPreferences = AppPreferences.getInstance();
        final int userId = mAppPreferences.getCurrentUserVersion();
        // Reporting depends on the stored user version: only the values 88 and 80 send the
        // throwable to CrashReporter.
        if (userId == 88 || userId == 80) {
            CrashReporter.report(e);
        }
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        logTrace(errors.toString());
    }

    public static void logAssert(String message) {
        printLog(message, false);
    }

    // The names callers use: messages go to logMessage, throwables to logException.
    public static void log(String message) {
        logMessage(message);
    }

    public static void debug(String message) {
        logMessage(message);
    }

    public static void info(String message) {
        logMessage(message);
    }

    public static void warn(String message) {
        logMessage(message);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void d(Throwable e) {
        logException(e);
    }

    private static void printLog(String message, boolean printEvenReleasedVersion) {
        // Only assert-level messages are written out
        if(!printEvenReleasedVersion) {
            Log.println(7, TAG, String.valueOf(message));
            return;
        }
    }
}
