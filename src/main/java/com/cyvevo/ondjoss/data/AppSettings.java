package com.cyvevo.ondjoss.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.ondjoss.AppShell;

import app.chat.message.User;
import app.settings.AppPreferences;

import update.AppUpdate;

/**
 * Settings side of the data facade. Nearly every value lives in AppPreferences under its own name
 * there; the device's push token is the one value kept here, in its own file, so that signing out
 * (which clears AppPreferences) does not drop it.
 */
class AppSettings {

    /**
     * Stories expire one day after they are posted.
     */
    private static final int STORY_MAX_DAYS = 1;

    private static SharedPreferences devicePrefs;

    private AppSettings() {
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    private static synchronized SharedPreferences devicePrefs() {
        if (devicePrefs == null) {
            devicePrefs = AppShell.appContext.getSharedPreferences("od_device", Context.MODE_PRIVATE);
        }
        return devicePrefs;
    }

    public static void saveDeviceToken(String token) {
        devicePrefs().edit().putString("device_token", token).apply();
    }

    public static String getDeviceToken() {
        return devicePrefs().getString("device_token", null);
    }

    public static int getStoryMaxDays() {
        return STORY_MAX_DAYS;
    }

    /**
     * Voice effects are the noise suppression the call screen switches on and off.
     */
    public static boolean shouldDisableVoiceAudioEffects() {
        return !prefs().isNoiseSupp();
    }

    public static void setAppLocked(boolean locked) {
        prefs().setAppLocked(locked);
    }

    public static boolean isAppLocked() {
        return prefs().isAppLocked();
    }

    public static void setLockType(int type) {
        prefs().setAccessCodeLockType(type);
    }

    public static int getLockType() {
        return prefs().getAccessCodeLockType();
    }

    public static void setLockCodeHash(String hash) {
        prefs().setAccessCodeHash(hash);
    }

    public static String getLockCodeHash() {
        return prefs().getAccessCodeHash();
    }

    public static void setLastUnlockTime(int time) {
        prefs().setLastUnlockTime(time);
    }

    public static int getLastUnlockTime() {
        return prefs().getLastUnlockTime();
    }

    public static int getAccessCodeAutoLockDelay() {
        return prefs().getAccessCodeAutoLockDelay();
    }

    public static void setAccessCodeAutoLockDelay(int delay) {
        prefs().setAccessCodeAutoLockDelay(delay);
    }

    public static void setIncognitoKbEnabled(boolean enabled) {
        prefs().setIncognitoKeyboardEnabled(enabled);
    }

    public static boolean isIncognitoKeyboardEnabled() {
        return prefs().isIncognitoKeyboardEnabled();
    }

    public static void setPushKey(byte[] key) {
        prefs().setPushKey(key);
    }

    public static byte[] getPushKey() {
        return prefs().getPushKey();
    }

    public static void setPushKeyID(byte[] keyId) {
        prefs().setSecondaryKey(keyId);
    }

    public static byte[] getPushKeyID() {
        return prefs().getMessagePushKey();
    }

    public static void setDialogsLoadOffsetId(long offset) {
        prefs().setDialogLoadOffsetId(offset);
    }

    public static long getDialogsLoadOffsetId() {
        return prefs().getDialogLoadOffsetId();
    }

    public static void setDialogLoadOffsetDate(int offset) {
        prefs().setDialogLoadOffsetDate(offset);
    }

    public static int getDialogLoadOffsetDate() {
        return prefs().getDialogLoadOffsetDate();
    }

    public static String getChatBackground() {
        return prefs().getChatBackground();
    }

    public static void setChatBackground(String file) {
        prefs().setChatBackground(file);
    }

    public static int getChatBgType() {
        return prefs().getChatBgType();
    }

    public static void setChatBgType(int type) {
        prefs().setChatBgType(type);
    }

    public static void setPinchToZoomEnabled(boolean enabled) {
        prefs().setPinchToZoom(enabled);
    }

    public static boolean isPinchToZoomEnabled() {
        return prefs().isPinchToZoom();
    }

    public static boolean isAccessCodeEnabled() {
        return prefs().isUseAccessCode();
    }

    public static void setAccessCodeEnabled(boolean enabled) {
        prefs().setUseAccessCode(enabled);
    }

    public static boolean isFingerPrintEnabled() {
        return prefs().isUseFingerprint();
    }

    public static void setFingerPrintEnabled(boolean enabled) {
        prefs().setUseFingerprint(enabled);
    }

    public static void setFirstTimeMyStoryOpen(boolean open) {
        prefs().setFirstTimeMyStoryOpen(open);
    }

    public static boolean isFirstTimeMyStoryIsOpen() {
        return prefs().isFirstTimeMyStoryOpen();
    }

    public static void setNeedProfileInfo(boolean needProfileInfo) {
        prefs().setNeedProfileInfo(needProfileInfo);
    }

    public static boolean isNeedProfileInfo() {
        return prefs().isNeedProfileInfo();
    }

    public static boolean isSystemEmojiPreferred() {
        return prefs().isUseSystemEmoji();
    }

    public static void setUseSystemEmoji(boolean systemEmoji) {
        prefs().setUseSystemEmoji(systemEmoji);
    }

    public static void setSaveToGallery(boolean save) {
        prefs().setSaveToGallery(save);
    }

    public static boolean shouldSaveToGallery() {
        return prefs().isSaveToGallery();
    }

    public static void setScreenshotAllowed(boolean allowed) {
        prefs().setScreenshotAllowed(allowed);
    }

    public static boolean isScreenshotAllowed() {
        return prefs().isScreenshotAllowed();
    }

    public static void setEnterSendsEnabled(boolean sends) {
        prefs().setEnterSends(sends);
    }

    public static boolean isEnterSendsEnabled() {
        return prefs().isEnterSends();
    }

    public static boolean isAnimatedEmojiEnabled() {
        return prefs().isAnimatedEmoji();
    }

    public static void setAnimatedEmojiEnabled(boolean enabled) {
        prefs().setAnimatedEmoji(enabled);
    }

    public static void setMsgNotificationEnabled(boolean enabled) {
        prefs().setUseMsgNotification(enabled);
    }

    public static boolean isMsgNotificationEnabled() {
        return prefs().isUseMsgNotification();
    }

    public static void setMsgRingUri(String ring) {
        prefs().setMsgRingUri(ring);
    }

    public static String getMsgRingUri() {
        return prefs().getMsgRingUri();
    }

    public static String getCallRingUri() {
        return prefs().getCallRingUri();
    }

    public static void setCallRingUri(String ring) {
        prefs().setCallRingUri(ring);
    }

    public static void setMsgNotificationVibrateEnabled(boolean vibrate) {
        prefs().setMsgNotificationVibe(vibrate);
    }

    public static boolean isMsgNotificationVibrateEnabled() {
        return prefs().isMsgNotificationVibe();
    }

    public static boolean isCallRingVibrateEnabled() {
        return prefs().isCallVibe();
    }

    public static void setCallRingVibrateEnabled(boolean vibrate) {
        prefs().setCallVibe(vibrate);
    }

    public static String getMessagesNotifHash() {
        return prefs().getMsgNotifHash();
    }

    public static void setMessagesNotifHash(String hash) {
        prefs().setMsgNotifHash(hash);
    }

    public static String getCurrentSelectedLang() {
        return prefs().getLang();
    }

    public static void setCurrentSelectedLang(String lang) {
        prefs().setLang(lang);
    }

    public static void setPendingAppUpdate(AppUpdate update) {
        prefs().setPendingUpdate(update);
    }

    public static void setLastUpdateVersion(String version) {
        prefs().setLastUpdateVersion(version);
    }

    public static String getLastUpdateVersion() {
        return prefs().getLastUpdateVersion();
    }

    public static void setPendingAppUpdateVersionCode(int code) {
        prefs().setPendingUpdateVersionCode(code);
    }

    public static void setPendingAppUpdateInstallTime(long time) {
        prefs().setPendingUpdateInstallTime(time);
    }

    public static void setLastUpdateRequestTime(long time) {
        prefs().setLastUpdateRequestTime(time);
    }

    public static long getLastUpdateCheckTime() {
        return prefs().getLastUpdateRequestTime();
    }

    public static String getLastLocation() {
        return prefs().getLastLocation();
    }

    public static void saveLastLocation(String location) {
        prefs().setLastLocation(location);
    }

    public static String getSentCodeHash() {
        return prefs().getSentCodeHash();
    }

    public static void setSentCodeHash(String hash) {
        prefs().setSentCodeHash(hash);
    }

    public static void setCurrentUser(User user) {
        prefs().setCurrentUser(user);
    }

    public static User getCurrentUser() {
        return prefs().getCurrentUser();
    }

    public static boolean isPushRegistered() {
        return prefs().isPushRegistered();
    }

    public static void setPushRegistered(boolean registered) {
        prefs().setPushRegistered(registered);
    }

    public static boolean isMsgNotificationPriorityEnabled() {
        return prefs().isMsgNotificationPriority();
    }

    public static void setMsgNotificationPriorityEnabled(boolean enabled) {
        prefs().setMsgNotificationPriority(enabled);
    }

    public static void setMsgLedColor(int color) {
        prefs().setMsgLedColor(color);
    }

    public static int getMsgLedColor() {
        return prefs().getMsgLedColor();
    }

    public static boolean isRegistrationComplete() {
        return prefs().isRegistrationCompleted();
    }

    public static void setRegistrationComplete(boolean complete) {
        prefs().setRegistrationCompleted(complete);
    }

    public static String getMsgChannelId() {
        return prefs().getMsgChannelId();
    }

    public static void setMsgChannelId(String id) {
        prefs().setMsgChannelId(id);
    }

    public static int getNotificationChannelVersion() {
        return prefs().getNotificationChannelVersion();
    }

    public static void setNotificationChannelVersion(int version) {
        prefs().setNotificationChannelVersion(version);
    }

    public static void setFirstTimeAppLaunched(boolean firstLaunch) {
        prefs().setFirstTimeAppLaunched(firstLaunch);
    }

    public static boolean isFirstTimeAppLaunched() {
        return prefs().isFirstTimeAppLaunched();
    }

    public static void setTypingNotifEnabled(boolean enabled) {
        prefs().setTypingEnabled(enabled);
    }

    public static boolean isTypingNotifEnabled() {
        return prefs().isTypingEnabled();
    }

    public static void setNotificationRepeatMinutes(int minutes) {
        prefs().setNotifRepeatMinutes(minutes);
    }

    public static int getNotificationRepeatMinutes() {
        return prefs().getNotifRepeatMinutes();
    }

    public static void setNotificationDismissDate(int date) {
        prefs().setNotifDismissDate(date);
    }

    public static int getNotificationDismissDate() {
        return prefs().getNotifDismissDate();
    }

    public static void setTranslationEnabled(boolean enabled) {
        prefs().setTranslationEnabled(enabled);
    }

    public static boolean isTranslationEnabled() {
        return prefs().isTranslationEnabled();
    }

    public static boolean isReadReceiptEnabled() {
        return prefs().isReadReceiptEnabled();
    }

    public static void setReadReceiptEnabled(boolean enabled) {
        prefs().setReadReceiptEnabled(enabled);
    }

    public static boolean shouldDisplayNewIndicatorOnIxleza() {
        return prefs().isShouldDisplayNewIndicatorOnIxleza();
    }

    public static void setShouldDisplayNewIndicatorOnIxleza(boolean display) {
        prefs().setShouldDisplayNewIndicatorOnIxleza(display);
    }

    public static boolean isLightThemeEnabled() {
        return prefs().isUseLightTheme();
    }

    public static void setLightThemeEnabled(boolean enabled) {
        prefs().setUseLightTheme(enabled);
    }

    public static void setContactJoinedEventNotificationEnabled(boolean enabled) {
        prefs().setContactJoinedNotif(enabled);
    }

    public static boolean isContactJoinedEventNotificationEnabled() {
        return prefs().isContactJoinedNotif();
    }

    public static void setBlockedUsersLoaded(boolean loaded) {
        prefs().setBlockedUsersLoaded(loaded);
    }

    public static boolean isBlockedUsersLoaded() {
        return prefs().isBlockedUsersLoaded();
    }

    public static int getTotalLoadDiscussCount() {
        return prefs().getTotalLoadDiscussesCount();
    }

    public static void setTotalLoadDiscussCount(int count) {
        prefs().setTotalLoadDiscussesCount(count);
    }

    public static String[] getLanguagesToIgnoreOnTranslate() {
        return prefs().getLangsToIgnoreOnTranslate();
    }

    public static void setLanguagesToIgnoreOnTranslate(String langs) {
        prefs().setLangToIgnoreOnTranslate(langs);
    }

    public static String getDirectCaptureCameraFlashMode() {
        return prefs().getDirectCaptureCameraFm();
    }

    public static void setDirectCaptureCameraFlashMode(String flashMode) {
        prefs().setDirectCaptureCameraFm(flashMode);
    }

    public static int getDirectCaptureCameraId() {
        return prefs().getDirectCaptureCameraId();
    }

    public static void setDirectCaptureCameraId(int id) {
        prefs().setDirectCaptureCameraId(id);
    }

    public static int getMobileDataDownloadMask() {
        return prefs().getMobileDlMask();
    }

    public static void setMobileDataDownloadMask(int mask) {
        prefs().setMobileDlMask(mask);
    }

    public static int getWiFiDataDownloadMask() {
        return prefs().getWifiDlMask();
    }

    public static void setWiFiDataDownloadMask(int mask) {
        prefs().setWifiDlMask(mask);
    }

    public static int getRoamingDataDownloadMask() {
        return prefs().getRoamingDlMask();
    }

    public static void setRoamingDataDownloadMask(int mask) {
        prefs().setRoamingDlMask(mask);
    }

    public static boolean isShrinkPictureEnabled() {
        return prefs().isShrinkPictures();
    }

    public static void setShrinkPictureEnabled(boolean enabled) {
        prefs().setShrinkPictures(enabled);
    }

    public static boolean hasDisplayedScreenCastShowCase() {
        return prefs().isScreencastShowcaseOk();
    }

    public static void setHasDisplayedScreenCastShowcase() {
        prefs().setScreencastShowcaseOk();
    }

    public static boolean hasDisplayedMagicShowCase() {
        return prefs().isMagicShowCaseOk();
    }

    public static void setHasDisplayedMagicShowCase() {
        prefs().setMagicShowCaseOk();
    }

    public static boolean hasDisplayedPrivacyShowCase() {
        return prefs().isPrivacyShowCaseOk();
    }

    public static void setHasDisplayedPrivacyShowCase() {
        prefs().setPrivacyShowCaseOk();
    }

    public static boolean hasShownStoryAudioPickerShowCase() {
        return prefs().isStAuPicScShown();
    }

    public static void setHasShownStoryAudioPickerShowCase(boolean shown) {
        prefs().setStAuPicScShown(shown);
    }

    public static void setMediaPlaybackSpeedIdx(int idx) {
        prefs().setMediaPbSpeedIdx(idx);
    }

    public static int getMediaPlaybackSpeedIdx() {
        return prefs().getMediaPbSpeedIdx();
    }

    public static float getFontSize() {
        return prefs().getFontSize();
    }

    public static void setFontSize(float fontSize) {
        prefs().setFontSize(fontSize);
    }

    public static boolean isDisplayNotificationContentWhenLock() {
        return prefs().isDisplayNotifContentWhenLock();
    }

    public static void setDisplayNotificationContentWhenLock(boolean display) {
        prefs().setDisplayNotifContentWhenLock(display);
    }
}
