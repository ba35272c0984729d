package app.session;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cyvevo.ondjoss.components.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.chat.message.MessageItem;
import app.chat.message.User;
import app.media.VideoEditInfo;
import app.serial.EmptyPayload;
import app.settings.AppPreferences;
import app.storage2.DataEntry;
import app.storage2.KeyedDataEntry;
import app.util.AppLog;
import app.util.MediaFiles;
import app.util.Utils;
import app.wire.core.Variant;
import app.wire2.RpcResponse;
import app.story.LongListBox;
import media.AudioAttachment;
import media.AudioItem;
import net.soltetix.SaveFilePart;
import net.soltetix.SaveFilePartLarge;
import net.soltetix.SaveFilePartSmall;
import net.tl.FileInfo;
import net.tl.FileLocation;
import net.tl.GeoPoint;
import net.tl.ListPayload;
import net.tl.MessageMedia;
import net.tl.TlObject;
import net.tl.WebPage;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import peers.UserPeer;
import protocol.ContactSyncPacket;
import protocol.FullMessage;
import protocol.Message;
import protocol.ProfilePacket;
import sessionmanager.NetworkManager;
import transport.BufferStream;

/**
 * Sends what the user composes: text, photos, videos, files, voice and music, stickers, places,
 * contacts, forwards and stories (dialog id 0). Each send first shows as a local message with a
 * negative id (sendState 1); files are uploaded in parts (SaveFilePart), then the message request
 * goes out, and the server's id replaces the local one (sendState 0) or the message is marked
 * failed (sendState 2) and can be resent.
 * Dialog ids: positive for a user, negative for a group chat (the negated chat id), 0 for a story.
 */
public class MessageSender {

    /** One file or picture to send, as the share sheet, the pickers and the composer fill it. */
    public static class Attachment {
        public Uri uri;
        public String path;
        public String name;
        public String mimeType;
        public CharSequence caption;
        public boolean isVideo;
        /** Path of a thumbnail picture made for it, if any. */
        public String thumbnail;
        /** A file made for this send only: deleted once it is uploaded. */
        public boolean temporary;
        public String title;
        public long size;
        /** Already on the server: sent by address, without an upload. */
        public String remoteUrl;
        public boolean deleteAfter;
    }

    /** A gallery item shared from the media picker. */
    public static class SendingMedia {
        public String path;
        public boolean isVideo;
        public CharSequence caption;
        public int duration;
        public VideoEditInfo editInfo;
    }

    /** The dialog a running upload belongs to. */
    public static class Target {
        private final long id;

        Target(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    /** A file being uploaded for a message: its dialog and the message's media type. */
    public static class UploadTask {
        public final Target dialog;
        public final int mediaType;
        public final long messageId;

        UploadTask(long dialogId, int mediaType, long messageId) {
            this.dialog = new Target(dialogId);
            this.mediaType = mediaType;
            this.messageId = messageId;
        }
    }

    /** A message on its way: the local message, the file it carries and where the upload is. */
    static class PendingSend {
        final FullMessage message;
        final MessageItem item;
        final long dialogId;
        final boolean silent;
        String filePath;
        boolean deleteFile;
        boolean uploaded;
        boolean requestSent;
        int requestId;

        PendingSend(FullMessage message, MessageItem item, long dialogId, boolean silent) {
            this.message = message;
            this.item = item;
            this.dialogId = dialogId;
            this.silent = silent;
        }
    }

    /** Files up to this size go up in small parts, larger ones in large parts. */
    static final long LARGE_FILE = 10 * 1024 * 1024;
    static final int SMALL_PART = 32 * 1024;
    static final int LARGE_PART = 512 * 1024;

    private static volatile MessageSender instance;

    final ConcurrentHashMap<Long, PendingSend> pending = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ArrayList<UploadTask>> uploads = new ConcurrentHashMap<>();
    private final AtomicLong lastLocalId = new AtomicLong(-System.currentTimeMillis());

    public static MessageSender getInstance() {
        MessageSender local = instance;
        if (local == null) {
            synchronized (MessageSender.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MessageSender();
                }
            }
        }
        return local;
    }

    // ---------------------------------------------------------------- pending state

    /** True while the message request of this (local) message is out and not answered. */
    public boolean isSendingMessage(long messageId) {
        PendingSend p = pending.get(messageId);
        return p != null && p.requestSent;
    }

    /** True when the message's file is uploaded and only its message request is still out. */
    public boolean isUploadFinished(long messageId) {
        PendingSend p = pending.get(messageId);
        return p != null && p.filePath != null && p.uploaded;
    }

    /** The messages whose file at this path is being uploaded, or null. */
    public ArrayList<UploadTask> getUploadTasks(String filePath) {
        return filePath == null ? null : uploads.get(filePath);
    }

    // ---------------------------------------------------------------- text

    /**
     * A text message; the page is the link preview shown with it. The ints are the story text
     * style (font index and background colour).
     */
    public void sendMessage(String text, long dialogId, MessageItem replyTo, WebPage page, Object p5, Object p6,
                            Object p7, Object p8, Object p9, boolean silent, Object p11, Object p12, Object p13,
                            ArrayList<Variant> entities, Object p15, int fontIdx, int backgroundColor, Object p18, Object p19) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        FullMessage message = newMessage(dialogId, replyTo, silent);
        message.text = text;
        if (page != null) {
            setMedia(message, page);
        }
        setEntities(message, entities);
        message.fontIdx = fontIdx;
        message.backgroundColor = backgroundColor;
        start(new PendingSend(message, itemOf(message), dialogId, silent));
    }

    public void sendText(String text, long dialogId, MessageItem replyTo, WebPage page, Object p5, Object p6,
                         Object p7, Object p8, Object p9, boolean silent, Object p11, Object p12, Object p13,
                         ArrayList<Variant> entities, Object p15, int fontIdx, int backgroundColor, Object p18, Object p19) {
        sendMessage(text, dialogId, replyTo, page, p5, p6, p7, p8, p9, silent, p11, p12, p13, entities, p15, fontIdx, backgroundColor, p18, p19);
    }

    /** A sticker set link, sent as text. */
    public void sendSticker(String url, long dialogId, MessageItem replyTo, WebPage page, Object p5, Object p6,
                            Object p7, Object p8, Object p9, boolean silent, Object p11, Object p12, Object p13,
                            ArrayList<Variant> entities, Object p15, int fontIdx, int backgroundColor, Object p18, Object p19) {
        sendMessage(url, dialogId, replyTo, page, p5, p6, p7, p8, p9, silent, p11, p12, p13, entities, p15, fontIdx, backgroundColor, p18, p19);
    }

    /** A text story in the given font and background colour. */
    public void sendText(CharSequence text, int fontIdx, int backgroundColor) {
        sendMessage(text == null ? null : text.toString(), 0, null, null, null, null, null, null, null, false,
                null, null, null, null, null, fontIdx, backgroundColor, null, null);
    }

    /** Shared text with its formatting. */
    public static void sendTextWithMedia(String text, long dialogId, boolean notify, ArrayList<Variant> entities) {
        getInstance().sendMessage(text, dialogId, null, null, null, null, null, null, null, !notify,
                null, null, null, entities, null, 0, 0, null, null);
    }

    // ---------------------------------------------------------------- media already at hand

    public void sendSticker(MessageMedia sticker, MessageItem replyTo, long dialogId) {
        sendMedia(sticker, null, null, dialogId, replyTo, false);
    }

    public void sendGeoPoint(GeoPoint point, long dialogId, MessageItem replyTo) {
        sendMedia(point, null, null, dialogId, replyTo, false);
    }

    /** A shared contact card. */
    public void sendPayload(ListPayload contact, long dialogId, MessageItem replyTo) {
        sendMedia(contact, null, null, dialogId, replyTo, false);
    }

    // ---------------------------------------------------------------- photos

    /** A photo (the caption is in the location); the file at path is uploaded first. */
    public void sendPhoto(FileLocation photo, long dialogId, boolean silent, ArrayList<Variant> entities,
                          String path, MessageItem replyTo, Object p7, Object p8) {
        if (photo == null || path == null) {
            return;
        }
        if (photo.mimeType == null) {
            photo.mimeType = "image/jpeg";
        }
        sendMedia(photo, entities, path, dialogId, replyTo, silent);
    }

    public void sendFileLocation(FileLocation photo, long dialogId, boolean silent, ArrayList<Variant> entities,
                                 String path, MessageItem replyTo, Object p7, Object p8) {
        sendPhoto(photo, dialogId, silent, entities, path, replyTo, p7, p8);
    }

    public void sendFile(FileLocation photo, long dialogId, boolean silent, ArrayList<Variant> entities,
                         String path, MessageItem replyTo, Object p7, Object p8) {
        sendPhoto(photo, dialogId, silent, entities, path, replyTo, p7, p8);
    }

    // ---------------------------------------------------------------- attachments and files

    /** Photos and videos, one message each; the caption goes with each. */
    public static void sendAttachments(ArrayList<Attachment> attachments, long dialogId, boolean notify,
                                       MessageItem replyTo, Object picked) {
        if (attachments == null) {
            return;
        }
        MessageSender sender = getInstance();
        for (Attachment attachment : attachments) {
            sender.sendAttachment(attachment, dialogId, notify, replyTo);
        }
    }

    public static void sendFiles(ArrayList<Attachment> attachments, long dialogId, boolean notify,
                                 MessageItem replyTo, Object picked) {
        sendAttachments(attachments, dialogId, notify, replyTo, picked);
    }

    public static void sendMedia(ArrayList<SendingMedia> items, long dialogId, boolean notify,
                                 MessageItem replyTo, Object picked) {
        if (items == null) {
            return;
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (SendingMedia item : items) {
            Attachment attachment = new Attachment();
            attachment.path = item.path;
            attachment.isVideo = item.isVideo;
            attachment.caption = item.caption;
            attachments.add(attachment);
        }
        sendAttachments(attachments, dialogId, notify, replyTo, picked);
    }

    public static void sendVideo(String path, String name, Uri uri, String mimeType, long dialogId, Object picked,
                                 boolean notify, MessageItem replyTo) {
        Attachment attachment = new Attachment();
        attachment.path = path;
        attachment.name = name;
        attachment.uri = uri;
        attachment.mimeType = mimeType;
        attachment.isVideo = true;
        getInstance().sendAttachment(attachment, dialogId, notify, replyTo);
    }

    /** A GIF: sent as a document marked as one. */
    public static void sendGif(String path, String name, Uri uri, String mimeType, long dialogId, Object picked,
                               boolean notify, MessageItem replyTo) {
        String local = localPath(path, uri, mimeType);
        if (local == null) {
            return;
        }
        MessageMedia gif = document(local, name, mimeType == null ? "image/gif" : mimeType);
        gif.attachments.add(new EmptyPayload());
        getInstance().sendMedia(gif, null, local, dialogId, replyTo, !notify);
    }

    /**
     * Files by path (with the key each was picked under) or by uri, one document message each;
     * the caption goes with the first.
     */
    public static void sendDocuments(ArrayList<String> paths, ArrayList<String> originalPaths, ArrayList<Uri> uris,
                                     CharSequence caption, String mimeType, Object extra, long dialogId,
                                     boolean notify, MessageItem replyTo) {
        ArrayList<String> files = new ArrayList<>();
        if (paths != null) {
            files.addAll(paths);
        }
        if (uris != null) {
            for (Uri uri : uris) {
                String local = localPath(null, uri, mimeType);
                if (local != null) {
                    files.add(local);
                }
            }
        }
        MessageSender sender = getInstance();
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            MessageMedia document = document(file, null, mimeType != null ? mimeType : guessMime(file));
            if (i == 0 && caption != null) {
                document.caption = caption.toString();
            }
            sender.sendMedia(document, null, file, dialogId, replyTo, !notify);
        }
    }

    public static void sendFiles(ArrayList<String> paths, ArrayList<String> originalPaths, ArrayList<Uri> uris,
                                 CharSequence caption, String mimeType, Object extra, long dialogId,
                                 boolean notify, MessageItem replyTo) {
        sendDocuments(paths, originalPaths, uris, caption, mimeType, extra, dialogId, notify, replyTo);
    }

    public static void sendAudioFiles(ArrayList<String> paths, ArrayList<String> originalPaths, ArrayList<Uri> uris,
                                      CharSequence caption, String mimeType, Object extra, long dialogId,
                                      boolean notify, MessageItem replyTo) {
        sendDocuments(paths, originalPaths, uris, caption, mimeType, extra, dialogId, notify, replyTo);
    }

    // ---------------------------------------------------------------- audio

    /** Songs picked from the music list, one message each. */
    public static void sendMusic(ArrayList<AudioItem> items, long dialogId, MessageItem replyTo) {
        if (items == null) {
            return;
        }
        for (AudioItem item : items) {
            if (item == null || item.path == null) {
                continue;
            }
            DataEntry music = new DataEntry();
            music.position = item.duration;
            music.duration = item.duration;
            music.title = item.title;
            music.text = item.subtitle;
            music.mimeType = guessMime(item.path);
            music.size = new File(item.path).length();
            getInstance().sendMedia(music, null, item.path, dialogId, replyTo, false);
        }
    }

    /** A recorded voice note (type 13) or a music clip (type 14). */
    public void sendAudioAttachment(AudioAttachment attachment) {
        if (attachment == null || attachment.path == null) {
            return;
        }
        TlObject media;
        if (attachment.type == 14) {
            media = new DataEntry();
            media.title = attachment.title;
            media.thumbnail = attachment.thumbnail;
        } else {
            media = new KeyedDataEntry();
            media.extra = attachment.data != null ? attachment.data : attachment.extra;
        }
        int duration = attachment.duration == null ? 0 : attachment.duration;
        media.position = duration;
        media.duration = duration;
        media.caption = attachment.caption;
        media.mimeType = attachment.mimeType;
        media.size = attachment.size != 0 ? attachment.size : new File(attachment.path).length();
        sendMedia(media, null, attachment.path, attachment.dialogId, attachment.message, false);
    }

    // ---------------------------------------------------------------- forward, resend, stories

    /** Sends a copy of each message to the dialog: its text, entities and media as the server holds them. */
    public void forwardMessages(ArrayList<MessageItem> messages, long dialogId) {
        if (messages == null) {
            return;
        }
        for (MessageItem item : messages) {
            Message source = item.message;
            FullMessage message = newMessage(dialogId, null, false);
            message.text = source.text == null ? "" : source.text;
            setEntities(message, source.entities);
            message.fwdFromId = source.fwdFromId != 0 ? source.fwdFromId : source.fromId;
            message.flags |= 1;
            if (isMedia(source.media)) {
                setMedia(message, source.media);
            }
            start(new PendingSend(message, itemOf(message), dialogId, false));
        }
    }

    /** Sends a failed message again (its file too when it was not uploaded). */
    public void resend(MessageItem item, boolean notify) {
        if (item == null) {
            return;
        }
        PendingSend p = pending.get(item.getId());
        if (p == null) {
            if (item.message.id >= 0 || !(item.message instanceof FullMessage)) {
                return;
            }
            FullMessage message = (FullMessage) item.message;
            p = new PendingSend(message, item, message.dialogId, !notify);
            if (message.attachPath != null && !hasRemoteFile(message.media)) {
                p.filePath = message.attachPath;
            }
        } else if (p.requestSent || (p.filePath != null && !p.uploaded && uploads.containsKey(p.filePath))) {
            return;
        }
        p.message.sendState = 1;
        p.requestSent = false;
        if (p.message.dialogId == 0) {
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.STORY_UPDATED, item.getId()));
        }
        start(p);
    }

    public void resendStory(MessageItem item, boolean notify) {
        resend(item, notify);
    }

    /** A story of the user's own that has not reached the server yet is sent (again). */
    public void uploadStory(MessageItem item, boolean notify) {
        if (item != null && item.message.id < 0 && item.message.sendState != 1) {
            resend(item, notify);
        }
    }

    /** Tells the server the story was seen. */
    public void markViewed(MessageItem item) {
        if (item == null || item.getId() <= 0) {
            return;
        }
        LongListBox request = new LongListBox();
        request.ids.add(item.getId());
        NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                AppLog.logMessage("story view not sent " + error.errorMessage);
            }
        });
    }

    // ---------------------------------------------------------------- sending

    private void sendAttachment(Attachment attachment, long dialogId, boolean notify, MessageItem replyTo) {
        String caption = attachment.caption == null ? "" : attachment.caption.toString();
        String mime = attachment.mimeType;
        TlObject media;
        String path = null;
        if (attachment.remoteUrl == null) {
            path = localPath(attachment.path, attachment.uri, mime);
            if (path == null) {
                AppLog.logMessage("attachment without a readable file");
                return;
            }
            if (mime == null) {
                mime = guessMime(path);
            }
        }
        boolean video = attachment.isVideo || (mime != null && mime.startsWith("video/"));
        boolean photo = !video && (mime == null || mime.startsWith("image/")) && !"image/gif".equals(mime);
        if (video) {
            media = new FileInfo();
            if (path != null) {
                media.position = MediaFiles.getVideoDuration(path) / 1000;
            }
        } else if (photo) {
            media = new FileLocation();
        } else {
            media = document(path, attachment.name, mime);
        }
        media.caption = caption;
        media.title = attachment.title;
        media.mimeType = mime != null ? mime : (video ? "video/mp4" : "image/jpeg");
        media.url = attachment.remoteUrl;
        media.thumbnail = readFile(attachment.thumbnail);
        if (path != null) {
            media.size = attachment.size != 0 ? attachment.size : new File(path).length();
        }
        PendingSend p = prepare(media, null, path, dialogId, replyTo, !notify);
        p.deleteFile = path != null && (attachment.temporary || attachment.deleteAfter);
        start(p);
    }

    private void sendMedia(TlObject media, ArrayList<Variant> entities, String path, long dialogId,
                           MessageItem replyTo, boolean silent) {
        if (media == null) {
            return;
        }
        start(prepare(media, entities, path, dialogId, replyTo, silent));
    }

    private PendingSend prepare(TlObject media, ArrayList<Variant> entities, String path, long dialogId,
                                MessageItem replyTo, boolean silent) {
        FullMessage message = newMessage(dialogId, replyTo, silent);
        message.text = "";
        setMedia(message, media);
        setEntities(message, entities);
        if (path != null) {
            message.attachPath = path;
            message.flags |= 0x200;
        }
        PendingSend p = new PendingSend(message, itemOf(message), dialogId, silent);
        p.filePath = path;
        return p;
    }

    /**
     * Shows the local message, then hands the network part to the stage queue.
     */
    void start(PendingSend p) {
        FullMessage message = p.message;
        pending.put(message.id, p);
        ArrayList<MessageItem> items = new ArrayList<>();
        items.add(p.item);
        Utils.post(() -> {
            if (p.dialogId == 0) {
                EventBus.getInstance().postNotification(EventBus.STORY_ADDED, message.fromId, items);
            } else {
                EventBus.getInstance().postNotification(EventBus.NEW_MESSAGES, p.dialogId, items);
            }
        });
        Utils.stageQueue.postRunnable(new DeferredLoad(this, p.dialogId, message, message.entities, message.replyMessage, message.randomId));
    }

    /** Runs the network part of a send: the upload when the file is not on the server yet, else the request. */
    static void onDeferredLoad(MessageSender owner, long dialogId, Message message, ArrayList entities, Message replyTo, long randomId) {
        PendingSend p = owner.pending.get(message.id);
        if (p == null || p.message.randomId != randomId) {
            return;
        }
        if (p.filePath != null && !p.uploaded) {
            owner.upload(p);
        } else {
            owner.sendRequest(p);
        }
    }

    /** Builds the message request: text alone, or media with the text as its caption. */
    static rpc.RpcObject buildRequest(FullMessage message, boolean silent) {
        boolean media = (message.flags & 0x80) != 0 && message.media != null;
        if (!media) {
            ProfilePacket request = new ProfilePacket();
            request.name = message.text;
            request.details = message.peer;
            if (message.replyToMessageId != 0) {
                request.flags |= 2;
                request.time = message.replyToMessageId;
            }
            if (!message.entities.isEmpty()) {
                request.flags |= 4;
                request.items = message.entities;
            }
            if (silent) {
                request.flags |= 16;
            }
            request.sequence = message.randomId;
            if (message.fontIdx != 0 || message.backgroundColor != 0) {
                request.flags |= 2048;
                request.originX = message.fontIdx;
                request.originY = message.backgroundColor;
            }
            return request;
        }
        ContactSyncPacket request = new ContactSyncPacket();
        request.timestamp = message.randomId;
        request.info = message.peer;
        request.title = message.media.caption != null ? message.media.caption : message.text;
        if (message.replyToMessageId != 0) {
            request.flags |= 2;
            request.expiry = message.replyToMessageId;
        }
        if (!message.entities.isEmpty()) {
            request.flags |= 4;
            request.items = message.entities;
        }
        if (silent) {
            request.flags |= 16;
        }
        request.signature = message.media;
        return request;
    }

    private void sendRequest(PendingSend p) {
        p.requestSent = true;
        rpc.RpcObject request = buildRequest(p.message, p.silent);
        if (request instanceof ProfilePacket) {
            p.requestId = NetworkManager.getInstance().sendRequest((ProfilePacket) request, (response, error) -> {
                if (error != null || response == null) {
                    onFailed(p, error == null ? null : error.errorMessage);
                } else {
                    onSent(p, response);
                }
            });
        } else {
            p.requestId = NetworkManager.getInstance().sendRequest((ContactSyncPacket) request, (response, error) -> {
                if (error != null || response == null) {
                    onFailed(p, error == null ? null : error.errorMessage);
                } else {
                    onSent(p, response);
                }
            });
        }
    }

    /** The server took the message: it gets the server's id (and the stored file's address). */
    void onSent(PendingSend p, RpcResponse response) {
        FullMessage message = p.message;
        long oldId = message.id;
        long newId = response.id;
        pending.remove(oldId);
        message.id = newId;
        // Under the server's id the file has its own name (a sticker that the panel saved is found), before the row
        // is drawn as sent.
        p.item.checkFiles();
        message.sendState = 0;
        if ((response.flags & 1) != 0 && response.text != null && message.media != null) {
            message.media.url = response.text;
        }
        if (p.deleteFile && p.filePath != null) {
            new File(p.filePath).delete();
        }
        Utils.post(() -> {
            if (p.dialogId == 0) {
                // The story boxes are loaded again with the new story.
                ChatManager.getInstance().loadStoryBoxes(null);
                EventBus.getInstance().postNotification(EventBus.storyIdChanged, oldId, newId, message);
                EventBus.getInstance().postNotification(EventBus.STORY_UPDATED, newId);
            } else {
                EventBus.getInstance().postNotification(EventBus.messageSent, oldId, newId, p.item, p.dialogId);
                // The chat list shows it as its chat's last message, as a received one.
                ChatManager.getInstance().onNewMessages(java.util.List.of(message), p.item);
            }
        });
    }

    void onFailed(PendingSend p, String reason) {
        AppLog.logMessage("message not sent: " + reason);
        p.message.sendState = 2;
        p.requestSent = false;
        long id = p.message.id;
        Utils.post(() -> {
            if (p.dialogId == 0) {
                EventBus.getInstance().postNotification(EventBus.STORY_FAILED, id);
            } else {
                EventBus.getInstance().postNotification(EventBus.messageStatusChanged, id, p.dialogId);
            }
        });
    }

    // ---------------------------------------------------------------- upload

    /** Part size for a file of this length: small parts up to LARGE_FILE, large parts above. */
    static int partSize(long length) {
        return length > LARGE_FILE ? LARGE_PART : SMALL_PART;
    }

    static int partCount(long length) {
        int size = partSize(length);
        return (int) Math.max(1, (length + size - 1) / size);
    }

    /** The request for one part: current part and total in one int, the file id, the bytes. */
    static SaveFilePart buildPart(long fileId, long length, int part, byte[] bytes) {
        SaveFilePart request = length > LARGE_FILE ? new SaveFilePartLarge() : new SaveFilePartSmall();
        request.fileId = fileId;
        request.currentPart = part;
        request.totalParts = partCount(length);
        request.buffer = new BufferStream(bytes);
        return request;
    }

    private void upload(PendingSend p) {
        File file = new File(p.filePath);
        if (!file.canRead()) {
            onUploadFailed(p);
            return;
        }
        synchronized (uploads) {
            ArrayList<UploadTask> tasks = uploads.get(p.filePath);
            if (tasks == null) {
                tasks = new ArrayList<>();
                uploads.put(p.filePath, tasks);
            }
            tasks.add(new UploadTask(p.dialogId, p.item.type, p.message.id));
        }
        long fileId = Utils.random.nextLong();
        uploadPart(p, file.length(), fileId, 0);
    }

    private void uploadPart(PendingSend p, long length, long fileId, int part) {
        int size = partSize(length);
        int total = partCount(length);
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(p.filePath, "r")) {
            long offset = (long) part * size;
            bytes = new byte[(int) Math.max(0, Math.min(size, length - offset))];
            in.seek(offset);
            in.readFully(bytes);
        } catch (IOException e) {
            AppLog.logMessage("upload read failed " + e);
            onUploadFailed(p);
            return;
        }
        SaveFilePart request = buildPart(fileId, length, part, bytes);
        NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            if (error != null) {
                onUploadFailed(p);
                return;
            }
            float progress = (part + 1) / (float) total;
            String path = p.filePath;
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.FILE_UPLOAD_PROGRESS, path, progress));
            if (part + 1 < total) {
                uploadPart(p, length, fileId, part + 1);
            } else {
                onUploaded(p, fileId);
            }
        });
    }

    /** The whole file is on the server: the media names it by its file id and the message goes out. */
    private void onUploaded(PendingSend p, long fileId) {
        removeUploadTask(p);
        p.uploaded = true;
        TlObject media = p.message.media;
        if (media instanceof MessageMedia) {
            ((MessageMedia) media).id = fileId;
        } else {
            media.userId = fileId;
        }
        String path = p.filePath;
        Utils.post(() -> EventBus.getInstance().postNotification(EventBus.FILE_UPLOADED, path, p.message.id));
        sendRequest(p);
    }

    private void onUploadFailed(PendingSend p) {
        removeUploadTask(p);
        String path = p.filePath;
        Utils.post(() -> EventBus.getInstance().postNotification(EventBus.FILE_UPLOAD_FAILED, path));
        onFailed(p, "upload");
    }

    private void removeUploadTask(PendingSend p) {
        synchronized (uploads) {
            ArrayList<UploadTask> tasks = uploads.get(p.filePath);
            if (tasks == null) {
                return;
            }
            tasks.removeIf(task -> task.messageId == p.message.id);
            if (tasks.isEmpty()) {
                uploads.remove(p.filePath);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A local outgoing message: negative id, sending, from the current user to the dialog's peer. */
    FullMessage newMessage(long dialogId, MessageItem replyTo, boolean silent) {
        FullMessage message = new FullMessage();
        message.id = lastLocalId.decrementAndGet();
        message.localId = message.id;
        long randomId = 0;
        while (randomId == 0) {
            randomId = Utils.random.nextLong();
        }
        message.randomId = randomId;
        User self = AppPreferences.getInstance().getCurrentUser();
        message.fromId = self == null ? 0 : self.id;
        message.peer = peerOf(dialogId, message.fromId);
        message.dialogId = dialogId;
        message.date = NetworkManager.getInstance().getServerTime();
        message.sendState = 1;
        // Ours (8), unread (32) until the other side reads it.
        message.flags |= 8 | 32;
        if (silent) {
            message.flags |= 16;
        }
        if (replyTo != null && replyTo.message != null) {
            message.replyToMessageId = replyTo.getId();
            message.replyMessage = replyTo.message;
            message.flags |= 2;
        }
        return message;
    }

    /** Positive ids are users, negative ids group chats, 0 the user's own stories. */
    public static Location2 peerOf(long dialogId, int selfId) {
        if (dialogId > 0) {
            ContactKey peer = new ContactKey();
            peer.userId = (int) dialogId;
            peer.peerId = peer.userId;
            peer.id = peer.userId;
            return peer;
        }
        if (dialogId < 0) {
            ChatPeer peer = new ChatPeer();
            peer.chatId = -dialogId;
            peer.id = peer.chatId;
            return peer;
        }
        UserPeer peer = new UserPeer();
        peer.userId = selfId;
        peer.peerId = selfId;
        peer.id = selfId;
        return peer;
    }

    private static void setMedia(FullMessage message, TlObject media) {
        message.media = media;
        message.flags |= 0x80;
    }

    private static void setEntities(FullMessage message, ArrayList<Variant> entities) {
        if (entities != null && !entities.isEmpty()) {
            message.entities.addAll(entities);
            message.flags |= 4;
        }
    }

    /** The item shown while sending: it knows its local file (the selection bar's copy to downloads reads it). */
    private static MessageItem itemOf(FullMessage message) {
        return new MessageItem(message, false, true);
    }

    private static boolean isMedia(TlObject media) {
        return media != null && !(media instanceof net.tl.EmptyObject);
    }

    /** The media names a file the server already stores (the server gave its address). */
    private static boolean hasRemoteFile(TlObject media) {
        return media != null && media.url != null;
    }

    private static MessageMedia document(String path, String name, String mimeType) {
        MessageMedia document = new MessageMedia();
        document.fileName = name != null ? name : (path == null ? null : new File(path).getName());
        // The file card shows the title.
        document.title = document.fileName;
        document.mimeType = mimeType;
        if (path != null) {
            document.size = new File(path).length();
        }
        return document;
    }

    /** A readable file for the path, or the uri's file, or a copy of what the uri holds. */
    private static String localPath(String path, Uri uri, String mimeType) {
        if (path != null && new File(path).canRead()) {
            return path;
        }
        if (uri == null) {
            return null;
        }
        String fromUri = MediaFiles.getPathFromUri(uri);
        if (fromUri != null && new File(fromUri).canRead()) {
            return fromUri;
        }
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return MediaFiles.saveDocumentFromUri(uri, extension == null ? "bin" : extension);
    }

    private static String guessMime(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0) {
            return "application/octet-stream";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    private static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.canRead()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }
}
