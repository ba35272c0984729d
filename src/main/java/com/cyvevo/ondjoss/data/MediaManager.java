package com.cyvevo.ondjoss.data;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.TextureView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.chat.message.MessageItem;
import app.util.AppLog;
import app.util.Utils;

import audio.AudioPlayer;

import media.MediaAlbum;
import media.MediaItem;

/**
 * Media side of the data facade: voice message playback and recording through AudioPlayer, and
 * the device gallery grouped into albums.
 */
class MediaManager {

    private static volatile boolean galleryLoading;
    private static volatile ArrayList<MediaAlbum> mediaAlbums;
    private static volatile ArrayList<MediaAlbum> photoAlbums;

    private MediaManager() {
    }

    private static AudioPlayer player() {
        return AudioPlayer.getInstance();
    }

    public static boolean playMessage(MessageItem message) {
        return player().playMessage(message);
    }

    public static boolean pauseMessage(MessageItem message) {
        return player().pauseMessage(message);
    }

    public static boolean isPlayingMessage(MessageItem message) {
        return player().isPlayingMessage(message);
    }

    public static boolean isMessagePaused() {
        return player().isPaused();
    }

    public static boolean seekToProgress(MessageItem message, float progress) {
        return player().setProgress(message, progress);
    }

    public static MessageItem getPlayingMessage() {
        return player().getPlayingMessage();
    }

    public static float getPlaybackSpeed() {
        return player().getPlaybackSpeed();
    }

    public static void cleanupPlayer(boolean notify) {
        player().cleanupPlayer(notify);
    }

    public static void setTextureView(TextureView textureView) {
        player().setTextureView(textureView);
    }

    public static void startRecording(long target, AudioPlayer.RecordingCallback callback) {
        player().startRecording(target, callback);
    }

    public static void stopRecording(boolean send, boolean cancelled) {
        player().stopVoiceRecord(send, cancelled);
    }

    public static boolean isRecordingAudio() {
        return player().isRecording();
    }

    public static boolean isGalleryLoaded() {
        return mediaAlbums != null;
    }

    public static boolean isLoadingGallery() {
        return galleryLoading;
    }

    /**
     * Albums with photos and videos: "all media" first, then "all videos", then one per folder.
     */
    public static ArrayList<MediaAlbum> getMediaAlbumSorted() {
        return mediaAlbums;
    }

    /**
     * Albums with photos only: "all photos" first, then one per folder.
     */
    public static ArrayList<MediaAlbum> getPhotoAlbumSorted() {
        return photoAlbums;
    }

    /**
     * Reads the device's images and videos on the global queue. When done, the albums are kept
     * and GALLERY_UPDATED and mediaAlbumsLoaded (all albums, photo albums) are posted on the main
     * thread. A call while a load runs does nothing.
     */
    public static synchronized void loadGallery() {
        if (galleryLoading) {
            return;
        }
        galleryLoading = true;
        Utils.globalQueue.postRunnable(MediaManager::readGallery);
    }

    private static void readGallery() {
        ArrayList<MediaItem> items = new ArrayList<>();
        HashMap<Integer, String> bucketNames = new HashMap<>();
        readItems(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, items, bucketNames);
        readItems(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, items, bucketNames);
        // Newest first, so folders follow the date of their newest item
        Collections.sort(items, (a, b) -> Long.compare(b.dateTaken, a.dateTaken));

        ArrayList<MediaAlbum> all = new ArrayList<>();
        ArrayList<MediaAlbum> photos = new ArrayList<>();
        HashMap<Integer, MediaAlbum> folders = new HashMap<>();
        HashMap<Integer, MediaAlbum> photoFolders = new HashMap<>();
        MediaAlbum allMedia = null;
        MediaAlbum allPhotos = null;
        MediaAlbum allVideos = null;
        for (MediaItem item : items) {
            if (allMedia == null) {
                allMedia = new MediaAlbum(0, AppShell.getLocalizedString(R.string.all_media), item);
                all.add(0, allMedia);
            }
            allMedia.addItem(item);
            if (item.isVideo) {
                if (allVideos == null) {
                    allVideos = new MediaAlbum(0, AppShell.getLocalizedString(R.string.all_videos), item);
                    all.add(1, allVideos);
                }
                allVideos.addItem(item);
            } else {
                if (allPhotos == null) {
                    allPhotos = new MediaAlbum(0, AppShell.getLocalizedString(R.string.all_photos), item);
                    photos.add(0, allPhotos);
                }
                allPhotos.addItem(item);
                MediaAlbum photoFolder = photoFolders.get(item.bucketId);
                if (photoFolder == null) {
                    photoFolder = new MediaAlbum(item.bucketId, bucketNames.get(item.bucketId), item);
                    photoFolders.put(item.bucketId, photoFolder);
                    photos.add(photoFolder);
                }
                photoFolder.addItem(item);
            }
            MediaAlbum folder = folders.get(item.bucketId);
            if (folder == null) {
                folder = new MediaAlbum(item.bucketId, bucketNames.get(item.bucketId), item);
                folders.put(item.bucketId, folder);
                all.add(folder);
            }
            folder.addItem(item);
        }
        Utils.post(() -> {
            mediaAlbums = all;
            photoAlbums = photos;
            galleryLoading = false;
            EventBus.getInstance().postEvent(EventBus.GALLERY_UPDATED);
            EventBus.getInstance().postEvent(EventBus.mediaAlbumsLoaded, all, photos);
        });
    }

    /**
     * Columns: id, bucket id, bucket name, path, date, and for videos the duration (whole
     * seconds).
     */
    private static void readItems(android.net.Uri uri, boolean video, ArrayList<MediaItem> items, HashMap<Integer, String> bucketNames) {
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED,
                video ? MediaStore.MediaColumns.DURATION : MediaStore.MediaColumns.ORIENTATION
        };
        try (Cursor cursor = AppShell.getResolver().query(uri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                if (Utils.isBlank(path)) {
                    continue;
                }
                int bucketId = cursor.getInt(1);
                bucketNames.put(bucketId, cursor.getString(2));
                int extra = video ? (int) (cursor.getLong(5) / 1000) : cursor.getInt(5);
                items.add(new MediaItem(bucketId, cursor.getInt(0), cursor.getLong(4), path, extra, video));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
