package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A short notice about a chat: the title (or none) and the text, with an OK button.
 */
public final class ChatDialog {

    private ChatDialog() {
    }

    public static AlertDialog show(Activity activity, String title, String text, long chatId) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.show();
    }
}
