/*
 * A card showing a quoted message: a colored side bar, a sender line, the message text, an
 * optional thumbnail and an optional close button. bind fills it from a message and its sender.
 * The sender line may get a story or chat-title tag, and the sender's color tints both the bar and
 * the name. The thumbnail is loaded with Glide; if that load fails, it falls back to a bitmap
 * cached under the message id or to decoding the message's stored bytes off the main thread.
 * Clicks on the close button and on the name's row go to the RowListener set through setDelegate.
 */
package com.cyvevo.ondjoss.widget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import app.session.ChatManager;
import app.util.ThemeColors;
import app.util.Utils;
import app.wire.core.Variant;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

public class QuotedView extends CardView {


    public interface RowListener {
        void onRowClick();
        void onCloseClick();
    }

    private View leftBar;
    private ImageView thumbnailView;
    private TextView nameTv;
    private TextView subtitleTv;
    private ImageButton closeButton;
    /**
     * Null until setDelegate is called; the click handlers check it and do nothing without one.
     */
    private RowListener delegate;
    /**
     * The last message passed to bind. The async decode shows its bitmap only if this is still the
     * same object.
     */
    private MessageItem currentMessage;

    public QuotedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onCloseClicked(View v) {
        if(delegate != null) {
            delegate.onCloseClick();
        }
    }

    private void onRowClicked(View v) {
        if(delegate != null) {
            delegate.onRowClick();
        }
    }

    private void applyTheme() {
        if(!DataManager.getInstance().isLightThemeEnabled()) {
            setCardBackgroundColor(ThemeColors.resolve(ThemeColors.CARD_BACKGROUND));
            this.subtitleTv.setTextColor(ThemeColors.resolve(ThemeColors.SUBTITLE_TEXT));
            this.closeButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
        }
        // The listeners are set outside the theme check, so clicks work in both themes.
        this.closeButton.setOnClickListener(v -> onCloseClicked(v));

        // Requires the name view's parent to be a LinearLayout; that whole row is the click target
        // for onRowClick.
        LinearLayout layout = (LinearLayout) this.nameTv.getParent();
        layout.setOnClickListener(v -> onRowClicked(v));
    }

    public void bind(MessageItem messageItem, User user, boolean allowsClose, boolean showChatTitle) {
        this.currentMessage = messageItem;

        String firstLine;
        // No user, or a system user, is shown as the localized "you" string.
        if(user == null || user.isSystem()) {
            firstLine = getResources().getString(R.string.you);
        } else {
            firstLine = user.getPrefixedName();
        }

        if(showChatTitle) {
            // Dialog id 0 is labeled as a story. A negative id is looked up as a chat by its
            // absolute value and adds " • title" when found. A positive id, or a chat that is not
            // found, adds nothing. For example, id -42 with a chat titled News gives "name •
            // News".
            if (messageItem.getDialogId() == 0) {
                firstLine = "Story • " + firstLine;
            } else {
                String suffix = "";
                Chat chat = messageItem.getDialogId() < 0 ? ChatManager.getInstance().findChat(-messageItem.getDialogId()) : null;
                if (chat != null) {
                    suffix = " • " + chat.title;
                }
                firstLine += suffix;
            }
        }
        this.nameTv.setText(firstLine);

        // Without a user, the theme's default accent colors both the bar and the name.
        int color = user == null ? ThemeColors.resolve(ThemeColors.DEFAULT_ACCENT) : user.color;
        this.leftBar.setBackgroundColor(color);
        this.nameTv.setTextColor(color);

        if(messageItem.thumbnail != null) {
            this.thumbnailView.setVisibility(View.VISIBLE);
            // The request is tied to this view's lifecycle and caches both source and decoded data
            // on disk.
            Glide.with(this).load(messageItem.thumbnail)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(new RequestListener<Drawable>() {
                private void showThumbnail(Bitmap thumb) {
                    thumbnailView.setImageBitmap(thumb);
                }
                // Runs on Utils.globalQueue. A successful decode is cached under the same key the
                // failure path reads, then posted to the main thread.
                private void decodeThumbnail(byte[] bytes, MessageItem messageItem) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if(bitmap != null) {
                        AppShell.cacheBitmap("thumb_" + messageItem.getId(), bitmap);
                        Utils.post(() -> {
                            if(currentMessage == messageItem) {
                                showThumbnail(bitmap);
                            }
                        });
                    }
                }
                // Returning true tells Glide the failure is handled, so it does not apply its own
                // failure handling to the target. The fallback shows the cached bitmap, or decodes
                // the bytes from getThumbnail on the background queue when nothing is cached. With
                // no cached bitmap and no bytes, the image is cleared by setting null.
                @Override
                public boolean onLoadFailed(GlideException loadError, Object o, Target<Drawable> target, boolean b) {
                    Bitmap bitmap = AppShell.getCachedBitmap("thumb_" + messageItem.getId());
                    if(bitmap == null && messageItem.getThumbnail() != null) {
                        byte[] bytes = messageItem.getThumbnail();
                        Utils.globalQueue.postRunnable(() -> decodeThumbnail(bytes, messageItem));
                    } else {
                        thumbnailView.setImageBitmap(bitmap);
                    }
                    return true;
                }
                // Returning false lets Glide put the loaded drawable into thumbnailView itself.
                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    return false;
                }
            })
            .into(thumbnailView);
        } else {
            this.thumbnailView.setVisibility(View.GONE);
        }

        CharSequence text = messageItem.text;

        ArrayList<Variant> entities = messageItem.message.entities;
        // When entities are present, the text is set as a SpannableStringBuilder built from it;
        // otherwise it is set as is.
        if(entities != null && entities.size() > 0) {
            SpannableStringBuilder builder = SpannableStringBuilder.valueOf(text);

            this.subtitleTv.setText(builder);
        } else {
            this.subtitleTv.setText(text);
        }
        this.closeButton.setVisibility(allowsClose ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.leftBar = findViewById(R.id.left_bar_view);
        this.thumbnailView = findViewById(R.id.thumbnail_view);
        this.nameTv = findViewById(R.id.name_tv);
        this.subtitleTv = findViewById(R.id.subtitle_tv);
        this.closeButton = findViewById(R.id.close_btn);
        // Runs after the lookups because applyTheme needs subtitleTv, closeButton and nameTv.
        applyTheme();
    }

    public void setDelegate(RowListener listener) {
        this.delegate = listener;
    }

}
