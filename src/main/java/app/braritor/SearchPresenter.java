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

/**
 * Runs two searches per query: a local dialog search whose results are tagged with queryId, and a
 * remote message search whose responses are tagged with requestSeq. Stale results from either are
 * dropped.
 */
public class SearchPresenter<V extends SearchView2> extends BasePresenter<V> {
    /**
     * Static, so the initial loadDialogs call happens once per process, not once per presenter.
     */
    public static boolean initialized;
    int requestSeq;
    private Runnable pendingSearch;
    private Runnable pendingResult;
    ArrayList<RpcObject> results = new ArrayList<>();
    final ArrayList<MessageItem> messageResults = new ArrayList<>();
    String searchText;
    ArrayList<CharSequence> subtitles = new ArrayList<>();
    private int queryId;
    int displayedSeq;
    private int rpcRequestId;
    String query;
    int pageStart;
    boolean endReached;
    String pendingText;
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
     * Runs after the local search has started. If setQuery issued a newer queryId meanwhile, the
     * remote search is skipped.
     */
    private void retrySearch(int i, String str) {
        this.pendingResult = null;
        if (i != this.queryId) return;
        this.searchDone = true;
        performSearch(str, i);
    }

    /**
     * Runs on Utils.tmpQueue after the 300 ms debounce. The remote step is kept in pendingResult
     * so setQuery can cancel it.
     */
    private void runDebouncedSearch(String str, int i, String str2) {
        this.pendingSearch = null;
        startSearch(str, i);
        // str is the trimmed text used locally; str2 is the raw text, which is sent to the remote
        // search.
        Utils.post(this.pendingResult = () -> retrySearch(i, str2));
    }

    /**
     * Runs on the storage queue. The filled lists are handed to applyResults through postResults.
     */
    private void fetchSearchResults(String str, int i) {
        ArrayList<CharSequence> arrayList = new ArrayList<>();
        ArrayList<RpcObject> arrayList2 = new ArrayList<>();
        ChatStore.getInstance().searchDialogs(str, arrayList2, arrayList);
        postResults(arrayList2, arrayList, i);
    }

    private void handleRpcResponse(int i, int i2, RpcError rpcError, String str, MessageBatch messageBatch, SendText sendText, ArrayList<MessageItem> arrayList) {
        // Only the newest request counts, and only if it was started without a query id or for the
        // current one.
        if (i == this.requestSeq && (i2 <= 0 || i2 == this.queryId)) {
            this.searchDone = false;
            if (rpcError == null) {
                this.pendingText = str;
                // messageBatch.chats holds User objects and messageBatch.users holds Chat objects,
                // so these crossed calls match the types.
                ChatStore.getInstance().putUsersAndChats(messageBatch.chats, messageBatch.users, true, true);
                ChatManager.getInstance().putUsers(messageBatch.chats, false);
                ChatManager.getInstance().putChats(messageBatch.users, false);
                // A zero randomId marks a first page, which replaces earlier results; a
                // continuation appends to them.
                if (sendText.randomId == 0) {
                    this.messageResults.clear();
                }
                for (int i3 = 0; i3 < messageBatch.messages.size(); i3++) {
                    Message message = messageBatch.messages.get(i3);
                    Location2 location2 = message.peer;
                    // Users keep positive ids and chats are negated, so both share one dialog key
                    // space.
                    long j = location2 instanceof ContactKey ? location2.userId : -location2.chatId;
                    // prepareResults built exactly one item per message, in the same order, so
                    // index i3 matches.
                    this.messageResults.add(arrayList.get(i3));
                    // Only incoming messages get their unread bit recomputed; -33 is ~32, so the
                    // AND clears just that bit.
                    if (!MessageItem.isOutgoing(message)) {
                        // Read-max ids are cached per dialog key; a miss loads from ChatStore and
                        // fills the cache.
                        ConcurrentHashMap<Long, Long> map = ChatManager.getInstance().dialogReadMaxIds;
                        Long l = map.get(j);
                        if (l == null) {
                            l = ChatStore.getInstance().getDialogReadMaxId(MessageItem.isOutgoing(message), j);
                            map.put(j, l);
                        }
                        // flag 32 is set when the message is newer than the last read one
                        message.flags = l.longValue() < message.id ? message.flags | 32 : message.flags & -33;
                    }
                }
                this.hasResults = true;
                AppLog.logMessage("RESULT COUNT " + messageBatch.messages.size());
                // A full page of 20 means more may follow; any other count, including 0, ends
                // paging.
                this.endReached = messageBatch.messages.size() != 20;
                if (i2 > 0) {
                    this.pageStart = i2;
                    // Local results shown for a different query are discarded.
                    if (this.displayedSeq != i2) {
                        this.results.clear();
                    }
                }
                refreshView();
            }
        }
        // Cleared only when the newest request answers, so loadMore is allowed again.
        if (i == this.requestSeq) {
            this.rpcRequestId = 0;
        }
    }

    /**
     * Builds the MessageItems before handing off. On error the list stays empty, and messageBatch
     * is not read.
     */
    private void prepareResults(final String str, final int i, final int i2, final SendText sendText, final MessageBatch messageBatch, final RpcError rpcError) {
        final ArrayList<MessageItem> arrayList = new ArrayList<>();
        if (rpcError == null) {
            LongSparseArray<Chat> chatMap = new LongSparseArray<>();
            SparseArray<User> sparseArray = new SparseArray<>();
            for (int i3 = 0; i3 < messageBatch.users.size(); i3++) {
                Chat chat = messageBatch.users.get(i3);
                chatMap.put(chat.id, chat);
            }
            for (int i4 = 0; i4 < messageBatch.chats.size(); i4++) {
                User user = messageBatch.chats.get(i4);
                sparseArray.put(user.id, user);
            }
            for (int i5 = 0; i5 < messageBatch.messages.size(); i5++) {
                Message message = messageBatch.messages.get(i5);
                MessageItem messageItem = new MessageItem(message, sparseArray, false, true);
                arrayList.add(messageItem);
                messageItem.setSearchQuery(str);
            }
        }
        Utils.post(() -> handleRpcResponse(i, i2, rpcError, str, messageBatch, sendText, arrayList));
    }

    private void applyResults(int i, ArrayList<RpcObject> arrayList, ArrayList<CharSequence> arrayList2) {
        this.searching = false;
        // searching is cleared before the stale check, so a dropped result still ends the spinner
        // state.
        if (i != this.queryId) return;
        this.displayedSeq = i;
        // Message results belonging to another query are cleared.
        if (this.pageStart != i) {
            this.messageResults.clear();
        }
        this.hasResults = true;
        Iterator<RpcObject> it = arrayList.iterator();
        while (it.hasNext()) {
            RpcObject next = it.next();
            // Users and chats are stored in ChatManager before the list reads them.
            if (next instanceof User) {
                ChatManager.getInstance().putUser((User) next, true);
            } else if (next instanceof Chat) {
                ChatManager.getInstance().putChat((Chat) next, true);
            }
        }
        this.results = arrayList;
        this.subtitles = arrayList2;
        refreshView();
    }

    private void refreshView() {
        ((SearchView2) getView()).refreshList();
    }

    private void startSearch(String str, final int i) {
        final String trim = str.trim().toLowerCase();
        // Empty text posts an empty result tagged 0. It is accepted because queryId is set to 0
        // first.
        if (trim.length() == 0) {
            this.queryId = 0;
            postResults(new ArrayList<>(), new ArrayList<>(), 0);
            return;
        }
        ChatStore.getInstance().getStorageQueue().postRunnable(() -> fetchSearchResults(trim, i));
    }

    private void performSearch(String str, int i) {
        if (Utils.isBlank(this.query) && Utils.isBlank(str)) {
            return;
        }
        // Any in-flight request is cancelled before a new one starts, or before a reset.
        if (this.rpcRequestId != 0) {
            NetworkManager.getInstance().postCancelRequest(this.rpcRequestId, true);
            this.rpcRequestId = 0;
        }
        if (Utils.isBlank(str)) {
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
        sendText.text = str;
        sendText.peer = new RequestFilter();
        // Same text with results already shown continues from the last message id. This is the
        // loadMore path; new text restarts paging.
        if (str.equals(this.query) && !this.messageResults.isEmpty()) {
            ArrayList<MessageItem> arrayList = this.messageResults;
            sendText.randomId = arrayList.get(arrayList.size() - 1).getId();
        }
        this.query = str;
        // Bumping requestSeq makes handleRpcResponse ignore all older responses.
        final int i2 = this.requestSeq + 1;
        this.requestSeq = i2;
        this.rpcRequestId = getDataManager().performRPCRequest(sendText, (response, error) -> prepareResults(str, i2, i, sendText, response, error));
    }

    private void postResults(final ArrayList<RpcObject> arrayList, final ArrayList<CharSequence> arrayList2, final int i) {
        Utils.post(() -> applyResults(i, arrayList, arrayList2));
    }

    public void loadMore() {
        // Ignored while a request is in flight, so pages never overlap.
        if (this.rpcRequestId != 0) {
            return;
        }
        performSearch(this.query, this.pageStart);
    }

    public void setQuery(String str) {
        Runnable runnable;
        // Unchanged text is ignored; null always passes and resets the state.
        if (str == null || !str.equals(this.searchText)) {
            this.searchText = str;
            Runnable runnable2 = this.pendingSearch;
            if (runnable2 != null) {
                Utils.tmpQueue.cancelRunnable(runnable2);
                this.pendingSearch = null;
            }
            Runnable runnable3 = this.pendingResult;
            if (runnable3 != null) {
                Utils.cancelPosted(runnable3);
                this.pendingResult = null;
            }
            String trim = str != null ? str.trim() : null;
            if (!Utils.isBlank(trim)) {
                // A new queryId invalidates every pending local result and remote continuation.
                final int i = this.queryId + 1;
                this.queryId = i;
                this.searching = true;
                refreshView();
                final String str2 = trim;
                // debounce typing before searching
                runnable = () -> runDebouncedSearch(str2, i, str);
                this.pendingSearch = runnable;
                Utils.tmpQueue.postRunnable(runnable, 300L);
            } else {
                // Blank text clears both tracks. performSearch(null, 0) cancels the request and
                // clears the messages.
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
        ((SearchView2) getView()).setProgressVisible(false);
    }

    public void showProgress() {
        ((SearchView2) getView()).setProgressVisible(true);
    }

    public void updateEmptyState() {
        if (((SearchView2) getView()).getItemCount() == 0) {
            ((SearchView2) getView()).showEmptyState();
        } else {
            ((SearchView2) getView()).showResults();
        }
    }
}
