/*
 * Returns true only when the system setting "firebase.test.lab" reads "true"; any failure to read
 * it gives false.
 */
package app.util;

import android.provider.Settings;

import com.cyvevo.ondjoss.AppShell;

public final class TestLabDetector {

    public static boolean isTestLab() {
        try {
            return "true".equals(Settings.System
                    .getString(AppShell.getResolver(), "firebase.test.lab"));
        }
        catch (Throwable t) {
            return false;
        }
    }
}
