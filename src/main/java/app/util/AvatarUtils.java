package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Letter avatars for people and groups without a picture, and small drawable helpers. */
public class AvatarUtils {

    /** A filled circle in the given colour with the first letter of the name centred in white. */
    public static Bitmap createAvatar(CharSequence name, long color, int size) {
        size = Math.max(1, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor((int) color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String letter = firstLetter(name);
        if (!letter.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.45f);
            paint.setTypeface(Fonts.medium());
            paint.setTextAlign(Paint.Align.CENTER);
            float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letter, size / 2f, y, paint);
        }
        return bitmap;
    }

    /** The upper-case first letter or digit of the name, or "" when it has none. */
    public static String firstLetter(CharSequence name) {
        if (name == null) {
            return "";
        }
        String s = name.toString().trim();
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            int cp = s.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                return new String(Character.toChars(cp)).toUpperCase();
            }
        }
        return "";
    }

    public static Bitmap createAvatarBitmap(CharSequence name, Object seed, int size) {
        return createAvatar(name, colorFor(seed), size);
    }

    public static Bitmap createLetterAvatar(CharSequence name, long color, int size) {
        return createAvatar(name, color, size);
    }

    public static Bitmap createPlaceholder(CharSequence name, long seed, int size) {
        return createAvatar(name, colorFor(seed), size);
    }

    public static Bitmap createTextAvatar(CharSequence name, long color, int size) {
        return createAvatar(name, color, size);
    }

    public static Bitmap createLetterBitmap(CharSequence name, long color, int size) {
        return createAvatar(name, color, size);
    }

    private static final int[] PALETTE = {0xffe57373, 0xfff06292, 0xffba68c8, 0xff7986cb, 0xff4fc3f7, 0xff4db6ac, 0xff81c784, 0xffffb74d};

    /** A colour of the palette picked by the seed, the same seed giving the same colour. */
    public static int colorFor(Object seed) {
        int h = seed == null ? 0 : seed.hashCode();
        return PALETTE[Math.abs(h % PALETTE.length)];
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        return drawableToBitmap(drawable);
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        return drawableToBitmap(drawable);
    }

    // ---- plain shapes standing in for icons and bubbles ----

    private static Drawable shape(int shapeType, int color, int w, int h, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shapeType);
        d.setColor(color);
        d.setCornerRadius(radius);
        d.setSize(w, h);
        return d;
    }

    private static Drawable icon(int color) {
        return shape(GradientDrawable.OVAL, color, Utils.dp(16), Utils.dp(16), 0);
    }

    public static Drawable getOwnerIcon(Context context) {
        return icon(0xffffa000);
    }

    public static Drawable getMembersIcon(Context context) {
        return icon(0xff607d8b);
    }

    public static Drawable getTimeIcon(Context context) {
        return icon(0xff9e9e9e);
    }

    public static Drawable getCommentIcon(Context context) {
        return icon(0xff1e88e5);
    }

    public static Drawable createPlaceholder(Context context) {
        return icon(0xffe53935);
    }

    /** Incoming message bubble: white rounded rectangle. */
    public static Drawable getLeftBubbleDrawable(Context context) {
        return shape(GradientDrawable.RECTANGLE, Color.WHITE, Utils.dp(48), Utils.dp(36), Utils.dp(12));
    }

    /** Outgoing message bubble: light green rounded rectangle. */
    public static Drawable getRightBubbleDrawable(Context context) {
        return shape(GradientDrawable.RECTANGLE, 0xffdcf8c6, Utils.dp(48), Utils.dp(36), Utils.dp(12));
    }

    public static Drawable getTailDrawable(Context context) {
        return shape(GradientDrawable.RECTANGLE, Color.WHITE, Utils.dp(8), Utils.dp(8), 0);
    }
}
