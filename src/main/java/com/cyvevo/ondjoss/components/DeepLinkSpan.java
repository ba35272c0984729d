package com.cyvevo.ondjoss.components;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link shown under other text (the address hidden), handed to the screen's deep-link handler on a tap.
 * style holds formatting typed over the link, or null.
 */
public class DeepLinkSpan extends URLSpan {

    private final MarkupSpan.Style style;

    public DeepLinkSpan(String url, MarkupSpan.Style style) {
        super(url);
        this.style = style;
    }

    public MarkupSpan.Style getStyle() {
        return style;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        if (style != null) {
            style.apply(paint);
        }
    }
}
