package com.cyvevo.ondjoss.components;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Span that colors text opaque white over a translucent white background and carries a string
 * returned by getTag.
 */
public class TagColorSpan extends ForegroundColorSpan {
    private final String tag;

    public TagColorSpan(String tag) {
        super(0xFFFFFFFF);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        super.updateDrawState(tp);
        // Alpha 0x33 is 51 of 255, about 20% opacity.
        tp.bgColor = 0x33FFFFFF;
    }
}
