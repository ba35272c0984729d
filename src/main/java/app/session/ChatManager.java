package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.chat.message.Chat;
import app.chat.message.User;
import app.protocol2.SecretChat;
import app.util.Utils;
import app.wire2.EmptyMessage;
import app.wire2.Message;
import app.wire2.Update;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the server's updates say: the users and chats they carry, the updates not yet handed
 * on, and the sequence reached. Updates arrive on the stage queue.
 */
public class ChatManager {

    private static volatile ChatManager instance;

    /** Address of the web and media host: links and media files are under it. */
    public String baseUrl = "";
    /** Address the support e-mails go to. */
    public String contactEmail = "";

    private final ConcurrentHashMap<Integer, User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Chat> chats = new ConcurrentHashMap<>();
    /** Users whose online status is followed. */
    public final ConcurrentHashMap<Integer, Integer> trackedUsers = new ConcurrentHashMap<>();
    /** Users in the contact list. */
    public final SparseArray<User> knownUsers = new SparseArray<>();
    private final ArrayList<Update> pendingUpdates = new ArrayList<>();
    private final ArrayList<SecretChat> encryptedObjects = new ArrayList<>();
    private final ConcurrentHashMap<Long, Float> uploadProgress = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Integer> uploadActions = new ConcurrentHashMap<>();
    private int sequence;
    private boolean sessionCreated;
    private boolean loggingOut;

    public static ChatManager getInstance() {
        ChatManager local = instance;
        if (local == null) {
            synchronized (ChatManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ChatManager();
                }
            }
        }
        return local;
    }

    /**
     * URL of a media file the server keeps under a storage id and a name.
     */
    public String getImageUrl(int storageId, String name) {
        return baseUrl + "/media/" + storageId + "/" + name;
    }

    /**
     * URL of a file the server keeps under an id, with its MIME type.
     */
    public String buildMediaUrl(int fileId, String mimeType) {
        try {
            return baseUrl + "/media/" + fileId + "?mime=" + URLEncoder.encode(mimeType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return baseUrl + "/media/" + fileId;
        }
    }

    /**
     * The chat settings (quality of sent pictures and videos...).
     */
    public SharedPreferences getPreferences() {
        return AppShell.applicationContext.getSharedPreferences("chats", Context.MODE_PRIVATE);
    }

    public User getUser(int userId) {
        return users.get(userId);
    }

    public User getUserById(int userId) {
        return getUser(userId);
    }

    public Chat getChatById(long chatId) {
        return chats.get(chatId);
    }

    private void putUser(User user) {
        if (user != null) {
            users.put(user.id, user);
        }
    }

    /**
     * Keeps the users, chats and updates the message carries. A message whose sequence is not
     * above the one reached is a repeat and changes nothing.
     */
    public void processUpdate(Message message, boolean fromQueue) {
        if (message == null || loggingOut || message instanceof EmptyMessage) {
            return;
        }
        if (message.level != 0) {
            if (message.level <= sequence) {
                return;
            }
            sequence = message.level;
        }
        for (User user : message.inlines) {
            putUser(user);
        }
        for (Chat chat : message.entities) {
            if (chat != null) {
                chats.put(chat.id, chat);
            }
        }
        synchronized (pendingUpdates) {
            for (Update update : message.children) {
                if (update != null) {
                    pendingUpdates.add(update);
                }
            }
            if (message.update != null) {
                pendingUpdates.add(message.update);
            }
        }
        processUpdates();
    }

    /**
     * Hands the kept updates on to the screens, once, on the main thread.
     */
    public void processUpdates() {
        final ArrayList<Update> updates;
        synchronized (pendingUpdates) {
            if (pendingUpdates.isEmpty()) {
                return;
            }
            updates = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
        }
        Utils.post(() -> EventBus.getInstance().postNotification(EventBus.EVENT_UPDATE, updates));
    }

    public void processEncryptedObject(SecretChat encryptedObject) {
        if (encryptedObject != null && !loggingOut) {
            synchronized (encryptedObjects) {
                encryptedObjects.add(encryptedObject);
            }
        }
    }

    /**
     * A new server session: updates sent while there was none are not replayed, so the sequence
     * starts again from what the next update says.
     */
    public void handleSessionCreated() {
        sessionCreated = true;
        sequence = 0;
    }

    /**
     * Records the upload state of a dialog (action kind and progress) for its chat action.
     */
    public void sendUploadProgress(long dialogId, int action, int extra, float progress) {
        uploadActions.put(dialogId, action);
        uploadProgress.put(dialogId, progress);
    }

    public void prepareLogout() {
        loggingOut = true;
    }

    public void clearAll() {
        users.clear();
        chats.clear();
        trackedUsers.clear();
        knownUsers.clear();
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
        synchronized (encryptedObjects) {
            encryptedObjects.clear();
        }
        uploadActions.clear();
        uploadProgress.clear();
        sequence = 0;
        sessionCreated = false;
        loggingOut = false;
    }

    /**
     * Keeps the users a reply carried, replacing those already held under the same ids.
     */
    public void putUsers(ArrayList<User> list, boolean fromCache) {
        if (list == null) {
            return;
        }
        for (User user : list) {
            putUser(user);
        }
    }

    /**
     * Keeps the chats a reply carried, replacing those already held under the same ids.
     */
    public void putChats(ArrayList<Chat> list, boolean fromCache) {
        if (list == null) {
            return;
        }
        for (Chat chat : list) {
            if (chat != null) {
                chats.put(chat.id, chat);
            }
        }
    }

    public Chat getChat(long chatId) {
        return chats.get(chatId);
    }

    /** The newest read message id per dialog, as this client last reported it. */
    public final ConcurrentHashMap<Long, Long> lastReadIds = new ConcurrentHashMap<>();
    /** True while a difference sync runs; read marks wait until it ends. */
    public volatile boolean syncing;

    /**
     * Records the dialog as read up to maxId and tells the server (messages.ReadHistory). readCount
     * is how many messages became read; toEnd means the dialog has nothing unread left.
     */
    public void markRead(long dialogId, long maxId, int maxDate, boolean encrypted, int readCount, boolean toEnd) {
        Long previous = lastReadIds.get(dialogId);
        if (previous != null && previous >= maxId) {
            return;
        }
        lastReadIds.put(dialogId, maxId);
        if (maxId > 0) {
            messages.ReadHistory request = new messages.ReadHistory();
            request.peer = MessageSender.peerOf(dialogId, 0);
            request.maxId = maxId;
            sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> { });
        }
        EventBus.getInstance().postNotification(EventBus.UNREAD_COUNT_CHANGED, dialogId, toEnd ? 0 : readCount);
    }

    /**
     * Most payment methods one user may register; the payment-method list offers "add" below it.
     */
    public int maxPmUsers = 5;

    private final ConcurrentHashMap<Long, Chat.CallStateListener> callStates = new ConcurrentHashMap<>();

    /**
     * The state of the live room in a chat, kept while the user is in it or about to enter it.
     */
    public Chat.CallStateListener getCallStateListener(long chatId) {
        return callStates.get(chatId);
    }

    public void setCallStateListener(long chatId, Chat.CallStateListener listener) {
        if (listener == null) {
            callStates.remove(chatId);
        } else {
            listener.chatId = chatId;
            callStates.put(chatId, listener);
        }
    }

    /**
     * Keeps the room state; with notify the screens hear CALL_STATE_EVENT for the chat.
     */
    public void registerCallListener(long chatId, Chat.CallStateListener listener, boolean notify) {
        setCallStateListener(chatId, listener);
        if (notify) {
            EventBus.getInstance().postNotification(EventBus.CALL_STATE_EVENT, chatId);
        }
    }

    private final ArrayList<Long> callChatIds = new ArrayList<>();
    private final ConcurrentHashMap<Long, calls.CallSnapshot> callSnapshots = new ConcurrentHashMap<>();

    /**
     * The chats with a live room going on, newest first, for the calls tab.
     */
    public ArrayList<Long> getCallChatIds() {
        synchronized (callChatIds) {
            return new ArrayList<>(callChatIds);
        }
    }

    /**
     * Forgets the call history kept here; the calls tab reloads it from the server.
     */
    public void clearCalls() {
        synchronized (callChatIds) {
            callChatIds.clear();
        }
        callSnapshots.clear();
        Utils.post(() -> EventBus.getInstance().postNotification(EventBus.CALL_HISTORY_RESET));
    }

    public calls.CallSnapshot getCallSnapshot(long chatId) {
        return callSnapshots.get(chatId);
    }

    public calls.CallSnapshot getGroupCall(long chatId) {
        return getCallSnapshot(chatId);
    }

    private calls.CallSnapshot snapshotOf(long chatId) {
        calls.CallSnapshot snapshot = callSnapshots.get(chatId);
        if (snapshot == null) {
            snapshot = new calls.CallSnapshot(chatId);
            Chat chat = chats.get(chatId);
            if (chat != null) {
                snapshot.name = chat.title;
            }
            callSnapshots.put(chatId, snapshot);
        }
        return snapshot;
    }

    /**
     * Fetches a room's info and participants (CallIdResponse); the room's users are kept and
     * CHAT_LOADED tells the screens, with CHAT_UPDATED too when notify is set.
     */
    public void requestChat(long chatId, boolean notify) {
        requestChat(chatId, 0, notify);
    }

    public void requestChat(long chatId, int flags, boolean notify) {
        net.lordatro.schema.CallIdResponse request = new net.lordatro.schema.CallIdResponse();
        request.callId = chatId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null || response == null) {
                return;
            }
            putUsers(response.entries, false);
            Chat.CallStateListener state = getCallStateListener(chatId);
            if (state == null) {
                state = new Chat.CallStateListener();
                setCallStateListener(chatId, state);
            }
            state.set(chatId, response);
            synchronized (callChatIds) {
                callChatIds.remove(chatId);
                callChatIds.add(0, chatId);
            }
            calls.CallSnapshot snapshot = snapshotOf(chatId);
            Utils.post(() -> {
                EventBus.getInstance().postNotification(EventBus.CHAT_LOADED, snapshot);
                if (notify) {
                    EventBus.getInstance().postNotification(EventBus.CHAT_UPDATED, chatId);
                }
            });
        });
    }

    /**
     * The user is entering a room: the room screens hear CALL_STATE_EVENT with its snapshot. The
     * call service does the join itself.
     */
    public void joinRoom(long roomId, int themeId, boolean notify) {
        calls.CallSnapshot snapshot = snapshotOf(roomId);
        snapshot.roomId = roomId;
        if (notify) {
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.CALL_STATE_EVENT, snapshot));
        }
    }

    /**
     * The room of a chat has ended: its state is dropped and, with notify, EVENT_CALL_ENDED says so.
     */
    public void setChatClosed(long chatId, int reason, boolean notify) {
        callStates.remove(chatId);
        callSnapshots.remove(chatId);
        synchronized (callChatIds) {
            callChatIds.remove(chatId);
        }
        if (notify) {
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.EVENT_CALL_ENDED, chatId, reason));
        }
    }

    // ---- Chat list (home screen) ----

    public static ChatManager instance() {
        return getInstance();
    }

    public User findUser(int userId) {
        return getUser(userId);
    }

    public Chat findChat(long chatId) {
        return getChat(chatId);
    }

    public void putUser(User user, boolean fromCache) {
        putUser(user);
    }

    public void putChat(Chat chat, boolean fromCache) {
        if (chat != null) {
            chats.put(chat.id, chat);
        }
    }

    public void storeUser(User user, boolean fromCache) {
        putUser(user);
    }

    public void storeChat(Chat chat, boolean fromCache) {
        putChat(chat, fromCache);
    }

    public void putInlines(ArrayList<User> list, boolean fromCache) {
        putUsers(list, fromCache);
    }

    public void putEntities(ArrayList<Chat> list, boolean fromCache) {
        putChats(list, fromCache);
    }

    public void processMessage(Message message, boolean fromQueue) {
        processUpdate(message, fromQueue);
    }

    /** The contact list by user id (the same map as knownUsers). */
    public final SparseArray<User> usersById = knownUsers;
    /** Users this account blocked, by user id. */
    public final android.util.SparseIntArray blockedUsers = new android.util.SparseIntArray();
    /** Whether the payment entries are offered in the drawer; NIGHT_MODE tells the screens it changed. */
    public volatile boolean darkMode = true;
    /** Most members a new group may have, the creator included. */
    public int maxGroupSize = 200;

    /** Every dialog, pinned ones first, then by newest message. */
    public final ArrayList<messages.Dialog2> dialogs = new ArrayList<>();
    /** The group dialogs alone, in the same order. */
    public final ArrayList<messages.Dialog2> groupDialogs = new ArrayList<>();
    /** Dialogs by id: a user id, or a chat id negated. */
    public final androidx.collection.LongSparseArray<messages.Dialog2> dialogsById = new androidx.collection.LongSparseArray<>();
    /** The newest message of each dialog, by dialog id. */
    public final androidx.collection.LongSparseArray<app.chat.message.MessageItem> lastMessages = new androidx.collection.LongSparseArray<>();
    /** The newest incoming message read per dialog, cached for the search results. */
    public final ConcurrentHashMap<Long, Long> dialogReadMaxIds = new ConcurrentHashMap<>();
    public volatile boolean loadingDialogs;
    public volatile boolean dialogsEndReached;
    public int dialogCount;

    /**
     * Loads a page of count dialogs (messages.GetDialogs). offset 0 starts again from the newest;
     * -1 continues after the last dialog held. The list screens hear DIALOGS_LOADED when the page
     * is in.
     */
    public void loadDialogs(boolean fromCache, int offset, int count, boolean fromServer) {
        if (loadingDialogs || (offset != 0 && dialogsEndReached)) {
            return;
        }
        loadingDialogs = true;
        messages.GetDialogs request = new messages.GetDialogs();
        request.limit = count;
        if (offset != 0 && !dialogs.isEmpty()) {
            messages.Dialog2 last = dialogs.get(dialogs.size() - 1);
            app.chat.message.MessageItem lastMessage = lastMessages.get(last.id);
            request.offsetId = (int) last.lastMessageId;
            request.offsetDate = lastMessage != null ? lastMessage.message.date : 0;
        }
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) ->
                Utils.post(() -> onDialogsLoaded(offset == 0, count, response, error)));
    }

    private void onDialogsLoaded(boolean reset, int count, messages.DialogsResponse response, rpc.RpcError error) {
        loadingDialogs = false;
        if (error != null || response == null) {
            EventBus.getInstance().postNotification(EventBus.DIALOGS_LOADED);
            return;
        }
        // The reply's lists are crossed: users holds the chats and chats the users.
        putUsers(response.chats, false);
        putChats(response.users, false);
        if (reset) {
            dialogsById.clear();
        }
        SparseArray<User> usersMap = new SparseArray<>();
        for (User user : response.chats) {
            usersMap.put(user.id, user);
        }
        for (protocol.Message message : response.messages) {
            lastMessages.put(dialogIdOf(message.peer), new app.chat.message.MessageItem(message, usersMap, false, true));
        }
        for (messages.Dialog2 dialog : response.dialogs) {
            dialog.id = dialogIdOf(dialog.peer);
            messages.Dialog2 previous = dialogsById.get(dialog.id);
            if (previous != null) {
                dialog.pinned = previous.pinned;
            }
            dialogReadMaxIds.put(dialog.id, dialog.readInboxMaxId);
            dialogsById.put(dialog.id, dialog);
        }
        dialogsEndReached = response.dialogs.size() < count;
        sortDialogs();
        EventBus.getInstance().postNotification(EventBus.DIALOGS_LOADED);
    }

    private static long dialogIdOf(peers.Location2 peer) {
        if (peer == null) {
            return 0;
        }
        return peer instanceof peers.ContactKey ? peer.userId : -peer.chatId;
    }

    /** Rebuilds dialogs and groupDialogs from dialogsById: pinned first, then newest message. */
    private void sortDialogs() {
        dialogs.clear();
        groupDialogs.clear();
        for (int i = 0; i < dialogsById.size(); i++) {
            dialogs.add(dialogsById.valueAt(i));
        }
        dialogs.sort((a, b) -> {
            if (a.pinned != b.pinned) {
                return a.pinned ? -1 : 1;
            }
            return Integer.compare(dateOf(b), dateOf(a));
        });
        for (messages.Dialog2 dialog : dialogs) {
            if (dialog.id < 0) {
                groupDialogs.add(dialog);
            }
        }
        dialogCount = dialogs.size();
    }

    private int dateOf(messages.Dialog2 dialog) {
        app.chat.message.MessageItem item = lastMessages.get(dialog.id);
        return item != null ? item.message.date : 0;
    }

    /** Pins or unpins a dialog at the top of the list. */
    public void setDialogPinned(long dialogId, boolean pinned) {
        messages.Dialog2 dialog = dialogsById.get(dialogId);
        if (dialog != null) {
            dialog.pinned = pinned;
        }
        if (dialogId < 0) {
            Chat chat = getChat(-dialogId);
            if (chat != null) {
                chat.pinned = pinned;
            }
        } else {
            User user = getUser((int) dialogId);
            if (user != null) {
                user.flags = pinned ? user.flags | 0x200 : user.flags & ~0x200;
            }
        }
        sortDialogs();
        EventBus.getInstance().postNotification(EventBus.DIALOGS_CHANGED);
    }

    /** Mutes (enabled false) or unmutes the notifications of a dialog. */
    public void setNotificationsEnabled(long dialogId, boolean enabled) {
        messages.Dialog2 dialog = dialogsById.get(dialogId);
        if (dialog != null) {
            if (dialog.notifySettings == null) {
                dialog.notifySettings = new messages.DebitTransaction();
            }
            dialog.notifySettings.mask = enabled ? 0 : Integer.MAX_VALUE;
        }
        getPreferences().edit().putBoolean("muted_" + dialogId, !enabled).apply();
        EventBus.getInstance().postNotification(EventBus.DIALOG_UPDATED, 8);
    }

    /**
     * Removes a dialog from the list; with onlyHistory the dialog stays and only its messages are
     * cleared from the list's view of it.
     */
    public void deleteDialog(long dialogId, boolean onlyHistory) {
        lastMessages.remove(dialogId);
        messages.Dialog2 dialog = dialogsById.get(dialogId);
        if (onlyHistory) {
            if (dialog != null) {
                dialog.unreadCount = 0;
            }
        } else {
            dialogsById.remove(dialogId);
        }
        sortDialogs();
        EventBus.getInstance().postNotification(EventBus.DIALOGS_CHANGED);
    }

    /** The user leaves the group chat: the chat is marked left and its dialog leaves the list. */
    public void leaveChat(int userId, long chatId) {
        Chat chat = getChat(chatId);
        if (chat != null) {
            chat.left = true;
        }
        deleteDialog(-chatId, false);
    }

    public void blockUser(int userId) {
        blockedUsers.put(userId, 1);
        EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
    }

    public void unblockUser(int userId) {
        blockedUsers.delete(userId);
        EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
    }

    /** Drops one call from the calls tab (CALLS_DELETED with its id). */
    public void deleteDiscussion(app.chat.message.ActiveCall call) {
        if (call != null) {
            EventBus.getInstance().postNotification(EventBus.CALLS_DELETED, call.id, false);
        }
    }

    // ---- Account and settings screens ----

    /** The "about" text, as HTML. */
    public String aboutText = "";
    /** Whether the payment entries are offered in the settings. */
    public volatile boolean paymentsEnabled = true;
    /** True while a 1:1 call is running. */
    public volatile boolean voipInCall;
    private volatile boolean profileSynced;
    private volatile boolean loadingBlockedUsers;

    /** A user held here by user name, or null. */
    public User findUser(String username) {
        if (username == null) {
            return null;
        }
        for (User user : users.values()) {
            if (username.equalsIgnoreCase(user.username)) {
                return user;
            }
        }
        return null;
    }

    /** The account signed in again: a logout under way no longer holds. */
    public void onLoggedIn() {
        loggingOut = false;
    }

    /** First page of the dialog list, from the cache or from the server. */
    public void loadData(boolean fromCache) {
        loadDialogs(fromCache, 0, 20, !fromCache);
    }

    /** On return to the foreground: a signed-in account with no dialogs held asks for them again. */
    public void refreshState() {
        if (com.cyvevo.ondjoss.data.DataManager.getInstance().isRegistrationComplete()
                && dialogs.isEmpty() && !loadingDialogs) {
            loadData(false);
        }
    }

    /** Drops everything held in memory, as for a new account. */
    public void clearCache() {
        clearAll();
        dialogs.clear();
        groupDialogs.clear();
        dialogsById.clear();
        lastMessages.clear();
        dialogReadMaxIds.clear();
        dialogsEndReached = false;
        dialogCount = 0;
    }

    /** Keeps the account's own user. */
    public void saveProfile(User user, boolean fromCache) {
        putUser(user);
    }

    public void setProfileSynced(boolean synced) {
        profileSynced = synced;
    }

    public boolean isProfileSynced() {
        return profileSynced;
    }

    /** Keeps a user and adds it to the contact list. */
    public void addContact(User user, boolean fromCache) {
        if (user == null) {
            return;
        }
        putUser(user);
        knownUsers.put(user.id, user);
    }

    /** The account's own user held here, or null. */
    private User ownUser() {
        User current = com.cyvevo.ondjoss.data.DataManager.getInstance().getCurrentUser();
        return current == null ? null : getUser(current.id);
    }

    /** The account's name changed: the user held here takes it. */
    public void changeName(String name, int flags) {
        User own = ownUser();
        if (own != null) {
            own.pseudo = name;
        }
    }

    /** The account's picture changed (url "" and id 0 when removed). */
    public void changePicture(String url, int imageId, long photoId) {
        User own = ownUser();
        if (own != null) {
            own.pictureName = url;
            own.pictureDC = imageId;
        }
    }

    /** Keeps a user's details as last given, for the screens that show them. */
    public void loadUserInfo(User user, int classGuid, boolean force) {
        if (user != null && (force || getUser(user.id) == null)) {
            putUser(user);
        }
    }

    /**
     * The block list is the one kept here by blockUser and unblockUser; the screens showing it
     * hear BLOCKED_USERS_UPDATED.
     */
    public void loadBlockedUsers(boolean fromCache) {
        loadingBlockedUsers = false;
        EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
    }

    public boolean isLoadingBlockedUsers() {
        return loadingBlockedUsers;
    }
}
