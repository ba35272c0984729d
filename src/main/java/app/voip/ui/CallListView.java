package app.voip.ui;

import app.base.BaseView;

/**
 * View driven by CallListPresenter.
 */
public interface CallListView extends BaseView {


    /**
     * The id is the profile's created value.
     */
    void showCall(long id, boolean videoCall);

    void clearRecords();

    void setLoading(boolean val);

    void notifyListChanged(int type);

    void showLoading();

    void openActiveCall();

    void showSetupRequired();

    void showEmptyState();
}
