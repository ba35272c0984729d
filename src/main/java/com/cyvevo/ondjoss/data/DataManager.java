/*
 * Implements the app's single data and settings facade: an abstract singleton whose concrete
 * instance comes from ServiceLocator, declaring settings, playback, recording and RPC operations
 * and implementing file-transfer tracking, logout and the passcode check itself. The constructor
 * installs a DownloadManager2 listener whose callbacks record progress in fileProgress, throttle
 * progress events, and hand each outcome both to EventBus and to handleEvent. handleEvent fans
 * events out to FileLoadProgressListener objects registered per path through
 * addLoadingFileObserver, and marks waiting message items as downloaded. While it dispatches, the
 * dispatching flag turns registration changes into queued entries that flushPendingObservers
 * applies afterwards. Upload progress is also relayed to every chat that has an upload task for
 * the file.
 */
package com.cyvevo.ondjoss.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.TextureView;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.cb.OnQuickAckCallback;
import com.cyvevo.ondjoss.cb.OnWriteToSocketCallback;
import com.cyvevo.ondjoss.components.AppLockManager;
import com.cyvevo.ondjoss.components.EventBus;

import app.permission.RuntimePermissions;

import db.cache.ChatStore;

import app.chat.message.MessageItem;
import app.chat.message.User;

import app.contacts.AppDataStore;

import app.download.DownloadManager2;
import transfer.UploadResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import audio.AudioPlayer;

import app.session.MessageSender;
import app.session.ChatManager;

import locator.ServiceLocator;

import sessionmanager.NetworkManager;

import rpc.RpcError;
import rpc.RpcObject;
import rpc.RpcRequest;

import transport.RequestCallback;

import wire2.Envelope;

import app.util.AppLog;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

import app.wire.schema.IdListBase;

import update.AppUpdate;

import media.MediaAlbum;

import auth.requests.PingRequest;

public abstract class DataManager {
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed instance without
     * always taking the class lock.
     */
    private static volatile DataManager instance;
    /**
     * Created lazily by getNotificationsSettings; null until its first call.
     */
    private SharedPreferences notificationsPrefs;
    /**
     * Maps a file path to the message items waiting on it; on FILE_DOWNLOADED each item gets
     * downloaded = true and the path entry is dropped.
     */
    private final HashMap<String, ArrayList<MessageItem>> loadingMessages = new HashMap<>();
    /**
     * Listeners are held weakly, so registering does not keep a screen object alive; cleared
     * references are pruned in removeLoadingFileObserver or dropped with the whole list when a
     * download ends.
     */
    private final HashMap<String, ArrayList<WeakReference<FileLoadProgressListener>>> loadingListeners = new HashMap<>();
    /**
     * Reverse index from observer tag to the one path that observer is registered on, which is
     * what lets removeLoadingFileObserver find the list without a path argument.
     */
    private final HashMap<Integer, String> observerTags = new HashMap<>();
    // Observers added or removed while an event is being dispatched are applied afterwards
    // Each entry holds the path, the message item (may be null) and the observer, in call order
    private final ArrayList<Object[]> pendingAddEntries = new ArrayList<>();
    /**
     * Filled only while dispatching is true and emptied by flushPendingObservers.
     */
    private final ArrayList<FileLoadProgressListener> pendingRemoveObservers = new ArrayList<>();
    /**
     * A ConcurrentHashMap because it is written directly inside the transfer callbacks, not in the
     * posted handlers; entries are removed when a transfer succeeds or fails.
     */
    private final ConcurrentHashMap<String, Float> fileProgress = new ConcurrentHashMap<>();
    /**
     * Keyed by dialog id, holding the last System.currentTimeMillis at which upload progress was
     * sent to that chat.
     */
    private final HashMap<Long, Long> uploadSentTimes = new HashMap<>();
    /**
     * True while handleEvent loops over listener lists; add and remove calls made from inside a
     * callback are then queued instead of changing those lists.
     */
    private boolean dispatching = false;
    /**
     * When true, shouldRequestPassCode returns false regardless of lock state.
     */
    public boolean passCodeBypassed;
    final AppPreferences appPreferences = AppPreferences.getInstance();
    final NetworkManager networkClient = NetworkManager.getInstance();
    final AppDataStore messageStore = AppDataStore.getInstance();
    final AudioPlayer audioRecorder = AudioPlayer.getInstance();
    /**
     * Incremented by generateObserverTag; the first tag handed out is 1.
     */
    private int observerTagCounter = 0;
    /**
     * One timestamp shared by download and upload progress, so a forwarded download event within
     * 500 ms also suppresses an upload event and the other way round.
     */
    private long lastProgressTime = 0;

    protected DataManager() {
        DownloadManager2.getInstance().setListener(new DownloadManager2.FileTransferListener() {
            @Override
            public void fileDidFailDownload(final String filePath, final int reason) {
                // Progress is cleared in the callback itself, before the posted handler runs, so
                // getFileProgress stops reporting the failed path right away.
                fileProgress.remove(filePath);
                Utils.post(() -> handleDownloadFailure(filePath, reason));
            }

            @Override
            public void fileDidUploaded(final String saveName, final UploadResult response) {
                // The success is handled on Utils.globalQueue, which then posts the EventBus
                // notification with Utils.post.
                Utils.globalQueue.postRunnable(() -> handleUploadSuccess(saveName, response));
            }

            @Override
            public void fileDownloadProgressChanged(String filePath, float progress) {
                // The value is stored even when the event below is dropped, so getFileProgress
                // always returns the latest figure.
                fileProgress.put(filePath, progress);
                long time = System.currentTimeMillis();
                // Progress events are forwarded at most every 500 ms
                if (lastProgressTime == 0 || lastProgressTime < time - 500) {
                    lastProgressTime = time;
                    Utils.post(() -> handleDownloadProgress(filePath, progress));
                }
            }

            @Override
            public void fileDidFailUpload(final String filePath) {
                Utils.globalQueue.postRunnable(() -> handleUploadFailure(filePath));
            }

            @Override
            public void fileUploadProgressChanged(String path, float progress) {
                // Same store-then-throttle scheme as download progress, using the shared
                // lastProgressTime.
                fileProgress.put(path, progress);
                long time = System.currentTimeMillis();
                if (lastProgressTime == 0 || lastProgressTime < time - 500) {
                    lastProgressTime = time;
                    Utils.post(() -> handleUploadProgress(path, progress));
                }
            }

            @Override
            public void fileDidDownloaded(final String filePath, final File savedFile) {
                fileProgress.remove(filePath);
                Utils.post(() -> {
                    handleDownloadSuccess(savedFile, filePath);
                });
            }

            // Runs from Utils.post; after the bus event, handleEvent notifies path listeners and
            // relays the progress to chats with matching upload tasks.
            private void handleUploadProgress(String path, float progress) {
                EventBus.getInstance().postEvent(EventBus.FILE_UPLOAD_PROGRESS, path, progress);
                handleEvent(EventBus.FILE_UPLOAD_PROGRESS, path, progress);
            }

            // Runs on Utils.globalQueue; the bus event is posted again with Utils.post, while the
            // progress entry is removed here on the queue.
            private void handleUploadFailure(String filePath) {
                Utils.post(() -> notifyUploadFailure(filePath));
                fileProgress.remove(filePath);
            }

            private void handleUploadSuccess(String saveName, UploadResult response) {
                Utils.post(() -> notifyUploadSuccess(saveName, response));
                fileProgress.remove(saveName);
            }

            private static void notifyUploadFailure(String filePath) {
                EventBus.getInstance().postEvent(EventBus.FILE_UPLOAD_FAILED, filePath);
            }

            private static void notifyUploadSuccess(String saveName, UploadResult response) {
                EventBus.getInstance().postEvent(EventBus.FILE_UPLOADED, saveName, response);
            }

            // Bus subscribers are notified before the per-path listeners registered here.
            private void handleDownloadProgress(String filePath, float progress) {
                EventBus.getInstance().postEvent(EventBus.FILE_DOWNLOAD_PROGRESS, filePath, progress);
                handleEvent(EventBus.FILE_DOWNLOAD_PROGRESS, filePath, progress);
            }

            private void handleDownloadFailure(String filePath, int reason) {
                EventBus.getInstance().postEvent(EventBus.FILE_DOWNLOAD_FAILED, filePath, reason);
                handleEvent(EventBus.FILE_DOWNLOAD_FAILED, filePath, reason);
            }

            // The gallery scan needs four things together: save-to-gallery on, a non-null file, a
            // name ending in .mp4 or .jpg after lower-casing, and both storage permissions. For
            // example, VID.MP4 matches, but photo.jpeg or image.png does not.
            private void handleDownloadSuccess(File savedFile, String filePath) {
                if (AppPreferences.getInstance().isSaveToGallery()) {
                    if (savedFile != null) {
                        String path = savedFile.toString().toLowerCase();
                        if (path.endsWith(".mp4") || path.endsWith(".jpg")) {
                            if (RuntimePermissions.hasPermissions(AppShell.c, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Uri pathVideo = Uri.fromFile(new File(savedFile.toString()));
                                MediaFiles.scanMediaFile(pathVideo);
                            }
                        }
                    }
                }
                // Posted whether or not the file was scanned, and savedFile may be null here.
                EventBus.getInstance().postEvent(EventBus.FILE_DOWNLOADED, filePath, savedFile);
                handleEvent(EventBus.FILE_DOWNLOADED, filePath, savedFile);
            }
        });
    }

    /**
     * Each branch sets dispatching before touching the listener lists, so add and remove calls
     * made from a callback are queued and applied once the loop is done.
     */
    private void handleEvent(int eventType, Object... args) {
        if (eventType == EventBus.FILE_DOWNLOAD_FAILED) {
            dispatching = true;
            String filePath = (String) args[0];
            // A failed download ends every registration for the path: each live listener is told
            // once, its tag leaves observerTags, and the whole list is dropped with any cleared
            // references in it.
            ArrayList<WeakReference<FileLoadProgressListener>> loadedListeners = loadingListeners.get(filePath);
            if (loadedListeners != null) {
                for (WeakReference<FileLoadProgressListener> listener : loadedListeners) {
                    if (listener.get() != null) {
                        listener.get().onFailedDownload(filePath, (Integer) args[1]);
                        observerTags.remove(listener.get().getObserverTag());
                    }
                }
                loadingListeners.remove(filePath);
            }
        } else if (eventType == EventBus.FILE_DOWNLOADED) {
            dispatching = true;
            String filePath = (String) args[0];
            // Message items registered with this path are flagged before the listeners run, so a
            // listener already sees downloaded == true.
            ArrayList<MessageItem> objects = loadingMessages.get(filePath);
            if (objects != null) {
                for (int i = 0; i < objects.size(); i++) {
                    objects.get(i).downloaded = true;
                }
                loadingMessages.remove(filePath);
            }

            ArrayList<WeakReference<FileLoadProgressListener>> loadedListeners = loadingListeners.get(filePath);
            if (loadedListeners != null) {
                for (WeakReference<FileLoadProgressListener> listener : loadedListeners) {
                    if (listener.get() != null) {
                        listener.get().onSuccessDownload(filePath, (File) args[1]);
                        observerTags.remove(listener.get().getObserverTag());
                    }
                }
                loadingListeners.remove(filePath);
            }
        } else if (eventType == EventBus.FILE_DOWNLOAD_PROGRESS) {
            dispatching = true;
            String filePath = (String) args[0];
            // Progress leaves the registrations in place, since more events for the same path are
            // expected.
            ArrayList<WeakReference<FileLoadProgressListener>> loadedListeners = loadingListeners.get(filePath);
            if (loadedListeners != null) {
                Float progress = (Float) args[1];
                for (WeakReference<FileLoadProgressListener> listener : loadedListeners) {
                    if (listener.get() != null) {
                        listener.get().onProgressDownload(filePath, progress);
                    }
                }
            }
        } else if (eventType == EventBus.FILE_UPLOAD_PROGRESS) {
            dispatching = true;
            String filePath = (String) args[0];
            ArrayList<WeakReference<FileLoadProgressListener>> loadedListeners = loadingListeners.get(filePath);
            if (loadedListeners != null) {
                Float progress = (Float) args[1];
                for (WeakReference<FileLoadProgressListener> listener : loadedListeners) {
                    if (listener.get() != null) {
                        listener.get().onProgressUpload(filePath, progress);
                    }
                }
            }
            // The flag is reset and queued changes flushed before the upload-task loop, because
            // that loop does not touch the listener lists; the return below skips the shared reset
            // at the end.
            dispatching = false;
            flushPendingObservers();
            try {
                // Every chat with an upload task for this path gets the progress, keyed by the
                // task's dialog id.
                ArrayList<MessageSender.UploadTask> uploadings = MessageSender.getInstance().getUploadTasks(filePath);
                if (uploadings != null) {
                    for (MessageSender.UploadTask se : uploadings) {
                        long did = se.dialog.getId();
                        // The upload action is sent to a chat at most every 4 seconds
                        Long lastSentTime = uploadSentTimes.get(did);
                        // Example: sent for a dialog at t=0, an event at t=3000 or t=4000 is
                        // skipped (0 + 4000 >= t), one at t=4500 is sent and becomes the new mark.
                        if (lastSentTime != null && lastSentTime + 4000 >= System.currentTimeMillis()) {
                            continue;
                        }
                        Float progress = (Float) args[1];
                        // Media types 9, 8, 11 and 14 map to the action codes 5, 4, 3 and 6 passed
                        // to sendUploadProgress; any other type sends nothing but still records
                        // the time below.
                        if (se.mediaType == 9) {
                            ChatManager.getInstance().sendUploadProgress(did, 5, 0, progress);
                        } else if (se.mediaType == 8) {
                            ChatManager.getInstance().sendUploadProgress(did, 4, 0, progress);
                        } else if (se.mediaType == 11) {
                            ChatManager.getInstance().sendUploadProgress(did, 3, 0, progress);
                        } else if (se.mediaType == 14) {
                            ChatManager.getInstance().sendUploadProgress(did, 6, 0, progress);
                        }
                        uploadSentTimes.put(did, System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            return;
        }
        // Reached by the failure, downloaded and download-progress branches, and by any other
        // event type, which has no effect beyond this.
        dispatching = false;
        flushPendingObservers();
    }

    /**
     * Double-checked locking: the volatile field is read once into a local, and only when it is
     * null is the class lock taken and the field checked again before creating the instance.
     */
    public static DataManager getInstance() {
        DataManager localInstance = instance;
        if (localInstance == null) {
            synchronized (DataManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // DataManager is abstract, so the object built here is a concrete subclass
                    // supplied by ServiceLocator.
                    instance = localInstance = ServiceLocator.createInstance(DataManager.class,
                            null, null);
                }
            }
        }
        return localInstance;
    }

    public abstract void applyDatacenterAddress(int datacenterId, String address, int port);

    public abstract void bindRequestToGuid(int requestToken, int connectionId);

    public abstract void cancelRequest(int token, boolean notifyServer);

    public abstract void cancelRequestsForGuid(int guid);

    public abstract void checkAppAccount(boolean isLogin);

    public abstract void checkContactObserver();

    public abstract void cleanupPlayer(boolean notify);

    public abstract int generateClassGuid();

    /**
     * Post-increment then add one, so tags run 1, 2, 3 and 0 is never handed out; the counter is
     * not synchronized.
     */
    public int generateObserverTag() {
        return 1 + observerTagCounter++;
    }

    public String generateUUID() {
        // Prefixes a random UUID with the current user's id; it requires getCurrentUser() to
        // return a non-null user.
        return getCurrentUser().getId() + UUID.randomUUID().toString();
    }

    public abstract int getAccessCodeAutoLockDelay();

    public abstract String getCallRingUri();

    public abstract String getChatBackground();

    public abstract int getChatBgType();

    public abstract int getConnectionState();

    public abstract int getCurrentFixedTime();

    public abstract String getCurrentSelectedLang();

    public abstract int getCurrentTime();

    public abstract long getCurrentTimeMillis();

    public abstract User getCurrentUser();

    public abstract String getDeviceToken();

    /**
     * Returns the last stored fraction for a path, or null for a null path or one with no transfer
     * in progress.
     */
    public Float getFileProgress(String path) {
        if (path == null) {
            return null;
        }
        return fileProgress.get(path);
    }

    public abstract int getDialogLoadOffsetDate();

    public abstract long getDialogsLoadOffsetId();

    public abstract String getDirectCaptureCameraFlashMode();

    public abstract int getDirectCaptureCameraId();

    public abstract float getFontSize();

    public abstract String[] getLanguagesToIgnoreOnTranslate();

    public abstract String getLastLocation();

    public abstract int getLastUnlockTime();

    public abstract long getLastUpdateCheckTime();

    public abstract String getLastUpdateVersion();

    public abstract String getLockCodeHash();

    public abstract int getLockType();

    public abstract ArrayList<MediaAlbum> getMediaAlbumSorted();

    public abstract int getMediaPlaybackSpeedIdx();

    public abstract String getMessagesNotifHash();

    public abstract int getMobileDataDownloadMask();

    public abstract String getMsgChannelId();

    public abstract int getMsgLedColor();

    public abstract String getMsgRingUri();

    public abstract int getNotificationChannelVersion();

    public abstract int getNotificationDismissDate();

    public abstract int getNotificationRepeatMinutes();

    /**
     * Lazily opens the private "notifications" preferences once, using the same class lock as
     * getInstance.
     */
    public SharedPreferences getNotificationsSettings() {
        if (notificationsPrefs == null) {
            synchronized (DataManager.class) {
                if (notificationsPrefs == null) {
                    notificationsPrefs = AppShell.c.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                }
            }
        }
        return notificationsPrefs;
    }

    public abstract ArrayList<MediaAlbum> getPhotoAlbumSorted();

    public abstract float getPlaybackSpeed();

    public abstract MessageItem getPlayingMessage();

    public abstract ArrayList<IdListBase> getPrivacyRules(byte rule);

    public abstract byte[] getPushKey();

    public abstract byte[] getPushKeyID();

    public abstract int getRoamingDataDownloadMask();

    public abstract String getSentCodeHash();

    public abstract int getStoryMaxDays();

    public abstract int getTimeDifference();

    public abstract int getTotalLoadDiscussCount();

    public abstract int getWiFiDataDownloadMask();

    public abstract boolean hasDisplayedMagicShowCase();

    public abstract boolean hasDisplayedPrivacyShowCase();

    public abstract boolean hasDisplayedScreenCastShowCase();

    public abstract boolean hasShownStoryAudioPickerShowCase();

    public abstract boolean isAccessCodeEnabled();

    public abstract boolean isAnimatedEmojiEnabled();

    public abstract boolean isAppLocked();

    public abstract boolean isBlockedUsersLoaded();

    public abstract boolean isCallRingVibrateEnabled();

    public abstract boolean isConnectedToBrivoviaServer();

    public abstract boolean isContactJoinedEventNotificationEnabled();

    public abstract boolean isContactsLoaded();

    public abstract boolean isDisplayNotificationContentWhenLock();

    public abstract boolean isEnterSendsEnabled();

    public abstract boolean isFingerPrintEnabled();

    public abstract boolean isFirstTimeAppLaunched();

    public abstract boolean isFirstTimeMyStoryIsOpen();

    public abstract boolean isGalleryLoaded();

    public abstract boolean isIncognitoKeyboardEnabled();

    public abstract boolean isLightThemeEnabled();

    public abstract boolean isLoadingContacts();

    public abstract boolean isLoadingGallery();

    public abstract boolean isLoadingPrivacyInfo(byte rule);

    public abstract boolean isMessagePaused();

    public abstract boolean isMsgNotificationEnabled();

    public abstract boolean isMsgNotificationPriorityEnabled();

    public abstract boolean isMsgNotificationVibrateEnabled();

    public abstract boolean isNeedProfileInfo();

    public abstract boolean isPinchToZoomEnabled();

    public abstract boolean isPlayingMessage(MessageItem messageObject);

    public abstract boolean isPushRegistered();

    public abstract boolean isReadReceiptEnabled();

    public abstract boolean isRecordingAudio();

    public abstract boolean isRegistrationComplete();

    public abstract boolean isScreenshotAllowed();

    public abstract boolean isShrinkPictureEnabled();

    public abstract boolean isSyncingContacts();

    public abstract boolean isSystemEmojiPreferred();

    public abstract boolean isTranslationEnabled();

    public abstract boolean isTypingNotifEnabled();

    public abstract void loadGallery();

    public abstract void loadPrivacySettings();

    public abstract boolean pauseMessage(MessageItem message);

    /**
     * Type 1 contacts the server first: it prepares the chat layer, sends a PingRequest, and
     * leaves network cleanup to handleLogoutResult. Any other type cleans up at once, passing true
     * only for type 2. The local clearing below runs right away in both cases, so for type 1 it
     * finishes before the server answers.
     */
    public void performLogout(final int logoutType) {
        if (logoutType == 1) {
            ChatManager.getInstance().prepareLogout();
            NetworkManager.getInstance().sendRequest(new PingRequest(), DataManager::handleLogoutResult);
        } else {
            NetworkManager.getInstance().cleanUp(logoutType == 2);
        }
        // Payment preferences are wiped separately because they live in their own "od_payments"
        // file, not in AppPreferences.
        AppShell.c.getSharedPreferences("od_payments",
                Context.MODE_PRIVATE).edit().clear().apply();
        setLightThemeEnabled(true);

        AppPreferences.getInstance().clearSession();
        AppPreferences.getInstance().clearGeneralState();
        AppPreferences.getInstance().clearSettings();

        // LOGGED_OUT is posted after preferences are cleared but before the chat store, chat
        // manager, data store and theme colors are reset.
        EventBus.getInstance().postEvent(EventBus.LOGGED_OUT);
        ChatStore.getInstance().cleanup(false);
        ChatManager.getInstance().clearAll();
        AppDataStore.getInstance().reset();
        ThemeColors.reset();
    }

    /**
     * The response is only logged, and the error is ignored; cleanUp(false) runs in either case.
     */
    private static void handleLogoutResult(Envelope response, RpcError error) {
        AppLog.log("LOGOUT RESULT " + response);
        NetworkManager.getInstance().cleanUp(false);
    }

    public abstract <T extends RpcObject> int performRPCRequest(RpcRequest<T> rpcRequest, RequestCallback<T> delegate);

    public abstract <T extends RpcObject> int performRPCRequest(RpcRequest<T> rpc, RequestCallback<T> completion, int classGuid);

    public abstract <T extends RpcObject> int performRPCRequest(RpcRequest<T> rpc, RequestCallback<T> completion, int classGuid, int connectionType);

    public abstract <T extends RpcObject> int performRPCRequest(RpcRequest<T> rpc, RequestCallback<T> completion, OnQuickAckCallback quickAckCallback, int classGuid);

    public abstract <T extends RpcObject> int performRPCRequest(RpcRequest<T> rpc, RequestCallback<T> completion, OnQuickAckCallback quickAckCallback, OnWriteToSocketCallback writeToSocketCallback, int classGuid, int connectionType, boolean immediate);

    public abstract boolean playMessage(MessageItem message);

    /**
     * Queued adds are applied before queued removes, whatever the call order, so an observer both
     * added and removed during one dispatch ends up removed; both queues are emptied afterwards.
     */
    private void flushPendingObservers() {
        for (Object[] entry : pendingAddEntries) {
            addLoadingFileObserver((String) entry[0], (MessageItem) entry[1], (FileLoadProgressListener) entry[2]);
        }
        pendingAddEntries.clear();

        for (FileLoadProgressListener observer : pendingRemoveObservers) {
            removeLoadingFileObserver(observer);
        }
        pendingRemoveObservers.clear();
    }

    public void addLoadingFileObserver(String path, FileLoadProgressListener observer) {
        addLoadingFileObserver(path, null, observer);
    }

    /**
     * Outside dispatch, the observer is first removed from whatever path its tag points to, so it
     * is registered on one path at most and a second call moves it. The message item, if given, is
     * appended even when it is already listed.
     */
    public void addLoadingFileObserver(String path, MessageItem messageObject, FileLoadProgressListener observer) {
        if (dispatching) {
            // Deferred adds are queued in call order with their path, message item and observer,
            // and are applied in that order later.
            pendingAddEntries.add(new Object[]{path, messageObject, observer});
            return;
        }
        removeLoadingFileObserver(observer);

        ArrayList<WeakReference<FileLoadProgressListener>> arrayList = loadingListeners.get(path);
        if (arrayList == null) {
            arrayList = new ArrayList<>();
            loadingListeners.put(path, arrayList);
        }
        arrayList.add(new WeakReference<>(observer));

        if (messageObject != null) {
            ArrayList<MessageItem> oList = loadingMessages.get(path);
            if (oList == null) {
                oList = new ArrayList<>();
                loadingMessages.put(path, oList);
            }
            oList.add(messageObject);
        }
        // Observers sharing a tag overwrite each other's entry here, so removal by tag finds only
        // the last path stored.
        observerTags.put(observer.getObserverTag(), path);
    }

    /**
     * Looks up the observer's path by its tag; an unknown tag does nothing.
     */
    public void removeLoadingFileObserver(FileLoadProgressListener observer) {
        if (dispatching) {
            pendingRemoveObservers.add(observer);
            return;
        }
        String path = observerTags.get(observer.getObserverTag());
        if (path != null) {
            ArrayList<WeakReference<FileLoadProgressListener>> arrayList = loadingListeners.get(path);
            if (arrayList != null) {
                // Besides the observer itself, any cleared weak reference found on the way is
                // dropped; a-- keeps the index on the element shifted into the removed slot.
                for (int a = 0; a < arrayList.size(); a++) {
                    WeakReference<FileLoadProgressListener> reference = arrayList.get(a);
                    if (reference.get() == null || reference.get() == observer) {
                        arrayList.remove(a);
                        a--;
                    }
                }
                // An empty list is removed so loadingListeners holds only paths with at least one
                // registration.
                if (arrayList.isEmpty()) {
                    loadingListeners.remove(path);
                }
            }
            observerTags.remove(observer.getObserverTag());
        }
    }

    public abstract void resetAppAccount();

    public abstract void resumeNetworkMaybe();

    public abstract void saveDeviceToken(String token);

    public abstract void saveLastLocation(String loc);

    public abstract boolean seekToProgress(MessageItem msg, float progress);

    public abstract void setAccessCodeAutoLockDelay(int delay);

    public abstract void setAccessCodeEnabled(boolean isEnabled);

    public abstract void setAnimatedEmojiEnabledEnabled(boolean enabled);

    public abstract void setAppLocked(boolean isLocked);

    public abstract void setBlockedUsersLoaded(boolean isloaded);

    public abstract void setCallRingUri(String ring);

    public abstract void setCallRingVibrateEnabled(boolean enabled);

    public abstract void setChatBackground(String chatBackground);

    public abstract void setChatBgType(int chatBgType);

    public abstract void setContactJoinedEventNotificationEnabled(boolean contactJoinedEventNotificationEnabled);

    public abstract void setCurrentSelectedLang(String dir);

    public abstract void setCurrentUser(User user);

    public abstract void setDialogLoadOffsetDate(int offset);

    public abstract void setDialogsLoadOffsetId(long dialogsLoadOffsetId);

    public abstract void setDirectCaptureCameraFlashMode(String flashMode);

    public abstract void setDirectCaptureCameraId(int cameraId);

    public abstract void setDisplayNotificationContentWhenLock(boolean displayNotificationContentWhenLock);

    public abstract void setEnterSendsEnabled(boolean enterEnabled);

    public abstract void setFingerPrintEnabled(boolean isFingerPrintEnabled);

    public abstract void setFirstTimeAppLaunched(boolean firstTimeAppLaunched);

    public abstract void setFirstTimeMyStoryOpen(boolean b);

    public abstract void setFontSize(float fontSize);

    public abstract void setHasDisplayedMagicShowCase();

    public abstract void setHasDisplayedPrivacyShowCase();

    public abstract void setHasDisplayedScreenCastShowcase();

    public abstract void setHasShownStoryAudioPickerShowCase(boolean b);

    public abstract void setIncognitoKbEnabled(boolean enabled);

    public abstract void setLanguagesToIgnoreOnTranslate(String languages);

    public abstract void setLastUnlockTime(int time);

    public abstract void setLastUpdateRequestTime(long time);

    public abstract void setLastUpdateVersion(String lastUpdateVersion);

    public abstract void setLightThemeEnabled(boolean enabled);

    public abstract void setLockCodeHash(String lockCodeHash);

    public abstract void setLockType(int appLockType);

    public abstract void setMediaPlaybackSpeedIdx(int idx);

    public abstract void setMessagesNotifHash(String messagesNotifHash);

    public abstract void setMobileDataDownloadMask(int mask);

    public abstract void setMsgChannelId(String channelId);

    public abstract void setMsgLedColor(int color);

    public abstract void setMsgNotificationEnabled(boolean isEnabled);

    public abstract void setMsgNotificationPriorityEnabled(boolean highPriority);

    public abstract void setMsgNotificationVibrateEnabled(boolean isVibrateEnabled);

    public abstract void setMsgRingUri(String ring);

    public abstract void setNeedProfileInfo(boolean needProfileInfo);

    public abstract void setNotificationChannelVersion(int notificationChannelVersion);

    public abstract void setNotificationDismissDate(int date);

    public abstract void setNotificationRepeatMinutes(int minutes);

    public abstract void setPendingAppUpdate(AppUpdate update);

    public abstract void setPendingAppUpdateInstallTime(long pendingAppUpdateInstallTime);

    public abstract void setPendingAppUpdateVersionCode(int versionCode);

    public abstract void setPinchToZoomEnabled(boolean isPinchToZoomEnabled);

    public abstract void setPushKey(byte[] key);

    public abstract void setPushKeyID(byte[] keyid);

    public abstract void setPushRegistered(boolean pushRegistered);

    public abstract void setReadReceiptEnabled(boolean isReadReceiptEnabled);

    public abstract void setRegistrationComplete(boolean isComplete);

    public abstract void setRoamingDataDownloadMask(int mask);

    public abstract void setSaveToGallery(boolean saveToGallery);

    public abstract void setScreenshotAllowed(boolean isScreenShotAllowed);

    public abstract void setSentCodeHash(String hash);

    public abstract void setShouldDisplayNewIndicatorOnIxleza(boolean shouldDisplayNewIndicatorOnIxleza);

    public abstract void setShrinkPictureEnabled(boolean enabled);

    public abstract void setTextureView(TextureView v);

    public abstract void setTotalLoadDiscussCount(int count);

    public abstract void setTranslationEnabled(boolean enabled);

    public abstract void setTypingNotifEnabled(boolean enabled);

    public abstract void setUseSystemEmoji(boolean systemEmoji);

    public abstract void setUserId(int uid);

    public abstract void setWiFiDataDownloadMask(int mask);

    public abstract boolean shouldDisableVoiceAudioEffects();

    public abstract boolean shouldDisplayNewIndicatorOnIxleza();

    /**
     * Returns true when the passcode must be shown. That requires an enabled access code, a cold
     * start or an explicit lock, and no bypass. An explicit lock always demands it. Times are
     * whole seconds of SystemClock.elapsedRealtime, compared with the stored last unlock time.
     */
    public boolean shouldRequestPassCode() {
        boolean isColdStart = AppLockManager.getInstance().isColdStart();
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);

        int autoLockDelay = getAccessCodeAutoLockDelay();
        int lastUnlockTime = getLastUnlockTime();
        boolean isAppLocked = isAppLocked();

        if (isAccessCodeEnabled() && (isColdStart || isAppLocked) && !passCodeBypassed) {
            // Locked unless the auto-lock delay has not yet passed since the last unlock
            if (!isAppLocked && (autoLockDelay == 0 || lastUnlockTime == 0
                    || autoLockDelay + lastUnlockTime > currentTime)) {
                // Example: delay 60, last unlock 1000, now 1030. Since 1060 > 1030, now becomes
                // 1035 >= 1000, so no passcode is shown. At now 1100, 1060 > 1100 fails and the
                // method returns true. A stored unlock time more than 5 seconds ahead, such as
                // 2000 with now 100, also returns true.
                currentTime += 5;
                if (currentTime >= lastUnlockTime) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public abstract boolean shouldSaveToGallery();

    public abstract void startRecording(long preferXfxs, AudioPlayer.RecordingCallback recordingListener);

    public abstract void stopRecording(boolean send, boolean speakerEnabled);

    public abstract void updateDcSettings();

    /**
     * Callbacks for a single registered path, delivered from handleEvent. getObserverTag must
     * return the same value for an observer between add and remove, because removal and the
     * end-of-download cleanup find it by that tag.
     */
    public interface FileLoadProgressListener {
        void onFailedDownload(String path, int code);

        void onProgressDownload(String path, float progress);

        void onProgressUpload(String path, float progress);

        void onSuccessDownload(String path, File resPathFile);

        int getObserverTag();
    }
}
