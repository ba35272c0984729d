package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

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
public class DialogBuilderTest {

    @Test
    public void buttonsCallBackWithTheirWhichAndDestructiveIsRed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        AlertDialog dialog = DialogBuilder.create(new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light))
                .setTitle("Remove")
                .setMessage("Remove this method?")
                .setDestructiveButton(com.cyvevo.ondjoss.R.string.delete, (d, which) -> clicks.add(which))
                .setNegativeButton(com.cyvevo.ondjoss.R.string.cancel, (d, which) -> clicks.add(which))
                .show();
        ShadowLooper.idleMainLooper();

        assertEquals(Color.rgb(0xD3, 0x2F, 0x2F), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicks);
        assertFalse(dialog.isShowing());
    }
}
