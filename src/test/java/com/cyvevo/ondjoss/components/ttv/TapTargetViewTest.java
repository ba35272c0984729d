package com.cyvevo.ondjoss.components.ttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TapTargetViewTest {

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnTargetClicksAndTapElsewhereCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View button = new View(activity);
        root.addView(button, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);

        List<String> events = new ArrayList<>();
        TapTargetView.Listener listener = new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                events.add("click");
                super.onTargetClick(view);
            }

            @Override
            public void onTargetDismissed(TapTargetView view) {
                events.add("dismissed");
            }
        };
        TapTargetView tip = TapTargetView.showFor(activity, TapTarget.forView(button, "Title", "Description"), listener);
        tip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        tip.layout(0, 0, 1000, 1000);
        button.layout(0, 0, 100, 100);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int[] tipAt = new int[2];
        tip.getLocationInWindow(tipAt);
        tap(tip, at[0] - tipAt[0] + 50, at[1] - tipAt[1] + 50);
        assertEquals(List.of("click", "dismissed"), events);
        assertNull(tip.getParent());

        events.clear();
        TapTargetView second = TapTargetView.showFor(activity, TapTarget.forView(button, "Title", "Description"), listener);
        second.layout(0, 0, 1000, 1000);
        tap(second, 900, 900);
        assertEquals(List.of("dismissed"), events);
        assertNull(second.getParent());
    }
}
