package app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import app.util.Utils;

/**
 * One page of the media viewer: holds the page content and lets the user pinch or double-tap to
 * zoom, pan the zoomed content, and drag the page up or down to close the viewer. It also runs
 * the opening and closing flights between the page and the picture it came from.
 */
public class ZoomableImageView extends FrameLayout {

    public interface Delegate {
        void onTap();

        void onDragStart();

        void onDragCancel();

        /** The page was let go far or fast enough: the viewer should close. */
        void onDismiss(float velocity);

        /** The closing flight ended. */
        void onDismissed();

        /** The opening flight ended. */
        void onShown();

        /** 1 is fully opaque, 0 fully see-through. */
        void setBackgroundAlpha(float alpha);
    }

    private static final float MAX_SCALE = 4.0F;
    private static final float DOUBLE_TAP_SCALE = 2.5F;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private Delegate delegate;
    private boolean canDragToDismiss = true;
    private boolean zoomLocked;
    private boolean hasPrevious, hasNext;
    private float scale = 1.0F;
    private boolean dragging;
    private float downX, downY;
    private VelocityTracker velocityTracker;

    public ZoomableImageView(Context context) {
        super(context);
        touchSlop = Utils.dpToPxRounded(8);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoomLocked) {
                    return false;
                }
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (delegate != null) {
                    delegate.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoomLocked) {
                    return false;
                }
                View child = content();
                if (child != null) {
                    float target = isZoomed() ? 1.0F : DOUBLE_TAP_SCALE;
                    child.animate().scaleX(target).scaleY(target).translationX(0).translationY(0).setDuration(200).start();
                    scale = target;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                View child = content();
                if (!isZoomed() || child == null) {
                    return false;
                }
                float maxX = (child.getWidth() * scale - getWidth()) / 2;
                float maxY = (child.getHeight() * scale - getHeight()) / 2;
                child.setTranslationX(clamp(child.getTranslationX() - distanceX, Math.max(0, maxX)));
                child.setTranslationY(clamp(child.getTranslationY() - distanceY, Math.max(0, maxY)));
                return true;
            }
        });
    }

    private static float clamp(float value, float max) {
        return Math.max(-max, Math.min(max, value));
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void setScale(float value) {
        scale = Math.max(1.0F, Math.min(MAX_SCALE, value));
        View child = content();
        if (child != null) {
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (scale == 1.0F) {
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setCanDragToDismiss(boolean canDragToDismiss) {
        this.canDragToDismiss = canDragToDismiss;
    }

    public void setZoomLocked(boolean zoomLocked) {
        this.zoomLocked = zoomLocked;
        if (zoomLocked) {
            setScale(1.0F);
        }
    }

    /** Whether pages lie before and after this one; a zoomed page pans instead of paging. */
    public void setNeighbours(boolean hasPrevious, boolean hasNext) {
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
    }

    public boolean isZoomed() {
        return scale > 1.01F;
    }

    /** Zooms back out, then runs onDone. */
    public void resetZoom(Runnable onDone) {
        View child = content();
        scale = 1.0F;
        if (child == null) {
            if (onDone != null) onDone.run();
            return;
        }
        child.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(200)
                .withEndAction(onDone).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        }
        if (isZoomed() || ev.getPointerCount() > 1) {
            // Panning or pinching: the pager must not take the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canDragToDismiss) {
            float dy = Math.abs(ev.getY() - downY);
            float dx = Math.abs(ev.getX() - downX);
            if (dy > touchSlop && dy > dx * 2) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        View child = content();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() || event.getPointerCount() > 1 || !canDragToDismiss || child == null) {
                    return true;
                }
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (delegate != null) delegate.onDragStart();
                }
                if (dragging) {
                    child.setTranslationY(dy);
                    if (delegate != null) {
                        delegate.setBackgroundAlpha(1.0F - Math.min(1.0F, Math.abs(dy) / (getHeight() / 2.0F)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging && child != null) {
                    dragging = false;
                    float moved = child.getTranslationY();
                    if (Math.abs(moved) > getHeight() / 4.0F || Math.abs(velocity) > Utils.dpToPxRounded(1000)) {
                        if (delegate != null) delegate.onDismiss(velocity);
                    } else {
                        child.animate().translationY(0).setDuration(150).start();
                        if (delegate != null) {
                            delegate.setBackgroundAlpha(1.0F);
                            delegate.onDragCancel();
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Flies the page from fromRect (screen coordinates of the picture it came from) to its place.
     * radii and scaleRect are the source's corner radii and clip; the flight uses the rect only.
     */
    public void animateOpen(Rect fromRect, int[] radii, Rect scaleRect) {
        View child = content();
        if (child == null || fromRect == null || fromRect.isEmpty() || getWidth() == 0) {
            if (delegate != null) {
                delegate.setBackgroundAlpha(1.0F);
                delegate.onShown();
            }
            return;
        }
        placeOver(child, fromRect);
        if (delegate != null) delegate.setBackgroundAlpha(0.0F);
        child.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(250)
                .setUpdateListener(animation -> {
                    if (delegate != null) delegate.setBackgroundAlpha(animation.getAnimatedFraction());
                })
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        child.animate().setListener(null).setUpdateListener(null);
                        if (delegate != null) delegate.onShown();
                    }
                }).start();
    }

    /** Flies the page back into toRect, then reports onDismissed. */
    public void animateClose(Rect toRect, int[] radii, float velocity, Rect scaleRect) {
        View child = content();
        if (child == null || toRect == null || toRect.isEmpty()) {
            if (delegate != null) delegate.onDismissed();
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float targetScale = (float) toRect.width() / getWidth();
        float startAlpha = 1.0F - Math.min(1.0F, Math.abs(child.getTranslationY()) / (getHeight() / 2.0F));
        scale = 1.0F;
        child.animate().scaleX(targetScale).scaleY(targetScale)
                .translationX(toRect.centerX() - location[0] - getWidth() / 2.0F)
                .translationY(toRect.centerY() - location[1] - getHeight() / 2.0F)
                .setDuration(250)
                .setUpdateListener(animation -> {
                    if (delegate != null) delegate.setBackgroundAlpha(startAlpha * (1 - animation.getAnimatedFraction()));
                })
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        child.animate().setListener(null).setUpdateListener(null);
                        if (delegate != null) delegate.onDismissed();
                    }
                }).start();
    }

    private void placeOver(View child, Rect rect) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float s = (float) rect.width() / getWidth();
        child.setScaleX(s);
        child.setScaleY(s);
        child.setTranslationX(rect.centerX() - location[0] - getWidth() / 2.0F);
        child.setTranslationY(rect.centerY() - location[1] - getHeight() / 2.0F);
    }
}
