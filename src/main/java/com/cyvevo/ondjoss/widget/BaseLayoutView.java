package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of a screen whose subclasses measure and place their children themselves.
 */
public class BaseLayoutView extends FrameLayout {

    public BaseLayoutView(Context context) {
        super(context);
    }

    public BaseLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
