package com.cyvevo.ondjoss.components;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link whose url is a user id (a mention); a tap hands it to the screen, and sending turns it into a mention entity.
 * style holds formatting typed over the link, or null.
 */
public class ActionLinkSpan extends URLSpan {

    private final MarkupSpan.Style style;

    public ActionLinkSpan(String url, MarkupSpan.Style style) {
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
