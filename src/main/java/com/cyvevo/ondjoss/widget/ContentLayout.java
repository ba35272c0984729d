package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root of a screen whose children stack over one another: the content, then overlays such as a
 * progress bar placed with frame layout params.
 */
public class ContentLayout extends FrameLayout {

    public ContentLayout(Context context) {
        super(context);
    }
}
