package com.cyvevo.ondjoss.widget;

import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import app.chat.message.MessageItem;
import chat.ConversationFragment;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.helper.ChatShortcutHelper;

/**
 * The four presenter hooks have empty bodies, so calling any of them changes nothing. show pins a
 * home screen shortcut to the chat a conversation screen shows.
 */
public final class WidgetHelper {
    public static void reset(InputPanel.ChatPresenter presenter) {
    }

    public static void bindMessage(InputPanel.ChatPresenter presenter, MessageItem item) {
    }

    public static void setText(InputPanel.ChatPresenter presenter, CharSequence text, boolean animated, boolean highlight) {
    }

    public static void setLabel(InputPanel.ChatPresenter presenter, String label) {
    }

    /**
     * Asks the launcher to pin a shortcut that opens this chat through ChatShortcutHelper. Returns
     * false when the fragment shows no chat or the launcher cannot pin shortcuts.
     */
    public static boolean pinChatShortcut(Fragment fragment) {
        if (!(fragment instanceof ConversationFragment) || fragment.getContext() == null) {
            return false;
        }
        Context context = fragment.getContext();
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        ConversationFragment chatView = (ConversationFragment) fragment;
        long chatId = chatView.getChatId();
        String title = chatView.getChatTitle();
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, "chat_" + chatId)
                .setShortLabel(title == null || title.isEmpty() ? context.getString(R.string.app_name) : title)
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(ChatShortcutHelper.createIntent(context, chatId))
                .build();
        return ShortcutManagerCompat.requestPinShortcut(context, info, null);
    }
}
