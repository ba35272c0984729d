/*
 * Static call-control entry points for mute, hang-up, hold, speaker, audio mode, video, and
 * call-state and audio-route notifications, each taking an Object as its first argument.
 */
package app.telecom;

/**
 * Call control hooks for the call screens and the call banner; all of them are currently no-ops.
 */
public final class VoIPServiceControls {

    public static void setMicrophoneMuted(final Object s, final boolean mute) {
    }

    public static void hangUp(final Object s) {
    }

    public static void setOnHold(final Object s, final boolean hold) {
    }

    /**
     * Takes the new state before the previous one.
     */
    public static void setCallState(final Object s, final int newState, final int oldState) {
    }

    public static void setSpeakerOn(final Object s, final boolean on) {
    }

    public static void setAudioMode(Object s, int mode) {

    }

    public static void setVideoEnabled(Object s, boolean b) {

    }

    public static void onAudioRouteChanged(Object s, int route) {
    }

    public static void onBluetoothScoChanged(Object s, boolean on) {
    }

    public static void onConnectionResult(Object s, boolean success) {
    }

    public static void onModeChanged(Object s, int mode) {
    }

    /**
     * Audio and microphone states arrive as separate ints.
     */
    public static void onMediaStateUpdated(Object s, int audioState, int micState) {
    }

    public static void onAudioStateChanged(Object s, boolean state) {
    }

    public static void onCallReady(Object s) {
    }

    public static void onActiveInCallChanged(Object s, boolean active) {
    }

    public static void show(Object s) {
    }
}
