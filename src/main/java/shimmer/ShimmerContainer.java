package shimmer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A frame that draws a light band sweeping left to right over its children while loading
 * placeholders show. The band runs between startShimmer and stopShimmer.
 */
public class ShimmerContainer extends FrameLayout {

    protected final ShimmerDrawable shimmerDrawable = new ShimmerDrawable();
    private boolean resumeOnAttach;

    public ShimmerContainer(Context context) {
        super(context);
        setWillNotDraw(false);
        shimmerDrawable.setCallback(this);
    }

    public void startShimmer() {
        shimmerDrawable.start();
    }

    public void stopShimmer() {
        resumeOnAttach = false;
        shimmerDrawable.stop();
    }

    public boolean isShimmerRunning() {
        return shimmerDrawable.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            shimmerDrawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        resumeOnAttach = resumeOnAttach || shimmerDrawable.isRunning();
        shimmerDrawable.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        shimmerDrawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        shimmerDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == shimmerDrawable;
    }

    /** The sweeping band: a translucent white gradient moved across the bounds. */
    public static class ShimmerDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final Matrix matrix = new Matrix();
        private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        ShimmerDrawable() {
            animator.setDuration(1200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> invalidateSelf());
        }

        void start() {
            if (!animator.isStarted() && getCallback() != null) {
                animator.start();
            }
        }

        void stop() {
            animator.cancel();
            invalidateSelf();
        }

        boolean isRunning() {
            return animator.isRunning();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            int w = Math.max(1, bounds.width());
            paint.setShader(new LinearGradient(0, 0, w / 2f, 0,
                    new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas canvas) {
            if (!animator.isRunning() || paint.getShader() == null) {
                return;
            }
            Rect b = getBounds();
            float dx = -b.width() / 2f + (float) animator.getAnimatedValue() * b.width() * 1.5f;
            matrix.setTranslate(dx, 0);
            paint.getShader().setLocalMatrix(matrix);
            canvas.drawRect(b, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
