package app.stories;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Screen contract of the share target picker. SharePresenter is parameterized with this type.
 */
interface SearchCallback extends BaseView {
    void finishWithSelection(ArrayList<Long> chatIds);
    void showSelectionBar(boolean shown, long chatId, String title);
    void refreshResults();
    void showSelectedNames(LongSparseArray<String> selectedIds);
    void refreshSearchResults();
    void collapseActionView();
    void refreshList();
    void showTargetList();
    void openStoryPrivacySettings();
    void setEmptyViewVisible(boolean visible);
}
