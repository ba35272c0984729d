/*
 * Runs a two-part search as the user types: a local dialog search on the storage queue and a paged
 * remote message search, both filling the lists the adapter reads. setQuery bumps queryId and
 * debounces; runDebouncedSearch then starts the local search and posts retrySearch, which sends
 * the remote request. Results come back through postResults/applyResults and
 * prepareResults/handleRpcResponse, which drop anything tagged with a stale queryId or requestSeq.
 * pageStart and displayedSeq record which query the shown messages and dialogs belong to, so each
 * side clears the other's list only when that list comes from an older query.
 */
package app.braritor;

import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.session.ChatManager;

import db.cache.ChatStore;

import filter.RequestFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import peers.ContactKey;
import peers.Location2;

import messages.MessageBatch;
import messages.SendText;

import protocol.Message;

import rpc.RpcError;
import rpc.RpcObject;

import sessionmanager.NetworkManager;

import app.util.AppLog;
import app.util.Utils;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

public class SearchPresenter<V extends SearchView2> extends BasePresenter<V> {
    /**
     * Static, so dialogs are loaded only for the first presenter created in the process.
     */
    public static boolean initialized;
    /**
     * Incremented for each remote request and reset to 0 on clear; a response carrying any other
     * value is stale.
     */
    int requestSeq;
    /**
     * pendingSearch is the debounce runnable on tmpQueue and pendingResult the posted retrySearch;
     * setQuery cancels both when the text changes.
     */
    private Runnable pendingSearch;
    private Runnable pendingResult;
    /**
     * results and subtitles are parallel lists, and the adapter reads them with the same index.
     */
    ArrayList<RpcObject> results = new ArrayList<>();
    final ArrayList<MessageItem> messageResults = new ArrayList<>();
    String searchText;
    ArrayList<CharSequence> subtitles = new ArrayList<>();
    /**
     * Incremented for each non-blank query and set to 0 on clear; every async result carries it
     * and is dropped when it no longer matches.
     */
    private int queryId;
    /**
     * queryId of the dialog results last applied.
     */
    int displayedSeq;
    /**
     * Nonzero while a remote request is outstanding; loadMore waits on it and performSearch
     * cancels it.
     */
    private int rpcRequestId;
    /**
     * Text of the last remote request; paging happens only when the new text equals it.
     */
    String query;
    /**
     * queryId of the last accepted remote page.
     */
    int pageStart;
    boolean endReached;
    String pendingText;
    /**
     * True from retrySearch until a remote response arrives or the search is reset; while it is
     * set, the adapter shows a spinner or header row.
     */
    boolean searchDone;
    boolean searching;
    boolean hasResults;

    SearchPresenter(V v) {
        super(v);
        if (!initialized) {
            ChatManager.getInstance().loadDialogs(false, 0, 100, true);
            initialized = true;
        }
    }

    /**
     * Dropped if the user has typed since this retry was posted.
     */
    private void retrySearch(int searchId, String text) {
        this.pendingResult = null;
        if (searchId != this.queryId) return;
        this.searchDone = true;
        performSearch(text, searchId);
    }

    private void runDebouncedSearch(String trimmedText, int searchId, String rawText) {
        this.pendingSearch = null;
        startSearch(trimmedText, searchId);
        // The trimmed text is used locally; the raw text is sent to the remote search.
        Utils.post(this.pendingResult = () -> retrySearch(searchId, rawText));
    }

    /**
     * Runs on the storage queue and fills fresh lists, so the displayed lists are never touched
     * off the posting path.
     */
    private void fetchSearchResults(String text, int searchId) {
        ArrayList<CharSequence> subtitles = new ArrayList<>();
        ArrayList<RpcObject> results = new ArrayList<>();
        ChatStore.getInstance().searchDialogs(text, results, subtitles);
        postResults(results, subtitles, searchId);
    }

    private void handleRpcResponse(int seq, int searchId, RpcError rpcError, String text, MessageBatch messageBatch, SendText sendText, ArrayList<MessageItem> items) {
        // Only the newest request's response is applied, and for searchId > 0 only while it
        // matches the current queryId.
        if (seq == this.requestSeq && (searchId <= 0 || searchId == this.queryId)) {
            this.searchDone = false;
            if (rpcError == null) {
                this.pendingText = text;
                ChatStore.getInstance().putUsersAndChats(messageBatch.users, messageBatch.chats, true, true);
                ChatManager.getInstance().putUsers(messageBatch.users, false);
                ChatManager.getInstance().putChats(messageBatch.chats, false);
                // randomId 0 marks a first page, which replaces the list; a nonzero offset
                // appends.
                if (sendText.randomId == 0) {
                    this.messageResults.clear();
                }
                for (int i = 0; i < messageBatch.messages.size(); i++) {
                    Message message = messageBatch.messages.get(i);
                    Location2 peer = message.peer;
                    // Contact peers map to the positive user id and others to the negated chat id,
                    // the same sign rule the adapter uses.
                    long dialogId = peer instanceof ContactKey ? peer.userId : -peer.chatId;
                    // prepareResults built exactly one item per message, in the same order, so
                    // index i matches.
                    this.messageResults.add(items.get(i));
                    if (!MessageItem.isOutgoing(message)) {
                        ConcurrentHashMap<Long, Long> map = ChatManager.getInstance().dialogReadMaxIds;
                        Long readMaxId = map.get(dialogId);
                        // The read max id is cached per dialog and loaded from the store only on a
                        // miss.
                        if (readMaxId == null) {
                            readMaxId = ChatStore.getInstance().getDialogReadMaxId(MessageItem.isOutgoing(message), dialogId);
                            map.put(dialogId, readMaxId);
                        }
                        // flag 32 is set when the message is newer than the last read one
                        message.flags = readMaxId < message.id ? message.flags | 32 : message.flags & -33;
                    }
                }
                this.hasResults = true;
                AppLog.logMessage("RESULT COUNT " + messageBatch.messages.size());
                // A page of exactly 20 keeps load-more available; 7 marks the end.
                this.endReached = messageBatch.messages.size() != 20;
                if (searchId > 0) {
                    this.pageStart = searchId;
                    // Dialog results from an older query are dropped so the list shows a single
                    // query.
                    if (this.displayedSeq != searchId) {
                        this.results.clear();
                    }
                }
                refreshView();
            }
        }
        // Cleared only when the newest request answers, so loadMore is allowed again.
        if (seq == this.requestSeq) {
            this.rpcRequestId = 0;
        }
    }

    /**
     * Builds one MessageItem per returned message, tagging each with the query for highlighting,
     * then posts handleRpcResponse; on an error the item list stays empty.
     */
    private void prepareResults(final String text, final int seq, final int searchId, final SendText sendText, final MessageBatch messageBatch, final RpcError rpcError) {
        final ArrayList<MessageItem> items = new ArrayList<>();
        if (rpcError == null) {
            LongSparseArray<Chat> chatMap = new LongSparseArray<>();
            SparseArray<User> userMap = new SparseArray<>();
            for (int i = 0; i < messageBatch.chats.size(); i++) {
                Chat chat = messageBatch.chats.get(i);
                chatMap.put(chat.id, chat);
            }
            for (int i = 0; i < messageBatch.users.size(); i++) {
                User user = messageBatch.users.get(i);
                userMap.put(user.id, user);
            }
            for (int i = 0; i < messageBatch.messages.size(); i++) {
                Message message = messageBatch.messages.get(i);
                MessageItem messageItem = new MessageItem(message, userMap, false, true);
                items.add(messageItem);
                messageItem.setSearchQuery(text);
            }
        }
        Utils.post(() -> handleRpcResponse(seq, searchId, rpcError, text, messageBatch, sendText, items));
    }

    /**
     * searching is cleared before the stale check, so even a dropped result ends the local-search
     * state.
     */
    private void applyResults(int searchId, ArrayList<RpcObject> results, ArrayList<CharSequence> subtitles) {
        this.searching = false;
        if (searchId != this.queryId) return;
        this.displayedSeq = searchId;
        // Messages from an older query are cleared so dialogs and messages always match.
        if (this.pageStart != searchId) {
            this.messageResults.clear();
        }
        this.hasResults = true;
        // Users and chats are registered so dialog rows can resolve names.
        Iterator<RpcObject> it = results.iterator();
        while (it.hasNext()) {
            RpcObject next = it.next();
            if (next instanceof User) {
                ChatManager.getInstance().putUser((User) next, true);
            } else if (next instanceof Chat) {
                ChatManager.getInstance().putChat((Chat) next, true);
            }
        }
        this.results = results;
        this.subtitles = subtitles;
        refreshView();
    }

    private void refreshView() {
        getView().refreshList();
    }

    /**
     * Lowercases the trimmed text; whitespace-only text resets queryId to 0 and posts empty
     * results tagged 0, which applyResults then accepts.
     */
    private void startSearch(String text, final int searchId) {
        final String trim = text.trim().toLowerCase();
        if (trim.length() == 0) {
            this.queryId = 0;
            postResults(new ArrayList<>(), new ArrayList<>(), 0);
            return;
        }
        ChatStore.getInstance().getStorageQueue().postRunnable(() -> fetchSearchResults(trim, searchId));
    }

    private void performSearch(String text, int searchId) {
        // Nothing to do when there was no previous query and there is no new text.
        if (Utils.isBlank(this.query) && Utils.isBlank(text)) {
            return;
        }
        if (this.rpcRequestId != 0) {
            NetworkManager.getInstance().postCancelRequest(this.rpcRequestId, true);
            this.rpcRequestId = 0;
        }
        // Blank text, after the cancel above, clears all remote message state.
        if (Utils.isBlank(text)) {
            this.messageResults.clear();
            this.requestSeq = 0;
            this.query = null;
            this.hasResults = false;
            refreshView();
            this.searchDone = false;
            return;
        }
        final SendText sendText = new SendText();
        sendText.flags = 20;
        sendText.text = text;
        sendText.peer = new RequestFilter();
        // Same text with messages already shown sends the last message id as the offset, so
        // handleRpcResponse appends the next page.
        if (text.equals(this.query) && !this.messageResults.isEmpty()) {
            sendText.randomId = this.messageResults.get(this.messageResults.size() - 1).getId();
        }
        this.query = text;
        // The sequence number is captured in the callback so its response can be matched against
        // the newest request.
        final int seq = this.requestSeq + 1;
        this.requestSeq = seq;
        this.rpcRequestId = getDataManager().performRPCRequest(sendText, (response, error) -> prepareResults(text, seq, searchId, sendText, response, error));
    }

    private void postResults(final ArrayList<RpcObject> results, final ArrayList<CharSequence> subtitles, final int searchId) {
        Utils.post(() -> applyResults(searchId, results, subtitles));
    }

    /**
     * Ignored while a request is in flight; reusing pageStart lets the response pass the queryId
     * check.
     */
    public void loadMore() {
        if (this.rpcRequestId != 0) {
            return;
        }
        performSearch(this.query, this.pageStart);
    }

    public void setQuery(String text) {
        Runnable runnable;
        // Unchanged text is ignored; null always takes the clearing path.
        if (text == null || !text.equals(this.searchText)) {
            this.searchText = text;
            if (this.pendingSearch != null) {
                Utils.tmpQueue.cancelRunnable(this.pendingSearch);
                this.pendingSearch = null;
            }
            if (this.pendingResult != null) {
                Utils.cancelPosted(this.pendingResult);
                this.pendingResult = null;
            }
            String trim = text != null ? text.trim() : null;
            if (!Utils.isBlank(trim)) {
                final int searchId = this.queryId + 1;
                this.queryId = searchId;
                this.searching = true;
                refreshView();
                // debounce typing before searching
                runnable = () -> runDebouncedSearch(trim, searchId, text);
                this.pendingSearch = runnable;
                Utils.tmpQueue.postRunnable(runnable, 300L);
            } else {
                // Clearing dialog results here and calling performSearch(null, 0) also drops
                // remote messages if a query was active.
                this.results.clear();
                this.queryId = 0;
                this.searching = false;
                this.searchDone = false;
                this.hasResults = false;
                performSearch(null, 0);
                refreshView();
            }
        }
    }

    public void hideProgress() {
        getView().setProgressVisible(false);
    }

    public void showProgress() {
        getView().setProgressVisible(true);
    }

    /**
     * Chooses between the empty state and the results view from the view's current item count.
     */
    public void updateEmptyState() {
        if (getView().getItemCount() == 0) {
            getView().showEmptyState();
        } else {
            getView().showResults();
        }
    }
}
