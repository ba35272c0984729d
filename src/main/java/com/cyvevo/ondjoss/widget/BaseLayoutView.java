package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Root view of a screen whose subclasses measure and place their children themselves. Screens add a FAB or bar to it with CoordinatorLayout params.
 */
public class BaseLayoutView extends CoordinatorLayout {

    public BaseLayoutView(Context context) {
        super(context);
    }

    public BaseLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
