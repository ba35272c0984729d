/*
 * Static helper that asks the given ShortcutManager to pin a shortcut, passing the IntentSender
 * through and returning the platform's boolean result.
 */
package androidx.core.content.pm;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class j_2 {
    public static boolean a(ShortcutManager shortcutManager, ShortcutInfo info, IntentSender intentSender) {
        return shortcutManager.requestPinShortcut(info, intentSender);
    }
}
