/*
 * Routes an incoming launch to the right chat screen, then finishes itself. onCreate first sends
 * users who have not completed registration to the splash screen; otherwise routeIntent branches
 * on the intent action. ACTION_MAIN intents built by createIntent carry a chat type and target id.
 * ACTION_VIEW intents carry a content URI, whose first row supplies a recipient id. Any other
 * action, and every failure, ends on MainActivity, and each branch finishes this activity before
 * starting the next one.
 */
package com.cyvevo.ondjoss.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.ui.chat.detail.ChatDetailActivity;
import com.cyvevo.ondjoss.ui.main.MainActivity;
import com.cyvevo.ondjoss.ui.splash.SplashActivity;
import com.cyvevo.ondjoss.utils.FastLog;

public class HelperActivity extends BaseActivity {
    private static final String KEY_CHAT_TYPE = "helper.key_chat_type";//chat type
    private static final String KEY_TARGET_ID = "helper.key_target_id";//chat id or recipient id

    /**
     * Builds the ACTION_MAIN intent that routeIntent's first branch reads; both extras must be
     * present, because -1 in either one is treated as an invalid shortcut. For example, chatType 1
     * with targetId 42 opens ChatActivity with recipient_id 42.
     */
    public static Intent createIntent(Context context, int chatType, long targetId) {
        Intent intent = new Intent(context, HelperActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(KEY_CHAT_TYPE, chatType);
        intent.putExtra(KEY_TARGET_ID, targetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration check runs before any routing, so no chat screen can open for an
        // unregistered user.
        if (!DataManager.getInstance().isRegistrationComplete()) {
            finish();
            startActivity(intentFor(SplashActivity.class));
            return;
        }


        routeIntent();
    }

    protected void routeIntent() {
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // -1 is the missing-extra sentinel, so a stored target id of exactly -1 is also
            // rejected as invalid.
            long targetId = getIntent().getLongExtra(KEY_TARGET_ID, -1);
            int chatType = getIntent().getIntExtra(KEY_CHAT_TYPE, -1);
            if (chatType == -1 || targetId == -1) {
                Toast.makeText(this, R.string.invalid_shortcut, Toast.LENGTH_SHORT).show();
                finish();
                Intent intent = intentFor(MainActivity.class);
                startActivity(intent);
                return;
            }

            Intent chatIntent = new Intent(this, ChatActivity.class);
            Bundle bundle = new Bundle();
            // type 1 targets a single recipient, any other type targets a chat
            if (chatType == 1) {
                bundle.putLong("recipient_id", targetId);
            } else {
                bundle.putLong("chat_id", targetId);
            }
            chatIntent.putExtras(bundle);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.m(this);
            taskStackBuilder.h(chatIntent);
            // Finishing before the launch keeps this routing screen out of the back stack behind
            // the chat.
            finish();
            taskStackBuilder.startActivities();
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Cursor cursor = null;
            try {
                // Missing data is thrown so that it goes through the same catch path as a failed
                // lookup.
                if (getIntent().getData() == null) {
                    throw new Exception("Null data in intent");
                }
                // Queries with no projection or selection, and only the first returned row is
                // read.
                cursor = AppShell.getResolver().query(getIntent().getData(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the data4 column is absent, and that lands
                    // in the catch below; ids of zero or below are also rejected.
                    long profileId = cursor.getLong(cursor.getColumnIndexOrThrow("data4"));
                    if (profileId <= 0) {
                        throw new Exception("Bad contact id ;;; value = " + profileId);
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putLong("recipient_id", profileId);

                    // The incoming MIME type picks the screen: the profile item type opens
                    // ChatDetailActivity and any other type opens ChatActivity, both with the same
                    // recipient_id.
                    intent.setClass(this,
                            "vnd.android.cursor.item/vnd.com.example.ondjoss.profile".equals(getIntent().getType()) ?
                                    ChatDetailActivity.class : ChatActivity.class);
                    intent.putExtras(bundle);
                    finish();

                    startActivity(intent);
                } else {
                    throw new Exception("No contact row for uri");
                }

            } catch (Exception ex) {
                FastLog.d(ex);
                showMessage(R.string.error_when_process);
                finish();
                startActivity(intentFor(MainActivity.class));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            finish();
            startActivity(intentFor(MainActivity.class));
        }
    }

}
