package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.chat.AvatarHost;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import futures.Optional2;
import rpc.RpcObject;

/**
 * Row of the conversation list: the avatar, the title, the last message (with its sender in
 * groups), its time and the unread count. In search mode it shows a user or chat found by the
 * search with the result's subtitle.
 */
public class ConversationItemView extends FrameLayout implements AvatarHost {

    /**
     * What a conversation row shows; every getter reads the current state.
     */
    public interface ConversationData {
        long getDialogId();

        String getAvatarUrl();

        int getStatusIcon();

        int getUnreadCount();

        MessageItem getLastMessage();

        Optional2<String> getPreviewText();

        Typeface getTypeface();

        int getAvatarColor();

        String getTitle();

        boolean hasMention();

        boolean isPinned();

        boolean hasSenderName();

        String getSenderName();

        boolean isBadgeVisible();

        boolean isVerified();

        boolean isSelfMessage();

        boolean isCallRecord();
    }

    private final boolean searchMode;
    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView previewView;
    private final TextView timeView;
    private final TextView badgeView;
    private final int avatarSize;
    private ConversationData data;
    private long dialogId;
    private String title;
    private String avatarUrl;
    private int shownHash;

    public ConversationItemView(Context context, boolean searchMode) {
        super(context);
        this.searchMode = searchMode;
        avatarSize = dp(searchMode ? 46 : 54);

        avatarView = new ImageView(context);
        LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize, Gravity.CENTER_VERTICAL | Gravity.START);
        avatarParams.leftMargin = dp(12);
        addView(avatarView, avatarParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout firstLine = new LinearLayout(context);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(0xff212121);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        firstLine.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setTextColor(0xff757575);
        firstLine.addView(timeView);
        texts.addView(firstLine);

        LinearLayout secondLine = new LinearLayout(context);
        secondLine.setGravity(Gravity.CENTER_VERTICAL);
        previewView = new TextView(context);
        previewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        previewView.setTextColor(0xff757575);
        previewView.setSingleLine(true);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        secondLine.addView(previewView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        badgeView = new TextView(context);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badgeView.setTextColor(0xffffffff);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth(dp(22));
        badgeView.setPadding(dp(6), 0, dp(6), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(dp(11));
        badgeBackground.setColor(0xff00897b);
        badgeView.setBackground(badgeBackground);
        badgeView.setVisibility(GONE);
        secondLine.addView(badgeView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(22)));
        texts.addView(secondLine);

        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL);
        textParams.leftMargin = avatarSize + dp(24);
        textParams.rightMargin = dp(12);
        addView(texts, textParams);

        setMinimumHeight(dp(searchMode ? 60 : 72));
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private void bindAvatar(String url, String name, int color) {
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.OVAL);
        placeholder.setColor(color == 0 ? 0xff90a4ae : color);
        placeholder.setSize(avatarSize, avatarSize);
        if (TextUtils.isEmpty(url)) {
            Glide.with(this).clear(avatarView);
            avatarView.setImageDrawable(placeholder);
        } else {
            Glide.with(this).load(url).placeholder(placeholder).circleCrop().into(avatarView);
        }
        avatarView.setContentDescription(name);
    }

    /**
     * Binds a conversation of the list.
     */
    public void setData(ConversationData data) {
        this.data = data;
        dialogId = data.getDialogId();
        title = data.getTitle();
        avatarUrl = data.getAvatarUrl();
        titleView.setText(title);
        titleView.setTypeface(data.getTypeface());
        bindAvatar(avatarUrl, title, data.getAvatarColor());

        MessageItem last = data.getLastMessage();
        CharSequence preview = last == null ? "" : data.getPreviewText().isPresent()
                ? data.getPreviewText().get() : last.text;
        if (last != null && data.hasSenderName() && !TextUtils.isEmpty(data.getSenderName())) {
            preview = data.getSenderName() + ": " + preview;
        }
        // While another member types, the row says so in place of the last message.
        boolean typing = app.session.ChatManager.getInstance().isPeerTyping(dialogId);
        previewView.setText(typing ? getContext().getString(com.cyvevo.ondjoss.R.string.typing) : preview);
        timeView.setText(last == null || last.message == null ? ""
                : DateFormat.getTimeFormat(getContext()).format(last.message.date * 1000L));

        int unread = data.getUnreadCount();
        badgeView.setVisibility(unread > 0 || data.hasMention() ? VISIBLE : GONE);
        badgeView.setText(data.hasMention() && unread == 0 ? "@" : String.valueOf(unread));
        shownHash = stateHash();
    }

    /**
     * Binds a search result: a user or a chat with its subtitle.
     */
    public void setItem(RpcObject item, CharSequence subtitle) {
        data = null;
        int color = 0;
        if (item instanceof User) {
            User user = (User) item;
            dialogId = user.id;
            title = user.getDisplayName();
            avatarUrl = user.getPictureUrl();
            color = user.getDisplayColor();
        } else if (item instanceof Chat) {
            Chat chat = (Chat) item;
            dialogId = -chat.id;
            title = chat.title;
            avatarUrl = chat.getPictureUrl();
            color = chat.color;
        } else {
            dialogId = 0;
            title = "";
            avatarUrl = null;
        }
        titleView.setText(title);
        previewView.setText(subtitle);
        timeView.setText("");
        badgeView.setVisibility(GONE);
        bindAvatar(avatarUrl, title, color);
    }

    private int stateHash() {
        if (data == null) {
            return 0;
        }
        MessageItem last = data.getLastMessage();
        return java.util.Objects.hash(data.getTitle(), data.getAvatarUrl(), data.getUnreadCount(),
                data.hasMention(), last == null ? null : last.text, last == null || last.message == null ? 0 : last.message.date,
                app.session.ChatManager.getInstance().isPeerTyping(data.getDialogId()));
    }

    /**
     * Binds the row again when what it shows changed since the last bind.
     */
    public void refreshIfChanged(int updates) {
        if (data != null && stateHash() != shownHash) {
            setData(data);
        }
    }

    public ConversationData getData() {
        return data;
    }

    public long getDialogId() {
        return dialogId;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * x and y are in this view's coordinates.
     */
    public boolean isPointInAvatar(float x, float y) {
        return x >= avatarView.getLeft() && x <= avatarView.getRight()
                && y >= avatarView.getTop() && y <= avatarView.getBottom();
    }

    @Override
    public void hideAvatar() {
        avatarView.setVisibility(INVISIBLE);
    }

    @Override
    public void showAvatar() {
        avatarView.setVisibility(VISIBLE);
    }

    @Override
    public void getAvatarBounds(Rect bounds) {
        int[] location = new int[2];
        avatarView.getLocationOnScreen(location);
        bounds.set(location[0], location[1], location[0] + avatarView.getWidth(), location[1] + avatarView.getHeight());
    }

    @Override
    public Bitmap getAvatarBitmap() {
        Drawable drawable = avatarView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            drawable.setBounds(0, 0, avatarSize, avatarSize);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public int getAvatarRadius() {
        return avatarSize / 2;
    }
}
