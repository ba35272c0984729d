/*
 * Runs the media-editing dialog built by MediaEditorController and passes events between it, the
 * editor's widgets and a MediaEditorCallback. currentPage and currentItem track the page on
 * screen. Leaving a page writes the controller's encode parameters and caption back into that
 * MediaItem, and video edits are saved under the old index. The editor observes the host lifecycle
 * and forwards pause and resume to the controller only while the dialog is shown. It also requests
 * and releases transient audio focus for preview playback and scales the preview volume to the
 * music stream's level.
 */
package com.cyvevo.ondjoss.ui.media.edit;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.Editable;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.b;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.playback.AudioFocusResult;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.core.media.editing.listener.MediaEditListener;
import com.cyvevo.ondjoss.data.db.chat.ChatRecord;
import com.cyvevo.ondjoss.data.db.message.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.model.EncodeParams;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.widget.MediaDialogs;
import com.cyvevo.ondjoss.widget.MediaListListener;

import java.util.Collections;
import java.util.List;

/**
 * show() must be called to open the dialog, and controller.start runs only once the dialog is
 * showing.
 */
public class MediaEditor implements
        MediaEditorController.MediaEditorControllerCallback,
        MediaListListener.MediaListCallback,
        LifecycleObserver,
        AudioManager.OnAudioFocusChangeListener {

    private final BaseActivity hostActivity;
    private final b dialog;
    private final MediaEditListener editListener;
    private final MediaEditorCallback callback;
    private final List<MediaItem> items;
    private final MediaEditorController controller;
    private final AudioManager audioManager;

    /**
     * -1 means no page has been bound yet, or that onItemSelected has already saved the previous
     * item.
     */
    private int currentPage = -1;
    private MediaItem currentItem;

    public MediaEditor(
            BaseActivity hostActivity,
            List<MediaItem> items,
            String caption,
            List<ChatRecord> recipients,
            MediaEditListener editListener,
            MediaEditorCallback callback,
            boolean addToPrivate,
            boolean addToGallery,
            boolean fullscreen) {
        this.hostActivity = hostActivity;
        this.items = items;
        this.editListener = editListener;
        this.callback = callback;

        audioManager = SystemServices.getAudioManager();

        // The editor passes itself twice, as the controller callback and as the list callback, so
        // all user actions come back to this class.
        controller = new MediaEditorController(
                hostActivity,
                items,
                this,
                this,
                caption,
                recipients,
                addToPrivate,
                fullscreen);
        dialog = controller.getDialog();
        // The show and dismiss listeners are set after the controller exists because both handlers
        // call into it.
        dialog.setOnShowListener(di -> onDialogShow(hostActivity, editListener, items, addToGallery, di));
        dialog.setOnDismissListener(di -> onDialogDismiss(hostActivity, callback, di));
    }

    private void onDialogShow(
            BaseActivity hostActivity,
            MediaEditListener editListener,
            List<MediaItem> items,
            boolean addToGallery,
            DialogInterface di) {
        // The observer is added only when the dialog appears, so onPause and onResume reach the
        // controller only while the editor is on screen.
        hostActivity.getLifecycle().addObserver(this);
        controller.start(editListener, items, addToGallery);
    }

    private void onDialogDismiss(
            BaseActivity hostActivity,
            MediaEditorCallback callback,
            DialogInterface di) {
        // onPause runs before the observer is removed, so the controller still gets a final host
        // pause and video audio focus is released even if the activity never pauses.
        onPause();
        hostActivity.getLifecycle().removeObserver(this);
        controller.stopPreview();
        hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // controller.hasChanges is reported here, so the callback learns whether any caption or
        // edit was changed during this session.
        callback.onVisibilityChanged(controller.hasChanges);
    }

    @Override
    public void onPageSelected(int position) {
        FastLog.logInfo("On page selected called p " + position);
        // Reselecting the page already on screen does nothing, so the current item is neither
        // saved nor rebound.
        if (currentPage == position) return;

        boolean needsReBind = false;
        // Before moving on, the outgoing item takes the controller's encode parameters and
        // caption, and its preview is stopped. Video edits are saved under currentPage, which
        // still holds the old index until the next step.
        if (currentPage != -1 && currentItem != null) {
            currentItem.encodeParams = controller.getEncodeParams();
            currentItem.caption = controller.getCaption();
            controller.stopPreview();
            if (currentItem.isVideo) {
                controller.saveEdits(currentPage);
            }
            needsReBind = true;
        }
        currentPage = position;

        currentItem = items.get(position);
        // A null entry in the list shows an error toast and closes the editor instead of binding
        // an empty page.
        if (currentItem == null) {
            Toast.makeText(hostActivity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }

        controller.showPage(position);
        controller.bindItem(currentItem);

        // Show the caption when coming from another item or when the new item has one
        if (needsReBind || !DimenUtils.isEmpty(currentItem.caption)) {
            controller.showCaption(currentItem.caption);
        }
    }

    @Override
    public void onAudioStateChanged(AudioFocusResult result) {
        // A null focus result closes the editor. Any other result first resets playback, then
        // either gives up focus or asks for it.
        if (result == null) {
            dialog.dismiss();
        } else {
            controller.resetPlayback();
            if (result.shouldAbandon()) {
                audioManager.abandonAudioFocus(this);
                controller.stopAudio();
            } else {
                int start = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (start == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The cast keeps the division from being integer, which would give 0. For
                    // example, a current volume of 7 with a maximum of 15 gives about 0.47.
                    float volume = (float) currentVolume / maxVolume;
                    controller.setVolume(volume);
                } else {
                    Toast.makeText(hostActivity, R.string.fail_to_gain_audio_focus, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onTextEdited(Editable text, EncodeParams params) {
        // This relies on a page having been selected so that currentItem is set. An empty text is
        // stored as a null caption rather than an empty string.
        currentItem.encodeParams = params;
        controller.hasChanges = true;
        currentItem.caption = DimenUtils.isEmpty(text) ? null
                : DimenUtils.toText(text);
        callback.onMediaUpdated(items, dialog);
    }

    @Override
    public void onMediaCleared() {
        controller.clearMedia();
    }

    @Override
    public void onItemChanged(MediaItem item, int position) {
        // Choosing the item already on screen is ignored. Otherwise the controller moves the
        // pager, and that in turn leads to onPageSelected.
        if (position == currentPage) return;

        controller.selectPage(position);
    }

    @Override
    public boolean hasMultipleItems() {
        return items.size() > 1;
    }

    @Override
    public void onItemsReordered(int fromPosition, int toPosition, List<MediaItem> newList) {
        // The swap is applied to newList itself, and then the current item is found again. For
        // example, if the current item sat at 2, swap(2, 0) puts it at 0, so currentIndex is 0.
        // indexOf compares with equals.
        Collections.swap(newList, fromPosition, toPosition);
        int currentIndex = newList.indexOf(currentItem);
        controller.reorderItems(fromPosition, toPosition, newList, currentIndex, this);
    }

    @Override
    public void onSaveRequested() {
        if (editListener != null) editListener.onSaved();

        callback.onMediaSaved(items, dialog);
    }

    @Override
    public void onCancelled() {
        controller.finish(true);
    }

    @Override
    public void onItemSelected(MediaItem item, int position) {
        // The outgoing item is saved the same way as in onPageSelected, before the controller
        // changes the selection.
        if (currentPage != -1 && currentItem != null) {
            currentItem.encodeParams = controller.getEncodeParams();
            currentItem.caption = controller.getCaption();
            controller.stopPreview();
            if (currentItem.isVideo) {
                controller.saveEdits(currentPage);
            }
            currentPage = -1; // Reset this so next selected we won't save edits again
        }

        controller.selectItem(position, items, this);
        // The callback is told about the item passed in here, after the controller has updated the
        // selection.
        callback.onItemRemoved(item);
    }

    @Override
    public void onDownloadOrRemove(ChatMessage message, boolean isRemove) {
        MediaDialogs.confirm(this, message, isRemove);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Full or transient loss stops preview audio. Ducking plays at half the stream ratio, for
        // example 0.5 × 7/15 ≈ 0.23. Regaining focus restores the full ratio. Any other value is
        // ignored.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            controller.stopAudio();
        }else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            float volume = 0.5f * ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            controller.lowerVolume(volume);
        }else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            controller.setVolume(volume);
        }
    }

    @Override
    public void onDismiss() {
        dialog.dismiss();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // The controller is told whether the activity is finishing. Focus is given up only when
        // the item on screen is a video.
        if (controller != null)
            controller.onHostPause(hostActivity.isFinishing());
        if (currentItem != null && currentItem.isVideo) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (controller != null)
            controller.onHostResume();
    }

    @Override
    public void onPreviewRequested() {
        controller.previewItem();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Receives the item list together with the dialog on each caption edit and on save. It also
     * receives each item passed to onItemRemoved, and the hasChanges flag when the dialog closes.
     */
    public interface MediaEditorCallback {

        void onMediaUpdated(List<MediaItem> items, b dialog);

        void onMediaSaved(List<MediaItem> items, b dialog);

        void onItemRemoved(MediaItem item);

        void onVisibilityChanged(boolean isVisible);
    }

}
