package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root frame of a screen that hosts child fragments (given R.id.fragment_container by the screens)
 * and overlays such as a loading view or a progress bar along the top.
 */
public class ContainerLayout extends FrameLayout {

    public ContainerLayout(Context context) {
        super(context);
    }

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
