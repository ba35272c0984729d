package com.cyvevo.ondjoss.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoTrimBarTest {

    private static void touch(VideoTrimBar bar, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        bar.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rightHandleStaysWithinMinAndMaxLength() {
        VideoTrimBar bar = new VideoTrimBar(RuntimeEnvironment.getApplication());
        // Density 1: 12 px handles, so the track runs from x 12 to x 212.
        bar.layout(0, 0, 224, 40);
        List<Float> rights = new ArrayList<>();
        List<Boolean> starts = new ArrayList<>();
        bar.setDelegate(new VideoTrimBar.Delegate() {
            public void onTouchStart(boolean dragging) { starts.add(dragging); }
            public void onTouchEnd(boolean dragging) { }
            public void onProgressChanged(float progress) { }
            public void onLeftChanged(float progress) { }
            public void onRightChanged(float progress) { rights.add(progress); }
        });
        bar.setMinProgressDiff(0.25f);
        bar.setMaxProgressDiff(0.5f);
        assertEquals(0.5f, bar.getProgressRight(), 0.001f);

        touch(bar, MotionEvent.ACTION_DOWN, 118);   // on the right handle
        assertTrue(bar.isDragging());
        touch(bar, MotionEvent.ACTION_MOVE, 218);   // to the end: capped at 0.5
        touch(bar, MotionEvent.ACTION_MOVE, 38);    // near the start: kept 0.25 long
        touch(bar, MotionEvent.ACTION_UP, 38);

        assertEquals(List.of(false), starts);
        assertEquals(0.5f, rights.get(0), 0.001f);
        assertEquals(0.25f, rights.get(1), 0.001f);
        assertEquals(0f, bar.getProgressLeft(), 0.001f);
        assertFalse(bar.isDragging());
    }
}
