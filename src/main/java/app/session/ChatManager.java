package app.session;

import android.util.SparseArray;

import app.chat.message.Chat;
import app.chat.message.User;
import app.protocol2.SecretChat;
import app.util.Utils;
import app.wire2.EmptyMessage;
import app.wire2.Message;
import app.wire2.Update;

import com.cyvevo.ondjoss.components.EventBus;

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

    public User getUser(int userId) {
        return users.get(userId);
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
}
