package com.cyvevo.ondjoss.ui.voip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.util.Utils;

/**
 * A video preview that fills the screen or floats as a small card in a corner. The card can be
 * dragged; it settles in the nearest corner. Tapping the card calls the tap listener.
 */
public class VoIPFloatingLayout extends FrameLayout {

    public interface Delegate {
        void onProgressChanged(float scale, boolean animated);
    }

    public boolean floating;
    public boolean alwaysFloating;
    /** Corner of the floating card: -1 left/top, 1 right/bottom (0..1 as given to setFloatingPosition). */
    public float relativePositionX = 1f;
    public float relativePositionY = 1f;

    private Delegate delegate;
    private View.OnClickListener tapListener;
    private int topInset;
    private int bottomInset;
    private int bottomOffset;
    private boolean uiVisible = true;
    private boolean muted;
    private boolean active = true;
    private float savedX;
    private float savedY;
    private float downX;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public VoIPFloatingLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setOnTapListener(View.OnClickListener listener) {
        tapListener = listener;
    }

    public void setInsets(WindowInsets insets) {
        topInset = insets.getSystemWindowInsetTop();
        bottomInset = insets.getSystemWindowInsetBottom();
        refreshLayout();
    }

    public void setFloatingPosition(float x, float y) {
        relativePositionX = x < 0.5f ? -1f : 1f;
        relativePositionY = y < 0.5f ? -1f : 1f;
        refreshLayout();
    }

    /** Puts this card in the given one's corner, as the two swap between floating and full screen. */
    public void setRelativePosition(VoIPFloatingLayout other) {
        relativePositionX = other.relativePositionX;
        relativePositionY = other.relativePositionY;
        refreshLayout();
    }

    public void setFloatingMode(boolean floating, boolean animated) {
        if (alwaysFloating) {
            floating = true;
        }
        this.floating = floating;
        setLayoutParams(floating ? floatingParams() : new FrameLayout.LayoutParams(-1, -1));
        GradientDrawable bg = null;
        if (floating) {
            bg = new GradientDrawable();
            bg.setCornerRadius(Utils.dpToPx(4));
            bg.setColor(0xff000000);
        }
        setBackground(bg);
        refreshLayout();
        if (delegate != null) {
            delegate.onProgressChanged(floating ? 1f : 0f, animated);
        }
    }

    private ViewGroup.LayoutParams floatingParams() {
        return new FrameLayout.LayoutParams(Utils.dpToPxRounded(117), Utils.dpToPxRounded(208));
    }

    public void setBottomOffset(int offset, boolean animated) {
        bottomOffset = offset;
        refreshLayout();
    }

    public void setUiVisible(boolean visible) {
        uiVisible = visible;
        refreshLayout();
    }

    public void setMuted(boolean muted, boolean animated) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setIsActive(boolean active) {
        this.active = active;
        setAlpha(active ? 1f : 0.5f);
    }

    public void saveState() {
        savedX = getTranslationX();
        savedY = getTranslationY();
    }

    /**
     * Places the floating card in its corner, above the notices and the controls while they show.
     */
    public void refreshLayout() {
        if (!floating || getParent() == null) {
            setTranslationX(0);
            setTranslationY(0);
            return;
        }
        View parent = (View) getParent();
        int margin = Utils.dpToPxRounded(16);
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        float x = relativePositionX < 0 ? margin : parent.getWidth() - width - margin;
        int bottom = bottomInset + (uiVisible ? bottomOffset + Utils.dpToPxRounded(100) : 0);
        float y = relativePositionY < 0 ? topInset + margin : parent.getHeight() - height - margin - bottom;
        setTranslationX(Math.max(0, x));
        setTranslationY(Math.max(0, y));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            refreshLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!floating) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                saveState();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    setTranslationX(savedX + dx);
                    setTranslationY(savedY + dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && getParent() != null) {
                    View parent = (View) getParent();
                    relativePositionX = getTranslationX() + getWidth() / 2f < parent.getWidth() / 2f ? -1f : 1f;
                    relativePositionY = getTranslationY() + getHeight() / 2f < parent.getHeight() / 2f ? -1f : 1f;
                    refreshLayout();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && tapListener != null) {
                    tapListener.onClick(this);
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
