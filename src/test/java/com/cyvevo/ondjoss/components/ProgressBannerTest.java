package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressBannerTest {

    @Test
    public void timedMessageHidesItselfUntimedStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBanner banner = new ProgressBanner(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);

        banner.show("Connected", 1000, Color.GREEN);
        View strip = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, strip.getVisibility());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, strip.getVisibility());

        banner.show("Connecting...", Integer.MAX_VALUE, Color.YELLOW);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, strip.getVisibility());
        banner.hide();
        assertEquals(View.GONE, strip.getVisibility());
    }
}
