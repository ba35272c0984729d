/*
 * Drawable that draws one image with per-corner rounding and loads it itself, acting as a Glide
 * Target for bitmaps and as a cache Key. setImage and setRemoteImage pick the source: a Glide
 * bitmap request, an AnimatedGifDrawable for a file, or a RawAnimation for a named raw resource,
 * releasing whatever was held before. Glide callbacks store the bitmap in a clamped shader that
 * draw paints through a rounded-corner path. The started flag, set by onAttach and cleared by
 * onDetach, decides whether changes invalidate and whether requests and animations run.
 */
package com.cyvevo.ondjoss.widget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.AnimatedGifDrawable;
import com.cyvevo.ondjoss.utils.TransformUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.request.transition.Transition;

import app.util.Utils;

import com.bumptech.glide.load.Key;

/**
 * Because it also implements Key, it can be passed to signature(), which makes its size, version
 * and flag part of the cache key of loads that use it.
 */
@SuppressLint("ViewConstructor")
public class RoundedImageDrawable extends Drawable implements com.bumptech.glide.request.target.Target<Bitmap>, Key {
    /**
     * Last bitmap delivered by Glide; while it is null, draw skips the bitmap path.
     */
    private Bitmap bitmap;
    /**
     * True between onAttach and onDetach.
     */
    private boolean started;
    /**
     * Key of the current image: the uri for setImage or the option key for setRemoteImage. It is
     * compared to skip repeated calls and reset to null by Glide's start and clear callbacks.
     */
    private String url;
    /**
     * Size reported to Glide in getSize and written into the cache key.
     */
    private int width, height;
    private long version;
    /**
     * Compared by reference, not by content, to skip repeated byte loads.
     */
    private byte[] bytes;
    private boolean useThumbnail;
    private com.bumptech.glide.request.Request request;
    private View callbackView;
    private int resourceId;

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    /**
     * CenterCrop is used for most loads; the CenterInside below is used only for GIF URLs.
     */
    private final com.bumptech.glide.load.resource.bitmap.CenterCrop requestOptions = new com.bumptech.glide.load.resource.bitmap.CenterCrop();
    private final com.bumptech.glide.load.resource.bitmap.CenterInside transitionOptions = new com.bumptech.glide.load.resource.bitmap.CenterInside();

    /**
     * Radii in pixels, in the order top-left, top-right, bottom-right, bottom-left, read on every
     * draw.
     */
    private final int[] cornerRadii = new int[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimatedGifDrawable gifDrawable;
    public RawAnimation animationDrawable;

    public final static com.bumptech.glide.load.resource.bitmap.BitmapTransformation blurTransform = new com.bumptech.glide.load.resource.bitmap.BitmapTransformation() {
        @Override
        protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int outWidth, int outHeight) {
            // Copies the input into a pooled RGB_565 bitmap of the same size, which drops alpha,
            // then blurs that copy by passing 40 to TransformUtils; the input bitmap is left
            // unchanged.
            Bitmap copied = bitmapPool.get(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(copied);
            canvas.drawBitmap(bitmap, 0, 0, null);
            TransformUtils.blurBitmap(copied, 40);
            return copied;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // A fixed string so that cached results of this transform are kept apart from
            // untransformed ones.
            messageDigest.update("custom.blur".getBytes());
        }
    };


    /**
     * Glide lifecycle callbacks are left empty; requests are begun and cleared from onAttach and
     * onDetach instead.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void removeCallback(com.bumptech.glide.request.target.SizeReadyCallback cb) { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() { }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null && gifDrawable == null && animationDrawable == null) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        if (gifDrawable != null) {
            // Saved so that the shared restore below stays balanced.
            canvas.save();
            gifDrawable.draw(canvas);
        } else if (animationDrawable != null) {
            animationDrawable.draw(canvas);
            // Returns before restore because this branch made no save.
            return;
        } else {
            canvas.save();

            // Path coordinates are relative to the bounds' top-left corner, and the shader maps
            // the bitmap's top-left there, so the bitmap is drawn at its own pixel size from that
            // corner.
            canvas.translate(getBounds().left, getBounds().top);
            int width = getBounds().width();
            int height = getBounds().height();
            clipPath.reset();
            int clip = 0;
            // The path starts at the top middle and runs clockwise, each corner a quarter arc in a
            // square twice its radius. For example, width 100 and a top-right radius of 10 give a
            // line to (90,0), then an arc in (80,0,100,20) from 270 degrees.
            clipPath.moveTo(width / 2f, clip);
            clipPath.lineTo(width - cornerRadii[1], clip);

            clipRect.set(width - cornerRadii[1] * 2, clip, width, clip + cornerRadii[1] * 2);
            clipPath.arcTo(clipRect, 270, 90);

            clipPath.lineTo(width, height - cornerRadii[2]);
            clipRect.set(width - cornerRadii[2] * 2, height - cornerRadii[2] * 2, width, height);
            clipPath.arcTo(clipRect, 0, 90);

            clipPath.lineTo(cornerRadii[3], height);
            clipRect.set(clip, height - cornerRadii[3] * 2, clip + cornerRadii[3] * 2, height);
            clipPath.arcTo(clipRect, 90, 90);

            clipPath.lineTo(clip, cornerRadii[0]);
            clipRect.set(clip, clip, cornerRadii[0] * 2, cornerRadii[0] * 2);
            clipPath.arcTo(clipRect, 180, 90);
            clipPath.close();

            canvas.drawPath(clipPath, paint);
        }
        canvas.restore();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // 4 + 4 + 8 + 4 bytes: width, height, version and the thumbnail flag fill the 20-byte
        // buffer exactly.
        messageDigest.update(ByteBuffer.allocate(20)
                .putInt(width).putInt(height).putLong(version)
                .putInt(useThumbnail ? 1 : 0).array());
    }

    public Bitmap getBitmap() {
        if (gifDrawable != null) {
            // For a GIF, the current animated frame is returned instead of the Glide bitmap.
            return gifDrawable.getAnimatedBitmap();
        }
        return bitmap;
    }


    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Clearing url and resourceId lets the next call with the same key start a fresh load
        // instead of returning early.
        setBitmap(null, started);
        url = null;
        resourceId = 0;
    }

    @Override
    public void setRequest(com.bumptech.glide.request.Request request) {
        // Glide stores the request here and reads it back through getRequest to find and clear an
        // earlier request when into() targets this drawable again.
        this.request = request;
    }

    public int[] getCornerRadii() {
        return cornerRadii;
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        setBitmap(null, started);
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        // Answers at once with the stored size, so Glide decodes at the size passed to the
        // setters, not at the drawable's bounds.
        cb.onSizeReady(width, height);
    }

    @Override
    public com.bumptech.glide.request.Request getRequest() {
        return request;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // Drops the previous image as soon as a new load starts.
        setBitmap(null, started);
        url = null;
        resourceId = 0;
    }

    private void releaseGif() {
        if (gifDrawable != null) {
            gifDrawable.setReleased(true);
            gifDrawable.recycle();
            gifDrawable = null;
        }
    }

    private void releaseAll() {
        releaseGif();
        releaseAnimation();
    }

    private void releaseAnimation() {
        if (animationDrawable != null) {
            animationDrawable.recycle();
            animationDrawable = null;
        }
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The GIF and the raw animation draw from their own bounds, so every bounds change is
        // copied to them; the GIF also gets a rect given as origin and size.
        super.setBounds(left, top, right, bottom);
        if (gifDrawable != null) {
            gifDrawable.setBounds(left, top, right, bottom);
            gifDrawable.setDrawRect(left, top, right - left, bottom - top);
        }
        if (animationDrawable != null) {
            animationDrawable.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }



    private void setBitmap(Bitmap src, boolean animate) {
        // Same bitmap, or both null: the existing shader is kept.
        if (Utils.equalsNullSafe(src, bitmap)) return;

        bitmap = src;
        // A null bitmap leaves the old shader on the paint, but draw returns early in that case.
        if (bitmap != null) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(bitmapShader);
        }
        // Callers pass started, so nothing is invalidated while detached; onAttach invalidates
        // instead.
        if (animate) {
            invalidateSelf();
        }
    }

    public void onAttach() {
        invalidateSelf();
        started = true;
        // Restarts a request that onDetach cleared.
        if (request != null && !request.isRunning()) {
            request.begin();
        }
        if (gifDrawable != null) {
            gifDrawable.start();
        }
        if (animationDrawable != null) {
            // Uses the view stored by the most recent setImage call.
            animationDrawable.setCallback(callbackView);
            animationDrawable.start();
        }
    }

    public void onDetach() {
        started = false;
        if (request != null) {
            // Clearing stops the load while detached; onAttach begins it again.
            request.clear();
        }
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        setBitmap(bitmap, started);
    }

    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topRight;
        cornerRadii[2] = bottomRight;
        cornerRadii[3] = bottomLeft;
        // Only the GIF gets the array; the bitmap path reads it on its next draw, and no redraw is
        // requested here.
        if (gifDrawable != null) {
            gifDrawable.setCornerRadii(cornerRadii);
        }
    }

    public void setRemoteImage(Context context, int resId, int w, int h, String optionKey) {
        // The size is stored before the early return, so a skipped call still updates what getSize
        // reports.
        width = w;
        height = h;

        // Skips only when the same non-zero resource and the same option key are already set.
        if (resourceId != 0 && resourceId == resId && Utils.equalsNullSafe(url, optionKey)) return;
        url = optionKey;
        resourceId = resId;

        // With neither source, the bitmap is cleared and nothing is loaded.
        if (resId == 0 && Utils.isBlank(optionKey)) {
            setBitmap(null, started);
            return;
        }

        RequestBuilder<Bitmap> request;
        if (!Utils.isBlank(optionKey)) {
            // Loads the URL centre-cropped, with the resource loaded as its thumbnail.
            request = Glide.with(context).asBitmap().load(optionKey).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .transform(requestOptions)
                    .thumbnail(Glide.with(context).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).transform(requestOptions).load(resId));
        } else {
            request = Glide.with(context)
                    .asBitmap().load(resId).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop();
        }
        // Results come back into this target through onLoadStarted, then onResourceReady or
        // onLoadFailed.
        request.into(this);
    }

    public void setImage(View view, String uri, int imageWidth, int imageHeight, byte[] bitmapData, long v, boolean isFile, boolean isRaw, boolean isGif) {
        callbackView = view;
        // Version, size and flag are stored before the early returns, so the cache key and getSize
        // reflect the latest call.
        version = v;
        width = imageWidth;
        height = imageHeight;
        useThumbnail = isGif;
        // Same uri as the current image: nothing to reload.
        if (url != null && url.equals(uri)) {
            return;
        }
        // No uri and the same byte array object as before: nothing to reload.
        if (Utils.isBlank(uri) && bytes == bitmapData) return;

        url = uri;
        bytes = bitmapData;
        // Reset so that a later setRemoteImage with a resource is not skipped.
        resourceId = 0;
        // With neither a uri nor bytes, every image source is dropped.
        if (Utils.isBlank(uri) && bitmapData == null) {
            setBitmap(null, started);
            releaseAll();
            return;
        }
        RequestBuilder<Bitmap> loader;
        if (Utils.isBlank(uri)) {
            releaseAll();
            // With only bytes, they are decoded centre-cropped and blurred, keyed by this drawable
            // so that size, version and flag give separate cache entries.
            loader = Glide.with(view).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false)
                    .transform(requestOptions, blurTransform)
                    .load(bitmapData).signature(this);
        } else {
            if (isFile) {
                // A file uri is drawn as an AnimatedGifDrawable at the current bounds and corner
                // radii, with no Glide request.
                setBitmap(null, started);
                releaseAll();
                gifDrawable = new AnimatedGifDrawable(new File(uri), true, 0L, false, width, height);
                gifDrawable.setCornerRadii(cornerRadii);
                gifDrawable.setBounds(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                gifDrawable.setDrawRect(getBounds().left, getBounds().top, getBounds().width(), getBounds().height());
                gifDrawable.setParentView(view);
                if (started) {
                    gifDrawable.start();
                }
                return;
            } else if (isRaw) {
                setBitmap(null, started);
                releaseAll();
                int resid;
                // Maps a fixed set of names to raw resources; any other name throws, with the uri
                // in the message.
                switch (uri) {
                    case "sav_food": resid = R.raw.savoring_food; break;
                    case "umb_rain": resid = R.raw.joypixels_umbrella_with_raindrops_animated_emoji; break;
                    case "zipper_mouth": resid = R.raw.zipper_mouth; break;
                    case "coffee": resid = R.raw.coffee; break;
                    case "crying": resid = R.raw.crying; break;
                    case "kissing": resid = R.raw.kissing_emoji; break;
                    case "drol_face": resid = R.raw.drooling_face; break;
                    case "fear_face": resid = R.raw.fear_face; break;
                    case "angry_big": resid = R.raw.angry_emoji; break;
                    case "blushing": resid = R.raw.blushing_emoji; break;
                    case "beer": resid = R.raw.beer; break;
                    case "eyes": resid = R.raw.eyes; break;
                    case "covid": resid = R.raw.covid19; break;
                    case "heart": resid = R.raw.heart_beating; break;
                    case "raised_eye": resid = R.raw.raised_eyebrow_emoji; break;
                    case "hour_glass": resid = R.raw.hourglass; break;
                    case "anxious_face": resid = R.raw.anxious_face_with_sweat; break;
                    case "cold_face": resid = R.raw.cold_face; break;
                    case "diamond": resid = R.raw.diamond; break;
                    case "sad_tear": resid = R.raw.sad_tear; break;
                    case "break_heart": resid = R.raw.crying_heart; break;
                    case "sun_glass": resid = R.raw.sungrass_emoji; break;
                    default:
                        throw new RuntimeException("Bad url " + uri);
                }
                animationDrawable = new RawAnimation(resid, resid + "", width, height, AppShell.getMode() == 2, null);
                animationDrawable.setAutoRepeat(1);
                // The callback is set only when started; otherwise onAttach() sets it later.
                if (started) {
                    animationDrawable.setCallback(view);
                    animationDrawable.start();
                }
                return;
            }
            // Any GIF or raw animation is released before a plain URL load.
            releaseAll();
            if (isGif) {
                // For GIF URLs the bitmap is cleared at once.
                setBitmap(null, started);
            }
            // GIF URLs skip the disk cache and use CenterInside; other URLs are cached and
            // centre-cropped. In both cases the blurred bytes serve as the thumbnail.
            loader = Glide.with(view).asBitmap().load(uri).dontAnimate().diskCacheStrategy(isGif ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .transform(isGif ? transitionOptions : requestOptions)
                    .thumbnail(Glide.with(view).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).transform(requestOptions, blurTransform).load(bitmapData).signature(this));
        }
        loader.into(this);
    }
}
