/*
 * Full-screen call backdrop: a blurred copy of the caller's picture under a dimming overlay, and a
 * round avatar with a circle behind it that grows with microphone level. loadAvatar has Glide load
 * the picture into the avatar while its listener blurs the same image into the background and then
 * reveals the overlay. updateAmplitude passes each level to RecordCircle, which sets a target
 * radius that onDraw approaches over about 150ms, invalidating every frame until the target is
 * reached.
 */
package com.cyvevo.ondjoss.ui.voip;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.widget.CircleImageView;

import app.chat.message.User;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.util.AvatarUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.bumptech.glide.load.DataSource;

public class VoIPBackground extends FrameLayout {
    private final CircleImageView avatar;
    private final ImageView backgroundImage;
    private final View dimOverlay;
    private final RecordCircle recordCircle;

    /**
     * Circle whose radius eases toward the latest amplitude: setAmplitude sets a target and a
     * per-millisecond speed, and each onDraw steps by the elapsed time.
     */
    public static class RecordCircle extends View {
        /**
         * Change in amplitude per millisecond, sized so each move takes about 150ms.
         */
        private float amplitudeSpeed;
        private float currentAmplitude;
        private int dynamicEdgeSize;
        /**
         * Time of the last draw or amplitude change; onDraw measures its step from it.
         */
        private long lastUpdateTime;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float scale = 1.0f;
        private int staticEdgeRadius;
        private float targetAmplitude;

        public RecordCircle(Context context) {
            super(context);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(ThemeColors.ACCENT_COLOR);
            this.paint.setAlpha(180);
        }

        public float getScale() {
            return this.scale;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int measuredWidth = getMeasuredWidth() / 2;
            int measuredHeight = getMeasuredHeight() / 2;
            long currentTimeMillis = System.currentTimeMillis() - this.lastUpdateTime;
            boolean reachedTarget = true;
            // Move the current amplitude toward the target without overshooting it.
            if (this.targetAmplitude != this.currentAmplitude) {
                float speed = this.amplitudeSpeed;
                // Example: moving from 0 toward 0.5 gives a speed of 0.5/150 ≈ 0.0033 per ms, so a
                // 16ms frame reaches about 0.053.
                float amplitude = this.currentAmplitude + (((float) currentTimeMillis) * speed);
                this.currentAmplitude = amplitude;
                if (speed > 0.0f) {
                    if (amplitude <= this.targetAmplitude) {
                        reachedTarget = false;
                    }
                } else if (amplitude >= this.targetAmplitude) {
                    reachedTarget = false;
                }
                // Once a step passes the target in the direction of travel, the amplitude snaps to
                // the target so it never overshoots.
                if (reachedTarget) {
                    this.currentAmplitude = this.targetAmplitude;
                }
                // Keeps frames coming while the amplitude moves; once it equals the target,
                // drawing stops invalidating.
                invalidate();
            }
            this.lastUpdateTime = System.currentTimeMillis();
            // At amplitude 0 nothing is drawn, so silence hides the circle.
            if (this.currentAmplitude != 0.0f) {
                // Radius = (static radius + dynamic size × amplitude) × scale; with the 60dp and
                // 20dp set below it spans 60dp to 80dp at scale 1.
                canvas.drawCircle((float) measuredWidth, (float) measuredHeight, ((float) this.staticEdgeRadius + (((float) this.dynamicEdgeSize) * this.currentAmplitude)) * this.scale, this.paint);
            }
        }

        public void setAmplitude(double percent) {
            // Values above 100 are capped, so 45 gives a target of 0.45 and 250 gives 1.
            this.targetAmplitude = ((float) Math.min(100.0d, percent)) / 100.0f;
            // Speed is taken from the current amplitude, not the old target, so a new value
            // retargets smoothly from wherever the circle is.
            this.amplitudeSpeed = (this.targetAmplitude - this.currentAmplitude) / 150.0f;
            this.lastUpdateTime = System.currentTimeMillis();
            invalidate();
        }

        public void setDynamicEdgeSize(int size) {
            this.dynamicEdgeSize = size;
        }

        @Keep
        public void setScale(float scale) {
            this.scale = scale;
            invalidate();
        }

        public void setStaticEdgeRadius(int radius) {
            this.staticEdgeRadius = radius;
        }
    }

    public VoIPBackground(Context context) {
        super(context);
        this.backgroundImage = new ImageView(context);
        addView(this.backgroundImage, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The picture and overlay stay hidden until a blurred picture is ready.
        this.backgroundImage.setVisibility(View.GONE);
        this.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.dimOverlay = new View(context);
        addView(this.dimOverlay, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.dimOverlay.setBackgroundColor(-2146427612);
        this.dimOverlay.setVisibility(View.GONE);
        this.recordCircle = new RecordCircle(context);
        // 160dp fits the largest 80dp radius.
        addView(this.recordCircle, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(160), Utils.dpToPxRounded(160), Gravity.CENTER));
        // At this static 60dp radius the circle is exactly covered by the 120dp avatar, so only
        // the part added by amplitude shows around it.
        this.recordCircle.setStaticEdgeRadius(Utils.dpToPxRounded(60));
        this.recordCircle.setDynamicEdgeSize(Utils.dpToPxRounded(20));
        this.avatar = new CircleImageView(context);
        addView(this.avatar, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(120), Utils.dpToPxRounded(120), Gravity.CENTER));
        this.avatar.setBorderWidth(Utils.dpToPxRounded(2));
        this.avatar.setBorderColor(Color.WHITE);
    }

    public void loadAvatar(User user) {
        // With no picture URL the default avatar is shown and any earlier blurred background is
        // hidden again.
        if (Utils.isBlank(user.getPictureUrl())) {
            this.avatar.setImageResource(R.drawable.avatar);
            this.backgroundImage.setVisibility(View.GONE);
            this.dimOverlay.setVisibility(View.GONE);
        } else {
            // Glide loads the picture into the avatar; the listener builds the background from the
            // same drawable.
            Glide.with(this).load(user.getPictureUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource source, boolean isFirstResource) {
                    Bitmap bitmap = AvatarUtils.drawableToBitmap(drawable);
                    if (bitmap != null) {
                        try {
                            // Blurs a copy at radius 25, leaving the bitmap taken from the
                            // drawable unchanged.
                            bitmap = TransformUtils.blur(bitmap.copy(bitmap.getConfig(), bitmap.isMutable()), 25);
                            VoIPBackground.this.backgroundImage.setImageBitmap(bitmap);
                            VoIPBackground.this.backgroundImage.setVisibility(View.VISIBLE);
                            VoIPBackground.this.dimOverlay.setVisibility(View.VISIBLE);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    // Returning false lets Glide go on to set the drawable into the avatar.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException loadError, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false leaves the failure to Glide's default handling for the
                    // target.
                    return false;
                }
            }).into(this.avatar);
        }
    }

    public void updateAmplitude(float amplitude) {
        // With no running service or a muted mic, the circle is driven to 0 and so stops being
        // drawn.
        if (VoIPService.getSharedInstance() == null || VoIPService.getSharedInstance().isMicMuted()) {
            amplitude = 0.0f;
        }
        // Expects amplitude in 0..1; setAmplitude takes a percentage.
        this.recordCircle.setAmplitude(amplitude * 100.0f);
    }
}
