/*
 * Adds swipe-right-to-reply to a message list through ItemTouchHelper: a row can move only to the
 * right, only where SwipeActions.canReply allows it, and it is never dragged. getMovementFlags
 * caches the row's view and theme-tinted drawables, and onChildDraw moves the row up to about 130
 * dp and draws a reply bubble in the gap. A touch listener on the RecyclerView calls onReply when
 * the finger lifts with the row at least 100 dp out. convertToAbsoluteDirection then reports no
 * direction once, so the release never counts as a finished swipe and the row goes back. Fields
 * keep the row, its last dx, the bubble's reveal progress and the haptic state between these
 * calls.
 */
package chat;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.MessageView;

import app.util.Utils;

import com.cyvevo.ondjoss.R;

class SwipeReplyCallback extends ItemTouchHelper.Callback {

    public interface SwipeActions {
        boolean canReply(int position);
        void onReply(int position);
    }

    private final SwipeActions actions;
    private Drawable replyIcon, replyBackground;
    private RecyclerView.ViewHolder viewHolder;
    /**
     * Offset from the previous frame, used to let a leftward move through once the row passes the
     * 130 dp stop.
     */
    private float lastDx = 0;
    private long lastFrameTime;
    /**
     * Bubble reveal from 0 to 1, advanced or reduced by frame time in drawReply.
     */
    private float revealProgress = 0f;
    /**
     * Set by the touch listener on release and cleared by the next convertToAbsoluteDirection
     * call.
     */
    private boolean touchReleased = false;
    private View itemView;
    private boolean hapticFired = false;
    private boolean swiping = false;

    SwipeReplyCallback(SwipeActions actions) {
        this.actions = actions;
    }

    private boolean onTouch(RecyclerView.ViewHolder holder, View view, MotionEvent event) {
        int action = event.getAction();
        // The flag is rewritten on every event, so it stays true only after an up or a cancel.
        touchReleased = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // The reply fires here on release, not through onSwiped, using the holder captured when
        // the listener was attached.
        if (touchReleased && Math.abs(itemView.getTranslationX()) >= Utils.dpToPxRounded(100))
            actions.onReply(holder.getAdapterPosition());
        // Returning false leaves the event to the RecyclerView and ItemTouchHelper as usual.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchListener(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Set again on every swipe frame, replacing the previous listener, so it always refers to
        // the holder now being swiped.
        recyclerView.setOnTouchListener((v, event) -> onTouch(holder, v, event));
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning 0 once after release leaves ItemTouchHelper with no allowed direction, so the
        // gesture is not taken as a swipe.
        if (touchReleased) {
            touchReleased = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        itemView = holder.itemView;
        // The drawables are reloaded and tinted for the current theme each time the flags are
        // requested.
        replyIcon = androidx.core.content.ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_reply_black_24dp);
        replyBackground = androidx.core.content.ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_round_shape);
        replyBackground.setColorFilter(com.cyvevo.ondjoss.data.DataManager.getInstance().isLightThemeEnabled() ? 0xffc4c4c4 : 0xff222e35, android.graphics.PorterDuff.Mode.SRC_IN);
        replyIcon.setColorFilter(com.cyvevo.ondjoss.data.DataManager.getInstance().isLightThemeEnabled() ? 0xffffffff : 0xfffefefe, android.graphics.PorterDuff.Mode.SRC_IN);
        // Drag flags are 0. Swipe is right only, and 0 for rows that cannot be replied to.
        return ItemTouchHelper.Callback.makeMovementFlags(0, actions.canReply(holder.getAdapterPosition()) ? ItemTouchHelper.RIGHT : 0);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            attachTouchListener(recyclerView, holder);

        // The row follows the finger only while it is under 130 dp or moving back left; past that
        // its translation stays where it is.
        if (itemView.getTranslationX() < Utils.dpToPxRounded(130) || dX < lastDx) {
            super.onChildDraw(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
            lastDx = dX;
            swiping = true;
        }

        // drawReply needs a holder; the field stays null until the first frame, so nothing is
        // drawn before a swipe starts.
        viewHolder = holder;
        drawReply(canvas);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    private void drawReply(Canvas c) {
        if (viewHolder == null)
            return;

        float translationX = itemView.getTranslationX();
        long now = System.currentTimeMillis();
        // Frame time is capped at 17 ms, so a long gap, or the first frame with lastFrameTime at
        // 0, moves progress by at most 17/180, about 0.094. Opening takes at least 11 frames.
        float deltaTime = Math.min(17, now - lastFrameTime);
        lastFrameTime = now;

        // At 30 dp or more the bubble grows; below that it shrinks back.
        boolean fullyOpen = translationX >= Utils.dpToPxRounded(30);
        final float overshootPeak = 1.2f;
        final float openDurationMs = 180f;

        if (fullyOpen && revealProgress < 1.0f) {
            revealProgress += deltaTime / openDurationMs;
            if (revealProgress > 1.0f) {
                revealProgress = 1.0f;
            } else {
                // Invalidating asks for another frame until progress settles, since nothing else
                // drives this animation.
                itemView.invalidate();
            }
        } else if (!fullyOpen && translationX > 0.0f && revealProgress > 0.0f) {
            revealProgress -= deltaTime / openDurationMs;
            // Below 0.1 the closing snaps to zero instead of creeping down.
            if (revealProgress < 0.1f) {
                revealProgress = 0.0f;
            } else {
                itemView.invalidate();
            }
        } else if (!fullyOpen && translationX <= 0.0f) {
            // Back at rest, the swipe and haptic flags reset so the next swipe can vibrate again.
            revealProgress = 0.0f;
            swiping = false;
            hapticFired = false;
        }

        // scale computation, using revealProgress
        float scale;
        float alpha;
        if (fullyOpen) {
            // Overshoot: 0 -> overshootPeak -> 1 as progress goes 0->1, peak at progress=0.8
            if (revealProgress <= 0.8f) {
                // 0 ... 0.8f => 0 -> overshootPeak
                float t = revealProgress / 0.8f;
                // At progress 0.4, t is 0.5 and scale 0.6; at 0.9, t is 0.5 and scale 1.1. Alpha
                // at 0.4 is 127.
                scale = overshootPeak * t;
            } else {
                // 0.8 ... 1.0 => overshootPeak -> 1
                float t = (revealProgress - 0.8f) / 0.2f;
                scale = overshootPeak - t * 0.2f;
            }
            alpha = revealProgress / 0.8f * 255; // Fully opaque once progress reaches 0.8
        } else {
            // While closing, scale and alpha follow the progress directly
            scale = revealProgress;
            alpha = revealProgress * 255;
        }
        alpha = Math.min(255, alpha);
        replyBackground.setAlpha((int) alpha);
        replyIcon.setAlpha((int) alpha);

        // Vibrates once per swipe when the row crosses 100 dp, the same distance onTouch requires
        // for a reply.
        if (swiping && !hapticFired && translationX >= Utils.dpToPxRounded(100)) {
            itemView.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP, android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            hapticFired = true;
        }

        int maxX = Utils.dpToPxRounded(130);
        // The bubble sits halfway across the uncovered gap, and never further out than 65 dp, half
        // the 130 dp cap.
        int centerX = (int) ((translationX > maxX ? maxX : translationX) / 2);
        // A MessageView supplies its own center Y; other views use half their measured height,
        // offset by the row's top.
        float centerY = itemView.getTop() + (itemView instanceof MessageView ? ((MessageView) itemView).getFixedCenterY() : itemView.getMeasuredHeight() / 2f);

        int bgRadius = Utils.dpToPxRounded(18);
        replyBackground.setBounds((int) (centerX - bgRadius * scale), (int) (centerY - bgRadius * scale), (int) (centerX + bgRadius * scale), (int) (centerY + bgRadius * scale));
        replyBackground.draw(c);

        // Icon bounds also scale
        int iconHalf = Utils.dpToPxRounded(12);
        int iconTopBottom = Utils.dpToPxRounded(11);
        int iconBottom = Utils.dpToPxRounded(10);
        // The icon box is 24 dp wide, with 11 dp above the center and 10 dp below it, and it
        // scales together with the background.
        replyIcon.setBounds((int) (centerX - iconHalf * scale), (int) (centerY - iconTopBottom * scale), (int) (centerX + iconHalf * scale), (int) (centerY + iconBottom * scale));
        replyIcon.draw(c);

        // Restore alpha for future draws
        replyBackground.setAlpha(255);
        replyIcon.setAlpha(255);
    }
}
