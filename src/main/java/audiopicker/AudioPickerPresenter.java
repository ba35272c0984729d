/*
 * Drives an audio picker screen: it reads music files from the device media store on a background
 * queue, hands the list to the view, filters it by search text, and turns taps, picks returned
 * from another activity and the send action into view calls. The constructor resolves the target
 * chat or user, and targetId (nonzero only when one was found) decides whether a picked item is
 * previewed with a thumbnail or handed straight back as a list. Audio focus is requested before
 * playback and released on pause, when focus is denied, or when focusRequested is cleared. Results
 * computed off the main thread reach the view through Utils.post.
 */
package audiopicker;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.lifecycle.Lifecycle;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;
import com.cyvevo.ondjoss.utils.TransformUtils;

import media.AudioItem;
import app.base.BaseView;
import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.DateFormatter;
import app.util.MediaFiles;
import app.util.SystemServices;
import app.util.Utils;
import db.cache.ChatStore;
import media.metadata.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Presenter for the audio picker screen.
 */
class AudioPickerPresenter<V extends AudioPickerView> extends BasePresenter<V>
{
    /**
     * Column order matters: queryAudioFiles reads cursor columns by index 0 to 5 in exactly this
     * order, so adding or moving an entry means changing those reads too.
     */
    private static final String[] PROJECTION = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
    private final AudioManager audioManager;
    /**
     * Held in a field so that every request and abandon call passes the same listener instance.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;
    /**
     * The item last opened for preview; togglePlayback, showCurrentAudio and onSendCurrent act on
     * it and fall back to a reset or nothing while it is null.
     */
    private AudioItem selectedAudio;
    private boolean focusRequested;
    /**
     * Full unfiltered list from the last load; search always filters this, not the currently shown
     * results, and treats null as not loaded yet.
     */
    private List<AudioItem> audioList;
    /**
     * Send target: negative chat id, positive user id, or 0 when none was given or it could not be
     * found; hasTarget tests this.
     */
    private long targetId;
    private Chat contact;
    private User ixlezaUser;
    private boolean multiSelectMode;

    /**
     * contactId takes precedence over userId; with both 0 no lookup happens and targetId stays 0.
     */
    AudioPickerPresenter(V view, long contactId, int userId)
    {
        super(view);
        audioManager = SystemServices.getAudioManager();
        if (contactId != 0L) {
            this.contact = ChatManager.getInstance().findChat(contactId);
            // Memory cache first, then the store. A store hit is cached; a miss refreshes the view
            // and leaves targetId 0.
            if (this.contact == null) {
                this.contact = ChatStore.getInstance().getChat(contactId);
                if (this.contact != null) {
                    ChatManager.getInstance().cacheChat(this.contact, true);
                } else {
                    getView().refresh();
                    return;
                }
            }
            // Chats are addressed by negative ids, users by positive ones
            targetId = -contactId;
        } else if (userId != 0) {
            // Same lookup order as for chats: memory cache, then the store, caching a store hit; a
            // miss refreshes the view and leaves targetId 0.
            this.ixlezaUser = ChatManager.getInstance().findUser(userId);
            if (this.ixlezaUser == null) {
                this.ixlezaUser = ChatStore.getInstance().getUser(userId);
                if (this.ixlezaUser != null) {
                    ChatManager.getInstance().cacheUser(this.ixlezaUser, true);
                } else {
                    getView().refresh();
                    return;
                }
            }
            targetId = userId;
        }
    }

    private void showProcessError()
    {
        getView().setTitleRes(R.string.error_when_process);
    }

    private void showPendingAudio(AudioItem audioItem, String fileSize)
    {
        selectedAudio = audioItem;
        getView().showPendingAudio(selectedAudio, fileSize);
    }

    private void showThumbnail(RoundedBitmapDrawable preview)
    {
        getView().showThumbnail(preview);
    }

    /**
     * Runs on Utils.globalQueue (see playAudio). The file size is posted first, so the pending
     * item appears even when no metadata or preview frame can be read; in that case the thumbnail
     * is simply never set.
     */
    private void loadThumbnail(AudioItem audioItem)
    {
        File file = new File(audioItem.path);
        if (file.exists() && file.canRead()) {
            String fileSize = MediaFiles.formatBytes(file.length());
            Utils.post(() -> showPendingAudio(audioItem, fileSize));
            MediaInfo mediaInfo = MediaInfo.fromFile(file);
            if (mediaInfo == null) {
                return;
            }
            Bitmap bitmap = mediaInfo.getPreviewFrame();
            if (bitmap == null) {
                return;
            }
            // Scales to a 54 dp square with 8 dp rounded corners before posting; the source frame
            // is recycled afterwards, since only the scaled copy is handed to the drawable.
            Bitmap thumbnail = TransformUtils.scaleBitmap(bitmap, Utils.dpToPxRounded(54.0F), Utils.dpToPxRounded(54.0F));
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(AppShell.context.getResources(), thumbnail);
            drawable.setCornerRadius(Utils.dpToPxRounded(8.0F));
            Utils.post(() -> showThumbnail(drawable));
            bitmap.recycle();
        } else {
            // A missing or unreadable file shows the processing error title instead.
            Utils.post(this::showProcessError);
        }
    }

    private void onAudioFocusChange(int focusChange)
    {
        // The values are AudioManager focus-change codes: 1 gain, -3 a loss that may duck, -1 a
        // permanent loss, -2 a transient loss. Codes not listed here are ignored.
        if (focusChange == 1) {
            getView().showFocusGained();
        } else if (focusChange == -3) {
            getView().showFocusDucked();
        } else if (focusChange == -1) {
            getView().showFocusLoss();
        } else if (focusChange == -2) {
            getView().showPlaybackStopped();
        }
    }

    /**
     * query must already be lowercase. Plain lowercase substring matches on title or artist are
     * tried first, so query "beat" matches title "The Beatles" without normalizing; only then are
     * the DateFormatter.normalize forms compared. A null normalized query gives false once the
     * plain checks fail.
     */
    private static boolean matchesSearch(String query, String normalizedQuery, AudioItem audioItem)
    {
        String normalizedTitle;
        
        if (audioItem.title != null && audioItem.title.toLowerCase().contains(query)) {
            return true;
        }
        
        if (audioItem.artist != null && audioItem.artist.toLowerCase().contains(query)) {
            return true;
        }
        
        normalizedTitle = DateFormatter.getInstance().normalize(audioItem.title == null ? null : audioItem.title.toLowerCase());
        String normalizedArtist = DateFormatter.getInstance().normalize(audioItem.artist == null ? null : audioItem.artist.toLowerCase());
        
        if (normalizedTitle == null && normalizedArtist == null) {
            return false;
        }
        
        if (normalizedQuery != null) {
            if (normalizedTitle != null && normalizedTitle.contains(normalizedQuery)) {
                return true;
            }
            return normalizedArtist != null && normalizedArtist.contains(normalizedQuery);
        }
        
        return false;
    }


    private void showAudioListAction(ArrayList<AudioItem> audioItems) {
        getView().showAudioList(audioItems);
    }

    /**
     * Stores the list for later searches; an empty result shows the empty-files message instead of
     * an empty list.
     */
    private void showAudioList(List<AudioItem> audios) {
        this.audioList = audios;
        if (this.audioList.size() == 0) {
            getView().showMessage(R.string.empty_audio_file, null);
        } else {
            getView().refreshAudioList(this.audioList);
        }
    }

    /**
     * Runs on Utils.globalQueue from loadAudio; the lifecycle check keeps results from being
     * posted into a destroyed view.
     */
    private void loadAudioList() {
        final List<AudioItem> audioList = queryAudioFiles();
        // The query has already run; its result is dropped once the screen is destroyed.
        if (getView().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            AppLog.logMessage("SKIP update BECAUSE DESTROYED- COOL");
        } else {
            Utils.post(() -> showAudioList(audioList));
        }
    }

    /**
     * With no target the items go straight to the view; otherwise a confirmation dialog shows the
     * count and the contact name in bold, and confirming hands the same items to the view.
     */
    private void sendAudioList(ArrayList<AudioItem> audioItems) {
        long target = targetId;
        BaseView view = getView();
        if (target == 0L) {
            ((AudioPickerView) view).showAudioList(audioItems);
        } else {
            ((AudioPickerView) view).showDialog(true, audioItems.size(), 0, R.plurals.send_d_audio_to_s_, R.string.send, R.string.cancel,
                    () -> showAudioListAction(audioItems), audioItems.size(), String.format("<b>%s</b>", contactName()));
        }
    }

    private String contactName() {
        Chat chat = this.contact;
        // Uses the chat title when a contact is set. Otherwise ixlezaUser must be non-null.
        return chat != null ? chat.title : this.ixlezaUser.getDisplayName();
    }

    public void setMultiSelectMode(boolean enable) {
        this.multiSelectMode = enable;
        getView().showSelectionMode();
    }

    /**
     * A null or empty selection leaves multi-select mode; otherwise only the count is updated.
     */
    public void onSelectionChanged(Set<AudioItem> items) {
        if (items == null || items.size() == 0) {
            this.multiSelectMode = false;
            getView().showSelectionState(false, null);
        } else {
            getView().showSelectionCount(items.size());
        }
    }

    public void onAudioClick(AudioItem audioItem, int position) {
        if (multiSelectMode) {
            playAudio(audioItem, position);
        } else {
            getView().showSelectionState(true, audioItem);
        }
    }

    public void clearSelection() {
        getView().showSelectionState(false, null);
    }

    public void sendSelected(Set<AudioItem> items) {
        sendAudioList(new ArrayList<>(items));
    }

    /**
     * With focusDenied true, focus is released and playback starts anyway; otherwise focus is
     * requested for STREAM_MUSIC and playback starts only when the request returns 1. An
     * IOException from the view resets the playback state and shows the error title.
     */
    public void togglePlayback(boolean focusDenied) {
        if (selectedAudio == null) {
            getView().showPlaybackState(null);
            return;
        }
        try {
            if (focusDenied) {
                audioManager.abandonAudioFocus(focusListener);
                getView().playAudio(selectedAudio);
            } else {
                int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, 2);
                if (result == 1) {
                    getView().playAudio(selectedAudio);
                } else {
                    getView().setTitleRes(R.string.fail_to_gain_audio_focus);
                }
            }
        } catch (IOException e) {
            AppLog.logException(e);
            getView().showPlaybackState(null);
            getView().setTitleRes(R.string.error_when_process);
        }
    }

    public void showCurrentAudio() {
        if (selectedAudio == null) return;
        ArrayList<AudioItem> list = new ArrayList<>();
        list.add(selectedAudio);
        getView().showAudioList(list);
    }

    /**
     * In multi-select mode the item is passed on with its position; without a target it is
     * returned as a single-item list; with a target its preview is built on the background queue.
     */
    public void playAudio(AudioItem audioItem, int position) {
        if (multiSelectMode) {
            getView().showAudioItem(audioItem, position);
        } else {
            if (!hasTarget()) {
                ArrayList<AudioItem> list = new ArrayList<>();
                list.add(audioItem);
                getView().showAudioList(list);
            } else {
                Utils.globalQueue.execute(() -> loadThumbnail(audioItem));
            }
        }
    }

    /**
     * Returns music rows (is_music != 0) ordered by title. A row with a blank path is skipped, and
     * a row that fails to convert is logged and dropped. If the query or the iteration fails, the
     * error is logged and whatever was collected is returned, so the result is never null but may
     * be partial or empty.
     */
    public List<AudioItem> queryAudioFiles()
    {
        List<AudioItem> audioItems = new ArrayList<>();
        try {
            Cursor cursor = AppShell.getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, "is_music != 0", null, MediaStore.Audio.Media.TITLE);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(3);
                        if (!Utils.isBlank(path)) {
                            try {
                                AudioItem audioItem = new AudioItem();
                                audioItem.id = cursor.getInt(0);
                                audioItem.artist = cursor.getString(1);
                                audioItem.title = cursor.getString(2);
                                audioItem.path = path;
                                audioItem.displayName = cursor.getString(4);
                                // Media store durations are milliseconds; integer division to
                                // seconds drops the remainder, e.g. 215900 ms becomes 215.
                                audioItem.duration = (int) (cursor.getLong(5) / 1000L);
                                audioItems.add(audioItem);
                            } catch (Exception ex) {
                                AppLog.logException(ex);
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return audioItems;
    }

    public boolean hasTarget() {
        return targetId != 0L;
    }

    /**
     * Acts only on request code 1 with RESULT_OK (-1). A multi-pick arrives as ClipData and a
     * single pick through getData; the resulting items carry only a uri, with no path or metadata.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == -1 && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    uris.add(uri);
                }
            }
            if (uris.size() == 0) return;
            ArrayList<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                AudioItem audioItem = new AudioItem();
                audioItem.uri = uri;
                items.add(audioItem);
            }
            sendAudioList(items);
        }
    }

    /**
     * Returns true when the back press was consumed: first by leaving selection mode, then by
     * stopping playback while focus is requested.
     */
    public boolean onBackPressed() {
        if (multiSelectMode) {
            getView().showSelectionState(false, null);
            return true;
        }
        if (focusRequested) {
            getView().showPlaybackState(null);
            return true;
        }
        return false;
    }

    /**
     * A blank query, or a list not loaded yet, restores the full list or the empty-files message.
     */
    public void search(String query) {
        if (Utils.isBlank(query) || this.audioList == null) {
            if (audioList == null || audioList.size() == 0) {
                getView().showMessage(R.string.empty_audio_file, null);
            } else {
                getView().refreshAudioList(audioList);
            }
        } else {
            String lowerCase = query.toLowerCase();
            String normalized = DateFormatter.getInstance().normalize(lowerCase);
            // The query is lowercased and normalized once, so each item is compared against these
            // precomputed forms.
            List<AudioItem> filtered = audioList.stream().filter((item) -> matchesSearch(lowerCase, normalized, item)).collect(Collectors.toList());
            if (filtered.size() == 0) {
                getView().showMessage(R.string.no_result_for, query);
            } else {
                getView().refreshAudioList(filtered);
            }
        }
    }

    public void onSendCurrent() {
        if (selectedAudio != null) {
            playAudio(selectedAudio, -1);
        } else {
            getView().showPlaybackState(null);
        }
    }

    /**
     * Shows a loading message, then loads on the background queue; the results arrive through
     * loadAudioList.
     */
    public void loadAudio() {
        getView().showMessage(R.string.loading, null);
        Utils.globalQueue.execute(this::loadAudioList);
    }

    /**
     * Clearing the flag also releases audio focus and tells the view focus was denied; setting it
     * only records it for onBackPressed.
     */
    public void setFocusRequested(boolean requested) {
        this.focusRequested = requested;
        if (!requested) {
            audioManager.abandonAudioFocus(focusListener);
            getView().showFocusDenied();
        }
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Focus is released on every pause, so it is not held while the screen is not in front.
        audioManager.abandonAudioFocus(focusListener);
    }
}
