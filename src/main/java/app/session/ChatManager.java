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
    public String baseUrl = configured("base_url");
    /** Address the support e-mails go to ("support_email"). */
    public String contactEmail = configured("support_email");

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
        User user = users.get(userId);
        if (user == null) {
            // The account's own user is known from sign-in on, before any answer carries it.
            User current = com.cyvevo.ondjoss.data.DataManager.getInstance().getCurrentUser();
            if (current != null && current.id == userId) {
                return current;
            }
        }
        return user;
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
        boolean renamed = false;
        for (User user : message.inlines) {
            User old = user == null ? null : users.get(user.id);
            // A known user with a new name or photo: the screens showing them hear it.
            renamed |= old != null && (!java.util.Objects.equals(old.pseudo, user.pseudo) || !java.util.Objects.equals(old.pictureName, user.pictureName));
            putUser(user);
        }
        if (renamed) {
            Utils.post(() -> {
                EventBus.getInstance().postNotification(EventBus.USER_UPDATED, 0x100 | 0x200);
                EventBus.getInstance().postNotification(EventBus.DIALOG_UPDATED, 1 | 2);
            });
        }
        putChats(message.entities, false);
        ArrayList<protocol.Message> received = new ArrayList<>();
        boolean stories = false;
        synchronized (pendingUpdates) {
            for (Update update : message.children) {
                if (update != null) {
                    pendingUpdates.add(update);
                    // A story comes on its author's own UserPeer: the story boxes are loaded again.
                    if (update instanceof app.wire2.SignedEntry && update.chat != null) {
                        stories |= update.chat.peer instanceof peers.UserPeer;
                        if (!(update.chat.peer instanceof peers.UserPeer)) {
                            received.add(update.chat);
                        }
                    }
                    if (update instanceof app.wire2.IdListEntry && update.maxId == -1) {
                        stories |= update.peer instanceof peers.UserPeer;
                        if (!(update.peer instanceof peers.UserPeer)) {
                            markMessagesDeleted(new ArrayList<>(update.idList), dialogIdOf(update.peer));
                        }
                    }
                }
            }
            if (message.update != null) {
                pendingUpdates.add(message.update);
            }
        }
        if (!received.isEmpty()) {
            onNewMessages(received, null);
        }
        if (stories) {
            Utils.post(() -> loadStoryBoxes(null));
        }
        processUpdates();
    }

    /**
     * New messages pushed by the server: kept in the cache, made the last message of their
     * dialog (an incoming one counts as unread), and handed to the screens as NEW_MESSAGES. A
     * message the user sent comes with its shown item, which its chat holds already.
     */
    void onNewMessages(java.util.List<protocol.Message> received, app.chat.message.MessageItem sent) {
        Utils.post(() -> {
            // Stored as a dialog page, so the dialog, its users and chats are found offline too.
            messages.DialogsResponse stored = new messages.DialogsResponse();
            stored.messages.addAll(received);
            for (protocol.Message m : received) {
                long dialogId = dialogIdOf(m.peer);
                app.chat.message.MessageItem item = sent != null ? sent : new app.chat.message.MessageItem(m, false, true);
                // A sent message's answer may come after a newer message in its dialog.
                app.chat.message.MessageItem last = lastMessages.get(dialogId);
                if (last == null || last.message.id <= m.id) {
                    lastMessages.put(dialogId, item);
                }
                messages.Dialog2 dialog = dialogsById.get(dialogId);
                if (dialog == null) {
                    dialog = new messages.DialogV3();
                    dialog.id = dialogId;
                    dialog.peer = m.peer;
                    dialog.notifySettings = new messages.DebitTransaction();
                    dialogsById.put(dialogId, dialog);
                }
                dialog.lastMessageId = m.id;
                if ((m.flags & 8) == 0) {
                    dialog.unreadCount++;
                    if (peerTyping.remove(dialogId) != null) {
                        onPeerTypingChanged(dialogId);
                    }
                }
                if (!stored.dialogs.contains(dialog)) {
                    stored.dialogs.add(dialog);
                }
                for (long userId : new long[]{m.fromId, dialogId}) {
                    User user = userId > 0 ? getUser(userId) : null;
                    if (user != null) {
                        stored.users.add(user);
                    }
                }
                if (dialogId < 0 && getChat(-dialogId) != null) {
                    stored.chats.add(getChat(-dialogId));
                }
                ArrayList<app.chat.message.MessageItem> items = new ArrayList<>();
                items.add(item);
                if (sent == null) {
                    EventBus.getInstance().postNotification(EventBus.NEW_MESSAGES, dialogId, items);
                }
            }
            db.cache.ChatStore.getInstance().putDialogs(stored);
            sortDialogs();
            EventBus.getInstance().postNotification(EventBus.DIALOGS_CHANGED);
        });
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
        for (Update update : updates) {
            if (update instanceof app.wire2.TextPayload) {
                // A payment's status: the transfer id and its status.
                app.wire2.TextPayload status = (app.wire2.TextPayload) update;
                Utils.post(() -> EventBus.getInstance().postNotification(EventBus.paymentStatusUpdated, status.pts, status.title));
            } else if (update instanceof app.wire2.LocatedEntry) {
                // The other side read the dialog up to maxId: our messages there up to it are read.
                androidx.collection.LongSparseArray<Long> outbox = new androidx.collection.LongSparseArray<>();
                outbox.put(dialogIdOf(update.peer), update.maxId);
                Utils.post(() -> EventBus.getInstance().postNotification(EventBus.unreadCleared, new androidx.collection.LongSparseArray<Long>(), outbox));
            } else if (update instanceof app.wire2.UpdateUserInfo || update instanceof app.wire2.UpdateDialog) {
                onPeerAction(update instanceof app.wire2.UpdateDialog ? -update.callId : update.userId, update.callData);
            } else if (update instanceof app.wire2.UpdateUserStatus) {
                // A user came online (status: until when) or went away (status: last seen).
                User user = getUser(update.userId);
                if (user != null) {
                    user.status = ((app.wire2.UpdateUserStatus) update).status;
                    Utils.post(() -> EventBus.getInstance().postNotification(EventBus.userStatusChanged, (long) update.userId));
                }
            }
        }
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
        callStates.clear();
        callSnapshots.clear();
        synchronized (callChatIds) {
            callChatIds.clear();
        }
        sequence = 0;
        sessionCreated = false;
        loggingOut = false;
        lastReadIds.clear();
        blockedUsers.clear();
        dialogs.clear();
        groupDialogs.clear();
        dialogsById.clear();
        lastMessages.clear();
        dialogReadMaxIds.clear();
        dialogsEndReached = false;
        dialogCount = 0;
        dialogMaxMessageIds.clear();
        memberInfos.clear();
        syncingDialogs.clear();
        typingActions.clear();
        typingSentAt.clear();
        peerTyping.clear();
        storyBoxes.clear();
        storyBoxesById.clear();
        messageItems.clear();
        userStories.clear();
        unreadCount = 0;
        storiesLoaded = false;
        storiesSynced = false;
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
     * Keeps the chats a reply or push carried, replacing those already held under the same ids.
     */
    public void putChats(ArrayList<Chat> list, boolean fromCache) {
        if (list == null) {
            return;
        }
        for (Chat chat : list) {
            if (chat != null) {
                Chat old = chats.put(chat.id, chat);
                if (old != null && (!java.util.Objects.equals(old.title, chat.title) || old.admin != chat.admin
                        || old.restrictions != chat.restrictions || old.permissions != chat.permissions || old.memberCount != chat.memberCount
                        || old.pictureDC != chat.pictureDC || !java.util.Objects.equals(old.pictureName, chat.pictureName))) {
                    // A known group's new name, photo, rights or members: the screens showing it hear it.
                    Utils.post(() -> {
                        EventBus.getInstance().postNotification(EventBus.chatUpdated, chat.id);
                        EventBus.getInstance().postNotification(EventBus.DIALOG_UPDATED, 8 | 16);
                    });
                }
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
        messages.Dialog2 dialog = dialogsById.get(dialogId);
        if (dialog != null) {
            dialog.unreadCount = toEnd ? 0 : Math.max(0, dialog.unreadCount - readCount);
        }
        // Posted: a chat marks what it read inside its layout pass, and the screens hear it after.
        Utils.post(() -> {
            EventBus.getInstance().postNotification(EventBus.UNREAD_COUNT_CHANGED, dialogId, toEnd ? 0 : readCount);
            EventBus.getInstance().postNotification(EventBus.DIALOG_UPDATED, 256);
        });
    }

    /**
     * Most payment methods one user may register; the payment-method list offers "add" below it.
     */
    public int maxPaymentMethods = 5;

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
     * Clears the call history at the server (CallTimeUpdate: the calls up to now) and forgets the
     * one kept here; the calls tab reloads it from the server.
     */
    public void clearCalls() {
        net.lordatro.schema.CallTimeUpdate request = new net.lordatro.schema.CallTimeUpdate();
        request.timestamp = sessionmanager.NetworkManager.getInstance().getServerTime();
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                return;
            }
            synchronized (callChatIds) {
                callChatIds.clear();
            }
            callSnapshots.clear();
            Utils.post(() -> {
                EventBus.getInstance().postNotification(EventBus.CALL_HISTORY_RESET);
                EventBus.getInstance().postNotification(EventBus.CALL_CHATS_UPDATED);
            });
        });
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
            callSnapshots.put(chatId, snapshot);
        }
        return snapshot;
    }

    /**
     * Fetches a room's info and participants (CallIdResponse); the room's users are kept, and its
     * chat when none is known (a room opened by link), and CHAT_LOADED tells the screens, with
     * CHAT_UPDATED too when notify is set.
     */
    public void requestChat(long chatId, boolean notify) {
        requestChat(chatId, 0, notify);
    }

    public void requestChat(long chatId, int flags, boolean notify) {
        if (chats.get(chatId) != null) {
            requestGroupInfo(chatId);
        }
        net.lordatro.schema.CallIdResponse request = new net.lordatro.schema.CallIdResponse();
        request.callId = chatId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null || response == null) {
                return;
            }
            putUsers(response.entries, false);
            if (chats.get(chatId) == null) {
                Chat chat = new Chat();
                chat.id = chatId;
                chat.title = response.header.title;
                chats.put(chatId, chat);
            }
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
     * A group's members: its invite hash (FeesRequest), then the group behind it (GroupInfoRequest).
     * They go into the chat's snapshot with the own and the creator's entries; CHAT_UPDATED carries it.
     */
    private void requestGroupInfo(long chatId) {
        api.FeesRequest link = new api.FeesRequest();
        link.chatId = chatId;
        sessionmanager.NetworkManager.getInstance().sendRequest(link, (hash, linkError) -> {
            if (linkError != null || hash == null) {
                return;
            }
            api.GroupInfoRequest request = new api.GroupInfoRequest();
            request.hash = hash.inviteHash;
            sessionmanager.NetworkManager.getInstance().sendRequest(request, (info, error) -> {
                if (error != null || info == null) {
                    return;
                }
                putUsers(info.users, false);
                calls.CallSnapshot.Group members = new calls.CallSnapshot.Group();
                for (group.GroupMember member : info.members) {
                    if (member.isCreator()) {
                        // The creator's entry, who joined neither by invitation nor by link, is a PendingMember.
                        group.PendingMember creator = new group.PendingMember();
                        creator.userId = member.userId;
                        creator.flags = member.flags;
                        creator.joinedAt = member.joinedAt;
                        creator.permissions = member.permissions;
                        member = creator;
                        members.owner = creator;
                    }
                    members.members.add(member);
                    if (member.userId == ownId()) {
                        members.selfMember = member;
                    }
                }
                calls.CallSnapshot snapshot = snapshotOf(chatId);
                snapshot.name = hash.inviteHash;
                // 0x20: the group's shared media can be listed (its details page them).
                snapshot.flags |= 0x20;
                snapshot.group = members;
                Utils.post(() -> EventBus.getInstance().postNotification(EventBus.CHAT_UPDATED, snapshot));
            });
        });
    }

    /**
     * The user is entering a room: the room screens hear CALL_STATE_EVENT with its snapshot. The
     * call service does the join itself.
     */
    public void joinRoom(long roomId, int requestGuid, boolean notify) {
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

    /** Users this account blocked, by user id. */
    public final android.util.SparseIntArray blockedUsers = new android.util.SparseIntArray();
    /** The blocked users, as home's contact and call menus read them (the same map as blockedUsers). */
    public final android.util.SparseIntArray usersById = blockedUsers;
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
        if (fromCache) {
            // The stored page first; the server's page follows when fromServer is set.
            int start = offset == 0 ? 0 : dialogs.size();
            db.cache.ChatStore store = db.cache.ChatStore.getInstance();
            store.getStorageQueue().postRunnable(() -> {
                messages.DialogsResponse cached = store.getDialogs(start, count);
                Utils.post(() -> {
                    onDialogsLoaded(offset == 0, count, cached, null);
                    if (fromServer) {
                        loadingDialogs = true;
                        requestDialogs(request, offset == 0, count);
                    }
                });
            });
            return;
        }
        requestDialogs(request, offset == 0, count);
    }

    /** Sends the dialog page request; a page that arrives is stored in the cache too. */
    private void requestDialogs(messages.GetDialogs request, boolean reset, int count) {
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error == null && response != null) {
                db.cache.ChatStore.getInstance().putDialogs(response);
            }
            // Once stored: the page's dialogs then carry the pins kept in the store.
            db.cache.ChatStore.getInstance().getStorageQueue().postRunnable(() ->
                    Utils.post(() -> onDialogsLoaded(reset, count, response, error)));
        });
    }

    void onDialogsLoaded(boolean reset, int count, messages.DialogsResponse response, rpc.RpcError error) {
        loadingDialogs = false;
        if (error != null || response == null) {
            EventBus.getInstance().postNotification(EventBus.DIALOGS_LOADED);
            return;
        }
        putUsers(response.users, false);
        putChats(response.chats, false);
        if (reset) {
            dialogsById.clear();
        }
        SparseArray<User> usersMap = new SparseArray<>();
        for (User user : response.users) {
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
        db.cache.ChatStore.getInstance().setDialogPinned(dialogId, pinned);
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
     * Removes a dialog from the list, the local store and the server (its messages are deleted for
     * this user); with onlyHistory the dialog stays in the list and only its messages go.
     */
    public void deleteDialog(long dialogId, boolean onlyHistory) {
        deleteHistory(dialogId);
        // The server keeps listing a cleared dialog and drops a deleted one (MarkReadRequest: the peer, only cleared).
        messages.MarkReadRequest kept = new messages.MarkReadRequest();
        kept.peer = MessageSender.peerOf(dialogId, ownId());
        kept.read = onlyHistory;
        sessionmanager.NetworkManager.getInstance().sendRequest(kept, (response, error) -> { });
        db.cache.ChatStore.getInstance().deleteDialog(dialogId, onlyHistory);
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

    /** Deletes the dialog's messages for this user on the server, a page at a time (IdVector). */
    private void deleteHistory(long dialogId) {
        messages.GetMessageHistoryV2 page = new messages.GetMessageHistoryV2();
        page.peer = MessageSender.peerOf(dialogId, ownId());
        page.limit = 100;
        sessionmanager.NetworkManager.getInstance().sendRequest(page, (response, error) -> {
            if (error != null || response == null || response.messages.isEmpty()) {
                return;
            }
            protocol.IdVector request = new protocol.IdVector();
            for (protocol.Message message : response.messages) {
                request.ids.add(message.id);
            }
            request.peer = page.peer;
            sessionmanager.NetworkManager.getInstance().sendRequest(request, (deleted, deleteError) -> {
                if (deleteError == null) {
                    deleteHistory(dialogId);
                }
            });
        });
    }

    /**
     * The user leaves the group chat: the server hears it (unless the chat is already marked left),
     * the chat is marked left and its dialog leaves the list.
     */
    public void leaveChat(int userId, long chatId) {
        Chat chat = getChat(chatId);
        if (chat == null || !chat.left) {
            removeChatMember(userId, chatId);
        }
        if (chat != null) {
            chat.left = true;
        }
        deleteDialog(-chatId, false);
    }

    /** Blocks the user at the server (UserIdHolder), which then stops their messages to this account. */
    public void blockUser(int userId) {
        blockedUsers.put(userId, 1);
        EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
        app.serial2.UserIdHolder request = new app.serial2.UserIdHolder();
        request.value = userId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> { });
    }

    /** Unblocks the user at the server (ChatIdHolder). */
    public void unblockUser(int userId) {
        blockedUsers.delete(userId);
        EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
        app.serial2.ChatIdHolder request = new app.serial2.ChatIdHolder();
        request.value = userId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> { });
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
            loadBlockedUsers(false);
        }
    }

    /** Drops everything held in memory, as for a new account. */
    public void clearCache() {
        clearAll();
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

    /**
     * The account's name changed: the user held here takes it, and the server (OptionalFields, first
     * field); a refusal runs onRefused on the UI thread.
     */
    public void changeName(String name, int flags, Runnable onRefused) {
        User own = ownUser();
        if (own != null) {
            own.pseudo = name;
        }
        app.wire.OptionalFields request = new app.wire.OptionalFields();
        request.mask = 1;
        request.optionalFirst = name;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                Utils.post(onRefused);
            }
        });
    }

    /** The account's picture changed (url "" and id 0 when removed); the server gets it as OptionalFields' second field. */
    public void changePicture(String url, int imageId, long photoId) {
        User own = ownUser();
        if (own != null) {
            own.pictureName = url;
            own.pictureDC = imageId;
        }
        app.wire.OptionalFields request = new app.wire.OptionalFields();
        request.mask = 2;
        request.optionalSecond = url;
        request.optionalNumber = imageId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> { });
    }

    /** Keeps a user's details as last given, for the screens that show them. */
    public void loadUserInfo(User user, int classGuid, boolean force) {
        if (user != null && (force || getUser(user.id) == null)) {
            putUser(user);
            markUserOpened(user, classGuid, true);
        }
    }

    /**
     * Asks the server for the block list (PairContainerFactory: user id and date of each); the
     * screens showing it hear BLOCKED_USERS_UPDATED.
     */
    public void loadBlockedUsers(boolean fromCache) {
        loadingBlockedUsers = true;
        sessionmanager.NetworkManager.getInstance().sendRequest(new app.serial2.PairContainerFactory(), (response, error) -> Utils.post(() -> {
            loadingBlockedUsers = false;
            if (response != null) {
                blockedUsers.clear();
                for (app.serial2.IdPair pair : response) {
                    blockedUsers.put(pair.first, pair.second);
                }
            }
            EventBus.getInstance().postNotification(EventBus.BLOCKED_USERS_UPDATED);
        }));
    }

    public boolean isLoadingBlockedUsers() {
        return loadingBlockedUsers;
    }

    // ---- Members the screens call (profile, stories, favourites, typing, push) ----

    /** Address the links to users, groups and sticker sets are built on (the web host). */
    public String basePath = baseUrl;
    /** Longest text one message may carry; longer texts go out in several messages. */
    public int maxMessageLength = 4096;
    /** Chats in which the attach panel never shows the money tip. */
    public final android.util.SparseIntArray moneyTipChats = new android.util.SparseIntArray();
    /** Whether a story viewer offers to share the author's profile. */
    public volatile boolean profileSharingEnabled = true;
    /** The highest message id known per dialog, so a push repeating a message is dropped. */
    public final ConcurrentHashMap<Long, Long> dialogMaxMessageIds = new ConcurrentHashMap<>();
    /**
     * Users whose profile screen counts as "blocked" (the profile's contact toggle): the same map
     * as blockedUsers.
     */
    public final android.util.SparseIntArray contactsById = blockedUsers;

    /** The full details of users whose profile is open (kind flags, user, common chat count). */
    private final ConcurrentHashMap<Integer, app.wire.schema.ItemWrapper> memberInfos = new ConcurrentHashMap<>();
    /** Dialogs whose messages are being fetched again. */
    private final java.util.Set<Long> syncingDialogs = ConcurrentHashMap.newKeySet();
    /** Typing action per dialog as last sent (0 typing, 1 recording, 2 cancelled...). */
    private final ConcurrentHashMap<Long, Integer> typingActions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Long> typingSentAt = new ConcurrentHashMap<>();
    /** Dialogs where another member types, with when it was last told. */
    private final ConcurrentHashMap<Long, Long> peerTyping = new ConcurrentHashMap<>();

    /** Story boxes: the account's own first, then unread ones, then newest story first. */
    public final ArrayList<app.story.StoryBox> storyBoxes = new ArrayList<>();
    /** The story boxes by user id. */
    public final SparseArray<app.story.StoryBox> storyBoxesById = new SparseArray<>();
    /** The newest story of each box, by user id. */
    public final SparseArray<app.chat.message.MessageItem> messageItems = new SparseArray<>();
    /** The stories held per user id, oldest first. */
    private final SparseArray<ArrayList<app.chat.message.MessageItem>> userStories = new SparseArray<>();
    /** How many boxes of other users hold unread stories. */
    public int unreadCount;
    /** True once the story boxes came back from the server (even with none). */
    public volatile boolean storiesLoaded;
    private volatile boolean storiesSynced;
    private volatile boolean loadingStories;

    /** A setting of this installation (Remote Config), empty when it names none. */
    private static String configured(String key) {
        try {
            return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(key);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** URL of a picture's thumbnail on the media host. */
    public String getThumbUrl(int storageId, String name) {
        return getImageUrl(storageId, name) + "?size=thumb";
    }

    /** URL of a picture scaled down for display on the media host. */
    public String getScaledUrl(int storageId, String name) {
        return getImageUrl(storageId, name) + "?size=scaled";
    }

    public User getUser(long userId) {
        return getUser((int) userId);
    }

    public void addUser(User user, boolean fromCache) {
        putUser(user, fromCache);
    }

    public void cacheUser(User user, boolean fromCache) {
        putUser(user, fromCache);
    }

    public void addChat(Chat chat, boolean fromCache) {
        putChat(chat, fromCache);
    }

    public void cacheChat(Chat chat, boolean fromCache) {
        putChat(chat, fromCache);
    }

    public void updateChat(Chat chat, boolean fromCache) {
        putChat(chat, fromCache);
    }

    /** Keeps the chats a member request returned (the chats shared with a user). */
    public void storeMembers(ArrayList<Chat> list, boolean fromCache) {
        putChats(list, fromCache);
    }

    /** A server reply carrying updates (adding members, admin rights...) is applied as a push. */
    public void storeMessage(Message message, boolean fromCache) {
        processUpdate(message, false);
    }

    public void processUpdates(Message message, boolean fromQueue) {
        processUpdate(message, fromQueue);
    }

    /** Updates built on this device (from a push) with the users and chats they name. */
    public void processUpdateArray(ArrayList<Update> updates, ArrayList<User> usersList, ArrayList<Chat> chatsList, boolean fromCache, int date) {
        putUsers(usersList, fromCache);
        putChats(chatsList, fromCache);
        if (updates == null || loggingOut) {
            return;
        }
        synchronized (pendingUpdates) {
            for (Update update : updates) {
                if (update != null) {
                    pendingUpdates.add(update);
                }
            }
        }
        processUpdates();
    }

    public void requestChat(long chatId) {
        requestChat(chatId, true);
    }

    /** Fetches the chat's info and members again; CHAT_LOADED (and CHAT_UPDATED) follow. */
    public void loadChatData(long chatId, int flags, boolean notify) {
        requestChat(chatId, flags, notify);
    }

    public void loadChatMembers(long chatId, int offset, boolean notify) {
        requestChat(chatId, offset, notify);
    }

    /** Removes a member from a group chat (KickParticipantRequest); removing oneself leaves it. */
    public void removeChatMember(int userId, long chatId) {
        net.lordatro.schema.KickParticipantRequest request = new net.lordatro.schema.KickParticipantRequest();
        request.chatId = chatId;
        request.userId = userId;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                app.util.AppLog.logMessage("member not removed " + error.errorMessage);
                return;
            }
            User own = com.cyvevo.ondjoss.data.DataManager.getInstance().getCurrentUser();
            if (own != null && own.id == userId) {
                // Confirmed: the chat is marked left and its dialog dropped again, with no second kick.
                Utils.post(() -> {
                    Chat chat = getChat(chatId);
                    if (chat != null) {
                        chat.left = true;
                    }
                    deleteDialog(-chatId, false);
                });
            }
        });
    }

    /** Mutes a dialog's notifications. No request of the schema carries it: it is kept here. */
    public void setChatMuted(long dialogId, boolean muted) {
        setNotificationsEnabled(dialogId, !muted);
    }

    /** Pins a dialog. No request of the schema carries it: it is kept here. */
    public void setChatPinned(long dialogId, boolean pinned) {
        setDialogPinned(dialogId, pinned);
    }

    /** True while the dialog's notifications are on (see setNotificationsEnabled). */
    public boolean isDialogSyncing(messages.Dialog2 dialog) {
        return dialog.notifySettings == null || dialog.notifySettings.mask == 0;
    }

    /** The profile screen blocks the user (CONTACTS_UPDATED tells it). */
    public void deleteUserContact(int userId) {
        blockUser(userId);
        EventBus.getInstance().postNotification(EventBus.CONTACTS_UPDATED);
    }

    /** The profile screen unblocks the user (CONTACTS_UPDATED tells it). */
    public void removeFromContacts(int userId) {
        unblockUser(userId);
        EventBus.getInstance().postNotification(EventBus.CONTACTS_UPDATED);
    }

    /**
     * A profile is open: the user's full details are fetched (CounterResponse with the user id ->
     * ItemWrapper), kept until releaseUser, and MEMBERS_UPDATED tells the screen.
     */
    public void markUserOpened(User user, int classGuid, boolean force) {
        if (user == null || (!force && memberInfos.containsKey(user.id))) {
            return;
        }
        putUser(user);
        app.wire.schema.CounterResponse request = new app.wire.schema.CounterResponse();
        request.count = user.id;
        int requestId = sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null || response == null) {
                return;
            }
            if (response.item != null) {
                putUser(response.item);
            }
            memberInfos.put(user.id, response);
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.MEMBERS_UPDATED, user.id));
        });
        if (classGuid != 0) {
            sessionmanager.NetworkManager.getInstance().bindRequestToGuid(requestId, classGuid);
        }
    }

    public app.wire.schema.ItemWrapper findMemberInfo(int userId) {
        return memberInfos.get(userId);
    }

    /** The profile is closed: its details are no longer kept. */
    public void releaseUser(int userId) {
        memberInfos.remove(userId);
    }

    // ---- Messages ----

    /**
     * Deletes messages of a dialog (IdVector; forEveryone removes them for the other side too)
     * and drops them here and in the cache at once.
     */
    public void deleteMessages(long dialogId, ArrayList<Long> ids, boolean forEveryone) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        ArrayList<Long> serverIds = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && id > 0) {
                serverIds.add(id);
            }
        }
        if (!serverIds.isEmpty()) {
            protocol.IdVector request = new protocol.IdVector();
            request.ids = serverIds;
            request.peer = MessageSender.peerOf(dialogId, ownId());
            request.enabled = forEveryone;
            sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
                if (error != null) {
                    app.util.AppLog.logMessage("messages not deleted " + error.errorMessage);
                }
            });
        }
        markMessagesDeleted(ids, dialogId);
    }

    /** Messages gone on the server: out of the cache and the dialog list; messageDeleted says so. */
    public void markMessagesDeleted(ArrayList<Long> ids, long dialogId) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        db.cache.ChatStore store = db.cache.ChatStore.getInstance();
        store.handleGhostMessages(ids, true);
        // The newest message left takes the deleted one's place, read right after this deletion's own.
        store.getStorageQueue().postRunnable(() -> {
            java.util.List<protocol.Message> left = store.getMessages(dialogId, 0, 1, false).messages;
            Utils.post(() -> {
                app.chat.message.MessageItem last = lastMessages.get(dialogId);
                if (last == null || !ids.contains(last.getId())) {
                    return;
                }
                lastMessages.remove(dialogId);
                EventBus.getInstance().postNotification(EventBus.DIALOGS_CHANGED);
                if (!left.isEmpty()) {
                    showLastLeft(dialogId, left);
                    return;
                }
                // None stored on this phone: the server's newest one left.
                messages.GetMessageHistoryV2 newest = new messages.GetMessageHistoryV2();
                newest.peer = MessageSender.peerOf(dialogId, ownId());
                newest.limit = 1;
                sessionmanager.NetworkManager.getInstance().sendRequest(newest, (response, error) -> {
                    if (error == null && response != null) {
                        Utils.post(() -> {
                            putUsers(response.users, false);
                            putChats(response.chats, false);
                            showLastLeft(dialogId, response.messages);
                        });
                    }
                });
            });
        });
        Utils.post(() -> EventBus.getInstance().postNotification(EventBus.messageDeleted, ids, dialogId));
    }

    private void showLastLeft(long dialogId, java.util.List<protocol.Message> left) {
        if (!left.isEmpty() && lastMessages.get(dialogId) == null) {
            lastMessages.put(dialogId, new app.chat.message.MessageItem(left.get(0), false, true));
            sortDialogs();
            EventBus.getInstance().postNotification(EventBus.DIALOGS_CHANGED);
        }
    }

    /**
     * Cached messages whose content is unreadable are fetched again by id (IdListHolder) and
     * stored; the dialog counts as syncing meanwhile.
     */
    public void reloadMessages(ArrayList<Long> ids, long dialogId) {
        if (ids == null || ids.isEmpty() || !syncingDialogs.add(dialogId)) {
            return;
        }
        protocol.IdListHolder request = new protocol.IdListHolder();
        request.ids.addAll(ids);
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            syncingDialogs.remove(dialogId);
            if (error != null || response == null) {
                return;
            }
            putUsers(response.users, false);
            putChats(response.chats, false);
            db.cache.ChatStore.getInstance().putUsersAndChats(response.users, response.chats, true, true);
            db.cache.ChatStore.getInstance().putMessages(response.messages);
        });
    }

    /**
     * Loads the marked (favourite) messages, of one chat when inChat is set, else of all chats
     * (ChatRequest: the peer, flag 256 for marked ones, the offset message id). EVENT_FAVORITES_LOADED
     * carries the chat id and the items.
     */
    public void loadMessages(long chatId, long offsetId, boolean inChat, int classGuid, int limit) {
        messages.ChatRequest request = new messages.ChatRequest();
        request.peer = MessageSender.peerOf(inChat ? chatId : 0, ownId());
        request.flags = 256;
        request.chatId = offsetId;
        int requestId = sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null || response == null) {
                return;
            }
            putUsers(response.users, false);
            putChats(response.chats, false);
            SparseArray<User> usersMap = new SparseArray<>();
            for (User user : response.users) {
                usersMap.put(user.id, user);
            }
            ArrayList<app.chat.message.MessageItem> items = new ArrayList<>();
            for (protocol.Message message : response.messages) {
                if (message != null && items.size() < limit) {
                    items.add(new app.chat.message.MessageItem(message, usersMap, false, true));
                }
            }
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.EVENT_FAVORITES_LOADED, chatId, items));
        });
        if (classGuid != 0) {
            sessionmanager.NetworkManager.getInstance().bindRequestToGuid(requestId, classGuid);
        }
    }

    /**
     * Marks or unmarks messages as favourites (PeerIdList). EVENT_FAVORITES_CHANGED goes out at
     * once (with reload set when messages were marked, so the list fetches them); when the server
     * refuses, it goes out again asking the list to reload.
     */
    public void setFavorites(ArrayList<Long> ids, boolean marked, long dialogId, int classGuid) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        protocol.PeerIdList request = new protocol.PeerIdList();
        request.ids.addAll(ids);
        request.enabled = marked;
        request.peer = MessageSender.peerOf(dialogId, ownId());
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                Utils.post(() -> EventBus.getInstance().postNotification(EventBus.EVENT_FAVORITES_CHANGED, ids, true));
            }
        });
        EventBus.getInstance().postNotification(EventBus.EVENT_FAVORITES_CHANGED, ids, marked);
    }

    // ---- Typing ----

    /**
     * The user types or records in a dialog: the action goes to the other members (CompoundPacket:
     * the peer and the action), at most one every 5 seconds per dialog and kind. The schema's
     * actions follow the program's numbering in Packet.readPacket's order: 0 typing, 1 recording
     * and 2 cancel carry nothing, 3 to 6 (uploads) their progress.
     */
    public void sendTypingAction(long dialogId, int action, int extra, Object target) {
        long now = System.currentTimeMillis();
        Integer previous = typingActions.get(dialogId);
        Long sentAt = typingSentAt.get(dialogId);
        if (previous != null && previous == action && sentAt != null && now - sentAt < 5000) {
            return;
        }
        typingActions.put(dialogId, action);
        typingSentAt.put(dialogId, now);
        net.ixvevel.CompoundPacket request = new net.ixvevel.CompoundPacket();
        request.headerPart = MessageSender.peerOf(dialogId, ownId());
        request.bodyPart = action == 1 ? new net.ixvevel.EmptyPacketC()
                : action == 2 ? new net.ixvevel.EmptyPacketD() : new net.ixvevel.EmptyPacketB();
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
        });
    }

    /**
     * Another member's action in a dialog (UpdateUserInfo in a 1:1 dialog, UpdateDialog in a
     * group): shown as typing until they cancel it, send, or 6 seconds pass without another.
     */
    private void onPeerAction(long dialogId, net.ixvevel.Packet action) {
        if (action instanceof net.ixvevel.EmptyPacketD) {
            peerTyping.remove(dialogId);
        } else {
            long at = System.currentTimeMillis();
            peerTyping.put(dialogId, at);
            Utils.postWithDelay(() -> {
                if (peerTyping.remove(dialogId, at)) {
                    onPeerTypingChanged(dialogId);
                }
            }, 6000);
        }
        onPeerTypingChanged(dialogId);
    }

    private void onPeerTypingChanged(long dialogId) {
        Utils.post(() -> {
            EventBus.getInstance().postNotification(EventBus.typingChanged, dialogId);
            EventBus.getInstance().postNotification(EventBus.DIALOG_STATUS_CHANGED);
        });
    }

    /** Whether another member types (or records) in the dialog now. */
    public boolean isPeerTyping(long dialogId) {
        return peerTyping.containsKey(dialogId);
    }

    public void sendTyping(long dialogId, int action, int classGuid, Object target) {
        sendTypingAction(dialogId, action, classGuid, target);
    }

    /** The action of a kind (1 recording) ended in the dialog. */
    public void setActivity(int kind, long dialogId) {
        typingActions.remove(dialogId);
        typingSentAt.remove(dialogId);
        uploadActions.remove(dialogId);
        uploadProgress.remove(dialogId);
    }

    /** The action last sent in a dialog, or -1 when none runs. */
    public int getTypingAction(long dialogId) {
        Integer action = typingActions.get(dialogId);
        return action == null ? -1 : action;
    }

    // ---- Push ----

    /** Registers the push token with the server (NamedMessage: token kind 2, the token). */
    public void registerPushToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        wire2.NamedMessage request = new wire2.NamedMessage();
        request.count = 2;
        request.name = token;
        sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error == null) {
                app.settings.AppPreferences.getInstance().setPushRegistered(true);
            }
        });
    }

    // ---- Stories ----

    /** Stories are marked synced: the story boxes are loaded when none are held. */
    public void setStoriesSynced(boolean synced) {
        storiesSynced = synced;
        if (synced && !storiesLoaded) {
            loadStoryBoxes(null);
        }
    }

    /**
     * Loads the story boxes with their users and stories (EmptyBox -> StoryBoxList); STORIES_UPDATED
     * tells the stories tab. then runs on the main thread once they are in.
     */
    public void loadStoryBoxes(Runnable then) {
        if (loadingStories) {
            return;
        }
        loadingStories = true;
        sessionmanager.NetworkManager.getInstance().sendRequest(new app.story.EmptyBox(), (response, error) ->
                Utils.post(() -> {
                    loadingStories = false;
                    if (error == null && response != null) {
                        applyStoryBoxes(response);
                    }
                    if (then != null) {
                        then.run();
                    }
                }));
    }

    void applyStoryBoxes(app.story.StoryBoxList response) {
        putUsers(response.items, false);
        SparseArray<User> usersMap = new SparseArray<>();
        for (User user : response.items) {
            usersMap.put(user.id, user);
        }
        userStories.clear();
        messageItems.clear();
        for (protocol.Message message : response.entries) {
            if (message == null) {
                continue;
            }
            app.chat.message.MessageItem item = new app.chat.message.MessageItem(message, usersMap, false, true);
            ArrayList<app.chat.message.MessageItem> list = userStories.get(message.fromId);
            if (list == null) {
                list = new ArrayList<>();
                userStories.put(message.fromId, list);
            }
            list.add(item);
        }
        for (int i = 0; i < userStories.size(); i++) {
            ArrayList<app.chat.message.MessageItem> list = userStories.valueAt(i);
            list.sort((a, b) -> Long.compare(a.getId(), b.getId()));
            messageItems.put(userStories.keyAt(i), list.get(list.size() - 1));
        }
        storyBoxesById.clear();
        for (app.story.StoryBox box : response.boxes) {
            if (box != null) {
                storyBoxesById.put(box.userId, box);
            }
        }
        storiesLoaded = true;
        sortStoryBoxes();
        EventBus.getInstance().postNotification(EventBus.STORIES_UPDATED);
    }

    /** Rebuilds storyBoxes from storyBoxesById and counts the unread boxes of other users. */
    private void sortStoryBoxes() {
        int selfId = ownId();
        storyBoxes.clear();
        unreadCount = 0;
        for (int i = 0; i < storyBoxesById.size(); i++) {
            app.story.StoryBox box = storyBoxesById.valueAt(i);
            storyBoxes.add(box);
            if (box.userId != selfId && box.unreadCount > 0) {
                unreadCount++;
            }
        }
        storyBoxes.sort((a, b) -> {
            if ((a.userId == selfId) != (b.userId == selfId)) {
                return a.userId == selfId ? -1 : 1;
            }
            if ((a.unreadCount > 0) != (b.unreadCount > 0)) {
                return a.unreadCount > 0 ? -1 : 1;
            }
            return Integer.compare(b.lastMessageDate, a.lastMessageDate);
        });
    }

    /** The stories held for a user, oldest first. */
    private ArrayList<app.chat.message.MessageItem> storiesOf(int userId) {
        ArrayList<app.chat.message.MessageItem> list = userStories.get(userId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * A user's stories for the story viewer: STORIES_LOADED carries the user id, the stories and
     * the first unread one's id (the first story when all are read). The schema has no request for
     * one user's stories: they come with the story boxes, loaded first when none are held.
     */
    public void loadStories(int userId, boolean fromUnread) {
        Runnable post = () -> {
            ArrayList<app.chat.message.MessageItem> list = storiesOf(userId);
            app.story.StoryBox box = storyBoxesById.get(userId);
            int start = list.isEmpty() ? 0 : (int) list.get(0).getId();
            if (fromUnread && box != null && box.unreadCount > 0 && box.unreadCount <= list.size()) {
                start = (int) list.get(list.size() - box.unreadCount).getId();
            }
            EventBus.getInstance().postNotification(EventBus.STORIES_LOADED, userId, list, start);
        };
        if (storiesLoaded) {
            Utils.post(post);
        } else {
            loadStoryBoxes(post);
        }
    }

    /** The account's own stories for its story list (userStoriesLoaded: user id, stories newest first). */
    public void loadUserStories(int userId, boolean force) {
        Runnable post = () -> {
            ArrayList<app.chat.message.MessageItem> list = storiesOf(userId);
            java.util.Collections.reverse(list);
            EventBus.getInstance().postNotification(EventBus.userStoriesLoaded, userId, list);
        };
        if (storiesLoaded && !force) {
            Utils.post(post);
        } else {
            loadStoryBoxes(post);
        }
    }

    /** A story was seen: the server hears it and its box has one unread story less. */
    public void markAsViewed(app.chat.message.MessageItem story) {
        if (story == null || story.message == null) {
            return;
        }
        MessageSender.getInstance().markViewed(story);
        app.story.StoryBox box = storyBoxesById.get(story.message.fromId);
        if (box != null && box.unreadCount > 0) {
            box.unreadCount--;
            sortStoryBoxes();
            EventBus.getInstance().postNotification(EventBus.STORIES_UPDATED);
        }
    }

    /** A story leaves the lists held here (STORY_DELETED). */
    public void deleteStory(long storyId) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(storyId);
        dropStories(ids);
        EventBus.getInstance().postNotification(EventBus.STORY_DELETED, storyId);
    }

    /** Deletes own stories on the server (IdVector on the own peer) and here (storiesDeleted). */
    public void deleteStories(ArrayList<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        ArrayList<Long> copy = new ArrayList<>(ids);
        protocol.IdVector request = new protocol.IdVector();
        for (Long id : copy) {
            if (id != null && id > 0) {
                request.ids.add(id);
            }
        }
        if (!request.ids.isEmpty()) {
            request.peer = MessageSender.peerOf(0, ownId());
            request.enabled = true;
            sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
                if (error != null) {
                    app.util.AppLog.logMessage("stories not deleted " + error.errorMessage);
                }
            });
        }
        dropStories(copy);
        EventBus.getInstance().postNotification(EventBus.storiesDeleted, copy);
    }

    public void removeStories(ArrayList<Long> ids) {
        deleteStories(ids);
    }

    private void dropStories(ArrayList<Long> ids) {
        for (int i = userStories.size() - 1; i >= 0; i--) {
            int userId = userStories.keyAt(i);
            ArrayList<app.chat.message.MessageItem> list = userStories.valueAt(i);
            list.removeIf(item -> ids.contains(item.getId()));
            if (list.isEmpty()) {
                userStories.removeAt(i);
                messageItems.remove(userId);
                storyBoxesById.remove(userId);
            } else {
                messageItems.put(userId, list.get(list.size() - 1));
            }
        }
        sortStoryBoxes();
        EventBus.getInstance().postNotification(EventBus.STORIES_UPDATED);
    }

    /**
     * Who saw (mode 1) or answered (mode 2) a story (SequencedBox: mode, story id -> StoryGroup);
     * storyViewersLoaded carries the story id, the entries and the mode.
     */
    public void loadStoryViewers(long storyId, int classGuid, int mode, boolean force) {
        app.story.SequencedBox request = new app.story.SequencedBox();
        request.sequence = mode;
        request.timestamp = storyId;
        int requestId = sessionmanager.NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null || response == null) {
                // The sheet stops waiting: an empty list.
                Utils.post(() -> EventBus.getInstance().postNotification(EventBus.storyViewersLoaded, storyId, new ArrayList<app.story.StoryEntry>(), mode));
                return;
            }
            putUsers(response.items, false);
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.storyViewersLoaded, storyId, response.entries, mode));
        });
        if (classGuid != 0) {
            sessionmanager.NetworkManager.getInstance().bindRequestToGuid(requestId, classGuid);
        }
    }

    /** A story's view (views true) or answer count as last loaded (storyCountersUpdated). */
    public void setStoryViewersCount(long storyId, int count, boolean views) {
        for (int i = 0; i < userStories.size(); i++) {
            for (app.chat.message.MessageItem item : userStories.valueAt(i)) {
                if (item.getId() == storyId) {
                    if (views) {
                        item.message.views = count;
                    } else {
                        item.message.comments = count;
                    }
                }
            }
        }
        EventBus.getInstance().postNotification(EventBus.storyCountersUpdated, storyId, count, views);
    }

    private int ownId() {
        User current = com.cyvevo.ondjoss.data.DataManager.getInstance().getCurrentUser();
        return current == null ? 0 : current.id;
    }
}
