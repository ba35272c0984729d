/*
 * Places an outgoing call to the given address through TelecomManager.placeCall, passing the
 * extras bundle unchanged.
 */
package app.telecom;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;

public final class CallPlacer {
    public static void place(final TelecomManager tm,
                             final Uri address,
                             final Bundle extras) {
        tm.placeCall(address, extras);
    }
}
