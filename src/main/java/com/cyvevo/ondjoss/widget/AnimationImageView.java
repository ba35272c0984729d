package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows and plays a RawAnimation.
 */
public class AnimationImageView extends AppCompatImageView {
    private RawAnimation animation;
    private boolean autoRepeat;

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimation(RawAnimation animation) {
        this.animation = animation;
        animation.setAutoRepeat(autoRepeat ? 1 : 0);
        setImageDrawable(animation);
    }

    /**
     * Shows the raw animation resource at the given size.
     */
    public void setAnimation(int rawRes, int width, int height) {
        setAnimation(new RawAnimation(rawRes, String.valueOf(rawRes), width, height));
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        if (animation != null) {
            animation.setAutoRepeat(autoRepeat ? 1 : 0);
        }
    }

    public void playAnimation() {
        if (animation != null) {
            animation.start();
        }
    }

    public void stopAnimation() {
        if (animation != null) {
            animation.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
