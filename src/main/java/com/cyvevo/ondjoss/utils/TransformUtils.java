package com.cyvevo.ondjoss.utils;

import android.graphics.Bitmap;

/**
 * Bitmap transforms for thumbnails and backgrounds: an in-place blur and a scale to fit.
 */
public final class TransformUtils {

    private TransformUtils() {
    }

    /**
     * Blurs the bitmap in place (three box-blur passes, close to a gaussian of the given radius)
     * and returns it. An immutable bitmap is blurred into a mutable copy, which is returned.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        Bitmap target = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = target.getWidth();
        int h = target.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        target.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass box-blurs with a third of the radius, horizontally then vertically.
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, r, true);
            boxBlur(buffer, pixels, w, h, r, false);
        }
        target.setPixels(pixels, 0, w, 0, 0, w, h);
        return target;
    }

    /** Blurs a mutable bitmap in place. */
    public static void blurBitmap(Bitmap bitmap, int radius) {
        blur(bitmap, radius);
    }

    /**
     * Scales the bitmap down to fit in maxWidth x maxHeight, keeping its aspect ratio. A bitmap
     * that already fits is returned as is; null gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxWidth && h <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min(maxWidth / (float) w, maxHeight / (float) h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /** One box-blur pass of radius r over rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            long a = 0, red = 0, green = 0, blue = 0;
            // The window starts centred on 0, edge pixels repeated.
            for (int i = -r; i <= r; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            int size = 2 * r + 1;
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (int) (a / size) << 24 | (int) (red / size) << 16 | (int) (green / size) << 8 | (int) (blue / size);
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }
}
