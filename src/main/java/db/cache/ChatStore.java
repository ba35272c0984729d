package db.cache;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.message.Chat;
import app.chat.message.User;
import app.dispatch.ChatSyncManager;
import app.util.AppLog;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.TaskQueue;

import java.util.ArrayList;
import java.util.Locale;

import messages.DebitTransaction;
import messages.Dialog2;
import messages.DialogV3;
import messages.DialogsResponse;
import messages.MessageBatch;
import net.sqlcipher.database.SQLiteDatabase;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import protocol.Message;
import rpc.RpcObject;
import serialization.BinaryReader;

/**
 * The local cache of what the server sent: users, chats, messages and dialogs, kept in the
 * CacheDbHelper database. Writes run on the storage queue; reads are synchronous and are made from
 * that queue (or the search queue) by the callers. Users and chats are keyed by id, messages by
 * message id; a dialog id is the user id for a user and the negated chat id for a group.
 */
public class ChatStore {

    private static final String DB_KEY = "tks";

    private static volatile ChatStore instance;

    private final TaskQueue storageQueue = new TaskQueue("storageQueue");
    private final TaskQueue searchQueue = new TaskQueue("searchQueue");
    private CacheDbHelper helper;
    private SQLiteDatabase database;
    private volatile boolean firstLoad;

    public static ChatStore getInstance() {
        ChatStore local = instance;
        if (local == null) {
            synchronized (ChatStore.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ChatStore();
                }
            }
        }
        return local;
    }

    public static ChatStore instance() {
        return getInstance();
    }

    public TaskQueue getStorageQueue() {
        return storageQueue;
    }

    public TaskQueue getSearchQueue() {
        return searchQueue;
    }

    /** The open cache database; opened on first use. */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            SQLiteDatabase.loadLibs(AppShell.context);
            helper = new CacheDbHelper(AppShell.context);
            database = helper.getWritableDatabase(DB_KEY);
        }
        return database;
    }

    /** A signed-in account opens the database at once; signing out closes it. */
    public void setActive(boolean active) {
        if (active) {
            storageQueue.postRunnable(this::getDatabase);
        } else {
            storageQueue.postRunnable(this::close);
        }
    }

    /** Set when the dialog list has not been loaded from the server yet for this account. */
    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    private synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    /**
     * Drops everything cached (on sign-out): the database file is deleted, and opened again empty
     * right away when reopen is set, otherwise at its next use.
     */
    public void cleanup(boolean reopen) {
        storageQueue.postRunnable(() -> {
            close();
            AppShell.context.deleteDatabase("chatapp_cache.db");
            firstLoad = true;
            if (reopen) {
                getDatabase();
            }
        });
    }

    // ---- users and chats ----

    /**
     * Writes the users and chats (either list may be null), replacing the rows of the same ids.
     * useQueue runs it on the storage queue; withTransaction wraps it in one transaction.
     */
    public void putUsersAndChats(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        if ((users == null || users.isEmpty()) && (chats == null || chats.isEmpty())) {
            return;
        }
        if (useQueue) {
            storageQueue.postRunnable(() -> putUsersAndChats(users, chats, withTransaction, false));
            return;
        }
        SQLiteDatabase db = getDatabase();
        try {
            if (withTransaction) {
                db.beginTransaction();
            }
            writeUsers(users);
            writeChats(chats);
            if (withTransaction) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (withTransaction) {
                db.endTransaction();
            }
        }
    }

    public void putChatsAndUsers(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    public void putUsers(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    public void storeUsers(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    public void addUsers(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    public void saveUsers(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    public void openChat(ArrayList<User> users, ArrayList<Chat> chats, boolean withTransaction, boolean useQueue) {
        putUsersAndChats(users, chats, withTransaction, useQueue);
    }

    private void writeUsers(ArrayList<User> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        SupportSQLiteStatement state = getDatabase().compileStatement("REPLACE INTO users VALUES(?, ?, ?, ?, ?)");
        for (User user : users) {
            if (user == null) {
                continue;
            }
            state.clearBindings();
            state.bindLong(1, user.id);
            state.bindString(2, searchName(user.pseudo, user.username));
            state.bindLong(3, user.status);
            state.bindLong(4, user.color);
            state.bindBlob(5, toBytes(user));
            state.executeInsert();
        }
        closeQuietly(state);
    }

    private void writeChats(ArrayList<Chat> chats) {
        if (chats == null || chats.isEmpty()) {
            return;
        }
        SupportSQLiteStatement state = getDatabase().compileStatement("REPLACE INTO chats VALUES(?, ?, ?, ?)");
        for (Chat chat : chats) {
            if (chat == null) {
                continue;
            }
            state.clearBindings();
            state.bindLong(1, chat.id);
            state.bindString(2, searchName(chat.title, chat.name));
            state.bindBlob(3, toBytes(chat));
            state.bindLong(4, chat.color);
            state.executeInsert();
        }
        closeQuietly(state);
    }

    /** The lower-case names a search matches, the second (a user name) after ";;;". */
    private static String searchName(String name, String second) {
        String result = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (!TextUtils.isEmpty(second)) {
            result += ";;;" + second.toLowerCase(Locale.ROOT);
        }
        return result;
    }

    public User loadUser(int userId) {
        ArrayList<User> users = new ArrayList<>();
        getUsers(String.valueOf(userId), users);
        return users.isEmpty() ? null : users.get(0);
    }

    public User findUser(int userId) {
        return loadUser(userId);
    }

    public User fetchUser(int userId) {
        return loadUser(userId);
    }

    public User getUser(int userId) {
        return loadUser(userId);
    }

    public Chat loadChat(long chatId) {
        ArrayList<Chat> chats = new ArrayList<>();
        getChats(String.valueOf(chatId), chats);
        return chats.isEmpty() ? null : chats.get(0);
    }

    public Chat findChat(long chatId) {
        return loadChat(chatId);
    }

    public Chat fetchChat(long chatId) {
        return loadChat(chatId);
    }

    public Chat getChat(long chatId) {
        return loadChat(chatId);
    }

    /** Adds the stored users whose ids are in the comma-separated list ids. */
    public void getUsers(String ids, ArrayList<User> result) {
        try (Cursor cursor = getDatabase().query(String.format(Locale.US, "SELECT data FROM users WHERE id IN (%s)", ids))) {
            while (cursor.moveToNext()) {
                User user = readUser(cursor.getBlob(0));
                if (user != null) {
                    result.add(user);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Adds the stored chats whose ids are in the comma-separated list ids. */
    public void getChats(String ids, ArrayList<Chat> result) {
        try (Cursor cursor = getDatabase().query(String.format(Locale.US, "SELECT data FROM chats WHERE id IN (%s)", ids))) {
            while (cursor.moveToNext()) {
                Chat chat = readChat(cursor.getBlob(0));
                if (chat != null) {
                    result.add(chat);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static User readUser(byte[] data) {
        if (data == null) {
            return null;
        }
        BinaryReader stream = new BinaryReader(data);
        return User.readUser(stream, stream.readInt32(false), false);
    }

    private static Chat readChat(byte[] data) {
        if (data == null) {
            return null;
        }
        BinaryReader stream = new BinaryReader(data);
        return Chat.read(stream, stream.readInt32(false), false);
    }

    // ---- search ----

    /**
     * Adds the users and chats whose name or user name contains query (lower case), with the
     * name to show for each in labels.
     */
    public void search(String query, ArrayList<RpcObject> results, ArrayList<CharSequence> labels) {
        search(query, results, labels, false);
    }

    /** As search, limited to the users and chats that have a dialog. */
    public void searchDialogs(String query, ArrayList<RpcObject> results, ArrayList<CharSequence> labels) {
        search(query, results, labels, true);
    }

    private void search(String query, ArrayList<RpcObject> results, ArrayList<CharSequence> labels, boolean dialogsOnly) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        String pattern = "%" + query.toLowerCase(Locale.ROOT) + "%";
        String userSql = dialogsOnly
                ? "SELECT u.data FROM users u INNER JOIN dialogs d ON d.id = u.id WHERE u.name LIKE ?"
                : "SELECT data FROM users WHERE name LIKE ?";
        String chatSql = dialogsOnly
                ? "SELECT c.data FROM chats c INNER JOIN dialogs d ON d.id = -c.id WHERE c.name LIKE ?"
                : "SELECT data FROM chats WHERE name LIKE ?";
        try (Cursor cursor = getDatabase().query(userSql, new Object[]{pattern})) {
            while (cursor.moveToNext()) {
                User user = readUser(cursor.getBlob(0));
                if (user != null) {
                    results.add(user);
                    labels.add(user.pseudo != null ? user.pseudo : "");
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try (Cursor cursor = getDatabase().query(chatSql, new Object[]{pattern})) {
            while (cursor.moveToNext()) {
                Chat chat = readChat(cursor.getBlob(0));
                if (chat != null) {
                    results.add(chat);
                    labels.add(chat.title != null ? chat.title : "");
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // ---- messages ----

    /** The dialog a message belongs to: its dialogId, else the user id or negated chat id of its peer. */
    private static long dialogIdOf(Message message) {
        if (message.dialogId != 0 || message.peer == null) {
            return message.dialogId;
        }
        return dialogIdOf(message.peer);
    }

    private static long dialogIdOf(Location2 peer) {
        return peer instanceof ChatPeer ? -peer.chatId : peer.userId != 0 ? peer.userId : peer.peerId;
    }

    /** Adds the ids of the users a message names (sender, forwarded-from, user peer), once each. */
    public static void collectUserIds(Message message, ArrayList<Integer> userIds) {
        addOnce(userIds, message.fromId);
        addOnce(userIds, message.fwdFromId);
        if (message.peer != null && !(message.peer instanceof ChatPeer)) {
            addOnce(userIds, (int) dialogIdOf(message.peer));
        }
    }

    private static void addOnce(ArrayList<Integer> ids, int id) {
        if (id > 0 && !ids.contains(id)) {
            ids.add(id);
        }
    }

    /** Writes the messages on the storage queue, replacing rows of the same ids. */
    public void putMessages(ArrayList<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        storageQueue.postRunnable(() -> {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();
                writeMessages(messages);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * One row per message: flag bit 8 is outgoing, bit 32 unread, bit 16384 starred; media is 1
     * when the message carries any. A random id is kept in randoms to recognise the message later.
     */
    private void writeMessages(ArrayList<Message> messages) {
        SQLiteDatabase db = getDatabase();
        SupportSQLiteStatement state = db.compileStatement("REPLACE INTO messages VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        SupportSQLiteStatement random = db.compileStatement("REPLACE INTO randoms VALUES(?, ?)");
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            state.clearBindings();
            state.bindLong(1, message.id);
            state.bindLong(2, dialogIdOf(message));
            state.bindLong(3, (message.flags & 32) != 0 ? 0 : 1);
            state.bindLong(4, message.sendState);
            state.bindLong(5, message.date);
            state.bindLong(6, (message.flags & 8) != 0 ? 1 : 0);
            state.bindLong(7, message.ttl);
            state.bindBlob(8, toBytes(message));
            state.bindLong(9, message.media != null ? 1 : 0);
            if (message.replyMessage != null) {
                state.bindBlob(10, toBytes(message.replyMessage));
            } else {
                state.bindNull(10);
            }
            state.bindLong(11, (message.flags & 16384) != 0 ? 1 : 0);
            state.bindLong(12, message.replyToMessageId);
            state.bindLong(13, 0);
            state.executeInsert();
            if (message.randomId != 0) {
                random.clearBindings();
                random.bindLong(1, message.randomId);
                random.bindLong(2, message.id);
                random.executeInsert();
            }
        }
        closeQuietly(state);
        closeQuietly(random);
    }

    /**
     * The stored messages of a dialog, newest first: up to limit of them with ids below offsetId
     * (any id when offsetId is 0), only those with media when mediaOnly. The batch also holds the
     * users and chats they name.
     */
    public MessageBatch getMessages(long dialogId, long offsetId, int limit, boolean mediaOnly) {
        String sql = "SELECT data, id, date, did, send_state, reply_data FROM messages WHERE did = ?"
                + (offsetId > 0 ? " AND id < ?" : "") + (mediaOnly ? " AND media = 1" : "")
                + " ORDER BY id DESC LIMIT ?";
        Object[] args = offsetId > 0 ? new Object[]{dialogId, offsetId, limit} : new Object[]{dialogId, limit};
        MessageBatch batch = new MessageBatch();
        try (Cursor cursor = getDatabase().query(sql, args)) {
            while (cursor.moveToNext()) {
                Message message = readMessage(cursor);
                if (message != null) {
                    batch.messages.add(message);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        loadUsersAndChats(batch.messages, new ArrayList<>(), batch.users, batch.chats);
        return batch;
    }

    /** Reads a row of data, id, date, did, send_state and reply_data; the columns win over the blob. */
    private static Message readMessage(Cursor cursor) {
        byte[] data = cursor.getBlob(0);
        if (data == null) {
            return null;
        }
        BinaryReader stream = new BinaryReader(data);
        Message message = Message.read(stream, stream.readInt32(false), false);
        if (message == null) {
            return null;
        }
        message.id = cursor.getLong(1);
        message.date = cursor.getInt(2);
        message.dialogId = cursor.getLong(3);
        message.sendState = cursor.getInt(4);
        byte[] reply = cursor.getBlob(5);
        if (reply != null) {
            BinaryReader replyStream = new BinaryReader(reply);
            message.replyMessage = Message.read(replyStream, replyStream.readInt32(false), false);
        }
        return message;
    }

    /** Adds the stored users and chats that the messages and the extra dialog ids name. */
    private void loadUsersAndChats(ArrayList<Message> messages, ArrayList<Long> dialogIds, ArrayList<User> users, ArrayList<Chat> chats) {
        ArrayList<Integer> userIds = new ArrayList<>();
        ArrayList<Long> chatIds = new ArrayList<>();
        for (Message message : messages) {
            collectUserIds(message, userIds);
            dialogIds.add(dialogIdOf(message));
        }
        for (long did : dialogIds) {
            if (did > 0) {
                addOnce(userIds, (int) did);
            } else if (did < 0 && !chatIds.contains(-did)) {
                chatIds.add(-did);
            }
        }
        if (!userIds.isEmpty()) {
            getUsers(TextUtils.join(",", userIds), users);
        }
        if (!chatIds.isEmpty()) {
            getChats(TextUtils.join(",", chatIds), chats);
        }
    }

    /**
     * The cached side of ChatSyncManager.loadMessagePage: reads the dialog's messages below offsetId
     * on the storage queue and hands them back as a cached batch, with the arguments in the order
     * the server reply would carry them.
     */
    public void loadMessages(int loadType, long dialogId, long offsetId, int restoreIndex, int limit, int guid) {
        storageQueue.postRunnable(() -> {
            MessageBatch batch = getMessages(dialogId, offsetId, limit, false);
            ChatSyncManager.getInstance().fetchMessages(batch, dialogId, true, limit, loadType, offsetId, restoreIndex, guid);
        });
    }

    /** The cached side of ChatSyncManager.loadHistory: the dialog's newest media messages. */
    public void loadHistory(long dialogId, int limit, int guid) {
        storageQueue.postRunnable(() -> {
            MessageBatch batch = getMessages(dialogId, 0, limit, true);
            ChatSyncManager.getInstance().fetchHistory(batch, true, dialogId, limit, guid);
        });
    }

    /** Messages the server now reports gone are dropped from the cache, with their random ids. */
    public void handleGhostMessages(ArrayList<Long> messageIds, boolean useQueue) {
        if (useQueue) {
            storageQueue.postRunnable(() -> handleGhostMessages(messageIds, false));
            return;
        }
        String ids = TextUtils.join(",", messageIds);
        try {
            getDatabase().execSQL(String.format(Locale.US, "DELETE FROM messages WHERE id IN (%s)", ids));
            getDatabase().execSQL(String.format(Locale.US, "DELETE FROM randoms WHERE mid IN (%s)", ids));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** Keeps a dialog pinned or not, on the storage queue. */
    public void setDialogPinned(long dialogId, boolean pinned) {
        storageQueue.postRunnable(() -> {
            try {
                getDatabase().execSQL("UPDATE dialogs SET pinned = ? WHERE id = ?", new Object[]{pinned ? 1 : 0, dialogId});
            } catch (Exception e) {
                AppLog.logException(e);
            }
        });
    }

    /** Drops a dialog's messages on the storage queue, and unless onlyHistory the dialog itself. */
    public void deleteDialog(long dialogId, boolean onlyHistory) {
        storageQueue.postRunnable(() -> {
            try {
                getDatabase().execSQL("DELETE FROM messages WHERE did = ?", new Object[]{dialogId});
                if (!onlyHistory) {
                    getDatabase().execSQL("DELETE FROM dialogs WHERE id = ?", new Object[]{dialogId});
                    getDatabase().execSQL("DELETE FROM dialog_settings WHERE did = ?", new Object[]{dialogId});
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        });
    }

    /** The highest stored message id of the dialog, outgoing ones or incoming ones; 0 when none. */
    public long getMaxMessageId(boolean outgoing, long dialogId) {
        return queryLong("SELECT MAX(id) FROM messages WHERE did = ? AND out = ?", dialogId, outgoing ? 1 : 0);
    }

    /** The id up to which the dialog's outgoing (read by the peer) or incoming messages are read. */
    public long getDialogReadMaxId(boolean outgoing, long dialogId) {
        return queryLong(outgoing ? "SELECT outbox_max FROM dialogs WHERE id = ?" : "SELECT inbox_max FROM dialogs WHERE id = ?", dialogId);
    }

    public boolean hasRandomId(long randomId) {
        try (Cursor cursor = getDatabase().query("SELECT mid FROM randoms WHERE random_id = ? LIMIT 1", new Object[]{randomId})) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    private long queryLong(String sql, Object... args) {
        try (Cursor cursor = getDatabase().query(sql, args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    // ---- dialogs ----

    /**
     * Writes a dialog list from the server on the storage queue: the dialogs (their notify
     * settings in dialog_settings), their last messages, users and chats.
     */
    public void putDialogs(DialogsResponse response) {
        storageQueue.postRunnable(() -> {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();
                // The server's copies name no local file: the sender's own files stay where the stored copies say.
                for (Message message : response.messages) {
                    if (message == null || message.attachPath != null) {
                        continue;
                    }
                    try (Cursor cursor = db.query("SELECT data, id, date, did, send_state, reply_data FROM messages WHERE id = ?", new Object[]{message.id})) {
                        Message kept = cursor.moveToNext() ? readMessage(cursor) : null;
                        if (kept != null && kept.attachPath != null) {
                            message.attachPath = kept.attachPath;
                            message.flags |= 0x200;
                        }
                    }
                }
                writeMessages(response.messages);
                writeUsers(response.users);
                writeChats(response.chats);
                SupportSQLiteStatement state = db.compileStatement("REPLACE INTO dialogs VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                for (Dialog2 dialog : response.dialogs) {
                    if (dialog == null || dialog.peer == null) {
                        continue;
                    }
                    long did = dialogIdOf(dialog.peer);
                    int date = 0;
                    for (Message message : response.messages) {
                        if (message != null && message.id == dialog.lastMessageId) {
                            date = message.date;
                        }
                    }
                    // The server keeps no pins: a dialog pinned here stays pinned.
                    dialog.pinned |= queryLong("SELECT pinned FROM dialogs WHERE id = ?", did) != 0;
                    state.clearBindings();
                    state.bindLong(1, did);
                    state.bindLong(2, dialog.unreadCount);
                    state.bindLong(3, dialog.lastMessageId);
                    state.bindLong(4, dialog.pinned ? 1 : 0);
                    state.bindLong(5, 0);
                    state.bindLong(6, dialog.archived ? 1 : 0);
                    state.bindLong(7, date);
                    state.bindLong(8, dialog.mentionUnreadCount);
                    state.bindLong(9, dialog.readInboxMaxId);
                    state.bindLong(10, dialog.readOutboxMaxId);
                    state.executeInsert();
                    db.execSQL("DELETE FROM dialog_settings WHERE did = ?", new Object[]{did});
                    if (dialog.notifySettings != null) {
                        db.execSQL("INSERT INTO dialog_settings VALUES(?, ?)", new Object[]{did, dialog.notifySettings.mask});
                    }
                }
                closeQuietly(state);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * The stored dialog list, pinned first and then by last message date, count of them from
     * offset, with their last messages, users and chats.
     */
    public DialogsResponse getDialogs(int offset, int count) {
        DialogsResponse response = new DialogsResponse();
        ArrayList<Long> dialogIds = new ArrayList<>();
        ArrayList<Long> messageIds = new ArrayList<>();
        String sql = "SELECT d.id, d.unread_count, d.last_mid, d.pinned, d.archived, d.m_unread_count, d.inbox_max, d.outbox_max, s.flags"
                + " FROM dialogs d LEFT JOIN dialog_settings s ON s.did = d.id ORDER BY d.pinned DESC, d.date DESC LIMIT ? OFFSET ?";
        try (Cursor cursor = getDatabase().query(sql, new Object[]{count, offset})) {
            while (cursor.moveToNext()) {
                DialogV3 dialog = new DialogV3();
                long did = cursor.getLong(0);
                dialog.id = did;
                Location2 peer = did < 0 ? new ChatPeer() : new ContactKey();
                if (did < 0) {
                    peer.chatId = -did;
                    peer.id = -did;
                } else {
                    peer.userId = (int) did;
                    peer.peerId = did;
                    peer.id = did;
                }
                dialog.peer = peer;
                dialog.unreadCount = cursor.getInt(1);
                dialog.lastMessageId = cursor.getLong(2);
                dialog.pinned = cursor.getInt(3) != 0;
                dialog.archived = cursor.getInt(4) != 0;
                dialog.mentionUnreadCount = cursor.getInt(5);
                dialog.readInboxMaxId = cursor.getLong(6);
                dialog.readOutboxMaxId = cursor.getLong(7);
                if (!cursor.isNull(8)) {
                    dialog.notifySettings = new DebitTransaction();
                    dialog.notifySettings.mask = cursor.getInt(8);
                }
                response.dialogs.add(dialog);
                dialogIds.add(did);
                if (dialog.lastMessageId != 0) {
                    messageIds.add(dialog.lastMessageId);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (!messageIds.isEmpty()) {
            String messagesSql = String.format(Locale.US, "SELECT data, id, date, did, send_state, reply_data FROM messages WHERE id IN (%s)", TextUtils.join(",", messageIds));
            try (Cursor cursor = getDatabase().query(messagesSql)) {
                while (cursor.moveToNext()) {
                    Message message = readMessage(cursor);
                    if (message != null) {
                        response.messages.add(message);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        loadUsersAndChats(response.messages, dialogIds, response.users, response.chats);
        return response;
    }

    private static byte[] toBytes(RpcObject object) {
        BinaryReader stream = new BinaryReader();
        object.writeTo(stream);
        return stream.toByteArray();
    }

    private static void closeQuietly(SupportSQLiteStatement statement) {
        try {
            statement.close();
        } catch (Exception ignored) {
        }
    }
}
