/*
 * Draws the thumbnail for an audio message: a solid background with a centred mic or music-note
 * icon. When the item has a thumbnail image, that image is loaded center-cropped and blurred over
 * the whole view, with a translucent dark overlay on top. Each bind resets the views and cancels
 * the previous load first, so a recycled view never shows stale content. Any error while starting
 * the load is caught and sent to CrashReporter.
 */
package app.stories2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.CrashReporter;
import com.cyvevo.ondjoss.utils.TransformUtils;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import app.chat.message.MessageItem;

import java.security.MessageDigest;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.util.LayoutParamsFactory;
import app.util.Utils;

public class ThumbnailView extends FrameLayout
{
    private final ImageView image;
    private final ImageView icon;
    private final View overlay;
    /**
     * The target of the latest load, kept so the next bind can cancel it.
     */
    private CustomTarget<Drawable> target;

    public void bind(MessageItem item)
    {
        // Resets the overlay so a reused view shows no dark layer until a new blurred image
        // arrives.
        overlay.setVisibility(GONE);
        icon.setVisibility(VISIBLE);
        // A solid background shown until a loaded thumbnail replaces it through setBackground.
        image.setBackgroundColor(0xffffad1f);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Voice notes get the mic icon; every other item gets the music note.
        icon.setImageResource(item.isVoiceNote() ?
            R.drawable.ic_mic_black_36dp : R.drawable.ic_music_note_white_36dp);
        // A load still pending from an earlier bind is dropped, so its result never lands here.
        Glide.with(getContext().getApplicationContext()).clear(target);

        if (item.thumbnail != null) {
            try {
                // Glide refuses to start loads for a destroyed activity, so the load is skipped
                // then. isDestroyed exists only from API 17, which the version check guards.
                if ((getContext() instanceof AppCompatActivity) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((AppCompatActivity) getContext()).isDestroyed()) {
                    return;
                }
                Glide.with(this)
                    .load(item.thumbnail)
                    .transform(new CenterCrop(), new BitmapTransformation() {
                        @Override
                        protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                            int outWidth, int outHeight) {
                            // Copies the cropped image into a pooled RGB_565 bitmap of the same
                            // size, which drops alpha, then blurs that copy in place.
                            Bitmap bmp = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.RGB_565);
                            new android.graphics.Canvas(bmp).drawBitmap(toTransform, 0.0f, 0.0f, null);
                            TransformUtils.blurBitmap(bmp, 50);
                            return bmp;
                        }

                        @Override
                        public void updateDiskCacheKey(MessageDigest messageDigest) {
                            // A fixed key keeps the blurred result apart from unblurred cache
                            // entries of the same source.
                            messageDigest.update("custom.blur".getBytes());
                        }
                    })
                    .into(target = new CustomTarget<Drawable>(Utils.screenSize.x, Utils.screenSize.y) {
                        @Override
                        public void onLoadCleared(Drawable placeholder) { }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // The overlay appears only once the blurred image is ready, and the
                            // image is set as the view's background, not its source.
                            overlay.setVisibility(VISIBLE);
                            image.setBackground(resource);
                        }
                    });
            } catch (Throwable e) {
                // On failure the view keeps its reset state: background colour and icon, with no
                // overlay.
                CrashReporter.report(e);
            }
        }
    }

    public ThumbnailView(Context context)
    {
        super(context);

        image = new ImageView(context);
        // -1 is MATCH_PARENT, so the image and the overlay each fill the frame; the icon uses
        // WRAP_CONTENT (-2) and is centred.
        addView(image, LayoutParamsFactory.createFrame(-1, -1));

        overlay = new View(context);
        addView(overlay, LayoutParamsFactory.createFrame(-1, -1));
        // A translucent dark layer that sits between the blurred image and the icon.
        overlay.setBackgroundColor(0x80000000);
        overlay.setVisibility(GONE);

        icon = new ImageView(context);
        addView(icon, LayoutParamsFactory.createFrameWithGravity(-2, -2, Gravity.CENTER));
        // -1 is opaque white as an ARGB int, and SRC_IN tints the whole icon white.
        icon.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public ImageView getImageView() { return this.image; }
}
