package app.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.cyvevo.ondjoss.AppShell;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one video (or audio) file into a TextureView with ExoPlayer, and reports size, state,
 * first frame and errors to its listeners. Playback states are ExoPlayer's: 1 idle,
 * 2 buffering, 3 ready, 4 ended. Use it from the main thread.
 */
public class VideoPlayer implements Player.Listener, TextureView.SurfaceTextureListener {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(VideoPlayer player, Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);

        /** Returns true when the listener keeps the surface texture itself. */
        boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture);
    }

    public interface Delegate extends Listener {
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private ExoPlayer player;
    private TextureView textureView;
    private Surface surface;

    private ExoPlayer ensurePlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(AppShell.context).build();
            player.addListener(this);
            if (surface == null && textureView != null && textureView.isAvailable()) {
                surface = new Surface(textureView.getSurfaceTexture());
            }
            if (surface != null) {
                player.setVideoSurface(surface);
            }
        }
        return player;
    }

    public void setDelegate(Delegate delegate) {
        listeners.clear();
        if (delegate != null) {
            listeners.add(delegate);
        }
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /** type: "hls", "dash", "ss" for streams, anything else for a plain file. */
    public void preparePlayer(Uri uri, String type) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if ("hls".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if ("dash".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if ("ss".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_SS);
        }
        ExoPlayer p = ensurePlayer();
        p.setMediaItem(item.build());
        p.prepare();
    }

    public void setTextureView(TextureView view) {
        if (textureView == view) {
            return;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
        releaseSurface();
        textureView = view;
        if (view != null) {
            view.setSurfaceTextureListener(this);
            if (view.isAvailable()) {
                attachSurface(view.getSurfaceTexture());
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        ensurePlayer().setPlayWhenReady(playWhenReady);
    }

    public void play() {
        ensurePlayer().play();
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /** Milliseconds, 0 while unknown. */
    public long getDuration() {
        if (player == null) {
            return 0;
        }
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /** Silences the sound track without stopping playback. */
    public void setMute(boolean mute) {
        ensurePlayer().setVolume(mute ? 0.0F : 1.0F);
    }

    public void setPlaybackSpeed(float speed) {
        ensurePlayer().setPlaybackParameters(new PlaybackParameters(speed));
    }

    /**
     * Frees the decoder. With async the release runs after the current main-thread work, so a
     * page that is being swapped out does not stall the swap.
     */
    public void releasePlayer(boolean async) {
        ExoPlayer p = player;
        releaseSurface();
        player = null;
        if (p == null) {
            return;
        }
        p.removeListener(this);
        if (async) {
            new Handler(Looper.getMainLooper()).post(p::release);
        } else {
            p.release();
        }
    }

    private void attachSurface(SurfaceTexture texture) {
        releaseSurface();
        surface = new Surface(texture);
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    private void releaseSurface() {
        if (surface != null) {
            if (player != null) {
                player.clearVideoSurface(surface);
            }
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        notifyState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        notifyState();
    }

    private void notifyState() {
        if (player == null) {
            return;
        }
        boolean playWhenReady = player.getPlayWhenReady();
        int state = player.getPlaybackState();
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Exception cause = error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
        for (Listener listener : listeners) {
            listener.onError(this, cause);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        for (Listener listener : listeners) {
            listener.onRenderedFirstFrame();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        attachSurface(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        boolean kept = false;
        for (Listener listener : listeners) {
            kept |= listener.onSurfaceDestroyed(texture);
        }
        releaseSurface();
        return !kept;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        for (Listener listener : listeners) {
            listener.onSurfaceTextureUpdated(texture);
        }
    }
}
