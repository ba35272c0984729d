package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.util.Utils;

/**
 * The quoted message drawn at the top of a message bubble: a coloured bar, the sender of the
 * quoted message and one line of its text. The host draws it at its own offset and hands it touch
 * events in the preview's coordinates; a tap calls the listener.
 */
public class ReplyPreview {

    /** What a tap on the preview points at: the quoted message. */
    public static final class Target {
        public final MessageItem message;

        Target(MessageItem message) {
            this.message = message;
        }
    }

    public interface Listener {
        void onClick(Target target);
    }

    private static final int PADDING_LEFT = Utils.dpToPxRounded(10.0F);

    private final View parent;
    private final Listener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int height = Utils.dpToPxRounded(36.0F);
    private MessageItem reply;
    private String title = "";
    private CharSequence text = "";
    private CharSequence shownTitle = "";
    private CharSequence shownText = "";
    private int maxWidth = Integer.MAX_VALUE;
    private int width;
    private boolean pressed;

    public ReplyPreview(View parent, Listener listener) {
        this.parent = parent;
        this.listener = listener;
        titlePaint.setTextSize(Utils.dpToPx(14.0F));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(Utils.dpToPx(14.0F));
        textPaint.setColor(0xff757575);
        pressedPaint.setColor(0x1f000000);
    }

    /**
     * Sets the quoted message; null clears the preview. The title is the quoted sender, or the
     * chat title when the sender has no name there.
     */
    public void setReply(MessageItem reply, Chat chat, long senderId) {
        this.reply = reply;
        this.pressed = false;
        if (reply == null) {
            title = "";
            text = "";
            width = 0;
            return;
        }
        String name = reply.getSenderName();
        title = TextUtils.isEmpty(name) && chat != null && chat.title != null ? chat.title : name == null ? "" : name;
        text = !TextUtils.isEmpty(reply.text) ? reply.text : reply.getTitle();
        int color = reply.getSenderColor();
        barPaint.setColor(color);
        titlePaint.setColor(color);
        measure();
    }

    /** Caps the width the preview asks for; the text is ellipsized to fit. */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        measure();
    }

    /** Fixes the width, e.g. to the bubble's content width once that is known. */
    public void setWidth(int width) {
        this.width = width;
        ellipsize();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void measure() {
        if (reply == null) {
            return;
        }
        float natural = Math.max(titlePaint.measureText(title), textPaint.measureText(text, 0, text.length()));
        width = Math.max(0, Math.min((int) Math.ceil(natural) + PADDING_LEFT, maxWidth));
        ellipsize();
    }

    private void ellipsize() {
        float avail = Math.max(0, width - PADDING_LEFT);
        shownTitle = TextUtils.ellipsize(title, titlePaint, avail, TextUtils.TruncateAt.END);
        shownText = TextUtils.ellipsize(text.toString().replace('\n', ' '), textPaint, avail, TextUtils.TruncateAt.END);
    }

    public void draw(Canvas canvas) {
        if (reply == null) {
            return;
        }
        if (pressed) {
            canvas.drawRect(0, 0, width, height, pressedPaint);
        }
        canvas.drawRect(0, 0, Utils.dpToPx(2.0F), height, barPaint);
        float titleBaseline = height / 2f - titlePaint.descent();
        canvas.drawText(shownTitle, 0, shownTitle.length(), PADDING_LEFT, titleBaseline, titlePaint);
        canvas.drawText(shownText, 0, shownText.length(), PADDING_LEFT, height - textPaint.descent(), textPaint);
    }

    /** Handles a touch at x, y relative to the preview; true while the preview takes the gesture. */
    public boolean onTouch(MotionEvent event, float x, float y) {
        if (reply == null) {
            return false;
        }
        boolean inside = x >= 0 && y >= 0 && x <= width && y <= height;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!inside) {
                    return false;
                }
                setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    setPressed(false);
                    if (inside && listener != null) {
                        listener.onClick(new Target(reply));
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pressed && !inside) {
                    setPressed(false);
                }
                return pressed;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return false;
            default:
                return pressed;
        }
    }

    private void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            parent.invalidate();
        }
    }
}
