/*
 * Handles screen-on and screen-off broadcasts. It makes sure the app is initialised, stores the
 * screen state in AppShell.isScreenOn and pauses or resumes NetworkManager. For any action it then
 * posts a screenStateChanged notification through Utils.post.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EventBus;

import sessionmanager.NetworkManager;

import app.util.AppLog;
import app.util.Utils;

public class ScreenStateReceiver extends BroadcastReceiver {
    private static void runPendingTasks() {
        EventBus.getInstance().postNotification(EventBus.screenStateChanged);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppShell.initApplication();
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            AppLog.logMessage("Screen On");
            AppShell.isScreenOn = true;
            NetworkManager.getInstance().setPaused(false, true);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            AppLog.logMessage("Screen off");
            AppShell.isScreenOn = false;
            NetworkManager.getInstance().setPaused(true, true);
        }
        // Runs for every action that arrives, including ones that changed no state.
        Utils.post(() -> runPendingTasks());
    }
}
