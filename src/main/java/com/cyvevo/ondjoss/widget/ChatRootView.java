package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the conversation screen: the conversation layout, the app bar and the overlay toolbar.
 */
public class ChatRootView extends FrameLayout {

    public ChatRootView(Context context) {
        super(context);
    }

    public ChatRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
