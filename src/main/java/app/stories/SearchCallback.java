package app.stories;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Screen-side callbacks for search. SharePresenter is parameterized with this type.
 */
interface SearchCallback extends BaseView {
    void removeResults(ArrayList<Long> messageIds);
    void showSearchResult(boolean negativeIncoming, long time, String message);
    void refreshResults();
    void showSuggestions(LongSparseArray<String> suggestions);
    void hideResults();
    void collapseActionView();
    void showLoading();
    void showError();
    void showEmptyState();
    void setLoadingVisible(boolean visible);
}
