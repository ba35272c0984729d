/*
 * Shows a chat as a small dimmed window that keeps all the full chat screen's behaviour and
 * changes only the window shape, transitions and menu. onCreate lets the parent build everything,
 * then sizes the window by orientation and switches the presenter into popup mode. The only menu
 * item reopens the same conversation in the full chat screen and closes the popup. A
 * closeChatPopup bus event also finishes it.
 */
package com.cyvevo.ondjoss.ui.chat.popup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.app.ActivityOptionsCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.db.chat.ChatRecord;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;

public class ChatPopupActivity extends ChatActivity {
    @Override
    protected void initPresenterViews() {
        super.initPresenterViews();
        // The composer extras are hidden only after the parent has built the presenter views.
        hideComposerExtras();
    }

    @Override
    public void closePopup() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(2, 2);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha=1f;
        attributes.dimAmount=0.1f;
        attributes.gravity = 48 ;
        getWindow().setAttributes(attributes);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        // Portrait: 85% x 50% of the screen, landscape: 70% x 75%
        getWindow().setLayout((int) (((double) width) * (height > width ? 0.85d : 0.7d)), (int) (((double) height) * (height > width ? 0.5d : 0.75d)));
        // Relies on chatPresenter having been set during super.onCreate, and runs after the window
        // is already shaped.
        chatPresenter.enablePopupMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.expand_discuss).setOnMenuItemClickListener(menuItem -> openFullChat(menuItem));
        return true;
    }

    private boolean openFullChat(MenuItem menuItem) {
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        ChatRecord chatRecord = getChatRecord();
        long recipientId = chatRecord.recipientId;
        // A positive recipient id is used first and a positive chat id only as a fallback; if
        // neither is positive the bundle stays empty and the full chat opens with no ids.
        if (recipientId > 0) {
            bundle.putLong("recipient_id", recipientId);
        } else {
            long chatId = chatRecord.chatId;
            if (chatId > 0) {
                bundle.putLong("chat_id", chatId);
            }
        }
        intent.putExtras(bundle);
        ActivityOptionsCompat options = ActivityOptionsCompat.a(getWindow().getDecorView(), 0, 0, getWindow().getAttributes().width, getWindow().getAttributes().height);
        // On API 16 and above the options bundle carries the transition; older versions start
        // plainly and fall back to the fade and slide animations.
        if (Build.VERSION.SDK_INT >= 16) {
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
            overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_to_right);
        }
        // Finishing here leaves only the full chat screen in place of the popup.
        finish();
        return true;
    }

    @Override
    protected void animateExit() {
        super.animateExit();
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_top);
    }

    @Override
    public void onEvent(int i, Object... args) {
        super.onEvent(i, args);
        // Every event still reaches the parent handler first; only closeChatPopup adds the finish.
        if (i == EventBus.closeChatPopup) {
            closePopup();
        }
    }
}
