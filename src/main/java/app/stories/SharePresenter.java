package app.stories;

import androidx.collection.LongSparseArray;

import app.chat.message.Chat;
import app.chat.message.User;
import app.braritor.SearchPresenter;
import app.contacts.AppDataStore;
import app.serial2.ContactListItem;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.Utils;
import app.wire.schema.EmptyIdListA;
import app.wire.schema.EmptyIdListC;
import app.wire.schema.IdListBase;
import app.wire.schema.IdListNarrow;
import app.wire.schema.IdListWide;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import messages.Dialog2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rpc.RpcObject;

/**
 * Holds search and selection state for ShareSelectFragment. selectedIds maps chat id to title and
 * is also cleared directly by the fragment in showSelectionBar.
 */
class SharePresenter<V extends SearchCallback> extends BasePresenter<V> implements StoryListAdapter.Host {
    boolean searching;

    boolean hasResults;

    String searchQuery;

    final LongSparseArray<String> selectedIds = new LongSparseArray<>();

    private List<ContactListItem> targetList;

    private List<Dialog2> contacts;

    final boolean onlyGroups;

    private final boolean needStoryRow;

    /**
     * Every typed query gets a new searchGeneration. Results are applied only when their
     * generation still equals it. After typing "a" (1) then "ab" (2), a late result for 1 is
     * dropped.
     */
    int appliedGeneration;

    ArrayList<RpcObject> searchResults = new ArrayList<>();

    ArrayList<CharSequence> searchResultLabels = new ArrayList<>();

    private boolean selectionMode;

    private Runnable pendingSearch;

    /** Counter identifying the latest search request. */
    private int searchGeneration;

    /**
     * Instantiates a new share presenter.
     *
     * @param view the view
     * @param needStoryRow whether the story row is shown
     * @param onlyGroups whether only groups are listed
     */
    SharePresenter(V view, boolean needStoryRow, boolean onlyGroups) {
        super(view);
        this.needStoryRow = needStoryRow;
        this.onlyGroups = onlyGroups;
        // Static flag, so the 100-dialog load runs only once per process, whichever presenter gets
        // here first.
        if (!SearchPresenter.initialized) {
            ChatManager.getInstance().loadDialogs(false, 0, 100, true);
            SearchPresenter.initialized = true;
        }
        if (needStoryRow) {
            AppDataStore.getInstance().preload();
        }
        ChatManager chatManager = ChatManager.getInstance();
        // These are the manager's own lists, not snapshots. They are re-read on each notification
        // while no query is active. In only-groups mode there are no contact rows.
        contacts = (onlyGroups ? chatManager.groupDialogs : chatManager.dialogs);
        targetList = (onlyGroups ? new ArrayList<>() : AppDataStore.getInstance().contactItems);
    }

    /**
     * runs a search that was scheduled with a delay.
     *
     * @param query the query
     * @param generation the generation
     */
    private void runPendingSearch(final String query, final int generation) {
        // Cleared first, so onSearchQueryChanged does not try to cancel a run that has already
        // started.
        pendingSearch = null;
        startSearch(query, generation);
    }

    /**
     * searches the local store and posts the results.
     *
     * @param query the query
     * @param generation the generation
     */
    private void searchInBackground(final String query, final int generation) {
        final ArrayList<RpcObject> results = new ArrayList<>();

        final ArrayList<CharSequence> labels = new ArrayList<>();

        // Runs on the ChatStore search queue. Results come back to the handler through
        // postResults.
        ChatStore.getInstance().search(query, results, labels);

        postResults(results, labels, generation);
    }

    /**
     * updates the search results and refreshes the view if the generation is the latest one.
     *
     * @param generation the generation
     * @param results the results
     * @param labels the labels
     */
    private void onSearchResults(int generation, final ArrayList results, final ArrayList labels) {
        // searching is reset even for a stale generation, since a newer request sets it again.
        searching = false;
        if (generation != searchGeneration) {
            return;
        }
        appliedGeneration = generation;
        hasResults = true;
        // Users and chats are stored in ChatManager before the lists are published, so rows can
        // look them up when redrawn.
        for (int i = 0; i < results.size(); i++) {
            Object result = results.get(i);
            if (result instanceof User) {
                User user = (User) result;
                ChatManager.getInstance().putUser(user, true);
            } else if (result instanceof Chat) {
                Chat chat = (Chat) result;
                ChatManager.getInstance().putChat(chat, true);
            }
        }
        searchResults = results;
        searchResultLabels = labels;
        refreshView();
    }

    private void refreshView() {
        getView().refreshSearchResults();
    }

    /**
     * normalizes the query and runs the search on the search queue.
     *
     * @param query the query
     * @param generation the generation
     */
    private void startSearch(final String query, final int generation) {
        // Only the search sees the lowercased text. searchQuery keeps the typed case.
        final String trimmed = query.trim().toLowerCase();

        // An empty query resets the generation to 0 and posts generation 0, which therefore passes
        // the check in onSearchResults.
        if (trimmed.length() == 0) {
            searchGeneration = 0;
            postResults(new ArrayList<RpcObject>(), new ArrayList<CharSequence>(), 0);
            return;
        }

        ChatStore.getInstance().getSearchQueue().postRunnable(() -> searchInBackground(trimmed, generation));
    }

    /**
     * updates the share sheet current selection.
     */
    private void updateSelectionView() {
        // An emptied selection hides the bar. showSelectionBar(false, …) also turns selection mode
        // off.
        if (selectedIds.size() == 0) {
            getView().showSelectionBar(false, 0, null);
        } else {
            getView().showSelectedNames(selectedIds);
            getView().refreshResults();
        }
    }

    /**
     * refreshes the empty state view.
     */
    private void updateEmptyState() {
        getView().setEmptyViewVisible(contacts.size() == 0 && targetList.size() == 0);
    }

    /**
     * posts the results state on the handler.
     *
     * @param results the results
     * @param labels the labels
     * @param generation the generation
     */
    private void postResults(final ArrayList<RpcObject> results, final ArrayList<CharSequence> labels, final int generation) {
        Utils.post(() -> onSearchResults(generation, results, labels));
    }

    /**
     * Sets the selection mode and redraws the visible rows.
     *
     * @param isEnabled whether selection mode is active
     */
    public void setSelectionMode(boolean isEnabled) {
        selectionMode = isEnabled;
        getView().refreshResults();
    }

    /**
     * checks if the chat represents a deleted account.
     *
     * @param chatId the chat id
     * @return true, if the chat can be selected
     */
    public boolean validateAccount(long chatId) {
        // Only positive ids are looked up as users. Zero and negative ids always pass.
        if (chatId > 0) {
            User user = ChatManager.getInstance().getUser((int) chatId);
            if (user.isRestricted()) {
                getView().showErrorCode(R.string.deleted_account);
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the contact items to display.
     *
     * @return the contacts
     */
    @Override
    public List<ContactListItem> getContacts() {
        return targetList;
    }

    /**
     * process a {@link Notifications} call.
     *
     * @param nId the id of the notification
     * @param args the arguments
     */
    public void onNotification(int nId, Object... args) {
        AppLog.logMessage("Did received notification with args " + Arrays.toString(args));

        // While a query is active the lists are left as they are. List notifications trigger a
        // full reload, item notifications redraw rows, and any other id only logs.
        if (Utils.isBlank(searchQuery)) {
            ChatManager chatManager = ChatManager.getInstance();
            contacts = (onlyGroups ? chatManager.groupDialogs : chatManager.dialogs);
            targetList = (onlyGroups ? new ArrayList<>() : AppDataStore.getInstance().contactItems);
            updateEmptyState();
        }

        if (nId == EventBus.listChanged || nId == EventBus.listReloaded) {
            getView().refreshList();
        } else if ((nId == EventBus.itemsUpdated) || (nId == EventBus.itemsChanged) || (nId == EventBus.itemsRefreshed)) {
            getView().refreshResults();
        }
    }

    /**
     * hides the selection bar.
     */
    public void dismissShare() {
        getView().showSelectionBar(false, 0, null);
    }

    /**
     * Describes who can see the story.
     *
     * @return the my story name
     */
    @Override
    public String getMyStoryName() {
        if (getDataManager().isLoadingPrivacyInfo((byte) 0)) {
            return AppShell.getLocalizedString(R.string.loading);
        }
        // Byte 0 is the same privacy key passed by the fragment's openStoryPrivacySettings.
        ArrayList<IdListBase> privacyRules = getDataManager().getPrivacyRules((byte) 0);
        if (privacyRules.size() == 0) {
            return AppShell.getLocalizedString(R.string.no_one_can_see_your_story);
        }
        int shareType = -1;
        int numberOfShares = 0;
        int numberOfExceptions = 0;
        // Id lists only add to the counters. The first rule that is neither list type fixes
        // shareType, and later ones are ignored.
        for (int i = 0; i < privacyRules.size(); i++) {
            IdListBase inputPrivacyRule = privacyRules.get(i);
            if (inputPrivacyRule instanceof IdListWide) {
                numberOfShares += inputPrivacyRule.ids.size();
            } else if (inputPrivacyRule instanceof IdListNarrow) {
                numberOfExceptions += inputPrivacyRule.ids.size();
            } else if (shareType == -1) {
                if (inputPrivacyRule instanceof EmptyIdListA) {
                    shareType = 2;
                } else if (inputPrivacyRule instanceof EmptyIdListC) {
                    shareType = 1;
                } else {
                    shareType = 3;
                }
            }
        }
        // && binds tighter than ||, so this reads: shareType 3, or no type rule but some shares. A
        // Wide list of 3 plus EmptyIdListC gives shareType 1 and the plural text for 3.
        // EmptyIdListA, or no rules beyond empty lists, ends at add_to_my_story.
        if (shareType == 3 || shareType == -1 && numberOfShares > 0) {
            if (numberOfShares == 0 && numberOfExceptions == 0) {
                return AppShell.getLocalizedString(R.string.show_to_my_contacts);
            } else if (numberOfShares != 0) {
                return AppShell.getLocalizedString(R.string.show_to_my_contacts_with_some_exceptions);
            } else {
                return AppShell.context.getResources().getString(R.string.show_to_my_contact_except_d,
                        numberOfExceptions);
            }
        } else if (shareType == 1) {
            if (numberOfShares == 0) {
                return AppShell.getLocalizedString(R.string.no_one_can_see_your_story);
            } else {
                return AppShell.context.getResources().getQuantityString(R.plurals.only_share_with_d_contacts,
                        numberOfShares, numberOfShares);
            }
        } else {
            return AppShell.getLocalizedString(R.string.add_to_my_story);
        }
    }

    /**
     * send the selection.
     */
    public void onSendRequested() {
        // Ids come out in ascending key order.
        ArrayList<Long> chatIds = new ArrayList<>();
        for (int idx = 0; idx < selectedIds.size(); idx++) {
            chatIds.add(selectedIds.keyAt(idx));
        }
        getView().finishWithSelection(chatIds);
    }

    /**
     * handle click on the search results.
     *
     * @param position the position
     * @param dialogId the dialog id
     */
    public void onItemSelected(int position, long dialogId) {
        // Selects the result, then collapses the search view.
        onContactSelected(dialogId, searchResultLabels.get(position).toString());
        getView().collapseActionView();
    }

    /**
     * handle content selection.
     *
     * @param chatid the chatid
     * @param title the title
     */
    public void onContactSelected(long chatid, String title) {
        // In only-groups mode a tap returns that single id at once. In selection mode it toggles.
        // Otherwise it opens the bar with this chat as the first selection.
        if (onlyGroups) {
            ArrayList<Long> chatIds = new ArrayList<>();
            chatIds.add(chatid);
            getView().finishWithSelection(chatIds);
        } else if (selectionMode) {
            toggleSelected(chatid, title);
        } else {
            getView().showSelectionBar(true, chatid, title);
        }
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#getAccentColor()
     */
    @Override
    public String getAccentColor() {
        return searchQuery;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // True once privacy info for key 0 is no longer loading.
        return !getDataManager().isLoadingPrivacyInfo((byte) 0);
    }

    /**
     * Handle back.
     *
     * @return true, if successful
     */
    public boolean handleBack() {
        if (selectionMode) {
            dismissShare();
            return true;
        }
        return false;
    }

    /**
     * on search query change.
     *
     * @param query the query
     */
    public void onSearchQueryChanged(String query) {
        // Debounces typing: each change cancels the pending search and schedules a new one after
        // 300 ms. Typing "abc" quickly runs one search for "abc" with generation 3.
        searchQuery = query;
        if (pendingSearch != null) {
            Utils.uiHandler.cancelRunOnUIThread(pendingSearch);
            pendingSearch = null;
        }

        // A null or blank query clears the state without scheduling anything and advances the
        // generation, so results still in flight are dropped.
        if (Utils.isBlank(query != null ? query.trim() : null)) {
            searchResults.clear();
            searchGeneration++;
            searching = false;
            hasResults = false;
            refreshView();
        } else {
            final int generation = ++searchGeneration;
            searching = true;
            refreshView();
            final String trimmed = query.trim();
            pendingSearch = () -> runPendingSearch(trimmed, generation);
            Utils.uiHandler.runOnUIThread(pendingSearch, 300L);
        }
    }

    /**
     * on search closed.
     */
    public void onSearchClosed() {
        searchQuery = null;
        // showTargetList puts the main adapter back on the list.
        getView().showTargetList();
    }

    /**
     * refresh empty state.
     */
    public void refreshEmptyState() {
        updateEmptyState();
    }

    /**
     * toggles the selection of an item.
     *
     * @param chatId the chat id
     * @param chatName the chat name
     */
    void toggleSelected(long chatId, String chatName) {
        if (selectedIds.indexOfKey(chatId) >= 0) {
            selectedIds.remove(chatId);
        } else {
            selectedIds.put(chatId, chatName);
        }

        // Runs after both branches. If the toggle removed the last id, the bar is hidden.
        updateSelectionView();
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#isSelected(long)
     */
    @Override
    public boolean isSelected(long chatId) {
        return selectedIds.indexOfKey(chatId) >= 0;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#hasMyStory()
     */
    @Override
    public boolean hasMyStory() {
        return needStoryRow;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#shouldShowTip()
     */
    @Override
    public boolean shouldShowTip() {
        // Marks the tip as shown on the first call, so it returns true at most once and later
        // calls, even rebinds of the same row, get false.
        if (getDataManager().hasDisplayedPrivacyShowCase()) {
            return false;
        }

        getDataManager().setHasDisplayedPrivacyShowCase();

        return true;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#getDiscussions()
     */
    @Override
    public List<Dialog2> getDiscussions() {
        return contacts;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#isGroupView()
     */
    @Override
    public boolean isGroupView() {
        return onlyGroups;
    }

    /* (non-Javadoc)
     * @see app.stories.StoryListAdapter.Host#openStorySettings()
     */
    @Override
    public void openStorySettings() {
        getView().openStoryPrivacySettings();
    }
}
