/*
 * Shows a blurred preview of a chat message's media, with a download progress ring or a "more"
 * overlay on top. bindItem decides whether the media is on disk or must come from the download
 * system, starts the Glide load, and registers with DataManager for progress callbacks only in the
 * second case. Those callbacks either move the ring or call bindItem again, so every state change
 * goes back through the same binding path. onSizeChanged centers the ring in the view and onDraw
 * paints the overlay or the ring.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.utils.TransformUtils;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import app.chat.message.MessageItem;

import app.download.DownloadManager2;

import java.io.File;
import java.security.MessageDigest;

import net.tl.DocumentMedia;


import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Fonts;
import app.util.Utils;

public class FileThumbnailView extends AppCompatImageView implements DataManager.FileLoadProgressListener {
    private MessageItem item;
    private boolean showMore;
    private int ringLeft;
    private int ringTop;
    private boolean fromLocal;
    /**
     * The label is localized and uppercased once, when the view is built.
     */
    final String moreLabel = AppShell.getLocalizedString(R.string.more).toUpperCase();
    private final int ringRadius = Utils.dpToPxRounded(24.0f);
    private final Rect bounds = new Rect();
    private final CircleAvatarDrawable progressRing = new CircleAvatarDrawable(this, true);
    /**
     * The tag is fixed for the view's lifetime and handed back to DataManager through
     * getObserverTag.
     */
    private final int observerTag = DataManager.getInstance().generateObserverTag();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public FileThumbnailView(Context context) {
        this(context, null, 0);
    }

    public FileThumbnailView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.textPaint.setTextSize(Utils.dpToPxRounded(14.0f));
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTypeface(Fonts.getLabelTypeface());
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.progressRing.setImage(ThemeColors.getDrawable(R.drawable.ic_file_download_white_24dp), true);
    }

    /**
     * This reflects the ring state set by bindItem, which clears it for local files and otherwise
     * asks DownloadManager2.
     */
    public boolean isDownloading() {
        return this.progressRing.isShowIcon();
    }

    public void bindItem(MessageItem messageItem, boolean more) {
        this.showMore = more;
        this.item = messageItem;
        boolean hidden = false;
        boolean isFileMedia;
        // A "more" tile never counts as document media, so the rule at the end of bindItem can
        // only hide drawing for a document not shown as "more".
        if (!more && messageItem.message.media instanceof DocumentMedia) {
            isFileMedia = true;
        } else {
            isFileMedia = false;
        }
        String path;
        // A local attachment path wins over the downloaded copy. When neither exists, path holds
        // the file key, which is used only to look up download state and register for progress.
        if (messageItem.hasLocalFile) {
            this.fromLocal = true;
            path = messageItem.message.attachPath;
        } else if (messageItem.downloaded) {
            this.fromLocal = true;
            path = MediaFiles.getFileForMessage(messageItem.message).getAbsolutePath();
        } else {
            this.fromLocal = false;
            path = messageItem.getFileKey();
        }
        // Only remote items listen for progress. A view rebound from a remote item to a local one
        // unregisters, so it stops following the old download.
        if (!this.fromLocal) {
            DataManager.getInstance().addLoadingFileObserver(path, this);
        } else {
            DataManager.getInstance().removeLoadingFileObserver(this);
        }
        RequestBuilder request;
        if (this.fromLocal) {
            this.progressRing.setShowIcon(false);
            // The blurred thumbnail is shown while the local file loads
            request = Glide.with(this).load(path)
                    .thumbnail((RequestBuilder) ((RequestBuilder) Glide.with(this).load(messageItem.thumbnail).transform(new BitmapTransformation() {
                @Override
                protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
                    // The source is drawn into a pooled RGB_565 bitmap of the same size first, so
                    // the blur writes into that copy and not into the bitmap Glide passed in.
                    Bitmap blurred = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    new Canvas(blurred).drawBitmap(bitmap, 0.0f, 0.0f, null);
                    TransformUtils.blur(blurred, 50);
                    return blurred;
                }

                @Override
                public void updateDiskCacheKey(MessageDigest digest) {
                    // Both blur transformations write this same constant, so they add the same
                    // part to the disk cache key.
                    digest.update("custom.blur.shared_thumb_iv".getBytes());
                }
            })).centerCrop());
        } else {
            // The ring shows only while DownloadManager2 reports the key as downloading. With no
            // progress recorded yet, it starts at 0 without animation.
            this.progressRing.setShowIcon(DownloadManager2.getInstance().isDownloading(path));
            if (this.progressRing.isShowIcon()) {
                Float fileProgress = DataManager.getInstance().getFileProgress(path);
                Float progress = fileProgress == null ? Float.valueOf(0.0f) : fileProgress;
                this.progressRing.setProgress(progress, false);
            }
            request = (RequestBuilder) Glide.with(this).load(messageItem.thumbnail).transform(new BitmapTransformation() {
                @Override
                protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
                    Bitmap blurred = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    new Canvas(blurred).drawBitmap(bitmap, 0.0f, 0.0f, null);
                    TransformUtils.blur(blurred, 50);
                    return blurred;
                }

                @Override
                public void updateDiskCacheKey(MessageDigest digest) {
                    digest.update("custom.blur.shared_thumb_iv".getBytes());
                }
            });
        }
        ((RequestBuilder) request.centerCrop()).into(this);
        // Precedence makes the condition "not a document, or ring hidden and local", which yields
        // isFileMedia when true and false otherwise. For a remote document the condition is false,
        // so drawing stays on. For a non-document, isFileMedia is false, so drawing stays on. For
        // a local document, the ring is always hidden, so willNotDraw becomes true and onDraw
        // skips it.
        setWillNotDraw(!isFileMedia || !this.progressRing.isShowIcon() && this.fromLocal ? isFileMedia : hidden);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!willNotDraw() && this.item != null) {
            if (this.showMore) {
                this.bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
                canvas.drawRect(this.bounds, ThemeColors.overlayPaint);
                // The baseline is moved by half of descent plus ascent to center the label
                // vertically. With height 100, ascent -14 and descent 4, the baseline is 50 + 5 =
                // 55.
                canvas.drawText(this.moreLabel, getMeasuredWidth() / 2.0f, (((float) getMeasuredHeight()) / 2.0f) - ((this.textPaint.descent() + this.textPaint.ascent()) / 2.0f), this.textPaint);
            } else if (!this.fromLocal) {
                this.progressRing.draw(canvas);
            }
        }
    }

    @Override
    public void onFailedDownload(String path, int canceled) {
        // The view rebinds for any failed path, so the ring state is re-read from
        // DownloadManager2.
        bindItem(this.item, this.showMore);
    }

    @Override
    public void onProgressDownload(String path, float progress) {
        MessageItem item = this.item;
        // Callbacks for other keys are ignored. If the ring was hidden, a rebind lets it appear
        // once the download manager reports the key as downloading.
        if (item != null && path.equals(item.getFileKey())) {
            if (this.progressRing.isShowIcon()) {
                this.progressRing.setProgress(progress, true);
            } else {
                bindItem(this.item, this.showMore);
            }
        }
    }

    @Override
    public void onProgressUpload(String path, float progress) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring box is two radii wide and centered. At 3x density the radius is 72px, so a
        // 200px-wide view gives left 100 - 72 = 28 and right 28 + 144 = 172.
        this.ringLeft = (int) ((getMeasuredWidth() / 2.0f) - this.ringRadius);
        this.ringTop = (int) ((getMeasuredHeight() / 2.0f) - this.ringRadius);
        this.progressRing.layout(this.ringLeft, this.ringTop, this.ringLeft + this.ringRadius + this.ringRadius, this.ringTop + this.ringRadius + this.ringRadius, Utils.dpToPxRounded(24.0f));
    }

    @Override
    public int getObserverTag() {
        return this.observerTag;
    }

    @Override
    public void onSuccessDownload(String path, File file) {
        MessageItem item = this.item;
        if (item != null && path.equals(item.getFileKey())) {
            // checkFiles is called on the item before rebinding, so bindItem reads the item after
            // that update.
            this.item.checkFiles();
            bindItem(this.item, this.showMore);
        }
    }

    /**
     * This needs an earlier bindItem call, because the stored item is dereferenced.
     */
    public void refresh() {
        bindItem(this.item, this.showMore);
    }
}
