/*
 * Process-wide speakerphone switch. The holder class creates the single instance on the first
 * getInstance call, and speaker changes are applied to AudioManager on a background queue.
 */
package app.telecom;

import android.content.Context;
import android.media.AudioManager;

import com.cyvevo.ondjoss.AppShell;

import app.util.Utils;

public class SpeakerphoneController {
    /**
     * Null until setSpeakerEnabled is first called; from then on isSpeakerphoneOn reports this
     * last requested value instead of asking AudioManager.
     */
    private Boolean speakerOverride;

    private SpeakerphoneController() {
    }

    public static SpeakerphoneController getInstance() {
        return InstanceHolder.instance;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) AppShell.applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void setSpeakerphone(AudioManager am, boolean on) {
        am.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        if (speakerOverride == null) {
            AudioManager audioManager = getAudioManager();
            return audioManager.isSpeakerphoneOn();
        } else {
            return speakerOverride;
        }
    }

    public void setSpeakerEnabled(boolean enabled) {
        speakerOverride = enabled;

        AudioManager am = getAudioManager();
        // The request is recorded before the queued change runs, so a read right after this call
        // already sees the new state.
        Utils.globalQueue.postRunnable(() -> setSpeakerphone(am, enabled));
    }

    private static final class InstanceHolder {
        static final SpeakerphoneController instance = new SpeakerphoneController();
    }
}
