package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MenuBottomSheetTest {

    private static TextView findText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void choosingARowReportsItemAndShownPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuBottomSheet sheet = new MenuBottomSheet(new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light), R.menu.story_view_menu);
        sheet.getMenu().findItem(R.id.action_reply).setVisible(false);
        List<MenuItem> items = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        sheet.setOnItemSelected(items::add);
        sheet.setOnPositionSelected(positions::add);
        sheet.show();
        ShadowLooper.idleMainLooper();

        CharSequence title = sheet.getMenu().findItem(R.id.action_share).getTitle();
        findText(sheet.getWindow().getDecorView(), title).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(R.id.action_share, items.get(0).getItemId());
        // Reply is hidden, so share is the third shown row.
        assertEquals(List.of(2), positions);
        assertFalse(sheet.isShowing());
    }
}
