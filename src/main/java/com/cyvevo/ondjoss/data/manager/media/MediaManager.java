/*
 * Runs an app-wide media singleton with four jobs: it scans images and videos into albums, plays
 * one chat message at a time, records voice notes into an ogg file and runs queued video encodes
 * one after another. Playback state is shared by the player listeners, a 16 ms progress timer and
 * the audio-focus callbacks. Recording passes PCM buffers from the record queue to the
 * file-encoding queue, and from there to native frame writes. Encoding keeps the running job at
 * the head of encodeQueue until the UI-thread result handler removes it and starts the next job.
 * The media library is reloaded on a background queue, with MediaStore change notifications
 * debounced.
 */
package com.cyvevo.ondjoss.data.manager.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.TaskQueue;
import com.cyvevo.ondjoss.components.encoder.AudioFileEncoder;
import com.cyvevo.ondjoss.components.player.AudioFocusResult;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.AppDatabase;
import com.cyvevo.ondjoss.data.db.model.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.models.AudioDraft;
import com.cyvevo.ondjoss.data.manager.media.models.AudioItem;
import com.cyvevo.ondjoss.data.manager.media.models.EncodeParams;
import com.cyvevo.ondjoss.data.manager.media.models.MediaAlbum;
import com.cyvevo.ondjoss.data.manager.media.models.MediaItem;
import com.cyvevo.ondjoss.helpers.PermissionHelper;
import com.cyvevo.ondjoss.jobs.MessageUpdateEvent;
import com.cyvevo.ondjoss.jobs.SendStoryTask;
import com.cyvevo.ondjoss.service.VideoEncodingService;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.SystemServices;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the focus listener so it can duck, pause and resume playback, and the event listener
 * so it can pause when a different player announces itself.
 */
public class MediaManager implements AudioManager.OnAudioFocusChangeListener, EventBus.EventListener {

    /**
     * Created lazily by getInstance; every caller shares this one instance.
     */
    private static MediaManager sInstance;
    /**
     * Guards creating and cancelling progressTimer, so that only one timer is live at a time.
     */
    private final Object timerLock = new Object();
    private final Object positionLock = new Object();
    /**
     * Guards the cancelled flag of EncodeParams between the UI thread, which resets or sets it,
     * and the encoder thread, which reads it.
     */
    private final Object stateLock = new Object();

    /**
     * Last known playback position in milliseconds; it is set from seeks and progress ticks and
     * reset to 0 on start and stop.
     */
    private float playbackPositionMs;
    /**
     * Seek target kept as a fraction from 0 to 1 while the audio duration is still unknown; 0
     * means no seek is waiting, and the player listener applies and clears it.
     */
    private float pendingSeekFraction;
    private boolean paused;

    private AudioFocusResult audioPlayer;
    private AudioFocusResult videoPlayer;
    private TextureView videoView;
    private ChatMessage currentMessage;
    /**
     * Applied by startPlayback only to voice messages and only when above 1; setPlaybackSpeed
     * pushes it to a live player right away.
     */
    private float playbackSpeed;
    private Timer progressTimer;
    private ChatMessage sourceMessage;

    private TaskQueue recordQueue;
    /**
     * Staging area of 1920 direct bytes that collects PCM until a whole frame can go to
     * writeFrame.
     */
    private ByteBuffer frameBuffer;
    private long recordStartTime;
    /**
     * Duration written so far, increased by 60 ms for each full 1920-byte frame at 16 kHz.
     */
    private long recordedMillis;
    private RecordCallback recordCallback;
    /**
     * Second flag saved by stopVoiceRecording, read back as finishRecorder's save argument once
     * the read loop ends.
     */
    private boolean cancelRecording;
    /**
     * First flag saved by stopVoiceRecording, read back as finishRecorder's cancel argument once
     * the read loop ends.
     */
    private boolean finishRecording;
    private File recordFile;
    private AudioDraft draft;
    private TaskQueue fileEncodingQueue;

    private ArrayList<MediaAlbum> mediaAlbums;
    private ArrayList<MediaAlbum> photoAlbums;
    private boolean resumeOnFocus;
    /**
     * 0 means no focus, 1 means told to duck (volume 0.2), 2 means focus granted or regained.
     */
    private int audioFocusState = 0;
    /**
     * The debounced reload waiting on AppShell.handler; kept so a newer change can remove it.
     */
    private Runnable pendingRefresh;
    private final AtomicBoolean mediaLoaded = new AtomicBoolean(false);
    private final AtomicBoolean mediaLoading = new AtomicBoolean(false);
    /**
     * Fixed 1024-entry amplitude preview, rebuilt by the read loop as samples arrive and converted
     * by getWaveform2 when the recording is saved.
     */
    private short[] waveform = new short[1024];
    /**
     * Delayed start task; stopRecording uses it to remove a start that has not run yet, and
     * isRecording treats it as recording.
     */
    private Runnable pendingStart;
    /**
     * Reusable direct PCM buffers; the pool is only touched from tasks on recordQueue.
     */
    private ArrayList<ByteBuffer> bufferPool = new ArrayList<>();
    private AudioRecord recorder;
    /**
     * Bytes per read buffer; initBuffers replaces it with the platform minimum, and 1280 stays
     * when that query fails.
     */
    private int bufferSize = 1280;
    private int sampleRate = 16000;
    /**
     * Running count of 16-bit samples read, used to split the waveform between old and new audio.
     */
    private long samplesWritten;

    /**
     * FIFO of encode jobs; index 0 is the job being encoded and stays in the list until its result
     * is handled.
     */
    private ArrayList<PendingEncode> encodeQueue = new ArrayList<>();

    /**
     * Column order matters: loadMediaAlbums reads the columns by index 0 to 5, and index 4 is
     * DATE_MODIFIED above API 28 and DATE_TAKEN otherwise.
     */
    private static final String[] imageProjection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            Build.VERSION.SDK_INT > 28 ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION
    };

    /**
     * Same layout as the image columns, except that index 5 is DURATION in milliseconds.
     */
    private static final String[] videoProjection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            Build.VERSION.SDK_INT > 28 ? MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DURATION
    };

    /**
     * Read by index in loadAudioTracks: 0 id, 1 artist, 2 title, 3 path, 4 display name, 5
     * duration in milliseconds.
     */
    private static final String[] audioProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
    };

    /**
     * Runnable wrapper that hands one queued job to the singleton's encodePendingVideo.
     */
    private static class EncodeTask implements Runnable {

        private final PendingEncode encodeTask;

        EncodeTask(PendingEncode task) {
            encodeTask = task;
        }

        /**
         * Returns at once: a dispatcher thread starts a worker thread for the encode and joins it,
         * so the caller, usually the UI thread, never blocks; errors from the join are only
         * logged.
         */
        static void encodeInBackground(PendingEncode item) {
            Thread dispatch = new Thread(() -> {
                try {
                    EncodeTask encodeTask = new EncodeTask(item);
                    Thread worker = new Thread(encodeTask);
                    worker.start();
                    worker.join();
                } catch (Exception e) {
                    FastLog.d(e);
                }
            });
            dispatch.start();
        }

        @Override
        public void run() {
            MediaManager.getInstance().encodePendingVideo(encodeTask);
        }

    }

    /**
     * Private so that getInstance is the only way to build the manager; both queues run at maximum
     * thread priority for audio capture and file writing.
     */
    private MediaManager() {
        recordQueue = new TaskQueue("recordQueue");
        recordQueue.setPriority(Thread.MAX_PRIORITY);

        fileEncodingQueue = new TaskQueue("fileEncodingQueue");
        fileEncodingQueue.setPriority(Thread.MAX_PRIORITY);

        // Its 1920 bytes are 960 samples, or 60 ms of mono 16-bit audio at 16 kHz, per native
        // frame write.
        frameBuffer = ByteBuffer.allocateDirect(1920);

        // Runs on recordQueue so the pool is filled on the same queue that later takes buffers
        // from it.
        recordQueue.post(this::initBuffers);

        // Without storage read permission, MediaStore changes are not observed.
        if (PermissionHelper.hasPermission(AppShell.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                AppShell.getResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, new MediaObserver());
            } catch (Exception e) {
                FastLog.d(e);
            }
            try {
                AppShell.getResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, new MediaObserver());
            } catch (Exception e) {
                FastLog.d(e);
            }
        }

        // Subscribes on the UI thread, whichever thread first called getInstance.
        DimenUtils.runOnUi(this::subscribeEvents);
    }

    /**
     * Sizes the read buffers for 16 kHz mono 16-bit capture and fills the pool with five of them.
     */
    private void initBuffers() {
        try {
            sampleRate = 16000;
            int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the format is unsupported; 1280
            // bytes, or 40 ms at 16 kHz, is used then.
            bufferSize = size > 0 ? size : 1280;
            for (int i = 0; i < 5; i++) {
                ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);
                // Native byte order lets the read loop pull samples with getShort in the order the
                // recorder wrote them.
                buf.order(ByteOrder.nativeOrder());
                bufferPool.add(buf);
            }
        } catch (Exception e) {
            FastLog.d(e);
        }
    }

    private void subscribeEvents() {
        EventBus.getInstance().register(this, EventBus.PLAYER_CHANGED);
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized MediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaManager();
        }
        return sInstance;
    }

    /**
     * Runs on a background queue and builds two album lists from MediaStore: allAlbums holds
     * images and videos, photoOnlyAlbums holds images only, and each has a synthetic album with id
     * 0 plus one album per bucket. The fields and the loaded flag are set only after both scans
     * finish, and a MEDIA_LOADED event then goes out on the UI thread. On an exception the loading
     * flag is cleared and the lists from the last load stay.
     */
    private void loadMediaAlbums() {
        mediaLoading.set(true);
        ArrayList<MediaAlbum> allAlbums = new ArrayList<>();
        ArrayList<MediaAlbum> photoOnlyAlbums = new ArrayList<>();
        SparseArray<MediaAlbum> albumIndex = new SparseArray<>();
        SparseArray<MediaAlbum> photoAlbumIndex = new SparseArray<>();
        Integer cameraAlbumId = null;
        Integer cameraPhotoId = null;
        String cameraPath = null;
        try {
            // Items under DCIM/Camera/ mark the camera bucket; if the directory lookup fails,
            // cameraPath stays null and no bucket is promoted.
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            cameraPath = dcimDir.getAbsolutePath() + "/Camera/";
        } catch (Exception e) {
            FastLog.d(e);
        }
        // Rows come sorted by DATE_TAKEN, newest first, even where column 4 holds DATE_MODIFIED;
        // each album is re-sorted on that column at the end.
        Cursor cursor = MediaStore.Images.Media.query(AppShell.getResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        try {
            MediaAlbum photoAlbum = null;
            MediaAlbum mediaAlbum = null;
            if (cursor != null) {
                int id;
                int bucketId;
                String bucketName;
                String path;
                long dateTaken;
                int orientation;
                while (cursor.moveToNext()) {
                    try {
                        // Rows with unreadable columns or an empty path are skipped and do not end
                        // the scan.
                        id = cursor.getInt(0);
                        bucketId = cursor.getInt(1);
                        bucketName = cursor.getString(2);
                        path = cursor.getString(3);
                        dateTaken = cursor.getLong(4);
                        orientation = cursor.getInt(5);
                    } catch (IllegalStateException ise) {
                        FastLog.d(ise);
                        continue;
                    } catch (Exception e) {
                        FastLog.d(e);
                        continue;
                    }
                    if (DimenUtils.isEmpty(path)) {
                        continue;
                    }
                    MediaItem item = new MediaItem(bucketId, id, dateTaken, path, orientation, false);
                    // The first usable row creates the synthetic all-photos and all-media albums,
                    // each inserted at index 0 with bucket id 0 and that row as its first item.
                    if (photoAlbum == null) {
                        photoAlbum = new MediaAlbum(0, AppShell.getContext().getString(R.string.all_photos), item);
                        photoOnlyAlbums.add(0, photoAlbum);
                    }
                    if (mediaAlbum == null) {
                        mediaAlbum = new MediaAlbum(0, AppShell.getContext().getString(R.string.all_media), item);
                        allAlbums.add(0, mediaAlbum);
                    }
                    photoAlbum.addItem(item);
                    mediaAlbum.addItem(item);
                    MediaAlbum album = albumIndex.get(bucketId);
                    if (album == null) {
                        album = new MediaAlbum(bucketId, bucketName, item);
                        albumIndex.put(bucketId, album);
                        // Only the first new bucket whose path lies under the camera directory
                        // goes to the front, so it ends up ahead of the synthetic album; every
                        // other bucket is appended in the order it was first seen.
                        if (cameraAlbumId == null && cameraPath != null && path.startsWith(cameraPath)) {
                            allAlbums.add(0, album);
                            cameraAlbumId = bucketId;
                        } else {
                            allAlbums.add(album);
                        }
                    }
                    album.addItem(item);
                    MediaAlbum photoOnlyAlbum = photoAlbumIndex.get(bucketId);
                    if (photoOnlyAlbum == null) {
                        photoOnlyAlbum = new MediaAlbum(bucketId, bucketName, item);
                        photoAlbumIndex.put(bucketId, photoOnlyAlbum);
                        if (cameraPhotoId == null && cameraPath != null && path.startsWith(cameraPath)) {
                            photoOnlyAlbums.add(0, photoOnlyAlbum);
                            cameraPhotoId = bucketId;
                        } else {
                            photoOnlyAlbums.add(photoOnlyAlbum);
                        }
                    }
                    photoOnlyAlbum.addItem(item);
                }
                cursor.close();
                // Videos are queried only when the image cursor was non-null, and they are added
                // to allAlbums alone.
                cursor = AppShell.getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null,
                        MediaStore.Video.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    MediaAlbum videoAlbum = null;
                    while (cursor.moveToNext()) {
                        int videoId;
                        int videoBucketId;
                        String videoBucketName;
                        String videoPath;
                        long videoDate;
                        int duration;
                        try {
                            videoId = cursor.getInt(0);
                            videoBucketId = cursor.getInt(1);
                            videoBucketName = cursor.getString(2);
                            videoPath = cursor.getString(3);
                            videoDate = cursor.getLong(4);
                            // Milliseconds to whole seconds; MediaItem's fifth argument carries
                            // orientation for images and this duration for videos.
                            duration = (int) (cursor.getLong(5) / 1000);
                        } catch (IllegalStateException ise) {
                            FastLog.d(ise);
                            continue;
                        } catch (Exception e) {
                            FastLog.d(e);
                            continue;
                        }
                        if (DimenUtils.isEmpty(videoPath)) {
                            continue;
                        }
                        MediaItem item = new MediaItem(videoBucketId, videoId, videoDate, videoPath, duration, true);
                        if (videoAlbum == null) {
                            videoAlbum = new MediaAlbum(0, AppShell.getContext().getString(R.string.all_videos), item);
                            // Places all-videos after whichever synthetic albums exist: index 2
                            // when all-media and all-photos were both created, 1 with one of them,
                            // 0 with none.
                            allAlbums.add((mediaAlbum != null ? 1 : 0) + (photoAlbum != null ? 1 : 0), videoAlbum);
                        }
                        // Covers a library with videos but no images, where all-media is first
                        // created here.
                        if (mediaAlbum == null) {
                            mediaAlbum = new MediaAlbum(0, AppShell.getContext().getString(R.string.all_media), item);
                            allAlbums.add(0, mediaAlbum);
                        }
                        videoAlbum.addItem(item);
                        mediaAlbum.addItem(item);
                        MediaAlbum album = albumIndex.get(videoBucketId);
                        if (album == null) {
                            album = new MediaAlbum(videoBucketId, videoBucketName, item);
                            albumIndex.put(videoBucketId, album);
                            if (cameraAlbumId == null && cameraPath != null && videoPath.startsWith(cameraPath)) {
                                allAlbums.add(0, album);
                                cameraAlbumId = videoBucketId;
                            } else {
                                allAlbums.add(album);
                            }
                        }
                        album.addItem(item);
                    }
                    cursor.close();
                    cursor = null;
                }
                for (int i = 0; i < allAlbums.size(); i++) {
                    // Orders each album newest first by dateTaken, with ties left in place;
                    // photoOnlyAlbums is not re-sorted.
                    Collections.sort(allAlbums.get(i).items, (a, b) -> a.dateTaken > b.dateTaken ? -1 : (a.dateTaken == b.dateTaken ? 0 : 1));
                }
            }
            mediaAlbums = allAlbums;
            photoAlbums = photoOnlyAlbums;
            mediaLoaded.set(true);
            mediaLoading.set(false);
            // Posted to the UI thread with the local lists, which are the same objects now stored
            // in the fields.
            DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.MEDIA_LOADED, allAlbums, photoOnlyAlbums));
        } catch (Exception e) {
            FastLog.d(e);
            mediaLoading.set(false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isMediaLoaded() {
        return mediaLoaded.get();
    }

    public boolean isMediaLoading() {
        return mediaLoading.get();
    }

    public ArrayList<MediaAlbum> getMediaAlbums() {
        return mediaAlbums;
    }

    public ArrayList<MediaAlbum> getPhotoAlbums() {
        return photoAlbums;
    }

    /**
     * Does nothing without read permission or while a load is running; otherwise the scan is
     * queued on the shared background queue.
     */
    public void refreshMediaLibrary() {
        if (!PermissionHelper.hasPermission(AppShell.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        if (mediaLoading.get()) {
            return;
        }
        DimenUtils.backgroundQueue.post(this::loadMediaAlbums);
    }

    /**
     * Runs on the calling thread and returns music rows ordered by title; rows with an empty path
     * or unreadable columns are skipped. A failed query yields an empty list, never null.
     */
    public List<AudioItem> loadAudioTracks() {
        List<AudioItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = AppShell.getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                    MediaStore.Audio.Media.TITLE);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(3);
                    if (DimenUtils.isEmpty(path)) {
                        continue;
                    }
                    try {
                        AudioItem item = new AudioItem();
                        item.id = cursor.getInt(0);
                        item.artist = cursor.getString(1);
                        item.title = cursor.getString(2);
                        item.path = path;
                        item.displayName = cursor.getString(4);
                        // Milliseconds to whole seconds, for example 215400 becomes 215.
                        item.durationSec = (int) (cursor.getLong(5) / 1000);
                        result.add(item);
                    } catch (IllegalStateException ise) {
                        FastLog.d(ise);
                    } catch (Exception e) {
                        FastLog.d(e);
                    }
                }
            }
        } catch (Exception e) {
            FastLog.d(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Starts or resumes playback of a message. It returns true when a player was started or the
     * same message was already loaded, and false for null or a failed audio setup. Audio and video
     * use separate player fields, and at most one of them is non-null after the stop below.
     */
    public boolean startPlayback(ChatMessage message) {
        if (message == null) {
            return false;
        }
        // Same message again: a paused player is resumed and a playing one is left alone, so
        // repeated taps do not restart it.
        if ((audioPlayer != null || videoPlayer != null) && isCurrentMessage(message)) {
            if (isPaused()) {
                resumePlayback(message);
            }
            return true;
        }

        // When switching from one message to another, focus is kept and the old message's progress
        // is not cleared; both happen only when nothing was current.
        stopPlayback(currentMessage == null);

        if (message.isAudio()) {
            try {
                audioPlayer = new AudioFocusResult();
                audioPlayer.addListener(new AudioFocusResult.PlayerListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // On end the player is released and the finish event carries the message
                        // read before the stop clears it.
                        if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                            ChatMessage msg = getCurrentMessage();
                            stopPlayback(true);
                            if (msg != null) {
                                DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.PLAYBACK_FINISHED, msg));
                            }
                        } else if (pendingSeekFraction != 0 && (playbackState == com.google.android.exoplayer2.Player.STATE_READY || playbackState == com.google.android.exoplayer2.Player.STATE_IDLE)) {
                            // Applies a seek saved while the duration was unknown, for example 0.5
                            // of 30000 ms gives 15000 ms, then clears it so it runs once.
                            int seekPos = (int) (audioPlayer.getDuration() * pendingSeekFraction);
                            audioPlayer.seekTo(seekPos);
                            playbackPositionMs = seekPos;
                            pendingSeekFraction = 0;
                        }
                    }

                    @Override
                    public void onError(Exception error) {

                    }
                });
                audioPlayer.setSource(Uri.fromFile(new File(message.getFilePath())));
                // Speed is only applied to voice notes and only above 1x.
                if (message.isVoice() && playbackSpeed > 1) {
                    audioPlayer.setPlaybackSpeed(playbackSpeed);
                }
                audioPlayer.setStreamType(AudioManager.STREAM_MUSIC);
                audioPlayer.play();
                // Status 44 is set and an update job queued only for a voice note that is not
                // downloaded and does not have the 0x20 status bit.
                if (message.isVoice() && !message.isDownloaded() && (message.getStatus() & 0x20) == 0) {
                    message.setStatus(44);
                    AppShell.getJobManager().addJob(new MessageUpdateEvent(message.getUid(), true, true, false));
                }
            } catch (Exception e) {
                // Cleanup happens only when the player object was created; either way the method
                // returns false before focus or timer work.
                if (audioPlayer != null) {
                    audioPlayer.release();
                    audioPlayer = null;
                    paused = false;
                    currentMessage = null;
                }
                return false;
            }
        } else {
            try {
                videoPlayer = new AudioFocusResult();
                videoPlayer.addListener(new AudioFocusResult.PlayerListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == com.google.android.exoplayer2.Player.STATE_READY) {
                            // The video container is shown once the player reports READY.
                            AspectRatioFrameLayout parent = videoView == null ? null : (AspectRatioFrameLayout) videoView.getParent();
                            if (parent != null && parent.getVisibility() != View.VISIBLE) {
                                parent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                            ChatMessage msg = getCurrentMessage();
                            stopPlayback(true);
                            if (msg != null) {
                                DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.PLAYBACK_FINISHED, msg));
                            }
                        } else if (pendingSeekFraction != 0 && (playbackState == com.google.android.exoplayer2.Player.STATE_READY || playbackState == com.google.android.exoplayer2.Player.STATE_IDLE)) {
                            int seekPos = (int) (videoPlayer.getDuration() * pendingSeekFraction);
                            videoPlayer.seekTo(seekPos);
                            playbackPositionMs = seekPos;
                            pendingSeekFraction = 0;
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        if (videoView == null) {
                            return;
                        }
                        float aspectRatio;
                        // Width and height are swapped unless the video reports 90 or 270 degrees
                        // of unapplied rotation. For 1920x1080 at 0 degrees with ratio 1 the
                        // result is 1920/1080, about 1.78; at 90 degrees it is 1080/1920, 0.5625.
                        if (unappliedRotationDegrees != 90 && unappliedRotationDegrees != 270) {
                            int swap = width;
                            width = height;
                            height = swap;
                        }
                        // A zero width would divide by zero, so a square ratio is used instead.
                        if (width == 0) {
                            aspectRatio = 1;
                        } else {
                            aspectRatio = (height * pixelWidthHeightRatio) / width;
                        }
                        // The ratio and rotation are handed to the parent layout, and the view is
                        // made fully opaque, only when the view is attached to one.
                        AspectRatioFrameLayout parent = (AspectRatioFrameLayout) videoView.getParent();
                        if (parent != null) {
                            parent.b(aspectRatio, unappliedRotationDegrees);
                            videoView.setAlpha(1.0f);
                        }
                    }

                    @Override
                    public void onRenderedFirstFrame() {

                    }

                    @Override
                    public void onError(Exception error) {
                        FastLog.d(error);
                    }
                });
                videoPlayer.setVideoTextureView(videoView);
                videoPlayer.setSource(Uri.fromFile(new File(message.getFilePath())));
            } catch (Exception e) {
                FastLog.d(e);
            }
        }

        // These steps also run after a failed video setup, because the video branch only logs its
        // exception.
        requestFocusFor(message);
        applyVolume();

        paused = false;
        playbackPositionMs = 0;
        currentMessage = message;
        startProgressTimer(message);
        EventBus.getInstance().post(EventBus.PLAYBACK_STARTED, message);

        // Resumes from the stored fraction. When the duration is unknown the message's own length
        // is used, for example 0.25 of 40 s gives a seek to 10000 ms. Video starts here, while
        // audio was already started by play() above.
        if (videoPlayer != null) {
            try {
                if (currentMessage.progress != 0) {
                    long duration = videoPlayer.getDuration();
                    if (duration == C.TIME_UNSET) {
                        duration = message.getDurationSec() * 1000;
                    }
                    int seekPos = (int) (currentMessage.progress * duration);
                    videoPlayer.seekTo(seekPos);
                }
            } catch (Exception e) {
                FastLog.d(e);
            }
            videoPlayer.setStreamType(AudioManager.STREAM_MUSIC);
            videoPlayer.play();
        } else if (audioPlayer != null) {
            try {
                if (currentMessage.progress != 0) {
                    long duration = audioPlayer.getDuration();
                    if (duration == C.TIME_UNSET) {
                        duration = message.getDurationSec() * 1000;
                    }
                    int seekPos = (int) (duration * message.progress);
                    audioPlayer.seekTo(seekPos);
                }
            } catch (Exception e) {
                // A failed audio seek resets the message's stored progress and tells listeners it
                // is back at 0.
                currentMessage.clearPlayback();
                EventBus.getInstance().post(EventBus.PLAYBACK_PROGRESS, currentMessage.getUid(), 0f, 0);
                FastLog.d(e);
            }
        }
        return true;
    }

    /**
     * Only works on the message that is currently loaded. For audio with an unknown duration the
     * fraction is saved and the player listener applies it later; for video the message's own
     * length stands in for the unknown duration.
     */
    public boolean seekPlayback(ChatMessage message, float progress) {
        if ((audioPlayer == null && videoPlayer == null) || currentMessage == null || !isCurrentMessage(message)) {
            return false;
        }
        try {
            if (audioPlayer != null) {
                long duration = audioPlayer.getDuration();
                if (duration == C.TIME_UNSET) {
                    pendingSeekFraction = progress;
                } else {
                    int seekPos = (int) (duration * progress);
                    audioPlayer.seekTo(seekPos);
                    playbackPositionMs = seekPos;
                }
            } else if (videoPlayer != null) {
                long duration = videoPlayer.getDuration();
                if (duration == C.TIME_UNSET) {
                    duration = message.getDurationSec() * 1000;
                }
                videoPlayer.seekTo((long) (duration * progress));
            }
            return true;
        } catch (Exception e) {
            FastLog.d(e);
            return false;
        }
    }

    /**
     * Releases whichever player exists and stops the progress timer. When releaseFocus is true it
     * also clears the current message's progress on the UI thread and abandons audio focus;
     * currentMessage is cleared in either case.
     */
    public void stopPlayback(boolean releaseFocus) {
        if (audioPlayer != null) {
            try {
                audioPlayer.release();
            } catch (Exception e) {
                FastLog.d(e);
            }
            audioPlayer = null;
        } else if (videoPlayer != null) {
            if (videoView != null) {
                // The texture view is dropped together with the video player, so the next video
                // needs setVideoView again.
                videoView = null;
            }
            videoPlayer.release();
            videoPlayer = null;
        }
        cancelProgressTimer();
        playbackPositionMs = 0;
        paused = false;

        if (releaseFocus && currentMessage != null) {
            // uid is copied out because the post runs later on the UI thread.
            ChatMessage msg = currentMessage;
            String uid = msg.getUid();
            msg.clearPlayback();
            DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.PLAYBACK_PROGRESS, uid, 0f, 0));
        }
        currentMessage = null;
        if (releaseFocus) {
            SystemServices.getAudioManager().abandonAudioFocus(this);
        }
    }

    /**
     * Returns true only when the given message is the one loaded and the player paused; the timer
     * is stopped first so no progress ticks arrive while paused.
     */
    public boolean pausePlayback(ChatMessage message) {
        if ((audioPlayer != null || videoPlayer != null) && message != null && currentMessage != null && isCurrentMessage(message)) {
            cancelProgressTimer();
            try {
                if (audioPlayer != null) {
                    audioPlayer.pause();
                } else if (videoPlayer != null) {
                    videoPlayer.pause();
                }
                paused = true;
                EventBus.getInstance().post(EventBus.PLAYBACK_UPDATED, message.getUid());
                return true;
            } catch (Exception e) {
                FastLog.d(e);
                paused = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Restarts the progress timer before play and asks for focus again; it is called only from
     * startPlayback when the same message is paused.
     */
    private boolean resumePlayback(ChatMessage message) {
        if ((audioPlayer != null || videoPlayer != null) && message != null && currentMessage != null && isCurrentMessage(message)) {
            try {
                startProgressTimer(message);
                if (audioPlayer != null) {
                    audioPlayer.play();
                } else if (videoPlayer != null) {
                    videoPlayer.play();
                }
                requestFocusFor(message);
                paused = false;
                EventBus.getInstance().post(EventBus.PLAYBACK_UPDATED, message.getUid());
            } catch (Exception e) {
                FastLog.d(e);
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isPlayingMessage(ChatMessage message) {
        if ((audioPlayer != null || videoPlayer != null) && message != null && currentMessage != null) {
            return isCurrentMessage(message);
        }
        return false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setSourceMessage(ChatMessage message) {
        sourceMessage = message;
    }

    public ChatMessage getCurrentMessage() {
        return currentMessage;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Stored for the next playback and applied at once to whichever player is live.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        if (audioPlayer != null) {
            audioPlayer.setPlaybackSpeed(speed);
        } else if (videoPlayer != null) {
            videoPlayer.setPlaybackSpeed(speed);
        }
    }

    public void setVideoView(TextureView textureView) {
        videoView = textureView;
    }

    /**
     * Cancelling under timerLock keeps a stop from racing a start that is creating a new timer.
     */
    private void cancelProgressTimer() {
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                    FastLog.d(e);
                }
            }
        }
    }

    /**
     * Replaces any running timer with one that ticks every 16 ms, starting at once. Each tick
     * posts updateProgress to the UI thread, which updates the message's progress and position and
     * sends PLAYBACK_PROGRESS.
     */
    private void startProgressTimer(ChatMessage message) {
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                    FastLog.d(e);
                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                private void updateProgress(ChatMessage msg) {
                    // Nothing is reported when paused or with no player, even if an old tick is
                    // still queued on the UI thread.
                    if ((audioPlayer == null && videoPlayer == null) || paused) {
                        return;
                    }
                    try {
                        float fraction = 0;
                        long duration;
                        long elapsed;
                        if (audioPlayer != null) {
                            duration = audioPlayer.getDuration();
                            elapsed = audioPlayer.getPosition();
                            if (duration >= 0) {
                                fraction = (float) elapsed / duration;
                            }
                            // Audio ticks are skipped while the duration is unknown, the position
                            // is negative or a seek is still waiting, so a stale fraction is not
                            // reported.
                            if (duration == C.TIME_UNSET || elapsed < 0 || pendingSeekFraction != 0) {
                                return;
                            }
                        } else {
                            duration = videoPlayer.getDuration();
                            elapsed = videoPlayer.getPosition();
                            if (duration >= 0) {
                                fraction = (float) elapsed / duration;
                            }
                            // Video ticks are skipped for a non-positive duration, a negative
                            // position, or a fraction at or past the end.
                            if (duration <= 0 || elapsed < 0 || fraction >= 1) {
                                return;
                            }
                        }
                        playbackPositionMs = (float) elapsed;
                        // Corrects the stored length from the player, for example 5400 ms becomes
                        // 5 s, and saves it through the storage queue only when it changed.
                        if (duration / 1000 != msg.getDurationSec()) {
                            msg.setDurationSec(duration / 1000);
                            AppDatabase.postToStorage(() -> DataManager.getInstance().updateMessageDuration(msg.getUid(), msg.getDurationSec()), "MedM1");
                        }
                        msg.progress = fraction;
                        msg.positionSec = (int) (playbackPositionMs / 1000);
                        EventBus.getInstance().post(EventBus.PLAYBACK_PROGRESS, msg.getUid(), fraction, msg.positionSec);
                    } catch (Exception e) {
                        FastLog.d(e);
                    }
                }

                @Override
                public void run() {
                    // The lock only covers posting the update; the update itself runs later on the
                    // UI thread.
                    synchronized (positionLock) {
                        DimenUtils.runOnUi(() -> updateProgress(message));
                    }
                }
            }, 0L, 16L);
        }
    }

    /**
     * Pauses playing media, asks for transient focus and schedules the actual start on
     * recordQueue, 500 ms later when playback had to be paused and 50 ms otherwise.
     */
    public void startRecording(final int screen, final long target, RecordCallback callback) {
        boolean deferPlayback = false;
        if (currentMessage != null && isPlayingMessage(currentMessage) && !paused) {
            deferPlayback = true;
            pausePlayback(currentMessage);
        }
        if (SystemServices.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = 2;
        }
        // Kept in a field so stopRecording can remove it if it has not run yet.
        pendingStart = () -> startVoiceRecording(callback, screen, target);
        recordQueue.postDelayed(pendingStart, deferPlayback ? 500 : 50);
    }

    /**
     * Drops a start that has not run yet, then queues the stop behind any work already on
     * recordQueue; the transient focus is given up only when this class holds it.
     */
    public void stopRecording(boolean cancel, boolean autoStart) {
        if (pendingStart != null) {
            recordQueue.remove(pendingStart);
            pendingStart = null;
        }
        // autoStart arrives in stopVoiceRecording as its save argument.
        recordQueue.post(() -> stopVoiceRecording(cancel, autoStart));

        if (audioFocusState == 2) {
            SystemServices.getAudioManager().abandonAudioFocus(this);
            audioFocusState = 0;
        }
    }

    /**
     * Starts the job at the head of the queue: its cancel flag is reset, the foreground encoding
     * service is started with the output path, and the encode runs on background threads. It
     * always returns false.
     */
    private boolean startEncodingService() {
        if (!encodeQueue.isEmpty()) {
            PendingEncode task = encodeQueue.get(0);
            EncodeParams params = task.params;
            synchronized (stateLock) {
                if (params != null) {
                    params.cancelled = false;
                }
            }
            Intent intent = new Intent(AppShell.getContext().getApplicationContext(), VideoEncodingService.class);
            intent.putExtra("encoding.extra_path", params.outputPath);
            try {
                AppShell.getContext().startService(intent);
            } catch (Exception e) {
                FastLog.d(e);
            }
            EncodeTask.encodeInBackground(task);
        }
        return false;
    }

    /**
     * Runs on a worker thread and encodes one job with its EncodeParams, deleting any old output
     * first. Progress and the final result are sent through notifyEncodeProgress. It returns false
     * only when the job has no message or no params.
     */
    private boolean encodePendingVideo(PendingEncode task) {
        ChatMessage message = task.message;
        EncodeParams params = task.params;
        if (message == null || params == null) {
            return false;
        }

        String inputPath = params.inputPath;
        long startMs = params.startMs;
        long endMs = params.endMs;
        int rawWidth = params.rawWidth;
        int rawHeight = params.rawHeight;
        int orientation = params.rotation;
        int outWidth = params.outWidth;
        int outHeight = params.outHeight;
        int fps = params.fps;
        int bitrate = params.bitrate;
        FastLog.e("rw " + rawWidth + ";;;ow" + outWidth + ";;; rh" + rawHeight + ";;oh " + outHeight + ";;;rv" + orientation);
        File outFile = new File(params.outputPath);
        if (outFile.exists()) {
            outFile.delete();
        }
        if (inputPath == null) {
            inputPath = "";
        }
        // Length of the range to encode. Start 2000 with end 10000 gives 8000. A non-positive end
        // means the whole file, for example totalMs 30000 with start 5000 gives 25000. A
        // non-positive start with a positive end leaves the end as the length.
        long durationMs = endMs;
        if (startMs > 0 && durationMs > 0) {
            durationMs -= startMs;
        } else if (durationMs <= 0) {
            durationMs = params.totalMs;
            if (startMs > 0) {
                durationMs -= startMs;
            }
        }
        // 0 becomes 25 fps and anything above 59 is capped at 59.
        if (fps == 0) {
            fps = 25;
        } else if (fps > 59) {
            fps = 59;
        }
        // Processing is needed when the size or rotation changes, and on API 18 and above also
        // when any start is set, -1 meaning none.
        boolean needsProcessing = rawWidth != outWidth || rawHeight != outHeight || orientation != 0;
        if (Build.VERSION.SDK_INT >= 18) {
            needsProcessing = needsProcessing || startMs != -1;
        }
        // Constant 0, so unless forceUpdate is set only a progress position of 0 is skipped.
        final long indexHolder = 0;
        long beginMs = System.currentTimeMillis();
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long current, float fraction) {
                if (params.cancelled) {
                    return;
                }
                // A negative position from the encoder is replaced with the output file's current
                // size.
                if (current < 0) {
                    current = outFile.length();
                }
                if (!params.forceUpdate) {
                    if (indexHolder == current) {
                        return;
                    }
                }
                notifyEncodeProgress(task, outFile, false, current, false, fraction);
            }

            @Override
            public boolean isCancelled() {
                return params.cancelled;
            }
        };
        // Marks the job as running; the first notifyEncodeProgress call reads this and clears it.
        params.encoding = true;
        AudioFileEncoder encoder = new AudioFileEncoder();
        FastLog.e("rw " + rawWidth + ";;;ow" + outWidth + ";;; rh" + rawHeight + ";;oh " + outHeight + ";;;rv" + orientation);
        boolean encodeError = encoder.encode(inputPath, outFile, orientation, rawWidth, rawHeight, fps, bitrate, startMs, endMs, needsProcessing, durationMs, progressCallback);
        // The flag is read again under stateLock, so a cancel made while the encoder was finishing
        // is still seen.
        boolean cancelled = params.cancelled;
        if (!cancelled) {
            synchronized (stateLock) {
                cancelled = params.cancelled;
            }
        }
        FastLog.e("Time : " + (System.currentTimeMillis() - beginMs));
        // The final call always has completed true, the file size as position and 1 as fraction;
        // its flag is the encoder's return value or-ed with the cancel state.
        notifyEncodeProgress(task, outFile, true, outFile.length(), encodeError || cancelled, 1f);
        return true;
    }

    /**
     * Runs on the encoding thread. It reads params.encoding and clears it, so wasEncoding is true
     * only for the first call after the encode began; the result is then handled on the UI thread.
     */
    private void notifyEncodeProgress(PendingEncode pending, File file, boolean completed, long position, boolean success, float finished) {
        boolean wasEncoding = pending.params.encoding;
        if (wasEncoding) {
            pending.params.encoding = false;
        }
        DimenUtils.runOnUi(() -> dispatchEncodeResult(success, completed, pending, file, finished, wasEncoding, position));
    }

    /**
     * Runs on the UI thread. When completed or the flag is true, the head job is removed and the
     * next one is started. A true flag posts ENCODE_SUCCESS and returns; otherwise ENCODE_FAILED
     * may be posted, then ENCODE_FINISHED with the file length only when completed.
     */
    private void dispatchEncodeResult(boolean success, boolean completed, PendingEncode pending, File file, float finished, boolean wasEncoding, long position) {
        if (success || completed) {
            synchronized (stateLock) {
                pending.params.cancelled = false;
            }
            encodeQueue.remove(pending);
            startEncodingService();
        }
        if (success) {
            EventBus.getInstance().post(EventBus.ENCODE_SUCCESS, pending.message, file.toString(), finished);
            return;
        }
        if (wasEncoding) {
            EventBus.getInstance().post(EventBus.ENCODE_FAILED, pending.message, file.toString(), finished);
        }
        EventBus.getInstance().post(EventBus.ENCODE_FINISHED, pending.message, file.toString(), position, completed ? file.length() : 0L, finished);
    }

    private void applyVolume() {
        try {
            // Ducking, state 1, plays at 20% volume; every other state plays at full volume.
            float gain = audioFocusState == 1 ? 0.2f : 1f;
            if (audioPlayer != null) {
                audioPlayer.setVolume(gain);
            } else if (videoPlayer != null) {
                videoPlayer.setVolume(gain);
            }
        } catch (Exception e) {
            FastLog.d(e);
        }
    }

    /**
     * Adds the message with its encode params; only the first job in an empty queue starts the
     * service, and later jobs wait for the result handler to start them.
     */
    public void enqueueEncoding(ChatMessage message) {
        if (message == null) {
            return;
        }
        encodeQueue.add(new PendingEncode(message, message.encodeParams));
        if (encodeQueue.size() == 1) {
            startEncodingService();
        }
    }

    /**
     * Matches by uid, so the running job at index 0 and waiting jobs both count.
     */
    public boolean isEncoding(ChatMessage message) {
        if (!encodeQueue.isEmpty()) {
            for (int i = 0; i < encodeQueue.size(); i++) {
                if (encodeQueue.get(i).message.getUid().equals(message.getUid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first job whose uid matches is handled. The running job at index 0 gets its cancel
     * flag set, which the encoder polls through isCancelled, and stays queued until its result
     * arrives; a waiting job is removed at once.
     */
    public void cancelEncoding(ChatMessage message) {
        if (message == null) {
            return;
        }
        if (!encodeQueue.isEmpty()) {
            for (int i = 0; i < encodeQueue.size(); i++) {
                PendingEncode task = encodeQueue.get(i);
                if (task.message.getUid().equals(message.getUid())) {
                    if (i == 0) {
                        synchronized (stateLock) {
                            task.params.cancelled = true;
                            DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.ENCODE_CANCELLED, task.params.outputPath));
                        }
                    } else {
                        encodeQueue.remove(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only messages that contain audio ask for permanent focus; state 2 is recorded only when the
     * request is granted.
     */
    private void requestFocusFor(ChatMessage message) {
        if (message.isAudio() || message.hasAudio()) {
            if (SystemServices.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = 2;
            }
        }
    }

    /**
     * Runs on recordQueue. It fails fast when a recorder exists, opens the native ogg writer and
     * then the 16 kHz mono recorder, and queues the read loop. Each failure path clears the draft,
     * file and callback and posts RECORD_FAILED on the UI thread.
     */
    private void startVoiceRecording(RecordCallback callback, int screen, long folderId) {
        if (recorder != null) {
            DimenUtils.runOnUi(this::notifyRecordBusy);
            return;
        }
        recordCallback = callback;
        draft = new AudioDraft();
        draft.mimeType = "audio/ogg";
        draft.target = screen;
        draft.extra = folderId;
        // 13 is also written again in saveRecording.
        draft.messageType = 13;

        try {
            recordFile = FileFormatter.createFile(".ogg", 4);
            // A native return of 0 is treated as failure: the new file is deleted before any
            // recorder is created.
            int nativeError = startRecord(recordFile.getAbsolutePath(), 16000);
            if (nativeError == 0) {
                draft = null;
                recordFile.delete();
                recordFile = null;
                recordCallback = null;
                DimenUtils.runOnUi(this::notifyNativeStartFailed);
                return;
            }
            // The platform buffer is ten read buffers deep so reads on recordQueue can fall behind
            // briefly without losing audio.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);
            recordStartTime = System.currentTimeMillis();
            recordedMillis = 0;
            samplesWritten = 0;
            // The staging buffer starts empty for the new file.
            frameBuffer.rewind();
            recorder.startRecording();
        } catch (Exception e) {
            FastLog.d(e);
            draft = null;
            stopRecord();
            if (recordFile != null) {
                recordFile.delete();
            }
            recordFile = null;
            recordCallback = null;
            // The recorder may still be null here when the failure happened before it was built;
            // the exception from that is caught and logged.
            try {
                recorder.release();
                recorder = null;
            } catch (Exception err) {
                FastLog.d(err);
            }
            DimenUtils.runOnUi(this::notifyRecordException);
            return;
        }
        recordQueue.post(recordLoop);
        DimenUtils.runOnUi(this::notifyRecordingStarted);
    }

    /**
     * All four notifiers run on the UI thread and clear pendingStart, so isRecording then depends
     * only on the draft.
     */
    private void notifyRecordBusy() {
        EventBus.getInstance().post(EventBus.RECORD_FAILED);
        pendingStart = null;
    }

    private void notifyNativeStartFailed() {
        pendingStart = null;
        EventBus.getInstance().post(EventBus.RECORD_FAILED);
    }

    private void notifyRecordException() {
        pendingStart = null;
        EventBus.getInstance().post(EventBus.RECORD_FAILED);
    }

    private void notifyRecordingStarted() {
        pendingStart = null;
        EventBus.getInstance().post(EventBus.RECORD_STARTED);
    }

    /**
     * Read loop that reposts itself on recordQueue after each successful read. Each buffer's PCM
     * goes to the waveform and the level meter here, and to the file through fileEncodingQueue. A
     * read that returns nothing ends the loop and finishes the recording.
     */
    private Runnable recordLoop = new Runnable() {

        // Runs on fileEncodingQueue and copies the buffer into the 1920-byte frame, writing each
        // full frame natively. For example, 1280 bytes into a frame with 640 free are limited to
        // 640, the frame is written, the limit is restored and the other 640 start the next frame.
        private void writeBufferToFile(final ByteBuffer buffer, boolean stop) {
            while (buffer.hasRemaining()) {
                final int oldLimit;
                // The limit is narrowed first because a relative put larger than the frame's free
                // space would throw.
                if (buffer.remaining() > frameBuffer.remaining()) {
                    oldLimit = buffer.limit();
                    buffer.limit(frameBuffer.remaining() + buffer.position());
                } else {
                    oldLimit = -1;
                }
                frameBuffer.put(buffer);
                // A stop flush writes a partial frame too; its size is taken from the source
                // buffer's position.
                if (frameBuffer.position() == frameBuffer.limit() || stop) {
                    int bytesWritten = writeFrame(frameBuffer, !stop ? frameBuffer.limit() : buffer.position());
                    if (bytesWritten != 0) {
                        frameBuffer.rewind();
                        // Only a non-zero native result counts as written; a full frame adds 1920
                        // / 2 / 16 = 60 ms at 16 kHz.
                        recordedMillis += frameBuffer.limit() / 2 / (sampleRate / 1000);
                    }
                }
                if (oldLimit != -1) {
                    buffer.limit(oldLimit);
                }
            }
            // Returned through recordQueue because that is where the loop takes buffers from the
            // pool.
            recordQueue.post(() -> returnBuffer(buffer));
        }

        private void returnBuffer(final ByteBuffer buffer) {
            bufferPool.add(buffer);
        }

        private void reportLevel(double amplitude) {
            EventBus.getInstance().post(EventBus.AUDIO_LEVEL, System.currentTimeMillis() - recordStartTime, amplitude);
        }

        @Override
        public void run() {
            if (recorder == null) {
                return;
            }

            final ByteBuffer buffer;
            // A pool buffer is reused when one is free; otherwise an extra one is made with the
            // same size and byte order.
            if (!bufferPool.isEmpty()) {
                buffer = bufferPool.get(0);
                bufferPool.remove(0);
            } else {
                buffer = ByteBuffer.allocateDirect(bufferSize);
                buffer.order(ByteOrder.nativeOrder());
            }

            buffer.rewind();
            int bytesRead = recorder.read(buffer, buffer.capacity());
            // Zero or negative reads happen after the recorder is stopped or when it fails, and
            // they end the loop.
            if (bytesRead > 0) {
                buffer.limit(bytesRead);
                double rms = 0.0D;

                try {
                    // total is all samples including this read, at 2 bytes per 16-bit sample.
                    long total = samplesWritten + (long) (bytesRead / 2);
                    // The waveform is split by share of time: with 640 samples before and 640 now,
                    // the old audio keeps 512 entries and the new audio fills the other 512.
                    int targetLen = (int) (((double) samplesWritten / (double) total) * (double) waveform.length);
                    int targetIdx = waveform.length - targetLen;

                    // Squeeze the waveform collected so far into its first targetLen entries
                    if (targetLen != 0) {
                        int compressedLen = targetLen;
                        // Keeps every stride-th old entry, for example stride 2 when 1024 entries
                        // shrink to 512.
                        float compressStride = (float) waveform.length / compressedLen;
                        float srcIdx = 0.0f;

                        for (int i = 0; i < compressedLen; i++) {
                            waveform[i] = waveform[(int) srcIdx];
                            srcIdx += compressStride;
                        }
                    }

                    float srcIdx = 0.0f;
                    // Picks new samples spaced out to fill the free entries, for example 640
                    // samples into 512 slots takes about one every 1.25.
                    float outStride = bytesRead / 2.0f / targetIdx;

                    for (int i = 0; i < bytesRead / 2; i++) {
                        short sample = buffer.getShort();
                        // Before API 21 quiet samples are left out of the level
                        if (Build.VERSION.SDK_INT >= 21 || sample > 2500) {
                            double pcm = (double) sample;
                            rms += pcm * pcm;
                        }

                        // Writing stops once all 1024 entries are filled, so later samples in this
                        // read are not stored.
                        if (i == (int) srcIdx && targetLen < waveform.length) {
                            waveform[targetLen] = sample;
                            srcIdx += outStride;
                            targetLen++;
                        }
                    }

                    samplesWritten = total;
                } catch (Exception e) {
                    FastLog.d(e);
                }

                buffer.position(0);
                // The level is the square root of the summed squares divided by the byte count and
                // then by 2.
                rms = Math.sqrt(rms / (double) bytesRead / 2.0D);
                FastLog.a(String.valueOf(rms));

                // A short read is passed on as the stop flag, so its partial frame is written
                // instead of waiting to be filled.
                final boolean flush = bytesRead != buffer.capacity();
                fileEncodingQueue.post(() -> writeBufferToFile(buffer, flush));
                // Reposted before the level is reported so that reading continues without waiting
                // on the UI thread.
                recordQueue.post(recordLoop);
                final double level = rms;
                DimenUtils.runOnUi(() -> reportLevel(level));
            } else {
                // The unused buffer goes back to the pool before the recorder is finished with the
                // flags that stopVoiceRecording saved.
                bufferPool.add(buffer);
                finishRecorder(finishRecording, cancelRecording);
            }
        }
    };

    /**
     * Runs on recordQueue. It saves both flags for the read loop and stops the recorder, which
     * makes the next read come back empty. With cancel true it finishes at once, and the release
     * there leaves the loop nothing to read on its next run.
     */
    private void stopVoiceRecording(boolean cancel, boolean save) {
        if (recorder == null) {
            return;
        }
        try {
            // These go into the fields that the loop later passes to finishRecorder in the same
            // order.
            finishRecording = cancel;
            cancelRecording = save;
            recorder.stop();
        } catch (Exception e) {
            FastLog.d(e);
            if (recordFile != null) {
                recordFile.delete();
            }
        }
        if (cancel) {
            finishRecorder(true, save);
        }
        DimenUtils.runOnUi(() -> EventBus.getInstance().post(EventBus.RECORD_STOPPED, cancel));
    }

    /**
     * With cancel false or save true, the file is finalized on fileEncodingQueue behind any queued
     * frame writes; otherwise the file is deleted. The recorder is released and the fields are
     * cleared either way, so values are captured into locals first.
     */
    private void finishRecorder(boolean cancel, boolean save) {
        if (!cancel || save) {
            final AudioDraft draft = this.draft;
            final File file = recordFile;
            final RecordCallback callback = recordCallback;
            fileEncodingQueue.post(() -> finishFileRecording(callback, file, draft, cancel, save));
        } else if (recordFile != null) {
            recordFile.delete();
        }
        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            FastLog.d(e);
        }
        recordFile = null;
        draft = null;
        recordCallback = null;
    }

    /**
     * Runs on fileEncodingQueue after earlier frame writes, closes the native writer, then moves
     * to the UI thread to save.
     */
    private void finishFileRecording(RecordCallback callback, File file, AudioDraft draft, boolean cancel, boolean save) {
        stopRecord();
        DimenUtils.runOnUi(() -> saveRecording(callback, file, draft, cancel, save));
    }

    /**
     * Runs on the UI thread. A callback receives the duration, file and waveform bytes. Without
     * one the draft is filled in, and recordings over 700 ms post RECORDING_SAVED and queue a send
     * job when not cancelled; shorter ones are deleted and reported as too short.
     */
    private void saveRecording(RecordCallback callback, final File file, AudioDraft draft, boolean cancel, boolean save) {
        byte[] waveformBytes = getWaveform2(waveform, waveform.length);
        if (callback != null) {
            callback.onRecordFinished(recordedMillis, file, waveformBytes);
        } else {
            draft.uuid = DataManager.getInstance().generateUUID();
            draft.createdAt = System.currentTimeMillis();
            draft.size = file.length();
            draft.path = file.getAbsolutePath();
            draft.messageType = 13;
            draft.waveform = waveformBytes;
            draft.source = sourceMessage;
            draft.durationSec = (int) (recordedMillis / 1000);
            if (recordedMillis > 700) {
                if (!cancel) {
                    AppShell.getJobManager().addJob(new SendStoryTask(draft, false));
                }
                EventBus.getInstance().post(EventBus.RECORDING_SAVED, draft, cancel, save);
            } else {
                EventBus.getInstance().post(EventBus.RECORDING_TOO_SHORT);
                file.delete();
            }
        }
    }

    /**
     * True from the moment a start is scheduled until the draft is cleared when the recording
     * finishes.
     */
    public boolean isRecording() {
        return pendingStart != null || draft != null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss pauses playback without planning a resume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (isPlayingMessage(getCurrentMessage()) && !isPaused()) {
                pausePlayback(currentMessage);
            }
            audioFocusState = 0;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus restarts only a pause caused by a transient loss; startPlayback sees
            // the same paused message and resumes it.
            audioFocusState = 2;
            if (resumeOnFocus) {
                resumeOnFocus = false;
                if (isPlayingMessage(getCurrentMessage()) && isPaused()) {
                    startPlayback(getCurrentMessage());
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking only lowers the volume through applyVolume below; playback continues.
            audioFocusState = 1;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Transient loss pauses playback and marks it to resume when focus returns.
            audioFocusState = 0;
            if (isPlayingMessage(getCurrentMessage()) && !isPaused()) {
                pausePlayback(currentMessage);
                resumeOnFocus = true;
            }
        }
        applyVolume();
    }

    private boolean isCurrentPlayer(AudioFocusResult candidate) {
        return audioPlayer == candidate || videoPlayer == candidate;
    }

    private boolean isCurrentMessage(ChatMessage message) {
        // Two messages are the same when their chat ids are equal and their uids match without
        // regard to case.
        ChatMessage current = currentMessage;
        return current != null && message != null && current.getChatId() == message.getChatId()
                && currentMessage.getUid().equalsIgnoreCase(message.getUid());
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Another player starting pauses this one; the event's first argument must be the player
        // that changed.
        if (id == EventBus.PLAYER_CHANGED && !isCurrentPlayer((AudioFocusResult) args[0])) {
            pausePlayback(getCurrentMessage());
        }
    }

    public interface RecordCallback {
        void onRecordFinished(long duration, File file, byte[] waveform);
    }

    private class MediaObserver extends ContentObserver {

        MediaObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each change removes the reload already scheduled and schedules a new one 2000 ms
            // later, so a burst of changes leads to one reload.
            if (pendingRefresh != null) {
                AppShell.handler.removeCallbacks(pendingRefresh);
            }
            pendingRefresh = () -> {
                pendingRefresh = null;
                refreshMediaLibrary();
            };
            AppShell.handler.postDelayed(pendingRefresh, 2000);
        }
    }


    /**
     * Pairs a message with its encode params for one job in encodeQueue.
     */
    private static class PendingEncode {
        private ChatMessage message;
        private EncodeParams params;

        PendingEncode(ChatMessage message, EncodeParams params) {
            this.message = message;
            this.params = params;
        }
    }

    private static int scaleBitrate(float scale) {
        // Scale 1 gives about 2,260,000 bit/s and scale 0.9 about 2,034,000.
        return (int) (scale * 2000.0F * 1000.0F * 1.13F);
    }

    private static boolean isSupportedColorFormat(int format) {
        // Accepts exactly five format codes: 39, 2130706688, 19, 20 and 21.
        if (format != 39 && format != 2130706688) {
            switch (format) {
                case 19:
                case 20:
                case 21:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public static int findTrackIndex(MediaExtractor extractor, boolean audio) {
        // Returns the first track whose MIME type starts with audio/ or video/, depending on the
        // flag, or -5 when no track matches.
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (audio) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -5;
    }

    @SuppressLint("NewApi")
    public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int i = 0;
        // Holds the one format rejected for the specially named codec, returned only if no other
        // accepted format follows; 0 when nothing is accepted.
        int galaxyFormat = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        while (true) {
            int[] colorFormats = capabilities.colorFormats;
            if (i >= colorFormats.length) {
                return galaxyFormat;
            }
            int format = colorFormats[i];
            if (isSupportedColorFormat(format)) {
                // For the codec with the listed name the planar YUV420 format is set aside and the
                // scan goes on; any other accepted format is returned at once.
                if (!codecInfo.getName().equals("OMX.SEC.AVC.Encoder") || format != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return format;
                }
                galaxyFormat = format;
            }
            i++;
        }
    }

    @SuppressLint("NewApi")
    public static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        // Encoders with a null name or the listed name are kept as a fallback, the last such match
        // winning, and any other matching encoder is returned at once; null when none matches.
        MediaCodecInfo fallback = null;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        String name = codecInfo.getName();
                        if (name == null || name.equals("OMX.SEC.avc.enc")) {
                            fallback = codecInfo;
                        } else {
                            return codecInfo;
                        }
                    }
                }
            }
        }
        return fallback;
    }

    private native static void getVideoInfo(int sdkInt, String path, int[] out);

    public native static int convertVideoFrame(ByteBuffer yuv, ByteBuffer nv21, int width, int height, int pitch, int uvPitch, int colorFormat);

    public static void readVideoInfo(String path, int[] info) {
        // The native call gets the SDK level along with the path and writes its results into the
        // caller's array.
        getVideoInfo(Build.VERSION.SDK_INT, path, info);
    }

    /**
     * startVoiceRecording treats a return of 0 as failure to open the file.
     */
    private native int startRecord(String filename, int sampleRate);

    /**
     * A non-zero return is taken as a written frame and adds to the recorded duration.
     */
    private native int writeFrame(ByteBuffer buffer, int size);

    private native void stopRecord();

    public native static int isOpusFile(String path);

    /**
     * Turns the 1024 waveform samples into the byte form that is stored with a recording.
     */
    public native byte[] getWaveform2(short[] waveform, int length);


    /**
     * Given to the encoder for progress reports; the encoder polls isCancelled to stop early.
     */
    public interface ProgressCallback {

        void onProgress(long frameIndex, float percent);

        boolean isCancelled();
    }

    /**
     * Chooses an output bitrate from the input bitrate and the size change. For input 1920x1080 at
     * 10,000,000 bit/s scaled to 1280x720: both ratios are 1.5, so the scaled value is 6,666,666.
     * The floor is about 2,260,000, because 1280x720 is 921600 pixels and the divisor is 1. The
     * 720 tier caps the result at 2621440.
     */
    public static int computeVideoBitrate(int width, int height, int rate, int pixelCount, int totalPixels) {
        float resolutionScale = 1f;
        float bitrateScale = 1f;
        int maxBitrate;
        // The tier is set by the smaller of the two target sides; below 720 both the scaled value
        // and the floor are reduced.
        if (Math.min(pixelCount, totalPixels) >= 1080) {
            maxBitrate = 6800000;
        } else if (Math.min(pixelCount, totalPixels) >= 720) {
            maxBitrate = 2621440;
        } else if (Math.min(pixelCount, totalPixels) >= 480) {
            bitrateScale = 0.9f;
            resolutionScale = 0.8f;
            maxBitrate = 1000000;
        } else {
            bitrateScale = 0.7f;
            resolutionScale = 0.6f;
            maxBitrate = 750000;
        }
        float widthRatio = (float) width / pixelCount;
        float heightRatio = (float) height / totalPixels;
        // The smaller of the two shrink ratios is used, so the scaled bitrate follows the side
        // that shrinks least.
        int scaledBitrate = (int) (rate / Math.min(widthRatio, heightRatio));
        scaledBitrate = (int) (scaledBitrate * resolutionScale);
        int resolutionBitrate = (int) (scaleBitrate(bitrateScale) / (921600.0f / (totalPixels * pixelCount)));
        // An input already below the floor is only scaled and is not capped or raised.
        if (rate < resolutionBitrate) {
            return scaledBitrate;
        }
        if (scaledBitrate > maxBitrate) {
            return maxBitrate;
        }
        if (scaledBitrate < resolutionBitrate) {
            return resolutionBitrate;
        }
        return scaledBitrate;
    }

    /**
     * Returns the container's bitrate metadata, or 0 when it is missing, cannot be parsed or the
     * file cannot be opened; the retriever is released in every case.
     */
    public static int getBitrate(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int bitrate = 0;
        try {
            retriever.setDataSource(path);
            bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (Exception e) {
            FastLog.d(e);
        }
        retriever.release();
        return bitrate;
    }
}
