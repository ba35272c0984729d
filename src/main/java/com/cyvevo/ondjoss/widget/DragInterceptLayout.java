/*
 * Wraps a Google Maps view so an owner can learn when the user drags across the map, without
 * changing how the map handles touches.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class DragInterceptLayout extends MapView {
    private DragEventListener dragListener;

    public DragInterceptLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Each move event that passes through interception fires the listener, if one is set. The
        // parent's interception result is still returned, so the map gets the gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.dragListener != null) {
                this.dragListener.onDrag();
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    public void setDragEventListener(DragEventListener dragEventListener) {
        this.dragListener = dragEventListener;
    }

    public interface DragEventListener {
        void onDrag();
    }
}
