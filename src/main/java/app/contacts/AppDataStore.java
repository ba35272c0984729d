package app.contacts;

import app.chat.message.User;
import app.settings.AppPreferences;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's contact store: the address-book contacts that are users, by user id. After a long
 * network pause they are stale until synced again.
 */
public class AppDataStore {

    private static volatile AppDataStore instance;

    public final ConcurrentHashMap<Integer, Contact> contacts = new ConcurrentHashMap<>();

    private volatile boolean contactsStale;

    public static AppDataStore getInstance() {
        AppDataStore local = instance;
        if (local == null) {
            synchronized (AppDataStore.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AppDataStore();
                }
            }
        }
        return local;
    }

    public boolean hasContact(int userId) {
        return contacts.containsKey(userId);
    }

    /**
     * Whether the user is the one signed in on this device.
     */
    public static boolean isSelf(User user) {
        User current = AppPreferences.getInstance().getCurrentUser();
        return user != null && current != null && current.id == user.id;
    }

    public void onNetworkResumed() {
        contactsStale = true;
    }
}
