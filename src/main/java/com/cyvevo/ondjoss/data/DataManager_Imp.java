/*
 * Implements the DataManager contract as a thin facade: every overridden method forwards its
 * arguments unchanged to one of four holders and returns that holder's result unchanged.
 * AppSettings takes stored preferences and flags, NetworkSession takes connection, clock and RPC
 * work, ContactManager takes contacts, privacy rules and the app account, and MediaManager takes
 * gallery, recording and message playback. The class declares no fields, so any value a caller
 * reads back through a getter lives in those holders, not in this object. No method validates,
 * caches or reorders anything, so ranges, null handling and failure behaviour are those of the
 * target call.
 */
package com.cyvevo.ondjoss.data;

import android.view.TextureView;

import app.wire.schema.IdListBase;
import app.chat.message.MessageItem;
import app.chat.message.User;

import com.cyvevo.ondjoss.cb.OnQuickAckCallback;
import com.cyvevo.ondjoss.cb.OnWriteToSocketCallback;

import audio.AudioPlayer;

import media.MediaAlbum;

import update.AppUpdate;

import java.util.ArrayList;

import rpc.RpcObject;
import rpc.RpcRequest;

import transport.RequestCallback;

/**
 * Each override is a single forwarding statement. When adding a method to DataManager, add one
 * line here that routes to the holder owning that data. Each matching get/set pair shown routes
 * both halves to the same holder; keep new pairs that way so the getter reads through the holder
 * the setter wrote to.
 */
public class DataManager_Imp extends DataManager {

    /**
     * The lock flag, lock type, code hash, last unlock time and auto-lock delay below are separate
     * AppSettings calls. This layer derives none of them from another: setAppLocked(true) here
     * only forwards the flag and touches neither the lock type nor the code hash.
     */
    @Override
    public void setAppLocked(boolean is_locked) {
        AppSettings.setAppLocked(is_locked);
    }

    @Override
    public boolean isAppLocked() {
        return AppSettings.isAppLocked();
    }

    @Override
    public void setLockType(int lock_type) {
        AppSettings.setLockType(lock_type);
    }

    @Override
    public int getLockType() {
        return AppSettings.getLockType();
    }

    /**
     * The string is forwarded as given. Any hashing happens before this call or inside
     * AppSettings, not here, and a null value reaches AppSettings untouched.
     */
    @Override
    public void setLockCodeHash(String hash) {
        AppSettings.setLockCodeHash(hash);
    }

    @Override
    public String getLockCodeHash() {
        return AppSettings.getLockCodeHash();
    }

    /**
     * Unlock time travels as an int, unlike the long update-request and install times further
     * down. The two kinds of timestamp are therefore not interchangeable through this class
     * without a cast.
     */
    @Override
    public void setLastUnlockTime(int time) {
        AppSettings.setLastUnlockTime(time);
    }

    @Override
    public int getLastUnlockTime() {
        return AppSettings.getLastUnlockTime();
    }

    /**
     * The delay is an int passed both ways without conversion, so its unit and any lower or upper
     * bound are set by AppSettings.
     */
    @Override
    public int getAccessCodeAutoLockDelay() {
        return AppSettings.getAccessCodeAutoLockDelay();
    }

    @Override
    public void setAccessCodeAutoLockDelay(int delay) {
        AppSettings.setAccessCodeAutoLockDelay(delay);
    }

    @Override
    public void saveDeviceToken(String device_token) {
        AppSettings.saveDeviceToken(device_token);
    }

    @Override
    public void setIncognitoKbEnabled(boolean enabled) {
        AppSettings.setIncognitoKbEnabled(enabled);
    }

    @Override
    public boolean isIncognitoKeyboardEnabled() {
        return AppSettings.isIncognitoKeyboardEnabled();
    }

    @Override
    public String getDeviceToken() {
        return AppSettings.getDeviceToken();
    }

    /**
     * The array reference is handed over as is, and this layer makes no copy. Whether later writes
     * to the caller's array show up in the stored key depends on AppSettings. The same holds for
     * setPushKeyID below.
     */
    @Override
    public void setPushKey(byte[] key) {
        AppSettings.setPushKey(key);
    }

    @Override
    public byte[] getPushKey() {
        return AppSettings.getPushKey();
    }

    @Override
    public void setPushKeyID(byte[] key_id) {
        AppSettings.setPushKeyID(key_id);
    }

    @Override
    public byte[] getPushKeyID() {
        return AppSettings.getPushKeyID();
    }

    @Override
    public int getStoryMaxDays() {
        return AppSettings.getStoryMaxDays();
    }

    /**
     * The dialog paging position is kept as two separate values in AppSettings: a long id here and
     * an int date in the next pair. Updating one leaves the other as it was, so a caller moving
     * the offset sets both.
     */
    @Override
    public void setDialogsLoadOffsetId(long offset) {
        AppSettings.setDialogsLoadOffsetId(offset);
    }

    @Override
    public long getDialogsLoadOffsetId() {
        return AppSettings.getDialogsLoadOffsetId();
    }

    @Override
    public void setDialogLoadOffsetDate(int offset) {
        AppSettings.setDialogLoadOffsetDate(offset);
    }

    @Override
    public int getDialogLoadOffsetDate() {
        return AppSettings.getDialogLoadOffsetDate();
    }

    /**
     * Background file and background type are independent AppSettings values. Changing one through
     * this class does not reset the other.
     */
    @Override
    public String getChatBackground() {
        return AppSettings.getChatBackground();
    }

    @Override
    public void setChatBackground(String file) {
        AppSettings.setChatBackground(file);
    }

    @Override
    public int getChatBgType() {
        return AppSettings.getChatBgType();
    }

    @Override
    public void setChatBgType(int type) {
        AppSettings.setChatBgType(type);
    }

    @Override
    public void setPinchToZoomEnabled(boolean enabled) {
        AppSettings.setPinchToZoomEnabled(enabled);
    }

    @Override
    public boolean isPinchToZoomEnabled() {
        return AppSettings.isPinchToZoomEnabled();
    }

    /**
     * Access code and fingerprint each have their own flag. Enabling one here does not enable or
     * disable the other.
     */
    @Override
    public boolean isAccessCodeEnabled() {
        return AppSettings.isAccessCodeEnabled();
    }

    @Override
    public void setAccessCodeEnabled(boolean enabled) {
        AppSettings.setAccessCodeEnabled(enabled);
    }

    @Override
    public boolean isFingerPrintEnabled() {
        return AppSettings.isFingerPrintEnabled();
    }

    @Override
    public void setFingerPrintEnabled(boolean enabled) {
        AppSettings.setFingerPrintEnabled(enabled);
    }

    /**
     * Unlike the other account values, the user id goes to NetworkSession rather than AppSettings,
     * and this class offers no matching getter.
     */
    @Override
    public void setUserId(int userId) {
        NetworkSession.setUserId(userId);
    }

    @Override
    public void setFirstTimeMyStoryOpen(boolean firstTimeMyStoryOpen) {
        AppSettings.setFirstTimeMyStoryOpen(firstTimeMyStoryOpen);
    }

    @Override
    public boolean isFirstTimeMyStoryIsOpen() {
        return AppSettings.isFirstTimeMyStoryIsOpen();
    }

    @Override
    public void setNeedProfileInfo(boolean needProfileInfo) {
        AppSettings.setNeedProfileInfo(needProfileInfo);
    }

    @Override
    public boolean isNeedProfileInfo() {
        return AppSettings.isNeedProfileInfo();
    }

    @Override
    public boolean isSystemEmojiPreferred() {
        return AppSettings.isSystemEmojiPreferred();
    }

    @Override
    public void setSaveToGallery(boolean save) {
        AppSettings.setSaveToGallery(save);
    }

    @Override
    public boolean shouldSaveToGallery() {
        return AppSettings.shouldSaveToGallery();
    }

    @Override
    public void setUseSystemEmoji(boolean systemEmoji) {
        AppSettings.setUseSystemEmoji(systemEmoji);
    }

    @Override
    public void setScreenshotAllowed(boolean allowed) {
        AppSettings.setScreenshotAllowed(allowed);
    }

    @Override
    public boolean isScreenshotAllowed() {
        return AppSettings.isScreenshotAllowed();
    }

    @Override
    public void setEnterSendsEnabled(boolean sends) {
        AppSettings.setEnterSendsEnabled(sends);
    }

    @Override
    public boolean isEnterSendsEnabled() {
        return AppSettings.isEnterSendsEnabled();
    }

    @Override
    public boolean isAnimatedEmojiEnabled() {
        return AppSettings.isAnimatedEmojiEnabled();
    }

    /**
     * The override name differs from the target: it forwards to
     * AppSettings.setAnimatedEmojiEnabled. isAnimatedEmojiEnabled above reads through
     * AppSettings.isAnimatedEmojiEnabled.
     */
    @Override
    public void setAnimatedEmojiEnabledEnabled(boolean enabled) {
        AppSettings.setAnimatedEmojiEnabled(enabled);
    }

    /**
     * Message notification on/off, ring URI, vibrate, priority and LED colour are separate
     * AppSettings values. The call ring URI and vibrate flags are kept apart from the message
     * ones, so changing message sound leaves call sound as it was.
     */
    @Override
    public void setMsgNotificationEnabled(boolean enabled) {
        AppSettings.setMsgNotificationEnabled(enabled);
    }

    @Override
    public boolean isMsgNotificationEnabled() {
        return AppSettings.isMsgNotificationEnabled();
    }

    @Override
    public void setMsgRingUri(String ring) {
        AppSettings.setMsgRingUri(ring);
    }

    @Override
    public String getMsgRingUri() {
        return AppSettings.getMsgRingUri();
    }

    @Override
    public String getCallRingUri() {
        return AppSettings.getCallRingUri();
    }

    @Override
    public void setCallRingUri(String ring) {
        AppSettings.setCallRingUri(ring);
    }

    @Override
    public void setMsgNotificationVibrateEnabled(boolean vibrate) {
        AppSettings.setMsgNotificationVibrateEnabled(vibrate);
    }

    @Override
    public boolean isMsgNotificationVibrateEnabled() {
        return AppSettings.isMsgNotificationVibrateEnabled();
    }

    @Override
    public boolean isCallRingVibrateEnabled() {
        return AppSettings.isCallRingVibrateEnabled();
    }

    @Override
    public void setCallRingVibrateEnabled(boolean vibrate) {
        AppSettings.setCallRingVibrateEnabled(vibrate);
    }

    /**
     * The hash string passes in and out untouched, with no comparison or recomputation in this
     * layer.
     */
    @Override
    public String getMessagesNotifHash() {
        return AppSettings.getMessagesNotifHash();
    }

    @Override
    public void setMessagesNotifHash(String hash) {
        AppSettings.setMessagesNotifHash(hash);
    }

    /**
     * The byte type chooses which rule list ContactManager returns, and no copy is made here.
     * isLoadingPrivacyInfo takes the same byte, so a caller can check that type's loading flag
     * alongside the list it got.
     */
    @Override
    public ArrayList<IdListBase> getPrivacyRules(byte type) {
        return ContactManager.getPrivacyRules(type);
    }

    @Override
    public boolean isLoadingPrivacyInfo(byte type) {
        return ContactManager.isLoadingPrivacyInfo(type);
    }

    @Override
    public String getCurrentSelectedLang() {
        return AppSettings.getCurrentSelectedLang();
    }

    @Override
    public void setCurrentSelectedLang(String lang) {
        AppSettings.setCurrentSelectedLang(lang);
    }

    /**
     * Playback calls hand over the MessageItem and return MediaManager's boolean unchanged. What
     * false means for pause, play or seek is decided there.
     */
    @Override
    public boolean pauseMessage(MessageItem messageItem) {
        return MediaManager.pauseMessage(messageItem);
    }

    @Override
    public boolean isPlayingMessage(MessageItem messageItem) {
        return MediaManager.isPlayingMessage(messageItem);
    }

    @Override
    public boolean playMessage(MessageItem messageItem) {
        return MediaManager.playMessage(messageItem);
    }

    /**
     * The progress value is passed as a raw float: for instance 0.5f reaches MediaManager as 0.5f.
     * There is no clamping or scaling here, so any range check belongs to MediaManager.
     */
    @Override
    public boolean seekToProgress(MessageItem messageItem, float v) {
        return MediaManager.seekToProgress(messageItem, v);
    }

    /**
     * Loaded, loading and syncing are three separate ContactManager queries, read one at a time. A
     * caller combining them may see state change between calls.
     */
    @Override
    public boolean isContactsLoaded() {
        return ContactManager.isContactsLoaded();
    }

    @Override
    public boolean isLoadingContacts() {
        return ContactManager.isLoadingContacts();
    }

    @Override
    public boolean isSyncingContacts() {
        return ContactManager.isSyncingContacts();
    }

    /**
     * The pending update object, version code, version string and the request and install times
     * are five separate AppSettings writes. Nothing here updates them together, so a reader may
     * see one changed before another.
     */
    @Override
    public void setPendingAppUpdate(AppUpdate update) {
        AppSettings.setPendingAppUpdate(update);
    }

    @Override
    public void setLastUpdateVersion(String update) {
        AppSettings.setLastUpdateVersion(update);
    }

    @Override
    public void setPendingAppUpdateVersionCode(int code) {
        AppSettings.setPendingAppUpdateVersionCode(code);
    }

    @Override
    public void setLastUpdateRequestTime(long mTime) {
        AppSettings.setLastUpdateRequestTime(mTime);
    }

    @Override
    public void setPendingAppUpdateInstallTime(long mTime) {
        AppSettings.setPendingAppUpdateInstallTime(mTime);
    }

    @Override
    public String getLastLocation() {
        return AppSettings.getLastLocation();
    }

    @Override
    public void saveLastLocation(String s) {
        AppSettings.saveLastLocation(s);
    }

    /**
     * loadGallery returns nothing. Callers follow its progress through isLoadingGallery and
     * isGalleryLoaded, both read from MediaManager. The sorted album lists come back with no copy
     * made in this layer.
     */
    @Override
    public void loadGallery() {
        MediaManager.loadGallery();
    }

    @Override
    public boolean isGalleryLoaded() {
        return MediaManager.isGalleryLoaded();
    }

    @Override
    public boolean isLoadingGallery() {
        return MediaManager.isLoadingGallery();
    }

    @Override
    public ArrayList<MediaAlbum> getMediaAlbumSorted() {
        return MediaManager.getMediaAlbumSorted();
    }

    @Override
    public ArrayList<MediaAlbum> getPhotoAlbumSorted() {
        return MediaManager.getPhotoAlbumSorted();
    }

    @Override
    public String getSentCodeHash () {
        return AppSettings.getSentCodeHash();
    }

    @Override
    public void setSentCodeHash(String hash) {
        AppSettings.setSentCodeHash(hash);
    }

    /**
     * The User reference is passed straight through. getCurrentUser returns whatever AppSettings
     * yields, null included, with no default substituted here.
     */
    @Override
    public void setCurrentUser(User user) {
        AppSettings.setCurrentUser(user);
    }

    @Override
    public User getCurrentUser () {
        return AppSettings.getCurrentUser();
    }

    @Override
    public boolean isPushRegistered() {
        return AppSettings.isPushRegistered();
    }

    @Override
    public void setPushRegistered(boolean registered) {
        AppSettings.setPushRegistered(registered);
    }

    @Override
    public boolean isMsgNotificationPriorityEnabled() {
        return AppSettings.isMsgNotificationPriorityEnabled();
    }

    @Override
    public void setMsgNotificationPriorityEnabled(boolean enabled) {
        AppSettings.setMsgNotificationPriorityEnabled(enabled);
    }

    @Override
    public void setMsgLedColor(int color) {
        AppSettings.setMsgLedColor(color);
    }

    @Override
    public int getMsgLedColor() {
        return AppSettings.getMsgLedColor();
    }

    @Override
    public String getLastUpdateVersion() {
        return AppSettings.getLastUpdateVersion();
    }

    @Override
    public long getLastUpdateCheckTime() {
        return AppSettings.getLastUpdateCheckTime();
    }

    @Override
    public boolean isRegistrationComplete() {
        return AppSettings.isRegistrationComplete();
    }

    @Override
    public void setRegistrationComplete(boolean isComplete) {
        AppSettings.setRegistrationComplete(isComplete);
    }

    /**
     * The channel id and the int channel version are stored separately. Changing the id here does
     * not bump the version, or the reverse.
     */
    @Override
    public String getMsgChannelId() {
        return AppSettings.getMsgChannelId();
    }

    @Override
    public void setMsgChannelId(String id) {
        AppSettings.setMsgChannelId(id);
    }

    @Override
    public int getNotificationChannelVersion() {
        return AppSettings.getNotificationChannelVersion();
    }

    @Override
    public void setNotificationChannelVersion(int version) {
        AppSettings.setNotificationChannelVersion(version);
    }

    @Override
    public void setFirstTimeAppLaunched(boolean isFirstLaunch) {
        AppSettings.setFirstTimeAppLaunched(isFirstLaunch);
    }

    @Override
    public boolean isFirstTimeAppLaunched() {
        return AppSettings.isFirstTimeAppLaunched();
    }

    /**
     * Both flags are forwarded as given, so isSend and cancelled can both be true at once; how
     * that pair is resolved is up to MediaManager. This layer also does not check whether a
     * recording is running.
     */
    @Override
    public void stopRecording(boolean isSend, boolean cancelled) {
        MediaManager.stopRecording(isSend, cancelled);
    }

    /**
     * The long account value and the callback go to MediaManager unchanged. No check is made here
     * for a recording already in progress.
     */
    @Override
    public void startRecording(long currentAccount, AudioPlayer.RecordingCallback audio) {
        MediaManager.startRecording(currentAccount, audio);
    }

    @Override
    public boolean isRecordingAudio() {
        return MediaManager.isRecordingAudio();
    }

    @Override
    public MessageItem getPlayingMessage() {
        return MediaManager.getPlayingMessage();
    }

    @Override
    public float getPlaybackSpeed() {
        return MediaManager.getPlaybackSpeed();
    }

    @Override
    public void cleanupPlayer(boolean notify) {
        MediaManager.cleanupPlayer(notify);
    }

    @Override
    public void setTypingNotifEnabled(boolean enabled) {
        AppSettings.setTypingNotifEnabled(enabled);
    }

    @Override
    public boolean isTypingNotifEnabled() {
        return AppSettings.isTypingNotifEnabled();
    }

    @Override
    public boolean shouldDisableVoiceAudioEffects() {
        return AppSettings.shouldDisableVoiceAudioEffects();
    }

    @Override
    public void loadPrivacySettings() {
        ContactManager.loadPrivacySettings();
    }

    /**
     * The TextureView reference is passed to MediaManager as is. There is no thread check here, so
     * any thread rule comes from MediaManager or the view itself.
     */
    @Override
    public void setTextureView(TextureView mTextureView) {
        MediaManager.setTextureView(mTextureView);
    }

    @Override
    public void setNotificationRepeatMinutes(int minutes) {
        AppSettings.setNotificationRepeatMinutes(minutes);
    }

    @Override
    public int getNotificationRepeatMinutes() {
        return AppSettings.getNotificationRepeatMinutes();
    }

    @Override
    public void setNotificationDismissDate(int notificationDismissDate) {
        AppSettings.setNotificationDismissDate(notificationDismissDate);
    }

    @Override
    public int getNotificationDismissDate() {
        return AppSettings.getNotificationDismissDate();
    }

    /**
     * The Wi-Fi, mobile and roaming download masks are separate ints in AppSettings; this setter's
     * getter appears further down. Each mask is written whole, so changing one bit means reading
     * the full int, changing it and writing it back.
     */
    @Override
    public void setWiFiDataDownloadMask(int mask) {
        AppSettings.setWiFiDataDownloadMask(mask);
    }

    @Override
    public void setTranslationEnabled(boolean isEnabled) {
        AppSettings.setTranslationEnabled(isEnabled);
    }

    @Override
    public boolean isTranslationEnabled() {
        return AppSettings.isTranslationEnabled();
    }

    @Override
    public boolean isReadReceiptEnabled() {
        return AppSettings.isReadReceiptEnabled();
    }

    @Override
    public void setReadReceiptEnabled(boolean enabled) {
        AppSettings.setReadReceiptEnabled(enabled);
    }

    @Override
    public boolean shouldDisplayNewIndicatorOnIxleza() {
        return AppSettings.shouldDisplayNewIndicatorOnIxleza();
    }

    @Override
    public void setShouldDisplayNewIndicatorOnIxleza(boolean b) {
        AppSettings.setShouldDisplayNewIndicatorOnIxleza(b);
    }

    @Override
    public boolean isLightThemeEnabled() {
        return AppSettings.isLightThemeEnabled();
    }

    @Override
    public void setLightThemeEnabled(boolean darkModeEnabled) {
        AppSettings.setLightThemeEnabled(darkModeEnabled);
    }

    @Override
    public void setContactJoinedEventNotificationEnabled(boolean isEnabled) {
        AppSettings.setContactJoinedEventNotificationEnabled(isEnabled);
    }

    @Override
    public boolean isContactJoinedEventNotificationEnabled() {
        return AppSettings.isContactJoinedEventNotificationEnabled();
    }

    @Override
    public void setBlockedUsersLoaded(boolean b) {
        AppSettings.setBlockedUsersLoaded(b);
    }

    @Override
    public boolean isBlockedUsersLoaded() {
        return AppSettings.isBlockedUsersLoaded();
    }

    @Override
    public int getTotalLoadDiscussCount() {
        return AppSettings.getTotalLoadDiscussCount();
    }

    @Override
    public void setTotalLoadDiscussCount(int totalLoadDiscussCount) {
        AppSettings.setTotalLoadDiscussCount(totalLoadDiscussCount);
    }

    @Override
    public boolean isMessagePaused() {
        return MediaManager.isMessagePaused();
    }

    /**
     * The setter takes one String while the getter returns a String array. Splitting into separate
     * entries therefore happens in AppSettings, not here.
     */
    @Override
    public String[] getLanguagesToIgnoreOnTranslate() {
        return AppSettings.getLanguagesToIgnoreOnTranslate();
    }

    @Override
    public void setLanguagesToIgnoreOnTranslate(String langs) {
        AppSettings.setLanguagesToIgnoreOnTranslate(langs);
    }

    /**
     * The datacenter id, address and port reach NetworkSession in that order and unchanged.
     * updateDcSettings below is a separate call with no arguments.
     */
    @Override
    public void applyDatacenterAddress(int datacenterId, String ipAddress, int port) {
        NetworkSession.applyDatacenterAddress(datacenterId, ipAddress, port);
    }

    /**
     * getCurrentTime returns an int and getCurrentTimeMillis a long. Both, along with the time
     * difference and the fixed time, come from NetworkSession, so every time value this class
     * offers has one source.
     */
    @Override
    public int getCurrentTime() {
        return NetworkSession.getCurrentTime();
    }

    /**
     * The int token returned by any performRPCRequest overload below is what this method and
     * cancelRequest take. The guid comes from generateClassGuid, and cancelRequestsForGuid takes
     * that same guid.
     */
    @Override
    public void bindRequestToGuid(int requestToken, int guid) {
        NetworkSession.bindRequestToGuid(requestToken,guid);
    }

    /**
     * notifyServer is forwarded as given. Whether a false value still drops the local callback is
     * decided by NetworkSession.
     */
    @Override
    public void cancelRequest(int requestToken, boolean notifyServer) {
        NetworkSession.cancelRequest(requestToken,notifyServer);
    }

    @Override
    public void cancelRequestsForGuid(int guid) {
        NetworkSession.cancelRequestsForGuid(guid);
    }

    /**
     * The connection state is returned as NetworkSession's raw int, with no mapping in this layer.
     */
    @Override
    public int getConnectionState() {
        return NetworkSession.getConnectionState();
    }

    @Override
    public int generateClassGuid() {
        return NetworkSession.generateClassGuid();
    }

    @Override
    public long getCurrentTimeMillis() {
        return NetworkSession.getCurrentTimeMillis();
    }

    @Override
    public int getTimeDifference() {
        return NetworkSession.getTimeDifference();
    }

    @Override
    public int getCurrentFixedTime() {
        return NetworkSession.getCurrentFixedTime();
    }

    @Override
    public boolean isConnectedToBrivoviaServer() {
        return NetworkSession.isConnectedToBrivoviaServer();
    }

    @Override
    public void updateDcSettings() {
        NetworkSession.updateDcSettings();
    }

    /**
     * resetAppAccount, checkAppAccount and checkContactObserver all go to ContactManager.
     * forceCheck is forwarded as given, so whether a check is skipped when it is false is decided
     * there.
     */
    @Override
    public void resetAppAccount() {
        ContactManager.resetAppAccount();
    }

    @Override
    public void checkAppAccount(boolean forceCheck) {
        ContactManager.checkAppAccount(forceCheck);
    }

    @Override
    public void checkContactObserver() {
        ContactManager.checkContactObserver();
    }

    /**
     * Returns nothing, so a caller gets no result here showing whether the network was resumed.
     */
    @Override
    public void resumeNetworkMaybe() {
        NetworkSession.resumeNetworkMaybe();
    }

    /**
     * Flash mode is a String and camera id an int, stored as two independent AppSettings values.
     */
    @Override
    public String getDirectCaptureCameraFlashMode() {
        return AppSettings.getDirectCaptureCameraFlashMode();
    }

    @Override
    public void setDirectCaptureCameraFlashMode(String flashMode) {
        AppSettings.setDirectCaptureCameraFlashMode(flashMode);
    }

    @Override
    public int getDirectCaptureCameraId() {
        return AppSettings.getDirectCaptureCameraId();
    }

    @Override
    public void setDirectCaptureCameraId(int id) {
        AppSettings.setDirectCaptureCameraId(id);
    }

    @Override
    public int getMobileDataDownloadMask() {
        return AppSettings.getMobileDataDownloadMask();
    }

    @Override
    public void setMobileDataDownloadMask(int mask) {
        AppSettings.setMobileDataDownloadMask(mask);
    }

    @Override
    public int getWiFiDataDownloadMask() {
        return AppSettings.getWiFiDataDownloadMask();
    }

    @Override
    public int getRoamingDataDownloadMask() {
        return AppSettings.getRoamingDataDownloadMask();
    }

    @Override
    public void setRoamingDataDownloadMask(int mask) {
        AppSettings.setRoamingDataDownloadMask(mask);
    }

    @Override
    public boolean isShrinkPictureEnabled() {
        return AppSettings.isShrinkPictureEnabled();
    }

    @Override
    public void setShrinkPictureEnabled(boolean enabled) {
        AppSettings.setShrinkPictureEnabled(enabled);
    }

    /**
     * The magic, screen cast and privacy showcase setters take no argument, so this class offers
     * no way to clear those flags. The story audio picker setter takes a boolean and can set it
     * either way.
     */
    @Override
    public boolean hasDisplayedScreenCastShowCase() {
        return AppSettings.hasDisplayedScreenCastShowCase();
    }

    @Override
    public boolean hasDisplayedMagicShowCase() {
        return AppSettings.hasDisplayedMagicShowCase();
    }

    @Override
    public void setHasDisplayedMagicShowCase() {
        AppSettings.setHasDisplayedMagicShowCase();
    }

    @Override
    public void setHasDisplayedScreenCastShowcase() {
        AppSettings.setHasDisplayedScreenCastShowcase();
    }

    @Override
    public boolean hasShownStoryAudioPickerShowCase() {
        return AppSettings.hasShownStoryAudioPickerShowCase();
    }

    @Override
    public void setHasShownStoryAudioPickerShowCase(boolean b) {
        AppSettings.setHasShownStoryAudioPickerShowCase(b);
    }

    /**
     * The index is an int in AppSettings, while getPlaybackSpeed above returns a float from
     * MediaManager. This class does not convert one into the other.
     */
    @Override
    public void setMediaPlaybackSpeedIdx(int playbackSpeedIndex) {
        AppSettings.setMediaPlaybackSpeedIdx(playbackSpeedIndex);
    }

    @Override
    public int getMediaPlaybackSpeedIdx() {
        return AppSettings.getMediaPlaybackSpeedIdx();
    }

    /**
     * The float goes in and out unchanged; any minimum or maximum size is enforced by AppSettings,
     * if anywhere.
     */
    @Override
    public float getFontSize() {
        return AppSettings.getFontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        AppSettings.setFontSize(fontSize);
    }

    @Override
    public boolean isDisplayNotificationContentWhenLock() {
        return AppSettings.isDisplayNotificationContentWhenLock();
    }

    @Override
    public void setDisplayNotificationContentWhenLock(boolean displayContentWhenLock) {
        AppSettings.setDisplayNotificationContentWhenLock(displayContentWhenLock);
    }

    @Override
    public boolean hasDisplayedPrivacyShowCase() {
        return AppSettings.hasDisplayedPrivacyShowCase();
    }

    @Override
    public void setHasDisplayedPrivacyShowCase() {
        AppSettings.setHasDisplayedPrivacyShowCase();
    }

    /**
     * Five overloads each forward to the NetworkSession overload with the same parameter list and
     * return its int request token. Defaults for the omitted timeout, flag, datacenter or
     * callbacks are chosen by NetworkSession, not here.
     */
    @Override
    public <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> completionBlock) {
        return NetworkSession.performRPCRequest(request,completionBlock);
    }

    @Override
    public <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> completionBlock, int timeout) {
        return NetworkSession.performRPCRequest(request,completionBlock,timeout);
    }

    /**
     * requestFlag comes before datacenterId and both are ints. Passing (2, 5) sends flag 2 and
     * datacenter 5, and a call with the two swapped still compiles.
     */
    @Override
    public <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> completionBlock, int requestFlag, int datacenterId) {
        return NetworkSession.performRPCRequest(request,completionBlock,requestFlag,datacenterId);
    }

    /**
     * The quick-ack callback is forwarded alongside the completion callback. Which of them fires,
     * and in what order, is up to NetworkSession.
     */
    @Override
    public <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> completionBlock, OnQuickAckCallback onQuickAckBlock, int requestFlag) {
        return NetworkSession.performRPCRequest(request,completionBlock,onQuickAckBlock,requestFlag);
    }

    /**
     * All seven arguments pass through in their declared order, including the write-to-socket
     * callback and allowUnauthorizedDc. As in the four-argument form, swapping the two int
     * arguments still compiles.
     */
    @Override
    public <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> completionBlock, OnQuickAckCallback onQuickAckBlock, OnWriteToSocketCallback onWriteToSocketBlock, int requestFlag, int datacenterId, boolean allowUnauthorizedDc) {
        return NetworkSession.performRPCRequest(request,completionBlock,onQuickAckBlock,onWriteToSocketBlock,requestFlag,datacenterId,allowUnauthorizedDc);
    }

}
