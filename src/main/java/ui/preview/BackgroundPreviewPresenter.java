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

/**
 * Holds the background being previewed. Type 0 means the theme default, type 1 means a colour
 * string for Color.parseColor, and any other type means a value passed to the image load. The
 * decoded bitmap is kept so Save can write it to disk.
 */
class BackgroundPreviewPresenter extends BasePresenter<BackgroundPreviewView> implements MessageListAdapter.MessageListDelegate {
    private int type;
    private String value;

    private Bitmap bitmap;

    BackgroundPreviewPresenter(BackgroundPreviewView view, int type, String value) {
        super(view);
        this.type = type;
        this.value = value;
    }

    /**
     * Callback from loadBackground; set only after a successful image load.
     */
    private void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    void onCancel() {
        getView().refresh();
    }

    /**
     * When a bitmap was loaded, it is written to current_bg.jpg as JPEG at quality 87, and the
     * result carries that file's absolute path with the type unchanged. Any failure reports type 0
     * and an empty value instead. Colour and default backgrounds pass through unchanged.
     */
    void saveBackground() {
        if (bitmap != null) {
            try {
                // The cached background is reset before the file of the same name is replaced.
                ThemeColors.resetBackgroundCache();
                File file = new File(MediaFiles.getStorageDir(), "current_bg.jpg");
                // The result of delete is ignored; opening the stream truncates the file anyway.
                if (file.exists()) {
                    file.delete();
                }
                // try-with-resources closes the stream even if compress throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 87, fileOutputStream);
                }
                value = file.getAbsolutePath();
            } catch (Throwable e) {
                type = 0;
                value = "";
                e.printStackTrace();
            }
        }
        getView().finishWithResult(type, value);
    }

    void applyBackground() {
        // A malformed or null value throws here and lands in the catch. It resets this.type to 0,
        // so a later save reports the default, and the theme background is shown.
        int type = this.type;
        if (type != 0) {
            try {
                if (type == 1) {
                    int color = Color.parseColor(value);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    getView().setBackground(colorDrawable);
                    return;
                }

                // The image is requested at the full physical screen size. The load is
                // asynchronous, so this returns before any bitmap exists.
                Point point = Utils.getRealScreenSize();
                getView().loadBackground(value, point.x, point.y, this::setBitmap);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                this.type = 0;
                getView().showSnackbar(e.getMessage());
            }
        }
        Drawable drawable = ThemeColors.getBackgroundDrawable(AppShell.context);
        getView().setBackground(drawable);
    }

    @Override
    public void showTextPrompt(String query) {
        // Most delegate methods forward to MessageDelegateDefaults; only the preview-specific ones
        // answer directly.
        MessageDelegateDefaults.showTextPrompt(this, query);
    }

    @Override
    public String getQuery() {
        return MessageDelegateDefaults.getQuery(this);
    }

    @Override
    public void onMessageRemove(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageRemove(this, messageItem);
    }

    @Override
    public void onSwipeMessage(float dx, MessageItem messageItem) {
        MessageDelegateDefaults.onSwipeMessage(this, dx, messageItem);
    }

    @Override
    public boolean isMessageBlinking(long messageId) {
        return MessageDelegateDefaults.isMessageBlinking(this, messageId);
    }

    @Override
    public boolean isMessageSelected(MessageItem messageItem) {
        return MessageDelegateDefaults.isMessageSelected(this, messageItem);
    }

    @Override
    public void onTextSelected(String text) {
        MessageDelegateDefaults.onTextSelected(this, text);
    }

    @Override
    public float getTextSize() {
        // Converts the stored font size from dp to whole pixels.
        return Utils.dpToPxRounded(getDataManager().getFontSize());
    }

    @Override
    public void onLinkClick(String link, MessageItem messageItem, boolean isLoading) {
        MessageDelegateDefaults.onLinkClick(this, link, messageItem, isLoading);
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public void onRefresh() {
        MessageDelegateDefaults.onRefresh(this);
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
        MessageDelegateDefaults.onMessageClick(this, messageView, index);
    }

    @Override
    public void runOnUi(Runnable runnable) {
        MessageDelegateDefaults.runOnUi(this, runnable);
    }

    @Override
    public void onMessageDelete(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageDelete(this, messageItem);
    }

    @Override
    public void onMessageEdit(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageEdit(this, messageItem);
    }

    @Override
    public void onMessageReply(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageReply(this, messageItem);
    }

    @Override
    public void onMessageUpdate(MessageItem messageItem, MessageView messageView, boolean isFromHolder) {
        MessageDelegateDefaults.onMessageUpdate(this, messageItem, messageView, isFromHolder);
    }

    @Override
    public boolean isHeaderHidden() {
        return MessageDelegateDefaults.isHeaderHidden(this);
    }

    @Override
    public boolean isTyping() {
        return MessageDelegateDefaults.isTyping(this);
    }

    @Override
    public ArrayList getMessages() {
        return MessageDelegateDefaults.getMessages(this);
    }

    @Override
    public boolean hasFooter() {
        return MessageDelegateDefaults.hasFooter(this);
    }

    @Override
    public boolean isMessageHighlighted(long messageId) {
        return MessageDelegateDefaults.isMessageHighlighted(this, messageId);
    }

    @Override
    public boolean isMessagePending(MessageItem item) {
        return false;
    }

    @Override
    public void onMessageResend(MessageItem messageItem) {
        MessageDelegateDefaults.onMessageResend(this, messageItem);
    }

    @Override
    public void showMessageMenu(MessageItem messageItem, ThumbnailTextHelper.PreviewItem previewItem) {
        MessageDelegateDefaults.showMessageMenu(this, messageItem, previewItem);
    }

    @Override
    public void showMessageOptions(MessageItem messageItem, boolean z, View view, boolean z2) {
        MessageDelegateDefaults.showMessageOptions(this, messageItem, z, view, z2);
    }

    @Override
    public boolean isSelectionMode() {
        return MessageDelegateDefaults.isSelectionMode(this);
    }

    @Override
    public void onMessageAction(MessageItem item) {
        MessageDelegateDefaults.onMessageAction(this, item);
    }

    @Override
    public void onMessageLongClick(MessageItem messageItem, View view) {
        MessageDelegateDefaults.onMessageLongClick(this, messageItem, view);
    }

    @Override
    public void onMessageBound(MessageView messageView, MessageItem item) {
        MessageDelegateDefaults.onMessageBound(this, messageView, item);
    }
}
