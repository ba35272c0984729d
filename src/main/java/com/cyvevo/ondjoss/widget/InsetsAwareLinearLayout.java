package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/**
 * Column that keeps its children clear of the system bars: the system window insets become its
 * padding and are consumed.
 */
public class InsetsAwareLinearLayout extends LinearLayout {

    public InsetsAwareLinearLayout(Context context) {
        super(context);
    }

    public InsetsAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
