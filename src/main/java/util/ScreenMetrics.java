package util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.util.KeyboardUtils;

/**
 * Sizes and backgrounds of the theme that screens draw their own bars with.
 */
public final class ScreenMetrics {

    private ScreenMetrics() {
    }

    /** Height of the theme's action bar. */
    public static int getToolbarHeight(Context context) {
        return KeyboardUtils.getToolbarHeight(context);
    }

    /** The theme's borderless ripple, for icon buttons drawn over media. */
    public static Drawable getRippleBackground(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }
}
