/*
 * Frame layout whose height is forced, before its children are measured, to its measured width
 * times a ratio fixed at construction.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    private final float aspectRatio;

    public AspectRatioFrameLayout(Context context, float ar) {
        super(context);
        aspectRatio = ar;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // The parent's height spec is discarded. For example, a width of 1080 and a ratio of
        // 0.5625 give an exact height of 607.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (widthSize * aspectRatio), View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
