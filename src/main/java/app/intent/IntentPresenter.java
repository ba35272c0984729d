/*
 * Turns incoming Android intents (single and multiple shares, VIEW links, open-chat actions and
 * voip actions) into navigation calls on MainScreenView, and follows the screen's lifecycle to
 * drive the connection banner, the free-space check, the passcode lock and update checks.
 * handleIntent parses an intent into local targets and into the share fields (photos, videos,
 * audio, filePaths, uris, sharedText, formatBytes). Those fields stay filled until sendToChats
 * receives the target chat list, sends or routes the content, and clears them. When a passcode
 * lock is needed, the intent is parked in pendingIntent and replayed through addOnResumeTask with
 * the lock check skipped. onResume registers listeners and schedules the banner, space and update
 * checks, and onPause undoes the listener, banner and foreground parts.
 */
package app.intent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.webkit.MimeTypeMap;

import chat.ConversationFragment;
import app.chat.MediaViewer;
import serialization.BinaryReader;
import media.AudioItem;
import media.MediaItem;
import audio.AudioPlayer;
import app.session.ChatManager;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.privolor.StoryComposerFragment;
import update.AppUpdate;
import update.InstallInfoRequest;
import app.util.AppLog;
import app.util.KeyboardUtils;
import app.util.MediaFiles;
import app.util.Utils;
import app.wire.core.Variant;
import media.metadata.MediaInfo;
import rpc.RpcError;
import sessionmanager.NetworkManager;

import com.google.android.play.core.install.model.ActivityResult;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens for EVENT_REFRESHING and EVENT_PASSCODE_CHECK for its whole life (constructor to
 * onDestroy), and for EVENT_TAB_REFRESH and CONNECTION_STATE_CHANGED only between onResume and
 * onPause.
 */
public class IntentPresenter extends BasePresenter<MainScreenView> implements EventBus.EventListener {
    /**
     * Read only by onUserIntent: a non-null bundle makes handleIntent run with restored set, which
     * skips all intent parsing.
     */
    private final Bundle savedState;
    /**
     * Connection state last passed to the banner. It starts at 3 and is set back to 3 by onPause
     * and resetConnectionBanner, and applyConnectionState never shows a move from 3 to 4.
     */
    private int lastConnectionState = 3;
    /**
     * The delayed banner runnable from scheduleConnectionBanner, kept so onPause can cancel it;
     * applyConnectionState clears it when it runs.
     */
    private Runnable pendingTask;
    /**
     * True only between onResume and onPause; banner scheduling and applying both return early
     * while it is false.
     */
    private boolean resumed;
    /**
     * Set once the no-space dialog is shown and cleared by its close callback, so checks cannot
     * stack dialogs and scheduleSpaceCheck stops posting while one is open.
     */
    private boolean noSpaceDialogShown;
    /**
     * Text from a share. sendToChats sets it to null as soon as it is used as compose text or a
     * caption, so the same text is not sent again as a separate message.
     */
    private String sharedText;
    /**
     * Formatting bytes from the "od_fmt" extra. Readers in sendToChats expect an int count, then
     * for each entry an int passed to Variant.readVariant together with the rest of that entry.
     */
    private byte[] formatBytes;

    /**
     * Each registration here has a matching unregister in onDestroy.
     */
    public IntentPresenter(MainScreenView view, Bundle savedState) {
        super(view);
        this.savedState = savedState;
        EventBus.getInstance().register(this, EventBus.EVENT_REFRESHING);
        EventBus.getInstance().register(this, EventBus.EVENT_PASSCODE_CHECK);
    }

    /**
     * A stored pending update that is marked available shows the obsolete screen at once, with no
     * request; otherwise requestUpdateInfo runs, and it limits itself to one request per 24 hours.
     */
    private void checkForUpdate(boolean firstOrNull) {
        if (AppPreferences.getInstance().getPendingUpdate() != null && AppPreferences.getInstance().getPendingUpdate().available) {
            getView().showObsoleteScreen();
        } else {
            requestUpdateInfo();
        }
    }

    /**
     * Time of the last check with a reason above 0. It limits reason 1 and 2 checks to one every
     * four minutes and is kept only in memory, unlike the persisted "last_space_check".
     */
    private long lastSpaceCheckMs;

    /**
     * On API 26 and later, reason 0 (the value onResume passes) returns at once, so resuming never
     * checks space there. No check is posted while the dialog is open.
     */
    private void scheduleSpaceCheck(int reason) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && reason == 0) {
            return;
        }
        if (noSpaceDialogShown) {
            return;
        }
        // Runs the check after 2000 ms on Utils.globalQueue; checkFreeSpace hands the dialog back
        // through Utils.post.
        Utils.globalQueue.postDelayed(() -> checkFreeSpace(reason), 2000);
    }

    private String getSharedMimeType(Intent intent) {
        if (intent == null || Utils.isBlank(intent.getType())) {
            return null;
        }
        String mimeType = null;
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.SEND") && intent.getType().equals("*/*") && intent.hasExtra("android.intent.extra.STREAM")) {
            Parcelable parcelable = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (parcelable instanceof Uri) {
                mimeType = MediaFiles.getMimeType((Uri) parcelable);
                if (!Utils.isBlank(mimeType)) {
                    return mimeType;
                }
            }
        }
        return intent.getType();
    }

    /**
     * Share state written by handleIntent and read by sendToChats; both reset every one of these
     * fields. filePaths and fileOriginalPaths are parallel: the same index holds a readable local
     * path and the string of the URI it came from.
     */
    private ArrayList<MessageSender.Attachment> photos;
    private ArrayList<MessageSender.Attachment> videos;
    private String mimeType;
    private ArrayList<String> filePaths;
    private ArrayList<String> fileOriginalPaths;
    /**
     * Streams with no readable local path; the mimeType field applies to them, and sendToChats
     * also adds videos and audio here when it cannot copy them.
     */
    private ArrayList<Uri> uris;
    /**
     * A single audio attachment; a second audio stream in a share would replace it, but only
     * ACTION_SEND fills it.
     */
    private MessageSender.Attachment audio;

    /**
     * Parses the intent, then navigates, and returns whether a screen was opened that should stay
     * (preventClose). isNew is true from handleNewIntent and false from onUserIntent, restored
     * skips parsing, and fromPassCode skips the lock check when a parked intent is replayed. The
     * action is set to null at the end, so a later pass over the same Intent object matches none
     * of the action branches.
     */
    private boolean handleIntent(Intent intent, boolean isNew, boolean restored, boolean fromPassCode) {
        // An attached media viewer is hidden for every intent except ACTION_MAIN; a plain launcher
        // intent leaves it open.
        if (MediaViewer.isInstanceCreated() && MediaViewer.getInstance().isAttached() && (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()))) {
            MediaViewer.getInstance().hide(false, true);
        }
        int flags = intent.getFlags();
        String action = intent.getAction();
        boolean isVoip = action != null && action.equals("voip");
        // When a passcode is due, or the bypass flag is already set, the lock is shown and any
        // non-voip intent is parked with its isNew and restored values; handling stops here with
        // false. Voip intents go on, so the call screen below can still open behind the lock.
        if (!fromPassCode && (getDataManager().shouldRequestPassCode() || getDataManager().passCodeBypassed)) {
            lockApp(true, false);
            if (!isVoip) {
                pendingIntent = intent;
                pendingNoClose = isNew;
                pendingRestored = restored;
                return false;
            }
        }
        // Drops share data left from an earlier intent, so only this intent's content can reach
        // sendToChats.
        sharedText = null;
        videos = null;
        photos = null;
        mimeType = null;
        filePaths = null;
        fileOriginalPaths = null;
        uris = null;
        formatBytes = null;
        audio = null;

        // withStoryRow tells the share picker to offer the story row; it is set for photo, video,
        // audio and text-only shares. dialog marks the "open home" case, and fromShare and
        // directShare record how a contact row was matched.
        boolean withStoryRow = false;
        int dialog = 0;
        long chatIdToOpen = 0;
        boolean fromShare = false;
        boolean directShare = false;
        int fromId = 0;
        long dialogId = 0;
        long messageId = 0;
        boolean joinBrivovia = false;
        boolean fromVoip = false;
        // Intents relaunched from recents history or from restored state are not parsed; every
        // local keeps its default, so only the fallback-screen and voip steps below can act.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && !restored) {
            if (Intent.ACTION_SEND.equals(action)) {
                if (intent.getExtras() != null) {
                    // A non-zero "dialog_id" sends the share straight to that one chat without
                    // opening the picker.
                    dialogId = intent.getExtras().getLong("dialog_id", 0);
                }
                // EXTRA_TEXT may hold a CharSequence rather than a String, in which case
                // getStringExtra returns null and the CharSequence form is read instead.
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text == null) {
                    CharSequence att = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (att != null) {
                        text = att.toString();
                    }
                }
                String prefix = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (!Utils.isBlank(text)) {
                    sharedText = text;
                    if ((sharedText.startsWith("https://") || sharedText.startsWith("http://")) && !Utils.isBlank(prefix)) {
                        sharedText = prefix + "\n" + sharedText;
                    }
                    // Formatting is read only with real text; a share that has only a subject
                    // never carries it.
                    formatBytes = intent.getByteArrayExtra("od_fmt");
                } else if (!Utils.isBlank(prefix)) {
                    sharedText = prefix;
                }
                Parcelable streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                boolean unsupported = false;
                // Sorting order for the one stream: image type or a ".jpg" ending goes to photos,
                // then video, then audio, then a readable local file goes to filePaths, and
                // anything else goes to uris.
                if (streamUri != null) {
                    Uri uri;
                    if (streamUri instanceof Uri) {
                        uri = (Uri) streamUri;
                    } else {
                        // A stream that is not a Uri is parsed from its string form.
                        uri = Uri.parse(streamUri.toString());
                    }
                    String mimeType = getSharedMimeType(intent);
                    if (uri != null && ((mimeType != null && mimeType.toLowerCase().startsWith("image/")) || uri.toString().toLowerCase().endsWith(".jpg"))) {
                        if (photos == null) {
                            photos = new ArrayList<>();
                        }
                        MessageSender.Attachment photo = new MessageSender.Attachment();
                        photo.uri = uri;
                        photo.mimeType = mimeType;
                        photos.add(photo);
                        withStoryRow = true;
                    } else if (uri != null) {
                        String path = MediaFiles.getPathFromUri(uri);
                        if (path != null && path.startsWith("file:")) {
                            path = path.replace("file://", "");
                        }
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            if (videos == null) {
                                videos = new ArrayList<>();
                            }
                            MessageSender.Attachment video = new MessageSender.Attachment();
                            video.uri = uri;
                            if (path != null) {
                                video.path = path;
                            }
                            video.mimeType = mimeType;
                            videos.add(video);
                            withStoryRow = true;
                        } else if (mimeType != null && mimeType.startsWith("audio/")) {
                            audio = new MessageSender.Attachment();
                            audio.uri = uri;
                            audio.mimeType = mimeType;
                            if (path != null) {
                                audio.path = path;
                            }
                            withStoryRow = true;
                        } else if (path != null && new File(path).canRead()) {
                            if (filePaths == null) {
                                filePaths = new ArrayList<>();
                                fileOriginalPaths = new ArrayList<>();
                            }
                            filePaths.add(path);
                            fileOriginalPaths.add(uri.toString());
                        } else {
                            if (uris == null) {
                                uris = new ArrayList<>();
                            }
                            uris.add(uri);
                            // this. is needed because the local mimeType on the line above the
                            // branch hides the field.
                            this.mimeType = mimeType;
                        }
                    }
                } else if (sharedText == null) {
                    unsupported = true;
                }
                if (unsupported) {
                    getView().showErrorCode(R.string.unsupported_action);
                } else if (streamUri == null) {
                    withStoryRow = true;
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                boolean unsupported = false;
                try {
                    ArrayList<Parcelable> streamArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    String type = intent.getType();
                    // A type with more than one slash, such as "image/jpeg/x" (three parts), is
                    // treated as unknown and goes through per-item type lookup.
                    if (type != null && type.split("/").length > 2) {
                        type = null;
                    }
                    if (streamArray == null) {
                        unsupported = true;
                    } else {
                        // With a declared image type, every stream becomes a photo with that type
                        // and no per-item check; the video branch below works the same way.
                        if (type != null && type.startsWith("image/")) {
                            for (int a = 0; a < streamArray.size(); a++) {
                                Parcelable stream = streamArray.get(a);
                                Uri uri0;
                                if (!(stream instanceof Uri)) {
                                    uri0 = Uri.parse(stream.toString());
                                } else {
                                    uri0 = (Uri) stream;
                                }
                                if (photos == null) {
                                    photos = new ArrayList<>();
                                }
                                MessageSender.Attachment photo = new MessageSender.Attachment();
                                photo.uri = uri0;
                                photo.mimeType = type;
                                photos.add(photo);
                                withStoryRow = true;
                            }
                        } else if (type != null && type.startsWith("video/")) {
                            for (int a = 0; a < streamArray.size(); a++) {
                                Parcelable stream = streamArray.get(a);
                                Uri uri0;
                                if (!(stream instanceof Uri)) {
                                    uri0 = Uri.parse(stream.toString());
                                } else {
                                    uri0 = (Uri) stream;
                                }
                                if (videos == null) {
                                    videos = new ArrayList<>();
                                }
                                MessageSender.Attachment video = new MessageSender.Attachment();
                                video.uri = uri0;
                                video.mimeType = type;
                                String path = MediaFiles.getPathFromUri(uri0);
                                if (path != null) {
                                    if (path.startsWith("file:")) {
                                        path = path.replace("file://", "");
                                    }
                                    video.path = path;
                                }
                                videos.add(video);
                                withStoryRow = true;
                            }
                        } else {
                            for (int a = 0; a < streamArray.size(); a++) {
                                Parcelable stream = streamArray.get(a);
                                Uri uri0;
                                if (!(stream instanceof Uri)) {
                                    uri0 = Uri.parse(stream.toString());
                                } else {
                                    uri0 = (Uri) stream;
                                }
                                String mime = MediaFiles.getMimeType(uri0);
                                if (!Utils.isBlank(mime) && mime.toLowerCase().startsWith("image/")) {
                                    if (photos == null) {
                                        photos = new ArrayList<>();
                                    }
                                    MessageSender.Attachment photo = new MessageSender.Attachment();
                                    photo.uri = uri0;
                                    photo.mimeType = mime;
                                    photos.add(photo);
                                    withStoryRow = true;
                                } else if (!Utils.isBlank(mime) && mime.toLowerCase().startsWith("video/")) {
                                    if (videos == null) {
                                        videos = new ArrayList<>();
                                    }
                                    MessageSender.Attachment video = new MessageSender.Attachment();
                                    video.uri = uri0;
                                    video.mimeType = mime;
                                    String path = MediaFiles.getPathFromUri(uri0);
                                    if (path != null) {
                                        if (path.startsWith("file:")) {
                                            path = path.replace("file://", "");
                                        }
                                        video.path = path;
                                    }
                                    videos.add(video);
                                    withStoryRow = true;
                                } else {
                                    String path = MediaFiles.getPathFromUri(uri0);
                                    // The original path is the stream's string form, or the
                                    // resolved path when that string is blank.
                                    String originalPath = stream.toString();
                                    if (Utils.isBlank(originalPath)) {
                                        originalPath = path;
                                    }
                                    if (path == null || !new File(path).canRead()) {
                                        if (uris == null) {
                                            uris = new ArrayList<>();
                                        }
                                        uris.add(uri0);
                                        // The declared type, which can be null after the slash
                                        // check, applies to all URIs from this share.
                                        mimeType = type;
                                    } else {
                                        if (path.startsWith("file:")) {
                                            path = path.replace("file://", "");
                                        }
                                        if (filePaths == null) {
                                            filePaths = new ArrayList<>();
                                            fileOriginalPaths = new ArrayList<>();
                                        }
                                        filePaths.add(path);
                                        fileOriginalPaths.add(originalPath);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    unsupported = true;
                }
                if (unsupported) {
                    getView().showErrorCode(R.string.unsupported_action);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                // Recognised links set exactly one of the four values below; anything else leaves
                // all four null.
                final Uri data = intent.getData();
                if (data != null) {
                    final String scheme = data.getScheme();
                    String groupHash = null;
                    String username = null;
                    String brivoviaHash = null;
                    String shortName = null;
                    if (scheme != null) {
                        switch (scheme) {
                            case "http":
                            case "https":
                                String url = data.getHost();
                                // Only the two listed hosts are parsed. The path prefix picks the
                                // kind: "/group/AbC" gives groupHash "AbC", and "/u/name" gives
                                // username "name".
                                if (url != null && (url.equals("www.chatapp.example") || url.equals("chatapp.example"))) {
                                    String segment = data.getPath();
                                    if (segment != null && segment.startsWith("/group/")) {
                                        // Each substring offset is the prefix length: "/group/" 7,
                                        // "/u/" 3, "/talk/" 6, "/stickers/" 10.
                                        groupHash = segment.substring(7);
                                    } else if (segment != null && segment.startsWith("/u/")) {
                                        username = segment.substring(3);
                                    } else if (segment != null && segment.startsWith("/talk/")) {
                                        brivoviaHash = segment.substring(6);
                                    } else if (segment != null && segment.startsWith("/stickers/")) {
                                        shortName = segment.substring(10);
                                    }
                                }
                                break;
                            case "od":
                                // the link is rewritten onto a host so that its query parameters can be parsed
                                String value = data.toString();
                                if (!value.startsWith("od:join_group") && !value.startsWith("od://join_group")) {
                                    if (!value.startsWith("od:chat_user") && !value.startsWith("od://chat_user")) {
                                        if (!value.startsWith("od:join_brivovia") && !value.startsWith("od://join_brivovia")) {
                                            if (value.startsWith("od:show_stickers") || value.startsWith("od://show_stickers")) {
                                                String segment = value.replace("od:show_stickers", "od://chatapp.example");
                                                segment = segment.replace("od://show_stickers", "od://chatapp.example");
                                                Uri uri = Uri.parse(segment);
                                                shortName = uri.getQueryParameter("short_name");
                                            }
                                        } else {
                                            String segment = value.replace("od:join_brivovia", "od://chatapp.example");
                                            segment = segment.replace("od://join_brivovia", "od://chatapp.example");
                                            Uri uri = Uri.parse(segment);
                                            brivoviaHash = uri.getQueryParameter("hash");
                                        }
                                    } else {
                                        String segment = value.replace("od:chat_user", "od://chatapp.example");
                                        segment = segment.replace("od://chat_user", "od://chatapp.example");
                                        Uri uri = Uri.parse(segment);
                                        username = uri.getQueryParameter("username");
                                    }
                                } else {
                                    String segment = value.replace("od:join_group", "od://chatapp.example");
                                    segment = segment.replace("od://join_group", "od://chatapp.example");
                                    Uri uri = Uri.parse(segment);
                                    groupHash = uri.getQueryParameter("hash");
                                }
                                break;
                        }
                    }
                    // Links and contact rows are acted on only after registration. With no link
                    // value, the data URI is queried through the content resolver and column
                    // "data4" is read as the user id; any error is logged and leaves fromId at 0.
                    if (getDataManager().isRegistrationComplete()) {
                        if (groupHash == null && username == null && brivoviaHash == null && shortName == null) {
                            try (Cursor cursor = AppShell.getAppContentResolver().query(intent.getData(), null, null, null, null)) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    fromId = cursor.getInt(cursor.getColumnIndexOrThrow("data4"));
                                    EventBus.getInstance().post(EventBus.EVENT_CHAT_OPEN);
                                    // A row of the profile item type opens through
                                    // openRecipientChat; any other row type opens through
                                    // openChat.
                                    fromShare = "vnd.android.cursor.item/vnd.com.example.chatapp.profile".equals(intent.getType());
                                    directShare = !fromShare;
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        } else {
                            getView().openDeepLink(groupHash, username, brivoviaHash, shortName);
                        }
                    }
                }
            } else if (action != null && (action.contains(".openchat") || action.startsWith("com.example.chatapp.brivovia_join"))) {
                chatIdToOpen = intent.getLongExtra("chat_id", 0);
                fromId = intent.getIntExtra("user_id", 0);
                messageId = intent.getLongExtra("message_id", 0);
                if (chatIdToOpen != 0) {
                    EventBus.getInstance().post(EventBus.EVENT_CHAT_OPEN);
                    fromId = 0;
                    if (intent.getAction().startsWith("com.example.chatapp.brivovia_join")) {
                        joinBrivovia = true;
                    }
                } else if (fromId != 0) {
                    EventBus.getInstance().post(EventBus.EVENT_CHAT_OPEN);
                } else {
                    dialog = 1;
                }
            } else if ("voip_chat".equals(action)) {
                fromVoip = true;
            }
        }
        // Navigation priority: recipient chat, then chat id, then home, then shared content, then
        // the group call.
        boolean preventClose = false;
        if (getDataManager().isRegistrationComplete()) {
            if (fromId != 0) {
                Bundle args = new Bundle();
                args.putInt("recipient_id", fromId);
                if (messageId != 0) {
                    args.putLong("start_msg_id", messageId);
                }
                // A plain open-chat action does not keep the screen; a chat opened from a contact
                // row does.
                if (!directShare && !fromShare) {
                    getView().openChat(args);
                    preventClose = false;
                } else {
                    if (directShare) {
                        getView().openChat(args);
                    } else {
                        getView().openRecipientChat(args);
                    }
                    preventClose = true;
                }
            } else if (chatIdToOpen != 0) {
                Bundle args = new Bundle();
                args.putLong("chat_id", chatIdToOpen);
                if (messageId != 0) {
                    args.putLong("start_msg_id", messageId);
                }
                if (joinBrivovia) {
                    args.putBoolean("for_brivovia_join", true);
                }
                getView().openChat(args);
                preventClose = true;
            } else if (dialog != 0) {
                getView().showHome();
                isNew = false;
            } else if (photos != null || videos != null || sharedText != null || filePaths != null || uris != null || audio != null) {
                preventClose = true;
                EventBus.getInstance().post(EventBus.EVENT_CHAT_OPEN);
                if (dialogId != 0) {
                    ArrayList<Long> dialogs = new ArrayList<>();
                    dialogs.add(dialogId);
                    sendToChats(dialogs);
                    preventClose = false;
                } else {
                    getView().openSharePicker(withStoryRow);
                }
            } else {
                if (fromVoip) {
                    EventBus.getInstance().post(EventBus.EVENT_FINISH_SCREEN);
                    getView().openGroupCall();
                }
            }
        }
        // When nothing was opened, the intent is not new and the view has no screens, a start
        // screen is chosen: home once registered, profile setup only if profile info is needed and
        // a current user exists, otherwise welcome on first launch or phone sign-in.
        if (!preventClose && !isNew && getView().hasNoScreens()) {
            if (getDataManager().isRegistrationComplete()) {
                getView().showHome();
            } else if (!getDataManager().isNeedProfileInfo() || getDataManager().getCurrentUser() == null) {
                if (AppPreferences.getInstance().isFirstTimeAppLaunched()) {
                    getView().showWelcome();
                } else {
                    getView().showPhoneSignIn();
                }
            } else {
                getView().showProfileSetup();
            }
        }
        // The call screen opens for a voip action regardless of registration and of the lock shown
        // earlier.
        if (isVoip) {
            getView().openCallScreen();
        }
        intent.setAction(null);
        return preventClose;
    }

    private void showLaunchInfo() {
        // Callback for the update dialog, shown when it finishes.
        getView().showError(AppShell.getLastError());
    }

    /**
     * A null response is ignored. An available update is stored with its version code and an
     * install time, which is the later of the first install and the last update (installed at T1
     * and updated at T2 > T1 gives T2), or 0 if the package lookup fails.
     */
    private void onInstallInfo(AppUpdate response) {
        if (response == null) {
            return;
        }
        if (response.available) {
            AppPreferences.getInstance().setPendingUpdate(response);
            AppPreferences.getInstance().setPendingUpdateVersionCode(181);
            try {
                PackageInfo info = AppShell.context.getPackageManager().getPackageInfo(AppShell.context.getPackageName(), 0);
                AppPreferences.getInstance().setPendingUpdateInstallTime(Math.max(info.firstInstallTime, info.lastUpdateTime));
            } catch (Exception e) {
                AppLog.logException(e);
                AppPreferences.getInstance().setPendingUpdateInstallTime(0);
            }
            getView().showObsoleteScreen();
        } else if (((AppShell) AppShell.context).isUpdateReady()) {
            getView().checkPlayUpdate();
        } else {
            getView().showUpdateAvailableDialog(this::showLaunchInfo);
        }
    }

    /**
     * The request time is stored whether or not an error came back, so the 24-hour limit in
     * requestUpdateInfo also applies after a failed request. onInstallInfo runs later through
     * Utils.post.
     */
    private void onRpcResponse(AppUpdate response, RpcError error) {
        AppPreferences.getInstance().setLastUpdateRequestTime(System.currentTimeMillis());
        Utils.post(() -> onInstallInfo(response));
    }

    /**
     * Shows the banner only on a real change, and skips a move from 3 to 4 while keeping 3 as the
     * last state. Example: last 3 and current 4 shows nothing; last 4 and current 3 shows state 3.
     */
    private void applyConnectionState() {
        if (!resumed) {
            return;
        }
        pendingTask = null;
        int currentState = NetworkManager.getInstance().getConnectionState();
        if ((currentState != lastConnectionState && (currentState != 4 || lastConnectionState != 3))) {
            getView().showConnectionBanner(currentState);
            lastConnectionState = currentState;
        }
    }

    private void onNoSpaceDialogClosed() {
        // Allows the next check to show the dialog again.
        noSpaceDialogShown = false;
    }

    private void showNoSpaceDialog() {
        if (noSpaceDialogShown) {
            return;
        }
        // The flag is set only after the view call returns; if it throws, the flag stays false and
        // a later check may try again.
        try {
            getView().showNoSpaceDialog(this::onNoSpaceDialogClosed);
            noSpaceDialogShown = true;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs on the global queue and only after registration. Reasons 1 and 2 pass if four minutes
     * (240000 ms) have gone by since the last such check; otherwise, and for reason 0, the
     * persisted time must be three days old (259200000 ms, which fits in an int).
     */
    private void checkFreeSpace(int reason) {
        if (!AppPreferences.getInstance().isRegistrationCompleted()) {
            return;
        }
        boolean shouldCheck = false;
        try {
            SharedPreferences prefs = ChatManager.getInstance().getPreferences();
            if ((reason == 2 || reason == 1) && Math.abs(lastSpaceCheckMs - System.currentTimeMillis()) > 1000 * 60 * 4) {
                shouldCheck = true;
            } else if (Math.abs(prefs.getLong("last_space_check", 0) - System.currentTimeMillis()) >= 60 * 60 * 24 * 3 * 1000) {
                shouldCheck = true;
            }
            if (!shouldCheck) {
                return;
            }
            // Without a root directory there is nothing to measure.
            File filesDir = MediaFiles.getRootDir();
            if (filesDir == null) {
                return;
            }
            StatFs stat = new StatFs(filesDir.getAbsolutePath());
            long available;
            // Before API 18 the int getters are used, with the count cast to long before
            // multiplying. Example: 100000 blocks of 4096 bytes is 409600000 bytes, above the
            // 52428800-byte (50 MiB) limit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = Math.abs((long) stat.getAvailableBlocks() * stat.getBlockSize());
            } else {
                available = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
            // Any reason above 0 shows the dialog whatever the free space; reason 0 shows it only
            // below 50 MiB. commit writes the time synchronously on this background queue.
            if (reason > 0 || available < 50 * 1024 * 1024) {
                if (reason > 0) {
                    lastSpaceCheckMs = System.currentTimeMillis();
                }
                prefs.edit().putLong("last_space_check", System.currentTimeMillis()).commit();
                Utils.post(this::showNoSpaceDialog);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Posted to stageQueue by onResume; onPause posts the opposite change to the same queue.
     * voipInCall is cleared only when no VoIP service instance is active.
     */
    private static void setAppInForeground() {
        AppShell.inForeground = true;
        AppShell.backgroundSinceMs = 0;
        if (VoIPService.getActiveInstance() == null) {
            ChatManager.getInstance().voipInCall = false;
        }
    }

    /**
     * The timestamp marks when the app went to the background; setAppInForeground sets it back to
     * 0.
     */
    private static void setAppInBackground() {
        AppShell.inForeground = false;
        AppShell.backgroundSinceMs = System.currentTimeMillis();
    }

    private void onPassCodeFallback() {
    }

    /**
     * Called on resume and on EVENT_PASSCODE_CHECK; it locks only when the data manager reports
     * that a passcode is due.
     */
    private void requirePassCodeIfNeeded() {
        if (getDataManager().shouldRequestPassCode()) {
            lockApp(true, false);
        }
    }

    /**
     * passCodeBypassed works as a "lock already shown" guard: the first call sets it, marks the
     * app locked and shows the lock, and later calls return at once. handleIntent also parks
     * intents while this flag is set.
     */
    private void lockApp(boolean enabled, boolean animate) {
        if (getDataManager().passCodeBypassed) {
            return;
        }
        getDataManager().passCodeBypassed = true;
        getDataManager().setAppLocked(true);
        getView().showPassCodeLock(enabled, animate);
    }

    /**
     * Bundle.putBooleanArray needs a primitive array, so the Boolean list is unboxed element by
     * element.
     */
    private boolean[] toBooleanArray(ArrayList<Boolean> list) {
        boolean[] out = new boolean[list.size()];
        for (int a = 0; a < list.size(); a++) {
            out[a] = list.get(a);
        }
        return out;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here and set again in onStop.
        AppShell.appStopped = false;
    }

    void requestUpdateInfo() {
        // Uses the absolute difference, so a clock moved backwards also counts as recent. Example:
        // last request 10 hours ago gives 36000000 ms, which is less than 86400000, so no request
        // is made.
        if (Math.abs(System.currentTimeMillis() - AppPreferences.getInstance().getLastUpdateRequestTime()) < 1000 * 60 * 60 * 24) {
            return;
        }
        InstallInfoRequest request = new InstallInfoRequest();
        try {
            request.installerPackage = AppShell.context.getPackageManager().getInstallerPackageName(AppShell.context.getPackageName());
        } catch (Throwable ignore) {
        }
        // The installer name is sent as "" when it is unknown or the lookup throws.
        if (request.installerPackage == null) {
            request.installerPackage = "";
        }
        getDataManager().performRPCRequest(request, (result, error) -> {
            onRpcResponse(result, error);
        });
    }

    /**
     * Each call posts a new runnable 100 ms ahead and stores only the newest one, which is the one
     * onPause can cancel.
     */
    void scheduleConnectionBanner() {
        if (!resumed) {
            return;
        }
        pendingTask = () -> applyConnectionState();
        Utils.postWithDelay(pendingTask, 100);
    }

    @Override
    public void onResume() {
        // resumed is set before scheduleConnectionBanner, which returns early without it. The
        // passcode check runs before the network is unpaused, and the update check runs last.
        super.onResume();
        AppShell.markActive();
        EventBus.getInstance().register(this, EventBus.EVENT_TAB_REFRESH);
        EventBus.getInstance().register(this, EventBus.CONNECTION_STATE_CHANGED);
        resumed = true;
        AppShell.appPaused = false;
        ChatManager.getInstance().refreshState();
        Utils.stageQueue.post(IntentPresenter::setAppInForeground);
        // Reason 0 does nothing on API 26 and later.
        scheduleSpaceCheck(0);
        AudioPlayer.getInstance().reset();
        requirePassCodeIfNeeded();
        NetworkManager.getInstance().setPaused(false, false);
        scheduleConnectionBanner();
        if (MediaViewer.isInstanceCreated() && MediaViewer.getInstance().isAttached()) {
            MediaViewer.getInstance().noOpHook();
        }
        checkForUpdate(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters only the two events from the constructor; the other two are removed in
        // onPause.
        if (MediaViewer.isInstanceCreated()) {
            MediaViewer.getInstance().hideViewer();
        }
        EventBus.getInstance().unregister(this, EventBus.EVENT_REFRESHING);
        EventBus.getInstance().unregister(this, EventBus.EVENT_PASSCODE_CHECK);
        super.onDestroy();
    }

    /**
     * An intent parked by the lock check, with the isNew and restored values it arrived with, for
     * replay by addOnResumeTask.
     */
    private Intent pendingIntent;
    private boolean pendingNoClose;
    private boolean pendingRestored;

    /**
     * Runs the given action first, then replays any parked intent with fromPassCode true, so the
     * lock check in handleIntent is skipped for it.
     */
    public void addOnResumeTask(Runnable action) {
        action.run();
        if (pendingIntent != null) {
            handleIntent(pendingIntent, pendingNoClose, pendingRestored, true);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to the update flow. A failed in-app update sets the last request
        // time to 0, so the following requestUpdateInfo passes the 24-hour limit and asks again at
        // once; other results go through the limit.
        if (requestCode == 1) {
            if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                AppPreferences.getInstance().setLastUpdateRequestTime(0);
            }
            requestUpdateInfo();
        }
    }

    /**
     * Sends or routes the stored share to the given chats. One id picks a screen: positive opens a
     * recipient chat, negative opens a chat with the id negated ([-42] gives chat_id 42), and zero
     * opens the story composer. Any other count leaves screen null, so media goes to a preview and
     * each chat gets direct sends. Media is handled first, then each chat in turn, then every
     * share field is cleared.
     */
    public void sendToChats(ArrayList<Long> chatIds) {
        Class screen;
        Bundle args = new Bundle();
        if (chatIds.size() == 1) {
            long chatId = chatIds.get(0);
            if (chatId > 0) {
                screen = ConversationFragment.class;
                // The recipient id is cast to int, so positive ids are taken to fit in an int.
                args.putInt("recipient_id", (int) chatId);
            } else if (chatId < 0) {
                screen = ConversationFragment.class;
                args.putLong("chat_id", -chatId);
            } else {
                screen = StoryComposerFragment.class;
                args.putInt("story_add_activity.extra_tab", 1);
            }
            // Only real chats post EVENT_CHAT_OPEN; the story target does not.
            if (chatId != 0) {
                EventBus.getInstance().post(EventBus.EVENT_CHAT_OPEN);
            }
        } else {
            screen = null;
        }
        // Set when photos or videos went to a screen or to the preview; it stops the plain
        // navigation in the loop below.
        boolean photosSent = false;
        if (videos != null || photos != null) {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> originalPaths = new ArrayList<>();
            ArrayList<Boolean> isVideo = new ArrayList<>();
            ArrayList<Boolean> hasCopy = new ArrayList<>();
            if (photos != null) {
                for (int a = 0; a < photos.size(); a++) {
                    MessageSender.Attachment photo = photos.get(a);
                    String path = photo.path;
                    String originalPath = path;
                    // Path resolution: the stored path first, otherwise one resolved from the URI,
                    // with the URI string as the original. An unreadable path is dropped and the
                    // content is copied with an extension from the MIME type ("image/png" gives
                    // "png", unknown gives "jpg").
                    if (path == null && photo.uri != null) {
                        path = MediaFiles.getPathFromUri(photo.uri);
                        originalPath = photo.uri.toString();
                    }
                    if (path != null && !new File(path).canRead()) {
                        originalPath = photo.uri.toString();
                        path = null;
                    }
                    boolean usePath = true;
                    if (path == null) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(photo.mimeType);
                        if (ext == null) {
                            ext = "jpg";
                        }
                        path = MediaFiles.saveDocumentFromUri(photo.uri, ext);
                        usePath = false;
                    }
                    // Photos that got a path are taken out of photos, and a-- keeps the index on
                    // the next element. Photos whose copy failed stay in photos and are sent later
                    // by sendAttachments in the loop.
                    if (path != null) {
                        paths.add(path);
                        originalPaths.add(originalPath);
                        isVideo.add(false);
                        hasCopy.add(usePath);
                        photos.remove(a);
                        a--;
                    }
                }
            }
            // Videos are handled the same way but stay in the list; a video that cannot be copied
            // (default extension "mp4") is added to uris and sent later as a file.
            if (videos != null) {
                for (int a = 0; a < videos.size(); a++) {
                    MessageSender.Attachment video = videos.get(a);
                    String originalPath = video.path;
                    String path = originalPath;
                    if (originalPath == null && video.uri != null) {
                        path = MediaFiles.getPathFromUri(video.uri);
                        originalPath = video.uri.toString();
                    }
                    if (path != null && !new File(path).canRead()) {
                        originalPath = video.uri.toString();
                        path = null;
                    }
                    boolean usePath = true;
                    if (path == null) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(video.mimeType);
                        if (ext == null) {
                            ext = "mp4";
                        }
                        path = MediaFiles.saveDocumentFromUri(video.uri, ext);
                        usePath = false;
                    }
                    if (path == null) {
                        if (uris == null) {
                            uris = new ArrayList<>();
                        }
                        uris.add(video.uri);
                    } else {
                        paths.add(path);
                        originalPaths.add(originalPath);
                        isVideo.add(true);
                        hasCopy.add(usePath);
                    }
                }
            }
            if (!paths.isEmpty()) {
                photosSent = true;
                // With a single target the media lists and any text go to that screen, with
                // formatting only when text is present. The text is then cleared so the loop does
                // not send it again.
                if (screen != null) {
                    args.putStringArrayList("share_media_path", paths);
                    args.putStringArrayList("share_media_original_path", originalPaths);
                    args.putBooleanArray("share_media_should_copy", toBooleanArray(hasCopy));
                    args.putBooleanArray("share_media_is_video", toBooleanArray(isVideo));
                    if (!Utils.isBlank(sharedText)) {
                        args.putString("compose_text_data", sharedText);
                        if (formatBytes != null && formatBytes.length > 0) {
                            args.putByteArray("od_fmt", formatBytes);
                        }
                    }
                    sharedText = null;
                    getView().navigateTo(screen, args);
                } else {
                    // The caption is kept before sharedText is cleared below. Copied files get
                    // noCopy true, and the sender's own readable paths get false; videos also get
                    // their duration.
                    String caption = sharedText;
                    ArrayList<MediaItem> mediaList = new ArrayList<>();
                    for (int a = 0; a < paths.size(); a++) {
                        String path = paths.get(a);
                        boolean video = isVideo.get(a);
                        boolean usesPath = hasCopy.get(a);
                        MediaItem mediaItem = new MediaItem(0, 0, 0, path, video ? MediaFiles.getVideoDuration(path) : 0, video);
                        mediaItem.originalPath = originalPaths.get(a);
                        mediaItem.noCopy = !usesPath;
                        mediaList.add(mediaItem);
                    }
                    ArrayList<Variant> spans = null;
                    // Decodes the formatting: an int count, then for each entry an int passed with
                    // the reader to Variant.readVariant. A count of 0 leaves spans null.
                    if (sharedText != null && formatBytes != null) {
                        BinaryReader buf = new BinaryReader(formatBytes);
                        int count = buf.readInt(false);
                        if (count != 0) {
                            for (int a = 0; a < count; a++) {
                                Variant v = Variant.readVariant(buf, buf.readInt(false), false);
                                if (spans == null) {
                                    spans = new ArrayList<>();
                                }
                                spans.add(v);
                            }
                        }
                        buf.close();
                    }
                    getView().previewSharedMedia(mediaList, chatIds, caption, spans);
                    sharedText = null;
                }
            }
        }

        // Declared outside the loop: once the first chat takes the text as a file caption and
        // clears sharedText, later chats in the list reuse the same caption.
        String caption = null;
        for (int a = 0; a < chatIds.size(); a++) {
            long chatId = chatIds.get(a);
            // Audio with a single target: a chat adds the audio to filePaths or uris for the
            // file-send step below, and the story target builds an AudioItem for the composer's
            // tab 2.
            if (screen != null && audio != null) {
                if (chatId != 0) {
                    if (this.audio.path != null && new File(this.audio.path).canRead()) {
                        if (filePaths == null) {
                            filePaths = new ArrayList<>();
                            fileOriginalPaths = new ArrayList<>();
                        }
                        filePaths.add(this.audio.path);
                        fileOriginalPaths.add(this.audio.uri.toString());
                    } else {
                        if (uris == null) {
                            uris = new ArrayList<>();
                        }
                        uris.add(this.audio.uri);
                    }
                } else {
                    // A missing or unreadable audio path is copied with an extension from its MIME
                    // type, or "mp3" if unknown.
                    String audioPath = audio.path;
                    if (audioPath == null || !new File(audioPath).canRead()) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(audio.mimeType);
                        if (ext == null) {
                            ext = "mp3";
                        }
                        audioPath = MediaFiles.saveDocumentFromUri(this.audio.uri, ext);
                    }
                    if (audioPath == null) {
                        // A failed copy skips navigation and every remaining step for this chat;
                        // the fields are still cleared after the loop.
                        continue;
                    }
                    AudioItem audioItem = new AudioItem();
                    audioItem.type = 0;
                    MediaInfo mediaInfo = MediaInfo.fromFile(new File(audioPath));
                    if (mediaInfo != null) {
                        long duration = mediaInfo.getDuration();
                        if (duration != 0) {
                            audioItem.title = mediaInfo.getTitle();
                            audioItem.subtitle = mediaInfo.getFilePath();
                            // MediaInfo gives milliseconds, stored as seconds: 215000 gives 215.
                            // When that is 0, getVideoDuration from MediaFiles is used instead.
                            audioItem.duration = (int) (duration / 1000);
                        }
                    }
                    if (Utils.isBlank(audioItem.subtitle) && sharedText != null) {
                        audioItem.subtitle = sharedText;
                    }
                    audioItem.path = audioPath;
                    // The display name prefers the subtitle (the file path, or the shared text
                    // when blank) over the title.
                    audioItem.displayName = audioItem.subtitle == null ? audioItem.title : audioItem.subtitle;
                    if (audioItem.duration == 0) {
                        audioItem.duration = MediaFiles.getVideoDuration(audioPath);
                    }
                    args.putParcelable("story_add_activity.extra_audio", audioItem);
                    args.putInt("story_add_activity.extra_tab", 2);
                    args.putBoolean("story_add_activity.extra_is_original", this.audio.path != null);
                }
                getView().navigateTo(screen, args);
                // Clearing text and audio after navigating keeps the later steps of this pass from
                // sending them again.
                sharedText = null;
                audio = null;
            } else if (screen != null && !photosSent) {
                if (sharedText != null) {
                    if (uris == null || uris.size() == 0) {
                        if (filePaths == null || filePaths.size() == 0) {
                            args.putString("compose_text_data", sharedText);
                            if (formatBytes != null && chatId != 0) {
                                args.putByteArray("od_fmt", formatBytes);
                            }
                        }
                    }
                }
                if (chatId == 0) {
                    args.putInt("story_add_activity.extra_tab", 0);
                }
                getView().navigateTo(screen, args);
                sharedText = null;
            }

            // The only photos left here are those that could not be copied. A single photo with
            // text of at most 1024 characters takes the text as its caption, with formatting
            // applied for real chats, and the text is then cleared.
            if (photos != null) {
                if (sharedText != null && sharedText.length() <= 1024 && photos.size() == 1) {
                    photos.get(0).caption = sharedText;
                    if (formatBytes != null && chatId != 0) {
                        BinaryReader reader = new BinaryReader(formatBytes);
                        int size = reader.readInt(false);
                        ArrayList<Variant> variants = null;
                        if (size != 0) {
                            for (int b = 0; b < size; b++) {
                                Variant v = Variant.readVariant(reader, reader.readInt(false), false);
                                if (variants == null) {
                                    variants = new ArrayList<>();
                                }
                                variants.add(v);
                            }
                        }
                        reader.close();
                        if (variants != null && variants.size() > 0) {
                            CharSequence[] message = new CharSequence[]{SpannableStringBuilder.valueOf(sharedText)};
                            KeyboardUtils.applyFormatting(message, variants, null);
                            photos.get(0).caption = message[0];
                        }
                    }
                    sharedText = null;
                }
                MessageSender.sendAttachments(photos, chatId, true, null, null);
            }
            // Audio for a real chat is sent by path when the file is readable, otherwise by URI.
            if (chatId != 0) {
                if (audio != null) {
                    ArrayList<String> audioPaths = null;
                    ArrayList<Uri> audioUris = null;
                    if (audio.path != null && new File(audio.path).canRead()) {
                        audioPaths = new ArrayList<>();
                        audioPaths.add(audio.path);
                    } else {
                        audioUris = new ArrayList<>();
                        audioUris.add(audio.uri);
                    }
                    MessageSender.sendAudioFiles(audioPaths, audioPaths, audioUris, caption, audio.mimeType, null, chatId, true, null);
                }
                // Files and URIs go out in one call. Exactly one item with text of at most 1024
                // characters makes the text its caption: one PDF plus "see attached" gives a
                // captioned file, while two files leave the text to be sent on its own below.
                if (filePaths != null || uris != null) {
                    if (sharedText != null && sharedText.length() <= 1024) {
                        int size = 0;
                        if (filePaths != null) {
                            size += filePaths.size();
                        }
                        if (uris != null) {
                            size += uris.size();
                        }
                        if (size == 1) {
                            caption = sharedText;
                            sharedText = null;
                        }
                    }
                    MessageSender.sendAudioFiles(filePaths, fileOriginalPaths, uris, caption, mimeType, null, chatId, true, null);
                }
            } else if (audio != null && screen == null) {
                String audioPath = audio.path;
                if (audioPath == null || !new File(audioPath).canRead()) {
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(audio.mimeType);
                    if (ext == null) {
                        ext = "mp3";
                    }
                    audioPath = MediaFiles.saveDocumentFromUri(audio.uri, ext);
                }
                if (audioPath == null) {
                    continue;
                }
                AudioItem audioItem = new AudioItem();
                audioItem.type = 0;
                MediaInfo mediaInfo = MediaInfo.fromFile(new File(audioPath));
                if (mediaInfo != null) {
                    long duration = mediaInfo.getDuration();
                    if (duration != 0) {
                        audioItem.title = mediaInfo.getTitle();
                        audioItem.subtitle = mediaInfo.getFilePath();
                        audioItem.duration = (int) (duration / 1000);
                    }
                }
                audioItem.path = audioPath;
                audioItem.displayName = audioItem.subtitle == null ? audioItem.title : audioItem.subtitle;
                if (audioItem.duration == 0) {
                    audioItem.duration = MediaFiles.getVideoDuration(audioPath);
                }
                args = new Bundle();
                args.putParcelable("story_add_activity.extra_audio", audioItem);
                args.putInt("story_add_activity.extra_tab", 2);
                args.putBoolean("story_add_activity.extra_is_original", audio.path != null);
                getView().openStoryEditor(args);
                photosSent = true;
            }
            // Text still left is sent to this chat as its own message, with formatting decoded the
            // same way as in the preview step.
            if (sharedText != null) {
                ArrayList<Variant> spans = null;
                if (formatBytes != null) {
                    BinaryReader buf = new BinaryReader(formatBytes);
                    int count = buf.readInt(false);
                    if (count != 0) {
                        for (int b = 0; b < count; b++) {
                            Variant v = Variant.readVariant(buf, buf.readInt(false), false);
                            if (spans == null) {
                                spans = new ArrayList<>();
                            }
                            spans.add(v);
                        }
                    }
                    buf.close();
                }
                MessageSender.sendTextWithMedia(sharedText, chatId, true, spans);
            }
        }

        // Clears every share field, so a later call or intent starts empty.
        sharedText = null;
        formatBytes = null;
        videos = null;
        photos = null;
        mimeType = null;
        filePaths = null;
        fileOriginalPaths = null;
        uris = null;
        audio = null;
    }

    public void handleNewIntent(Intent intent) {
        // isNew true means the fallback start-screen step in handleIntent is skipped.
        handleIntent(intent, true, false, false);
    }

    @Override
    public void onEvent(int event, Object... args) {
        // Banner events arrive only while resumed, since they are registered in onResume. A
        // passcode check is ignored while paused; with the passcode enabled it locks only if one
        // is due.
        if (event == EventBus.EVENT_TAB_REFRESH || event == EventBus.CONNECTION_STATE_CHANGED) {
            scheduleConnectionBanner();
        } else if (event == EventBus.EVENT_REFRESHING) {
            getView().showWelcome();
        } else if (event == EventBus.EVENT_PASSCODE_CHECK) {
            if (AppShell.appPaused) {
                return;
            }
            if (AppShell.passCodeEnabled) {
                requirePassCodeIfNeeded();
            } else {
                onPassCodeFallback();
            }
        }
    }

    /**
     * Returns when the state is 4 and the last one is 3, which applyConnectionState would skip
     * anyway. Otherwise it resets the last state to 3, so the next apply shows the banner for any
     * current state other than 3 or 4.
     */
    public void resetConnectionBanner() {
        int state = NetworkManager.getInstance().getConnectionState();
        if (state == 4 && lastConnectionState == 3) {
            return;
        }
        lastConnectionState = 3;
        scheduleConnectionBanner();
    }

    /**
     * Makes sure a start screen exists first, using the same order as handleIntent's fallback,
     * then handles the intent as not new and as restored when saved state exists.
     */
    public void onUserIntent(Intent intent) {
        if (getView().hasNoScreens()) {
            if (getDataManager().isRegistrationComplete()) {
                getView().showHome();
            } else if (!getDataManager().isNeedProfileInfo() || getDataManager().getCurrentUser() == null) {
                if (AppPreferences.getInstance().isFirstTimeAppLaunched()) {
                    getView().showWelcome();
                } else {
                    getView().showPhoneSignIn();
                }
            } else {
                getView().showProfileSetup();
            }
        }
        handleIntent(intent, false, savedState != null, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read elsewhere as the stopped flag; onStart clears it.
        AppShell.appStopped = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the onResume registrations. The last state goes back to 3, so the next resume
        // compares against 3, and any pending banner runnable is cancelled before resumed is
        // cleared.
        EventBus.getInstance().unregister(this, EventBus.EVENT_TAB_REFRESH);
        EventBus.getInstance().unregister(this, EventBus.CONNECTION_STATE_CHANGED);
        lastConnectionState = 3;
        if (pendingTask != null) {
            Utils.cancelPosted(pendingTask);
        }
        getView().hideConnectionBanner();
        resumed = false;
        AppShell.appPaused = true;
        // Posted to the same stageQueue as the foreground change in onResume.
        Utils.stageQueue.post(IntentPresenter::setAppInBackground);
        NetworkManager.getInstance().setPaused(true, false);
        if (MediaViewer.isInstanceCreated() && MediaViewer.getInstance().isAttached()) {
            MediaViewer.getInstance().pauseIfNeeded();
        }
    }
}
