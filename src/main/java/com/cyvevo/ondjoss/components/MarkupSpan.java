package com.cyvevo.ondjoss.components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Rich-text formatting typed in the composer: bold, italic, monospace, strike, underline and a
 * link, any of them together.
 */
public class MarkupSpan extends MetricAffectingSpan {

    public static final int FLAG_BOLD = 1;
    public static final int FLAG_ITALIC = 2;
    public static final int FLAG_MONO = 4;
    public static final int FLAG_STRIKE = 8;
    public static final int FLAG_UNDERLINE = 16;
    public static final int FLAG_LINK = 32;

    /** The style bits and, with FLAG_LINK, the link address. */
    public static class Style {

        public int flags;
        public String link;

        public Style() {
        }

        public Style(Style other) {
            if (other != null) {
                flags = other.flags;
                link = other.link;
            }
        }

        /** Adds other's bits; its link wins when it has one. */
        public void merge(Style other) {
            flags |= other.flags;
            if ((other.flags & FLAG_LINK) != 0) {
                link = other.link;
            }
        }

        public void replace(Style other) {
            flags = other.flags;
            link = other.link;
        }

        /** Applies the bits to paint. */
        public void apply(TextPaint paint) {
            Typeface base = (flags & FLAG_MONO) != 0 ? Typeface.MONOSPACE : paint.getTypeface();
            int style = ((flags & FLAG_BOLD) != 0 ? Typeface.BOLD : 0) | ((flags & FLAG_ITALIC) != 0 ? Typeface.ITALIC : 0);
            if (style != 0 || (flags & FLAG_MONO) != 0) {
                paint.setTypeface(Typeface.create(base, style));
            }
            if ((flags & FLAG_STRIKE) != 0) {
                paint.setFlags(paint.getFlags() | TextPaint.STRIKE_THRU_TEXT_FLAG);
            }
            if ((flags & (FLAG_UNDERLINE | FLAG_LINK)) != 0) {
                paint.setUnderlineText(true);
            }
        }
    }

    private final Style style;

    public MarkupSpan(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public int getStyleFlags() {
        return style.flags;
    }

    public String getLink() {
        return style.link;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        style.apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        style.apply(paint);
        if ((style.flags & FLAG_LINK) != 0) {
            paint.setColor(paint.linkColor);
        }
    }
}
