/*
 * Enum singleton holding one CallSnapshot for handoff; takePending returns it and clears the slot,
 * so a second take yields null.
 */
package app.chat.detail;

import calls.CallSnapshot;

public enum PendingHolder {
    INSTANCE;

    public static CallSnapshot takePending() {
        final CallSnapshot res = INSTANCE.pending;
        INSTANCE.pending = null;
        return res;
    }

    public static void setPending(CallSnapshot snapshot) {
        INSTANCE.pending = snapshot;
    }

    private CallSnapshot pending;
}
