/*
 * Plays 16-bit PCM audio held in a ShortBuffer through an AudioTrack in streaming mode. start()
 * launches a writer thread that copies the buffer, one block at a time, from the current offset
 * into the track. stop() ends that thread and flushes the track. seekTo() moves the offset in
 * whole frames and restarts playback. The playback position is the seek offset plus the track's
 * head position. A notification marker placed at the last frame stops the player and tells the end
 * listener.
 */
package app.ralletia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ShortBuffer;

import soundfile.AudioSource;

class AudioStreamPlayer {

    private AudioTrack audioTrack;
    /**
     * Interleaved samples, so sample index = frame index × channels.
     */
    private ShortBuffer track;
    private short[] pcmBuffer;
    private int sampleRate;
    private int channels;
    private int totalFrames;
    /**
     * Frame where the current run began; the track's head position counts from this point.
     */
    private int offsetFrames;
    private Thread writerThread;
    /**
     * Checked by the writer thread on each block, so setting it false ends the loop.
     */
    private volatile boolean playing;
    private OnPlaybackEndListener endListener;

    public AudioStreamPlayer(AudioSource audio) {
        this(audio.getSamples(), audio.getSampleRate(), audio.getChannels(), audio.getNumFrames());
    }

    public AudioStreamPlayer(ShortBuffer track, int sampleRate, int channels, int totalFrames) {
        this.track = track;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.totalFrames = totalFrames;
        this.offsetFrames = 0;
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        int minSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
        );
        /* Keep at least one second of audio in the buffer */
        if (minSize < 2*channels*sampleRate) {
            // At 44100 Hz stereo this gives 176400 bytes, so pcmBuffer holds 88200 shorts, which
            // is 44100 frames.
            minSize = 2*channels*sampleRate;
        }
        this.pcmBuffer = new short[minSize/2];  // /2 because 16 Bit sample size

        this.audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                pcmBuffer.length*2,    // *2 because 16 Bit sample size
                AudioTrack.MODE_STREAM);
        // The marker is relative to the head position, which starts at 0 for each run.
        audioTrack.setNotificationMarkerPosition(totalFrames - 1);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // Stopping first ends the writer thread before the listener runs.
                AudioStreamPlayer.this.stop();
                if (AudioStreamPlayer.this.endListener != null) {
                    AudioStreamPlayer.this.endListener.onPlaybackEnded();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        this.writerThread = null;
        this.playing = true;
        this.endListener = null;
    }

    public int getCurrentPosition() {
        // Frames are converted to milliseconds; with offset 22050, head 22050 and 44100 Hz the
        // result is 1000 ms.
        return (int) ( (double)(offsetFrames + audioTrack.getPlaybackHeadPosition()) * (1000.0 / (double)sampleRate) );
    }

    public boolean isPaused() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    public boolean isActivelyPlaying() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void pause() {
        if (isActivelyPlaying()) {
            audioTrack.pause();
        }
    }

    public void seekTo(int millis) {
        boolean wasPlaying = isActivelyPlaying();

        //  This will set audioTrack.getPlaybackHeadPosition() = 0
        this.stop();

        // For example, 1500 ms at 44100 Hz gives frame 66150, clamped to totalFrames.
        this.offsetFrames = (int)((double)millis * ((double)sampleRate / 1000.0));
        if (this.offsetFrames > this.totalFrames) {
            this.offsetFrames = this.totalFrames;
        }

        // Because the head restarts at 0 after stop(), the offset is subtracted to keep the marker
        // on the track's last frame.
        audioTrack.setNotificationMarkerPosition(totalFrames - 1 - offsetFrames);

        if (wasPlaying) {
            this.start();
        }
    }

    public interface OnPlaybackEndListener {
        void onPlaybackEnded();
    }

    public void setOnCompletionListener(OnPlaybackEndListener endListener) {
        this.endListener = endListener;
    }

    public void start() {
        if (isActivelyPlaying()) {
            return;
        }
        // A paused track still has its writer thread and queued data, so it only needs to resume.
        if (isPaused()) {
            this.audioTrack.play();
            return;
        }
        this.playing = true;
        // Drops any stale data before the new writer thread fills the track.
        this.audioTrack.flush();
        this.audioTrack.play();
        this.writerThread = new Thread() {
            @Override
            public void run() {
                track.position(offsetFrames*channels);
                while (track.position() < totalFrames*channels && playing) {
                    int remaining = totalFrames*channels - track.position();
                    if (remaining >= pcmBuffer.length) {
                        track.get(pcmBuffer);
                    } else {
                        // Pad the tail of the last block with silence
                        for (int i = remaining; i < pcmBuffer.length; i++) {
                            pcmBuffer[i] = 0;
                        }
                        track.get(pcmBuffer, 0, remaining);
                    }
                    // The whole block is always written, so the zero padding in the last block
                    // plays as silence past the final frame.
                    audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                }
            }
        };
        this.writerThread.start();
    }

    public void stop() {

        // Already stopped: there is no writer to end and nothing to flush.
        if (!isActivelyPlaying() && !isPaused()) {
            return;
        }

        this.playing = false;
        this.audioTrack.pause();
        this.audioTrack.stop();

        if (this.writerThread != null) {
            try {
                // Waits for the writer loop to see playing == false and exit, so the flush that
                // follows discards no data still being written.
                this.writerThread.join();
            } catch (final InterruptedException ex) {
            }
            this.writerThread = null;
        }

        this.audioTrack.flush();
    }
}
