/*
 * Loads a paged call-room feed over RPC and keeps it in one accumulated Feed that the adapter
 * reads through the FeedHost methods. A main page request fills the main feed and all three
 * sections at once, while loadSection pages one section on its own. Each response goes through
 * Utils.post before handleFirstPage or handlePage updates the lists, the end flags and the view.
 * Paging is cursor based: the created value of the last item held is sent as the next request's
 * amount, and loads requested while paused wait for onResume.
 */
package app.voip.ui;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.session.ChatManager;

import rpc.RpcError;

import brivovia.Badge;
import brivovia.Feed;
import brivovia.Profile;

import app.util.AppLog;
import app.util.Utils;

public class CallListPresenter<V extends CallListView> extends BasePresenter<V> implements EventBus.EventListener, FeedAdapter.FeedHost {

    // Index 0 is the main feed, 1 to 3 are the sections of type 5, 6 and any other
    private final boolean[] endReached = new boolean[4];
    /**
     * In-flight flags using the same slots as endReached; while a slot's flag is set, further
     * loads for that slot return at once.
     */
    private final boolean[] loadingState = new boolean[4];
    /**
     * Lists grow across pages, and handlePage appends into its section lists directly.
     */
    private final Feed records = new Feed();
    /**
     * Cleared on a NEED_SETUP reply to the main page, so the next onResume loads again.
     */
    private boolean initialized;
    /**
     * Set by requestRefresh while paused; onResume uses it up to run one reload.
     */
    private boolean refreshPending;
    private boolean paused = true;

    public CallListPresenter(V view) {
        super(view);
    }

    private void postFirstPage(long end_id, Badge badge, Feed feed, RpcError error) {
        Utils.post(() -> handleFirstPage(error, feed, end_id, badge));
    }

    private void handleFirstPage(RpcError error, Feed feed, long end_id, Badge badge) {
        loadingState[0] = false;
        updateLoadingState();
        if (error == null) {
            AppLog.logMessage(feed + "");
            ChatManager.getInstance().putUsers(feed.users, false);
            // A zero cursor means a fresh first page, so every list is emptied before the new
            // items go in.
            if (end_id == 0) {
                records.selfCreated.clear();
                records.inviteToBrivovia.clear();
                records.socialBrivovia.clear();
                records.feed.clear();
                getView().onFirstPageLoaded();
            }
            // A short page marks the end: the main feed expects badge.level items (10) and each
            // section half of that, so 7 feed items or 4 section items set the flag, while 10 and
            // 5 leave it clear.
            endReached[0] = feed.feed.size() < badge.level;
            endReached[1] = feed.selfCreated.size() < badge.level / 2;
            endReached[2] = feed.inviteToBrivovia.size() < badge.level / 2;
            endReached[3] = feed.socialBrivovia.size() < badge.level / 2;
            records.selfCreated.addAll(feed.selfCreated);
            records.inviteToBrivovia.addAll(feed.inviteToBrivovia);
            records.socialBrivovia.addAll(feed.socialBrivovia);
            records.feed.addAll(feed.feed);
            getView().refreshFeed();
        } else {
            // Resetting initialized means that after setup the next onResume starts a fresh load.
            if ("NEED_SETUP".equals(error.errorMessage)) {
                initialized = false;
                getView().showSetupRequired();
            } else {
                getView().setTitleRes(R.string.error_when_process);
            }
        }
    }

    private void postPage(int index, int type, Badge request, ArrayList res, Feed feed, RpcError error) {
        Utils.post(() -> handlePage(index, error, feed, type, request, res));
    }

    private void handlePage(int index, RpcError error, Feed feed, int type, Badge badge, ArrayList res) {
        loadingState[index] = false;
        // Only slot 0 drives the refresh indicator, so section loads never show it.
        updateLoadingState();
        if (error == null) {
            ChatManager.getInstance().putUsers(feed.users, false);
            // Type 5 maps to selfCreated, type 6 to inviteToBrivovia, and any other type to
            // socialBrivovia, as in getSectionItems.
            ArrayList<Profile> data = type == 5 ? feed.selfCreated : type == 6 ? feed.inviteToBrivovia : feed.socialBrivovia;
            endReached[index] = data.size() < badge.level / 2;
            // res is the live section list inside records, so this extends what getSectionItems
            // returns.
            res.addAll(data);
            getView().refreshSection(type);
        } else {
            // Unlike the main page path, this leaves initialized unchanged.
            if ("NEED_SETUP".equals(error.errorMessage)) {
                getView().showSetupRequired();
            } else {
                getView().setTitleRes(R.string.error_when_process);
            }
        }
    }

    private void openCallScreen(Profile profile, boolean showCamera) {
        // If the running group call belongs to the tapped room, the ongoing call is reopened
        // instead of the room sheet.
        if (VoIPService.getInstance() != null && VoIPService.getInstance().groupCall != null && VoIPService.getInstance().groupCall.chatId == profile.created) {
            getView().openActiveCall();
        } else {
            getView().openRoomSheet(profile.created, showCamera);
        }
    }

    private void loadPage(final long end_id) {
        if (loadingState[0]) return;
        loadingState[0] = true;
        updateLoadingState();
        // Redrawn after the flag is set, so isEmptyHidden already reports true.
        getView().refreshFeed();
        Badge req = new Badge();
        // amount is the paging cursor, kind 0 is used for the main feed instead of the section
        // bits from loadSection, and level is the page size that the end checks compare against.
        req.amount = end_id;
        req.kind = 0;
        req.level = 10;
        bindRequest(getDataManager().performRPCRequest(req, (feed, error) -> postFirstPage(end_id, req, feed, error)));
    }

    private void updateLoadingState() {
        getView().setRefreshing(loadingState[0]);
    }

    public void requestRefresh() {
        // While paused the reload is only recorded.
        if (paused) {
            refreshPending = true;
        } else {
            loadPage(0);
        }
    }

    public void openRoomSettings() {
        getView().openRoomSettings();
    }


    public void loadMore() {
        if (records.isEmpty()) return;
        ArrayList<Profile> data = records.feed;
        // The cursor is the created value of the last main feed item.
        loadPage(data.get(data.size() - 1).created);
    }

    public void reload() {
        loadPage(0);
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        getView().refreshFeed();
        EventBus.getInstance().register(this, EventBus.CALL_EVENT);
        // The first resume always loads; later ones load only if requestRefresh came while paused.
        // For example, pause, requestRefresh, resume gives one loadPage(0), but a pause and resume
        // alone gives none.
        if (!initialized) {
            initialized = true;
        } else if (!refreshPending) {
            return;
        }
        refreshPending = false;
        loadPage(0);
    }

    @Override
    public void onEvent(int eventCode, Object... args) {

    }

    @Override
    public Feed getFeed() {
        return records;
    }

    @Override
    public boolean isEndReached() {
        return endReached[0];
    }

    @Override
    public ArrayList<Profile> getSectionItems(int type) {
        return type == 5 ? records.selfCreated : type == 6 ? records.inviteToBrivovia : records.socialBrivovia;
    }

    @Override
    public void onRetry() {
        loadPage(0);
    }

    @Override
    public void onItemClick(Profile item) {
        openCallScreen(item, false);
    }

    @Override
    public void onItemAction(Profile item) {
        openCallScreen(item, true);
    }

    @Override
    public void onPause() {
        paused = true;
        EventBus.getInstance().unregister(this, EventBus.CALL_EVENT);
        super.onPause();
    }

    @Override
    public boolean hasMoreSection(int type) {
        // Types map to slots as in loadSection: 5 to 1, 6 to 2, any other to 3.
        return !endReached[type == 5 ? 1 : type == 6 ? 2 : 3];
    }

    @Override
    public boolean isEmptyHidden() {
        return loadingState[0];
    }

    @Override
    public void loadSection(int type) {
        int index = type == 5 ? 1 : type == 6 ? 2 : 3;
        if (loadingState[index]) return;
        loadingState[index] = true;
        // The section must already hold an item, since its last item's created value is the
        // cursor.
        ArrayList<Profile> res = getSectionItems(type);
        Badge req = new Badge();
        req.amount = res.get(res.size() - 1).created;
        // Each section sets its own bit in kind (1, 2 or 4); with level 10, handlePage treats
        // fewer than 5 items as the end.
        req.kind |= type == 5 ? 1 : type == 6 ? 2 : 4;
        req.level = 10;
        int finalIndex = index;
        bindRequest(getDataManager().performRPCRequest(req, (feed, error) -> postPage(finalIndex, type, req, res, feed, error)));
    }

}
