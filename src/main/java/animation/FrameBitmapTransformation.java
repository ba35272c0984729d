package animation;

import a1.v_2;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;

import t1.l_2;

import y0.m_2;

import b1.e_2;

/**
 * Runs a bitmap transformation on the drawable's frame bitmap and gives the drawable both the
 * transformation and its result.
 */
public class FrameBitmapTransformation implements m_2<AnimatedDrawable> {
    private final m_2<Bitmap> bitmapTransformation;

    public FrameBitmapTransformation(m_2<Bitmap> transformation) {
        this.bitmapTransformation = l_2.d(transformation);
    }

    @Override
    public void e(MessageDigest messageDigest) {
        // Digest, equals and hashCode all depend only on the wrapped transformation, so they stay
        // consistent.
        this.bitmapTransformation.e(messageDigest);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FrameBitmapTransformation) {
            FrameBitmapTransformation other = (FrameBitmapTransformation) obj;
            return this.bitmapTransformation.equals(other.bitmapTransformation);
        }
        return false;
    }

    @Override
    public v_2<AnimatedDrawable> h(Context context, v_2<AnimatedDrawable> resource, int outWidth, int outHeight) {
        AnimatedDrawable gifDrawable = resource.get();
        e_2 bitmapPool = com.bumptech.glide.Glide.get(context).f();
        Bitmap firstFrame = gifDrawable.getFrameBitmap();
        v_2<Bitmap> bitmapResource = new h1.e_2(firstFrame, bitmapPool);
        v_2<Bitmap> transformed = bitmapTransformation.h(context, bitmapResource, outWidth, outHeight);

        // c() is called on the wrapper only when a different resource came back. The same resource
        // still holds the bitmap read below.
        if (!bitmapResource.equals(transformed))
            bitmapResource.c();

        Bitmap bitmap = transformed.get();
        gifDrawable.setFrameTransformation(bitmapTransformation, bitmap);
        // The same resource is returned, because the drawable is changed in place.
        return resource;
    }

    @Override
    public int hashCode() {
        return this.bitmapTransformation.hashCode();
    }
}
