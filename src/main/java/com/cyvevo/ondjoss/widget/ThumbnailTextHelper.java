/*
 * Draws a preview block on a host View's canvas and handles taps on it. The block has a coloured
 * bar, an optional rounded thumbnail, a title built from a time value, and up to three subtitle
 * lines. The host calls bind(item, time, id) first, then measure(width) to get a preferred width,
 * then layoutForWidth(width) to build the text layouts and the height. Only after that do
 * draw(canvas) and onTouch (with block-relative coordinates) do anything. The paints are statics
 * shared by every instance. Thumbnails are decoded by a background task that holds the helper
 * weakly and hands the bitmap back only if the bound item's id still matches.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import app.chat.message.MessageItem;
import app.chat.message.User;
import app.session.ChatManager;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.components.ItemDimensions;
import com.cyvevo.ondjoss.utils.TransformUtils;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

/**
 * Use for rendering text and image thumbnail.
 */
public class ThumbnailTextHelper {

    /**
     * These statics are created by the first constructor call and shared by all instances, so
     * colours and shaders set on them carry over between helpers.
     */
    private static Paint bitmapPaint;
    private static Paint fillPaint;
    private static TextPaint textPaint;
    private final RectF thumbRect = new RectF();
    private final ItemDimensions dimensions;
    private final Consumer<PreviewItem> clickListener;
    /**
     * This doubles as the width of the coloured bar and the offset where the thumbnail starts.
     */
    private final int padding = Utils.dpToPxRounded(3.0F);
    private final int thumbSize = Utils.dpToPxRounded(36.0F);
    /**
     * The 8dp gap before the text; a thumbnail adds its size plus 4dp on top of it.
     */
    private final int textGap;
    private final View host;
    /**
     * The pending thumbnail decode; bind cancels it when the item changes.
     */
    private AsyncTask<byte[], Void, Bitmap> loadTask;
    private Bitmap thumbnail;
    private int color;
    private PreviewItem item;
    private CharSequence title;
    private CharSequence subtitle;
    private Layout titleLayout;
    private Layout subtitleLayout;
    private boolean pressed;

    public ThumbnailTextHelper(View view, Consumer<PreviewItem> clickListener) {
        host = view;
        textGap = Utils.dpToPxRounded(8.0F);

        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new TextPaint(ThemeColors.defaultTextPaint);
            textPaint.setTextSize(Utils.dpToPxRounded(13.0F));
        }

        this.clickListener = clickListener;
        dimensions = new ItemDimensions(-1, thumbSize);
    }

    public void clearThumbnail() {
        thumbnail = null;

        host.postInvalidate();
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until an item is bound, its width is positive and layoutForWidth has
        // built the title layout.
        if (item == null || (dimensions.getWidth() <= 0) || titleLayout == null) {
            thumbnail = null;
            return;
        }

        fillPaint.setColor(color);
        titleLayout.getPaint().setColor(color);

        // The bar is padding pixels wide and spans the full block height.
        thumbRect.set(0, 0, padding, dimensions.getHeight());
        canvas.drawRoundRect(thumbRect, Utils.dpToPxRounded(6.0F), Utils.dpToPxRounded(6.0F), fillPaint);

        int textOffset = textGap;

        if (item.getThumbnail() != null) {
            // Example at density 2: 16 + 72 + 8 = 96px from the left edge to the text.
            textOffset += thumbSize + Utils.dpToPxRounded(4.0F);

            // The text is drawn once the thumbnail has been loaded.
            if (thumbnail == null) {
                // The block's height is passed as the maximum bitmap height. Returning here leaves
                // only the bar on screen until onPostExecute invalidates the host.
                loadTask = new ThumbnailLoadTask(this, thumbSize, getHeight(), item.getId()).execute(item.getThumbnail());
                return;
            }

            drawThumbnail(canvas);
        }

        // This translation is not undone inside draw, so the caller's canvas stays offset after
        // the call returns.
        canvas.translate(textOffset, 0);

        // The shared title paint may hold another item's typeface, so it is reset before every
        // draw.
        ThemeColors.titlePaint.setTypeface(item.getTypeface() != null ? item.getTypeface() : Fonts.getMedium());

        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight());

        // The subtitle colour comes from the theme on each draw rather than from the item.
        subtitleLayout.getPaint().setColor(ThemeColors.getColor(ThemeColors.previewTextColorKey));
        subtitleLayout.draw(canvas);
    }

    public int getHeight() {
        return dimensions.getHeight();
    }

    public int getWidth() {
        return dimensions.getWidth();
    }

    public void measure(int width) {
        // A width of -1 makes draw skip the block until a complete bind.
        if ((item == null) || (title == null) || (subtitle == null)) {
            dimensions.setWidth(-1);

            return;
        }

        ThemeColors.titlePaint.setTypeface(item.getTypeface() != null ? item.getTypeface() : Fonts.getMedium());

        float titleWidth = ThemeColors.titlePaint.measureText(title, 0, title.length());
        float subtitleWidth = textPaint.measureText(subtitle, 0, subtitle.length());
        float extra = 0;

        // Only when the subtitle is wider than the title is it wrapped to at most three lines. Its
        // widest line then replaces the raw single-line width.
        if (subtitleWidth > titleWidth) {
            subtitleLayout = EllipsizedLayouts.createLayout(
                    subtitle, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0,
                    true, TextUtils.TruncateAt.END, width, 3
            );

            subtitleWidth = 0;

            for (int i = 0; i < subtitleLayout.getLineCount(); ++i) {
                float lineWidth = subtitleLayout.getLineWidth(i);

                if (lineWidth > subtitleWidth) {
                    subtitleWidth = lineWidth;
                }
            }
        }

        extra = Math.max(titleWidth, subtitleWidth);

        if (item.getThumbnail() != null) {
            extra += (thumbSize + Utils.dpToPxRounded(4.0F));
        }

        dimensions.setWidth((int) Math.min(width, padding + textGap + extra));
    }

    /**
     * x and y are relative to the block's top-left corner.
     */
    public boolean onTouch(MotionEvent event, float x, float y) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the block is consumed; any other down returns false so the
                // host can handle it.
                if ((x >= 0) && (x <= dimensions.getWidth()) && (y >= 0) && (y <= dimensions.getHeight())) {
                    pressed = true;

                    return true;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;

                break;
            case MotionEvent.ACTION_UP:
                // Up and cancel both clear the press; the click fires only on up when the last point is
                // still inside the bounds.
                if (pressed) {
                    pressed = false;

                    if ((x >= 0) && (x <= dimensions.getWidth()) && (y >= 0) && (y <= dimensions.getHeight())) {
                        host.playSoundEffect(SoundEffectConstants.CLICK);
                        clickListener.accept(item);

                        return true;
                    }
                }

                break;
        }

        return false;
    }

    /**
     * Stores the item colour that draw uses for both the bar and the title.
     */
    private void setColor2(int color) {
        this.color = color;
    }

    private void drawThumbnail(Canvas canvas) {
        // The thumbnail starts just past the bar, 4dp further in.
        int offset = padding + Utils.dpToPxRounded(4.0F);

        canvas.save();
        canvas.translate(offset, 0);
        thumbRect.set(0, 0, thumbSize, dimensions.getHeight());

        if (thumbnail == null) {
            bitmapPaint.setColor(Color.BLACK);
        } else {
            // The bitmap is mapped from the rect's origin; CLAMP repeats its edge pixels if it is
            // smaller than the rect.
            bitmapPaint.setShader(new BitmapShader(thumbnail, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }

        canvas.drawRoundRect(thumbRect, Utils.dpToPxRounded(4.0F), Utils.dpToPxRounded(4.0F), bitmapPaint);
        canvas.restore();
    }

    /**
     * Looks up a user through ChatManager by its int argument; bind uses it as the entity
     * callback.
     */
    private static User requestAction(int time, Void v) {
        return ChatManager.getInstance().getUser(time);
    }

    public void bind(PreviewItem previewItem, long time, int id) {
        item = previewItem;

        // Cancelling here stops a decode for the old item; onPostExecute also checks the id in
        // case a result still arrives.
        if ((loadTask != null) && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // clear the previous thumbnail
        thumbnail = null;

        if (previewItem == null) {
            // Zero size means draw and onTouch treat the block as empty.
            dimensions.setWidth(0);
            dimensions.setHeight(0);

            return;
        }

        title = previewItem.formatTime(time);
        subtitle = previewItem.buildText(textPaint);

        if (previewItem instanceof MessageItem) {
            MessageItem mp = (MessageItem) previewItem;

            if ((mp.message.entities != null) && (mp.message.entities.size() > 0)) {
                // The text is copied into a spannable builder so that entity spans can be added.
                // It is wrapped in a one-element array so applyEntities can put back a
                // replacement.
                subtitle = SpannableStringBuilder.valueOf(subtitle);
                CharSequence[] text = new CharSequence[]{subtitle};

                // When id equals the sender id, no callback is passed; otherwise the callback
                // looks a user up by id.
                KeyboardUtils.applyEntities(text, mp.message.entities, null, id == mp.message.fromId ? null : t -> requestAction(id, t));

                subtitle = text[0];
            }
        }

        setColor2(previewItem.getColor());
    }

    public void layoutForWidth(int width) {
        if (item == null) {
            return;
        }

        if (width == 0) {
            // A zero width unbinds the item, so the block stays blank until bind runs again.
            dimensions.setWidth(0);
            item = null;

            clearThumbnail();

            return;
        }

        dimensions.setWidth(width);

        // Example at density 2 with a thumbnail: 300 − 12 − (72 + 8) = 208px for the text.
        int contentWidth = dimensions.getWidth()
                - Utils.dpToPxRounded(6.0F)
                - (item.getThumbnail() != null ? (thumbSize + Utils.dpToPxRounded(4.0F)) : 0);

        titleLayout = EllipsizedLayouts.createLayout(
                title, ThemeColors.titlePaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,
                true, TextUtils.TruncateAt.END, contentWidth, 1
        );

        subtitleLayout = EllipsizedLayouts.createLayout(
                subtitle, textPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,
                true, TextUtils.TruncateAt.END, contentWidth, 3
        );

        // The height is never less than the thumbnail size, even for short text.
        dimensions.setHeight(Math.max(thumbSize, titleLayout.getHeight() + subtitleLayout.getHeight()));
    }

    public interface PreviewItem {

        Typeface getTypeface();

        CharSequence buildText(TextPaint paint);

        CharSequence formatTime(long time);

        int getColor();

        long getId();

        byte[] getThumbnail();
    }

    private static class ThumbnailLoadTask extends AsyncTask<byte[], Void, Bitmap> {

        /**
         * A weak reference lets a pending decode run on without keeping the helper, or through it
         * the host view, alive.
         */
        private final WeakReference<ThumbnailTextHelper> viewRef;
        private final int thumbSize;
        private final long itemId;
        private final int maxHeight;

        ThumbnailLoadTask(ThumbnailTextHelper view, int thumbSize, int maxHeight, long itemId) {
            this.viewRef = new WeakReference<>(view);
            this.thumbSize = thumbSize;
            this.itemId = itemId;
            this.maxHeight = maxHeight;
        }

        @Override
        protected Bitmap doInBackground(byte[]... params) {
            ThumbnailTextHelper view = viewRef.get();

            if (view == null) {
                return null;
            } else if (view.item == null) {
                return null;
            }

            // If scaling the cached entry yields null, the code falls through to decoding the
            // bytes.
            Bitmap bitmap = TransformUtils.scaleBitmap(AppShell.getBitmapFromCache("thumb_" + itemId), thumbSize, maxHeight);

            if (bitmap == null && params[0] != null) {
                bitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);

                if (bitmap != null) {
                    AppShell.putBitmapToCache("thumb_" + itemId, bitmap);

                    return TransformUtils.scaleBitmap(bitmap, thumbSize, maxHeight);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            ThumbnailTextHelper view = viewRef.get();

            if (bitmap == null || view == null) {
                return;
            }

            // The result is dropped if the helper now shows a different item or none.
            if (view.item == null) {
                return;
            } else if (itemId != view.item.getId()) {
                return;
            }

            viewRef.get().thumbnail = bitmap;
            viewRef.get().host.invalidate();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            viewRef.get().thumbnail = null;
            viewRef.get().host.invalidate();
        }
    }
}
