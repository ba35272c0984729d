package app.telecom;

import com.cyvevo.ondjoss.service.voip.VoIPService;

/**
 * Call control hooks for VoIPService.CallSession; all of them are currently no-ops.
 */
public final class VoIPServiceControls {

    public static void setMicrophoneMuted(final VoIPService.CallSession s, final boolean mute) {
    }

    public static void hangUp(final VoIPService.CallSession s) {
    }

    public static void setOnHold(final VoIPService.CallSession s, final boolean hold) {
    }

    /**
     * Both states are accepted and ignored, so nothing reacts to state transitions yet.
     */
    public static void setCallState(final VoIPService.CallSession s, final int newState, final int oldState) {
    }

    public static void setSpeakerOn(final VoIPService.CallSession s, final boolean on) {
    }

    /**
     * The mode value is ignored; calling this does not change audio routing.
     */
    public static void setAudioMode(VoIPService.CallSession s, int mode) {

    }

    public static void setVideoEnabled(VoIPService.CallSession s, boolean b) {

    }
}
