package audio;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EventBus;

import java.io.File;

import app.chat.message.MessageItem;
import app.util.MediaFiles;

/**
 * Plays voice messages and audio files one at a time with MediaPlayer, and records voice notes
 * with MediaRecorder. Playback progress is kept on the message (scrollOffset, 0..1) and posted on
 * the EventBus. Use it from the main thread.
 */
public class AudioPlayer {

    public interface RecordingCallback {
        /** canceled: the recording was discarded and the file deleted. */
        void onRecordingFinished(long durationMs, File file, byte[] waveform, boolean canceled);
    }

    private static volatile AudioPlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MessageItem playingMessage;
    private boolean paused;
    private boolean autoPlay = true;
    private float playbackSpeed = 1.0F;
    private TextureView textureView;
    private Surface surface;

    private MediaRecorder recorder;
    private File recordingFile;
    private long recordingStart;
    private RecordingCallback recordingCallback;
    private long activeChatId;
    private MessageItem replyMessage;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            MediaPlayer p = player;
            MessageItem message = playingMessage;
            if (p == null || message == null || paused) {
                return;
            }
            int duration = p.getDuration();
            if (duration > 0) {
                message.scrollOffset = p.getCurrentPosition() / (float) duration;
                EventBus.getInstance().postEvent(EventBus.audioProgressChanged, message.getId());
            }
            handler.postDelayed(this, 100);
        }
    };

    public static AudioPlayer getInstance() {
        AudioPlayer p = instance;
        if (p == null) {
            synchronized (AudioPlayer.class) {
                p = instance;
                if (p == null) {
                    instance = p = new AudioPlayer();
                }
            }
        }
        return p;
    }

    /**
     * Plays the message's file from where it was left, or resumes it when it is the paused one.
     * Returns false when the file cannot be played.
     */
    public boolean playMessage(MessageItem message) {
        if (message == null) {
            return false;
        }
        if (player != null && isPlayingMessage(message)) {
            if (paused) {
                player.start();
                paused = false;
                handler.post(progressTick);
                EventBus.getInstance().postEvent(EventBus.audioPlayStateChanged, message.getId());
            }
            return true;
        }
        cleanupPlayer(true);
        // A file downloaded since the message was loaded is found again.
        message.checkFiles();
        String path = message.getFilePath();
        if (path == null || !new File(path).exists()) {
            return false;
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(path);
            p.prepare();
        } catch (Exception e) {
            p.release();
            return false;
        }
        p.setOnCompletionListener(mp -> onCompleted());
        player = p;
        playingMessage = message;
        paused = false;
        attachSurface();
        applySpeed();
        float offset = message.scrollOffset;
        if (offset > 0 && offset < 1 && p.getDuration() > 0) {
            p.seekTo((int) (p.getDuration() * offset));
        }
        p.start();
        handler.post(progressTick);
        EventBus.getInstance().postEvent(EventBus.audioPlaybackStarted, message);
        EventBus.getInstance().postEvent(EventBus.audioPlayStateChanged, message.getId());
        return true;
    }

    public boolean pauseMessage(MessageItem message) {
        if (player == null || !isPlayingMessage(message) || paused) {
            return false;
        }
        player.pause();
        paused = true;
        handler.removeCallbacks(progressTick);
        EventBus.getInstance().postEvent(EventBus.audioPlayStateChanged, message.getId());
        return true;
    }

    public boolean isPlayingMessage(MessageItem message) {
        return message != null && playingMessage != null && playingMessage.getId() == message.getId();
    }

    public boolean isPaused() {
        return paused;
    }

    public MessageItem getPlayingMessage() {
        return playingMessage;
    }

    /** Seeks the playing message to a fraction of its length. */
    public boolean setProgress(MessageItem message, float progress) {
        if (player == null || !isPlayingMessage(message)) {
            return false;
        }
        int duration = player.getDuration();
        if (duration > 0) {
            player.seekTo((int) (duration * progress));
            message.scrollOffset = progress;
        }
        return true;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        applySpeed();
    }

    private void applySpeed() {
        MediaPlayer p = player;
        if (p != null) {
            boolean wasPaused = paused;
            try {
                p.setPlaybackParams(p.getPlaybackParams().setSpeed(playbackSpeed));
                // Setting a speed resumes a paused player
                if (wasPaused) {
                    p.pause();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Shows the video of a round video message in this view; null shows none. */
    public void setTextureView(TextureView view) {
        textureView = view;
        attachSurface();
    }

    private void attachSurface() {
        MediaPlayer p = player;
        if (p == null) {
            return;
        }
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        Surface old = surface;
        surface = texture == null ? null : new Surface(texture);
        p.setSurface(surface);
        if (old != null) {
            old.release();
        }
    }

    private void onCompleted() {
        MessageItem message = playingMessage;
        if (message != null) {
            message.scrollOffset = 0;
        }
        cleanupPlayer(true);
    }

    /** Stops and frees the player; with notify the views hear that playback stopped. */
    public void cleanupPlayer(boolean notify) {
        handler.removeCallbacks(progressTick);
        MediaPlayer p = player;
        MessageItem message = playingMessage;
        player = null;
        playingMessage = null;
        paused = false;
        if (p != null) {
            try {
                p.stop();
            } catch (IllegalStateException ignored) {
            }
            p.release();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (notify && message != null) {
            EventBus.getInstance().postEvent(EventBus.audioPlaybackStopped, message);
            EventBus.getInstance().postEvent(EventBus.audioPlayStateChanged, message.getId());
        }
    }

    /** Stops playback and any recording, as when the account changes. */
    public void reset() {
        cleanupPlayer(false);
        stopVoiceRecord(true, false);
        autoPlay = true;
        replyMessage = null;
        activeChatId = 0;
    }

    public void setActiveChat(long chatId, MessageItem reply) {
        activeChatId = chatId;
        if (reply != null) {
            replyMessage = reply;
        }
    }

    public void setReplyMessage(MessageItem message) {
        replyMessage = message;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Records a voice note for the chat; the file is handed to callback when it stops. */
    public void startRecording(long chatId, RecordingCallback callback) {
        stopVoiceRecord(true, false);
        cleanupPlayer(true);
        activeChatId = chatId;
        recordingCallback = callback;
        File file = new File(MediaFiles.getCacheDirectory(), "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = new MediaRecorder(AppShell.context);
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(48000);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            file.delete();
            recordingCallback = null;
            if (callback != null) {
                callback.onRecordingFinished(0, file, null, true);
            }
            return;
        }
        recorder = r;
        recordingFile = file;
        recordingStart = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the recording. cancel deletes the file; notify hands the result to the recording's
     * callback.
     */
    public void stopVoiceRecord(boolean cancel, boolean notify) {
        MediaRecorder r = recorder;
        if (r == null) {
            return;
        }
        recorder = null;
        long duration = SystemClock.elapsedRealtime() - recordingStart;
        boolean failed = false;
        try {
            r.stop();
        } catch (RuntimeException e) {
            // Stopping right after start leaves no valid file
            failed = true;
        }
        r.release();
        File file = recordingFile;
        RecordingCallback callback = recordingCallback;
        recordingFile = null;
        recordingCallback = null;
        boolean canceled = cancel || failed;
        if (canceled && file != null) {
            file.delete();
        }
        if (notify && callback != null) {
            callback.onRecordingFinished(duration, file, null, canceled);
        }
    }
}
