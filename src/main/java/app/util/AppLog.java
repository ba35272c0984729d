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
        logMessage(name + "///" + detail);
    }

    public static void logTrace(String message) {
        printLog(message, true);
    }

    public static void logException(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        } else {
            return;
        }

        final AppPreferences mAppPreferences = AppPreferences.getInstance();
        final int userId = mAppPreferences.getCurrentUserVersion();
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

    private static void printLog(String message, boolean printEvenReleasedVersion) {
        // Only assert-level messages are written out
        if(!printEvenReleasedVersion) {
            Log.println(7, TAG, String.valueOf(message));
            return;
        }
    }
}
