package dialogs;

import android.app.Activity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.data.DataManager;


/**
 * Asks before disconnecting this device: on confirmation the session is closed on the server,
 * local data is cleared and the app starts again from its launcher.
 */
public final class DeleteDialog {

    private DeleteDialog() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogBuilder.create(activity)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.disconnect)
                .setPositiveButton(R.string.disconnect, (dialog, which) -> disconnect(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static void disconnect(Activity activity) {
        // The activity hears LOGGED_OUT and starts again from the launcher.
        DataManager.getInstance().performLogout(1);
    }
}
