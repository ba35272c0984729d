package com.cyvevo.ondjoss;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.LruCache;

import app.notification.NotificationChannels;
import app.settings.AppPreferences;
import app.util.AppLog;
import sessionmanager.NetworkManager;

/**
 * The application: holds the app-wide context, main-thread handler and foreground state, and starts
 * preferences, notification channels and the network layer.
 */
public class AppShell extends Application {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    public static final int NETWORK_ROAMING = 3;

    public static final int DEVICE_CLASS_LOW = 0;
    public static final int DEVICE_CLASS_AVERAGE = 1;
    public static final int DEVICE_CLASS_HIGH = 2;

    public static volatile AppShell instance;
    public static volatile Context context;
    public static volatile Context appContext;
    public static volatile Context applicationContext;
    public static volatile Context c;
    public static volatile Handler handler;

    public static volatile boolean isScreenOn = true;
    public static volatile boolean inForeground;
    public static volatile boolean appPaused = true;
    public static volatile boolean appStopped = true;
    public static volatile boolean passCodeEnabled;
    public static volatile long backgroundSinceMs;
    public static volatile long lastActiveMs;

    private static volatile boolean initialized;
    private static int deviceClass = -1;
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(32);

    @Override
    public void onCreate() {
        super.onCreate();
        attach(this);
        initApplication();
    }

    private static void attach(AppShell app) {
        instance = app;
        context = app;
        appContext = app;
        applicationContext = app;
        c = app;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /** Start-up work that needs the context: preferences, notification channels, the network layer. */
    public static void initApplication() {
        if (initialized || applicationContext == null) {
            return;
        }
        initialized = true;
        try {
            PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            isScreenOn = pm == null || pm.isInteractive();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Screen on/off reach only a receiver registered at run time.
        android.content.IntentFilter screenFilter = new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        androidx.core.content.ContextCompat.registerReceiver(applicationContext, new app.receiver.ScreenStateReceiver(), screenFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        AppPreferences.getInstance();
        NotificationChannels.initChannels(applicationContext);
        NetworkManager.getInstance();
        listenForNetwork();
        com.cyvevo.ondjoss.service.voip.VoIPService.listenForIncoming();
        com.cyvevo.ondjoss.service.ixleza.IxlezaService.listenForIncoming();
    }

    /** The transport learns when the network comes and goes. */
    private static void listenForNetwork() {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        cm.registerNetworkCallback(new android.net.NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities capabilities) {
                handler.post(() -> NetworkManager.getInstance().applyNetworkAvailability());
            }

            @Override
            public void onLost(android.net.Network network) {
                handler.post(() -> NetworkManager.getInstance().applyNetworkAvailability());
            }
        });
    }

    public static void ensureInitialized() {
        initApplication();
    }

    /** Marks the app as used now (it came to the foreground). */
    public static void markActive() {
        lastActiveMs = System.currentTimeMillis();
        inForeground = true;
        backgroundSinceMs = 0;
    }

    /** Google Play's in-app update serves only an app that Google Play installed. */
    public boolean isUpdateReady() {
        try {
            return "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's page on Google Play, where it is updated and rated. */
    private static String storePage() {
        return "https://play.google.com/store/apps/details?id=" + applicationContext.getPackageName();
    }

    public static String getLastError() {
        return storePage();
    }

    public static String getUpdateNotice() {
        return storePage();
    }

    public static String getRateUrl() {
        return storePage();
    }

    // ---- strings ----

    public static String getLocalizedString(int resId) {
        return applicationContext.getString(resId);
    }

    public static String getLocalizedString(Context ctx, int resId) {
        return (ctx != null ? ctx : applicationContext).getString(resId);
    }

    public static String stringOf(int resId) {
        return getLocalizedString(resId);
    }

    public static String str(int resId) {
        return getLocalizedString(resId);
    }

    public static String string(int resId) {
        return getLocalizedString(resId);
    }

    public static String getStringRes(int resId) {
        return getLocalizedString(resId);
    }

    public static String getAppString(int resId) {
        return getLocalizedString(resId);
    }

    public static String getResString(int resId) {
        return getLocalizedString(resId);
    }

    public static String resString(int resId) {
        return getLocalizedString(resId);
    }

    public static String localizedString(int resId) {
        return getLocalizedString(resId);
    }

    public static String E(int resId) {
        return getLocalizedString(resId);
    }

    // ---- context and resolver ----

    public static Context getContext() {
        return applicationContext;
    }

    public static ContentResolver getResolver() {
        return applicationContext.getContentResolver();
    }

    public static ContentResolver contentResolver() {
        return getResolver();
    }

    public static ContentResolver getAppContentResolver() {
        return getResolver();
    }

    // ---- network state ----

    private static NetworkCapabilities activeCapabilities() {
        try {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkOnline() {
        if (applicationContext == null) {
            return true;
        }
        NetworkCapabilities caps = activeCapabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static int getNetworkType() {
        NetworkCapabilities caps = applicationContext == null ? null : activeCapabilities();
        if (caps == null) {
            return NETWORK_NONE;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NETWORK_WIFI;
        }
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
            return NETWORK_ROAMING;
        }
        return NETWORK_MOBILE;
    }

    /** A metered link without an unmetered alternative counts as slow. */
    public static boolean isConnectionSlow() {
        NetworkCapabilities caps = applicationContext == null ? null : activeCapabilities();
        return caps != null && caps.getLinkDownstreamBandwidthKbps() > 0 && caps.getLinkDownstreamBandwidthKbps() < 150;
    }

    // ---- device class ----

    public static int getDeviceClass() {
        if (deviceClass == -1) {
            int cores = Runtime.getRuntime().availableProcessors();
            int memoryClass = 0;
            try {
                ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                memoryClass = am.getMemoryClass();
            } catch (Exception ignored) {
            }
            if (cores <= 2 || memoryClass <= 100) {
                deviceClass = DEVICE_CLASS_LOW;
            } else if (cores < 8 || memoryClass <= 160) {
                deviceClass = DEVICE_CLASS_AVERAGE;
            } else {
                deviceClass = DEVICE_CLASS_HIGH;
            }
        }
        return deviceClass;
    }

    public static boolean isLowEndDevice() {
        return getDeviceClass() == DEVICE_CLASS_LOW;
    }

    public static boolean isHighEndDevice() {
        return getDeviceClass() == DEVICE_CLASS_HIGH;
    }

    /** 2 when the night theme is on, 1 otherwise. */
    public static int getMode() {
        int night = applicationContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 2 : 1;
    }

    // ---- small bitmap cache for thumbnails ----

    public static Bitmap getCachedBitmap(String key) {
        return key == null ? null : bitmapCache.get(key);
    }

    public static void cacheBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromCache(String key) {
        return getCachedBitmap(key);
    }

    public static void putBitmapToCache(String key, Bitmap bitmap) {
        cacheBitmap(key, bitmap);
    }
}
