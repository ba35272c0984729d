/*
 * Lets the user drag a view vertically to dismiss it: onTouch moves the view with the finger and
 * reports each position, and on release onRelease picks a target of off-screen above, off-screen
 * below or back at rest, which springTo animates. The callback receives every position from both
 * the finger and the spring, can veto a dismissal through canDismiss, and gets onDismiss when a
 * spring to an off-screen target ends.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

public class StoryDragListener implements View.OnTouchListener {
    private final DragCallback callback;
    private final Rect hitRect = new Rect();
    private final int dismissThreshold;
    private final View view;
    private final PointF dragPoint = new PointF();

    private float startY;
    private VelocityTracker velocityTracker;
    private boolean dragging;

    public StoryDragListener(View view, DragCallback callback) {
        this.view = view;
        this.callback = callback;
        // Read once here as a quarter of the view's height, so 400 px for a 1600 px view, or 0 if
        // the view has not been laid out yet.
        dismissThreshold = view.getHeight() / 4;
        dragging = false;
        startY = 0.0F;
    }

    /**
     * A damping ratio of 1 settles without overshoot; each frame goes to dispatchDrag and the end
     * of the animation to onSpringEnd.
     */
    private void springTo(float endPos, float startVelocity) {
        SpringAnimation springAnimator = new SpringAnimation(view, DynamicAnimation.TRANSLATION_Y, endPos);
        springAnimator.setStartValue(view.getTranslationY());
        springAnimator.getSpring().setDampingRatio(1.0F);
        springAnimator.getSpring().setStiffness(1500.0F);
        springAnimator.setStartVelocity(startVelocity);
        springAnimator.addUpdateListener((prop, val, vel) -> dispatchDrag(prop, val, vel));
        springAnimator.addEndListener((animation, canceled, endVal, endVel) -> {
            onSpringEnd(endPos, animation, canceled, endVal, endVel);
        });
        springAnimator.start();
    }

    /**
     * Reports spring frames in the same form as finger moves: x carries the threshold and y the
     * current translation.
     */
    private void dispatchDrag(DynamicAnimation animation, float value, float velocity) {
        dragPoint.x = dismissThreshold;
        dragPoint.y = value;
        callback.onDrag(dragPoint);
    }

    private void onSpringEnd(float endPos, DynamicAnimation animation, boolean canceled, float endValue, float endVelocity) {
        if (endPos != 0.0F) {
            callback.onDismiss();
        }
    }

    /**
     * The upward checks come first. With a threshold of 400 and height 1600, translation -450 ends
     * at -1600, translation 100 with velocity 4000 px/s ends at 1600, and translation 100 at 1000
     * px/s springs back to 0. A vetoed dismissal springs home while keeping the release velocity.
     */
    private void onRelease(int height, float velocity) {
        float endPos;

        if (view.getTranslationY() < -dismissThreshold || velocity < -3500.0F) {
            endPos = -height;
        } else if (view.getTranslationY() > dismissThreshold || velocity > 3500.0F) {
            endPos = height;
        } else {
            endPos = 0.0F;
        }

        if (endPos != 0.0F && !callback.canDismiss()) {
            springTo(0.0F, velocity);
        } else {
            springTo(endPos, velocity);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The view's hit rect is in its parent's coordinates and is compared to the touch
                // position; a touch outside it is still consumed but starts no drag.
                this.view.getHitRect(hitRect);

                if (hitRect.contains((int) event.getX(), (int) event.getY())) {
                    dragging = true;
                }

                // Down is always consumed so the later move and up events reach this listener; the
                // tracker is reused across gestures.
                startY = event.getY();
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }

                velocityTracker.addMovement(event);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    velocityTracker.addMovement(event);
                    // Translation is relative to the down position, so the view follows the finger
                    // from where it was grabbed.
                    float translation = event.getY() - startY;
                    this.view.setTranslationY(translation);
                    dragPoint.x = dismissThreshold;
                    dragPoint.y = translation;
                    callback.onDrag(dragPoint);
                }

                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    // Units of 1000 give pixels per second, the scale of the 3500 fling limits in
                    // onRelease. The height passed is that of the touched view.
                    velocityTracker.computeCurrentVelocity(1000);
                    onRelease(view.getHeight(), velocityTracker.getYVelocity());
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                return true;
            }

            // Other actions, including secondary-pointer ones, are not consumed.
            default: {
                return false;
            }
        }

    }

    public interface DragCallback {
        void onDrag(PointF point);

        boolean canDismiss();

        void onDismiss();
    }
}
