/*
 * A horizontal scroll view that reports every scroll change to one listener, together with whether
 * a touch was in progress. Both touch hooks set touchActive from the latest event: true until an
 * up or cancel. onScrollChanged passes it on as isFromUser, so scrolling that continues after the
 * finger lifts, or scrolling set from code, is reported as not from the user.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollListener {
        void onScrolled(ObservableHorizontalScrollView view, int scrollX, int scrollY, boolean isFromUser);
    }

    private ScrollListener scrollListener;
    private boolean touchActive;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepted events arrive before the scroll view starts dragging, so a touch is marked
        // active from its down event onward.
        if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touchActive = false;
        } else {
            this.touchActive = true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events handled here once dragging has started follow the same rule as intercepted ones.
        this.touchActive = ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL;
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrolled(this, l, t, touchActive);
        }
    }

    /**
     * Passing null stops the reports.
     */
    public void setOnScrollChangedListener(ScrollListener listener) {
        if(this.scrollListener == listener) {
            return;
        }
        this.scrollListener = listener;
    }
}
