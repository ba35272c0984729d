/*
 * Declares the calls AudioPickerPresenter makes on its screen: list display and refresh, selection
 * state, playback and audio-focus feedback, and preview of a pending item.
 */
package audiopicker;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import media.AudioItem;

import app.base.BaseView;

interface AudioPickerView extends BaseView {
    void showAudioList(ArrayList<AudioItem> audioList);

    void showFocusLoss();

    void showFocusDenied();

    void showFocusGained();

    void showFocusDucked();

    /**
     * May throw IOException; togglePlayback catches it and resets the playback state.
     */
    void playAudio(AudioItem audioItem) throws IOException;

    void showAudioItem(AudioItem audioItem, int positionInSelection);

    void showSelectionCount(int count);

    void showPlaybackState(Runnable callback);

    void refreshAudioList(List<AudioItem> audioList);

    void showThumbnail(Drawable thumbnail);

    void showPendingAudio(AudioItem audioItem, String fileSize);

    void showSelectionMode();

    void showPlaybackStopped();

    /**
     * messageText may be null; the presenter passes null except with the no-results message.
     */
    void showMessage(int messageId, String messageText);

    void showSelectionState(boolean selectionActive, AudioItem audioItem);
}
