package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TaskQueue;
import com.cyvevo.ondjoss.data.DataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import app.chat.message.MessageItem;
import app.util.AppLog;

/**
 * Shows the new messages of each dialog in one notification on the message channel, silent
 * messages on the muted channel. While the app is locked the notifications tell only who wrote.
 */
public class MessageNotifier {

    private static final String GROUP_KEY = "messages";
    private static final long[] VIBRATION = {0, 250};
    /** Lines a notification lists; older messages of the dialog only count. */
    static final int MAX_LINES = 7;

    private static volatile MessageNotifier instance;

    private final TaskQueue queue = new TaskQueue("notificationsQueue");
    /** Messages shown, by dialog, in arrival order. Only used on the queue. */
    final LinkedHashMap<Long, ArrayList<MessageItem>> shown = new LinkedHashMap<>();

    public static MessageNotifier getInstance() {
        MessageNotifier local = instance;
        if (local == null) {
            synchronized (MessageNotifier.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MessageNotifier();
                }
            }
        }
        return local;
    }

    /**
     * Adds the messages to their dialogs' notifications. Outgoing messages and messages already
     * shown are left out. The latch is counted down once the notifications are posted.
     */
    public void processNewMessagesAsync(ArrayList<MessageItem> items, boolean notify, boolean fromPush, CountDownLatch latch) {
        queue.postRunnable(() -> {
            try {
                ArrayList<Long> changed = addMessages(items);
                if (notify) {
                    for (Long dialogId : changed) {
                        // A dialog muted from the chat list gives no notification.
                        if (!app.session.ChatManager.getInstance().getPreferences().getBoolean("muted_" + dialogId, false)) {
                            showDialog(dialogId);
                        }
                    }
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            } finally {
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Takes deleted messages out of the notifications; a dialog left without messages loses its
     * notification.
     */
    public void removeByIdsAsync(ArrayList<Long> messageIds) {
        queue.postRunnable(() -> {
            for (Long dialogId : removeMessages(messageIds)) {
                if (shown.containsKey(dialogId)) {
                    showDialog(dialogId);
                } else {
                    manager().cancel(notificationId(dialogId));
                }
            }
        });
    }

    /** Posts every notification again, e.g. once the app is unlocked and may show the text. */
    public void refreshNotificationsAsync() {
        queue.postRunnable(() -> {
            for (Long dialogId : new ArrayList<>(shown.keySet())) {
                showDialog(dialogId);
            }
        });
    }

    /** The dialogs whose messages changed. */
    ArrayList<Long> addMessages(ArrayList<MessageItem> items) {
        ArrayList<Long> changed = new ArrayList<>();
        for (MessageItem item : items) {
            if (item == null || item.message == null || MessageItem.isOutgoing(item.message)) {
                continue;
            }
            long dialogId = item.message.dialogId;
            ArrayList<MessageItem> list = shown.get(dialogId);
            if (list == null) {
                shown.put(dialogId, list = new ArrayList<>());
            }
            boolean known = false;
            for (MessageItem other : list) {
                if (other.message.id == item.message.id && other.message.randomId == item.message.randomId) {
                    known = true;
                    break;
                }
            }
            if (known) {
                continue;
            }
            list.add(item);
            if (!changed.contains(dialogId)) {
                changed.add(dialogId);
            }
        }
        return changed;
    }

    /** The dialogs that lost messages. */
    ArrayList<Long> removeMessages(ArrayList<Long> messageIds) {
        ArrayList<Long> changed = new ArrayList<>();
        Iterator<java.util.Map.Entry<Long, ArrayList<MessageItem>>> dialogs = shown.entrySet().iterator();
        while (dialogs.hasNext()) {
            java.util.Map.Entry<Long, ArrayList<MessageItem>> entry = dialogs.next();
            boolean removed = entry.getValue().removeIf(item -> messageIds.contains(item.message.id));
            if (removed) {
                changed.add(entry.getKey());
                if (entry.getValue().isEmpty()) {
                    dialogs.remove();
                }
            }
        }
        return changed;
    }

    static int notificationId(long dialogId) {
        return (int) (dialogId ^ (dialogId >>> 32));
    }

    private NotificationManagerCompat manager() {
        return NotificationManagerCompat.from(AppShell.appContext);
    }

    private void showDialog(long dialogId) {
        ArrayList<MessageItem> list = shown.get(dialogId);
        if (list == null || list.isEmpty()) {
            return;
        }
        Context context = AppShell.appContext;
        MessageItem last = list.get(list.size() - 1);
        boolean locked = DataManager.getInstance().isAppLocked();
        boolean group = dialogId < 0;
        String title = titleOf(last, group);

        String channel;
        NotificationChannels.initChannels(context);
        if (last.isSilent()) {
            channel = "messages_muted";
        } else if (NotificationChannels.isChannelSupported()) {
            channel = NotificationChannels.getMessagesChannel(VIBRATION, 0, Settings.System.DEFAULT_NOTIFICATION_URI, NotificationManager.IMPORTANCE_HIGH);
        } else {
            channel = "messages";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_message_white_24dp)
                .setContentTitle(title)
                .setWhen((long) last.message.date * 1000)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setGroup(GROUP_KEY)
                .setNumber(list.size())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(last.isSilent() ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(context, notificationId(dialogId), openIntent(context, dialogId, last),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (locked) {
            builder.setContentText(lockedText(last, group));
        } else {
            builder.setContentText(lineOf(last, group));
            if (list.size() > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (int i = Math.max(0, list.size() - MAX_LINES); i < list.size(); i++) {
                    style.addLine(lineOf(list.get(i), group));
                }
                builder.setStyle(style);
            }
        }
        try {
            manager().notify(notificationId(dialogId), builder.build());
        } catch (SecurityException e) {
            AppLog.logException(e);
        }
    }

    private static String titleOf(MessageItem item, boolean group) {
        String title = group ? item.senderName : (item.subtitle != null ? item.subtitle : item.senderName);
        return title != null ? title : AppShell.getAppString(R.string.app_name);
    }

    private static CharSequence lineOf(MessageItem item, boolean group) {
        if (group && item.subtitle != null) {
            return item.subtitle + ": " + (item.message.text != null ? item.message.text : "");
        }
        CharSequence text = item.text != null ? item.text : item.message.text;
        return text != null ? text : "";
    }

    private static String lockedText(MessageItem item, boolean group) {
        Context context = AppShell.appContext;
        String sender = item.subtitle != null ? item.subtitle : titleOf(item, group);
        return group
                ? context.getString(R.string.notification_msg_group_no_text, sender, titleOf(item, true))
                : context.getString(R.string.notification_msg_no_text, sender);
    }

    /** Opens the dialog as the start screen reads it: a user id, or a chat id for groups. */
    private static Intent openIntent(Context context, long dialogId, MessageItem item) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.cyvevo.ondjoss.ui.RootActivity");
        intent.setAction("com.example.chatapp.openchat" + dialogId);
        if (dialogId < 0) {
            intent.putExtra("chat_id", -dialogId);
        } else {
            intent.putExtra("user_id", (int) dialogId);
        }
        intent.putExtra("message_id", item.message.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
