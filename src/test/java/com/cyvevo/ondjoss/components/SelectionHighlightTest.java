package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectionHighlightTest {

    @Test
    public void rectanglesAreShiftedByTheOffsetAndResetKeepsIt() {
        StaticLayout layout = new StaticLayout("abc", new TextPaint(), 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        SelectionHighlight highlight = new SelectionHighlight();
        highlight.setLayout(layout, 1, 10f);
        highlight.addRect(0, 0, 20, 5, Path.Direction.CW);
        RectF bounds = new RectF();
        highlight.computeBounds(bounds, true);
        assertEquals(10f, bounds.top, 0.01f);
        assertEquals(15f, bounds.bottom, 0.01f);
        assertEquals(1, highlight.getStart());

        highlight.reset();
        assertNull(highlight.getLayout());
        highlight.addRect(0, 0, 20, 5, Path.Direction.CW);
        highlight.computeBounds(bounds, true);
        assertEquals(10f, bounds.top, 0.01f);
    }
}
