/*
 * Casts system services from the app context and starts or stops foreground services.
 * startForegroundCompat checks the notification first. On API 29 and later it maps the
 * ServiceNotificationType to a foreground service type and uses the three-argument startForeground
 * when that type is nonzero, otherwise the two-argument form. The enum's notification id is used
 * for the foreground notification, the optional extra post, and cancellation in
 * stopForegroundCompat.
 */
package app.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cyvevo.ondjoss.AppShell;

public final class SystemServices {

    public static ActivityManager getActivityManager() {
        return (ActivityManager) AppShell.appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) AppShell.appContext.getSystemService(Context.ALARM_SERVICE);
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) AppShell.appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static ClipboardManager getClipboardManager() {
        return (ClipboardManager) AppShell.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static DownloadManager getDownloadManager() {
        return (DownloadManager) AppShell.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) AppShell.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static Vibrator getVibrator() {
        return (Vibrator) AppShell.appContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static WindowManager getWindowManager() {
        return (WindowManager) AppShell.appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public static int startForegroundNotification(Service service, ServiceNotificationType type,
                                                  Notification notification) {
        // Same as startForegroundCompat, without the extra post.
        return startForegroundCompat(service, type, notification, false);
    }

    public static int startForegroundCompat(Service service, ServiceNotificationType type,
                                            Notification notification, boolean forcePostToggle) {
        // Rejects a null notification, and on API 26 and later one with no channel id, before any
        // service call is made.
        if (notification == null) {
            throw new IllegalArgumentException("notification cannot be null");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(notification.getChannelId())) {
                throw new IllegalArgumentException("notification channelId cannot be empty");
            }
        }

        // Returns the service type passed to startForeground, or 0 when the two-argument form was
        // used.
        int serviceTypeSupported = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int serviceType;
                switch (type) {
                    case LOCATION:
                        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                        break;
                    case ONGOING_CALL:
                    case INCOMING_CALL:
                        // Call types get a fixed flag value on API 30 and later and 0 before,
                        // which routes them to the two-argument call.
                        serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0x000000c0 : 0;
                        break;
                    case MUSIC:
                        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                        break;
                    case ONGOING_IXLEZA:
                    case INCOMING_IXLEZA:
                        // The special-use type exists only from API 34, so earlier versions get 0.
                        serviceType = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
                        break;
                    case VIDEO_ENCODING:
                        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                        break;
                    default:
                        // Every current constant has a case; a constant added to the enum without
                        // one lands here.
                        throw new IncompatibleClassChangeError();
                }
                // Example: MUSIC on API 30 starts with the media-playback type and returns it,
                // while INCOMING_CALL on API 29 gets 0, starts with the plain call and returns 0.
                if (serviceType != 0) {
                    serviceTypeSupported = serviceType;
                    service.startForeground(type.getNotificationId(), notification, serviceType);
                    return serviceTypeSupported;
                }
            }
            service.startForeground(type.getNotificationId(), notification);
        } finally {
            // Because this is in finally, the extra post runs even when startForeground throws,
            // and it still goes through the permission and enabled checks in NotificationUtils.
            if (forcePostToggle) {
                NotificationUtils.postNotificationFrom(service, type.getNotificationId(), notification);
            }
        }
        return serviceTypeSupported;
    }

    public static void stopForegroundCompat(Service service, boolean removeNotification,
                                            ServiceNotificationType... postStopClearances) {
        try {
            // Removing the service's notification also cancels the ids of the listed types, for
            // notifications posted separately. Any exception is logged rather than thrown.
            service.stopForeground(removeNotification);
            if (removeNotification) {
                final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                for (ServiceNotificationType type : postStopClearances) {
                    notificationManager.cancel(type.getNotificationId());
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
