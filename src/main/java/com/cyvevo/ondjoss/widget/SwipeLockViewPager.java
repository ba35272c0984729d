/*
 * Extends ViewPager with a switch that stops the user paging by touch. It also reports the pager
 * width minus its page margin when the size changes.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeLockViewPager extends ViewPager {
    /**
     * When this is false, both touch methods return false without calling ViewPager, so drags are
     * neither intercepted nor used to move pages.
     */
    private boolean canSwipe = true;

    public SwipeLockViewPager(Context context) {
        this(context, null);
    }

    public SwipeLockViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets alpha changes draw without an offscreen layer.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return this.canSwipe && super.onInterceptTouchEvent(motionEvent);
    }

    // Pages are sized without the page margin
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int pageMargin = getPageMargin();
        // Both the new and old widths are reduced. With width 1080 and margin 40, ViewPager sees
        // 1040.
        super.onSizeChanged(w - pageMargin, h, oldw - pageMargin, oldh);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return this.canSwipe && super.onTouchEvent(motionEvent);
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }
}
