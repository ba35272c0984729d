/*
 * Applies a bitmap Transformation to GIF drawables by running it on the drawable's first frame,
 * then giving both the transformation and the transformed bitmap to the GifDrawable, which is
 * changed in place. The disk cache key, equality and hash code all delegate to the wrapped bitmap
 * transformation, so two instances wrapping equal transformations are interchangeable for caching.
 */
package animation;

import com.bumptech.glide.load.engine.Resource;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class FrameBitmapTransformation implements Transformation<GifDrawable> {
    private final Transformation<Bitmap> bitmapTransformation;

    public FrameBitmapTransformation(Transformation<Bitmap> transformation) {
        this.bitmapTransformation = Preconditions.checkNotNull(transformation);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Nothing is added beyond the wrapped key, so the GIF version shares the bitmap
        // transformation's cache identity.
        this.bitmapTransformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object obj) {
        // Kept consistent with hashCode, which hashes the same wrapped transformation.
        if (obj instanceof FrameBitmapTransformation) {
            FrameBitmapTransformation other = (FrameBitmapTransformation) obj;
            return this.bitmapTransformation.equals(other.bitmapTransformation);
        }
        return false;
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth, int outHeight) {
        GifDrawable gifDrawable = resource.get();
        BitmapPool bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
        Bitmap firstFrame = gifDrawable.getFirstFrame();
        // The first frame is wrapped with the pool so the bitmap transformation receives a normal
        // Bitmap resource.
        Resource<Bitmap> bitmapResource = new BitmapResource(firstFrame, bitmapPool);
        Resource<Bitmap> transformed = bitmapTransformation.transform(context, bitmapResource, outWidth, outHeight);

        // Recycle the wrapper only when the transformation produced a different resource; if it
        // returned the input unchanged, recycling it would free the bitmap about to be used.
        if (!bitmapResource.equals(transformed))
            bitmapResource.recycle();

        Bitmap bitmap = transformed.get();
        // The drawable keeps the transformation so later frames get it too, with the transformed
        // bitmap as its first frame.
        gifDrawable.setFrameTransformation(bitmapTransformation, bitmap);
        // The same resource is returned because the drawable was updated in place.
        return resource;
    }

    @Override
    public int hashCode() {
        return this.bitmapTransformation.hashCode();
    }
}
