/*
 * Reports a new incoming call for the given phone account to Telecom via addNewIncomingCall,
 * passing the extras bundle unchanged.
 */
package app.telecom;

import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public final class IncomingCallAdder {

    public static void add(final TelecomManager tm,
                           final PhoneAccountHandle handle,
                           final Bundle extras) {
        tm.addNewIncomingCall(handle, extras);
    }
}
