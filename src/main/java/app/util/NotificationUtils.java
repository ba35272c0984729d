/*
 * Posts, cancels and checks notifications through the system NotificationManager, using the app
 * context when none is passed in. Posting goes through two gates: the POST_NOTIFICATIONS
 * permission on API 33 and later, then, on API 24 and later, whether the user has notifications
 * enabled. A post that fails either gate is dropped silently.
 */
package app.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.AppShell;

public class NotificationUtils {
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(AppShell.appContext).areNotificationsEnabled();
    }

    public static void cancelNotification(int id) {
        cancelNotificationOf(AppShell.appContext, id);
    }

    public static void cancelNotificationOf(Context context, int notificationId) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void clearNotificationState() {
        // Any exception from cancelAll is logged and swallowed, so callers carry on.
        try {
            // We clear the NM state
            NotificationManagerCompat.from(AppShell.appContext).cancelAll();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static boolean canPostNotifications(Context context) {
        // Before API 33 there is no runtime notification permission, so true is returned without a
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    public static void postNotification(int notificationId, Notification notification) {
        postNotificationFrom(AppShell.appContext, notificationId, notification);
    }

    public static void postNotificationFrom(Context context, int id, Notification notification) {
        if (!canPostNotifications(context)) {
            return;
        }
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The enabled check uses the app context, not the context passed in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || NotificationUtils.areNotificationsEnabled()) {
            notificationManager.notify(id, notification);
        }
    }
}
