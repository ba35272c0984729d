package app.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * LayoutParams creation is a bit verbose, so this class
 * contains methods aiding in the creation of these params
 */
public final class LayoutParamsFactory {

    public static final int unspecifiedMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /* FrameLayout specific */

    public static FrameLayout.LayoutParams createFrameParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }

    public static FrameLayout.LayoutParams createFrameParamsWithGravity(int width, int height, int gravity) {
        final FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(width, height);
        result.gravity = gravity;
        return result;
    }

    public static FrameLayout.LayoutParams createFrameParamsWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        final FrameLayout.LayoutParams result = createFrameParamsWithGravity(width, height, gravity);
        result.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        return result;
    }

    /* LinearLayout specific */

    public static LinearLayout.LayoutParams createLinearParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinearParamsWithWeight(int width, int height, float weight) {
        final LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        result.weight = weight;
        return result;
    }

    public static LinearLayout.LayoutParams createLinearParamsWithGravity(int width, int height, int gravity) {
        final LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        result.gravity = gravity;
        return result;
    }

    public static LinearLayout.LayoutParams createLinearParamsFull(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        final LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        result.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        result.gravity = gravity;
        return result;
    }
}
