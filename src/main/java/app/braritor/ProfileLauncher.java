package app.braritor;

import android.app.Activity;
import android.view.View;

import app.chat.AvatarHost;

/**
 * Opens a user's or chat's avatar full size from the row that shows it.
 */
public final class ProfileLauncher {

    private ProfileLauncher() {
    }

    public static void open(Activity activity, AvatarHost holder, String title, String pictureUrl, View overlay) {
        ConversationMenu.showAvatarPreview(activity, holder, title, pictureUrl, overlay);
    }
}
