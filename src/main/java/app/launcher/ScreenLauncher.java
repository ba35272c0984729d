package app.launcher;

import android.app.Activity;
import android.content.Intent;

import com.cyvevo.ondjoss.ui.splash.SplashActivity;

/**
 * Starts the app again from its launcher screen in a fresh task, as after a change of account or
 * phone number, and closes the screen it is called from.
 */
public final class ScreenLauncher {

    private ScreenLauncher() {
    }

    public static void launch(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
