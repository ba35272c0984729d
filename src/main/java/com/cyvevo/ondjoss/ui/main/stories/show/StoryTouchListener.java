/*
 * Declares the callbacks that gate swiping and dismissal and receive drag offsets.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.graphics.PointF;

interface StoryTouchListener {

    boolean isSwipeEnabled();
    void onDrag(final PointF delta);
    void onDismiss();
    boolean isDismissable();

}
