/*
 * Draws one square media cell, either for a chat message through bind or for a local gallery item
 * through bindCheckable. bind loads the image with Glide, showing a blurred preview from the
 * message's embedded thumbnail bytes until the full image arrives, and skips the reload when the
 * URL and thumbnail bytes match the last load. A message without a URL gets a download overlay
 * with the file size and a radial progress view, which DOWNLOAD_PROGRESS events keep updating
 * while the cell is attached. Selection shows a checkbox, and setChecked scales the content frame.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;
import com.cyvevo.ondjoss.download.DownloadProgressStore;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.widget.RadialView;
import com.cyvevo.ondjoss.widget.SquareFrameLayout;

import java.security.MessageDigest;
import java.util.Locale;

public class PhotoPickerItem extends SquareFrameLayout implements EventBus.EventListener {
    
    private ImageView thumbnailView;
    private TextView  durationView;
    private ImageButton playOverlay;
    private FrameLayout contentLayout;
    private CheckBox    checkBox;
    
    private RadialView      radialView;
    private TextView        radialInfoView;
    private LinearLayout    downloadContainer;
    /**
     * The last selection scale animator, kept so the next toggle can cancel it.
     */
    private ObjectAnimator  selectAnimator;
    private ChatMessage     media;
    
    /**
     * URL and thumbnail bytes of the last load started by bind; comparing against them lets a cell
     * bound again to the same message keep its image without a new request or crossfade.
     */
    private String thumbUrl;
    private byte[] thumbImageBytes;
    
    public PhotoPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void bind(ChatMessage media) {
        this.media = media;
        
        // Type 9 messages get the duration label and the play overlay; all other types hide both.
        if (media.getType() == 9) {
            durationView.setVisibility(VISIBLE);
            playOverlay.setVisibility(VISIBLE);
        
            long durationSec = media.getDurationSeconds();
            durationView.setText(DateUtils.formatElapsedTime(durationSec));
        } else {
            durationView.setVisibility(GONE);
            playOverlay.setVisibility(GONE);
        }

        // A change in either the URL or the thumbnail bytes starts a full reload of both the image
        // and its blurred preview.
        if (!DimenUtils.areEqual(thumbUrl, media.getUrl()) ||
            !DimenUtils.areEqual(thumbImageBytes, media.getThumbImage())) {
    
            // The assignments inside the load calls record what was requested as soon as the
            // request is built, not when it completes.
            RequestBuilder<Drawable> fullRequest = Glide.with(this)
                                                        .load(thumbUrl = media.getUrl());
            fullRequest.transition(DrawableTransitionOptions.withCrossFade());
            RequestBuilder<Drawable> cachedRequest = fullRequest.q0(true)
                                                                .diskCacheStrategy(DiskCacheStrategy.b);
    
            // Blurred low-resolution preview shown while the full image loads
            cachedRequest.thumbnail(Glide.with(getContext())
                                         .h()
                                         .diskCacheStrategy(DiskCacheStrategy.b)
                                         .v0(new com.bumptech.glide.load.r.d.i_2(), new BitmapTransformation() {
                                             @Override
                                             protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                                                                        int outWidth, int outHeight) {
                                                 // outWidth and outHeight are not used; the source is
                                                 // blurred at its own size.
                                                 Bitmap blurred = Bitmap.createBitmap(toTransform);
                                                 TransformUtils.blur(blurred, 20);
                                                 return blurred;
                                             }
    
                                             @Override
                                             public void updateDiskCacheKey(MessageDigest messageDigest) {
                                                 // Glide keys transformed results on this string, so
                                                 // a change to the blur needs a new string, or old
                                                 // blurred results may be reused from the disk cache.
                                                 messageDigest.update("custom.blur".getBytes());
                                             }
                                         })
                                         .load(thumbImageBytes = media.getThumbImage()));
    
            cachedRequest.into(thumbnailView);
        }
        
        // With no URL the play overlay is hidden even for type 9, and the download container shows
        // the compact file size.
        if (DimenUtils.isEmpty(media.getUrl())) {
            playOverlay.setVisibility(GONE);
            downloadContainer.setVisibility(VISIBLE);
    
            radialInfoView.setText(FileFormatter.formatSizeCompact(media.getFileSize()));
            radialView.setShowProgress(media.isDownloading());
    
            if (radialView.isProgressShown()) {
                // Resumes from the last fraction stored for this uid, or from 0 when none is
                // stored, so a cell bound mid-download does not fall back to empty.
                Float progress = DownloadProgressStore.getProgress(media.getUid());
    
                if (progress == null) {
                    progress = 0f;
                }
    
                radialView.setProgress(progress, false);
            }
        } else {
            // Cells with a URL hide the overlay, so a recycled cell does not keep one from an
            // earlier message.
            downloadContainer.setVisibility(GONE);
        }
    }
    
    /**
     * Unlike bind, this always starts a new load and touches neither the download container nor
     * the stored URL and bytes.
     */
    public void bindCheckable(MediaItem item, boolean hasCheckbox, boolean isChecked) {
        if (hasCheckbox) {
            checkBox.setVisibility(VISIBLE);
            checkBox.setChecked(isChecked);
        } else {
            checkBox.setVisibility(GONE);
        }
        
        if (item.isVideo) {
            durationView.setVisibility(VISIBLE);
            playOverlay.setVisibility(VISIBLE);
            durationView.setText(DateUtils.formatElapsedTime(item.duration));
        } else {
            durationView.setVisibility(GONE);
            playOverlay.setVisibility(GONE);
        }
        
        RequestBuilder<Drawable> request = Glide.with(getContext())
                                                .load(item.path);
        request.transition(DrawableTransitionOptions.withCrossFade());
        
        request.q0(true)
               .diskCacheStrategy(DiskCacheStrategy.b)
               .into(thumbnailView);
    }
    
    public boolean isChecked() {
        return checkBox.isChecked();
    }
    
    public boolean isDownloading() {
        // True only when the download overlay is visible and its radial view is showing progress.
        if (downloadContainer.getVisibility() != VISIBLE) {
            return false;
        }
        
        return radialView.isProgressShown();
    }
    
    public void setCheckVisible(boolean visible) {
        checkBox.setVisibility(visible ? VISIBLE : GONE);
    }
    
    public FrameLayout getContentFl() {
        return contentLayout;
    }
    
    public ImageView getThumbnailIv() {
        return thumbnailView;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().subscribe(this, EventBus.DOWNLOAD_PROGRESS);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unsubscribe(this, EventBus.DOWNLOAD_PROGRESS);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        setBackgroundColor(ResourceUtils.getColor(R.color.blue_grey_50));
        // These lookups must run before any bind call, which uses the views without null checks.
        thumbnailView = findViewById(R.id.thumbnail_view);
        durationView  = findViewById(R.id.duration_tv);
        playOverlay   = findViewById(R.id.play_overlay);
        checkBox      = findViewById(R.id.checkbox_btn);
        contentLayout = findViewById(R.id.content_fl);
        
        downloadContainer = findViewById(R.id.download_container);
        radialView        = downloadContainer.findViewById(R.id.radial_view);
        radialView.setDrawable(ContextCompat.getDrawable(getContext(), 2131230987));
        radialView.setIconSize(DimenUtils.dpToPx(24.0f));
    
        radialInfoView = downloadContainer.findViewById(R.id.radial_info_tv);
        // Mutating first keeps the dark tint on this cell's info background only.
        radialInfoView.getBackground()
                      .mutate()
                      .setColorFilter(ResourceUtils.withAlpha(Color.BLACK, 180), PorterDuff.Mode.SRC_IN);
        
        
        thumbnailView.setBackgroundColor(ThemeColors.resolve(ThemeColors.UNSELECTED_BACKGROUND));
        playOverlay.getBackground()
                   .setColorFilter(ResourceUtils.getColor(R.color.grey_800), PorterDuff.Mode.SRC_IN);
    }
    
    public void setChecked(boolean checked) {
        // Does nothing when the box already has that state; checking shrinks the content frame
        // from 1.0 to 0.8 over 220 ms and unchecking grows it from 0.8 to 1.0 over 180 ms, with
        // fixed start values rather than the current scale.
        if (isChecked() == checked) {
            return;
        }
        
        checkBox.setChecked(checked);
        
        if (selectAnimator != null) {
            // A running scale animation is cancelled first, so a quick toggle does not leave two
            // animators driving the same frame.
            selectAnimator.cancel();
        }
        
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X,
                                                                   checked ? 1.0f : 0.8f,
                                                                   checked ? 0.8f : 1.0f);
        
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y,
                                                                   checked ? 1.0f : 0.8f,
                                                                   checked ? 0.8f : 1.0f);
        selectAnimator = ObjectAnimator.ofPropertyValuesHolder(contentLayout, scaleX, scaleY);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(checked ? 220 : 180);
        animatorSet.playTogether(selectAnimator);
        animatorSet.start();
    }
    
    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.DOWNLOAD_PROGRESS) {
            ChatMessage message = (ChatMessage) args[0];
        
            // Drops progress for any other message, and any update once the bound message stops
            // downloading.
            if (media == null || message.getId() != media.getId() ||
                                    !media.isDownloading()) {
                return;
            }
        
            float fraction      = (float) args[1];
            // E.g. a 2,000,000 byte file at fraction 0.25 shows 500,000 bytes through formatSize
            // over the compact total; Locale.US only fixes the format of the joined text.
            String currentSizeStr = FileFormatter.formatSize((long) (media.getFileSize() * fraction));
            String totalSizeStr   = FileFormatter.formatSizeCompact(media.getFileSize());
            String infoStr        = String.format(Locale.US, "%s/%s",
                                        currentSizeStr, totalSizeStr);
        
            radialInfoView.setText(infoStr);
            radialView.setProgress(fraction, true);
        }
    }
}
