/*
 * Registers a PhoneAccount with the system Telecom service through
 * TelecomManager.registerPhoneAccount.
 */
package app.telecom;

import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

public final class PhoneAccountRegistrar {
    public static void register(final TelecomManager tm,
                                final PhoneAccount account) {
        tm.registerPhoneAccount(account);
    }
}
