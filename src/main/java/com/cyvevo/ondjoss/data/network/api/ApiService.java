/*
 * Declares the app's server calls as annotated interface methods. Each @Request gives an HTTP
 * method, a server path and, on some, a request type and an async flag, while @Query, @Path and
 * @Part name the field, path placeholder or uploaded file that each argument fills. Two calling
 * styles appear: every method marked async = false returns a String or nothing and throws
 * ApiException, so its result or failure comes back in the calling thread, while every method that
 * takes an ApiCallback returns void, throws nothing and reports its outcome through that callback.
 * updateApiToken is the only method without a @Request.
 */
package com.cyvevo.ondjoss.data.network.api;

import androidx.annotation.Keep;

import com.cyvevo.ondjoss.data.network.api.h.Part;
import com.cyvevo.ondjoss.data.network.api.h.Path;
import com.cyvevo.ondjoss.data.network.api.h.Query;
import com.cyvevo.ondjoss.data.network.api.h.Request;
import com.cyvevo.ondjoss.data.network.api.i.HttpMethod;
import com.cyvevo.ondjoss.data.network.api.i.RequestType;
import com.cyvevo.ondjoss.data.network.api.j.ApiException;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApiService {
    @Keep
    void updateApiToken(String token);

    /* Basic authentication */
    @Request(method = HttpMethod.POST, path = "/user/fix_security", async = false)
    String remoteFixDeviceSecurity(@Query("auth") String deviceSecurity, @Query("user_id") long userId) throws ApiException;

    /**
     * Carries no async flag but takes an ApiCallback, like the other callback methods here without
     * the flag, so its outcome arrives through the callback.
     */
    @Request(method = HttpMethod.POST, path = "/user/update_pseudo")
    void remoteEditPseudo(@Query("user_id") long userId, @Query("new_pseudo") String newPseudo, @Query("device_id") String deviceId, ApiCallback callback);

    /* Users management */
    @Request(method = HttpMethod.POST, path = "/user/sync", async = false)
    String syncCheckRegistered(@Query("user_id") long userId, @Query("contacts") JSONArray contacts) throws ApiException;

    /**
     * Returns a String result and has no callback, so the caller gets the answer or an
     * ApiException before it continues.
     */
    @Request(method = HttpMethod.POST, path = "/user/id", async = false)
    String fetchUserById(@Query("id") long userId) throws ApiException;

    /**
     * Looks a user up by phone number in E.164 form, against fetchUserById above, which looks the
     * user up by numeric id and answers in the calling thread.
     */
    @Request(method = HttpMethod.POST, path = "/user/e164")
    void fetchUserByE164(@Query("e164") String e164Phone, ApiCallback callback);

    /**
     * The ids travel as one JSONArray in the single id_list field, so several users come back from
     * one call.
     */
    @Request(method = HttpMethod.POST, path = "/user/batch_fetch_users_with_id", async = false)
    String remoteFetchUsersWithIdIn(@Query("id_list") JSONArray userListSid) throws ApiException;

    /**
     * One of only two GET methods here; the iso argument fills the {iso} placeholder in the path
     * instead of going in a query field, and the request type is JSON.
     */
    @Request(method = HttpMethod.GET, path = "/enroll/{iso}", requestType = RequestType.JSON)
    void enroll(@Path("iso") String iso, ApiCallback callback);

    /* Synchronization / Content management */
    @Request(method = HttpMethod.POST, path = "/message/sync_chat", async = false)
    String remoteChatSync(@Query("user_id") long userId, @Query("last_relative_time") long lastSyncTime,
                          @Query("chat_type") int chatType, @Query("target_id") long targetId) throws ApiException;

    /**
     * groupId is a boxed Long, unlike the primitive ids elsewhere, so a caller can pass null for
     * it; forAll is sent as an int flag, not a boolean.
     */
    @Request(method = HttpMethod.POST, path = "/message/delete_messages", async = false)
    String remoteDeleteMessages(@Query("user_id") long userId, @Query("uid_list") JSONArray messageUidList, @Query("for_all") int forAll,
                                @Query("device_uid") String deviceUid, @Query("group_id") Long groupId) throws ApiException;

    /**
     * Returns nothing yet still runs in the calling thread and throws ApiException, so a caller
     * learns of a failure without getting a response value; skipPush is an int flag.
     */
    @Request(method = HttpMethod.POST, path = "/message/update_read_receipt", async = false)
    void remoteUpdateMessageReceiptStatus(@Query("payload") JSONObject statusPayload, @Query("skip_push") int skipPush) throws ApiException;

    /**
     * Same shape as the receipt call above: the whole status goes as one JSONObject in the payload
     * field, with an int skip_push flag beside it.
     */
    @Request(method = HttpMethod.POST, path = "/message/update_chat_read_status", async = false)
    void remoteUpdateChatReadStatus(@Query("payload") JSONObject statusPayload, @Query("skip_push") int skipPush) throws ApiException;

    @Request(method = HttpMethod.POST, path = "/message/uid", async = false)
    String remoteGetMessageByUID(@Query("uid") String messageUid) throws ApiException;

    /**
     * needOd is an int flag, and the two ints mark the old and the new version whose notes are
     * asked for.
     */
    @Request(method = HttpMethod.POST, path = "/message/fetch_releases_notes", async = false)
    String remoteFetchReleaseNotes(@Query("old_v") int oldVersion, @Query("new_v") int newVersion, @Query("need_od") int needOd, @Query("lang") String language) throws ApiException;

    @Request(method = HttpMethod.POST, path = "/message/process_phantom", async = false)
    String remoteProcessPhantom(@Query("uid_list") JSONArray uuidList) throws ApiException;

    /**
     * withStories is an int flag, and versionCode travels beside the relative time in the request.
     */
    @Request(method = HttpMethod.POST, path = "/message/sync_chat_list", async = false)
    String remoteChatListSync(@Query("user_id") long userId, @Query("last_relative_time") long relativeTime,
                              @Query("version_code") int versionCode, @Query("with_stories") int withStories) throws ApiException;

    @Request(method = HttpMethod.POST, path = "/message/post", async = false)
    String remotePostMessage(@Query("payload") JSONObject messageData) throws ApiException;

    @Request(method = HttpMethod.POST, path = "/conversation/clear_chat_content", async = false)
    String remoteClearChatContent(@Query("user_id") long userId, @Query("target_id") long targetId, @Query("chat_type") int chatType) throws ApiException;

    /**
     * Uses FORM_DATA so that profilePicture can go as the multipart part named profile next to the
     * query fields; updatePic is an int flag sent with it.
     */
    @Request(method = HttpMethod.POST, path = "/user/put", requestType = RequestType.FORM_DATA)
    void subscribeUser(@Query("pseudo") String pseudo, @Query("national_phone") String nationalPhone,
                       @Query("phone_indicator") int phoneIndicator, @Query("country_iso") String countryIso,
                       @Query("e164_phone") String e164Phone, @Query("update_pic") int updatePic, @Query("device") String deviceCredentials,
                       @Part("profile") File profilePicture, ApiCallback callback);

    /**
     * The device token goes together with the app's versionCode in the same request.
     */
    @Request(method = HttpMethod.POST, path = "/user/update_device_token", async = false)
    String remoteUpdateDeviceToken(@Query("device_id") String deviceId, @Query("token") String token, @Query("version_code") int versionCode) throws ApiException;

    /** Story management */
    @Request(method = HttpMethod.POST, path = "/story/post", async = false)
    String remotePostStory(@Query("payload") JSONObject storyData) throws ApiException;

    /**
     * Looks a single story up by its numeric id and returns a String result in the calling thread.
     */
    @Request(method = HttpMethod.POST, path = "/story/id", async = false)
    String remoteFetchStoryById(@Query("id") long storyId) throws ApiException;

    /**
     * Follows the same payload-plus-skip_push pattern as the two message status updates.
     */
    @Request(method = HttpMethod.POST, path = "/story/update_read_status", async = false)
    void remoteUpdateStoryReadStatus(@Query("payload") JSONObject statusPayload, @Query("skip_push")int skipPush) throws ApiException;

    /**
     * Shares the path /story/delete with remoteDeleteStory below; this form answers in the calling
     * thread, the next one through a callback.
     */
    @Request(method = HttpMethod.POST, path = "/story/delete", async = false)
    String syncRemoteDeleteStory(@Query("story_id") long storyId, @Query("user_id") long userId) throws ApiException;

    /**
     * Same request as syncRemoteDeleteStory, with async = true set explicitly and the result sent
     * to the callback instead of returned.
     */
    @Request(method = HttpMethod.POST, path = "/story/delete", async = true)
    void remoteDeleteStory(@Query("story_id") long storyId, @Query("user_id") long userId, ApiCallback callback);

    /**
     * Sends the same story and user ids as the delete calls, but to /story/report.
     */
    @Request(method = HttpMethod.POST, path = "/story/report", async = true)
    void remoteReportStory(@Query("story_id") long storyId, @Query("user_id") long userId, ApiCallback callback);

    /* Nearby features */
    @Request(method = HttpMethod.POST, path = "/user/suggest_completion", async = false)
    String suggestCompletion(@Query("lat") double latitude, @Query("lon") double longitude, @Query("query") String queryName) throws ApiException;

    /* Groups management */
    @Request(method = HttpMethod.POST, path = "/message/create_group", requestType = RequestType.FORM_DATA, async = true)
    void remoteCreateGroup(@Query("author_id") long authorId, @Query("name") String name, @Query("members") String memberUuidList, @Part("avatar") File avatar,
                           @Query("capabilities") int capabilities, ApiCallback callback);

    /**
     * updatedBy is a boxed Long and may be null; updateGroupIcon is an int flag sent next to the
     * icon part.
     */
    @Request(method = HttpMethod.POST, path = "/message/update_group", requestType = RequestType.FORM_DATA, async = true)
    void remoteUpdateGroup(@Query("group_sid") long groupSid, @Query("updated_by") Long updatedBy, @Query("device_uid") String updatedByUid, @Query("group_name") String newName,
                            @Part("icon") File icon, @Query("capabilities") int capabilities, @Query("update_pic") int updateGroupIcon, ApiCallback callback);

    /**
     * invited is an int flag, and hash is one more plain query field beside the ids.
     */
    @Request(method = HttpMethod.POST, path = "/message/add_group_user")
    void remoteAddGroupUser(@Query("group_sid") long groupSid, @Query("user_id") long addedUserId, @Query("added_by") long addedById,
                            @Query("device_uid") String deviceUid, @Query("invited") int invited, @Query("hash") String hash, ApiCallback callback);

    /**
     * adminState goes as an int, and capabilities are sent with it in the same request.
     */
    @Request(method = HttpMethod.POST, path = "/message/update_user_admin_state", async = true)
    void remoteUpdateUserAdminState(@Query("group_sid") long groupSid, @Query("user_id") long userId, @Query("updated_by") long updatedById,
                                    @Query("device_uid") String deviceUid, @Query("admin") int adminState, @Query("capabilities") int capabilities, ApiCallback callback);

    /**
     * Names the group, the removed user and the one removing, plus the device uid, and reports
     * through the callback.
     */
    @Request(method = HttpMethod.POST, path = "/message/remove_group_user", async = true)
    void remoteRemoveGroupUser(@Query("group_sid") long groupSid, @Query("user_id") long userId, @Query("removed_by") long removedById,
                               @Query("device_uid") String deviceUid, ApiCallback callback);

    /**
     * No async flag, so like the other flagless methods here it reports through its callback.
     */
    @Request(method = HttpMethod.POST, path = "/message/destroy_group")
    void remoteDestroyGroup(@Query("group_sid") long groupSid, @Query("author_id") long authorId, @Query("device_uid") String deviceUid, ApiCallback callback);

    /**
     * The callback parameter here is named mListener but has the same ApiCallback type as
     * elsewhere.
     */
    @Request(method = HttpMethod.POST, path = "/user/remove_profile_picture")
    void remoteRemoveUserProfilePicture(@Query("user_id") long userId, @Query("device_id") String deviceId, ApiCallback mListener);

    /**
     * Needs FORM_DATA because the picture file goes as the multipart part named picture.
     */
    @Request(method = HttpMethod.POST, path = "/user/update_profile_picture", requestType = RequestType.FORM_DATA, async = true)
    void remoteUpdateUserProfilePicture(@Query("user_id") long userId, @Query("device_id") String deviceId, @Part("picture") File picture, ApiCallback mListener);

    /**
     * forceFetch is an int flag sent with the user and group ids.
     */
    @Request(method = HttpMethod.POST, path = "/conversation/get_inv_link")
    void remoteFetchGroupInviteLink(@Query("user_id") long userId, @Query("group_id") long groupId, @Query("force") int forceFetch, ApiCallback callback);

    /**
     * The other GET method: hash fills the {hash} placeholder in the path, and the request type is
     * JSON.
     */
    @Request(method = HttpMethod.GET, path = "/info/group/{hash}", requestType = RequestType.JSON)
    void remoteFetchGroupInfoWithHash(@Path("hash") String hash, ApiCallback callback);

    /**
     * reportType is sent as an int in the report_type field.
     */
    @Request(method = HttpMethod.POST, path = "/message/report_group")
    void remoteReportGroup(@Query("group_sid") long groupSid, @Query("report_type") int reportType, @Query("user_id") long userId, ApiCallback callback);

    /**
     * Looks a group up by its numeric id and returns a String result in the calling thread.
     */
    @Request(method = HttpMethod.POST, path = "/message/fetch_group_by_id", async = false)
    String remoteFetchGroupWithId(@Query("id") long groupId) throws ApiException;

    /**
     * The call entries go as one JSONArray in the call_list field, next to the user id.
     */
    @Request(method = HttpMethod.POST, path = "/message/sync_call_log", async = false)
    String remoteSyncAppCalls(@Query("user_id") long userId, @Query("call_list") JSONArray callEntries) throws ApiException;

    /* File transfer */
    @Request(method = HttpMethod.POST, path = "/message/fetch_url_with_hash", async = false)
    String remoteFetchHashMessageUrl(@Query("hash") String objectHash, @Query("size") long objectSize) throws ApiException;

    /**
     * Sends a latitude and longitude pair to the server, like suggestCompletion, but without a
     * query string.
     */
    @Request(method = HttpMethod.POST, path = "/user/near_places", async = false)
    String getNearestPlaces(@Query("lat") double lat, @Query("lon") double lon) throws ApiException;
}
