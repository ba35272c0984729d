/*
 * Bottom sheet behavior that rejects all touch, fling and nested-scroll input, so the user cannot
 * drag the sheet. Its state can change only through inherited methods called from code.
 */
package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class StaticBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * No-argument form for creating the behavior in code; the Context/AttributeSet form is used
     * when declared in layout XML.
     */
    public StaticBottomSheetBehavior() {
    }

    public StaticBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false leaves touches to the sheet's own children, and the sheet never starts a
        // drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V v, View view, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V v, View target, int dx, int dy, int[] consumed, int type) {
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V v, View target, int type) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V v, View child, View target, int axes, int type) {
        // Declining here means CoordinatorLayout sends no later nested-scroll events for this
        // gesture.
        return false;
    }
}
