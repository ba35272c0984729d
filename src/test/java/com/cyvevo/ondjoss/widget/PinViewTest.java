package com.cyvevo.ondjoss.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinViewTest {

    private static void press(Keypad keypad, int index) {
        ViewGroup row = (ViewGroup) keypad.getChildAt(index / 3);
        row.getChildAt(index % 3).performClick();
    }

    @Test
    public void fourthDigitDeliversPinAndBackspaceRemovesADigit() {
        Context context = RuntimeEnvironment.getApplication();
        PinView pinView = new PinView(context);
        List<String> pins = new ArrayList<>();
        pinView.setDelegate(pins::add);
        Keypad keypad = (Keypad) pinView.getChildAt(0);

        press(keypad, 0);   // 1
        press(keypad, 4);   // 5
        press(keypad, 11);  // backspace drops the 5
        press(keypad, 1);   // 2
        press(keypad, 10);  // 0
        assertTrue(pins.isEmpty());
        press(keypad, 8);   // 9
        assertEquals(1, pins.size());
        assertEquals("1209", pins.get(0));
    }

    @Test
    public void checkableRowTapTogglesAndSummaryFollowsState() {
        Context context = RuntimeEnvironment.getApplication();
        CheckableItemView row = new CheckableItemView(context);
        List<Boolean> changes = new ArrayList<>();
        row.setOnCheckedChangeListener((button, checked) -> changes.add(checked));
        row.bind("Title", true, "On", null);

        row.performClick();
        assertTrue(row.isChecked());
        row.performClick();
        assertFalse(row.isChecked());
        assertEquals(2, changes.size());

        row.setOnCheckedChangeListener(null);
        row.setChecked(true);
        assertEquals(2, changes.size());
        ViewGroup texts = (ViewGroup) row.getChildAt(0);
        assertEquals("On", ((android.widget.TextView) texts.getChildAt(1)).getText().toString());
        row.setChecked(false);
        assertEquals(android.view.View.GONE, texts.getChildAt(1).getVisibility());
    }
}
