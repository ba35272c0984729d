/*
 * Bridges chat shortcuts to RootActivity: createIntent builds an intent for this activity carrying
 * the chat id, and onCreate checks that intent, relaunches RootActivity with the same action and
 * extras, then closes itself.
 */
package com.cyvevo.ondjoss.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.ondjoss.ui.RootActivity;

import app.util.AppLog;

public class ChatShortcutHelper extends Activity {
    public static Intent createIntent(Context context, long chatId) {
        Intent intent = new Intent(context, ChatShortcutHelper.class);
        // The id is appended to the action so intents for different chats are not treated as equal
        // by Android.
        intent.setAction("com.cyvevo.ondjoss.openchat" + chatId);

        // Positive ids go out as an int user_id; other ids are negated into chat_id, so -42
        // becomes chat_id 42.
        if (chatId > 0L) {
            intent.putExtra("user_id", (int) chatId);
        } else {
            intent.putExtra("chat_id", -chatId);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        String action = intent.getAction();
        if (action != null && action.startsWith("com.cyvevo.ondjoss.openchat")) {
            long chatId;
            int userId;

            try {
                chatId = intent.getLongExtra("chat_id", 0L);
                userId = intent.getIntExtra("user_id", 0);
            } catch (Throwable e) {
                AppLog.logException(e);
                return;
            }

            // Forwarding to RootActivity happens only when at least one of the two ids is
            // non-zero.
            if (userId != 0 || chatId != 0L) {
                Intent rootIntent = new Intent(this, RootActivity.class);
                rootIntent.setAction(action);
                rootIntent.putExtras(intent);
                startActivity(rootIntent);
                finish();
            }
        } else {
            finish();
        }
    }
}
