/*
 * Drives a composer screen that records voice clips, attaches edited music and sends text, images,
 * videos and gallery picks, while the view only displays. Recording runs through AudioPlayer and
 * the data manager: start begins a session whose completion callback feeds onRecordingFinished,
 * and onAudioEvent turns bus events into recording UI changes and stops the session at a cap.
 * Audio goes through queueAudioAttachment, which sends voice clips at once and moves music
 * metadata work to a background queue that posts the send back through Utils.post. Media sends
 * open a selection screen whose callback either sends the returned items or deletes temporary
 * files when setLoading reports false. The three fields carry music-track state from setMusicTrack
 * to the canceled branch of onActivityResult.
 */
package app.privolor;

import android.graphics.Bitmap;
import android.os.Bundle;

import net.tl.FileLocation;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;

import app.dispatch.ChatSyncManager;

import app.session.MessageSender;

import audio.AudioPlayer;

import media.MediaAlbum;
import media.AudioAttachment;
import media.AudioItem;
import media.MediaItem;

import mp3.Mp3Info;

import media.metadata.MediaInfo;

import app.util.Utils;
import app.util.AppLog;
import app.util.MediaFiles;
import app.util.ViewAnimations;

/**
 * Generic over the view type so subclasses of AudioComposerView can be driven; every screen change
 * goes through getView().
 */
class AudioComposerPresenter<V extends AudioComposerView> extends BasePresenter<V> {

    /**
     * Set by setMusicTrack and never cleared; when true, a canceled result for request code 3
     * makes the view refresh.
     */
    private boolean hasMusic;
    /**
     * True when the track was set with onSet false; then a canceled request code 3 deletes the
     * file at musicPath.
     */
    private boolean deleteOnCancel;
    /**
     * Path of the last track given to setMusicTrack, read only when deciding what to delete on
     * cancel.
     */
    private String musicPath;

    AudioComposerPresenter(V view) {
        super(view);
    }

    /**
     * Completion callback for the session begun in start; a canceled session does nothing here.
     * Duration is in milliseconds and is cut to whole seconds, so 4350 ms becomes 4, and the clip
     * goes out as a voice message with its recorded data.
     */
    private void onRecordingFinished(long duration, File path, byte[] data, boolean canceled) {
        if (!canceled) {
            getView().hideRecordingUi();
            // Recordings shorter than 700 ms are discarded
            if (duration < 700) {
                getView().showErrorCode(R.string.InputPanel_tap_and_hold_to_record_a_voice_message_release_to_send);
                // The too-short recording file is removed so it is not left on disk.
                path.delete();
                return;
            }
            queueAudioAttachment(path.getAbsolutePath(), (int) (duration / 1000), true, null, null, data);
        }
    }

    private static void sendAttachment(AudioAttachment attachment) {
        MessageSender.getInstance().sendAudioAttachment(attachment);
    }

    /**
     * Runs on Utils.globalQueue; when the file is missing nothing is sent. Otherwise it reads
     * metadata, switches the mime type to mp3 for Mp3Info, and when the duration is nonzero and a
     * preview frame exists, stores that frame as JPEG at quality 87.
     */
    private static void loadThumbnailAndSend(String musicPath, AudioAttachment attachment) {
        File file = new File(musicPath);
        byte[] thumbnail = null;
        if (!file.exists()) {
            return;
        }
        MediaInfo mediaInfo = MediaInfo.fromFile(file);
        if (mediaInfo != null) {
            if (mediaInfo instanceof Mp3Info) {
                attachment.mimeType = "audio/mp3";
            }
            if (mediaInfo.getDuration() != 0) {
                Bitmap bitmap = mediaInfo.getPreviewFrame();
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 87, stream);
                    thumbnail = stream.toByteArray();
                }
            }
        }
        // The thumbnail stays null when metadata, duration or the frame is missing; the attachment
        // is still sent, posted back through Utils.post.
        attachment.thumbnail = thumbnail;
        Utils.post(() -> AudioComposerPresenter.sendAttachment(attachment));
    }

    /**
     * Builds an attachment for the whole file, with offset 0 and size from the file length. Voice
     * clips are sent at once with their data; other audio keeps its title and defers thumbnail
     * loading to musicPath, which may differ from path. The composer resets right away, before any
     * background send finishes.
     */
    private void queueAudioAttachment(String path, int duration, boolean isVoice, String musicPath, String title, byte[] data) {
        File audioFile = new File(path);
        AudioAttachment attach = new AudioAttachment();
        attach.size = audioFile.length();
        attach.offset = 0;
        attach.path = audioFile.getAbsolutePath();
        attach.duration = duration;
        if (isVoice) {
            attach.mimeType = "audio/ogg";
            attach.type = 13;
            attach.data = data;
            MessageSender.getInstance().sendAudioAttachment(attach);
        } else {
            attach.mimeType = "audio/m4a";
            attach.type = 14;
            attach.title = title;
            // Metadata and bitmap work run off the calling thread; musicPath, not path, supplies
            // the cover frame.
            Utils.globalQueue.execute(() -> AudioComposerPresenter.loadThumbnailAndSend(musicPath, attach));
        }
        getView().resetComposer();
    }

    /**
     * When the gallery is not loaded this only starts a load and returns; onAudioEvent calls back
     * here on GALLERY_UPDATED. Once loaded, it takes the cover of the album named by
     * R.string.all_media if that album is first or second in the sorted list, else the first
     * album's cover, so albums [Camera, All media] give the second album's cover.
     */
    private void updateGalleryPreview() {
        MediaItem cover;
        if (!getDataManager().isGalleryLoaded()) {
            // A load already under way is not started twice.
            if (getDataManager().isLoadingGallery()) {
                return;
            }
            getDataManager().loadGallery();
            return;
        }
        ArrayList<MediaAlbum> albumList = getDataManager().getMediaAlbumSorted();
        // An empty album list leaves the preview unchanged.
        if (!albumList.isEmpty()) {
            MediaAlbum album = albumList.get(0);
            if (Utils.equalsNullSafe(album.name, AppShell.E(R.string.all_media))) {
                cover = album.cover;
            } else if (albumList.size() <= 1) {
                cover = null;
            } else {
                MediaAlbum secondAlbum = albumList.get(1);
                cover = Utils.equalsNullSafe(secondAlbum.name, AppShell.E(R.string.all_media)) ? secondAlbum.cover : null;
            }
            if (cover == null) {
                cover = album.cover;
            }
            getView().showPreview(cover.path);
        }
    }

    /**
     * Shows the showcase at most once: the flag is stored before the view call, so later calls do
     * nothing.
     */
    public void showStoryAudioShowcase() {
        if (!getDataManager().hasShownStoryAudioPickerShowCase()) {
            getDataManager().setHasShownStoryAudioPickerShowCase(true);
            getView().showStoryAudioPickerShowcase();
        }
    }

    /**
     * Acts only while recording, stopping with the same flags start uses to end an earlier
     * session.
     */
    public void cancelRecording() {
        if (getDataManager().isRecordingAudio()) {
            getDataManager().stopRecording(true, true);
            getView().hideRecordingUi();
        }
    }

    /**
     * Blank input shows an error and sends nothing; both lengths pass to MessageSender unchanged.
     */
    public void sendMessage(CharSequence value, int textLength, int spanLength) {
        if (Utils.isBlank(value)) {
            getView().showErrorCode(R.string.cant_send_empty_message);
            return;
        }
        MessageSender.getInstance().sendText(value, textLength, spanLength);
        getView().resetComposer();
    }

    public void openMediaPicker() {
        getView().showMediaPicker();
    }

    public void openGalleryPicker() {
        getView().showGalleryPicker();
    }

    /**
     * Builds one MediaItem per path; mask, video and titles are read by the same index, so each
     * needs at least paths.size() entries. Items whose mask is false are marked temporary, video
     * durations are read from the file, and the one caption goes on every item.
     */
    public void sendSelectedMedia(ArrayList<String> paths, boolean[] mask, boolean[] video, String caption, ArrayList<String> titles) {
        ArrayList<MediaItem> safeItems = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            boolean isVideo = video[i];
            MediaItem item = new MediaItem(0, 0, 0, path, isVideo ? MediaFiles.getVideoDuration(path) : 0, isVideo);
            item.temporary = !mask[i];
            item.caption = caption;
            item.title = titles.get(i);
            safeItems.add(item);
        }
        getView().showMediaSelection(safeItems, new DefaultListCallback() {

            @Override
            public void setLoading(boolean h) {
                // When loading turns false, deletes the file, thumbnail and preview of each
                // temporary item, logging whether the main file was removed.
                if (!h) {
                    Iterator<MediaItem> it = safeItems.iterator();
                    while (it.hasNext()) {
                        MediaItem safe = it.next();
                        if (safe.temporary) {
                            AppLog.logMessage("Struct path deleted after cancel " + new File(safe.path).delete());
                            if (safe.thumbnail != null) {
                                new File(safe.thumbnail).delete();
                            }
                            if (safe.preview != null) {
                                new File(safe.preview).delete();
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemsReplaced(List<Suggestion> replacement) {
                ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
                boolean single = replacement.size() == 1;
                for (int i = 0; i < replacement.size(); i++) {
                    MediaItem item = (MediaItem) replacement.get(i);
                    // Videos without a thumbnail are skipped, or reported when sent alone
                    if (!item.isVideo || item.thumbnail != null) {
                        MessageSender.Attachment attach = new MessageSender.Attachment();
                        attach.path = item.getPath();
                        attach.isVideo = item.isVideo;
                        attach.caption = Utils.trimNewlines(item.caption);
                        attach.thumbnail = item.thumbnail;
                        attach.temporary = item.temporary;
                        attach.title = item.title;
                        attachments.add(attach);
                    } else if (single) {
                        AudioComposerPresenter.this.getView().showErrorCode(R.string.error_when_process);
                        MediaViewer.getInstance().hide(false, false);
                        return;
                    }
                }
                // The batch is sent, then the viewer hides and the composer resets.
                MessageSender.sendAttachments(attachments, 0, true, null, null);
                MediaViewer.getInstance().hide(false, false);
                AudioComposerPresenter.this.getView().resetComposer();
            }
        });
    }

    /**
     * onSet false marks the track for deletion if the later edit request is canceled.
     */
    public void setMusicTrack(AudioItem data, boolean onSet) {
        this.hasMusic = true;
        this.deleteOnCancel = !onSet;
        this.musicPath = data.path;
        getView().showMusicTrack(data);
    }

    /**
     * Ends any session already running before starting a new one, so only one session feeds
     * onRecordingFinished.
     */
    public void start() {
        ViewAnimations.prepare();
        if (getDataManager().isRecordingAudio()) {
            getDataManager().stopRecording(true, true);
        }
        AudioPlayer.getInstance().startRecording(0, (duration, path, data, canceled) -> onRecordingFinished(duration, path, data, canceled));
    }

    /**
     * No-op when not recording; isOk picks the stopRecording flags, with (false, true) matching
     * those the 30-second cap in onAudioEvent uses.
     */
    public void finishRecording(boolean isOk) {
        if (!getDataManager().isRecordingAudio()) {
            return;
        }
        if (isOk) {
            getDataManager().stopRecording(false, true);
        } else {
            getDataManager().stopRecording(true, false);
        }
    }

    public void selectTab(int index) {
        getView().setTab(index);
    }

    public void refreshGallery() {
        updateGalleryPreview();
    }

    /**
     * Request code 1 only resets the composer on success; code 2 shows the first selected music
     * item if its path is not blank; code 3 brings back an edited audio file.
     */
    public void onActivityResult(int requestCode, boolean isSuccess, Bundle data) {
        if (requestCode == 1) {
            if (isSuccess) {
                getView().resetComposer();
            }
        } else if (requestCode == 2) {
            if (isSuccess) {
                ArrayList<AudioItem> items = data.getParcelableArrayList("extra_selected_music");
                // A missing or empty selection list ends the handling quietly.
                if (items == null || items.size() == 0) {
                    return;
                }
                AudioItem item = items.get(0);
                if (item != null && !Utils.isBlank(item.path)) {
                    getView().showMusicTrack(item);
                }
            }
        } else if (requestCode == 3) {
            if (isSuccess) {
                String folderPath = data.getString("r_path");
                int duration = data.getInt("r_dur", -1);
                String title = data.getString("android.intent.extra.TEXT");
                // A blank r_path or a missing r_dur (default -1) drops the result, deleting the
                // file when the path is non-null.
                if (Utils.isBlank(folderPath) || duration == -1) {
                    if (folderPath != null) {
                        new File(folderPath).delete();
                        return;
                    }
                    return;
                }
                AudioItem musicItem = (AudioItem) data.getParcelable("audio_edit.extra_music");
                // Falls back to the edited file itself for thumbnail metadata when no source music
                // path came back; with r_dur 12 and no audio_edit.extra_music, folderPath is sent
                // with duration 12 and read for its cover.
                queueAudioAttachment(folderPath, duration, false, musicItem == null || musicItem.path == null ? folderPath : musicItem.path, title, null);
            } else {
                // On cancel, a track set with onSet false is deleted and the result of the
                // deletion logged.
                if (this.deleteOnCancel && this.musicPath != null) {
                    AppLog.logMessage("Removed " + new File(this.musicPath).delete());
                }
                if (this.hasMusic) {
                    getView().refresh();
                }
            }
        }
    }

    /**
     * Opens the selection screen for one image; when setLoading turns false the file at path is
     * deleted.
     */
    public void sendImage(String path) {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(new MediaItem(0, 0, 0, path, 0, false));
        getView().showMediaSelection(mediaItems, new DefaultListCallback() {

            @Override
            public void setLoading(boolean h) {
                if (!h) {
                    new File(path).delete();
                }
            }

            @Override
            public void onItemsReplaced(List<Suggestion> replacement) {
                // Sends the first returned item as a JPEG file, building its thumbnail from the
                // item path while progress is written into location.progress.
                MediaItem item = (MediaItem) replacement.get(0);
                FileLocation location = new FileLocation();
                location.thumbnail = MediaFiles.getThumbnailBytes(item.getPath(), false, f -> location.progress = f, false);
                location.size = new File(item.getPath()).length();
                location.mimeType = "image/jpeg";
                // The caption is passed in an array so the markdown parser can replace it;
                // item.caption and location.caption are read back from the array, and the returned
                // entities go with the send.
                CharSequence[] tmp = new CharSequence[]{item.caption};
                ArrayList entities = ChatSyncManager.parseMarkdown(tmp);
                item.caption = tmp[0];
                location.caption = tmp[0] == null ? null : tmp[0].toString();
                // The send is posted through Utils.post while the viewer hides and the composer
                // resets at once.
                Utils.post(() -> MessageSender.getInstance().sendFile(location, 0, false, entities, item.getPath(), null, null, null));
                MediaViewer.getInstance().hide(false, false);
                AudioComposerPresenter.this.getView().resetComposer();
            }
        });
    }

    public void onTouchInsideChanged(boolean inside) {
        getView().setCancelHintVisible(inside);
    }

    /**
     * Offers one video file with the given duration for review; when setLoading turns false the
     * file is deleted on the background queue.
     */
    public void sendVideo(File file, int duration) {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(new MediaItem(0, 0, 0, file.getAbsolutePath(), duration, true));
        getView().showMediaSelection(mediaItems, new DefaultListCallback() {

            @Override
            public void setLoading(boolean h) {
                if (!h) {
                    Utils.globalQueue.execute(() -> AppLog.logMessage("Delete video after return cancelled " + file.delete()));
                }
            }

            @Override
            public void onItemsReplaced(List<Suggestion> objects) {
                MediaItem item = (MediaItem) objects.get(0);
                // Unlike the multi-item path, the sole video is never sent without a thumbnail.
                if (item.thumbnail == null) {
                    AudioComposerPresenter.this.getView().showErrorCode(R.string.error_when_process);
                    MediaViewer.getInstance().hide(false, false);
                    return;
                }
                ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
                MessageSender.Attachment attach = new MessageSender.Attachment();
                attach.path = item.path;
                attach.isVideo = item.isVideo;
                attach.caption = Utils.trimNewlines(item.caption);
                attach.thumbnail = item.thumbnail;
                attach.temporary = item.temporary;
                attachments.add(attach);
                MessageSender.sendAttachments(attachments, 0, true, null, null);
                MediaViewer.getInstance().hide(false, false);
                AudioComposerPresenter.this.getView().resetComposer();
            }
        });
    }

    /**
     * Bus dispatcher: gallery updates refresh the preview, start, stop and error events drive the
     * recording UI, and progress events carry elapsed milliseconds as a Long in args[0] and the
     * level as a Double in args[1].
     */
    public void onAudioEvent(int id, Object... args) {
        if (id == EventBus.GALLERY_UPDATED) {
            updateGalleryPreview();
        } else if (id == EventBus.RECORDING_STARTED) {
            getView().showRecordingStarted();
            getView().showRecordingUi();
        } else if (id == EventBus.RECORDING_STOPPED) {
            getView().hideRecordingUi();
        } else if (id == EventBus.RECORDING_ERROR) {
            getView().showErrorCode(R.string.unable_to_record_audio);
        } else if (id == EventBus.RECORDING_PROGRESS) {
            long currentPosition = (Long) args[0];
            double level = (Double) args[1];
            // Recording is capped at 30 seconds
            if (currentPosition >= 30000) {
                // Reaching 30000 ms stops with the same flags as finishRecording(true), and that
                // tick shows no progress update.
                getDataManager().stopRecording(false, true);
            } else {
                getView().updateRecordingProgress(currentPosition, level);
            }
        }
    }
}
