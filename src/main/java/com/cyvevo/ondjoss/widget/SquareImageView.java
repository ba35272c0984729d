package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Height always equals the measured width, because the width spec is passed for both sides.
 */
public class SquareImageView extends AppCompatImageView {


    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // False lets alpha be drawn directly, without an offscreen layer.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is used for both sides to keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
