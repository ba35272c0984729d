package app.chat.detail;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Placeholder frame for content still loading: a band of light sweeps across the children while
 * the shimmer runs. Subclasses that lay out their children themselves give the band its bounds.
 */
class ShimmerLayout extends FrameLayout {

    protected final Drawable shimmer = new Drawable() {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private Shader shader;

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width();
            if (width == 0 || animator == null) {
                return;
            }
            if (shader == null) {
                shader = new LinearGradient(0, 0, width / 2F, 0,
                        new int[]{0x00ffffff, 0x55ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP);
                paint.setShader(shader);
            }
            float offset = (Float) animator.getAnimatedValue();
            matrix.setTranslate(-width / 2F + offset * width * 1.5F, 0);
            shader.setLocalMatrix(matrix);
            canvas.drawRect(getBounds(), paint);
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            shader = null;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    private ValueAnimator animator;

    ShimmerLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    void startShimmer() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    void stopShimmer() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        shimmer.draw(canvas);
    }
}
