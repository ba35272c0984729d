package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Bar along the bottom of the media composer, over the picture being sent. The composer places,
 * shows and colours it and routes touches through it.
 */
public class AttachmentPanel extends FrameLayout {

    public AttachmentPanel(Context context) {
        super(context);
    }
}
