package com.cyvevo.ondjoss.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.cyvevo.ondjoss.AppShell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        AppShell.context = AppShell.appContext = AppShell.applicationContext = AppShell.c = app;
        AppShell.handler = new Handler(Looper.getMainLooper());
    }

    @Test
    public void settingsGoThroughToAppPreferences() {
        DataManager manager = DataManager.getInstance();
        assertTrue(manager instanceof DataManager_Imp);

        manager.setScreenshotAllowed(false);
        manager.setAccessCodeEnabled(true);
        assertFalse(AppPreferences.getInstance().isScreenshotAllowed());
        assertTrue(manager.isAccessCodeEnabled());

        manager.saveDeviceToken("token-1");
        assertEquals("token-1", manager.getDeviceToken());
        int guid = manager.generateClassGuid();
        assertEquals(guid + 1, manager.generateClassGuid());
    }
}
