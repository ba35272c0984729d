/*
 * Implements the abstract NetworkManager by forwarding every call, unchanged, to one of two
 * inherited fields: rtConnection for the live connection (address, connect, presence, push
 * payloads, acks, close) and apiService for the request-style calls (enrolment, groups, stories,
 * messages, sync, lookups). The class holds no state of its own, so both fields must already be
 * set by the superclass before any method is called. Nothing is caught, retried, converted or
 * cached here. Methods taking an ApiCallback return nothing, while the rest return the delegate's
 * String or int or let its exception rise to the caller.
 */
package com.cyvevo.ondjoss.data.network;

import com.cyvevo.ondjoss.data.db.model.User;
import com.cyvevo.ondjoss.data.network.api.ApiCallback;
import com.cyvevo.ondjoss.data.network.api.exception.ApiException;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager_Imp extends NetworkManager {


    /**
     * Hands the domain name, device token and app version straight to the superclass; nothing here
     * reads them again, and the boxed appVersion may be null without any check at this level.
     */
    public NetworkManager_Imp(final String domainName, final String deviceToken, final Integer appVersion) {
        super(domainName, deviceToken, appVersion);
    }

    /**
     * Only apiService is given the new token; rtConnection is not told about it through this
     * method.
     */
    @Override
    public void updateApiToken(final String token) {
        apiService.updateApiToken(token);
    }

    /**
     * No validation of ip or portNumber happens here, so an empty host or a port outside 0 to
     * 65535 reaches rtConnection as given.
     */
    @Override
    public void setIpAndPort(final String ip, final int portNumber) {
        rtConnection.setIpAndPort(ip, portNumber);
    }

    /**
     * The user object is passed by reference, and whatever connectMayBe decides about connecting
     * is left entirely to rtConnection.
     */
    @Override
    public void connectMayBe(User user) {
        rtConnection.connectMayBe(user);
    }

    /**
     * The flag goes through as is; switchOffline and switchOnline below are separate delegate
     * calls, not wrappers around this one.
     */
    @Override
    public void requestPresenceUpdate(boolean isOnline) {
        rtConnection.requestPresenceUpdate(isOnline);
    }

    @Override
    public void switchOffline() {
        rtConnection.switchOffline();
    }

    @Override
    public void switchOnline() {
        rtConnection.switchOnline();
    }

    /**
     * Read live from rtConnection on each call, with no cached copy in this class.
     */
    @Override
    public boolean isClientConnected() {
        return rtConnection.isConnected();
    }

    /**
     * Payload pushes without a throws clause give the caller no failure signal here; any reporting
     * happens inside rtConnection.
     */
    @Override
    public void pushStoryDeletedNotification(final JSONObject payload) {
        rtConnection.pushStoryDeletedNotification(payload);
    }

    @Override
    public void pushStoryPostedNotification(final JSONObject payload) {
        rtConnection.pushStoryPostedNotification(payload);
    }

    @Override
    public void pushTyping(final JSONObject payload) {
        rtConnection.pushTyping(payload);
    }

    /**
     * The int result and the callback both come from rtConnection; the callback is fully qualified
     * because MessageCallback is not imported.
     */
    @Override
    public int pushMessage(final JSONObject payload, com.cyvevo.ondjoss.data.network.realtime.message.MessageCallback messageCallback) throws IOException, JSONException {
        return rtConnection.pushMessage(payload, messageCallback);
    }

    /**
     * IOException and JSONException from the delegate pass through untouched, so callers of this
     * group of push methods must handle both.
     */
    @Override
    public void pushChatReadPayload(final JSONObject payload) throws IOException, JSONException {
        rtConnection.pushChatReadPayload(payload);
    }

    @Override
    public void pushReceiptMessageNotification(final JSONObject payload) throws IOException, JSONException {
        rtConnection.pushReceiptMessageNotification(payload);
    }

    @Override
    public void pushReadStoryNotification(final JSONObject payload) throws IOException, JSONException {
        rtConnection.pushReadStoryNotification(payload);
    }

    /**
     * The int argument is forwarded under the name timeout with no conversion or range check.
     */
    @Override
    public void removeAck(final int timeout) {
        rtConnection.removeAck(timeout);
    }

    /**
     * Asynchronous pattern: the call returns at once and the result arrives only through the
     * completion callback owned by apiService.
     */
    @Override
    public void enroll(String username, ApiCallback completion) {
        apiService.enroll(username, completion);
    }

    @Override
    public void remoteCreateGroup(final long userId, final String token, final String name, final File picture, final int adminId, final ApiCallback completion) {
        apiService.remoteCreateGroup(userId, token, name, picture, adminId, completion);
    }

    /**
     * groupId is a boxed Long and is passed without unboxing, so a null value reaches apiService
     * unchanged.
     */
    @Override
    public void remoteUpdateGroup(final long userId, final Long groupId, final String token, final String name, final File picture, final int adminId, final int groupType, final ApiCallback completion) {
        apiService.remoteUpdateGroup(userId, groupId, token, name, picture, adminId, groupType, completion);
    }

    @Override
    public void remoteFetchGroupInviteLink(final long groupId, final long userId, final int groupType, final ApiCallback completion) {
        apiService.remoteFetchGroupInviteLink(groupId, userId, groupType, completion);
    }

    /**
     * Synchronous pattern: the server reply comes back as a String and failures surface as
     * ApiException, not through a callback.
     */
    @Override
    public String remoteFetchGroupWithId(final long groupId) throws ApiException {
        return apiService.remoteFetchGroupWithId(groupId);
    }

    @Override
    public void remoteFetchGroupInfoWithHash(final String groupAdminHash, final ApiCallback completion) {
        apiService.remoteFetchGroupInfoWithHash(groupAdminHash, completion);
    }

    @Override
    public void remoteAddGroupUser(final long groupId, final long userId, final long requestingUserId, final String phoneNumber, final int adminId, final String hash, final ApiCallback completion) {
        apiService.remoteAddGroupUser(groupId, userId, requestingUserId, phoneNumber, adminId, hash, completion);
    }

    @Override
    public void remoteRemoveGroupUser(final long groupId, final long userId, final long requestingUserId, final String groupAdminHash, final ApiCallback completion) {
        apiService.remoteRemoveGroupUser(groupId, userId, requestingUserId, groupAdminHash, completion);
    }

    @Override
    public void remoteUpdateUserAdminState(final long groupId, final long userId, final long requestingUserId, final String groupAdminHash, final int adminId, final int adminState, final ApiCallback completion) {
        apiService.remoteUpdateUserAdminState(groupId, userId, requestingUserId, groupAdminHash, adminId, adminState, completion);
    }

    @Override
    public void remoteUpdateUserProfilePicture(final long userId, final String groupAdminHash, final File picture, final ApiCallback completion) {
        apiService.remoteUpdateUserProfilePicture(userId, groupAdminHash, picture, completion);
    }

    @Override
    public void remoteDestroyGroup(final long groupId, final long userId, final String groupAdminHash, final ApiCallback completion) {
        apiService.remoteDestroyGroup(groupId, userId, groupAdminHash, completion);
    }

    @Override
    public String remoteFetchHashMessageUrl(final String messageHash, final long messageId) throws ApiException {
        return apiService.remoteFetchHashMessageUrl(messageHash, messageId);
    }

    @Override
    public void remoteRemoveUserProfilePicture(final long userId, final String adminHash, final ApiCallback completion) {
        apiService.remoteRemoveUserProfilePicture(userId, adminHash, completion);
    }

    /**
     * Arguments are forwarded strictly by position (long group, int groupId, long reason), so
     * apiService must declare them in this same order.
     */
    @Override
    public void remoteReportGroup(final long group, final int groupId, final long reason, final ApiCallback completion) {
        apiService.remoteReportGroup(group, groupId, reason, completion);
    }

    @Override
    public String syncRemoteDeleteStory(final long userId, final long storyId) throws ApiException {
        return apiService.syncRemoteDeleteStory(userId, storyId);
    }

    /**
     * adminId is a long while userId is an int, and the boxed groupId may be null; all are passed
     * in declared order without conversion.
     */
    @Override
    public String remoteDeleteMessages(final long adminId, final JSONArray payload, final int userId, final String adminHash, final Long groupId) throws ApiException {
        return apiService.remoteDeleteMessages(adminId, payload, userId, adminHash, groupId);
    }

    @Override
    public String remoteUpdateDeviceToken(final String deviceToken, final String packageName, final int versionCode) throws ApiException {
        return apiService.remoteUpdateDeviceToken(deviceToken, packageName, versionCode);
    }

    @Override
    public void remoteEditPseudo(final long userId, final String pseudo, final String token, final ApiCallback completion) {
        apiService.remoteEditPseudo(userId, pseudo, token, completion);
    }

    @Override
    public void fetchUserByE164(final String e164Number, final ApiCallback completion) {
        apiService.fetchUserByE164(e164Number, completion);
    }

    @Override
    public String suggestCompletion(final double latitude, final double longitude, final String ipAddress) throws ApiException {
        return apiService.suggestCompletion(latitude, longitude, ipAddress);
    }

    @Override
    public String getNearestPlaces(final double latitude, final double longitude) throws ApiException {
        return apiService.getNearestPlaces(latitude, longitude);
    }

    /**
     * Returns nothing and takes no callback, so the only sign of failure is the thrown
     * ApiException.
     */
    @Override
    public void remoteUpdateChatReadStatus(final JSONObject jsonObject, final int userId) throws ApiException {
        apiService.remoteUpdateChatReadStatus(jsonObject, userId);
    }

    @Override
    public void remoteReportStory(final long reportedId, final long userId, final ApiCallback completion) {
        apiService.remoteReportStory(reportedId, userId, completion);
    }

    @Override
    public String remoteFetchStoryById(final long storyId) throws ApiException {
        return apiService.remoteFetchStoryById(storyId);
    }

    /**
     * Version parts are forwarded in the order major, preRelease, minor, exactly as declared, so
     * swapping arguments at a call site would not be caught here.
     */
    @Override
    public String remoteFetchReleaseNotes(final int major, final int preRelease, final int minor, final String lang) throws ApiException {
        return apiService.remoteFetchReleaseNotes(major, preRelease, minor, lang);
    }

    @Override
    public String syncCheckRegistered(final long userId, final JSONArray payloads) throws ApiException {
        return apiService.syncCheckRegistered(userId, payloads);
    }

    @Override
    public String remotePostStory(final JSONObject jsonObject) throws ApiException {
        return apiService.remotePostStory(jsonObject);
    }

    @Override
    public String remoteClearChatContent(final long userId, final long chatId, final int chatType) throws ApiException {
        return apiService.remoteClearChatContent(userId, chatId, chatType);
    }

    @Override
    public String remotePostMessage(final JSONObject payload) throws ApiException {
        return apiService.remotePostMessage(payload);
    }

    @Override
    public String fetchUserById(final long userId) throws ApiException {
        return apiService.fetchUserById(userId);
    }

    /**
     * The three last-seen ids and adminId are forwarded unchanged; any meaning of zero or negative
     * values is left to apiService.
     */
    @Override
    public String remoteChatSync(final long lastMessageId, final long lastLikeId, final int adminId, final long lastReceiptId) throws ApiException {
        return apiService.remoteChatSync(lastMessageId, lastLikeId, adminId, lastReceiptId);
    }

    @Override
    public String remoteProcessPhantom(final JSONArray phantomMessages) throws ApiException {
        return apiService.remoteProcessPhantom(phantomMessages);
    }

    /**
     * Paging values lastUpdateDate, lastChatId and limit pass straight through with no bounds
     * check, so a limit of zero or less reaches apiService as given.
     */
    @Override
    public String remoteChatListSync(final long userId, final long lastUpdateDate, final int lastChatId, final int limit) throws ApiException {
        return apiService.remoteChatListSync(userId, lastUpdateDate, lastChatId, limit);
    }

    @Override
    public void remoteDeleteStory(final long userId, final long storyId, final ApiCallback completion) {
        apiService.remoteDeleteStory(userId, storyId, completion);
    }

    @Override
    public String remoteFetchUsersWithIdIn(final JSONArray objectId) throws ApiException {
        return apiService.remoteFetchUsersWithIdIn(objectId);
    }

    @Override
    public void remoteUpdateMessageReceiptStatus(final JSONObject jsonObject, final int userId) throws ApiException {
        apiService.remoteUpdateMessageReceiptStatus(jsonObject, userId);
    }

    @Override
    public void remoteUpdateStoryReadStatus(final JSONObject jsonObject, final int userId) throws ApiException {
        apiService.remoteUpdateStoryReadStatus(jsonObject, userId);
    }

    @Override
    public String remoteFixDeviceSecurity(final String encryptedDeviceSecret, final long encryptedDeviceId) throws ApiException {
        return apiService.remoteFixDeviceSecurity(encryptedDeviceSecret, encryptedDeviceId);
    }

    @Override
    public String remoteGetMessageByUID(final String messageUID) throws ApiException {
        return apiService.remoteGetMessageByUID(messageUID);
    }

    /**
     * Nine values are forwarded positionally, including the optional-looking picture File, which
     * is not checked for null or existence here.
     */
    @Override
    public void subscribeUser(String clientPhone, String clientPseudo, int clientCountry, String clientCountryIso, String phoneHash, int clientLevel, String adminToken, File picture, ApiCallback completion) {
        apiService.subscribeUser(clientPhone, clientPseudo, clientCountry, clientCountryIso, phoneHash, clientLevel, adminToken, picture, completion);
    }

    /**
     * Authentication state is queried separately from isClientConnected, each as its own
     * rtConnection call.
     */
    @Override
    public boolean isClientAuthenticated() {
        return rtConnection.isAuthenticated();
    }

    @Override
    public String remoteSyncAppCalls(final long userId, final JSONArray jsonArray) throws ApiException {
        return apiService.remoteSyncAppCalls(userId, jsonArray);
    }

    /**
     * Only rtConnection is closed; apiService is not touched, so its request methods remain
     * callable afterwards.
     */
    @Override
    public void closeRTConnection() {
        rtConnection.close();
    }
}
