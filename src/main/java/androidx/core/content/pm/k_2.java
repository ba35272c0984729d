/*
 * Static helper returning whether the given ShortcutManager reports pinned-shortcut requests as
 * supported.
 */
package androidx.core.content.pm;

import android.content.pm.ShortcutManager;

public final class k_2 {
    public static boolean a(ShortcutManager shortcutMgr) {
        return shortcutMgr.isRequestPinShortcutSupported();
    }
}
