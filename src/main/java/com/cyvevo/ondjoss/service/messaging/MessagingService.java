/*
 * Receives Firebase push messages, checks and decrypts their payload, and turns each one into a
 * chat update, a network setting or a notification. onMessageReceived creates a fresh latch, posts
 * handlePush through Utils.post, and then blocks until that latch is counted down. handlePush
 * initializes the app and queues processPush on Utils.globalQueue. processPush Base64-decodes the
 * "p" field, matches its key id, derives an AES key and decrypts the body, checks a SHA-1 tag
 * against the length-prefixed plaintext, and then dispatches on the JSON "pk" field. Token
 * refreshes take a separate path: onNewToken, then sendTokenToServer, then storeAndSendToken on
 * Utils.stageQueue, which skips a token equal to the cached one before uploading.
 */
package com.cyvevo.ondjoss.service.messaging;

import android.os.SystemClock;
import android.util.Base64;

import app.settings.AppPreferences;

import net.tl.EmptyObject;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.KeepAliveJob;
import com.cyvevo.ondjoss.components.CrashReporter;
import com.cyvevo.ondjoss.data.DataManager;

import db.cache.ChatStore;

import app.chat.message.MessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.session.ChatManager;

import app.notification.MessageNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

import sessionmanager.NetworkManager;

import util.pool.BufferPool;

import transport.BufferStream;

import app.util.Utils;
import app.util.AppLog;

import app.wire2.Update;
import app.wire2.UpdateChatSettings;
import app.wire2.UpdateNameInfo;
import app.wire2.Message;
import app.wire2.LocatedEntry;
import app.wire2.MaxIdSyncState;

import app.crypto.CryptoUtils;
import app.crypto.MessageAesKey;

import protocol.FullMessage;

import peers.ChatPeer;
import peers.ContactKey;

public class MessagingService extends FirebaseMessagingService   {


    // One per push, released once it has been handled, so onMessageReceived can return
    private volatile CountDownLatch latch = new CountDownLatch(1);



    /**
     * Run through Utils.post when a SESSION_DESTROY push arrives: a nonzero stored user version is
     * reported to CrashReporter and then triggers performLogout(0); a version of 0 does nothing.
     */
    private static void checkUserVersion() {
        int userVersion = AppPreferences.getInstance().getCurrentUserVersion();
        if (userVersion != 0) {
            CrashReporter.report(new Exception("Z1"));
            DataManager.getInstance().performLogout(0);
         }
    }



    /**
     * Runs on Utils.stageQueue for MESSAGE_NEWS pushes and passes the synthetic Message to
     * ChatManager.processUpdate with the flag false.
     */
    private static void deliverMessage(Message message) {

        ChatManager.getInstance().processUpdate(message, false);
    }

    /**
     * Runs on Utils.globalQueue. Each exit counts down the latch directly, calls finishProcessing,
     * or hands the latch to MessageNotifier, so the Firebase thread in onMessageReceived is
     * released once the push has been dealt with.
     */
    private void processPush(Map data, long sent_time) {
        AppLog.debug("FCM Start processing");

        // A "t" key means the push carries nothing to decrypt; finishProcessing only starts the
        // keep-alive job and resumes the network so the app can fetch updates itself.
        if (data.containsKey("t")) {
            AppLog.debug("WAKE UP REQUIRED");
            finishProcessing();
            return;
        }

        try {

            // "p" holds URL-safe Base64 bytes laid out as an 8-byte key id, a 16-byte message key,
            // and then the AES-encrypted body.
            String original = (String)data.get("p");
            if (Utils.isBlank(original)) {
                finishProcessing();
                return;
            }
            // Base64.decode throws IllegalArgumentException on malformed input, which ends in the
            // catch block below.
            byte[] orig = Base64.decode(original, Base64.URL_SAFE);

            // Copying into a pooled BufferStream lets the reads below advance a position; position
            // 0 is set so reading starts at the key id.
            BufferStream buffer = BufferPool.getInstance().allocate(orig.length);

            buffer.writeBytes(orig);
            buffer.setPosition(0);

            // When no message push key id is stored, an 8-byte id is derived from the push key and
            // stored with setSecondaryKey; without a push key nothing can be checked, so the push
            // is dropped.
            if (AppPreferences.getInstance().getMessagePushKey() == null) {
                byte[] authKeyId = new byte[8];
                byte[] pushKey = AppPreferences.getInstance().getPushKey();
                if (pushKey == null) {
                    finishProcessing();
                    return;
                }
                // With a standard 20-byte SHA-1 digest, the copy below takes bytes 12 to 19 of the
                // hash.
                byte[] authKeyHash = CryptoUtils.sha1(pushKey);

                // The key id is the last 8 bytes of the key hash
                System.arraycopy(authKeyHash, authKeyHash.length - 8, authKeyId, 0, 8);

                AppPreferences.getInstance().setSecondaryKey(authKeyId);
            }


            // The first 8 bytes must equal the stored key id; Arrays.equals also returns false
            // when the stored value is null, so the push is dropped in that case too.
            byte[] authKeyId = new byte[8];
            buffer.readBytes(authKeyId, true);

            if (!Arrays.equals(authKeyId , AppPreferences.getInstance().getMessagePushKey())) {

                AppLog.debug("FCM can not continue process. bad authKeyIDs");

                finishProcessing();
                return;
            }



            // The 16-byte message key is used twice: with the push key it derives the AES key and
            // IV, and later it is compared against the hash of the plaintext.
            byte[] messageKey = new byte[16];
            buffer.readBytes(messageKey, true);

            MessageAesKey messageAesKey = CryptoUtils.deriveKeys(
                    AppPreferences.getInstance().getPushKey(), messageKey, true);

            // Everything left after the 24 header bytes is ciphertext; for a decoded payload of 24
            // + N bytes, N bytes are decrypted.
            byte[] decryptedData = CryptoUtils.decryptAes(buffer.readData(
                            buffer.remaining(), true),
                    messageAesKey.aesIv, messageAesKey.aesKey);

            // The plaintext goes into a second pooled buffer and is rewound so it is read from the
            // start; the first buffer is released only after all its bytes have been consumed.
            BufferStream capacity = BufferPool.getInstance().allocate(decryptedData.length);

            capacity.writeBytes(decryptedData);
            capacity.rewind();
            BufferPool.getInstance().release(buffer);

            // The plaintext begins with a 32-bit length L of the JSON body, and the hash covers
            // only the first L + 4 bytes (prefix plus body) so that trailing padding is excluded;
            // for L = 100 that is bytes 0 to 103.
            int messageLength = capacity.readInt32(true);
            byte[] messageKeyLarge = CryptoUtils.sha1Buffer(capacity.buffer, 0, messageLength + 4);

            if (messageKeyLarge == null) {

                AppLog.debug("FCM null messageKeyFull");

                BufferPool.getInstance().release(capacity);
                finishProcessing();
                return;
            }
            // The message key must equal the last 16 bytes of that hash (bytes 4 to 19 of a
            // 20-byte digest); on a mismatch the buffer is released and the push is dropped.
            if (!Utils.regionMatches(messageKey, 0, messageKeyLarge, messageKeyLarge.length - 16)) {

                AppLog.debug("FCM Invalid message key");

                BufferPool.getInstance().release(capacity);
                finishProcessing();
                return;
            }
            // Reads exactly L bytes after the prefix; new String uses the platform default
            // charset.
            byte[] messageData = capacity.readData(messageLength, true);


            String json = new String(messageData);


            AppLog.debug("JSON IS" + json);


            BufferPool.getInstance().release(capacity);


            JSONObject jsonObject = new JSONObject(json);


            // Until registration has completed, a decrypted push is discarded and only the latch
            // is released.
            if (!AppPreferences.getInstance().isRegistrationCompleted()) {

                latch.countDown();
                return;

            }


            // "pk" selects the action. When it is missing, the empty string matches no special
            // case and falls through to the dialog checks and then the blank check below.
            String info = jsonObject.has("pk") ? jsonObject.getString("pk") : "";


            // These cases are not tied to a dialog, so each one returns before any dialog id is
            // parsed.
            switch (info) {
                case "SESSION_DESTROY":
                    Utils.post(MessagingService::checkUserVersion);
                    latch.countDown();
                    return;
                case "DC_UPDATE": {

                    int dc = jsonObject.getInt("dc");

                    String address = jsonObject.getString("address");
                    String[] parts = address.split(":");
                    if (parts.length != 2) {
                        latch.countDown();
                        return;
                    }
                    String ip = parts[0];
                    int port = Utils.parseIntOrZero(parts[1]);

                    NetworkManager.getInstance().applyDatacenterAddress(dc, ip, port);

                    // The network is resumed right after the new address is applied so that
                    // connections use it.
                    NetworkManager.getInstance().resumeNetwork();

                    latch.countDown();

                    return;
                }
                case "MESSAGE_NEWS" : {

                    // Builds a disabled UpdateChatSettings with flags 2, the "text" field as
                    // about, and the send time in seconds (5000 ms becomes 5), and wraps it in a
                    // Message as its only child.
                    UpdateChatSettings settings = new UpdateChatSettings();
                    settings.enabled = false;
                    settings.flags = 2;
                    settings.date = (int) (sent_time / 1000);
                    settings.about = jsonObject.getString("text");
                    settings.photo = new EmptyObject();
                    Message message = new Message();

                    message.children.add(settings);

                    Utils.stageQueue.postRunnable(() -> MessagingService.deliverMessage(message));

                    NetworkManager.getInstance().resumeNetwork();
                    latch.countDown();

                    return;

                }

            }

            // A user dialog id is the positive from_id, and a group dialog id is the negated
            // chat_id. Because chat_id is checked second it wins when both are present: from_id 7
            // with chat_id 42 gives dialogId -42.
            long dialogId = 0;
            int from_id = 0;

            long chat_id = 0;

            if (jsonObject.has("from_id")) {
                 from_id = jsonObject.getInt("from_id");
                 dialogId = from_id;
            }

            if (jsonObject.has("chat_id")) {

                chat_id = jsonObject.getLong("chat_id");
                dialogId = -chat_id;

            }



            // With neither id there is nothing to attach the push to, so it only starts the
            // keep-alive job and resumes the network.
            if (dialogId == 0) {
                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;
            }

            if ("CHECK_SIGN_UP_EVENT".equals(info)) {

                // Copies pseudo, local_e164 and user_e164 into username, firstName and lastName of
                // a single UpdateNameInfo and applies it through processUpdateArray.
                UpdateNameInfo nameInfo = new UpdateNameInfo();
                nameInfo.userId = from_id;
                nameInfo.username = jsonObject.getString("pseudo");
                nameInfo.firstName = jsonObject.getString("local_e164");
                nameInfo.lastName = jsonObject.getString("user_e164");

                ArrayList<Update> updates = new ArrayList<>();
                updates.add(nameInfo);

                ChatManager.getInstance().processUpdateArray(updates, null, null, false, 0);

                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;

            } else if ("READ_HISTORY".equals(info)) {

                // Builds a LocatedEntry whose peer is a ContactKey when from_id is nonzero and a
                // ChatPeer otherwise, with max_id as its maxId.
                long max_id = jsonObject.getLong("max_id");

                LocatedEntry locatedEntry = new LocatedEntry();
                if (from_id != 0) {
                    ContactKey contactKey = new ContactKey();
                    contactKey.userId = from_id;
                    locatedEntry.peer = contactKey;
                } else {
                    ChatPeer chatPeer = new ChatPeer();
                    chatPeer.chatId = chat_id;
                    locatedEntry.peer = chatPeer;
                }
                locatedEntry.maxId = max_id;
                ArrayList<Update> updates = new ArrayList<>();
                updates.add(locatedEntry);

                ChatManager.getInstance().processUpdateArray(updates, null, null, false, 0);

                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;
            } else if ("RECEIPT_HISTORY".equals(info)) {


                // The peer is chosen the same way as for READ_HISTORY.
                MaxIdSyncState state = new MaxIdSyncState();
                if (from_id != 0) {
                    ContactKey contactKey = new ContactKey();
                    contactKey.userId = from_id;
                    state.peer = contactKey;
                } else {
                    ChatPeer chatPeer = new ChatPeer();
                    chatPeer.chatId = chat_id;
                    state.peer = chatPeer;
                }

                // For a group dialog that lists "messages", the receipt carries explicit ids with
                // maxId -1; otherwise it carries max_id, or -1 when that field is absent.
                if (dialogId < 0 && jsonObject.has("messages")) {

                    // "messages" is a comma-separated id list: "5,9,12" becomes [5, 9, 12]. An
                    // empty or non-numeric entry makes Long.parseLong throw, which ends in the
                    // catch block.
                    String[] args = jsonObject.getString("messages").split(",");

                    ArrayList<Long> messageArrayList = new ArrayList<>();

                    for (String s : args) {
                        messageArrayList.add(Long.parseLong(s));
                    }

                    state.maxId = -1;
                    state.idList = messageArrayList;

                } else {

                    state.maxId =  jsonObject.optLong("max_id", -1);
                }

                ArrayList<Update> updates = new ArrayList<>();
                updates.add(state);

                ChatManager.getInstance().processUpdateArray(updates, null, null, false, 0);

                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;

            } else if ("MESSAGES_DELETED".equals(info)) {

                String[] args = jsonObject.getString("messages").split(",");

                ArrayList<Long> messageArrayList = new ArrayList<>();
                for (String s : args) {
                    messageArrayList.add(Long.parseLong(s));
                }
                // The shown notifications for these ids are removed first, and then ChatManager
                // marks the messages deleted within dialogId.
                MessageNotifier.getInstance().removeByIdsAsync(messageArrayList);

                ChatManager.getInstance().markMessagesDeleted(messageArrayList, dialogId);
                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;

            }



            // Only a push with a nonblank, unhandled "pk" goes on to the notification path.
            if (Utils.isBlank(info)) {
                latch.countDown();
                KeepAliveJob.startJob();
                NetworkManager.getInstance().resumeNetwork();
                return;
            }

            // from_user_id is required here; getInt throws when it is missing, which ends in the
            // catch block.
            int user_id = jsonObject.getInt("from_user_id");

            boolean is_mentioned = jsonObject.has("mentioned") && jsonObject.getBoolean("mentioned");
            // msg_id and random_id are optional and default to 0.
            long msg_id = jsonObject.has("msg_id") ? jsonObject.getLong("msg_id") : 0;
            long random = jsonObject.has("random_id") ? jsonObject.getInt("random_id") : 0;

            boolean shouldProcess = false;

            // Deduplication. With a msg_id, the push is shown only if it is above the dialog's
            // highest known id, which is loaded lazily from ChatStore into dialogMaxMessageIds.
            // For a cached value of 120, msg_id 121 is shown and 120 is not. Without a msg_id, the
            // random id must be nonzero and not yet in the store; when both are 0 nothing is
            // shown.
            if (msg_id != 0) {
                Long mid = ChatManager.getInstance().dialogMaxMessageIds.get(dialogId);
                if (mid == null) {
                    mid = ChatStore.getInstance().getMaxMessageId(false, dialogId);

                    ChatManager.getInstance().dialogMaxMessageIds.put(dialogId, mid);
                }

                if (msg_id > mid) {
                    shouldProcess = true;
                }
            } else {

                if (random != 0) {
                    if (!ChatStore.getInstance().hasRandomId(random)) {
                        shouldProcess = true;
                    }
                }
            }

            if (shouldProcess) {

                // payload_args is a string array whose meaning depends on the type. Index 0 is
                // read unconditionally, so an empty array throws and ends in the catch block.
                JSONArray array = jsonObject.getJSONArray("payload_args");
                String[] payloadArguments = new String[array.length()];

                for (int i=0;i<payloadArguments.length;i++) {
                    payloadArguments[i] =  array.getString(i) ;
                }

                String userTitle = payloadArguments[0];

                String chatTitle;

                // For CHAT_ types, index 0 is the sender and index 1 is the group title. For other
                // types, index 0 becomes chatTitle and userTitle is null.
                if (info.startsWith("CHAT_")) {
                    chatTitle = payloadArguments[1];
                } else {
                    chatTitle = userTitle;
                    userTitle = null;
                }

                // msg is the full notification line. preview, when set, becomes the stored message
                // text; when it stays null, msg is used instead.
                String msg = null;
                String preview = null;
                boolean isForwarded = false;

                // A type with no case leaves msg null, so no notification is built and the latch
                // is counted down.
                switch (info) {

                    case "MESSAGE_TEXT":

                        // Produces "sender: text", using index 1 as both the body and the preview.
                        msg = String.format(Locale.US, "%s: %s", payloadArguments[0], payloadArguments[1]);
                        preview = payloadArguments[1];
                        break;

                    case "MESSAGE_FWD":

                        // The forward count in index 1 is used both as the plural quantity and as
                        // the format argument; a non-numeric value counts as 0.
                        msg = getString(R.string._s_forwarded_you_s, payloadArguments[0], getResources().getQuantityString(R.plurals._d_messages, Utils.parseIntOrZero(payloadArguments[1]), Utils.parseIntOrZero(payloadArguments[1])));
                        isForwarded = true;
                        break;

                    case "MESSAGE_NO_TEXT":

                        msg = getString(R.string.notification_msg_no_text, payloadArguments[0]);
                        preview = getString(R.string.message);
                        break;

                    case "MESSAGE_PHOTO":

                        msg = getString(R.string.notification_msg_photo, payloadArguments[0]);
                        preview = getString(R.string.image);
                        break;

                    case "MESSAGE_VIDEO":

                        msg = getString(R.string.notification_msg_video, payloadArguments[0]);
                        preview = getString(R.string.video);
                        break;

                    case "MESSAGE_CONTACT":

                        msg = getString(R.string.notification_msg_contact, payloadArguments[0]);
                        preview = getString(R.string.contact);
                        break;

                    case "MESSAGE_VOICE":

                        msg = getString(R.string.notification_msg_voice, payloadArguments[0]);
                        preview = getString(R.string.voice_note);
                        break;

                    case "MESSAGE_AUDIO":

                        msg = getString(R.string.notification_msg_audio, payloadArguments[0]);
                        preview = getString(R.string.audio);
                        break;

                    case "MESSAGE_DOCUMENT":

                        msg = getString(R.string.notification_msg_document, payloadArguments[0]);
                        preview = getString(R.string.document);
                        break;

                    case "MESSAGE_STICKER":

                        msg = getString(R.string.notification_msg_sticker, payloadArguments[0]);
                        preview = getString(R.string.sticker);
                        break;

                    case "MESSAGE_GIF":

                        msg = getString(R.string.notification_msg_gif, payloadArguments[0]);
                        preview = "GIF";
                        break;

                    case "MESSAGE_PAYMENT_SENT":
                        msg = getString(R.string.you_sent_money);
                        break;

                    case "MESSAGE_PAYMENT_RECEIVED":
                        msg = getString(R.string.you_received_money);
                        break;

                    case "PAYMENT_SUCCESS":
                        msg = getString(R.string.payment);
                        break;

                    case "PAYMENT_FAILED":
                        msg = getString(R.string.failed_to_send_money);
                        break;

                    case "MISSED_IXLEZA":
                        msg = getString(R.string.missed_ixleza);
                        break;

                    case "MESSAGE_UNSUPPORTED":
                    case "CHAT_MESSAGE_UNSUPPORTED":
                        msg = getString(R.string.you_must_update_the_application_to_see_this_message);
                        break;

                    case "CHAT_MESSAGE_TEXT":

                        // Produces "sender @ group: text", with index 2 as the preview.
                        msg = String.format(Locale.US, "%s @ %s: %s", payloadArguments[0], payloadArguments[1], payloadArguments[2]);
                        preview = payloadArguments[2];
                        break;

                    case "CHAT_MESSAGE_FWD":

                        // Same as the private forward case, but the count is taken from index 2
                        // because index 1 holds the group title.
                        msg = getString(R.string._s_forwarded_you_s_to_the_group_s, payloadArguments[0], payloadArguments[1], getResources().getQuantityString(R.plurals._d_messages, Utils.parseIntOrZero(payloadArguments[2]), Utils.parseIntOrZero(payloadArguments[2])));
                        isForwarded = true;
                        break;

                    case "CHAT_MESSAGE_NO_TEXT":

                        msg = getString(R.string.notification_msg_group_no_text, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.message);
                        break;

                    case "CHAT_MESSAGE_PHOTO":

                        msg = getString(R.string.notification_msg_group_photo, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.image);
                        break;

                    case "CHAT_MESSAGE_VIDEO":

                        msg = getString(R.string.notification_msg_group_video, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.video);
                        break;

                    case "CHAT_MESSAGE_CONTACT":

                        msg = getString(R.string.notification_msg_group_contact, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.contact);
                        break;

                    case "CHAT_MESSAGE_VOICE":

                        msg = getString(R.string.notification_msg_group_voice, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.voice_note);
                        break;

                    case "CHAT_MESSAGE_AUDIO":

                        msg = getString(R.string.notification_msg_group_audio, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.audio);
                        break;

                    case "CHAT_MESSAGE_STICKER":

                        msg = getString(R.string.notification_msg_group_sticker, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.sticker);
                        break;

                    case "CHAT_MESSAGE_GIF":

                        msg = getString(R.string.notification_msg_group_gif, payloadArguments[0], payloadArguments[1]);
                        preview = "GIF";
                        break;

                    case "CHAT_MESSAGE_DOCUMENT":

                        msg = getString(R.string.notification_msg_group_document, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.document);
                        break;

                    case "CHAT_MESSAGE_POLL":

                        msg = getString(R.string.notification_msg_group_poll, payloadArguments[0], payloadArguments[1]);
                        preview = getString(R.string.poll);
                        break;

                    case "CHAT_CREATED":

                        msg = getString(R.string._s_added_you_to_group_s_, payloadArguments[0], payloadArguments[1]);
                        break;

                    case "CHAT_INFO_UPDATED":

                        msg = getString(R.string.group_information_updated);
                        break;

                    case "CHAT_INFO_UPDATED_BY_USER":

                        msg = getString(R.string._s_changed_this_group_information, payloadArguments[0]) + ": " + payloadArguments[1];
                        break;

                    case "CHAT_ICON_DELETED":

                        msg = getString(R.string._s_deleted_this_group_icon, payloadArguments[0]) + ": " + payloadArguments[1];
                        break;

                    case "CHAT_ICON_CHANGED":

                        msg = getString(R.string._s_changed_this_group_icon, payloadArguments[0]) + ": " + payloadArguments[1];
                        break;

                    case "CHAT_TITLE_CHANGED":

                        // Uses indexes 0, 2 and 3; index 1 is not part of this string.
                        msg = getString(R.string._s_changed_the_subject_from_s_to_s_, payloadArguments[0], payloadArguments[2], payloadArguments[3]);
                        break;

                    case "CHAT_USER_JOINED":
                        msg = getString(R.string._s_joined_using_this_this_group_inv_link, payloadArguments[0]) + ": " + payloadArguments[1];
                        break;

                    case "NEW_OD_USER":

                        msg = getString(R.string.__is_on_ondjoss, payloadArguments[0]);
                        break;

                    case "HISTORY_CLEARED":

                        msg = getString(R.string.content_cleared);
                        break;

                    case "MISSED_VIDEO_CALL":
                    case "MISSED_CALL":
                        // Both missed-call types share this branch, and the string is picked by
                        // comparing info again.
                        msg = getString(info.equals("MISSED_VIDEO_CALL") ? R.string.missed_video_call : R.string.missed_vocal_call);
                        break;

                    case "CHAT_USER_LEFT":
                        msg = getString(R.string.__left_the_group, payloadArguments[0]);
                        break;

                    case "CHAT_USER_REMOVED":
                        // Only the sender from index 0 is filled in; the removed user is shown
                        // with the new_user string.
                        msg = getString(R.string.__removed__from_group, payloadArguments[0], getString(R.string.new_user));
                        break;

                    case "CHAT_INVITE_ME":
                        msg = getString(R.string._s_added_you_to_group, payloadArguments[0]) + " " + payloadArguments[1];
                        break;

                    case "CHAT_TALK_ENDED":
                        msg = getString(R.string._s_ended_the_brivovia_s_, payloadArguments[0], payloadArguments[2]);
                        break;

                    case "CHAT_TALK_STARTED":
                        msg = getString(R.string._s_started_a_brivovia, payloadArguments[0]);
                        break;
                }

                if (msg != null) {
                    // Builds a FullMessage so that the notifier can show the push like a stored
                    // message with its id, random id, dialog and peer.
                    protocol.Message msgObject = new FullMessage();
                    msgObject.id = msg_id;
                    msgObject.randomId = random;
                    msgObject.text = preview == null ? msg : preview;
                    // FCM send time is in milliseconds and the message date is in seconds.
                    msgObject.date = (int) (sent_time / 1000);
                    msgObject.dialogId = dialogId;
                    // The peer follows from_id, as in the receipt cases, and is independent of
                    // which id set dialogId.
                    if (from_id != 0) {
                        ContactKey contactKey = new ContactKey();
                        contactKey.userId = from_id;
                        msgObject.peer = contactKey;
                    } else {
                        ChatPeer chatPeer = new ChatPeer();
                        chatPeer.chatId = chat_id;
                        msgObject.peer = chatPeer;
                    }
                    msgObject.fromId = user_id;

                    if (is_mentioned) {
                        // A mention is recorded by setting bit 0x4000 in the message flags.
                        msgObject.flags |= 0x4000;
                    }

                    MessageItem messageItem = new MessageItem(msgObject, msg, chatTitle, userTitle, isForwarded);

                    ArrayList<MessageItem> messageItems = new ArrayList<>();
                    messageItems.add(messageItem);

                    // The latch goes to the notifier along with the item, so onMessageReceived
                    // keeps waiting until it is counted down there.
                    MessageNotifier.getInstance().processNewMessagesAsync(messageItems, true, true, latch);
                } else {
                    latch.countDown();
                }
            } else {
                latch.countDown();
            }


            // Reached after the notification step; the latch may already be released at this
            // point, so onMessageReceived can return while these calls run.
            KeepAliveJob.startJob();

            NetworkManager.getInstance().resumeNetwork();

        } catch (Throwable t) {

            // Any failure, such as bad Base64, crypto errors, malformed JSON or a missing key or
            // index, ends here; finishProcessing still wakes the app and releases the waiting
            // thread.
            AppLog.error(t);

            finishProcessing();

            return;
        }
    }


    /**
     * AppShell.ensureInitialized runs before any singleton is touched, and the decryption and
     * parsing work is moved to Utils.globalQueue rather than run on the thread Utils.post uses.
     */
    private void handlePush(Map data, long sent_time) {
        AppShell.ensureInitialized();
        Utils.globalQueue.postRunnable(() -> processPush(data, sent_time));
    }




    /**
     * Initializes the app before sendTokenToServer so that AppPreferences and ChatManager are
     * available to the queued work.
     */
    private static void onTokenRefreshed(String refreshedToken) {
        AppShell.ensureInitialized();
        sendTokenToServer(refreshedToken);
    }


    private static void uploadToken(String token) {
        ChatManager.getInstance().registerPushToken(token);
    }

    /**
     * Runs on Utils.stageQueue. A token equal to the cached one, compared with equalsNullSafe, is
     * ignored; otherwise the token is cached, the registered flag is cleared, and the upload is
     * posted through Utils.post.
     */
    private static void storeAndSendToken(String token) {

        if (Utils.equalsNullSafe(token, AppPreferences.getInstance().getCachedHash())) {
             return;
        }

        AppPreferences.getInstance().setCachedHash(token);
        AppPreferences.getInstance().setPushRegistered(false);

        Utils.post(() -> uploadToken(token));
    }

    /**
     * The keep-alive job and network resume are started before the latch is released, so they are
     * under way before onMessageReceived returns.
     */
    private void finishProcessing() {
        KeepAliveJob.startJob();
         NetworkManager.getInstance().resumeNetwork();
        latch.countDown();
    }

    /**
     * Entry point for token uploads: it logs and queues storeAndSendToken on Utils.stageQueue.
     */
    public static void sendTokenToServer(String token) {
        AppLog.debug("SENDING token to server");
        Utils.stageQueue.postRunnable(() -> storeAndSendToken(token));
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getSentTime gives milliseconds since the epoch; it is converted to seconds for message
        // and settings dates.
        long sent_time = remoteMessage.getSentTime();
        long currentTime = SystemClock.uptimeMillis();
        long start = SystemClock.elapsedRealtime();
        Map data = remoteMessage.getData();

        AppLog.debug("FCM Sent time : " + sent_time + ";;; currentTime : " + currentTime);
        AppLog.debug("FCM Push received " + data + " from " + remoteMessage.getFrom());
        AppLog.debug("FCM Push thread " + Thread.currentThread());
        // A new latch is created for each push before the handler is posted, so the handler counts
        // down the instance this call waits on.
        latch = new CountDownLatch(1);
        Utils.post(() -> handlePush(data, sent_time));

        try {
            // Blocks the Firebase worker thread until the push has been handled. An interrupt or
            // other throwable is swallowed and the method returns without waiting any further.
            latch.await();
        } catch (Throwable ignore) {

        }

        AppLog.debug("Finished FCM service, time = " + (SystemClock.elapsedRealtime() - start));
    }

    @Override
    public void onNewToken(String s) {
        // The new token is handled through Utils.post, so onNewToken returns without waiting for
        // the upload.
        super.onNewToken(s);
        Utils.post(() ->  onTokenRefreshed(s));
    }

}
