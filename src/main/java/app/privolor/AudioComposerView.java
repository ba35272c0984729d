package app.privolor;

import java.util.ArrayList;

import app.base.BaseView;
import app.chat.ListCallback;

import media.AudioItem;
import media.MediaItem;

/**
 * Screen contract for AudioComposerPresenter, which reaches it by casting getView() to this type.
 */
interface AudioComposerView extends BaseView {
    void showMediaPicker();

    void showMediaSelection(ArrayList<MediaItem> arrayList, ListCallback listCallback);

    void showRecordingStarted();

    void resetComposer();

    void showMusicTrack(AudioItem audioItem);

    void showRecordingUi();

    void showStoryAudioPickerShowcase();

    void setTab(int i);

    void setInputEnabled(boolean z);

    void showGalleryPicker();

    /**
     * Receives elapsed milliseconds and the current input level, sent only while under the 30
     * second cap.
     */
    void updateRecordingProgress(long j, double d);

    void hideRecordingUi();

    void showPreview(String str);
}
