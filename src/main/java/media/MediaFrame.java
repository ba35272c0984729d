package media;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a video surface and sizes it to fit the frame at the video's aspect ratio, turned by the
 * rotation the decoder leaves to the view.
 */
public class MediaFrame extends FrameLayout {

    private float aspectRatio;
    private int rotation;

    public MediaFrame(Context context) {
        super(context);
    }

    /** ratio is width over height of the picture as shown; rotation in degrees (0, 90, 180, 270). */
    public void setScale(float ratio, int rotation) {
        if (this.aspectRatio != ratio || this.rotation != rotation) {
            this.aspectRatio = ratio;
            this.rotation = rotation;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int childWidth = width;
        int childHeight = (int) (width / aspectRatio);
        if (childHeight > height) {
            childHeight = height;
            childWidth = (int) (height * aspectRatio);
        }
        boolean quarter = rotation == 90 || rotation == 270;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A quarter-turned surface is laid out with swapped sides and turned back by the view.
            int w = quarter ? childHeight : childWidth;
            int h = quarter ? childWidth : childHeight;
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            child.setRotation(rotation);
        }
    }
}
