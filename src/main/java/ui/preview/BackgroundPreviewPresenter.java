/*
 * Holds the chosen background's type and value and decides how the view shows it. Type 0 uses the
 * theme's background drawable and type 1 parses value as a color. Any other type has the view load
 * value as an image sized to the real screen, with the decoded bitmap handed back through
 * setBitmap. saveBackground writes that bitmap as a JPEG into the wallpaper directory, replaces
 * value with the file's path and reports type and value through finishWithResult, reporting type 0
 * and an empty value if writing fails. The remaining methods implement the message list delegate
 * for the two sample messages, mostly forwarding to MessageDelegateDefaults.
 */
package ui.preview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.base.BasePresenter;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import app.chat.message.MessageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import chat.MessageListAdapter;
import chat.MessageDelegateDefaults;

import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

import app.ui.MessageView;

class BackgroundPreviewPresenter extends BasePresenter<BackgroundPreviewView> implements MessageListAdapter.MessageListDelegate {
    private int type;
    private String value;

    /**
     * Stays null until an image load succeeds, and is never set for color or default backgrounds.
     */
    private Bitmap bitmap;

    BackgroundPreviewPresenter(BackgroundPreviewView view, int type, String value) {
        super(view);
        this.type = type;
        this.value = value;
    }

    private void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    void onCancel() {
        getView().refresh();
    }

    void saveBackground() {
        // Without a bitmap, type and value go back as received; type 1 with "#FF0000" is returned
        // unchanged.
        if (bitmap != null) {
            try {
                // The theme's cached background is cleared before the file behind it is replaced.
                ThemeColors.resetBackgroundCache();
                // A fixed file name means each save overwrites the previous wallpaper.
                File file = new File(MediaFiles.getWallpaperDir(), "current_bg.jpg");
                if (file.exists()) {
                    file.delete();
                }
                // try-with-resources closes the stream even when compress or the write throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // JPEG at quality 87 out of 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 87, fileOutputStream);
                }
                // The caller receives the saved file's path, not the original image source.
                value = file.getAbsolutePath();
            } catch (Throwable e) {
                // Any failure, such as a missing directory or a write error, falls back to type 0
                // with an empty value.
                type = 0;
                value = "";
                e.printStackTrace();
            }
        }
        // Reached on every path, so saving always ends the screen.
        getView().finishWithResult(type, value);
    }

    void applyBackground() {
        int type = this.type;
        if (type != 0) {
            try {
                if (type == 1) {
                    // Color.parseColor throws IllegalArgumentException for unknown strings such as
                    // "#12"; the catch below then resets the type, shows the message and falls
                    // through to the default background.
                    int color = Color.parseColor(value);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    getView().setBackground(colorDrawable);
                    return;
                }

                // The image is requested at the full real screen size, for example 1080x2400, to
                // match the area the fragment stretches it over.
                Point point = Utils.getRealScreenSize();
                getView().loadBackground(value, point.x, point.y, this::setBitmap);
                // Returning here skips the default background; the view itself handles load
                // failure.
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                // Resetting type makes a later save report type 0 along with the value that
                // failed.
                this.type = 0;
                getView().showSnackbar(e.getMessage());
            }
        }
        // Reached for type 0 or after a failure above.
        Drawable drawable = ThemeColors.getBackgroundDrawable(AppShell.context);
        getView().setBackground(drawable);
    }

    @Override
    public void showTextPrompt(String query) {
        MessageDelegateDefaults.onSearchText(this, query);
    }

    @Override
    public String getHighlightedText() {
        return MessageDelegateDefaults.getSearchText(this);
    }

    @Override
    public void onMessageRemove(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageRemoved(this, messageItem);
    }

    @Override
    public void onSwipeMessage(float dx, MessageItem messageItem) {
        MessageDelegateDefaults.onSwipeOffset(this, dx, messageItem);
    }

    @Override
    public boolean isMessageBlinking(long messageId) {
        return MessageDelegateDefaults.isMessageLoaded(this, messageId);
    }

    @Override
    public boolean isMessageSelected(MessageItem messageItem) {
        return MessageDelegateDefaults.isMessagePinned(this, messageItem);
    }

    @Override
    public void onTextSelected(String text) {
        MessageDelegateDefaults.onTextChange(this, text);
    }

    @Override
    public float getTextSize() {
        // The stored font size is converted from dp to rounded pixels and returned as a float.
        return Utils.dpToPxRounded(getDataManager().getFontSize());
    }

    @Override
    public void onLinkClick(String link, MessageItem messageItem, boolean isLoading) {
        MessageDelegateDefaults.onMessageEditText(this, link, messageItem, isLoading);
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public void onRefresh() {
        MessageDelegateDefaults.onListUpdated(this);
    }

    @Override
    public boolean isLoading() {
        return DataManager.getInstance().isShrinkPictureEnabled();
    }

    @Override
    public void scrollToPosition(int position) {
    }

    @Override
    public void onMessageClick(MessageView messageView, int index) {
        MessageDelegateDefaults.onMessageAttached(this, messageView, index);
    }

    @Override
    public void runOnUi(Runnable runnable) {
        MessageDelegateDefaults.postToUi(this, runnable);
    }

    @Override
    public void onMessageDelete(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageDismiss(this, messageItem);
    }

    @Override
    public void onMessageEdit(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageLongPress(this, messageItem);
    }

    @Override
    public void onMessageReply(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageSwipe(this, messageItem);
    }

    @Override
    public void onMessageUpdate(MessageItem messageItem, MessageView messageView, boolean isFromHolder) {
        MessageDelegateDefaults.onMessageSelect(this, messageItem, messageView, isFromHolder);
    }

    @Override
    public boolean isHeaderHidden() {
        return MessageDelegateDefaults.isScrolling(this);
    }

    @Override
    public boolean isTyping() {
        return MessageDelegateDefaults.isRecording(this);
    }

    @Override
    public ArrayList getMessages() {
        return MessageDelegateDefaults.getPendingMessages(this);
    }

    @Override
    public boolean hasFooter() {
        return MessageDelegateDefaults.isSearchActive(this);
    }

    @Override
    public boolean isMessageHighlighted(long messageId) {
        return MessageDelegateDefaults.isMessageRead(this, messageId);
    }

    @Override
    public boolean isMessagePending(MessageItem item) {
        return false;
    }

    @Override
    public void onMessageResend(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageUnpin(this, messageItem);
    }

    @Override
    public void showMessageMenu(MessageItem messageItem, ThumbnailTextHelper.PreviewItem previewItem) {
        MessageDelegateDefaults.onReactionPick(this, messageItem, previewItem);
    }

    @Override
    public void showMessageOptions(MessageItem messageItem, boolean firstInGroup, View anchor, boolean edited) {
        MessageDelegateDefaults.onMessageMenu(this, messageItem, firstInGroup, anchor, edited);
    }

    @Override
    public boolean isSelectionMode() {
        return MessageDelegateDefaults.isEditing(this);
    }

    @Override
    public void onMessageAction(MessageItem item) {
        MessageDelegateDefaults.onMessageTap(this, item);
    }

    @Override
    public void onMessageLongClick(MessageItem messageItem, View view) {
        MessageDelegateDefaults.onMessageClickView(this, messageItem, view);
    }

    @Override
    public void onMessageBound(MessageView messageView, MessageItem item) {
        MessageDelegateDefaults.onMessageRebind(this, messageView, item);
    }
}
