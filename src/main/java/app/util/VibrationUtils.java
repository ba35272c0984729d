/*
 * Vibrates the device for the given number of milliseconds through the system Vibrator.
 */
package app.util;

import android.os.Vibrator;

public final class VibrationUtils {

    public static void vibrate2(long milliseconds) {
        final Vibrator vibrator = SystemServices.getVibrator();
        vibrator.vibrate(milliseconds);
    }

}
