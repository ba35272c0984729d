package com.cyvevo.ondjoss.components.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.data.DataManager;

import app.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts every emoji of a text in an EmojiSpan, so it is drawn at a set size whatever the text
 * size; text is left as is when the user prefers the system's own emoji.
 */
public final class EmojiFormatter {

    /** Most recently picked emoji first, at most MAX_RECENTS. */
    public static final ArrayList<String> recents = new ArrayList<>();

    /** The tone modifier the user chose for an emoji, keyed by the untoned emoji. */
    public static final HashMap<String, String> skinTones = new HashMap<>();

    static final int MAX_RECENTS = 48;

    private static final HashMap<String, Drawable> drawables = new HashMap<>();

    private EmojiFormatter() {
    }

    /** One emoji, drawn with its own glyph scaled to size pixels. */
    public static class EmojiSpan extends ReplacementSpan {

        private Paint.FontMetricsInt fontMetrics;
        private int size;

        public EmojiSpan(Paint.FontMetricsInt fontMetrics, int size) {
            this.fontMetrics = fontMetrics;
            this.size = size;
        }

        public void updateMetrics(Paint.FontMetricsInt fontMetrics, int size) {
            this.fontMetrics = fontMetrics;
            this.size = size;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                if (fontMetrics != null) {
                    fm.ascent = fontMetrics.ascent;
                    fm.descent = fontMetrics.descent;
                    fm.top = fontMetrics.top;
                    fm.bottom = fontMetrics.bottom;
                } else {
                    fm.ascent = fm.top = -size;
                    fm.descent = fm.bottom = size / 4;
                }
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float textSize = paint.getTextSize();
            paint.setTextSize(size * 0.85f);
            canvas.drawText(text, start, end, x, y, paint);
            paint.setTextSize(textSize);
        }
    }

    /** Settings of the emoji and sticker panel (keyboard heights, last page, hints shown). */
    public static SharedPreferences getPreferences() {
        return AppShell.context.getSharedPreferences("emoji", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs() {
        return getPreferences();
    }

    public static CharSequence format(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean allowBig) {
        return formatCounting(text, fontMetrics, size, allowBig, null);
    }

    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean allowBig) {
        return formatCounting(text, fontMetrics, size, allowBig, null);
    }

    public static CharSequence emojify(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean allowBig) {
        return formatCounting(text, fontMetrics, size, allowBig, null);
    }

    /**
     * count[0] receives the number of emoji in text. allowBig doubles the size when the text is a
     * single emoji. Returns a Spannable whenever text holds an emoji.
     */
    public static CharSequence formatCounting(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean allowBig, int[] count) {
        if (count != null) {
            count[0] = 0;
        }
        if (text == null || text.length() == 0) {
            return text;
        }
        boolean system = DataManager.getInstance().isSystemEmojiPreferred();
        Spannable spannable = null;
        int found = 0;
        int i = 0;
        while (i < text.length()) {
            int end = emojiEnd(text, i);
            if (end > i) {
                found++;
                if (!system) {
                    if (spannable == null) {
                        spannable = SpannableString.valueOf(text);
                    }
                    boolean big = allowBig && i == 0 && end == text.length();
                    spannable.setSpan(new EmojiSpan(big ? null : fontMetrics, big ? size * 2 : size), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            } else {
                i += Character.charCount(Character.codePointAt(text, i));
            }
        }
        if (count != null) {
            count[0] = found;
        }
        if (found == 0) {
            return text;
        }
        return spannable != null ? spannable : SpannableString.valueOf(text);
    }

    /** True when text is exactly one emoji (with its modifiers and joined parts). */
    public static boolean isSingleEmoji(CharSequence text) {
        return text != null && text.length() > 0 && emojiEnd(text, 0) == text.length();
    }

    /** The end of the emoji starting at start, or start when none starts there. */
    static int emojiEnd(CharSequence text, int start) {
        int length = text.length();
        int cp = Character.codePointAt(text, start);
        int i = start + Character.charCount(cp);
        if (isKeycapBase(cp)) {
            if (i < length && text.charAt(i) == '\ufe0f') {
                i++;
            }
            return i < length && text.charAt(i) == '\u20e3' ? i + 1 : start;
        }
        if (isRegionalIndicator(cp)) {
            if (i < length && isRegionalIndicator(Character.codePointAt(text, i))) {
                return i + 2;
            }
            return i;
        }
        if (!isEmoji(cp)) {
            return start;
        }
        while (i < length) {
            int next = Character.codePointAt(text, i);
            if (next == 0xfe0f || next == 0x20e3 || (next >= 0x1f3fb && next <= 0x1f3ff) || (next >= 0xe0020 && next <= 0xe007f)) {
                i += Character.charCount(next);
            } else if (next == 0x200d && i + 1 < length && isEmoji(Character.codePointAt(text, i + 1))) {
                i += 1 + Character.charCount(Character.codePointAt(text, i + 1));
            } else {
                break;
            }
        }
        return i;
    }


    /** Only a text made of one emoji is kept in recents. */
    public static boolean isRecordable(String emoji) {
        return emoji != null && isSingleEmoji(emoji);
    }

    /** Moves emoji to the front of recents. */
    public static void addRecent(String emoji) {
        recents.remove(emoji);
        recents.add(0, emoji);
    }

    public static void trimRecents() {
        while (recents.size() > MAX_RECENTS) {
            recents.remove(recents.size() - 1);
        }
    }

    public static void saveRecents() {
        trimRecents();
        getPreferences().edit().putString("recents", String.join(",", recents)).apply();
    }

    public static void loadRecents() {
        recents.clear();
        String saved = getPreferences().getString("recents", "");
        for (String emoji : saved.split(",")) {
            if (!emoji.isEmpty() && !recents.contains(emoji)) {
                recents.add(emoji);
            }
        }
        trimRecents();
        skinTones.clear();
        String tones = getPreferences().getString("skin_tones", "");
        for (String pair : tones.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                skinTones.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /** Stored as comma-separated "emoji=tone" pairs. */
    public static void saveSkinTones() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : skinTones.entrySet()) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        getPreferences().edit().putString("skin_tones", builder.toString()).apply();
    }

    /** The text put into the input field for a picked emoji: the emoji with its presentation selector. */
    public static String toPickedEmoji(String emoji) {
        int cp = emoji.codePointAt(0);
        if (Character.charCount(cp) == emoji.length() && cp < 0x1f000 && cp != 0x00a9 && cp != 0x00ae) {
            return emoji + "\ufe0f";
        }
        return emoji;
    }

    /** The cell picture of one emoji: its glyph drawn at the cell size. */
    public static Drawable getDrawable(String emoji) {
        if (emoji == null) {
            return null;
        }
        Drawable drawable = drawables.get(emoji);
        if (drawable == null) {
            drawable = new GlyphDrawable(emoji);
            drawables.put(emoji, drawable);
        }
        return drawable;
    }

    /** Puts an EmojiSpan of size pixels on every emoji of an editable text, in place. */
    public static void applySpans(Spannable text, int size) {
        if (text == null) {
            return;
        }
        for (EmojiSpan span : text.getSpans(0, text.length(), EmojiSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            int end = emojiEnd(text, i);
            if (end > i) {
                text.setSpan(new EmojiSpan(null, size), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                i += Character.charCount(Character.codePointAt(text, i));
            }
        }
    }

    private static class GlyphDrawable extends Drawable {
        private final String emoji;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GlyphDrawable(String emoji) {
            this.emoji = emoji;
            paint.setTextAlign(Paint.Align.CENTER);
            int size = Utils.dpToPxRounded(28);
            setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setTextSize(bounds.height() * 0.8f);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(emoji, bounds.exactCenterX(), bounds.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static boolean isKeycapBase(int cp) {
        return (cp >= '0' && cp <= '9') || cp == '#' || cp == '*';
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1f1e6 && cp <= 0x1f1ff;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1f000 && cp <= 0x1faff)
                || (cp >= 0x2600 && cp <= 0x27bf)
                || (cp >= 0x2300 && cp <= 0x23ff)
                || (cp >= 0x2b00 && cp <= 0x2bff)
                || cp == 0x00a9 || cp == 0x00ae || cp == 0x203c || cp == 0x2049 || cp == 0x2122
                || cp == 0x2139 || (cp >= 0x2194 && cp <= 0x21aa) || cp == 0x24c2
                || (cp >= 0x25aa && cp <= 0x25fe) || cp == 0x3030 || cp == 0x303d || cp == 0x3297 || cp == 0x3299;
    }
}
