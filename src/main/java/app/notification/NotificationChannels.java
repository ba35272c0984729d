/*
 * Creates and maintains the app's notification channels, which exist from API 26. initChannels
 * runs once per process: it migrates the stored channel version, deleting old channel ids, then
 * creates the messages group and the fixed channels. getMessagesChannel manages the one channel
 * whose sound, vibration, lights and importance come from settings. It keeps that channel's id and
 * a hash of its settings in DataManager, so it can replace the channel when they change. The other
 * helpers create or delete a channel through the system NotificationManager.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import java.util.Arrays;
import java.util.Objects;

import app.util.Utils;

public class NotificationChannels {
    /**
     * Set after the first initChannels, so later calls in the same process return early.
     */
    private static boolean channelsCreated;

    /**
     * The caller must be on API 26 or later, since NotificationChannel is used here without a
     * version check.
     */
    public static String getMessagesChannel(long[] vibrationPattern, int ledColor, Uri sound, int importance) {
        String channelId = DataManager.getInstance().getMsgChannelId();
        String notifSettings = DataManager.getInstance().getMessagesNotifHash();
        // The settings are joined into one string without separators and hashed; for pattern {0,
        // 250}, ledColor 0, no sound and importance 4, the string is "025004".
        StringBuilder newSettingsBuilder = new StringBuilder();
        for (long aVibrationPattern : vibrationPattern) {
            newSettingsBuilder.append(aVibrationPattern);
        }
        newSettingsBuilder.append(ledColor);
        if (sound != null) {
            newSettingsBuilder.append(sound);
        }
        newSettingsBuilder.append(importance);

        String newSettings = Utils.md5(newSettingsBuilder.toString());
        // A changed configuration gets a new channel
        if (channelId != null && !Objects.equals(newSettings, notifSettings)) {
            deleteChannel(channelId);
            channelId = null;
        }

        if (channelId == null) {
            // The timestamp gives each recreated channel a fresh id instead of reusing the deleted
            // one.
            channelId = "msg_default_channel_" + System.currentTimeMillis();
            NotificationChannel groupChannel = new NotificationChannel(channelId, AppShell.getAppString(R.string.channel_default_txt), importance);
            groupChannel.setShowBadge(true);
            // Relies on the messages group that createDefaultChannels makes.
            groupChannel.setGroup("messages");
            // A ledColor of 0 leaves lights off, and an empty pattern turns vibration off.
            if (ledColor != 0) {
                groupChannel.enableLights(true);
                groupChannel.setLightColor(ledColor);
            }
            if (vibrationPattern.length != 0) {
                groupChannel.enableVibration(true);
                groupChannel.setVibrationPattern(vibrationPattern);
            } else {
                groupChannel.enableVibration(false);
            }

            AudioAttributes.Builder attrs = new AudioAttributes.Builder();
            attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
            // A null sound gives a silent channel.
            groupChannel.setSound(sound, attrs.build());

            NotificationChannels.createChannelInApp(groupChannel);

            // The hash and id are saved only after the channel has been created.
            DataManager.getInstance().setMessagesNotifHash(newSettings);
            DataManager.getInstance().setMsgChannelId(channelId);
        }
        return channelId;
    }

    public static void initChannels(Context context) {
        if (!isChannelSupported() || channelsCreated) {
            return;
        }
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        int version = DataManager.getInstance().getNotificationChannelVersion();
        // When the stored version differs from this one, deleteLegacyChannels runs and the new
        // version is saved. A stored 1 deletes the five v1 channels; any other differing value
        // deletes nothing but is still overwritten with 2.
        int newVersion = 2;
        if (version != newVersion) {
            deleteLegacyChannels(notificationManager, version, newVersion);
            DataManager.getInstance().setNotificationChannelVersion(newVersion);
        }

        NotificationChannels.createDefaultChannels(context, notificationManager);

        channelsCreated = true;
    }

    /**
     * Uses the application context from AppShell, so no activity is needed.
     */
    public static void createChannelInApp(NotificationChannel channel) {
        createChannel(AppShell.appContext, channel);
    }

    public static void createChannel(Context context, NotificationChannel channel) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    public static void deleteChannelFrom(Context context, final String id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(id);
    }

    public static void deleteChannel(final String id) {
        deleteChannelFrom(AppShell.appContext, id);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createDefaultChannels(Context context, NotificationManager notificationManager) {
        NotificationChannelGroup messageGroup = new NotificationChannelGroup("messages", context.getString(R.string.messages));
        notificationManager.createNotificationChannelGroup(messageGroup);

        // Of the four fixed channels, only messages_muted joins the messages group; it shows
        // badges and lights but has no sound or vibration.
        NotificationChannel messagesMuted = new NotificationChannel("messages_muted", context.getString(R.string.silent_messages), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel others = new NotificationChannel("other", context.getString(R.string.others), NotificationManager.IMPORTANCE_LOW);
        NotificationChannel events = new NotificationChannel("events", context.getString(R.string.events), NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel backgroundConnectivity = new NotificationChannel("reliable_notifications", context.getString(R.string.reliable_notifications), NotificationManager.IMPORTANCE_LOW);
        messagesMuted.setShowBadge(true);
        messagesMuted.enableLights(true);
        messagesMuted.enableVibration(false);
        messagesMuted.setSound(null, null);
        messagesMuted.setGroup(messageGroup.getId());
        others.setShowBadge(false);
        backgroundConnectivity.setShowBadge(false);
        events.setShowBadge(false);

        notificationManager.createNotificationChannels(Arrays.asList(messagesMuted, others, events, backgroundConnectivity));
    }

    private static void deleteLegacyChannels(NotificationManager notificationManager, int version, int newVersion) {
        if (version == 1) {
            notificationManager.deleteNotificationChannel("calls_v1");
            notificationManager.deleteNotificationChannel("other_v1");
            notificationManager.deleteNotificationChannel("events_v1");
            notificationManager.deleteNotificationChannel("messages_muted_v1");
            notificationManager.deleteNotificationChannel("messages_1");
        }
    }

    public static boolean isChannelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
