/*
 * Runs a two-stage long-press timer for custom-drawn views. startLongPressTimer sets the pending
 * flag and posts LongPressCheck after the tap timeout. That check posts LongPressAction for the
 * rest of the long-press timeout, and the action fires onLongPress with haptic feedback, then
 * feeds a synthetic ACTION_CANCEL through onTouchEvent. cancelPendingLongPress clears the flag and
 * removes both runnables, so a gesture that ends early never reaches the action.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.util.AppLog;

public class LongPressView extends View
{
    /**
     * Set only by startLongPressTimer and cleared by the action or cancelPendingLongPress; the
     * action re-checks it, so a cancel that races the posted runnable still wins.
     */
    private boolean longPressPending = false;

    private LongPressAction longPressAction = null;
    private LongPressCheck longPressCheck = null;

    class LongPressAction implements Runnable
    {
        public void run()
        {
            // Bails out if the press was cancelled meanwhile or the view no longer has a parent.
            if (!longPressPending || getParent() == null)
                return;

            setLongPressPending(false);
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            onLongPress();

            // Cancela la acción enviando un ACTION_CANCEL a onTouchEvent
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    private final class LongPressCheck implements Runnable
    {
        /**
         * With a 500 ms long-press timeout and a 100 ms tap timeout, the action runs 400 ms after
         * this, 500 ms after startLongPressTimer.
         */
        public void run()
        {
            // Created once and reused, so removeCallbacks in cancelPendingLongPress finds the same
            // instance that was posted.
            if (getLongPressAction() == null)
                setLongPressAction(new LongPressAction());

            // The tap timeout has already passed; wait for the rest of the long-press timeout
            postDelayed(getLongPressAction(), (ViewConfiguration.getLongPressTimeout() - ViewConfiguration.getTapTimeout()));
        }
    }

    public LongPressView(Context context)
    {
        super(context);
        // Views skip onDraw by default; subclasses paint themselves on the canvas, so drawing must
        // be enabled.
        setWillNotDraw(false);
    }

    protected final void setDrawablePosition(Drawable drawable, int x, int y)
    {
        // Example: x=10, y=20 with a 24x24 intrinsic size gives bounds (10, 20, 34, 44).
        setDrawableBounds(drawable, x, y, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    protected final void setDrawableBounds(Drawable drawable, int x, int y, int w, int h)
    {
        drawable.setBounds(x, y, x + w, y + h);
    }


    private boolean isLongPressPending()
    {
        return longPressPending;
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    private LongPressAction getLongPressAction()
    {
        return longPressAction;
    }

    protected void cancelPendingLongPress()
    {
        AppLog.logMessage("CANCEL CHECKING LONG PRESS");

        longPressPending = false;

        if (longPressAction != null)
            removeCallbacks(longPressAction);
        if (longPressCheck != null)
            removeCallbacks(longPressCheck);
    }

    private void setLongPressPending(boolean pending)
    {
        this.longPressPending = pending;
    }

    private void setLongPressAction(LongPressAction action)
    {
        this.longPressAction = action;
    }


    protected void onLongPress()
    {

    }

    protected void startLongPressTimer()
    {
        // Returns while a check is pending, so repeated calls never post duplicate checks; only
        // cancelPendingLongPress or the action clears the flag.
        if (isLongPressPending())
            return;

        setLongPressPending(true);

        AppLog.logMessage("CHECKING LONG PRESS");

        if (longPressCheck == null)
            longPressCheck = new LongPressCheck();

        postDelayed(longPressCheck, ViewConfiguration.getTapTimeout());
    }

}
