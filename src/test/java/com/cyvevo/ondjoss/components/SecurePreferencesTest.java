package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.cyvevo.ondjoss.utils.CipherUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences file = context.getSharedPreferences("secure_test", Context.MODE_PRIVATE);

    @Test
    public void readsBackWhatTheCipherWrote() {
        file.edit().putString("name", CipherUtils.encode("Ada Lovelace".getBytes(StandardCharsets.UTF_8)))
                .putString("flag", CipherUtils.encode("true".getBytes(StandardCharsets.UTF_8))).commit();
        assertFalse(file.getString("name", "").contains("Ada"));

        SecurePreferences prefs = new SecurePreferences(context, "secure_test");
        assertEquals("Ada Lovelace", prefs.getString("name", null));
        assertTrue(prefs.getBoolean("flag", false));
        assertEquals("none", prefs.getString("missing", "none"));

        prefs.clear();
        assertFalse(prefs.contains("name"));
    }

    @Test
    public void valueNotWrittenByTheCipherGivesTheDefault() {
        file.edit().putString("flag", "true").commit();
        SecurePreferences prefs = new SecurePreferences(context, "secure_test");
        assertNull(prefs.getString("flag", null));
        assertFalse(prefs.getBoolean("flag", false));
    }
}
