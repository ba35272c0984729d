/*
 * Lazily built singleton that gathers device and app details and initialises N with them. Each
 * request gets a guid at once, then is serialized and handed to N on Utils.stageQueue. N's reply
 * is parsed into an RpcObject or RpcError and delivered back through that same queue. Static entry
 * points turn raw incoming data into Message or SecretChat objects for ChatManager, record
 * connection state for EventBus listeners, and trigger logout. A throttled Firebase Remote Config
 * fetch can override a datacenter address.
 */
package sessionmanager;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.settings.AppPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.N;
import com.cyvevo.ondjoss.cb.OnQuickAckCallback;
import com.cyvevo.ondjoss.cb.OnWriteToSocketCallback;
import com.cyvevo.ondjoss.components.KeepAliveJob;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.DataManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.contacts.AppDataStore;

import java.util.concurrent.atomic.AtomicInteger;

import app.session.ChatManager;

import app.protocol2.SecretChat;

import rpc.RpcError;
import rpc.RpcObject;
import rpc.RpcRequest;

import transport.BufferStream;
import transport.RequestCallback;

import app.util.AppLog;
import app.util.Utils;

import app.wire2.Message;

public class NetworkManager {
    private static volatile NetworkManager instance;

    /**
     * If reading the language, model or package info throws, all four values fall back to fixed
     * defaults. They then go to init together with the push decision.
     */
    NetworkManager() {
        String documentsDir = AppShell.applicationContext.getFilesDir().toString();

        AppPreferences appPreferences = AppPreferences.getInstance();

        int apiVersion = 181;
        String deviceModel;
        String systemVersion;
        String appVersion;
        String langCode;

        try {
            langCode = appPreferences.getLang();
            deviceModel = Build.MANUFACTURER + Build.MODEL;
            PackageInfo pInfo = AppShell.applicationContext.getPackageManager().getPackageInfo(AppShell.applicationContext.getPackageName(), 0);
            appVersion = pInfo.versionName + "#" + pInfo.versionCode;
            systemVersion = "SDK " + Build.VERSION.SDK_INT;
        } catch (Exception e) {
            systemVersion = "SDK " + Build.VERSION.SDK_INT;
            langCode = "en";
            deviceModel = "Android unknown";
            appVersion = "4.3.1#181";
        }

        String cachedHash = appPreferences.getCachedHash();
        // Push connection is chosen unless push is registered with a usable hash. For example, a
        // registered install whose cached hash is FCM_FAILED still gets true.
        boolean usePushConnection = !appPreferences.isPushRegistered() || Utils.isBlank(cachedHash) || cachedHash.equals("FCM_FAILED") || cachedHash.equals("NO_GOOGLE_PLAY_SERVICE");

        AppLog.logMessage("INIT WITH PUSH ENABLE AT " + usePushConnection);
        init(apiVersion, deviceModel, systemVersion, appVersion, langCode, documentsDir, appPreferences.getCurrentUserVersion(), usePushConnection);
    }

    /**
     * Double-checked locking: the volatile field plus the second null check under the lock make
     * concurrent first calls build a single instance.
     */
    public static NetworkManager getInstance() {
        NetworkManager localInstance = instance;
        if (localInstance == null) {
            synchronized (NetworkManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NetworkManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Set at construction. setPaused later zeroes it on resume and resets it on pause.
     */
    private long startTime = System.currentTimeMillis();
    private boolean paused = true;
    private int pauseCount;
    private int seqNumber = 1;
    private boolean suspended = false;

    public long getStartTime() {
        return startTime;
    }

    public int getTimeDifference() {
        return N.getTimeDifference();
    }

    /**
     * Adds the current network status to the caller's values for N.init, then re-applies
     * availability so N also gets the slow-connection flag, which init does not pass.
     */
    public void init(int apiVersion, String deviceModel, String systemVersion, String appVersion, String langCode, String configPath, int preferenceToken, boolean usePushConnection) {
        N.init(apiVersion, deviceModel, systemVersion, appVersion, langCode, configPath, preferenceToken, usePushConnection, AppShell.isNetworkOnline(), AppShell.getNetworkType(), AppShell.getDeviceClass());
        applyNetworkAvailability();
    }

    /**
     * Field initializers run before the constructor body, so this reads N's state before init is
     * called; later values arrive through setConnectionState.
     */
    private int connectionState = N.getConnectionState();

    public boolean isConnected() {
        return connectionState == 3;
    }

    /**
     * Starts at 1 and increments atomically, so each send gets a distinct guid without locking.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(1);

    public <T extends RpcObject> int sendRequest(RpcRequest<T> rpcRequest, RequestCallback<T> requestCallback) {
        return sendRequestWithAck(rpcRequest, requestCallback, null, 0);
    }

    /**
     * The priority value travels in sendRequestFull's requestToken slot.
     */
    public <T extends RpcObject> int sendRequestWithPriority(RpcRequest<T> rpcRequest, RequestCallback<T> requestCallback, int priority) {
        return sendRequestFull(rpcRequest, requestCallback, null, null, priority, 1, true);
    }

    public <T extends RpcObject> int sendRequestWithOptions(RpcRequest<T> rpcRequest, RequestCallback<T> requestCallback, int priority, int channel) {
        return sendRequestFull(rpcRequest, requestCallback, null, null, priority, channel, true);
    }

    public <T extends RpcObject> int sendRequestWithAck(RpcRequest<T> rpcRequest, RequestCallback<T> requestCallback, OnQuickAckCallback onQuickAckCallback, int priority) {
        return sendRequestFull(rpcRequest, requestCallback, onQuickAckCallback, null, priority, 1, true);
    }

    /**
     * The guid is taken and returned on the caller's thread, while serialization and the hand-off
     * to N run later on stageQueue. A returned guid therefore does not mean the request was sent.
     */
    public <T extends RpcObject> int sendRequestFull(final RpcRequest<T> rpcRequest, final RequestCallback<T> requestCallback, final OnQuickAckCallback onQuickAckCallback, final OnWriteToSocketCallback onWriteToSocketCallback, final int requestToken, final int connectionType, final boolean dispatchAfterEnqueue) {
        final int requestGuid = requestCounter.getAndIncrement();
        Utils.stageQueue.postRunnable(() -> NetworkManager.sendRequestInternal(rpcRequest, requestCallback, onQuickAckCallback, onWriteToSocketCallback, requestToken, connectionType, dispatchAfterEnqueue, requestGuid));
        return requestGuid;
    }

    public void resumeNetwork() {
        N.resumeNetwork(true);
    }

    /**
     * Counts resume requests: a non-forced resume adds 1, a non-forced pause subtracts 1 (floored
     * at 0), and force only re-applies the current count. Example: from 0, setPaused(false,false)
     * makes the count 1 and resumes; a following setPaused(true,false) drops it to 0, records
     * startTime and pauses.
     */
    public void setPaused(boolean paused, boolean force) {
        if (!force) {
            this.paused = paused;
            pauseCount = paused ? pauseCount - 1 : pauseCount + 1;
            if (pauseCount < 0) {
                pauseCount = 0;
            }
        }
        if (pauseCount == 0) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            N.pauseNetwork();
        } else {
            // With the count above 0 and the latest non-forced call a pause, nothing changes. For
            // example, a count going from 2 to 1 leaves the network running.
            if (this.paused) {
                return;
            }

            // Only a resume after more than 5000 ms notifies AppDataStore. Zeroing startTime stops
            // a forced repeat from notifying again.
            if (startTime != 0 && System.currentTimeMillis() - startTime > 5000) {
                AppDataStore.getInstance().onNetworkResumed();
            }
            startTime = 0;
            N.resumeNetwork(false);
        }
    }

    public void postSetSuspended(boolean suspended) {
        Utils.post(() -> setSuspended(suspended));
    }

    /**
     * Repeated values are ignored. The event is posted only when the raw state is 3, the only case
     * where suspension changes the reported value (3 becomes 4).
     */
    private void setSuspended(boolean suspended) {
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (connectionState == 3) {
            EventBus.getInstance().postNotification(EventBus.CONNECTION_STATE_CHANGED);
        }
    }

    public void setPushConnectionEnabled(boolean value) {
        AppLog.logMessage("SET PUSH CONNECTION ENABLED CALLED WITH " + value);
        N.setPushConnectionEnabled(value);
    }

    public void setUserId(int user) {
        N.setUserId(user);
    }

    public void updateDcSettings() {
        N.updateDcSettings();
    }

    public void applyDatacenterAddress(int datacenterId, String ipAddress, int port) {
        AppLog.logMessage("APPLY DATACENTER ADDRESS CALLED " + datacenterId + ";;" + ipAddress + ";;" + port);
        N.applyDatacenterAddress(datacenterId, ipAddress, port);
    }

    public void bindRequestToGuid(int requestToken, int guid) {
        N.bindRequestToGuid(requestToken, guid);
    }

    public void postCancelRequest(int requestToken, boolean notifyServer) {
        Utils.stageQueue.postRunnable(() -> NetworkManager.cancelRequest(requestToken, notifyServer));
    }

    public void postCancelRequestsForGuid(int guid) {
        Utils.stageQueue.postRunnable(() -> NetworkManager.cancelRequestsForGuid(guid));
    }

    public void applyNetworkAvailability() {
        N.setNetworkAvailable(AppShell.isNetworkOnline(), AppShell.getNetworkType(), AppShell.isConnectionSlow());
    }

    public void cleanUp(boolean resetKeys) {
        N.cleanUp(resetKeys);
    }

    public int nextSeqNumber() {
        return seqNumber++;
    }

    /**
     * Reports 4 instead of 3 while suspended; every other state passes through unchanged.
     */
    public int getConnectionState() {
        return connectionState == 3 && suspended ? 4 : connectionState;
    }

    private int statusLimit;
    private int mode;

    /**
     * Users whose status is at most this limit stay visible (see User.isHidden).
     */
    public int getStatusLimit() {
        return statusLimit;
    }

    /**
     * In mode 3 only users in the contact list are shown.
     */
    public int getMode() {
        return mode;
    }

    public int getServerTimeNow() {
        return getServerTime();
    }

    public int getServerTime() {
        return N.getCurrentTime();
    }

    public long getServerTimeMillis() {
        return N.getCurrentTimeMillis();
    }

    /**
     * configTask is non-null while a fetch is in flight; lastFetchTime records when the last fetch
     * started.
     */
    private static AsyncTask configTask = null;
    private static long lastFetchTime = 0;

    /**
     * Runs on the AsyncTask pool, setting a zero minimum fetch interval before an asynchronous
     * fetch and activate. The completion listener clears configTask whether or not the fetch
     * succeeded, so a later fetch may start.
     */
    private static class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

        private FirebaseRemoteConfig firebaseRemoteConfig;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build();
                mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                firebaseRemoteConfig = mFirebaseRemoteConfig;
                AppLog.logMessage("current firebase value = " + mFirebaseRemoteConfig.getString("ipconfigv3"));
                mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                    setConfigTask(null);
                    if (task.isSuccessful()) {
                        String result = firebaseRemoteConfig.getString("ipconfigv3");
                        AppLog.logMessage("New fetch firebase value " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // Expects datacenter, address and port joined by underscores:
                                // 2_h_443 gives datacenter 2, address h, port 443. Missing parts
                                // or non-numeric fields throw a RuntimeException, which is logged
                                // and otherwise ignored.
                                String[] args = result.split("_");
                                int dc = Integer.parseInt(args[0]);
                                String addr = args[1];
                                int port = Integer.parseInt(args[2]);
                                NetworkManager.getInstance().applyDatacenterAddress(dc, addr, port);
                            } catch (RuntimeException e) {
                                AppLog.logException(e);
                            }
                        }
                    }
                });
            } catch (Throwable throwable) {
                // Clears the guard here too, because a failure before the listener is attached
                // means the listener never runs.
                setConfigTask(null);
                AppLog.logException(throwable);
            }
            return null;
        }
    }

    private static void startConfigFetch(int next, boolean networkAvailable) {
        // Skips when a fetch is running, when offline, or when next is 0 and the last start was
        // under 30 s ago. Because && binds tighter than ||, a nonzero next bypasses only the time
        // throttle.
        if (configTask != null || next == 0 && Math.abs(System.currentTimeMillis() - lastFetchTime) < 30000 || !networkAvailable) {
            AppLog.logMessage("don't start task, current task = " + configTask + " next task = " + next + " time diff = " + Math.abs(lastFetchTime - System.currentTimeMillis()) + " network = " + networkAvailable);
            return;
        }

        // Stamped at start, not at completion, so the 30 s window runs from when the last fetch
        // began.
        lastFetchTime = System.currentTimeMillis();

        AppLog.logMessage("Start firebase task");
        ConfigFetchTask task = new ConfigFetchTask();
        setConfigTask(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private static void cancelRequest(int requestToken, boolean notifyServer) {
        N.cancelRequest(requestToken, notifyServer);
    }

    private static void cancelRequestsForGuid(int guid) {
        N.cancelRequestsForGuid(guid);
    }

    private static void sendRequestInternal(RpcRequest rpcRequest, RequestCallback requestCallback, OnQuickAckCallback onQuickAckCallback, OnWriteToSocketCallback onWriteToSocketCallback, int requestToken, int connectType, boolean dispatchAfterEnqueue, int requestGuid) {
        sendRequestNative(rpcRequest, requestCallback, onQuickAckCallback, onWriteToSocketCallback, requestToken, connectType, dispatchAfterEnqueue, requestGuid);
    }

    /**
     * Serializes twice: toBytes writes into the scratch buffer to learn the size, then writeTo
     * fills a buffer of exactly that size for N. If any step throws, the exception is only logged,
     * N.sendRequest is not reached, and requestCallback is not invoked.
     */
    private static <T extends RpcObject> void sendRequestNative(RpcRequest<T> rpcRequest, RequestCallback<T> requestCallback, OnQuickAckCallback onQuickAckCallback, OnWriteToSocketCallback onWriteToSocketCallback, int requestToken, int connectType, boolean dispatchAfterEnqueue, int requestGuid) {
        try {
            BufferStream buffer = new BufferStream(rpcRequest.toBytes());
            rpcRequest.writeTo(buffer);
            rpcRequest.onSent();
            AppLog.logMessage("Sending -- java -- " + rpcRequest);

            N.sendRequest(buffer.buffer, (response, errorCode, errorText) -> handleResponse(rpcRequest, requestCallback, response, errorCode, errorText), onQuickAckCallback, onWriteToSocketCallback, requestToken, connectType, dispatchAfterEnqueue, requestGuid);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A nonzero response is wrapped, its first int is read as the constructor, and both go to
     * parseResponse. Otherwise a non-null errorText becomes an RpcError; with neither, the
     * callback gets two nulls. A parse exception becomes an RpcError with the original errorCode
     * and the exception text. Both paths deliver on stageQueue.
     */
    private static void handleResponse(RpcRequest rpcRequest, RequestCallback requestCallback, long response, int errorCode, String errorText) {
        try {
            RpcObject rpcObject = null;
            RpcError rpcError = null;
            if (response != 0) {
                BufferStream buffer = BufferStream.wrap(response);
                buffer.reused = true;
                rpcObject = rpcRequest.parseResponse(buffer, buffer.readInt(true) , true);
            } else if (errorText != null) {
                rpcError = new RpcError(errorCode, errorText);
                AppLog.logTrace(rpcRequest + " got error " + rpcError.errorCode + " " + rpcError.errorMessage);
            }

            AppLog.logMessage("java received " + rpcObject + " error = " + rpcError + " >> req is " + rpcRequest);
            RpcObject finalRpcObject = rpcObject;
            RpcError finalRpcError = rpcError;

            Utils.stageQueue.postRunnable(() -> deliverResult(requestCallback, finalRpcObject, finalRpcError));

        } catch (Exception e) {
            AppLog.logException(e);
            Utils.stageQueue.postRunnable(() -> deliverResult(requestCallback, null, new RpcError(errorCode, e.toString())));
        }
    }

    /**
     * Calls the callback first, then onSent on the parsed response, which does nothing unless the
     * response type overrides it.
     */
    private static void deliverResult(RequestCallback requestCallback, RpcObject rpcObject, RpcError rpcError) {
        requestCallback.onResult(rpcObject, rpcError);

        if (rpcObject != null) {
            rpcObject.onSent();
        }
    }

    static void setConfigTask(AsyncTask task) {
        configTask = task;
    }

    private static void checkNetworkAndFetch(int next) {
        boolean networkAvailable = AppShell.isNetworkOnline();
        Utils.stageQueue.postRunnable(() -> NetworkManager.startConfigFetch(next, networkAvailable));
    }

    public static void enableFlag(int guid, int flag) {
        NetworkStats.getInstance().enableFlag(flag, 6, guid);
    }

    public static void disableFlag(int guid, int flag) {
        NetworkStats.getInstance().disableFlag(flag, 6, guid);
    }

    /**
     * Stores the state on the singleton and notifies on every call, even if the value did not
     * change.
     */
    private static void setConnectionState(int state) {
        getInstance().connectionState = state;
        EventBus.getInstance().postNotification(EventBus.CONNECTION_STATE_CHANGED);
    }

    public static void postSetConnectionState(int state) {
        Utils.post(() -> setConnectionState(state));
    }

    public static void startKeepAlive() {
        KeepAliveJob.startJob();
    }

    private static void logoutIfLoggedIn() {
        // Logout runs only when the current user version is nonzero.
        if (AppPreferences.getInstance().getCurrentUserVersion() != 0) {
            DataManager.getInstance().performLogout(0);
        }
    }

    public static void postLogout() {
        Utils.post(() -> logoutIfLoggedIn());
    }

    /**
     * Passes through three threads: globalQueue reads network availability, stageQueue applies the
     * throttle, and the AsyncTask pool runs the fetch.
     */
    public static void postStartConfigFetch(int next) {
        Utils.globalQueue.postRunnable(() -> checkNetworkAndFetch(next));
    }

    private static void notifySessionCreated() {
        ChatManager.getInstance().handleSessionCreated();
    }

    public static void onSessionCreated() {
        AppLog.logMessage("SESSION CREATED");
        Utils.stageQueue.postRunnable(() -> notifySessionCreated());
    }

    private static void notifyObjectReceived(Message message) {
        ChatManager.getInstance().processUpdate(message, false);
    }

    /**
     * The first int is the constructor id that Message.create uses to pick the type. An unknown id
     * yields null and is only logged in hex. A recognised message notifies KeepAliveJob before
     * being queued for ChatManager. Any parse exception is logged and the data dropped.
     */
    public static void handleIncomingObject(long messageData) {
        try {
            BufferStream stream = BufferStream.wrap(messageData);
            stream.reused = true;
            int id = stream.readInt(true);
            Message message = Message.create(stream, id, false);
            if (message != null) {
                AppLog.logMessage("java received " + message);
                KeepAliveJob.onDataReceived();
                Utils.stageQueue.postRunnable(() -> notifyObjectReceived(message));
            } else {
                AppLog.logMessage("Received unknown constructor " + Integer.toHexString(id));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void notifyUpdates() {
        ChatManager.getInstance().processUpdates();
    }

    public static void postNotifyUpdates() {
        Utils.stageQueue.postRunnable(() -> notifyUpdates());
    }

    private static void notifyEncryptedObject(SecretChat encryptedMessage) {
        ChatManager.getInstance().processEncryptedObject(encryptedMessage);
    }

    public static void handleIncomingEncryptedObject(long messageData) {
        try {
            BufferStream stream = BufferStream.wrap(messageData);
            stream.reused = true;
            SecretChat object = new SecretChat();
            // The leading int is read and discarded because the payload is always parsed as a
            // SecretChat. If parsing fails, the exception is logged and nothing is queued.
            stream.readInt(true);
            object.readFrom(stream, true);
            Utils.stageQueue.postRunnable(() -> notifyEncryptedObject(object));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
