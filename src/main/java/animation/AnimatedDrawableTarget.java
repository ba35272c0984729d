/*
 * Wraps a GifDrawable as a Glide drawable resource: its size comes from the drawable, release
 * stops the animation before recycling it, and initialization prepares the first frame bitmap for
 * drawing.
 */
package animation;

import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class AnimatedDrawableTarget extends DrawableResource<GifDrawable> {

    public AnimatedDrawableTarget(GifDrawable view) {
        super(view);
    }

    @Override
    public int getSize() {
        return drawable.getSize();
    }

    @Override
    public void recycle() {
        drawable.stop();
        drawable.recycle();
    }

    @Override
    public void initialize() {
        drawable.getFirstFrame().prepareToDraw();
    }

    @Override
    public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }
}
