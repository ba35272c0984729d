/*
 * Gives the app one object for talking to its server over two channels: HTTP API calls and a
 * realtime connection to a separate host and port. The constructor builds the HTTP service with a
 * body encryptor that prepares, encrypts in place and Base64-encodes every request body, then
 * opens the realtime connection. getInstance lazily creates one shared concrete instance under a
 * class lock, and later callers receive that same object. The abstract members are realtime
 * operations such as presence, connection state and pushes, plus endpoint declarations carrying
 * the HTTP method, path and body encoding. It also offers a connectivity check, either blocking or
 * run off the main thread with the answer posted back to the UI thread.
 */
package com.cyvevo.ondjoss.data.network;

import android.os.Looper;
import android.util.Base64;

import com.cyvevo.ondjoss.data.db.entity.User;
import com.cyvevo.ondjoss.data.network.api.ApiCallback;
import com.cyvevo.ondjoss.data.network.api.ApiService;
import com.cyvevo.ondjoss.data.network.api.ParamsEncryptor;
import com.cyvevo.ondjoss.data.network.api.ServiceBuilder;
import com.cyvevo.ondjoss.data.network.api.annotation.Part;
import com.cyvevo.ondjoss.data.network.api.annotation.Path2;
import com.cyvevo.ondjoss.data.network.api.annotation.Query;
import com.cyvevo.ondjoss.data.network.api.annotation.Request;
import com.cyvevo.ondjoss.data.network.api.exception.ApiException;
import com.cyvevo.ondjoss.data.network.api.http.HttpMethod;
import com.cyvevo.ondjoss.data.network.api.http.RequestType;
import com.cyvevo.ondjoss.data.network.realtime.RtConnection;
import com.cyvevo.ondjoss.utils.CipherUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;

import d.g.l.a;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiService and redeclares every endpoint as abstract, so one concrete instance serves
 * both the HTTP endpoints and the realtime operations.
 */
public abstract class NetworkManager implements ApiService {
    /**
     * Written only inside the synchronized block of getInstance and never cleared, so the first
     * successful creation lasts for the life of the process.
     */
    private static NetworkManager instance;
    /**
     * Package-private so same-package code can reach it, including the concrete subclass; it is
     * built once in the constructor from the ApiService interface.
     */
    final ApiService apiService;
    /**
     * Created in the constructor from the realtime host and port, separately from the HTTP base
     * URL.
     */
    final RtConnection rtConnection;

    /**
     * The port is an Integer rather than an int so the reflective creation in getInstance can
     * match it against Integer.class; a null port is mapped to 0 below.
     */
    NetworkManager(String baseUrl, String rtHost, Integer rtPort) {
        ServiceBuilder.Builder builder = new ServiceBuilder.Builder();
        builder.setBaseUrl(baseUrl);
        // Every request body goes through this encryptor before it is sent, so changing it changes
        // the wire format of all endpoints at once.
        builder.setParamsEncryptor(new ParamsEncryptor() {
            @Override
            public byte[] encryptParams(byte[] bytes) {
                // The returned array replaces the input, so the in-place step below, and the
                // length it uses, work on the prepared bytes and not on the caller's original
                // array.
                bytes = DimenUtils.prepareParams(bytes);
                // secure data
                CipherUtils.pre2(bytes, bytes.length, 1, 1);
                // NO_WRAP leaves out line breaks, so the encrypted body goes out as one unbroken
                // Base64 string.
                return Base64.encode(bytes, Base64.NO_WRAP);
            }

            @Override
            public String getContentType() {
                // Declares plain text because the body is Base64 text, not JSON or form fields.
                return "text/plain";
            }
        });
        // The encryptor must be set on the builder before build(); the service created here
        // carries it for all later calls.
        apiService = builder.build().create(ApiService.class);

        // getInstance always passes a boxed int, so the null-to-0 branch matters only when this
        // constructor is called some other way.
        rtConnection = RtConnection.create(rtHost, rtPort == null ? 0 : rtPort);
    }

    /**
     * Arguments count only on the first call that creates the instance; for example, a later call
     * with another base URL still returns the object built with the first URL. The int port is
     * autoboxed to match the Integer.class entry below.
     */
    public static NetworkManager getInstance(String apiBaseUrl, String rtHost, int rtPort) {
        synchronized (NetworkManager.class) {
            // The check sits inside the lock, so two threads racing on the first call cannot
            // create two instances.
            if (instance == null) {
                // builds a concrete instance of this abstract class through the constructor above
                instance = e.f.a.a.a.a(NetworkManager.class,
                        new Class[]{String.class, String.class, Integer.class},
                        new Object[]{apiBaseUrl, rtHost, rtPort});
            }

            return instance;
        }
    }

    public abstract boolean isClientConnected();

    public abstract void switchOnline();

    public abstract void switchOffline();

    public abstract void setIpAndPort(String ip, int port);

    public abstract void requestPresenceUpdate(boolean immediately);

    public abstract boolean isClientAuthenticated();

    public abstract void connectMayBe(User user);

    public abstract void closeRTConnection();

    public abstract int pushMessage(JSONObject json, RtConnection.MessageData data)
            throws IOException, JSONException;

    public abstract void pushChatReadPayload(JSONObject json) throws IOException, JSONException;

    public abstract void pushReceiptMessageNotification(JSONObject json) throws IOException, JSONException;

    public abstract void pushReadStoryNotification(JSONObject json) throws IOException, JSONException;

    public abstract void removeAck(int id);

    public abstract void pushTyping(JSONObject jsonObject);

    public abstract void pushStoryDeletedNotification(JSONObject jsonObject);

    public abstract void pushStoryPostedNotification(JSONObject jsonObject);

    /**
     * GET endpoint whose iso argument replaces the {iso} placeholder in the path; the result
     * arrives through the ApiCallback.
     */
    @Override
    @Request(method = HttpMethod.GET, path = "/enroll/{iso}", requestType = RequestType.JSON)
    public abstract void enroll(
            @Path2("iso") String iso,
            ApiCallback apiCallback);

    /**
     * FORM_DATA is used because the profile picture is sent as a file part beside the text fields;
     * updatePic is an int flag rather than a boolean.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/user/put", requestType = RequestType.FORM_DATA)
    public abstract void subscribeUser(
            @Query("pseudo") String pseudo,
            @Query("national_phone") String nationalPhone,
            @Query("phone_indicator") int phoneIndicator,
            @Query("country_iso") String countryIso,
            @Query("e164_phone") String phoneE164,
            @Query("update_pic") int updatePic,
            @Query("device") String device,
            @Part("profile") File profile,
            ApiCallback apiCallback);

    /**
     * No requestType is given here, so the request uses whatever default the Request annotation
     * declares.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/user/update_pseudo")
    public abstract void remoteEditPseudo(
            @Query("user_id") long userId,
            @Query("new_pseudo") String pseudo,
            @Query("device_id") String deviceId,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/user/update_profile_picture", requestType = RequestType.FORM_DATA)
    public abstract void remoteUpdateUserProfilePicture(
            @Query("user_id") long userId,
            @Query("device_id") String deviceId,
            @Part("picture") File pictureFile,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/user/remove_profile_picture")
    public abstract void remoteRemoveUserProfilePicture(
            @Query("user_id") long userId,
            @Query("device_id") String deviceId,
            ApiCallback apiCallback);

    /**
     * async = false makes this a blocking call: it returns a String and reports failure by
     * throwing ApiException instead of going through an ApiCallback, so it must not be called
     * where blocking is not allowed.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/id")
    public abstract String fetchUserById(@Query("id") long id) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/fetch_group_by_id")
    public abstract String remoteFetchGroupWithId(@Query("id") long id) throws ApiException;

    /**
     * Asynchronous lookup: unlike fetchUserById, it returns nothing and answers through the
     * ApiCallback.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/user/e164")
    public abstract void fetchUserByE164(@Query("e164") String e164, ApiCallback apiCallback);

    /**
     * Blocking sync call scoped by chat type and target, with lastRelativeTime marking the point
     * the sync starts from.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/sync_chat")
    public abstract String remoteChatSync(
            @Query("user_id") long userId,
            @Query("last_relative_time") long lastRelativeTime,
            @Query("chat_type") int chatType,
            @Query("target_id") long targetId) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/sync_chat_list")
    public abstract String remoteChatListSync(
            @Query("user_id") long user_id,
            @Query("last_relative_time") long lastRelativeTime,
            @Query("version_code") int versionCode,
            @Query("with_stories") int withStories) throws ApiException;

    @Override
    @Request(method = HttpMethod.POST, path = "/message/create_group", requestType = RequestType.FORM_DATA)
    public abstract void remoteCreateGroup(
            @Query("author_id") long authorID,
            @Query("name") String name,
            @Query("members") String members,
            @Part("avatar") File avatar,
            @Query("capabilities") int capabilities,
            ApiCallback apiCallback);

    /**
     * updated_by is a boxed Long, unlike the long ids in the other group calls, so a null value
     * can be passed here.
     */
    @Override
    @Request(method = HttpMethod.POST,
            path = "/message/update_group", requestType = RequestType.FORM_DATA)
    public abstract void remoteUpdateGroup(
            @Query("group_sid") long groupID,
            @Query("updated_by") Long userId,
            @Query("device_uid") String requesterUid,
            @Query("group_name") String name,
            @Part("icon") File avatar,
            @Query("capabilities") int capabilities,
            @Query("update_pic") int updatePic,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/message/destroy_group")
    public abstract void remoteDestroyGroup(
            @Query("group_sid") long groupID,
            @Query("author_id") long authorID,
            @Query("device_uid") String requesterUid,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/message/add_group_user")
    public abstract void remoteAddGroupUser(
            @Query("group_sid") long groupID,
            @Query("user_id") long userId,
            @Query("added_by") long addedBy,
            @Query("device_uid") String requesterUid,
            @Query("invited") int invited,
            @Query("hash") String hash,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/message/remove_group_user")
    public abstract void remoteRemoveGroupUser(
            @Query("group_sid") long groupID,
            @Query("user_id") long userId,
            @Query("removed_by") long removedBy,
            @Query("device_uid") String requesterUid,
            ApiCallback apiCallback);

    /**
     * force is an int flag sent as-is.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/conversation/get_inv_link")
    public abstract void remoteFetchGroupInviteLink(
            @Query("user_id") long userID,
            @Query("group_id") long groupID,
            @Query("force") int force,
            ApiCallback apiCallback);

    /**
     * The hash fills the {hash} placeholder of this GET path, in the same way enroll fills {iso}.
     */
    @Override
    @Request(method = HttpMethod.GET, path = "/info/group/{hash}", requestType = RequestType.JSON)
    public abstract void remoteFetchGroupInfoWithHash(
            @Path2("hash") String hash,
            ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/message/update_user_admin_state")
    public abstract void remoteUpdateUserAdminState(
            @Query("group_sid") long groupID,
            @Query("user_id") long userId,
            @Query("updated_by") long updatedBy,
            @Query("device_uid") String requesterUid,
            @Query("admin") int admin,
            @Query("capabilities") int capabilities,
            ApiCallback apiCallback);

    /**
     * Asynchronous form of the same /story/delete endpoint that syncRemoteDeleteStory calls in
     * blocking form.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/story/delete")
    public abstract void remoteDeleteStory(
            @Query("story_id") long storyID,
            @Query("user_id") long userId,
            ApiCallback apiCallback);

    /**
     * Same path as remoteDeleteStory, but it blocks and returns a String, for callers that need
     * the answer on the current thread.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/story/delete")
    public abstract String syncRemoteDeleteStory(
            @Query("story_id") long storyID,
            @Query("user_id") long userId
    ) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/story/id")
    public abstract String remoteFetchStoryById(@Query("id") long storyId) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/conversation/clear_chat_content")
    public abstract String remoteClearChatContent(
            @Query("user_id") long user_id,
            @Query("target_id") long targetId,
            @Query("chat_type") int chatType) throws ApiException;

    /**
     * A JSONArray is sent as a query value, as are the other list arguments in this class such as
     * contacts and id_list.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/process_phantom")
    public abstract String remoteProcessPhantom(@Query("uid_list") JSONArray jsonArray) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/sync_call_log")
    public abstract String remoteSyncAppCalls(
            @Query("user_id") long userID,
            @Query("call_list") JSONArray jsonObjectList) throws ApiException;

    /**
     * Blocking yet returning void: the only signal back to the caller is whether ApiException is
     * thrown; skipPush is an int flag.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/update_chat_read_status")
    public abstract void remoteUpdateChatReadStatus(
            @Query("payload") JSONObject jsonObject,
            @Query("skip_push") int skipPush) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/story/update_read_status")
    public abstract void remoteUpdateStoryReadStatus(
            @Query("payload") JSONObject jsonObject,
            @Query("skip_push") int skipPush) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/update_read_receipt")
    public abstract void remoteUpdateMessageReceiptStatus(
            @Query("payload") JSONObject jsonObject,
            @Query("skip_push") int skipPush) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/sync")
    public abstract String syncCheckRegistered(
            @Query("user_id") long userId,
            @Query("contacts") JSONArray numberArray
    ) throws ApiException;

    /**
     * groupId is a nullable Long, so the same call can be made with no group id.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/delete_messages")
    public abstract String remoteDeleteMessages(@Query("user_id") long userId,
                                                @Query("uid_list") JSONArray uidArray,
                                                @Query("for_all") int forAll,
                                                @Query("device_uid") String uid,
                                                @Query("group_id") Long groupId) throws ApiException;


    /**
     * Blocking call that sends the device id, token and app version code together.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/update_device_token")
    public abstract String remoteUpdateDeviceToken(
            @Query("device_id") String deviceUid,
            @Query("token") String token,
            @Query("version_code") int versionCode) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/post")
    public abstract String remotePostMessage(@Query("payload") JSONObject jsonObject) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/story/post")
    public abstract String remotePostStory(@Query("payload") JSONObject jsonObject) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/fetch_url_with_hash")
    public abstract String remoteFetchHashMessageUrl(@Query("hash") String hash,
                                                     @Query("size") long size) throws ApiException;

    /**
     * Four query values are sent: the old and new version numbers, an int needOD flag and a
     * language string.
     */
    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/fetch_releases_notes")
    public abstract String remoteFetchReleaseNotes(@Query("old_v") int oldV,
                                                   @Query("new_v") int newV,
                                                   @Query("need_od") int needOD,
                                                   @Query("lang") String lang) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/message/uid")
    public abstract String remoteGetMessageByUID(@Query("uid") String uid) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/fix_security")
    public abstract String remoteFixDeviceSecurity(@Query("auth") String auth, @Query("user_id") long userId) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/batch_fetch_users_with_id")
    public abstract String remoteFetchUsersWithIdIn(@Query("id_list") JSONArray idArray) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/near_places")
    public abstract String getNearestPlaces(
            @Query("lat") double lat,
            @Query("lon") double lon
    ) throws ApiException;

    @Override
    @Request(async = false, method = HttpMethod.POST, path = "/user/suggest_completion")
    public abstract String suggestCompletion(
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("query") String query
    ) throws ApiException;

    /**
     * Asynchronous like the other report call below, answering through the ApiCallback.
     */
    @Override
    @Request(method = HttpMethod.POST, path = "/message/report_group")
    public abstract void remoteReportGroup(@Query("group_sid") long groupId,
                                           @Query("report_type") int reportType,
                                           @Query("user_id") long userId, ApiCallback apiCallback);

    @Override
    @Request(method = HttpMethod.POST, path = "/story/report")
    public abstract void remoteReportStory(@Query("story_id") long storyId,
                                           @Query("user_id") long userId, ApiCallback apiCallback);

    // connectivity is judged by whether a well-known host name resolves
    public boolean isInternetAvailable() {
        // Name resolution blocks the calling thread, so on Android this overload belongs on a
        // background thread; the overload below does that.
        try {
            // A failed lookup throws UnknownHostException, which is caught below.
            InetAddress address = InetAddress.getByName("google.com");
            return !address.equals("");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Reached only after an UnknownHostException, so false means the name did not resolve;
        // other exceptions are not caught here and reach the caller.
        return false;
    }

    /**
     * Non-blocking entry point: it must be called on the main thread, and the callback is also run
     * on the UI thread.
     */
    public void isInternetAvailable(final a<Boolean> callback) {
        // The current thread's Looper is compared with the main Looper; any other thread,
        // including one with no Looper at all, fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Must be call in main thread");
        }

        // The blocking lookup is handed to the shared background executor so the main thread is
        // never held up by the name resolution.
        DimenUtils.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliverInternetStatus(callback);
            }
        });
    }

    /**
     * Takes the callback as a raw type; the Boolean parameter of the public overload is not
     * checked here.
     */
    private void deliverInternetStatus(a callback) {
        // Runs on the executor thread, where the blocking lookup is allowed.
        final boolean result = isInternetAvailable();
        // Posts the result back to the UI thread, so the callback runs on the same thread that
        // started the check.
        DimenUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
