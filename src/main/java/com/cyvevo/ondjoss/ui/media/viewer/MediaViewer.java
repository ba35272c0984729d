/*
 * Shows chat media messages in a paged dialog from MediaViewerDialog and keeps it in step with
 * playback, downloads and message updates. Playback, progress and message-update events are
 * received from the EventBus from construction until dismiss. Play-stop and download-error events
 * are received only between resume and pause. currentPosition and currentMessage track the page on
 * screen, and each page change rebinds the sender, date, text and duration. When the viewer works
 * on its own copy of the list, loadMore asks DataManager for more media. The loaded messages are
 * held in pendingMessages and are added to the front of the list on the next page selection.
 * Favourite, delete and download-state changes are written through DataManager on the AppDatabase
 * storage queue.
 */
package com.cyvevo.ondjoss.ui.media.viewer;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.b;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.callback.ResultCallback;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.core.media.editing.listener.MediaEditListener;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.AppDatabase;
import com.cyvevo.ondjoss.data.db.message.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.MediaManager;
import com.cyvevo.ondjoss.data.remote.model.Contact;
import com.cyvevo.ondjoss.jobs.DownloadProgressStore;
import com.cyvevo.ondjoss.ui.share.ShareActivity;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.FileUris;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.widget.MediaListListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaViewer implements
        EventBus.EventListener,
        MediaListListener.MediaListCallback,
        MediaViewerDialog.MediaViewerDialogCallback,
        LifecycleObserver {

    private final BaseActivity hostActivity;
    private final MediaViewerDialog viewerDialog;
    private final b dialog;
    private final List<ChatMessage> messages;
    private final int initialPosition;
    /**
     * When true, messages is a new ArrayList owned by the viewer, and older media can be loaded
     * into it through MESSAGES_LOADED.
     */
    private final boolean copyList;
    /**
     * Holds a loaded batch until the next onPageSelected, so the insertion happens after the
     * current page has been bound.
     */
    private List<ChatMessage> pendingMessages;
    private ChatMessage currentMessage;
    private Runnable progressRunnable;
    private int currentPosition = -1;
    private MediaViewerListener listener;
    /**
     * Starts true and lets onSurfaceReady start playback once. It is cleared by that first start
     * and whenever onPageSelected binds a video or link page.
     */
    private boolean needsUpdate = true;

    public MediaViewer(BaseActivity hostActivity,
                       List<ChatMessage> messages,
                       int initialPosition,
                       MediaViewerListener listener,
                       MediaEditListener editListener,
                       boolean copyList) {
        this.hostActivity = hostActivity;
        // A copy is taken so that later prepends change only the viewer's list and not the
        // caller's.
        this.messages = copyList ? new ArrayList<>(messages) : messages;
        this.initialPosition = initialPosition;
        this.listener = listener;
        this.copyList = copyList;

        // Unlike the editor, the viewer observes the lifecycle from construction until the dialog
        // is dismissed.
        hostActivity.getLifecycle().addObserver(this);
        viewerDialog = new MediaViewerDialog(
                hostActivity,
                initialPosition,
                this.messages,
                this,
                this);
        dialog = viewerDialog.getDialog();
        // The runnable is cancelled on pause or stop and rescheduled when playback starts, so a
        // single instance is kept.
        progressRunnable = viewerDialog::updateProgress;
        dialog.setOnShowListener(di -> onDialogShow(editListener, di));
        dialog.setOnDismissListener(di -> onDialogDismiss(copyList, hostActivity, di));

        EventBus.getInstance().register(this, EventBus.PLAY_START);
        EventBus.getInstance().register(this, EventBus.PLAYBACK_STATE);
        EventBus.getInstance().register(this, EventBus.PLAYBACK_PROGRESS);
        EventBus.getInstance().register(this, EventBus.MESSAGE_UPDATED);
        if (copyList) {
            EventBus.getInstance().register(this, EventBus.MESSAGES_LOADED);
        }
    }

    private void onDialogShow(MediaEditListener editListener, DialogInterface di) {
        viewerDialog.showItem(editListener, messages.get(initialPosition));
    }

    private void onDialogDismiss(boolean copyList, BaseActivity hostActivity, DialogInterface di) {
        // onPause also unregisters the play-stop and download-error events. Everything else
        // registered in the constructor is removed here, and a player still on the current message
        // is cleaned up.
        onPause();
        hostActivity.getLifecycle().removeObserver(this);
        EventBus.getInstance().unregister(this, EventBus.PLAY_START);
        EventBus.getInstance().unregister(this, EventBus.PLAYBACK_STATE);
        EventBus.getInstance().unregister(this, EventBus.PLAYBACK_PROGRESS);
        EventBus.getInstance().unregister(this, EventBus.MESSAGE_UPDATED);
        if (copyList) {
            EventBus.getInstance().unregister(this, EventBus.MESSAGES_LOADED);
        }
        if (w().isPlayingMessage(currentMessage)) {
            w().cleanupPlayer(true);
            hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void removeCurrentMessage(boolean removeFile, boolean allRemove) {
        w().safeRemoveMessage(currentMessage, removeFile, allRemove, true);
    }

    @Override
    public boolean isDismissable() {
        // The dialog cannot be dismissed while the message on screen is downloading. With no
        // message selected, it can.
        return currentMessage == null || !currentMessage.isDownloading();
    }

    public void show() {
        dialog.show();
    }

    public void updateItem(MediaEditListener editListener, ChatMessage item) {
        viewerDialog.refreshItem(editListener, item);
    }

    @Override
    public void onPageSelected(int position) {
        // The listener is not told about the first selection while currentPosition is still -1.
        if (currentPosition != -1 && listener != null)
            listener.onPageChanged(this, position, messages);

        // Leaving a page stops the player if it was playing that message, and lets the dialog
        // release a video page.
        if (currentPosition != -1 && currentMessage != null) {
            if (w().isPlayingMessage(currentMessage))
                w().cleanupPlayer(true);
            if (currentMessage.isVideo())
                viewerDialog.onPageLeft(currentPosition);
        }

        currentPosition = position;
        currentMessage = messages.get(position);
        if (currentMessage == null) {
            Toast.makeText(hostActivity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }

        if (currentMessage.isVideo() || currentMessage.isLink()) {
            viewerDialog.showPaused();
        }

        Contact sender = null;
        // The sender stays null for the user's own messages. Otherwise the attached contact is
        // used, or else it is looked up by sender id.
        if (!currentMessage.isMine()) {
            sender = currentMessage.contact == null
                    ? w().fastGetUser(currentMessage.getSenderId(), false)
                    : currentMessage.contact;
        }
        // A minimum resolution of 1000 ms lets the relative time be given in seconds.
        CharSequence date = DateUtils.getRelativeTimeSpanString(
                currentMessage.getDate().getTime(),
                System.currentTimeMillis(),
                1000L);
        String text = currentMessage.getText();
        boolean isLink = currentMessage.isLink();
        // For a link from self, the text shows "you" or the sender's name. For another link, the
        // text is parsed as JSON and its title is shown. Malformed JSON leaves no text.
        if (isLink && currentMessage.isSelf()) {
            text = sender == null ? AppShell.getLocalizedString(R.string.you) : sender.getDisplayName();
        } else if (!DimenUtils.isEmpty(text) && isLink) {
            try {
                JSONObject obj = new JSONObject(text);
                text = obj.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
                text = null;
            }
        }
        boolean isVideo = currentMessage.isVideo();
        viewerDialog.bindMessage(
                currentMessage.isFavorite(),
                text,
                sender,
                date,
                isLink,
                isVideo);
        if (isVideo || isLink) {
            long duration = currentMessage.getDuration();
            viewerDialog.setDuration(DateUtils.formatElapsedTime(duration));
            String path = currentMessage.getFilePath();
            if (!DimenUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    viewerDialog.setFileExists(true);
                    // When no duration is stored, it is read from the file in milliseconds and
                    // converted to whole seconds. For example, 95000 ms gives 95, which is shown
                    // as 1:35.
                    if (duration <= 0) {
                        int seconds = FileFormatter.getDurationMs(file.getAbsolutePath()) / 1000;
                        viewerDialog.setDuration(DateUtils.formatElapsedTime(seconds));
                    }
                } else if (currentMessage.isDownloading()) {
                    currentMessage.setState(1);
                }
            }

            needsUpdate = false;
        }
        // pendingMessages is cleared before prependMessages so that a batch is inserted only once.
        if (pendingMessages != null) {
            List<ChatMessage> newList = pendingMessages;
            pendingMessages = null;
            prependMessages(newList);
        }
    }

    @Override
    public void shareMessage() {
        if (w().isPlayingMessage(currentMessage)) {
            w().pauseMessage(currentMessage);
        }
        File file = new File(currentMessage.getFilePath());
        if (!file.exists()) {
            Toast.makeText(hostActivity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(currentMessage.getMimeType());

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileUris.toUri(file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                uri = Uri.fromFile(file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        if (!DimenUtils.isEmpty(currentMessage.getText())) {
            intent.putExtra(Intent.EXTRA_TEXT, currentMessage.getText());
        }

        // If no app can handle the share, the error is logged and a toast is shown instead of
        // crashing.
        try {
            hostActivity.startActivity(Intent.createChooser(intent,
                    hostActivity.getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            FastLog.logError(e);
            Toast.makeText(hostActivity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSeek(float progressRate) {
        if (currentMessage == null) return;
        // The progress is stored on the message even when it is not playing, and onResume uses it
        // to seek back.
        currentMessage.progress = progressRate;
        if (w().isPlayingMessage(currentMessage)) {
            w().seekToProgress(currentMessage, progressRate);
        }
    }

    @Override
    public void onDeleteRequested() {
        viewerDialog.deleteConfirm(hostActivity, currentMessage.isMine(), this::deleteSelected);
    }

    @Override
    public void loadMore() {
        // This only works with the viewer's own copy. The message at index 0 is passed to
        // DataManager, and the results arrive as MESSAGES_LOADED.
        if (copyList) {
            DataManager.getInstance().loadMediaMessages(messages.get(0));
        }
    }

    @Override
    public void toggleFavorite() {
        // The UI is updated at once. The change is then stored as 1 or 0 for the message's uid on
        // the storage queue, so the uid and state are captured before the lambda runs.
        currentMessage.setFavorite(!currentMessage.isFavorite());
        viewerDialog.updateFavorite(currentMessage.isFavorite());

        int newState = currentMessage.isFavorite() ? 1 : 0;
        String uid = currentMessage.getUid();
        AppDatabase.postToStorage(() -> setFavorite(uid, newState), "MV1");
    }

    @Override
    public void onSurfaceReady(TextureView video) {
        if (currentMessage == null) return;
        // Playback starts on its own only on the page the viewer opened at, and only while
        // needsUpdate is still set.
        if (initialPosition == currentPosition) {
            if (needsUpdate) {
                needsUpdate = false;
                startPlayback(video);
            }
        }
    }

    @Override
    public void copyText(CharSequence text) {
        ClipData clip = ClipData.newPlainText("dialog", text);
        SystemServices.getClipboard().setPrimaryClip(clip);
        Toast.makeText(hostActivity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void forwardMessage() {
        // A one-element list carries the current message to ShareActivity, and the host activity
        // then closes.
        ArrayList extraMessages = new ArrayList<>(1);
        extraMessages.add(currentMessage);
        Intent intent = new Intent(hostActivity, ShareActivity.class);
        intent.putParcelableArrayListExtra("share_activity.extra_messages", extraMessages);
        hostActivity.startActivity(intent);
        hostActivity.finishWithTransition();
    }

    @Override
    public void onPlayPauseClicked(TextureView video) {
        if (currentMessage == null) return;
        // Pausing cancels the progress updates. In every other case, including a message paused
        // earlier, playback starts again.
        if (w().isPlayingMessage(currentMessage) && !w().isMessagePaused()) {
            DimenUtils.cancelRunnable(progressRunnable);
            w().pauseMessage(currentMessage);
        } else {
            startPlayback(video);
        }
    }

    private void startPlayback(TextureView video) {
        // A video is first attached to the given TextureView. The progress runnable is always
        // cancelled, and it is rescheduled 2000 ms later only for video.
        if (currentMessage.isVideo()) {
            viewerDialog.prepareVideo();
            MediaManager.getInstance().setVideoView(video);
        }
        DimenUtils.cancelRunnable(progressRunnable);
        if (currentMessage.isVideo())
            DimenUtils.postDelayed(progressRunnable, 2000);
        w().playMessage(currentMessage);
    }

    @Override
    public void onDownloadOrRemove(ChatMessage item, boolean isRemove) {
        // On remove, the fetch result is handled: when it is not cancelled, the message's state is
        // set to 1, saved on the storage queue and its row refreshed. Otherwise a download job is
        // dispatched through the listener's postRunnable.
        if (isRemove) {
            AppShell.getServices()
                    .fetchMessage(item.getUid())
                    .enqueue(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean cancelled) {
                            if (!cancelled) {
                                item.setState(1);
                                AppDatabase.postToStorage(() -> saveMessage(item), "MV3");
                                viewerDialog.notifyItemChanged(messages.indexOf(item), item);
                            }
                        }

                        private void saveMessage(ChatMessage m) {
                            w().updateMessage(m);
                        }
                    });
        } else {
            listener.postRunnable(
                    () -> AppShell.getServices().dispatch(new DownloadProgressStore(item)));
        }
    }

    @Override
    public void onDismiss() {
        dialog.dismiss();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        EventBus.getInstance().unregister(this, EventBus.PLAY_STOP);
        EventBus.getInstance().unregister(this, EventBus.DOWNLOAD_ERROR);

        if (w().isPlayingMessage(currentMessage) && !w().isMessagePaused()) {
            w().pauseMessage(currentMessage);
            viewerDialog.showPaused();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        EventBus.getInstance().register(this, EventBus.PLAY_STOP);
        EventBus.getInstance().register(this, EventBus.DOWNLOAD_ERROR);

        // After resume, a message still loaded in the player is sought back to its stored progress
        // plus 0.0001.
        if (viewerDialog != null && currentMessage != null &&
                w().isPlayingMessage(currentMessage))
            w().seekToProgress(currentMessage, currentMessage.progress + 0.0001f);
    }

    // EVENTS

    @Override
    public void onEvent(int event, Object... args) {
        if (event == EventBus.PLAY_START) {
            ChatMessage msg = (ChatMessage) args[0];
            // Events are matched to the message on screen in different ways: play-start by id,
            // playback state, progress and stop by uid, and download errors by row id. Anything
            // else is ignored.
            if (currentMessage == null || msg == null || msg.getId() != currentMessage.getId()) {
                return;
            }
            viewerDialog.setPlaying(true, currentMessage.progress);

            // Make sure we don't sleep when watching videos
            hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (event == EventBus.PLAYBACK_STATE) {
            String uid = (String) args[0];
            if (currentMessage == null || !uid.equals(currentMessage.getUid()))
                return;

            viewerDialog.showPaused();
            // The screen is kept on only while the current message is loaded and not paused, and
            // the dialog's play state follows the same test.
            boolean playing = w().isPlayingMessage(currentMessage)
                    && !w().isMessagePaused();
            Window window = hostActivity.getWindow();
            if (playing) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            viewerDialog.setPlaying(playing, currentMessage.progress);
        } else if (event == EventBus.PLAYBACK_PROGRESS) {
            String uid = (String) args[0];
            if (currentMessage == null || !uid.equals(currentMessage.getUid()))
                return;

            float progress = (Float) args[1];
            viewerDialog.setProgress(progress, currentMessage.length);
        } else if (event == EventBus.PLAY_STOP) {
            ChatMessage msg = (ChatMessage) args[0];
            if (currentMessage != null && currentMessage.getUid().equals(msg.getUid())) {
                DimenUtils.cancelRunnable(progressRunnable);
                viewerDialog.showPaused();
                hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (event == EventBus.MESSAGE_UPDATED) {
            ChatMessage message = (ChatMessage) args[0];
            // The updated message is found by id, and its state, size and file path are copied
            // into the instance held in messages before the row is refreshed.
            int index = -1;
            for (int i = 0; i < messages.size(); i++) {
                if (message.getId() == messages.get(i).getId()) {
                    index = i;
                    break;
                }
            }
            if (index < 0 || index >= messages.size())
                return;
            ChatMessage original = messages.get(index);
            original.setState(message.getState());
            original.setSize(message.getSize());
            original.setFilePath(message.getFilePath());
            viewerDialog.notifyItemChanged(index, original);
            // A finished download or an update to a link, on the page on screen, re-runs
            // onPageSelected for that index.
            if ((original.isDownloading() && original.isDownloadComplete() && index == currentPosition)
                    || (original.isLink() && index == currentPosition)) {
                onPageSelected(index);
            }
        } else if (event == EventBus.DOWNLOAD_ERROR) {
            ChatMessage message = (ChatMessage) args[0];
            int code = (Integer) args[1];
            if (currentMessage == null
                    || message == null
                    || currentMessage.getRowId() != message.getRowId())
                return;

            // A code of 404 shows the file-not-found text, and any other code shows the general
            // error.
            int text = code == 404 ? R.string.file_not_found : R.string.error_occur;
            Toast.makeText(hostActivity, text, Toast.LENGTH_SHORT).show();
        } else if (event == EventBus.MESSAGES_LOADED) {
            List<ChatMessage> newList = (List<ChatMessage>) args[0];
            // An empty batch is dropped. A non-empty one waits in pendingMessages for the next
            // page selection.
            if (newList.size() == 0) return;

            pendingMessages = newList;
        }
    }

    private void prependMessages(List<ChatMessage> newList) {
        // currentLength counts the items from the current page to the end, so the argument below
        // is the current item's new index. For example, with 10 items, page 3 and 5 loaded,
        // currentLength is 7, the size becomes 15 and 8 is passed.
        int currentLength = messages.size() - (currentPosition == -1 ? initialPosition : currentPosition);
        // Each message is inserted at index 0 in turn, which reverses the batch: [a, b, c] ends up
        // as [c, b, a, …].
        for (ChatMessage message : newList) {
            messages.add(0, message);
        }
        viewerDialog.notifyItemsInserted(messages.size() - currentLength);
    }

    private DataManager w() {
        return DataManager.getInstance();
    }

    private void deleteSelected(SparseBooleanArray checked) {
        // The first option defaults to true when it is unset. Removal for everyone applies only to
        // the user's own messages, and only when the second option is checked.
        boolean removeFile = checked.get(0, true);
        boolean allRemove = currentMessage.isMine() && checked.get(1, false);
        AppDatabase.postToStorage(() -> removeCurrentMessage(removeFile, allRemove), "MV2");
        dialog.dismiss();
    }

    private void setFavorite(String uid, int state) {
        w().batchUpdateMessageFavoriteState(
                Collections.singletonList(uid),
                state);
    }

    /**
     * onPageChanged is called on every page change after the first, and postRunnable carries the
     * download dispatch.
     */
    public interface MediaViewerListener {
        void onPageChanged(MediaViewer viewer, int pos, List<ChatMessage> messages);

        void postRunnable(Runnable runnable);
    }
}
