package com.cyvevo.ondjoss.components;

import android.graphics.Path;
import android.text.StaticLayout;

/**
 * A path that Layout.getSelectionPath fills with the rectangles of a text range, shifted down by
 * the y offset set with setLayout, so the highlight lines up with text drawn below its origin.
 */
public class SelectionHighlight extends Path {
    private StaticLayout layout;
    private int start;
    private float yOffset;

    public void setLayout(StaticLayout layout, int start, float yOffset) {
        this.layout = layout;
        this.start = start;
        this.yOffset = yOffset;
    }

    public StaticLayout getLayout() {
        return layout;
    }

    /** The first character of the highlighted range. */
    public int getStart() {
        return start;
    }

    @Override
    public void addRect(float left, float top, float right, float bottom, Direction dir) {
        super.addRect(left, top + yOffset, right, bottom + yOffset, dir);
    }

    @Override
    public void reset() {
        super.reset();
        layout = null;
        start = 0;
    }
}
