package com.cyvevo.ondjoss.components;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide event bus: listeners subscribe to event ids and receive each posted event with its
 * arguments. Events are delivered on the main thread (at once when posted from it).
 */
public class EventBus {

    /** Receives the events it subscribed to. */
    public interface EventListener {
        void onEvent(int id, Object... args);
    }

    public interface NotificationListener extends EventListener {
    }

    public interface Listener extends EventListener {
    }

    public interface Observer extends EventListener {
    }

    // ---- event ids ----
    /** A call's state changed (as callStateEvent): home's call bar shows or goes. */
    public static final int ALERT_COUNT = EventBus.callStateEvent;
    public static final int AUDIO_LEVEL = 2;
    public static final int AUDIO_PROGRESS_CHANGED = EventBus.audioProgressChanged;
    public static final int BADGE_COUNT = 4;
    public static final int BLOCKED_LIST_UPDATED = EventBus.BLOCKED_USERS_UPDATED;
    public static final int BLOCKED_USERS_UPDATED = 6;
    public static final int CALLS_DELETED = 7;
    public static final int CALL_CHATS_UPDATED = 8;
    public static final int CALL_EVENT = 9;
    public static final int CALL_HISTORY_RESET = 10;
    public static final int CALL_STATE_EVENT = 11;
    public static final int CHATS_CHANGED = 12;
    public static final int CHAT_LEFT = 13;
    public static final int CHAT_LOADED = 14;
    public static final int CHAT_UPDATED = 15;
    public static final int CONNECTION_STATE_CHANGED = 16;
    public static final int CONTACTS_CHANGED = 17;
    public static final int CONTACTS_EVENT = 18;
    public static final int CONTACTS_LOADED = 19;
    public static final int CONTACTS_RESET = 20;
    public static final int CONTACTS_SYNC_ENDED = 21;
    public static final int CONTACTS_UPDATED = 22;
    /** The own user changed (as userUpdated): home's drawer shows the new name and photo. */
    public static final int CURRENT_USER = EventBus.userUpdated;
    public static final int DIALOGS_CHANGED = 24;
    public static final int DIALOGS_LOADED = 25;
    public static final int DIALOGS_REDRAW = 26;
    public static final int DIALOGS_RESET = 27;
    public static final int DIALOG_STATUS_CHANGED = 28;
    public static final int DIALOG_STATUS_CLEARED = 29;
    public static final int DIALOG_STATUS_SYNCED = 30;
    public static final int DIALOG_UPDATED = 31;
    public static final int DOWNLOAD_ERROR = 32;
    public static final int DOWNLOAD_PROGRESS = 33;
    public static final int ENCODE_CANCELLED = 34;
    public static final int ENCODE_FAILED = 35;
    public static final int ENCODE_FINISHED = 36;
    public static final int ENCODE_SUCCESS = 37;
    public static final int EVENT_ACTION_READY = 38;
    public static final int EVENT_AMPLITUDE = 39;
    public static final int EVENT_AUDIO_PICKED = 40;
    public static final int EVENT_AUDIO_READY = 41;
    public static final int EVENT_CALL_ENDED = 42;
    public static final int EVENT_CALL_ERROR = 43;
    public static final int EVENT_CALL_INFO_UPDATED = 44;
    public static final int EVENT_CALL_LEFT = 45;
    public static final int EVENT_CALL_SNAPSHOT = 46;
    public static final int EVENT_CALL_VOLUME_CHANGED = 47;
    public static final int EVENT_CAMERA_STATE = 48;
    public static final int EVENT_CHANNEL = 49;
    public static final int EVENT_CHAT_MEDIA = 50;
    public static final int EVENT_CHAT_OPEN = 51;
    public static final int EVENT_CLEAR_TEXT = 52;
    public static final int EVENT_FAVORITES_CHANGED = 53;
    public static final int EVENT_FAVORITES_LOADED = 54;
    public static final int EVENT_FEES_LOADED = 55;
    public static final int EVENT_FINISH_SCREEN = 56;
    public static final int EVENT_LOADING_DONE = 57;
    public static final int EVENT_MEDIA_ERROR = 58;
    public static final int EVENT_MEDIA_PICKED = 59;
    public static final int EVENT_MEDIA_SELECTED = 60;
    public static final int EVENT_MEDIA_SENT = 61;
    public static final int EVENT_MESSAGES = 62;
    public static final int EVENT_PASSCODE_CHECK = 63;
    // The server's payment status push (pts, status): every payment flow hears it under one id.
    public static final int EVENT_PAYMENT_STATUS = EventBus.paymentStatusUpdated;
    public static final int EVENT_PERMISSION_CHANGED = 65;
    public static final int EVENT_RECORD_CANCEL = 66;
    public static final int EVENT_RECORD_ERROR = 67;
    public static final int EVENT_RECORD_START = 68;
    public static final int EVENT_RECORD_STOP = 69;
    public static final int EVENT_REFRESHING = 70;
    public static final int EVENT_REPLY_CACHE = 71;
    public static final int EVENT_SEARCH_RESULTS = 72;
    public static final int EVENT_STORY_DELETED = 73;
    public static final int EVENT_STORY_UPDATED = 74;
    public static final int EVENT_TAB_REFRESH = 75;
    public static final int EVENT_UPDATE = 76;
    public static final int FEES_UPDATED = EVENT_FEES_LOADED;
    public static final int FEE_QUOTES_LOADED = 78;
    public static final int FILES_LOADED = 79;
    public static final int FILE_DOWNLOADED = 80;
    public static final int FILE_DOWNLOAD_FAILED = 81;
    public static final int FILE_DOWNLOAD_PROGRESS = 82;
    public static final int FILE_UPLOADED = 83;
    public static final int FILE_UPLOAD_FAILED = 84;
    public static final int FILE_UPLOAD_PROGRESS = 85;
    public static final int GALLERY_EVENT = 86;
    public static final int GALLERY_UPDATED = 87;
    public static final int ITEM_PADDING_CHANGED = EventBus.USER_UPDATED;
    public static final int ITEM_UPDATED = EventBus.paymentStatusUpdated;
    public static final int LOADING_EVENT = 90;
    public static final int LOGGED_OUT = 91;
    public static final int MAIN_REFRESH = 92;
    public static final int MAIN_UPDATE = 93;
    public static final int MEDIA_ITEM_UPDATED = 94;
    public static final int MEDIA_LIST_UPDATED = 95;
    public static final int MEDIA_LOADED = 96;
    public static final int MEDIA_UPDATED = 97;
    public static final int MEMBERS_UPDATED = 98;
    public static final int MESSAGES_LOADED = 99;
    public static final int MESSAGE_UPDATE = 100;
    public static final int MESSAGE_UPDATED = 101;
    public static final int NEW_MESSAGES = 102;
    public static final int NIGHT_MODE = 103;
    public static final int PAYMENT_UPDATED = EventBus.paymentStatusUpdated;
    public static final int PENDING_EVENT = 105;
    public static final int PLAYBACK_ENDED = 106;
    public static final int PLAYBACK_FINISHED = 107;
    public static final int PLAYBACK_POSITION = 108;
    public static final int PLAYBACK_PROGRESS = 109;
    public static final int PLAYBACK_SEEK = 110;
    public static final int PLAYBACK_STARTED = 111;
    public static final int PLAYBACK_STATE = 112;
    public static final int PLAYBACK_UPDATED = 113;
    public static final int PLAYER_CHANGED = 114;
    public static final int PLAY_START = 115;
    public static final int PLAY_STOP = 116;
    public static final int PRIVACY_RULES_UPDATED = 117;
    public static final int RECORDING_ERROR = 118;
    public static final int RECORDING_PROGRESS = 119;
    public static final int RECORDING_SAVED = 120;
    public static final int RECORDING_STARTED = 121;
    public static final int RECORDING_STOPPED = 122;
    public static final int RECORDING_TOO_SHORT = 123;
    public static final int RECORD_FAILED = 124;
    public static final int RECORD_STARTED = 125;
    public static final int RECORD_STOPPED = 126;
    public static final int REGISTRATION_COMPLETE = 127;
    public static final int SEARCH_RESULTS_LOADED = 128;
    public static final int SEARCH_STARTED = 129;
    public static final int SHARE_EVENTS = 130;
    public static final int SOUND_SETTINGS = 131;
    public static final int STICKERS_CHANGED = 223;
    public static final int STICKERS_UPDATED = 223;
    public static final int STICKER_SETS_CHANGED = 134;
    public static final int STORIES = 135;
    public static final int STORIES_LOADED = 136;
    public static final int STORIES_RESET = 137;
    public static final int STORIES_UPDATED = 138;
    public static final int STORY_ADDED = 139;
    public static final int STORY_ARCHIVED = 140;
    public static final int STORY_DELETED = 141;
    public static final int STORY_FAILED = 142;
    public static final int STORY_HIDDEN = 143;
    public static final int STORY_UPDATED = 144;
    public static final int THEME = 145;
    public static final int UI_REFRESH = 146;
    public static final int UNREAD_COUNT = 147;
    public static final int UNREAD_COUNT_CHANGED = 148;
    public static final int UNREAD_FLAGS_CHANGED = 149;
    public static final int UPLOAD_COMPLETE = FILE_UPLOADED;
    public static final int UPLOAD_FAILED = FILE_UPLOAD_FAILED;
    public static final int UPLOAD_PROGRESS = FILE_UPLOAD_PROGRESS;
    /** The user changed (as userUpdated): the profile shows the new name. */
    public static final int USERNAME_CHANGED = EventBus.userUpdated;
    public static final int USER_UPDATED = 154;
    public static final int VIEW_REFRESH = 155;
    public static final int appVisibilityChanged = 156;
    public static final int archiveCleared = 157;
    public static final int audioAmplitudeUpdated = 158;
    public static final int audioPlayStateChanged = 159;
    public static final int audioPlaybackStarted = 160;
    public static final int audioPlaybackStopped = 161;
    public static final int audioProcessed = 162;
    public static final int audioProgressChanged = 163;
    public static final int audioStateChanged = 164;
    public static final int callStateChanged = 165;
    public static final int callStateEvent = 166;
    public static final int chatRemoved = 167;
    public static final int chatUpdated = 168;
    public static final int closeCallScreen = 169;
    public static final int closeChat = 170;
    public static final int closeChatPopup = 171;
    public static final int closeSession = 172;
    public static final int connectionChanged = 173;
    public static final int contactsChanged = 174;
    public static final int contactsDidLoad = 175;
    public static final int dialogArchiveCleared = 176;
    public static final int emojiLoaded = 177;
    public static final int favoritesChanged = 178;
    public static final int fileLoadFailed = FILE_DOWNLOAD_FAILED;
    public static final int fileLoadProgress = FILE_DOWNLOAD_PROGRESS;
    public static final int fileLoaded = FILE_DOWNLOADED;
    public static final int fileUploadFailed = FILE_UPLOAD_FAILED;
    public static final int fileUploaded = FILE_UPLOADED;
    /** A chat's shared media loaded (ChatSyncManager posts it, the details page hears it as MEDIA_UPDATED). */
    public static final int historyLoaded = MEDIA_UPDATED;
    public static final int inputPanelUpdate = 185;
    public static final int invalidateCallScreen = 186;
    public static final int itemStateChanged = 187;
    public static final int itemsChanged = 188;
    public static final int itemsRefreshed = 189;
    public static final int itemsUpdated = DIALOG_UPDATED;
    public static final int keyboardChanged = 191;
    public static final int listChanged = DIALOGS_CHANGED;
    public static final int listReloaded = 193;
    public static final int localVideoEnabled = 194;
    public static final int mediaAlbumsLoaded = 195;
    public static final int mediaDownloaded = 196;
    public static final int mediaProcessed = 197;
    public static final int mediaUpdated = 198;
    public static final int membersChanged = 199;
    public static final int messageDeleted = 200;
    public static final int messageEdited = 201;
    public static final int messageReceived = 202;
    public static final int messageSent = 203;
    public static final int messageStatusChanged = 204;
    public static final int messagesChanged = 205;
    public static final int messagesLoaded = 206;
    public static final int newStoriesLoaded = STORY_ADDED;
    public static final int paymentFeesLoaded = FEE_QUOTES_LOADED;
    public static final int paymentMethodsChanged = EVENT_FEES_LOADED;
    public static final int paymentMethodsUpdated = FEE_QUOTES_LOADED;
    public static final int paymentStatusUpdated = 211;
    public static final int pinnedChanged = 212;
    public static final int storyComposerFinished = 213;
    public static final int reactionsChanged = 214;
    public static final int redrawViews = 215;
    public static final int refreshInterface = EventBus.USER_UPDATED;
    public static final int repliesLoaded = 217;
    public static final int replyDraftChanged = 218;
    public static final int screenStateChanged = 219;
    public static final int scrollToTopRequested = 220;
    public static final int sessionUpdated = 221;
    public static final int silentCleared = 222;
    public static final int stickersUpdated = 223;
    public static final int storiesChanged = 224;
    public static final int storiesCommented = 225;
    public static final int storiesDeleted = 226;
    public static final int storiesUpdated = 227;
    public static final int storiesViewed = 228;
    public static final int storyCountersUpdated = 229;
    public static final int storyIdChanged = 230;
    public static final int storyListChanged = 231;
    public static final int storySendStateReset = 232;
    public static final int storyViewersLoaded = 233;
    public static final int themeChanged = 234;
    public static final int typingChanged = 235;
    public static final int unreadCleared = 236;
    public static final int uploadCompleted = FILE_UPLOADED;
    public static final int uploadFailed = FILE_UPLOAD_FAILED;
    public static final int uploadFinished = 239;
    public static final int uploadProgress = 240;
    public static final int uploadProgressChanged = 241;
    public static final int userStatusChanged = 242;
    public static final int userStoriesLoaded = 243;
    public static final int userUpdated = 244;

    private static volatile EventBus instance;

    private final SparseArray<List<EventListener>> listeners = new SparseArray<>();
    private Handler mainHandler;

    public static EventBus getInstance() {
        EventBus local = instance;
        if (local == null) {
            synchronized (EventBus.class) {
                local = instance;
                if (local == null) {
                    instance = local = new EventBus();
                }
            }
        }
        return local;
    }

    public static EventBus get() {
        return getInstance();
    }

    public static EventBus getDefault() {
        return getInstance();
    }

    public void addObserver(EventListener listener, int id) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(id, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeObserver(EventListener listener, int id) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void register(EventListener listener, int id) {
        addObserver(listener, id);
    }

    public void unregister(EventListener listener, int id) {
        removeObserver(listener, id);
    }

    public void addListener(EventListener listener, int id) {
        addObserver(listener, id);
    }

    public void removeListener(EventListener listener, int id) {
        removeObserver(listener, id);
    }

    public void subscribe(EventListener listener, int id) {
        addObserver(listener, id);
    }

    public void unsubscribe(EventListener listener, int id) {
        removeObserver(listener, id);
    }

    public boolean hasObservers(int id) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            return list != null && !list.isEmpty();
        }
    }

    /** Delivers the event to the listeners subscribed to id when delivery runs. */
    public void post(int id, Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
            return;
        }
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(() -> deliver(id, args));
    }

    public void postEvent(int id, Object... args) {
        post(id, args);
    }

    public void postNotification(int id, Object... args) {
        post(id, args);
    }

    private void deliver(int id, Object[] args) {
        List<EventListener> snapshot;
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<>(list);
        }
        for (EventListener listener : snapshot) {
            synchronized (listeners) {
                // One removed by an earlier listener of this event gets no more calls.
                List<EventListener> list = listeners.get(id);
                if (list == null || !list.contains(listener)) {
                    continue;
                }
            }
            listener.onEvent(id, args);
        }
    }
}
