/*
 * Lists the screen actions the presenter calls through getView(): pickers, the media selection
 * screen with its callback, recording UI and progress, music track display, tabs and the gallery
 * preview.
 */
package app.privolor;

import java.util.ArrayList;

import app.base.BaseView;
import app.chat.ListCallback;

import media.AudioItem;
import media.MediaItem;

/**
 * Screen contract for AudioComposerPresenter.
 */
interface AudioComposerView extends BaseView {
    void showMediaPicker();

    void showMediaSelection(ArrayList<MediaItem> items, ListCallback listCallback);

    void showRecordingStarted();

    void resetComposer();

    void showMusicTrack(AudioItem audioItem);

    void showRecordingUi();

    void showStoryAudioPickerShowcase();

    void setTab(int tab);

    void setCancelHintVisible(boolean visible);

    void showGalleryPicker();

    void updateRecordingProgress(long elapsedMillis, double amplitude);

    void hideRecordingUi();

    void showPreview(String previewPath);
}
