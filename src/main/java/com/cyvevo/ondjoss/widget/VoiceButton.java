package com.cyvevo.ondjoss.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import java.io.File;

import audio.AudioPlayer;

import app.permission.RuntimePermissions;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import media.AudioAttachment;

/**
 * The microphone button of the compose bar. Holding it records a voice note through AudioPlayer;
 * sliding left reports the slide so the listener can cancel, sliding up locks the recording so
 * the finger can lift. Recording results go out on the EventBus (EVENT_RECORD_START, ..._STOP,
 * ..._CANCEL, ..._ERROR and EVENT_AUDIO_READY with the attachment, success and show-preview).
 */
public class VoiceButton extends FrameLayout {

    public interface Listener {
        void onVoiceRecordStart();

        /** The recording was cancelled. */
        void onVoiceRecordStop(boolean stopTrimming);

        /** The recording ended and is kept. */
        void onVoiceRecordEnd();

        /** The recording was locked: it goes on after the finger lifts. */
        void onVoiceRecordReset();

        void onRecordPermissionNeeded();

        /** slideDx is the horizontal offset from the press, xDelta the finger's x in the window. */
        void onSlide(float slideDx, float xDelta);
    }

    public final ImageButton micButton;
    private Listener listener;
    private long chatId;
    private boolean recording;
    private boolean locked;
    private float downX;
    private float downY;

    public VoiceButton(Context context) {
        super(context);
        micButton = new ImageButton(context);
        addView(micButton, new LayoutParams(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM));
        micButton.setBackground(ContextCompat.getDrawable(context, R.drawable.touch_highlight_background));
        micButton.setImageResource(R.drawable.ic_mic_blue_grey_500_24dp);
        micButton.setContentDescription(context.getString(R.string.voice_note));
        micButton.setOnTouchListener((view, event) -> onMicTouch(event));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The chat recordings are made for. */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Ends a running recording: true keeps it (as at the time limit), false cancels it. Does
     * nothing when no recording runs.
     */
    public void setRecordingLocked(boolean keep) {
        if (!recording) {
            return;
        }
        if (keep) {
            stopRecording();
        } else {
            recording = false;
            locked = false;
            if (listener != null) {
                listener.onVoiceRecordStop(false);
            }
        }
    }

    /** Ends a running recording and keeps it. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        locked = false;
        if (listener != null) {
            listener.onVoiceRecordEnd();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onMicTouch(MotionEvent event) {
        if (!micButton.isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording && !locked) {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (dy < -Utils.dpToPxRounded(60)) {
                        locked = true;
                        if (listener != null) {
                            listener.onVoiceRecordReset();
                        }
                    } else if (dx < 0 && listener != null) {
                        int[] origin = new int[2];
                        getRootView().getLocationOnScreen(origin);
                        listener.onSlide(dx, event.getRawX() - origin[0]);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (recording && !locked) {
                    stopRecording();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!locked) {
                    setRecordingLocked(false);
                }
                return true;
            default:
                return false;
        }
    }

    private void startRecording() {
        if (recording) {
            return;
        }
        if (!RuntimePermissions.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            if (listener != null) {
                listener.onRecordPermissionNeeded();
            }
            return;
        }
        recording = true;
        locked = false;
        if (listener != null) {
            listener.onVoiceRecordStart();
        }
        long dialogId = chatId;
        AudioPlayer.getInstance().startRecording(dialogId, (durationMs, file, waveform, canceled) ->
                onRecordingFinished(dialogId, durationMs, file, waveform, canceled));
        if (AudioPlayer.getInstance().isRecording()) {
            EventBus.getInstance().post(EventBus.EVENT_RECORD_START);
        } else {
            recording = false;
            if (listener != null) {
                listener.onVoiceRecordStop(false);
            }
            EventBus.getInstance().post(EventBus.EVENT_RECORD_ERROR);
        }
    }

    private static void onRecordingFinished(long dialogId, long durationMs, File file, byte[] waveform, boolean canceled) {
        if (canceled || file == null) {
            EventBus.getInstance().post(EventBus.EVENT_RECORD_CANCEL);
            EventBus.getInstance().post(EventBus.EVENT_AUDIO_READY, null, false, false);
            return;
        }
        AudioAttachment attachment = new AudioAttachment();
        // 13 is a recorded voice note.
        attachment.type = 13;
        attachment.path = file.getAbsolutePath();
        attachment.mimeType = "audio/mp4";
        attachment.size = file.length();
        attachment.duration = (int) (durationMs / 1000);
        attachment.data = waveform;
        attachment.dialogId = dialogId;
        EventBus.getInstance().post(EventBus.EVENT_RECORD_STOP);
        EventBus.getInstance().post(EventBus.EVENT_AUDIO_READY, attachment, true, true);
    }
}
