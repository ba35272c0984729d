/*
 * Static helpers that build FrameLayout and LinearLayout LayoutParams from a size plus optional
 * gravity, weight and margins. Three FrameLayout builders and four LinearLayout builders do the
 * work. Every other public method forwards to one of them unchanged, chosen by the number of
 * arguments. Nothing is cached: each call returns a new params object that the caller owns.
 */
package app.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * LayoutParams creation is a bit verbose, so this class
 * contains methods aiding in the creation of these params
 */
public final class LayoutParamsFactory {

    /**
     * A measure spec of size 0 with mode UNSPECIFIED, for measuring a view with no limit from its
     * parent so that it reports the size it wants. It is computed once, when the class loads.
     */
    public static final int unspecifiedMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /* FrameLayout specific */

    public static FrameLayout.LayoutParams createFrameParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }

    public static FrameLayout.LayoutParams createFrameParamsWithGravity(int width, int height, int gravity) {
        final FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(width, height);
        // Sets where the child sits inside the FrameLayout. For example, Gravity.BOTTOM |
        // Gravity.END pins it to the bottom-right corner in a left-to-right layout.
        result.gravity = gravity;
        return result;
    }

    public static FrameLayout.LayoutParams createFrameParamsWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // Builds on the gravity variant and then adds margins in left, top, right, bottom order.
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
        // With a weight set, the LinearLayout shares out leftover space by weight; two children
        // with width 0 and weight 1 each get half the width.
        result.weight = weight;
        return result;
    }

    public static LinearLayout.LayoutParams createLinearParamsWithGravity(int width, int height, int gravity) {
        final LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        // Sets the child's own layout gravity within the LinearLayout, not the gravity of its
        // content.
        result.gravity = gravity;
        return result;
    }

    public static LinearLayout.LayoutParams createLinearParamsFull(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        final LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        // Margins and gravity are separate fields, so the order of these two steps doesn't matter.
        // Example: (-1, -2, Gravity.CENTER, 16, 8, 16, 8) gives full width, content height, 16 px
        // left and right and 8 px top and bottom.
        result.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        result.gravity = gravity;
        return result;
    }

    /*
     * The shorter names callers use, each the same as one of the methods above. Sizes and margins
     * are in pixels; MATCH_PARENT is -1 and WRAP_CONTENT -2.
     */

    public static FrameLayout.LayoutParams createFrame(int width, int height) {
        // createFrame, frame, createFrameLayoutParams and create with two arguments all return
        // createFrameParams(width, height), with no gravity or margins set.
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams frame(int width, int height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams createFrameLayoutParams(int width, int height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams create(int width, int height) {
        return createFrameParams(width, height);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        // The three-argument frame methods all forward to createFrameParamsWithGravity.
        // createFrame and createFrameLayoutParams reach this version by overload resolution on
        // argument count.
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams frame(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams frameGravity(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrameWithGravity(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrameLayoutParams(int width, int height, int gravity) {
        return createFrameParamsWithGravity(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // The seven-argument frame methods, createWithGravity included, forward to
        // createFrameParamsWithMargins and so set gravity and all four margins.
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams createFrameWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams frameWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams frameMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams createFrameLayoutParams(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams createFrameParamsFull(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static FrameLayout.LayoutParams createWithGravity(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createFrameParamsWithMargins(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        // The two-argument linear methods, createLinearRow among them, forward to
        // createLinearParams with no weight, gravity or margins.
        return createLinearParams(width, height);
    }

    public static LinearLayout.LayoutParams linear(int width, int height) {
        return createLinearParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height) {
        return createLinearParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinearRow(int width, int height) {
        return createLinearParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        // The three-argument linear methods set gravity only. None of the short names sets weight,
        // so createLinearParamsWithWeight must be called by name.
        return createLinearParamsWithGravity(width, height, gravity);
    }

    public static LinearLayout.LayoutParams linearGravity(int width, int height, int gravity) {
        return createLinearParamsWithGravity(width, height, gravity);
    }

    public static LinearLayout.LayoutParams createLinearWithGravity(int width, int height, int gravity) {
        return createLinearParamsWithGravity(width, height, gravity);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // The seven-argument linear methods all forward to createLinearParamsFull.
        return createLinearParamsFull(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static LinearLayout.LayoutParams createLinearWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createLinearParamsFull(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static LinearLayout.LayoutParams linearMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createLinearParamsFull(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static LinearLayout.LayoutParams linearWithMargins(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createLinearParamsFull(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height, int gravity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        return createLinearParamsFull(width, height, gravity, marginLeft, marginTop, marginRight, marginBottom);
    }
}
