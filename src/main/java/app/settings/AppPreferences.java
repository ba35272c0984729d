/*
 * Holds the app's persisted preferences behind one lazily created instance, split across three
 * stores: a KeyValueStore for session data and two SharedPreferences files for general state and
 * user settings. Three inner classes each load one store into in-memory fields when they are
 * constructed, and most getters return those cached fields without touching disk. Most setters
 * follow one pattern: return early when the new value equals the cached one, update the cache at
 * once on the caller's thread, then queue a write of the same value on Utils.globalQueue's worker
 * thread. A smaller set of accessors skips the cache and reads or writes a store directly. The
 * clear methods wipe one store and reload its cached fields.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.KeyValueStore;
import com.cyvevo.ondjoss.components.SecurePreferences;

import app.chat.message.User;

import update.AppUpdate;

import app.util.AppLog;
import app.util.Utils;

import serialization.BinaryReader;

public class AppPreferences {

	/**
	 * volatile so that a thread which reads a non-null reference outside the lock in getInstance
	 * also sees a fully constructed object.
	 */
	private static volatile AppPreferences instance;
	/**
	 * Session store; SessionState loads from it and the session setters persist to it.
	 * clearSession wipes it.
	 */
	private final KeyValueStore store;
	/**
	 * Backs GeneralState plus a few uncached flags and counters; clearGeneralState wipes this
	 * file.
	 */
	private final SharedPreferences hashPrefs;
	/**
	 * Backs UserSettings plus a few uncached flags such as the showcase markers and
	 * push_registered; clearSettings wipes this file.
	 */
	private final SharedPreferences settingsPrefs;
	private final SessionState session;
	private final GeneralState general;
	private final UserSettings userSettings;

	/**
	 * Order matters: the three stores are assigned before the state objects, because each state
	 * constructor reads its store at once through the enclosing instance.
	 */
	private AppPreferences(Context context) {
		store = new KeyValueStore(context, "apppv2");
		hashPrefs = context.getSharedPreferences("858657904126761287bf1bfd0a61a764", Context.MODE_PRIVATE);
		settingsPrefs = context.getSharedPreferences("od_settings", Context.MODE_PRIVATE);
		session = new SessionState();
		general = new GeneralState();
		userSettings = new UserSettings();
	}

	/**
	 * Double-checked locking: the first null check skips the lock once the instance exists, and
	 * the second check, inside the lock, stops two threads that both saw null from each building
	 * an instance. AppShell.appContext must be set before the first call.
	 */
	public static AppPreferences getInstance() {
		// Reads the volatile field once into a local, so the common path performs one volatile
		// read.
		AppPreferences localInstance = instance;
		if (localInstance == null) {
			synchronized (AppPreferences.class) {
				localInstance = instance;
				if (localInstance == null) {
					localInstance = new AppPreferences(AppShell.appContext);
					instance = localInstance;
				}
			}
		}
		return localInstance;
	}

	/**
	 * Both return fixed values that depend on no stored data.
	 */
	public int getMinVersion() {
		return 1;
	}

	public boolean isLegacyMode() {
		return false;
	}

	/**
	 * Session fields cached from store; the constructor migrates the older SecurePreferences file
	 * before the first load.
	 */
	private class SessionState {

		private boolean firstTimeAppLaunched;
		private boolean needProfileInfo;
		private User currentUser;
		private boolean registrationCompleted;
		private int lastSendMessageId;

		private SessionState() {
			// Migrates values from the legacy preferences file, then clears it.
			SecurePreferences prefs = new SecurePreferences(AppShell.appContext, Utils.md5("AppPrefs"));
			// The migration runs only while the legacy file still holds first_time_app_launched.
			// prefs.clear() removes that key, so later launches go straight to loadFromPrefs.
			if (prefs.contains("first_time_app_launched")) {
				store.putBoolean("ftal", prefs.getBoolean("first_time_app_launched", true));
				store.putBoolean("npi", prefs.getBoolean("need_profile_info", false));
				// The legacy user was kept as JSON under an md5-hashed key; it is re-encoded here
				// in the Base64 binary form that loadFromPrefs decodes.
				String userStr = prefs.getString(Utils.md5("current_user"), null);
				if (!Utils.isBlank(userStr)) {
					User user = User.fromJson(userStr);
					if (user != null) {
						// Sets the lowest flag bit (value 1) before saving, the same bit
						// setCurrentUser requires on every non-null user.
						user.flags |= 1;
						// BinaryReader serves as the output buffer: serialize writes into it,
						// toByteArray collects the bytes, and cleanup runs after the Base64 string
						// is stored.
						BinaryReader r = new BinaryReader();
						user.serialize(r);
						store.putString("cu", Base64.encodeToString(r.toByteArray(), Base64.NO_WRAP));
						r.cleanup();
					}
				}
				// Copied before prefs.clear(), so all four legacy values are in store before the
				// legacy file is emptied.
				store.putBoolean("rc", prefs.getBoolean(Utils.md5("registration_completed"), false));
				prefs.clear();
			}
			// Runs on both paths, so migrated values are read back from store in the same way as
			// values saved on an earlier launch.
			loadFromPrefs();
		}

		/**
		 * Also called by clearSession after store.clear(), so each second argument is the value a
		 * reset session gets: first launch true, no profile info needed, no user, registration not
		 * completed, message id -1.
		 */
		private void loadFromPrefs() {
			firstTimeAppLaunched = store.getBoolean("ftal", true);
			needProfileInfo = store.getBoolean("npi", false);
			String userStr = store.getString("cu", null);
			// Reset first so a reload finds no user when the "cu" key is blank, instead of keeping
			// the previous one.
			currentUser = null;
			if (!Utils.isBlank(userStr)) {
				BinaryReader r = new BinaryReader(Base64.decode(userStr, Base64.NO_WRAP));
				User user = new User();
				r.setStrict(false);
				user.deserialize(r, true);
				currentUser = user;
			}
			registrationCompleted = store.getBoolean("rc", false);
			// Starts at -1, so the first decrementLastSendMessageId call on a fresh store returns
			// -2 and later calls return -3, -4 and so on.
			lastSendMessageId = store.getInt("last_send_message_id", -1);
		}
	}

	public boolean isFirstTimeAppLaunched() {
		return session.firstTimeAppLaunched;
	}

	/**
	 * A same-value call returns before any write is queued. Otherwise the cache changes at once
	 * and "ftal" is written later on the worker thread, so a read right after this call already
	 * sees the new value.
	 */
	public void setFirstTimeAppLaunched(boolean firstTimeAppLaunched) {
		if (session.firstTimeAppLaunched == firstTimeAppLaunched) {
			return;
		}
		session.firstTimeAppLaunched = firstTimeAppLaunched;
		Utils.globalQueue.runOnWorkerThread(() -> persistFirstTimeAppLaunched(firstTimeAppLaunched));
	}

	private void persistFirstTimeAppLaunched(boolean firstTimeAppLaunched) {
		store.putBoolean("ftal", firstTimeAppLaunched);
	}

	/**
	 * Returns the 16-byte key stored under "_d__k__" and creates it on first use. When the stored
	 * string is blank, 16 bytes from Utils.random are saved as Base64 and the raw array is
	 * returned. Unlike the cached setters, this reads and writes store on the caller's thread.
	 */
	public byte[] getOrCreateDeviceKey() {
		String s = store.getString("_d__k__", null);
		if (Utils.isBlank(s)) {
			byte[] key = new byte[16];
			Utils.random.nextBytes(key);
			s = Base64.encodeToString(key, Base64.NO_WRAP);
			store.putString("_d__k__", s);
			return key;
		} else {
			// Base64.decode builds a new array on every call, so each caller gets the same bytes
			// in its own array.
			return Base64.decode(s, Base64.NO_WRAP);
		}
	}

	public boolean isNeedProfileInfo() {
		return session.needProfileInfo;
	}

	public void setNeedProfileInfo(boolean needProfileInfo) {
		if (needProfileInfo == session.needProfileInfo) {
			return;
		}
		session.needProfileInfo = needProfileInfo;
		Utils.globalQueue.runOnWorkerThread(() -> persistNeedProfileInfo(needProfileInfo));
	}

	private void persistNeedProfileInfo(boolean needProfileInfo) {
		store.putBoolean("npi", needProfileInfo);
	}

	public User getCurrentUser() {
		return session.currentUser;
	}

	/**
	 * Returns the current user's id field, or 0 when no user is set.
	 */
	public int getCurrentUserVersion() {
		User u = getCurrentUser();
		return u == null ? 0 : u.id;
	}

	/**
	 * Accepts null to clear the user. A non-null user must have bit 1 set in flags; a user without
	 * it raises a RuntimeException here, and a second RuntimeException is posted through
	 * Utils.post. In that case nothing is cached or persisted.
	 */
	public void setCurrentUser(User currentUser) {
		if (currentUser != null) {
			if ((currentUser.flags & 1) == 0) {
				Utils.post(AppPreferences::throwNonSelfUserError);
				throw new RuntimeException("Fail to assign non self user to prefs lslkdop");
			}
		}
		// Cached before the write is queued, so getCurrentUser and isRegistrationCompleted reflect
		// the change right away.
		session.currentUser = currentUser;
		Utils.globalQueue.runOnWorkerThread(() -> persistCurrentUser(currentUser));
	}

	private static void throwNonSelfUserError() {
		throw new RuntimeException("Fail to assign non self user to prefs");
	}

	/**
	 * A null user is written as a null "cu" string and is not serialized; loadFromPrefs reads that
	 * as no user.
	 */
	private void persistCurrentUser(User currentUser) {
		if (currentUser == null) {
			store.putString("cu", null);
			return;
		}
		BinaryReader r = new BinaryReader();
		currentUser.serialize(r);
		store.putString("cu", Base64.encodeToString(r.toByteArray(), Base64.NO_WRAP));
		r.cleanup();
	}

	/**
	 * Needs both the flag and a current user. For example, after setCurrentUser(null) this returns
	 * false even while the stored flag is still true.
	 */
	public boolean isRegistrationCompleted() {
		return session.registrationCompleted && getCurrentUser() != null;
	}

	public void setRegistrationCompleted(boolean registrationCompleted) {
		if (session.registrationCompleted == registrationCompleted) {
			return;
		}
		session.registrationCompleted = registrationCompleted;
		Utils.globalQueue.runOnWorkerThread(() -> persistRegistrationCompleted(registrationCompleted));
	}

	private void persistRegistrationCompleted(boolean registrationCompleted) {
		store.putBoolean("rc", registrationCompleted);
	}

	/**
	 * synchronized so that the read, the decrement and the cache update happen as one step, and
	 * concurrent callers each get a distinct id. Each new value is queued for writing, so after a
	 * restart counting resumes from the last persisted id.
	 */
	public synchronized int decrementLastSendMessageId() {
		int id = session.lastSendMessageId - 1;
		session.lastSendMessageId = id;
		Utils.globalQueue.runOnWorkerThread(() -> persistLastSendMessageId(id));
		return id;
	}

	private void persistLastSendMessageId(int id) {
		store.putInt("last_send_message_id", id);
	}

	/**
	 * Cached values from hashPrefs, loaded at construction and again by clearGeneralState.
	 */
	private class GeneralState {

		private String lang;
		private long lastUpdateRequestTime;
		private String cachedHash;
		private int notificationChannelVersion;
		private String lastLocation;
		private int directCaptureCameraId;
		private String directCaptureCameraFm;
		private boolean stAuPicScShown;
		private boolean firstTimeMyStoryOpen;
		private boolean useLightTheme;
		private String lastUpdateVersion;
		private long dialogLoadOffsetId;
		private int totalLoadDiscussesCount;
		private int dialogLoadOffsetDate;
		private AppUpdate pendingUpdate;
		/**
		 * pushKey is loaded from and persisted to hashPrefs. secondaryKey exists only in memory
		 * and setPushKey resets it to null.
		 */
		private byte[] pushKey;
		private byte[] secondaryKey;

		private GeneralState() {
			loadFromPrefs();
		}

		private void loadFromPrefs() {
			// When the key is absent, including right after clearGeneralState, the language
			// defaults to the app's localized R.string.lang value.
			lang = hashPrefs.getString("lang", AppShell.getLocalizedString(R.string.lang));
			lastUpdateRequestTime = hashPrefs.getLong("last_update_request_time", 0);
			// The key is an opaque literal; persistCachedHash writes the same literal, so the two
			// must stay identical.
			cachedHash = hashPrefs.getString("3374d43ed160fabe2f7809110b4763e8", null);
			notificationChannelVersion = hashPrefs.getInt("notification_channel_version", 1);
			lastLocation = hashPrefs.getString("last_location", null);
			directCaptureCameraId = hashPrefs.getInt("direct_capture_camera_id", 1);
			directCaptureCameraFm = hashPrefs.getString("direct_capture_camera_fm", "off");
			stAuPicScShown = hashPrefs.getBoolean("st_au_pic_sc_shown", false);
			// first_time_my_story_open and use_light_theme default to true, so both start true on
			// a fresh install and after clearGeneralState.
			firstTimeMyStoryOpen = hashPrefs.getBoolean("first_time_my_story_open", true);
			useLightTheme = hashPrefs.getBoolean("use_light_theme", true);
			lastUpdateVersion = hashPrefs.getString("last_update_version", null);
			// The offset id and offset date default to -1 and the discuss count to 0 when nothing
			// is stored.
			dialogLoadOffsetId = hashPrefs.getLong("dialog_load_offset_id", -1);
			totalLoadDiscussesCount = hashPrefs.getInt("total_load_discusses_count", 0);
			dialogLoadOffsetDate = hashPrefs.getInt("dialog_load_offset_date", -1);
			// Cleared first, so a failure below cannot leave a half-filled update; the catch
			// resets it to null as well.
			pendingUpdate = null;
			try {
				// The string is Base64 without line wraps, in the form persistPendingUpdate
				// writes.
				String data = hashPrefs.getString("pending_update", null);
				if (data != null) {
					byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
					BinaryReader r = new BinaryReader(bytes);
					// Any Throwable from decoding or deserializing is logged and leaves no pending
					// update, so a bad entry does not stop the instance from being built.
					r.setStrict(false);
					pendingUpdate = new AppUpdate();
					pendingUpdate.deserialize(r, true);
				}
			} catch (Throwable t) {
				AppLog.logException(t);
				pendingUpdate = null;
			}
			// A pending update recorded for another build or before the last install is dropped.
			if (pendingUpdate != null) {
				// The defaults keep the update when a value is missing: a missing install time
				// becomes now, which is not earlier than the last install, and a missing version
				// code becomes 181, which passes the check below.
				long updateInstallTime = hashPrefs.getLong("pending_update_install_time", System.currentTimeMillis());
				int updatedVersionCode = hashPrefs.getInt("pending_update_version_code", 181);
				long lastAppUpdateTime = 0;
				try {
					PackageInfo pi = AppShell.appContext.getPackageManager().getPackageInfo(AppShell.appContext.getPackageName(), 0);
					// Takes the later of first install and last update. If the package lookup
					// fails, the time stays 0 and only the version-code test can drop the update.
					lastAppUpdateTime = Math.max(pi.firstInstallTime, pi.lastUpdateTime);
				} catch (Exception e) {
					AppLog.logException(e);
				}
				// Example: an update saved with install time 1000 while the package's
				// lastUpdateTime is 5000 is dropped, as is one whose stored version code is
				// anything other than 181. The stored entry is removed from hashPrefs right here,
				// not through the worker queue.
				if (updatedVersionCode != 181 || updateInstallTime < lastAppUpdateTime) {
					pendingUpdate = null;
					hashPrefs.edit().remove("pending_update").apply();
				}
			}
			// Stays null when no key is stored; if decoding throws, the failure is only logged and
			// pushKey also stays null.
			pushKey = null;
			try {
				String pkb64 = hashPrefs.getString("push_key", null);
				if (pkb64 != null) {
					pushKey = Base64.decode(pkb64, Base64.NO_WRAP);
				}
			} catch (Throwable t) {
				AppLog.logException(t);
			}
		}
	}

	/**
	 * Same pattern as the session setters, but the queued write goes to settingsPrefs and ends in
	 * an asynchronous apply.
	 */
	public void setLastUnlockTime(int lastUnlockTime) {
		if (userSettings.lastUnlockTime == lastUnlockTime) {
			return;
		}
		userSettings.lastUnlockTime = lastUnlockTime;
		Utils.globalQueue.runOnWorkerThread(() -> persistLastUnlockTime(lastUnlockTime));
	}

	public int getLastUnlockTime() {
		return userSettings.lastUnlockTime;
	}

	private void persistLastUnlockTime(int lastUnlockTime) {
		settingsPrefs.edit().putInt("last_unlock_time", lastUnlockTime).apply();
	}

	public boolean isDisplayNotifContentWhenLock() {
		return userSettings.displayNotifContentWhenLock;
	}

	public void setDisplayNotifContentWhenLock(boolean displayNotifContentWhenLock) {
		if (userSettings.displayNotifContentWhenLock == displayNotifContentWhenLock) {
			return;
		}
		userSettings.displayNotifContentWhenLock = displayNotifContentWhenLock;
		Utils.globalQueue.runOnWorkerThread(() -> persistDisplayNotifContentWhenLock(displayNotifContentWhenLock));
	}

	private void persistDisplayNotifContentWhenLock(boolean displayNotifContentWhenLock) {
		settingsPrefs.edit().putBoolean("display_notif_content_when_lock", displayNotifContentWhenLock).apply();
	}

	public boolean isEnterSends() {
		return userSettings.enterSends;
	}

	public void setEnterSends(boolean enterSends) {
		if (userSettings.enterSends == enterSends) {
			return;
		}
		userSettings.enterSends = enterSends;
		Utils.globalQueue.runOnWorkerThread(() -> persistEnterSends(enterSends));
	}

	private void persistEnterSends(boolean enterSends) {
		settingsPrefs.edit().putBoolean("enter_sends", enterSends).apply();
	}

	/**
	 * Cached values from settingsPrefs. Every field is volatile, so a value written on one thread
	 * is visible to reads on other threads without locking.
	 */
	private class UserSettings {

		private volatile boolean enterSends;
		private volatile boolean incognitoKeyboardEnabled;
		private volatile boolean useSystemEmoji;
		private volatile boolean useAccessCode;
		private volatile boolean useFingerprint;
		private volatile boolean screenshotAllowed;
		private volatile int accessCodeAutoLockDelay;
		private volatile int accessCodeLockType;
		private volatile String accessCodeHash;
		private volatile boolean appLocked;
		private volatile boolean displayNotifContentWhenLock;
		private volatile int lastUnlockTime;
		private volatile boolean saveToGallery;
		private volatile float fontSize;
		private volatile int mobileDlMask;
		private volatile int wifiDlMask;
		private volatile int roamingDlMask;
		private volatile int chatBgType;
		private volatile String chatBackground;
		private volatile boolean useMsgNotification;
		private volatile boolean msgNotificationVibe;
		private volatile boolean msgNotificationPriority;
		private volatile boolean contactJoinedNotif;
		private volatile boolean callVibe;
		private volatile int msgLedColor;
		private volatile String msgRingUri;
		private volatile String callRingUri;
		private volatile String msgNotifHash;
		private volatile String msgChannelId;
		private volatile boolean pinchToZoom;
		private volatile boolean shrinkPictures;
		private volatile int mediaPbSpeedIdx;
		private volatile boolean animatedEmoji;
		private volatile boolean readReceiptEnabled;
		private volatile boolean typingEnabled;
		private volatile boolean translationEnabled;

		private UserSettings() {
			loadFromPrefs();
		}

		/**
		 * Also called by clearSettings after the file is cleared, so each second argument is what
		 * a reset user gets: screenshots allowed, save to gallery on, LED colour red, and
		 * ringtones at the system default URIs.
		 */
		private void loadFromPrefs() {
			enterSends = settingsPrefs.getBoolean("enter_sends", false);
			incognitoKeyboardEnabled = settingsPrefs.getBoolean("incognito_keyboard_enabled", false);
			useSystemEmoji = settingsPrefs.getBoolean("use_system_emoji", false);
			useAccessCode = settingsPrefs.getBoolean("use_access_code", false);
			useFingerprint = settingsPrefs.getBoolean("use_fingerprint", false);
			screenshotAllowed = settingsPrefs.getBoolean("screenshot_allowed", true);
			accessCodeAutoLockDelay = settingsPrefs.getInt("access_code_auto_lock_delay", 0);
			accessCodeLockType = settingsPrefs.getInt("access_code_lock_type", -1);
			accessCodeHash = settingsPrefs.getString("access_code_hash", null);
			appLocked = settingsPrefs.getBoolean("app_locked", false);
			displayNotifContentWhenLock = settingsPrefs.getBoolean("display_notif_content_when_lock", false);
			lastUnlockTime = settingsPrefs.getInt("last_unlock_time", 0);
			saveToGallery = settingsPrefs.getBoolean("save_to_gallery", true);
			// font_size may be stored as an int, and getFloat then throws ClassCastException. The
			// int is read instead and rewritten as a float, so later loads take this first branch.
			try {
				fontSize = settingsPrefs.getFloat("font_size", 16);
			} catch (ClassCastException e) {
				e.printStackTrace();
				fontSize = settingsPrefs.getInt("font_size", 16);
				// The same edit removes the key and then puts the float, so after apply the key
				// holds a float.
				settingsPrefs.edit().remove("font_size").putFloat("font_size", fontSize).apply();
			} catch (Throwable t) {
				t.printStackTrace();
				fontSize = settingsPrefs.getInt("font_size", 16);
				settingsPrefs.edit().remove("font_size").putFloat("font_size", fontSize).apply();
			}
			// Bitmasks over bit positions 0 to 4: mobile defaults to bits 0 and 3 (value 9), Wi-Fi
			// to bits 0 through 4 (value 31), and roaming to no bits (0).
			mobileDlMask = settingsPrefs.getInt("mobile_dl_mask", (1 << 0) | (1 << 3));
			wifiDlMask = settingsPrefs.getInt("wifi_dl_mask", (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4));
			roamingDlMask = settingsPrefs.getInt("roaming_dl_mask", 0);
			chatBgType = settingsPrefs.getInt("chat_bg_type", 0);
			chatBackground = settingsPrefs.getString("chat_background", null);
			useMsgNotification = settingsPrefs.getBoolean("use_msg_notification", true);
			msgNotificationVibe = settingsPrefs.getBoolean("msg_notification_vibe", true);
			msgNotificationPriority = settingsPrefs.getBoolean("msg_notification_priority", true);
			contactJoinedNotif = settingsPrefs.getBoolean("contact_joined_notif", true);
			callVibe = settingsPrefs.getBoolean("call_vibe", true);
			msgLedColor = settingsPrefs.getInt("msg_led_color", Color.RED);
			// Defaults are the system default URIs as strings. setMsgRingUri and setCallRingUri
			// compare against RingtoneManager's actual defaults to decide whether to store a value
			// or remove the key.
			msgRingUri = settingsPrefs.getString("msg_ring_uri", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			callRingUri = settingsPrefs.getString("call_ring_uri", Settings.System.DEFAULT_RINGTONE_URI.toString());
			msgNotifHash = settingsPrefs.getString("msg_notif_hash", null);
			msgChannelId = settingsPrefs.getString("msg_channel_id", null);
			pinchToZoom = settingsPrefs.getBoolean("pinch_to_zoom", true);
			shrinkPictures = settingsPrefs.getBoolean("shrink_pictures", false);
			// -1 is the default when no speed index has been chosen.
			mediaPbSpeedIdx = settingsPrefs.getInt("media_pb_speed_idx", -1);
			animatedEmoji = settingsPrefs.getBoolean("animated_emoji", true);
			readReceiptEnabled = settingsPrefs.getBoolean("read_receipt_enabled", true);
			typingEnabled = settingsPrefs.getBoolean("typing_enabled", true);
			translationEnabled = settingsPrefs.getBoolean("translation_enabled", false);
		}
	}

	public boolean isIncognitoKeyboardEnabled() {
		return userSettings.incognitoKeyboardEnabled;
	}

	public void setIncognitoKeyboardEnabled(boolean incognitoKeyboardEnabled) {
		if (userSettings.incognitoKeyboardEnabled == incognitoKeyboardEnabled) {
			return;
		}
		userSettings.incognitoKeyboardEnabled = incognitoKeyboardEnabled;
		Utils.globalQueue.runOnWorkerThread(() -> persistIncognitoKeyboardEnabled(incognitoKeyboardEnabled));
	}

	private void persistIncognitoKeyboardEnabled(boolean incognitoKeyboardEnabled) {
		settingsPrefs.edit().putBoolean("incognito_keyboard_enabled", incognitoKeyboardEnabled).apply();
	}

	public boolean isUseSystemEmoji() {
		return userSettings.useSystemEmoji;
	}

	public void setUseSystemEmoji(boolean useSystemEmoji) {
		if (userSettings.useSystemEmoji == useSystemEmoji) {
			return;
		}
		userSettings.useSystemEmoji = useSystemEmoji;
		Utils.globalQueue.runOnWorkerThread(() -> persistUseSystemEmoji(useSystemEmoji));
	}

	private void persistUseSystemEmoji(boolean useSystemEmoji) {
		settingsPrefs.edit().putBoolean("use_system_emoji", useSystemEmoji).apply();
	}

	public boolean isUseAccessCode() {
		return userSettings.useAccessCode;
	}

	public void setUseAccessCode(boolean useAccessCode) {
		if (userSettings.useAccessCode == useAccessCode) {
			return;
		}
		userSettings.useAccessCode = useAccessCode;
		Utils.globalQueue.runOnWorkerThread(() -> persistUseAccessCode(useAccessCode));
	}

	private void persistUseAccessCode(boolean useAccessCode) {
		settingsPrefs.edit().putBoolean("use_access_code", useAccessCode).apply();
	}

	public boolean isUseFingerprint() {
		return userSettings.useFingerprint;
	}

	public void setUseFingerprint(boolean useFingerprint) {
		if (userSettings.useFingerprint == useFingerprint) {
			return;
		}
		userSettings.useFingerprint = useFingerprint;
		Utils.globalQueue.runOnWorkerThread(() -> persistUseFingerprint(useFingerprint));
	}

	private void persistUseFingerprint(boolean useFingerprint) {
		settingsPrefs.edit().putBoolean("use_fingerprint", useFingerprint).apply();
	}

	public boolean isScreenshotAllowed() {
		return userSettings.screenshotAllowed;
	}

	public void setScreenshotAllowed(boolean screenshotAllowed) {
		if (userSettings.screenshotAllowed == screenshotAllowed) {
			return;
		}
		userSettings.screenshotAllowed = screenshotAllowed;
		Utils.globalQueue.runOnWorkerThread(() -> persistScreenshotAllowed(screenshotAllowed));
	}

	private void persistScreenshotAllowed(boolean screenshotAllowed) {
		settingsPrefs.edit().putBoolean("screenshot_allowed", screenshotAllowed).apply();
	}

	public int getAccessCodeAutoLockDelay() {
		return userSettings.accessCodeAutoLockDelay;
	}

	public void setAccessCodeAutoLockDelay(int accessCodeAutoLockDelay) {
		if (userSettings.accessCodeAutoLockDelay == accessCodeAutoLockDelay) {
			return;
		}
		userSettings.accessCodeAutoLockDelay = accessCodeAutoLockDelay;
		Utils.globalQueue.runOnWorkerThread(() -> persistAccessCodeAutoLockDelay(accessCodeAutoLockDelay));
	}

	private void persistAccessCodeAutoLockDelay(int accessCodeAutoLockDelay) {
		settingsPrefs.edit().putInt("access_code_auto_lock_delay", accessCodeAutoLockDelay).apply();
	}

	public int getAccessCodeLockType() {
		return userSettings.accessCodeLockType;
	}

	public void setAccessCodeLockType(int accessCodeLockType) {
		if (userSettings.accessCodeLockType == accessCodeLockType) {
			return;
		}
		userSettings.accessCodeLockType = accessCodeLockType;
		Utils.globalQueue.runOnWorkerThread(() -> persistAccessCodeLockType(accessCodeLockType));
	}

	private void persistAccessCodeLockType(int accessCodeLockType) {
		// Concatenation gives "access_code_lock_type", the same key loadFromPrefs reads.
		settingsPrefs.edit().putInt("access_code_lock_" + "type", accessCodeLockType).apply();
	}

	public String getAccessCodeHash() {
		return userSettings.accessCodeHash;
	}

	/**
	 * The null-safe comparison allows null to be set and compared. Persisting null passes null to
	 * putString, which SharedPreferences treats as removing the key.
	 */
	public void setAccessCodeHash(String accessCodeHash) {
		if (Utils.equalsNullSafe(userSettings.accessCodeHash, accessCodeHash)) {
			return;
		}
		userSettings.accessCodeHash = accessCodeHash;
		Utils.globalQueue.runOnWorkerThread(() -> persistAccessCodeHash(accessCodeHash));
	}

	private void persistAccessCodeHash(String accessCodeHash) {
		settingsPrefs.edit().putString("access_code_hash", accessCodeHash).apply();
	}

	public boolean isAppLocked() {
		return userSettings.appLocked;
	}

	public void setAppLocked(boolean appLocked) {
		if (userSettings.appLocked == appLocked) {
			return;
		}
		userSettings.appLocked = appLocked;
		Utils.globalQueue.runOnWorkerThread(() -> persistAppLocked(appLocked));
	}

	private void persistAppLocked(boolean appLocked) {
		settingsPrefs.edit().putBoolean("app_locked", appLocked).apply();
	}

	public float getFontSize() {
		return userSettings.fontSize;
	}

	/**
	 * Compared with ==, so setting the same float again queues no write.
	 */
	public void setFontSize(float fontSize) {
		if (userSettings.fontSize == fontSize) {
			return;
		}
		userSettings.fontSize = fontSize;
		Utils.globalQueue.runOnWorkerThread(() -> persistFontSize(fontSize));
	}

	private void persistFontSize(float fontSize) {
		settingsPrefs.edit().putFloat("font_size" , fontSize).apply();
	}

	public boolean isSaveToGallery() {
		return userSettings.saveToGallery;
	}

	public void setSaveToGallery(boolean saveToGallery) {
		if (userSettings.saveToGallery == saveToGallery) {
			return;
		}
		userSettings.saveToGallery = saveToGallery;
		Utils.globalQueue.runOnWorkerThread(() -> persistSaveToGallery(saveToGallery));
	}

	private void persistSaveToGallery(boolean saveToGallery) {
		settingsPrefs.edit().putBoolean("save_to_gallery", saveToGallery).apply();
	}

	/**
	 * Uncached: every call reads or writes hashPrefs directly, and writes go through
	 * SharedPreferences' own asynchronous apply instead of the worker queue.
	 */
	public boolean isContactsUpdatedToV2() {
		return hashPrefs.getBoolean("contacts_updated_to_v2", false);
	}

	public void setContactsUpdatedToV2(boolean contactsUpdatedToV2) {
		hashPrefs.edit().putBoolean("contacts_updated_to_v2", contactsUpdatedToV2).apply();
	}

	/**
	 * Defaults to true until something sets the flag.
	 */
	public boolean isShouldDisplayNewIndicatorOnIxleza() {
		return hashPrefs.getBoolean("should_display_new_indicator_on_ixleza", true);
	}

	public void setShouldDisplayNewIndicatorOnIxleza(boolean shouldDisplayNewIndicatorOnIxleza) {
		hashPrefs.edit().putBoolean("should_display_new_indicator_on_ixleza", shouldDisplayNewIndicatorOnIxleza).apply();
	}

	public int getNotifDismissDate() {
		return hashPrefs.getInt("notif_dismiss_date", 0);
	}

	public void setNotifDismissDate(int notifDismissDate) {
		hashPrefs.edit().putInt("notif_dismiss_date", notifDismissDate).apply();
	}

	/**
	 * Stores one int per dialog under "dismiss_date_" plus the id; for example, dialog 42 uses
	 * "dismiss_date_42". A dialog with no entry reads as 0, and clearGeneralState wipes every
	 * entry.
	 */
	public void setDismissDate(long dialogId, int date) {
		hashPrefs.edit().putInt("dismiss_date_" + dialogId, date).apply();
	}

	public int getDismissDate(long dialogId) {
		return hashPrefs.getInt("dismiss_date_" + dialogId, 0);
	}

	/**
	 * Defaults to 60 when unset.
	 */
	public int getNotifRepeatMinutes() {
		return hashPrefs.getInt("notif_repeat_minutes", 60);
	}

	public void setNotifRepeatMinutes(int notifRepeatMinutes) {
		hashPrefs.edit().putInt("notif_repeat_minutes", notifRepeatMinutes).apply();
	}

	/**
	 * A blank cached version is replaced with "2.2.8" through the setter, so the first such read
	 * caches that value and queues its write. Later reads return it unchanged.
	 */
	public String getLastUpdateVersion() {
		if (Utils.isBlank(general.lastUpdateVersion)) {
			setLastUpdateVersion("2.2.8");
		}
		return general.lastUpdateVersion;
	}

	public void setLastUpdateVersion(String lastUpdateVersion) {
		if (Utils.equalsNullSafe(lastUpdateVersion, general.lastUpdateVersion)) {
			return;
		}
		general.lastUpdateVersion = lastUpdateVersion;
		Utils.globalQueue.runOnWorkerThread(() -> persistLastUpdateVersion(lastUpdateVersion));
	}

	private void persistLastUpdateVersion(String lastUpdateVersion) {
		hashPrefs.edit().putString("last_update_version", lastUpdateVersion).apply();
	}

	public boolean isMsgNotificationVibe() {
		return userSettings.msgNotificationVibe;
	}

	public void setMsgNotificationVibe(boolean msgNotificationVibe) {
		if (userSettings.msgNotificationVibe == msgNotificationVibe) {
			return;
		}
		userSettings.msgNotificationVibe = msgNotificationVibe;
		Utils.globalQueue.runOnWorkerThread(() -> persistMsgNotificationVibe(msgNotificationVibe));
	}

	private void persistMsgNotificationVibe(boolean msgNotificationVibe) {
		settingsPrefs.edit().putBoolean("msg_notification_vibe", msgNotificationVibe).apply();
	}

	public boolean isStoriesLoaded() {
		return hashPrefs.getBoolean("stories_loaded", false);
	}

	public void setStoriesLoaded(boolean storiesLoaded) {
		hashPrefs.edit().putBoolean("stories_loaded", storiesLoaded).apply();
	}

	public String getMsgRingUri() {
		return userSettings.msgRingUri;
	}

	/**
	 * When the chosen sound equals the system's current default notification sound, msg_ring_uri
	 * is removed instead of stored. After a restart, loadFromPrefs then falls back to
	 * DEFAULT_NOTIFICATION_URI. Until then, the cache keeps the exact string passed in.
	 */
	public void setMsgRingUri(String msgRingUri) {
		if (userSettings.msgRingUri.equals(msgRingUri)) {
			return;
		}
		userSettings.msgRingUri = msgRingUri;
		// String.valueOf turns a null default URI into "null", so the comparison still works when
		// the system reports no default.
		if (String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(AppShell.appContext, RingtoneManager.TYPE_NOTIFICATION)).equals(msgRingUri)) {
			Utils.globalQueue.runOnWorkerThread(this::clearMsgRingUri);
		} else {
			Utils.globalQueue.runOnWorkerThread(() -> persistMsgRingUri(msgRingUri));
		}
	}

	private void persistMsgRingUri(String msgRingUri) {
		settingsPrefs.edit().putString("msg_ring_uri", msgRingUri).apply();
	}

	private void clearMsgRingUri() {
		settingsPrefs.edit().remove("msg_ring_uri").apply();
	}

	public String getCallRingUri() {
		return userSettings.callRingUri;
	}

	/**
	 * Works like setMsgRingUri, but for the ringtone: a value matching the system default ringtone
	 * removes call_ring_uri, so the next load falls back to DEFAULT_RINGTONE_URI.
	 */
	public void setCallRingUri(String callRingUri) {
		if (userSettings.callRingUri.equals(callRingUri)) {
			return;
		}
		userSettings.callRingUri = callRingUri;
		Uri u = RingtoneManager.getActualDefaultRingtoneUri(AppShell.appContext, RingtoneManager.TYPE_RINGTONE);
		if (String.valueOf(u).equals(callRingUri)) {
			Utils.globalQueue.runOnWorkerThread(this::clearCallRingUri);
		} else {
			Utils.globalQueue.runOnWorkerThread(() -> persistCallRingUri(callRingUri));
		}
	}

	private void persistCallRingUri(String callRingUri) {
		settingsPrefs.edit().putString("call_ring_uri", callRingUri).apply();
	}

	private void clearCallRingUri() {
		settingsPrefs.edit().remove("call_ring_uri").apply();
	}

	public void setLastReloadStatusesTime(long lastReloadStatusesTime) {
		hashPrefs.edit().putLong("last_reload_statuses_time", lastReloadStatusesTime).apply();
	}

	public long getLastReloadStatusesTime() {
		return hashPrefs.getLong("last_reload_statuses_time", 0L);
	}

	public void setNeedContactsStatuses(boolean needContactsStatuses) {
		hashPrefs.edit().putBoolean("need_contacts_statuses", needContactsStatuses).apply();
	}

	public boolean isNeedContactsStatuses() {
		return hashPrefs.getBoolean("need_contacts_statuses", false);
	}

	public void setLastContactsSyncTime(int lastContactsSyncTime) {
		hashPrefs.edit().putInt("last_contacts_sync_time", lastContactsSyncTime).apply();
	}

	public int getLastContactsSyncTime() {
		return hashPrefs.getInt("last_contacts_sync_time", 0);
	}

	public boolean isMsgNotificationPriority() {
		return userSettings.msgNotificationPriority;
	}

	public void setMsgNotificationPriority(boolean msgNotificationPriority) {
		if (userSettings.msgNotificationPriority == msgNotificationPriority) {
			return;
		}
		userSettings.msgNotificationPriority = msgNotificationPriority;
		Utils.globalQueue.runOnWorkerThread(() -> persistMsgNotificationPriority(msgNotificationPriority));
	}

	private void persistMsgNotificationPriority(boolean msgNotificationPriority) {
		settingsPrefs.edit().putBoolean("msg_notification_priority", msgNotificationPriority).apply();
	}

	public boolean isMagicShowCaseOk() {
		return settingsPrefs.getBoolean("magic_show_case_ok", false);
	}

	/**
	 * These markers can only be set to true; they return to false only when clearSettings empties
	 * the file.
	 */
	public void setMagicShowCaseOk() {
		settingsPrefs.edit().putBoolean("magic_show_case_ok", true).apply();
	}

	public boolean isPrivacyShowCaseOk() {
		return settingsPrefs.getBoolean("privacy_show_case_ok", false);
	}

	public void setPrivacyShowCaseOk() {
		settingsPrefs.edit().putBoolean("privacy_show_case_ok", true).apply();
	}

	public boolean isScreencastShowcaseOk() {
		return settingsPrefs.getBoolean("screencast_showcase_ok", false);
	}

	public void setScreencastShowcaseOk() {
		settingsPrefs.edit().putBoolean("screencast_showcase_ok", true).apply();
	}

	public boolean isContactJoinedNotif() {
		return userSettings.contactJoinedNotif;
	}

	public void setContactJoinedNotif(boolean contactJoinedNotif) {
		if (userSettings.contactJoinedNotif == contactJoinedNotif) {
			return;
		}
		userSettings.contactJoinedNotif = contactJoinedNotif;
		Utils.globalQueue.runOnWorkerThread(() -> persistContactJoinedNotif(contactJoinedNotif));
	}

	private void persistContactJoinedNotif(boolean contactJoinedNotif) {
		settingsPrefs.edit().putBoolean("contact_joined_notif", contactJoinedNotif).apply();
	}

	public boolean isCallVibe() {
		return userSettings.callVibe;
	}

	public void setCallVibe(boolean vibe) {
		if (userSettings.callVibe == vibe) {
			return;
		}
		userSettings.callVibe = vibe;
		Utils.globalQueue.runOnWorkerThread(() -> persistCallVibe(vibe));
	}

	private void persistCallVibe(boolean callVibe) {
		settingsPrefs.edit().putBoolean("call_vibe", callVibe).apply();
	}

	public int getMsgLedColor() {
		return userSettings.msgLedColor;
	}

	public void setMsgLedColor(int msgLedColor) {
		if (userSettings.msgLedColor == msgLedColor) {
			return;
		}
		userSettings.msgLedColor = msgLedColor;
		Utils.globalQueue.runOnWorkerThread(() -> persistMsgLedColor(msgLedColor));
	}

	private void persistMsgLedColor(int color) {
		settingsPrefs.edit().putInt("msg_led_color", color).apply();
	}

	public String getMsgNotifHash() {
		return userSettings.msgNotifHash;
	}

	public void setMsgNotifHash(String msgNotifHash) {
		if (Utils.equalsNullSafe(userSettings.msgNotifHash, msgNotifHash)) {
			return;
		}
		userSettings.msgNotifHash = msgNotifHash;
		Utils.globalQueue.runOnWorkerThread(() -> persistMsgNotifHash(msgNotifHash));
	}

	private void persistMsgNotifHash(String msgNotifHash) {
		settingsPrefs.edit().putString("msg_notif_hash", msgNotifHash).apply();
	}

	public String getMsgChannelId() {
		return userSettings.msgChannelId;
	}

	public void setMsgChannelId(String msgChannelId) {
		if (Utils.equalsNullSafe(userSettings.msgChannelId, msgChannelId)) {
			return;
		}
		userSettings.msgChannelId = msgChannelId;
		Utils.globalQueue.runOnWorkerThread(() -> persistMsgChannelId(msgChannelId));
	}

	private void persistMsgChannelId(String msgChannelId) {
		settingsPrefs.edit().putString("msg_channel_id", msgChannelId).apply();
	}

	public boolean isUseMsgNotification() {
		return userSettings.useMsgNotification;
	}

	public void setUseMsgNotification(boolean useMsgNotification) {
		if (userSettings.useMsgNotification == useMsgNotification) {
			return;
		}
		userSettings.useMsgNotification = useMsgNotification;
		Utils.globalQueue.runOnWorkerThread(() -> persistUseMsgNotification(useMsgNotification));
	}

	private void persistUseMsgNotification(boolean useMsgNotification) {
		settingsPrefs.edit().putBoolean("use_msg_notification", useMsgNotification).apply();
	}

	public int getMobileDlMask() {
		return userSettings.mobileDlMask;
	}

	public void setMobileDlMask(int mobileDlMask) {
		if (userSettings.mobileDlMask == mobileDlMask) {
			return;
		}
		userSettings.mobileDlMask = mobileDlMask;
		Utils.globalQueue.runOnWorkerThread(() -> persistMobileDlMask(mobileDlMask));
	}

	private void persistMobileDlMask(int mobileDlMask) {
		settingsPrefs.edit().putInt("mobile_dl_mask", mobileDlMask).apply();
	}

	public int getWifiDlMask() {
		return userSettings.wifiDlMask;
	}

	public void setWifiDlMask(int wifiDlMask) {
		if (userSettings.wifiDlMask == wifiDlMask) {
			return;
		}
		userSettings.wifiDlMask = wifiDlMask;
		Utils.globalQueue.runOnWorkerThread(() -> persistWifiDlMask(wifiDlMask));
	}

	private void persistWifiDlMask(int wifiDlMask) {
		settingsPrefs.edit().putInt("wifi_dl_mask", wifiDlMask).apply();
	}

	public int getRoamingDlMask() {
		return userSettings.roamingDlMask;
	}

	public void setRoamingDlMask(int roamingDlMask) {
		if (userSettings.roamingDlMask == roamingDlMask) {
			return;
		}
		userSettings.roamingDlMask = roamingDlMask;
		Utils.globalQueue.runOnWorkerThread(() -> persistRoamingDlMask(roamingDlMask));
	}

	private void persistRoamingDlMask(int roamingDlMask) {
		settingsPrefs.edit().putInt("roaming_dl_mask", roamingDlMask).apply();
	}

	public String getChatBackground() {
		return userSettings.chatBackground;
	}

	public void setChatBackground(String chatBackground) {
		if (Utils.equalsNullSafe(userSettings.chatBackground, chatBackground)) {
			return;
		}
		userSettings.chatBackground = chatBackground;
		Utils.globalQueue.runOnWorkerThread(() -> persistChatBackground(chatBackground));
	}

	private void persistChatBackground(String chatBackground) {
		settingsPrefs.edit().putString("chat_background", chatBackground).apply();
	}

	public int getChatBgType() {
		return userSettings.chatBgType;
	}

	public void setChatBgType(int chatBgType) {
		if (userSettings.chatBgType == chatBgType) {
			return;
		}
		userSettings.chatBgType = chatBgType;
		Utils.globalQueue.runOnWorkerThread(() -> persistChatBgType(chatBgType));
	}

	private void persistChatBgType(int chatBgType) {
		settingsPrefs.edit().putInt("chat_bg_type", chatBgType).apply();
	}

	/**
	 * Clears the file, then reloads. apply updates the in-memory SharedPreferences at once, so the
	 * reload already sees empty data and every cached field takes its default from
	 * GeneralState.loadFromPrefs. secondaryKey is not touched by the reload.
	 */
	public void clearGeneralState() {
		hashPrefs.edit().clear().apply();
		general.loadFromPrefs();
	}

	/**
	 * Clears store and reloads the session fields from it, so each field takes its default from
	 * SessionState.loadFromPrefs when the store no longer has a value. The legacy migration does
	 * not run again, because it lives only in the SessionState constructor.
	 */
	public void clearSession() {
		store.clear();
		session.loadFromPrefs();
	}

	/**
	 * Clears settingsPrefs, including uncached keys such as push_registered and the showcase
	 * markers, then reloads UserSettings to its defaults.
	 */
	public void clearSettings() {
		settingsPrefs.edit().clear().apply();
		userSettings.loadFromPrefs();
	}

	public String getLang() {
		return general.lang;
	}

	public void setLang(String lang) {
		if (Utils.equalsNullSafe(general.lang, lang)) {
			return;
		}
		general.lang = lang;
		Utils.globalQueue.runOnWorkerThread(() -> persistLang(lang));
	}

	private void persistLang(String lang) {
		hashPrefs.edit().putString("lang", lang).apply();
	}

	/**
	 * Returns comma-separated language codes. When nothing is stored, the default is the current
	 * cached language; if that is blank, the localized R.string.lang is used. Example: a stored
	 * "en,fr" returns ["en", "fr"].
	 */
	public String[] getLangsToIgnoreOnTranslate() {
		String langs = settingsPrefs.getString("lang_to_ignore_on_translate", getLang());
		if (Utils.isBlank(langs)) {
			langs = AppShell.getLocalizedString(R.string.lang);
		}
		return langs.split(",");
	}

	/**
	 * An empty string is ignored, so this method never stores an empty list.
	 */
	public void setLangToIgnoreOnTranslate(String langs) {
		if (langs.length() == 0) {
			return;
		}
		settingsPrefs.edit().putString("lang_to_ignore_on_translate", langs).apply();
	}

	public long getDialogLoadOffsetId() {
		return general.dialogLoadOffsetId;
	}

	public void setDialogLoadOffsetId(long dialogLoadOffsetId) {
		if (general.dialogLoadOffsetId == dialogLoadOffsetId) {
			return;
		}
		general.dialogLoadOffsetId = dialogLoadOffsetId;
		Utils.globalQueue.runOnWorkerThread(() -> persistDialogLoadOffsetId(dialogLoadOffsetId));
	}

	private void persistDialogLoadOffsetId(long dialogLoadOffsetId) {
		hashPrefs.edit().putLong("dialog_load_offset_id", dialogLoadOffsetId).apply();
	}

	public int getTotalLoadDiscussesCount() {
		return general.totalLoadDiscussesCount;
	}

	public void setTotalLoadDiscussesCount(int totalLoadDiscussesCount) {
		if (general.totalLoadDiscussesCount == totalLoadDiscussesCount) {
			return;
		}
		general.totalLoadDiscussesCount = totalLoadDiscussesCount;
		Utils.globalQueue.runOnWorkerThread(() -> persistTotalLoadDiscussesCount(totalLoadDiscussesCount));
	}

	private void persistTotalLoadDiscussesCount(int totalLoadDiscussesCount) {
		hashPrefs.edit().putInt("total_load_discusses_count", totalLoadDiscussesCount).apply();
	}

	public int getDialogLoadOffsetDate() {
		return general.dialogLoadOffsetDate;
	}

	public void setDialogLoadOffsetDate(int dialogLoadOffsetDate) {
		if (general.dialogLoadOffsetDate == dialogLoadOffsetDate) {
			return;
		}
		general.dialogLoadOffsetDate = dialogLoadOffsetDate;
		Utils.globalQueue.runOnWorkerThread(() -> persistDialogLoadOffsetDate(dialogLoadOffsetDate));
	}

	private void persistDialogLoadOffsetDate(int dialogLoadOffsetDate) {
		hashPrefs.edit().putInt("dialog_load_offset_date", dialogLoadOffsetDate).apply();
	}

	public boolean isFirstTimeMyStoryOpen() {
		return general.firstTimeMyStoryOpen;
	}

	public void setFirstTimeMyStoryOpen(boolean firstTimeMyStoryOpen) {
		if (firstTimeMyStoryOpen == general.firstTimeMyStoryOpen) {
			return;
		}
		general.firstTimeMyStoryOpen = firstTimeMyStoryOpen;
		Utils.globalQueue.runOnWorkerThread(() -> persistFirstTimeMyStoryOpen(firstTimeMyStoryOpen));
	}

	private void persistFirstTimeMyStoryOpen(boolean firstTimeMyStoryOpen) {
		hashPrefs.edit().putBoolean("first_time_my_story_open", firstTimeMyStoryOpen).apply();
	}

	public boolean isStAuPicScShown() {
		return general.stAuPicScShown;
	}

	/**
	 * Stored under st_au_pic_sc_shown, the key GeneralState.loadFromPrefs reads, despite the
	 * parameter's longer name.
	 */
	public void setStAuPicScShown(boolean storyAutoPicSortCutShown) {
		if (storyAutoPicSortCutShown == general.stAuPicScShown) {
			return;
		}
		general.stAuPicScShown = storyAutoPicSortCutShown;
		Utils.globalQueue.runOnWorkerThread(() -> persistStAuPicScShown(storyAutoPicSortCutShown));
	}

	private void persistStAuPicScShown(boolean storyAutoPicSortCutShown) {
		hashPrefs.edit().putBoolean("st_au_pic_sc_shown", storyAutoPicSortCutShown).apply();
	}

	public String getDirectCaptureCameraFm() {
		return general.directCaptureCameraFm;
	}

	public void setDirectCaptureCameraFm(String directCaptureCameraFm) {
		if (Utils.equalsNullSafe(general.directCaptureCameraFm, directCaptureCameraFm)) {
			return;
		}
		general.directCaptureCameraFm = directCaptureCameraFm;
		Utils.globalQueue.runOnWorkerThread(() -> persistDirectCaptureCameraFm(directCaptureCameraFm));
	}

	private void persistDirectCaptureCameraFm(String directCaptureCameraFm) {
		hashPrefs.edit().putString("direct_capture_camera_fm", directCaptureCameraFm).apply();
	}

	public int getDirectCaptureCameraId() {
		return general.directCaptureCameraId;
	}

	public void setDirectCaptureCameraId(int directCaptureCameraId) {
		if (general.directCaptureCameraId == directCaptureCameraId) {
			return;
		}
		general.directCaptureCameraId = directCaptureCameraId;
		Utils.globalQueue.runOnWorkerThread(() -> persistDirectCaptureCameraId(directCaptureCameraId));
	}

	private void persistDirectCaptureCameraId(int directCaptureCameraId) {
		hashPrefs.edit().putInt("direct_capture_camera_id", directCaptureCameraId).apply();
	}

	public String getLastLocation() {
		return general.lastLocation;
	}

	public void setLastLocation(String lastLocation) {
		if (Utils.equalsNullSafe(general.lastLocation, lastLocation)) {
			return;
		}
		general.lastLocation = lastLocation;
		Utils.globalQueue.runOnWorkerThread(() -> persistLastLocation(lastLocation));
	}

	private void persistLastLocation(String lastLocation) {
		hashPrefs.edit().putString("last_location", lastLocation).apply();
	}

	public int getNotificationChannelVersion() {
		return general.notificationChannelVersion;
	}

	public void setNotificationChannelVersion(int notificationChannelVersion) {
		if (general.notificationChannelVersion == notificationChannelVersion) {
			return;
		}
		general.notificationChannelVersion = notificationChannelVersion;
		Utils.globalQueue.runOnWorkerThread(() -> persistNotificationChannelVersion(notificationChannelVersion));
	}

	private void persistNotificationChannelVersion(int notificationChannelVersion) {
		hashPrefs.edit().putInt("notification_channel_version", notificationChannelVersion).apply();
	}

	public String getCachedHash() {
		return general.cachedHash;
	}

	public void setCachedHash(String cachedHash) {
		if (Utils.equalsNullSafe(general.cachedHash, cachedHash)) {
			return;
		}
		general.cachedHash = cachedHash;
		Utils.globalQueue.runOnWorkerThread(() -> persistCachedHash(cachedHash));
	}

	private void persistCachedHash(String cachedHash) {
		hashPrefs.edit().putString("3374d43ed160fabe2f7809110b4763e8", cachedHash).apply();
	}

	/**
	 * Read and written through store directly, with no cached field and no worker-thread hop.
	 */
	public String getSentCodeHash() {
		return store.getString("sent_code_hash", null);
	}

	public void setSentCodeHash(String sentCodeHash) {
		store.putString("sent_code_hash", sentCodeHash);
	}

	public long getLastUpdateRequestTime() {
		return general.lastUpdateRequestTime;
	}

	public void setLastUpdateRequestTime(long lastUpdateRequestTime) {
		if (general.lastUpdateRequestTime == lastUpdateRequestTime) {
			return;
		}
		general.lastUpdateRequestTime = lastUpdateRequestTime;
		Utils.globalQueue.runOnWorkerThread(() -> persistLastUpdateRequestTime(lastUpdateRequestTime));
	}

	private void persistLastUpdateRequestTime(long lastUpdateRequestTime) {
		hashPrefs.edit().putLong("last_update_request_time", lastUpdateRequestTime).apply();
	}

	public boolean isUseLightTheme() {
		return general.useLightTheme;
	}

	public void setUseLightTheme(boolean useLightTheme) {
		if (general.useLightTheme == useLightTheme) {
			return;
		}
		general.useLightTheme = useLightTheme;
		Utils.globalQueue.runOnWorkerThread(() -> persistUseLightTheme(useLightTheme));
	}

	private void persistUseLightTheme(boolean useLightTheme) {
		hashPrefs.edit().putBoolean("use_light_theme", useLightTheme).apply();
	}

	/**
	 * Also uncached in store; each call goes to the store directly.
	 */
	public boolean isBlockedUsersLoaded() {
		return store.getBoolean("blocked_users_loaded", false);
	}

	public void setBlockedUsersLoaded(boolean blockedUsersLoaded) {
		store.putBoolean("blocked_users_loaded", blockedUsersLoaded);
	}

	public byte[] getPushKey() {
		return general.pushKey;
	}

	/**
	 * Always updates and persists, with no same-value check. It also clears the in-memory
	 * secondary key, so getMessagePushKey returns null until setSecondaryKey runs again.
	 */
	public void setPushKey(byte[] value) {
		general.pushKey = value;
		general.secondaryKey = null;
		Utils.globalQueue.runOnWorkerThread(() -> persistPushKey(value));
	}

	private void persistPushKey(byte[] value) {
		// null or a zero-length array is stored as a null string, which removes push_key, so the
		// next load leaves pushKey null.
		hashPrefs.edit().putString("push_key", value != null && value.length != 0 ? Base64.encodeToString(value, Base64.NO_WRAP) : null).apply();
	}

	/**
	 * Kept in settingsPrefs, so clearSettings resets it to false, while the push key itself lives
	 * in hashPrefs and is cleared by clearGeneralState.
	 */
	public boolean isPushRegistered() {
		return settingsPrefs.getBoolean("push_registered", false);
	}

	public void setPushRegistered(boolean pushRegistered) {
		settingsPrefs.edit().putBoolean("push_registered", pushRegistered).apply();
	}

	public boolean isPinchToZoom() {
		return userSettings.pinchToZoom;
	}

	public void setPinchToZoom(boolean pinchToZoom) {
		if (userSettings.pinchToZoom == pinchToZoom) {
			return;
		}
		userSettings.pinchToZoom = pinchToZoom;
		Utils.globalQueue.runOnWorkerThread(() -> persistPinchToZoom(pinchToZoom));
	}

	private void persistPinchToZoom(boolean pinchToZoom) {
		settingsPrefs.edit().putBoolean("pinch_to_zoom", pinchToZoom).apply();
	}

	public boolean isShrinkPictures() {
		return userSettings.shrinkPictures;
	}

	public void setShrinkPictures(boolean shrinkPictures) {
		if (userSettings.shrinkPictures == shrinkPictures) {
			return;
		}
		userSettings.shrinkPictures = shrinkPictures;
		Utils.globalQueue.runOnWorkerThread(() -> persistShrinkPictures(shrinkPictures));
	}

	private void persistShrinkPictures(boolean shrinkPictures) {
		settingsPrefs.edit().putBoolean("shrink_pictures", shrinkPictures).apply();
	}

	public int getMediaPbSpeedIdx() {
		return userSettings.mediaPbSpeedIdx;
	}

	public void setMediaPbSpeedIdx(int mediaPbSpeedIdx) {
		if (userSettings.mediaPbSpeedIdx == mediaPbSpeedIdx) {
			return;
		}
		userSettings.mediaPbSpeedIdx = mediaPbSpeedIdx;
		Utils.globalQueue.runOnWorkerThread(() -> persistMediaPbSpeedIdx(mediaPbSpeedIdx));
	}

	private void persistMediaPbSpeedIdx(int mediaPbSpeedIdx) {
		settingsPrefs.edit().putInt("media_pb_speed_idx", mediaPbSpeedIdx).apply();
	}

	public boolean isAnimatedEmoji() {
		return userSettings.animatedEmoji;
	}

	public void setAnimatedEmoji(boolean animatedEmoji) {
		if (userSettings.animatedEmoji == animatedEmoji) {
			return;
		}
		userSettings.animatedEmoji = animatedEmoji;
		Utils.globalQueue.runOnWorkerThread(() -> persistAnimatedEmoji(animatedEmoji));
	}

	private void persistAnimatedEmoji(boolean animatedEmoji) {
		settingsPrefs.edit().putBoolean("animated_emoji", animatedEmoji).apply();
	}

	public boolean isReadReceiptEnabled() {
		return userSettings.readReceiptEnabled;
	}

	public void setReadReceiptEnabled(boolean readReceiptEnabled) {
		if (userSettings.readReceiptEnabled == readReceiptEnabled) {
			return;
		}
		userSettings.readReceiptEnabled = readReceiptEnabled;
		Utils.globalQueue.runOnWorkerThread(() -> persistReadReceiptEnabled(readReceiptEnabled));
	}

	private void persistReadReceiptEnabled(boolean readReceiptEnabled) {
		settingsPrefs.edit().putBoolean("read_receipt_enabled", readReceiptEnabled).apply();
	}

	public boolean isTypingEnabled() {
		return userSettings.typingEnabled;
	}

	public void setTypingEnabled(boolean typingEnabled) {
		if (userSettings.typingEnabled == typingEnabled) {
			return;
		}
		userSettings.typingEnabled = typingEnabled;
		Utils.globalQueue.runOnWorkerThread(() -> persistTypingEnabled(typingEnabled));
	}

	private void persistTypingEnabled(boolean typingEnabled) {
		settingsPrefs.edit().putBoolean("typing_enabled", typingEnabled).apply();
	}

	public boolean isTranslationEnabled() {
		return userSettings.translationEnabled;
	}

	public void setTranslationEnabled(boolean translationEnabled) {
		if (userSettings.translationEnabled == translationEnabled) {
			return;
		}
		userSettings.translationEnabled = translationEnabled;
		Utils.globalQueue.runOnWorkerThread(() -> persistTranslationEnabled(translationEnabled));
	}

	private void persistTranslationEnabled(boolean translationEnabled) {
		settingsPrefs.edit().putBoolean("translation_enabled", translationEnabled).apply();
	}

	/**
	 * Returns the in-memory secondaryKey. It is never written to disk, so it is null at each
	 * launch until setSecondaryKey is called.
	 */
	public byte[] getMessagePushKey() {
		return general.secondaryKey;
	}

	public void setSecondaryKey(byte[] value) {
		general.secondaryKey = value;
	}

	public AppUpdate getPendingUpdate() {
		return general.pendingUpdate;
	}

	/**
	 * No same-value check; every call caches the value and queues a write, and a null update is
	 * persisted by removing the key.
	 */
	public void setPendingUpdate(AppUpdate pendingUpdate) {
		general.pendingUpdate = pendingUpdate;
		Utils.globalQueue.runOnWorkerThread(() -> persistPendingUpdate(pendingUpdate));
	}

	/**
	 * Serializes through BinaryReader as a buffer and stores Base64 without line wraps, the form
	 * GeneralState.loadFromPrefs decodes.
	 */
	private void persistPendingUpdate(AppUpdate pendingUpdate) {
		if (pendingUpdate == null) {
			hashPrefs.edit().remove("pending_update").apply();
			return;
		}
		BinaryReader r = new BinaryReader();
		pendingUpdate.serialize(r);
		hashPrefs.edit().putString("pending_update", Base64.encodeToString(r.toByteArray(), Base64.NO_WRAP)).apply();
		r.cleanup();
	}

	/**
	 * Defaults to true when unset; read and written directly, with no cache.
	 */
	public boolean isNoiseSupp() {
		return settingsPrefs.getBoolean("noise_supp", true);
	}

	public void setNoiseSupp(boolean noiseSupp) {
		settingsPrefs.edit().putBoolean("noise_supp", noiseSupp).apply();
	}

	/**
	 * The install time and version code set here are read only by GeneralState.loadFromPrefs on a
	 * later load, to decide whether the stored pending update is kept or dropped. Both are written
	 * directly and not cached.
	 */
	public void setPendingUpdateInstallTime(long pendingUpdateInstallTime) {
		hashPrefs.edit().putLong("pending_update_install_time", pendingUpdateInstallTime).apply();
	}

	public void setPendingUpdateVersionCode(int versionCode) {
		hashPrefs.edit().putInt("pending_update_version_code", versionCode).apply();
	}
}
