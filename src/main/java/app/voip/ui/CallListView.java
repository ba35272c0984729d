/*
 * Screen callbacks the call list presenter uses to redraw the feed or sections, show refreshing,
 * and open rooms or setup.
 */
package app.voip.ui;

import app.base.BaseView;

public interface CallListView extends BaseView {


    void openRoomSheet(long roomId, boolean autoJoin);

    void onFirstPageLoaded();

    void setRefreshing(boolean refreshing);

    void refreshSection(int section);

    void refreshFeed();

    void openActiveCall();

    void showSetupRequired();

    void openRoomSettings();
}
