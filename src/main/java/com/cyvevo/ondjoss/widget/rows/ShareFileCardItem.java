/*
 * Card cell that shows a shared media message as a thumbnail with an optional duration label, play
 * overlay, "more items" overlay and a download indicator with radial progress. onFinishInflate
 * looks up every child view once, so bind and the other methods work only after inflation. bind
 * sets all visible state from a ChatMessage and remembers the last thumbnail source so that
 * binding the same source again does not start a new image load. While the view is attached it
 * listens on the EventBus for DOWNLOAD_PROGRESS, and onEvent updates the progress only for the
 * message that is currently bound.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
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
import com.cyvevo.ondjoss.data.db.entities.ChatMessage;
import com.cyvevo.ondjoss.managers.DownloadProgressStore;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.widget.RadialView;

import java.security.MessageDigest;
import java.util.Locale;

public class ShareFileCardItem extends FrameLayout implements EventBus.EventListener {

    private ImageView thumbnailIv;
    private TextView durationTv;
    private ImageView playOverlay;
    private TextView moreOverlayTv;

    private LinearLayout downloadContainer;
    private RadialView radialView;
    private TextView radialInfoTv;

    /**
     * The message from the latest bind, which onEvent uses to decide whether a progress event
     * belongs to this card.
     */
    private ChatMessage item;
    /**
     * Thumbnail source of the last image load. A placeholder bind sets both fields back to null,
     * so the next real bind compares against null.
     */
    private String lastThumbUrl;
    private byte[] lastThumbImage;

    public ShareFileCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Steps run in a fixed order: thumbnail and play/duration state first, then the "more"
     * overlay, which can override the play overlay and download container set earlier.
     */
    public void bind(ChatMessage message, boolean hasMoreItem) {
        FastLog.e("Bind called " + message);
        item = message;

        if (message.isPlaceholder()) {
            playOverlay.setVisibility(View.GONE);
            durationTv.setVisibility(View.VISIBLE);
            durationTv.setText(DateUtils.formatElapsedTime(message.getDuration()));
            thumbnailIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Placeholder look: a fixed icon centred inside the view on a fixed solid background,
            // with the duration still shown.
            thumbnailIv.setImageResource(2131231041);
            thumbnailIv.setBackgroundColor(0xFFFFAD1F);
            lastThumbUrl = null;
            lastThumbImage = null;
        } else {
            // Media type 9 gets the play overlay and duration. Every other type hides both.
            if (message.getMediaType() == 9) {
                playOverlay.setVisibility(View.VISIBLE);
                durationTv.setVisibility(View.VISIBLE);
                durationTv.setText(DateUtils.formatElapsedTime(message.getDuration()));
            } else {
                playOverlay.setVisibility(View.GONE);
                durationTv.setVisibility(View.GONE);
            }

            // Resets the scale type, because an earlier placeholder bind on this same view may
            // have left CENTER_INSIDE.
            thumbnailIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Reload only when the thumbnail source changed
            if (!DimenUtils.equalsSafe(lastThumbUrl, message.getThumbUrl())|| !DimenUtils.equalsSafe(lastThumbImage, message.getThumbImage())) {
                // lastThumbUrl is updated here, and lastThumbImage is updated inside the load call
                // further down, so both match the message once the reload starts.
                lastThumbUrl = message.getThumbUrl();

                // Request for the remote thumbnail URL, with a cross-fade, disk cache strategy a_4
                // and i0 given the black colour.
                RequestBuilder remoteBlur = Glide.with(this)
                        .load(lastThumbUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.a_4)
                        .i0(R.color.black);

                // Request for the message's in-memory thumbnail bytes. It runs them through a
                // library transform and then a blur of radius 20.
                RequestBuilder localBlur = Glide.with(this)
                        .h()
                        .diskCacheStrategy(DiskCacheStrategy.a_4)
                        .v0(new com.bumptech.glide.load.r.d.i_2(), new BitmapTransformation() {
                            @Override
                            protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                final Bitmap toTransform2 = Bitmap.createBitmap(toTransform);
                                TransformUtils.blur(toTransform2, 20);
                                return toTransform2;
                            }

                            @Override
                            public void updateDiskCacheKey(MessageDigest messageDigest) {
                                messageDigest.update("custom.blur".getBytes());
                            }
                        })
                        .load(lastThumbImage = message.getThumbImage());

                // The remote request is combined with the local blurred request through W0, and
                // the result is loaded into thumbnailIv.
                remoteBlur.W0(localBlur).into(thumbnailIv);
            }
        }

        moreOverlayTv.setVisibility(hasMoreItem ? View.VISIBLE : View.GONE);

        // Reads back the visibility set on the line above. With the "more" overlay shown, the
        // download UI and play icon are always hidden.
        if (moreOverlayTv.getVisibility() == View.VISIBLE) {
            downloadContainer.setVisibility(View.GONE);
            playOverlay.setVisibility(View.GONE);
        } else {
            // The download UI appears only when the message has no thumbnail URL. It shows the
            // formatted file size and, during a download, the radial progress.
            if (DimenUtils.isEmpty(message.getThumbUrl())) {
                downloadContainer.setVisibility(View.VISIBLE);
                radialInfoTv.setText(FileFormatter.formatSize(message.getSize()));
                playOverlay.setVisibility(View.GONE);

                radialView.setShowProgress(message.isDownloadInProgress());

                if (radialView.isProgressShown()) {
                    // Starts from the stored progress, or 0 if none is stored. The value is
                    // applied without animation because it is the initial state, while onEvent
                    // animates later updates.
                    Float progress = DownloadProgressStore.getProgress(message.getUid());
                    if (progress == null) {
                        progress = 0.0f;
                    }
                    radialView.setProgress(progress, false);
                }
            } else {
                downloadContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the download container is visible and its progress ring is shown. It is
     * therefore false while the "more" overlay is up or when a thumbnail URL exists.
     */
    public boolean isDownloading() {
        return downloadContainer.getVisibility() == View.VISIBLE && radialView.isProgressShown();
    }

    public ImageView getIv() {
        return thumbnailIv;
    }

    public TextView getMoreOverlayTv() {
        return moreOverlayTv;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with onDetachedFromWindow, so a card that is off screen gets no
        // progress events.
        EventBus.getInstance().register(this, EventBus.DOWNLOAD_PROGRESS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, EventBus.DOWNLOAD_PROGRESS);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbnailIv = (ImageView) findViewById(R.id.thumbnail_iv);
        durationTv = (TextView) findViewById(R.id.duration_tv);
        playOverlay = (ImageView) findViewById(R.id.play_overlay);
        moreOverlayTv = (TextView) findViewById(R.id.more_overlay_tv);

        downloadContainer = (LinearLayout) findViewById(R.id.download_container);
        radialView = (RadialView) downloadContainer.findViewById(R.id.radial_view);
        radialView.setIconSize(DimenUtils.dpToPx(24.0F));
        radialView.setDrawable(ContextCompat.getDrawable(getContext(), 2131230987));
        radialInfoTv = (TextView) downloadContainer.findViewById(R.id.radial_info_tv);

        // mutate() keeps this colour filter on this view's drawable instead of sharing it with
        // other views that use the same background resource.
        radialInfoTv.getBackground().mutate().setColorFilter(ResourceUtils.withAlpha(0xff000000, 180), PorterDuff.Mode.SRC_IN);
        playOverlay.getBackground().setColorFilter(ResourceUtils.getColor(R.color.grey_800), PorterDuff.Mode.SRC_IN);

    }

    /**
     * params[0] is the ChatMessage being downloaded and params[1] is a boxed float fraction. For
     * 0.425 the label becomes "<size> • 42%", since 42.5 is truncated by the int cast.
     */
    @Override
    public void onEvent(int type, Object... params) {
        if (type == EventBus.DOWNLOAD_PROGRESS) {
            ChatMessage msg = (ChatMessage) params[0];

            // Matches by id and still needs the bound item to be marked as downloading. The size
            // shown comes from the bound item, not from the event's message.
            if (item != null && msg.getId() == item.getId() && item.isDownloadInProgress()) {
                float progress = (float) params[1];

                String formattedLength = FileFormatter.formatSize(item.getSize());

                radialInfoTv.setText(String.format(Locale.US, "%s \u2022 %s", formattedLength, (int) (progress * 100) + "%"));
                radialView.setProgress(progress, true);
            }
        }
    }

}
