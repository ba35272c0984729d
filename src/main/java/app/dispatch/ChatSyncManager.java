/*
 * Keeps the app's sticker sets in memory and in a one-row database table. It also loads chat
 * message pages, history and reply targets, turns markdown markers and styled spans in a draft
 * into span records, saves media files to Downloads, and pins chat shortcuts. A sticker sync
 * starts in sync, which either reads the table on the storage queue or asks the server for the set
 * list by etag, fetching changed sets one at a time. Every completed sync result goes to
 * publishStickers, which clears the busy flag on the main thread and builds fresh indexes on the
 * stage queue; setCache then swaps all of them in at once on the main thread and posts
 * stickersUpdated. Message loading uses the same hops: network or database results are processed
 * on the stage or storage queue, and EventBus notifications are posted on the main thread after
 * the users and chats are stored.
 */
package app.dispatch;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Downloads;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import androidx.collection.LongSparseArray;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bumptech.glide.Glide;

import net.tl.FileInfo;
import net.tl.FileLocation;
import net.tl.MediaUnsupported;
import net.tl.MessageMedia;
import net.tl.ByteBlob;

import actions.EmptyAction;
import app.mention.MentionFormatter;
import app.serialization.DateObject;
import app.storage2.DataEntry;
import app.storage2.StorageEntry;
import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.MediaFiles;
import app.util.SystemServices;
import app.util.Utils;
import app.wire.core.ExtendedVariant;
import app.wire.core.Variant;
import app.protocol.AltResultFactory;
import app.protocol.GroupData;
import app.protocol.ListData;
import app.protocol.ListDataFactory;
import app.protocol.NestedDataFactory;
import app.protocol.ResultFactory;
import app.session.ChatManager;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import transport.BufferStream;
import db.cache.ChatStore;
import messages.MessageBatch;
import messages.PeerRequest;
import peers.ChatPeer;
import peers.UserPeer;
import protocol.GroupBasePacket;
import protocol.IdListHolder;
import protocol.Message;
import protocol.MessageIdOnly;
import rpc.RpcError;
import sessionmanager.NetworkManager;
import util.pool.BufferPool;
import wire2.Envelope;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ActionLinkSpan;
import com.cyvevo.ondjoss.components.DeepLinkSpan;
import com.cyvevo.ondjoss.components.MarkupSpan;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.helper.ChatShortcutHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

public class ChatSyncManager {

    /**
     * Read and written through double-checked locking in getInstance. volatile makes a thread that
     * sees a non-null value also see a fully constructed manager.
     */
    private static volatile ChatSyncManager instance;
    /**
     * Set by sync before any work starts and cleared only by resetSyncFlags, which publishStickers
     * posts. While it is true, sync and refreshIfStale return at once, so a second request during
     * a sync is dropped rather than queued.
     */
    private boolean busy;
    /**
     * Becomes true after the first publish. Until then refreshIfStale loads from the database
     * whatever syncTime says.
     */
    private boolean loaded;
    /**
     * Ordered set list handed out by getStickers. setStickerSetInstalled and addSticker edit it in
     * place, and setCache replaces the whole reference.
     */
    private ArrayList<GroupData> stickers = new ArrayList<>();

    /**
     * The four lookups below are built in the same pass as the list in processStickerList, so
     * after setCache they describe the same sets. stickersById is keyed by set id and
     * stickersByHash by shortName.
     */
    private LongSparseArray<GroupData> stickersById = new LongSparseArray<>();
    private HashMap<String, GroupData> stickersByHash = new HashMap<>();
    /**
     * Keyed by item id; processStickerList leaves out unsupported items and id 0.
     */
    private LongSparseArray<MessageMedia> stickerDocuments = new LongSparseArray<>();
    /**
     * Maps an item id to whether its media file existed on disk when the list was last processed.
     * markStickerDownloaded can also set an entry to true.
     */
    private LongSparseArray<Boolean> downloaded = new LongSparseArray<>();
    /**
     * Sent back with the next list request. setCache takes it from the published result, and
     * onRefreshComplete takes it from the database row.
     */
    private String stickersEtag;
    /**
     * Seconds since the epoch of the published list. refreshIfStale and setStickerSetInstalled
     * read it.
     */
    private int syncTime;

    private ChatSyncManager() {
    }

    public static ChatSyncManager getInstance() {
        // Only one volatile read on the common path. The lock is taken only while the instance is
        // still null, and the second check inside it stops two threads from each creating one.
        ChatSyncManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ChatSyncManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ChatSyncManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns a code from the runtime class of message.media, checked in order, and the first
     * match wins. Within the StorageEntry branch a DataEntry gives 3 and any other StorageEntry
     * gives 4. A null media or an unlisted class gives -1. loadMessages compares this code to its
     * type argument.
     */
    public static int getMessageType(Message message) {
        if (message.media instanceof FileLocation) {
            return 1;
        } else if (message.media instanceof FileInfo) {
            return 2;
        } else if (message.media instanceof StorageEntry) {
            if (message.media instanceof DataEntry) {
                return 3;
            } else {
                return 4;
            }
        } else if (message.media instanceof MessageMedia) {
            return 5;
        }
        return -1;
    }

    /**
     * Tests the same four classes as getMessageType. It is true exactly when that method would not
     * return -1.
     */
    public static boolean isMediaMessage(Message message) {
        return message.media instanceof FileLocation || message.media instanceof FileInfo || message.media instanceof StorageEntry || message.media instanceof MessageMedia;
    }

    /**
     * Runs a network sync, not a cache read. Like every sync call it does nothing while busy is
     * set.
     */
    private void refreshSilently() {
        sync(false, false);
    }

    /**
     * The response and error are ignored, so the list is refreshed whether the install call
     * succeeded or failed. Posting moves sync onto the main thread, where the busy flag is read.
     */
    private void triggerRefresh(Envelope envelope, RpcError error) {
        Utils.post(() -> refreshSilently());
    }

    private void refreshNow() {
        sync(false, false);
    }

    /**
     * Same as triggerRefresh, used for the other request type in sendInstallChange.
     */
    private void scheduleRefresh(Envelope envelope, RpcError error) {
        Utils.post(() -> refreshNow());
    }

    /**
     * Both request types carry a DateObject whose date field holds the set id. restore picks
     * ResultFactory and false picks AltResultFactory, and either reply starts a network sync.
     */
    private void sendInstallChange(boolean restore, GroupData group) {
        DateObject req = new DateObject();
        req.date = group.id;
        if (restore) {
            ResultFactory rpcRequest = new ResultFactory();
            rpcRequest.payload = req;
            NetworkManager.getInstance().sendRequest(rpcRequest, (response, error) -> triggerRefresh(response, error));
        } else {
            AltResultFactory rpcRequest = new AltResultFactory();
            rpcRequest.payload = req;
            NetworkManager.getInstance().sendRequest(rpcRequest, (response, error) -> scheduleRefresh(response, error));
        }
    }

    /**
     * Reads the database when nothing has been loaded yet or when the last sync is over one hour
     * (3600 s) old. For example, with syncTime = 1000 and a current time of 5000 s, 1000 < 1400,
     * so the cache is read.
     */
    public void refreshIfStale() {
        if (busy) {
            return;
        }
        if (!loaded || syncTime < System.currentTimeMillis() / 1000 - 60 * 60) {
            sync(true, false);
        }
    }

    /**
     * fromCache true reads the stored row on the storage queue; false asks the server. busy is set
     * before either branch and stays set until publishStickers posts resetSyncFlags.
     */
    public void sync(boolean fromCache, boolean isFirstFetch) {
        if (busy) {
            return;
        }
        busy = true;
        if (fromCache) {
            ChatStore.getInstance().getStorageQueue().postRunnable(() -> loadStickers());
            return;
        }
        ListDataFactory req = new ListDataFactory();
        // Sends an empty etag instead of the stored one when none is stored or when isFirstFetch
        // is set. addSticker uses the second case.
        req.etag = stickersEtag == null || isFirstFetch ? "" : stickersEtag;
        NetworkManager.getInstance().sendRequest(req, (ListData response, RpcError error) -> postFetch(response, error));
    }

    /**
     * Moves the reply onto the main thread, because fetchStickers reads stickersById, which
     * setCache replaces there.
     */
    private void postFetch(ListData result, RpcError error) {
        Utils.post(() -> fetchStickers(result, error));
    }

    /**
     * A null result means the request failed. For each set in the response, a cached copy is
     * reused when its version equals the returned one. Otherwise a null placeholder is added at
     * index i and that set is requested on its own. Publishing happens exactly once, when cache
     * reaches ids.size(): inside this loop if every set was reused, otherwise from
     * onStickerFetched on the last reply.
     */
    private void fetchStickers(ListData result, RpcError error) {
        // instanceof is also false for a null result, so a missing response takes the else branch
        // below.
        if (result instanceof ListData) {
            LongSparseArray<GroupData> cache = new LongSparseArray<>();
            ArrayList<GroupData> stickerList = new ArrayList<>();
            // An empty id list is still published with the new etag, and setCache then replaces
            // every index with an empty one.
            if (result.ids.isEmpty()) {
                publishStickers(stickerList, false, (int) (System.currentTimeMillis() / 1000), result.etag);
            } else {
                ArrayList<Long> groupIds = result.ids;
                for (int i = 0; i < groupIds.size(); i++) {
                    long groupId = groupIds.get(i);
                    // versions and weights are parallel to ids, so index i refers to the same set in
                    // all three lists.
                    int version = result.versions.get(i);
                    int weight = result.weights.get(i);
                    // A set is reused only when a copy with the same id and version is already
                    // indexed. Its order is refreshed from the weight either way.
                    GroupData group = stickersById.get(groupId);
                    if (group != null && group.version == version) {
                        group.order = weight;
                        cache.put(group.id, group);
                        stickerList.add(group);
                        // With every set reused, this fires on the last index. For example, three
                        // ids that all match publish at i = 2, when cache.size() reaches 3.
                        if (cache.size() == result.ids.size()) {
                            publishStickers(stickerList, false, (int) (System.currentTimeMillis() / 1000), result.etag);
                        }
                    } else {
                        // The null keeps stickerList positions aligned with result.ids, so a later
                        // reply can be stored with set(index).
                        stickerList.add(null);
                        NestedDataFactory setRequest = new NestedDataFactory();
                        setRequest.payload = new DateObject();
                        setRequest.payload.date = groupId;
                        // The dispatcher gets the same values, in the same order, that
                        // dispatchStickerFetched takes after the manager.
                        NetworkManager.getInstance().sendRequest(setRequest, new ResultDispatcher(this, stickerList, i, cache, groupId, result));
                    }
                }
            }
        } else {
            // The etag chooses what processStickerList does next. With an error it is null, so the
            // null list schedules a retry after 1000 ms. With no error but a non-list result it is
            // "", so nothing is retried and nothing is replaced.
            publishStickers(null, false, (int) (System.currentTimeMillis() / 1000), error == null ? "" : null);
        }
    }

    /**
     * Runs on the storage queue. The blob holds an int32 count, then each set as a constructor
     * int32 followed by its body, which mirrors how saveStickersToDb writes them with writeTo.
     */
    private void loadStickers() {
        byte[] stickerData = null;
        int ts = 0;
        String hash = null;
        ArrayList<GroupData> cachedSets = null;
        try (Cursor cursor = ChatStore.getInstance().getDatabase().query("SELECT data, date, hash FROM stickers")) {
            // Only the first row is read; saveStickersToDb always writes row key 1.
            if (cursor.moveToNext()) {
                stickerData = cursor.getBlob(0);
                if (stickerData != null && stickerData.length > 0) {
                    BufferStream reader = new BufferStream(stickerData);
                    cachedSets = new ArrayList<>();
                    int c = reader.readInt32(false);
                    for (int i = 0; i < c; i++) {
                        cachedSets.add(GroupData.read(reader, reader.readInt32(true), true));
                    }
                    // The date and etag are read only after every set has been parsed. If parsing
                    // throws part way, ts stays 0, processStickerList treats the data as stale and
                    // refreshes, and the sets parsed so far are still published.
                    ts = cursor.getInt(1);
                    hash = cursor.getString(2);
                }
            }
        } catch (Throwable e) {
            AppLog.error(e);
        }
        // Runs even when the table is empty or unreadable. A null list from cache then makes
        // processStickerList start a network sync.
        publishStickers(cachedSets, true, ts, hash);
    }

    /**
     * busy is cleared on the main thread while indexing continues on the stage queue, so a new
     * sync can begin before setCache installs this result.
     */
    private void publishStickers(ArrayList<GroupData> grouped, boolean fromCache, int timestamp, String etag) {
        Utils.post(() -> resetSyncFlags());
        Utils.stageQueue.postRunnable(() -> processStickerList(fromCache, grouped, timestamp, etag));
    }


    /**
     * Main thread only, so the shared stickerList and cache are changed by one thread. cache
     * counts distinct ids; when it reaches the number of requested ids the list is published once.
     * A null group still counts, and processStickerList skips the null entry.
     */
    private void onStickerFetched(GroupData group, ArrayList<GroupData> stickerList, int index, LongSparseArray<GroupData> cache, long groupId, ListData result) {
        stickerList.set(index, group);
        cache.put(groupId, group);
        if (cache.size() == result.ids.size()) {
            publishStickers(stickerList, false, (int) (System.currentTimeMillis() / 1000), result.etag);
        }
    }

    /**
     * The error is not checked here. What a failed reply produces depends on the group value
     * passed in.
     */
    private void postStickerFetched(ArrayList<GroupData> stickerList, int index, LongSparseArray<GroupData> cache, long groupId, ListData result, GroupData group, RpcError error) {
        Utils.post(() -> onStickerFetched(group, stickerList, index, cache, groupId, result));
    }

    /**
     * Static entry point taking the manager explicitly; it only forwards to postStickerFetched.
     */
    public static void dispatchStickerFetched(ChatSyncManager manager, ArrayList<GroupData> stickerList, int index, LongSparseArray<GroupData> cache, long groupId, ListData result, GroupData group, RpcError error) {
        manager.postStickerFetched(stickerList, index, cache, groupId, result, group, error);
    }

    /**
     * loaded stays true from here on, so refreshIfStale then goes by syncTime alone.
     */
    private void resetSyncFlags() {
        busy = false;
        loaded = true;
    }

    /**
     * An etag read from the database is adopted only together with a non-null cached list. The
     * network sync afterwards then sends it, so an unchanged server list can be answered without
     * the full data.
     */
    private void onRefreshComplete(ArrayList<GroupData> list, boolean fromCache, String etag) {
        if (list != null && fromCache && etag != null) {
            stickersEtag = etag;
        }
        sync(false, false);
    }

    /**
     * All five lookups and the timestamp are swapped in one main-thread step. Readers on that
     * thread never see the id map of one sync with the list of another.
     */
    private void setCache(LongSparseArray<MessageMedia> documentsMap, LongSparseArray<GroupData> groupMap, HashMap<String, GroupData> hashIndex, ArrayList<GroupData> list, LongSparseArray<Boolean> downloadedMap, String etag, int ts) {
        stickerDocuments = documentsMap;
        stickersById = groupMap;
        stickersByHash = hashIndex;
        stickers = list;
        downloaded = downloadedMap;
        stickersEtag = etag;
        syncTime = ts;
        EventBus.getInstance().postNotification(EventBus.stickersUpdated);
    }

    private void processStickerList(boolean fromCache, ArrayList<GroupData> list, int timestamp, String etag) {
        // stale or missing data triggers a network refresh
        if (fromCache && (list == null || timestamp < (int) (System.currentTimeMillis() / 1000 - 60 * 60)) || !fromCache && list == null && etag == null) {
            Utils.postWithDelay(() -> onRefreshComplete(list, fromCache, etag), list == null && !fromCache ? 1000 : 0);
        }
        // A null list leaves the current indexes in place; only the refresh above may run.
        if (list == null) {
            return;
        }
        try {
            ArrayList<GroupData> groupsList = new ArrayList<>();
            LongSparseArray<GroupData> groupIdMap = new LongSparseArray<>();
            HashMap<String, GroupData> groupHashMap = new HashMap<>();
            LongSparseArray<MessageMedia> documentsMap = new LongSparseArray<>();
            LongSparseArray<Boolean> downloadedMap = new LongSparseArray<>();
            for (int i = 0; i < list.size(); i++) {
                GroupData group = list.get(i);
                if (group != null) {
                    groupsList.add(group);
                    groupIdMap.put(group.id, group);
                    // A later set with the same shortName replaces an earlier one in this map,
                    // while both stay in the list and the id map.
                    groupHashMap.put(group.shortName, group);
                    for (int j = 0; j < group.items.size(); j++) {
                        MessageMedia item = group.items.get(j);
                        if (item != null && !(item instanceof MediaUnsupported)) {
                            long id = item.getId();
                            // Items with id 0 cannot be looked up and are left out of both maps.
                            if (id != 0) {
                                documentsMap.put(id, item);
                                // The downloaded map records whether the item's media file already
                                // exists on disk. That check is done here, off the main thread.
                                downloadedMap.put(id, MediaFiles.getFileFor(item, true, true).exists());
                            }
                        }
                    }
                }

            }
            // Only network results are written back; a list read from the database is already
            // stored there.
            if (!fromCache) {
                saveStickers(groupsList, timestamp, etag);
            }
            // The new collections are handed over without further copies, so after this post the
            // stage thread no longer touches them.
            Utils.post(() -> setCache(documentsMap, groupIdMap, groupHashMap, groupsList, downloadedMap, etag, timestamp));
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    /**
     * The list is copied before being queued, so later in-place edits on the main thread, such as
     * those in setStickerSetInstalled, do not change what gets serialized.
     */
    private void saveStickers(ArrayList<GroupData> groups, int timestamp, String etag) {
        ArrayList<GroupData> groupsCopy = new ArrayList<>(groups);
        ChatStore.getInstance().getStorageQueue().postRunnable(() -> saveStickersToDb(groupsCopy, timestamp, etag));
    }

    /**
     * Writes everything into row key 1, so REPLACE keeps a single row. Column order is key, data,
     * date, etag, matching what loadStickers selects. A null etag is stored as "", which later
     * reads back as an empty etag.
     */
    private static void saveStickersToDb(ArrayList<GroupData> groups, int timestamp, String etag) {
        try {
            SupportSQLiteStatement statement = ChatStore.getInstance().getDatabase().compileStatement("REPLACE INTO stickers VALUES (?,?,?,?)");
            // Serialized as a count followed by each set's writeTo output, the layout loadStickers
            // reads back.
            BufferStream stream = new BufferStream(false);
            stream.writeInt(groups.size());
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).writeTo(stream);
            }
            statement.bindLong(1, 1);
            statement.bindBlob(2, stream.toByteArray());
            statement.bindLong(3, timestamp);
            statement.bindString(4, etag == null ? "" : etag);
            statement.execute();
            statement.close();
            stream.cleanup();
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    /**
     * Only the first entry with a matching id is affected. installed moves it to the front and keeps
     * it indexed. Otherwise it leaves the hash index as well. Saving, the notification and the
     * server call happen even when no entry matched.
     */
    public void setStickerSetInstalled(GroupData group, boolean installed) {
        for (int i = 0; i < stickers.size(); i++) {
            GroupData entry = stickers.get(i);
            if (entry.id == group.id) {
                // The entry is removed before it may be reinserted at index 0. The break right
                // after keeps the loop from moving on past the shifted positions.
                stickers.remove(i);
                if (installed) {
                    stickers.add(0, entry);
                } else {
                    stickersById.remove(entry.id);
                    stickersByHash.remove(entry.shortName);
                }
                break;
            }
        }
        // The current syncTime and etag are saved unchanged, so this local edit does not count as
        // a fresher sync.
        saveStickers(stickers, syncTime, stickersEtag);
        EventBus.getInstance().postNotification(EventBus.stickersUpdated);
        // The server call comes after the local change. Its reply starts a network sync that
        // replaces the local list with the server's.
        sendInstallChange(installed, group);
    }

    public void addSticker(GroupData group) {
        // Added only when neither the id nor the shortName is known yet, so a set is never indexed
        // twice under either key.
        if (stickersById.indexOfKey(group.id) < 0 && !stickersByHash.containsKey(group.shortName)) {
            stickers.add(0, group);
            stickersById.put(group.id, group);
            stickersByHash.put(group.shortName, group);
            EventBus.getInstance().postNotification(EventBus.stickersUpdated);
            // Asks for the full list with an empty etag. If a sync is already running, this call
            // returns and the locally added set stays until the next setCache.
            sync(false, true);
        }
    }

    public ArrayList<GroupData> getStickers() {
        // Returns the live list, not a copy. Callers that keep it see in-place edits, but not the
        // new list that setCache installs.
        return stickers;
    }
    public boolean hasSticker(long stickerId) {
        return stickersById.indexOfKey(stickerId) >= 0;
    }

    public GroupData getStickerByHash(String hash) {
        return stickersByHash.get(hash);
    }

    public GroupData getStickerById(long stickerId) {
        return stickersById.get(stickerId);
    }

    public boolean isStickerDownloaded(long id) {
        // Ids never seen in the last processed list count as not downloaded.
        return Optional.ofNullable(downloaded.get(id)).orElse(false);
    }

    public void markStickerDownloaded(long documentId) {
        // Written into the current map. The next setCache replaces the map with one rebuilt from
        // the files on disk.
        downloaded.put(documentId, true);
    }

    public MessageMedia getStickerDocument(long documentId) {
        return stickerDocuments.get(documentId);
    }

    public boolean isSyncing() {
        return busy;
    }

    public void onMessageChanged(long peerId, int mid, boolean isStickerHeader) {

    }

    /**
     * Collects messages with a positive id that reply to something but have no loaded reply yet.
     * The comma list may repeat an id (two replies to 7 give "7,7"), while replyIdList holds each
     * id once and replyBuckets lists every waiting message per target id.
     */
    public void fetchReplies(ArrayList<MessageItem> chatMessages, long fallbackPeerId) {
        // A peer id of 0 ends the lookup before any work.
        if (fallbackPeerId == 0) {
            return;
        }
        StringBuilder replyIds = null;
        ArrayList<Long> replyIdList = new ArrayList<>();
        LongSparseArray<ArrayList<MessageItem>> replyBuckets = new LongSparseArray<>();
        for (int i = 0; i < chatMessages.size(); i++) {
            MessageItem messageItem = chatMessages.get(i);
            if (messageItem.getId() > 0 && messageItem.message.replyToMessageId != 0 && messageItem.replyTo == null) {
                long replyId = messageItem.message.replyToMessageId;
                if (replyIds == null) {
                    replyIds = new StringBuilder();
                }
                if (replyIds.length() > 0) {
                    replyIds.append(",");
                }
                replyIds.append(replyId);
                ArrayList<MessageItem> bucket = replyBuckets.get(replyId);
                if (bucket == null) {
                    replyBuckets.put(replyId, bucket = new ArrayList<>());
                }
                bucket.add(messageItem);
                if (!replyIdList.contains(replyId)) {
                    replyIdList.add(replyId);
                }
            }
        }
        if (replyIdList.isEmpty()) {
            return;
        }
        // The builder is copied to an effectively final variable so the lambda can capture it.
        StringBuilder finalReplyIds = replyIds;
        // The database lookup runs on the storage queue; from there loadMessagesByIds either
        // answers from stored rows or asks the server for the rest.
        ChatStore.getInstance().getStorageQueue().postRunnable(() -> loadMessagesByIds(finalReplyIds, replyIdList, replyBuckets, fallbackPeerId));
    }

    public void fetchMessages(MessageBatch response, long peerId, boolean fromCache, int limit, int loadType, long offsetId, int restoreIndex, int guid) {
        // Processing moves to the stage queue; fromCache tells processMessages whether the batch
        // came from the database or the server.
        Utils.stageQueue.postRunnable(() -> processMessages(fromCache, response, loadType, peerId, offsetId, restoreIndex, limit, guid));
    }

    private void processMessages(boolean fromCache, MessageBatch response, int loadType, long peerId, long offsetId, int restoreIndex, int limit, int guid) {
        if (!fromCache) {
            // Only server batches get their thumbnails written; cached messages are assumed
            // already on disk.
            MediaFiles.writeThumbnails(response.messages);
        }
        // An empty cached page falls back to the server with the same arguments. Posting makes the
        // request start on the main thread.
        if (fromCache && response.messages.size() == 0) {
            Utils.post(() -> loadMessagePageFromServer(loadType, peerId, offsetId, restoreIndex, limit, guid));
            return;
        }
        SparseArray<User> userMap = new SparseArray<>();
        for (int i = 0; i < response.users.size(); i++) {
            User user = response.users.get(i);
            userMap.put(user.id, user);
        }
        ArrayList<MessageItem> items = new ArrayList<>();
        int messageCount = response.messages.size();
        ArrayList<Long> idsToDelete = null;
        for (int i = 0; i < messageCount; i++) {
            Message currentMessage = response.messages.get(i);
            // Unlike processHistory, every message's dialogId is overwritten with the requested
            // peer here.
            currentMessage.dialogId = peerId;
            items.add(new MessageItem(currentMessage, userMap, false, true));
            // The list is created for any cached message with ByteBlob media, even when its bytes
            // pass the check. reloadMessages can then receive an empty list.
            if (fromCache && currentMessage.media instanceof ByteBlob) {
                if (idsToDelete == null) {
                    idsToDelete = new ArrayList<>();
                }
                byte[] bytes = currentMessage.media.data;
                // A cached blob that is empty, or a single byte below 14, marks the message for
                // reloading. A null byte array is left alone.
                if (bytes != null && (bytes.length == 0 || bytes.length == 1 && bytes[0] < 14)) {
                    idsToDelete.add(currentMessage.id);
                }
            }
        }
        if (idsToDelete != null) {
            ChatManager.getInstance().reloadMessages(idsToDelete, peerId);
        }
        // Results leave the stage queue here; users and chats are stored on the main thread before
        // listeners hear of the page.
        Utils.post(() -> notifyMessageUpdate(response, fromCache, peerId, limit, items, loadType));
    }

    private static void notifyMessageUpdate(MessageBatch finalResponse, boolean fromCache, long peerId, int limit, ArrayList<MessageItem> items, int loadType) {
        // Users and chats are stored before messagesLoaded is posted, so listeners can resolve
        // senders from ChatManager.
        ChatManager.getInstance().putUsers(finalResponse.users, fromCache);
        ChatManager.getInstance().putChats(finalResponse.chats, fromCache);

        // Payload order is peer id, limit, items, load type, fromCache. Listeners unpack it by
        // position.
        EventBus.getInstance().postNotification(EventBus.messagesLoaded, peerId, limit, items, loadType, fromCache);
    }

    public void fetchHistory(MessageBatch response, boolean fromCache, long peerId, int limit, int guid) {
        // Moves processing to the stage queue, like fetchMessages.
        Utils.stageQueue.postRunnable(() -> processHistory(fromCache, response, peerId, limit, guid));
    }

    /**
     * dialogId is filled only when the message has none. Server batches are also persisted by
     * notifyHistoryLoaded.
     */
    private void processHistory(boolean fromCache, MessageBatch response, long peerId, int limit, int guid) {
        if (fromCache && response.messages.isEmpty()) {
            // An empty cached history goes straight to the server from the stage thread;
            // processMessages posts its fallback to the main thread instead.
            loadHistory(peerId, limit, guid, false);
            return;
        }
        ArrayList<MessageItem> items = new ArrayList<>();
        for (Message message : response.messages) {
            if (message.dialogId == 0) {
                message.dialogId = peerId;
            }
            // This MessageItem constructor takes no user map, unlike the one in processMessages.
            items.add(new MessageItem(message, false, true));
        }
        if (!fromCache) {
            MediaFiles.writeThumbnails(response.messages);
        }
        Utils.post(() -> notifyHistoryLoaded(response, fromCache, peerId, items, limit));
    }

    private static void notifyHistoryLoaded(MessageBatch finalResponse, boolean fromCache, long peerId, ArrayList<MessageItem> items, int limit) {
        ChatManager.getInstance().putUsers(finalResponse.users, fromCache);
        ChatManager.getInstance().putChats(finalResponse.chats, fromCache);
        // The in-memory store is updated first, then the database, then listeners are told, so a
        // listener that re-reads from either place finds the new data.
        if (!fromCache) {
            ChatStore.getInstance().putUsersAndChats(finalResponse.users, finalResponse.chats, true, true);
            ChatStore.getInstance().putMessages(finalResponse.messages);
        }
        EventBus.getInstance().postNotification(EventBus.historyLoaded, peerId, items, limit);
    }

    private void saveReplyData(LongSparseArray<ArrayList<MessageItem>> buckets, ArrayList<Message> messages) {
        // Database writes run on the storage queue, off the thread that delivered the server
        // reply.
        ChatStore.getInstance().getStorageQueue().postRunnable(() -> saveReplyDataToDb(messages, buckets));
    }

    /**
     * For each fetched reply that some messages were waiting for, the reply is serialized once and
     * that blob is written into reply_data of every waiting message. For example, message 7
     * replied to by 10 and 12 gives two updates with the same bytes.
     */
    private static void saveReplyDataToDb(ArrayList<Message> messages, LongSparseArray<ArrayList<MessageItem>> buckets) {
        try {
            // All updates share one transaction. If anything throws, setTransactionSuccessful is
            // skipped and the finally block ends the transaction without committing.
            ChatStore.getInstance().getDatabase().beginTransaction();
            SupportSQLiteStatement statement = ChatStore.getInstance().getDatabase().compileStatement("UPDATE messages SET reply_data = ? WHERE id = ?");
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                ArrayList<MessageItem> bucket = buckets.get(message.id);
                if (bucket != null) {
                    BufferStream stream = new BufferStream(false);
                    message.writeTo(stream);
                    byte[] replyData = stream.toByteArray();
                    for (int j = 0; j < bucket.size(); j++) {
                        MessageItem item = bucket.get(j);
                        statement.bindBlob(1, replyData);
                        statement.bindLong(2, item.getId());
                        statement.execute();
                    }
                    stream.cleanup();
                }
            }
            statement.close();
            ChatStore.getInstance().getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            ChatStore.getInstance().getDatabase().endTransaction();
        }
    }

    /**
     * fromCache loads from the local database. Otherwise a positive dialogId is a user id and a
     * negative one is a chat, so dialogId = -42 becomes chatId 42. The request is tied to guid
     * through bindRequestToGuid.
     */
    public void loadMessagePage(int loadType, long dialogId, long offsetId, int restoreIndex, int limit, int guid, boolean fromCache) {
        if (fromCache) {
            // The cached page is loaded by ChatStore; the shown code does not route it through
            // fetchMessages.
            ChatStore.getInstance().loadMessages(loadType, dialogId, offsetId, restoreIndex, limit, guid);
            return;
        }
        PeerRequest req = new PeerRequest();
        if (dialogId > 0) {
            req.peer = new UserPeer();
            // The user id is narrowed to int; chat ids stay long.
            req.peer.userId = (int) dialogId;
        } else {
            req.peer = new ChatPeer();
            req.peer.chatId = -dialogId;
        }
        req.messageId = offsetId;
        req.type = PeerRequest.toLayer(loadType);
        req.limit = limit;
        // loadMessagePageFromServer passes the arguments back to loadMessagePage in the original order, so any
        // reordering here has to be mirrored there.
        int requestId = NetworkManager.getInstance().sendRequest(req, (response, error) -> handleMessagesResult(dialogId, limit, loadType, offsetId, restoreIndex, guid, response, error));
        // Binding to guid lets the owner of that guid manage the request, for example cancel it
        // when the screen goes away.
        NetworkManager.getInstance().bindRequestToGuid(requestId, guid);
    }

    /**
     * Same sign rule as loadMessagePage: positive is a user, negative is a chat. An empty cached
     * batch passes limit and guid back here in the same order.
     */
    public void loadHistory(long ownerId, int limit, int guid, boolean fromCache) {
        if (fromCache) {
            ChatStore.getInstance().loadHistory(ownerId, limit, guid);
            return;
        }
        PeerRequest req = new PeerRequest();
        req.type = 1;
        req.messageId = -1;
        req.limit = limit;
        // The peer type and the id field set on the next lines both follow the sign of ownerId.
        req.peer = ownerId > 0 ? new UserPeer() : new ChatPeer();
        if (ownerId > 0) {
            req.peer.userId = (int) ownerId;
        } else {
            req.peer.chatId = -ownerId;
        }
        int requestId = NetworkManager.getInstance().sendRequest(req, (response, error) -> handleHistoryResult(ownerId, limit, guid, response, error));
        // Bound to guid in the same way as loadMessagePage.
        NetworkManager.getInstance().bindRequestToGuid(requestId, guid);
    }

    /**
     * Runs on the storage queue. The IN list is built only from long ids by fetchReplies, and each
     * row's id, date and dialog columns overwrite the values read from the blob.
     */
    private void loadMessagesByIds(StringBuilder replyIds, ArrayList<Long> replyIdList, LongSparseArray<ArrayList<MessageItem>> buckets, long fallbackPeerId) {
        try {
            ArrayList<Message> replyMessages = new ArrayList<>();
            ArrayList<User> users = new ArrayList<>();
            ArrayList<Chat> chats = new ArrayList<>();
            ArrayList<Integer> userIds = new ArrayList<>();
            ArrayList<Integer> chatIds = new ArrayList<>();
            Cursor cursor = ChatStore.getInstance().getDatabase().query(String.format(Locale.US, "SELECT data, id, date, did FROM messages WHERE id IN (%s)", replyIds));

            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    // The blob is copied into a pooled buffer, read, and the buffer is returned to
                    // the pool right after the message is parsed.
                    BufferStream stream = BufferPool.getInstance().allocate(data.length);
                    stream.writeBytes(data);
                    stream.rewind();
                    Message message = Message.read(stream, stream.readInt32(true), true);
                    BufferPool.getInstance().release(stream);
                    message.id = cursor.getLong(1);
                    message.date = cursor.getInt(2);
                    message.dialogId = cursor.getLong(3);

                    ChatStore.collectUserIds(message, userIds);

                    replyMessages.add(message);
                    // The cast to Long makes Java call ArrayList.remove(Object), which removes the
                    // id value, instead of remove(int), which would remove by position. Ids left
                    // in the list afterwards were not found in the database.
                    replyIdList.remove((Long) message.id);
                }
            }
            cursor.close();
            if (!userIds.isEmpty()) {
                ChatStore.getInstance().getUsers(TextUtils.join(",", userIds), users);
            }
            if (!chatIds.isEmpty()) {
                ChatStore.getInstance().getChats(TextUtils.join(",", chatIds), chats);
            }

            // Replies found locally are applied first, even if others still have to come from the
            // server.
            applyMessageUpdates(replyMessages, buckets, users, chats, fallbackPeerId, true);

            // Only the ids not found locally are requested. The reply goes to handleSyncResult
            // with the same buckets, so both passes fill the same waiting messages.
            if (!replyIdList.isEmpty()) {
                IdListHolder holder = new IdListHolder();
                holder.ids = replyIdList;
                NetworkManager.getInstance().sendRequest(holder, (MessageBatch response, RpcError error) -> handleSyncResult(buckets, fallbackPeerId, response, error));
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Builds the user lookup on the calling thread, then does all model changes and notifications
     * on the main thread.
     */
    private void applyMessageUpdates(ArrayList<Message> replyMessages, LongSparseArray<ArrayList<MessageItem>> buckets, ArrayList<User> users, ArrayList<Chat> chats, long fallbackPeerId, boolean fromCache) {
        SparseArray<User> usersMap = new SparseArray<>();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            usersMap.put(user.id, user);
        }
        LongSparseArray<Chat> chatsMap = new LongSparseArray<>();
        for (int i = 0; i < chats.size(); i++) {
            Chat chat = chats.get(i);
            chatsMap.put(chat.id, chat);
        }
        Utils.post(() -> notifyMessagesChanged(users, fromCache, chats, replyMessages, buckets, usersMap, fallbackPeerId));
    }

    /**
     * Stores users and chats first, then attaches each reply to every message waiting in its
     * bucket. The bucket is looked up by the message's id before that id may be negated, because
     * buckets are keyed by the positive reply id.
     */
    private static void notifyMessagesChanged(ArrayList<User> users, boolean fromCache, ArrayList<Chat> chats, ArrayList<Message> replyMessages, LongSparseArray<ArrayList<MessageItem>> buckets, SparseArray<User> usersMap, long fallbackPeerId) {
        ChatManager.getInstance().putUsers(users, fromCache);
        ChatManager.getInstance().putChats(chats, fromCache);
        ArrayList<Long> ghostDialogIds = new ArrayList<>();
        boolean hasRemoteMessages = false;
        for (int i = 0; i < replyMessages.size(); i++) {
            Message message = replyMessages.get(i);
            ArrayList<MessageItem> bucket = buckets.get(message.id);
            boolean hasPeerId = message instanceof GroupBasePacket;
            // A positive-id GroupBasePacket that reports isGhost gets its id negated. When it came
            // from the database, its positive id is also queued for handleGhostMessages.
            if (hasPeerId && message.id > 0 && ((GroupBasePacket) message).isGhost()) {
                if (fromCache) {
                    ghostDialogIds.add(message.id);
                }
                message.id = -message.id;
            }
            if (bucket != null) {
                // The last flag is true for ordinary messages and for group packets whose id is
                // still positive after the ghost check above.
                MessageItem replyMessage = new MessageItem(message, usersMap, false, !hasPeerId || message.id > 0);
                for (int j = 0; j < bucket.size(); j++) {
                    MessageItem item = bucket.get(j);
                    item.replyTo = replyMessage;
                }
                // Set when any bucket received a reply, whether the reply came from the database
                // or the server.
                hasRemoteMessages = true;
            }
        }
        if (hasRemoteMessages) {
            // Posted once per batch, with the peer id the replies were looked up for.
            EventBus.getInstance().postNotification(EventBus.repliesLoaded, fallbackPeerId);
        }
        if (!ghostDialogIds.isEmpty()) {
            // The ghost ids collected here are the positive ids recorded before negation.
            ChatStore.getInstance().handleGhostMessages(ghostDialogIds, true);
        }
    }

    private void loadMessagePageFromServer(int loadType, long dialogId, long offsetId, int restoreIndex, int limit, int guid) {
        // Always a network load; it is used only when the cached page was empty.
        loadMessagePage(loadType, dialogId, offsetId, restoreIndex, limit, guid, false);
    }

    private void handleMessagesResult(long dialogId, int limit, int loadType, long offsetId, int restoreIndex, int guid, MessageBatch response, RpcError error) {
        // A failed page is dropped without notifying anyone; a success goes back through
        // fetchMessages as a server batch.
        if (error == null) {
            fetchMessages(response, dialogId, false, limit, loadType, offsetId, restoreIndex, guid);
        }
    }

    private void handleHistoryResult(long dialogId, int limit, int guid, MessageBatch response, RpcError error) {
        // Failures are dropped here as well; successes are handled as server history.
        if (error == null) {
            fetchHistory(response, false, dialogId, limit, guid);
        }
    }

    /**
     * Filters the fetched replies, writes their thumbnails, attaches them (posted to the main
     * thread), then stores users and chats and writes reply_data for the waiting messages.
     */
    private void handleSyncResult(LongSparseArray<ArrayList<MessageItem>> buckets, long fallbackPeerId, MessageBatch response, RpcError error) {
        if (error == null) {
            removeInvalid(response.messages);
            MediaFiles.writeThumbnails(response.messages);
            applyMessageUpdates(response.messages, buckets, response.users, response.chats, fallbackPeerId, false);
            ChatStore.getInstance().putUsersAndChats(response.users, response.chats, true, true);
            saveReplyData(buckets, response.messages);
        }
    }

    /**
     * Removes, in place, null entries, MessageIdOnly entries and messages whose action is
     * EmptyAction.
     */
    private void removeInvalid(ArrayList<Message> missingReplies) {
        for (int i = 0; i < missingReplies.size(); i++) {
            Message message = missingReplies.get(i);
            if (message == null || message instanceof MessageIdOnly || message.action instanceof EmptyAction) {
                missingReplies.remove(i);
                // Steps back after each removal so the element shifted into slot i is checked too.
                // For example, with entries [ok, null, null, ok], both nulls go and the last entry
                // is kept.
                i--;
            }
        }
    }

    /**
     * A span covers [index, index + offset). excludeLast makes the start strict. For a span with
     * index 5 and offset 3: position 5 is inside only when excludeLast is false, 7 is always
     * inside, and 8 never is. A null or empty list always gives false.
     */
    private static boolean isInsideMarkup(int index, ArrayList<Variant> spans, boolean excludeLast) {
        if (spans != null && !spans.isEmpty()) {
            final int count = spans.size();
            for (int i = 0; i < count; i++) {
                Variant span = spans.get(i);
                if ((excludeLast ? span.index < index : span.index <= index) && span.index + span.offset > index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some span starts strictly after start and ends at or before end. For example,
     * start 2 and end 10 with a span at 3 of length 4 gives true, because 3 > 2 and 7 <= 10.
     */
    private static boolean isSpanWithin(int start, int end, ArrayList<Variant> spans) {
        if (spans != null && !spans.isEmpty()) {
            int count = spans.size();
            for (int i = 0; i < count; i++) {
                Variant span = spans.get(i);
                if (span.index > start && span.index + span.offset <= end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the text in a one-element array, rewrites result[0] with the markers removed, and
     * returns span records in the coordinates of the rewritten text. Passes run in order: action
     * links and mentions, backtick code, MarkupSpan styles, DeepLinkSpans, then **, __ and ~~
     * pairs. Blank text returns null, and so does text that yields no span at all.
     */
    public static ArrayList<Variant> parseMarkdown(CharSequence[] result) {
        if (Utils.isBlank(result[0])) {
            return null;
        }
        ArrayList<Variant> spans = null;
        if (result[0] instanceof Spanned) {
            Spanned spanned = (Spanned) result[0];
            ActionLinkSpan[] actionSpans = spanned.getSpans(0, result[0].length(), ActionLinkSpan.class);
            if (actionSpans != null && actionSpans.length > 0) {
                spans = new ArrayList<>();
                for (URLSpan sp : actionSpans) {
                    ExtendedVariant md = new ExtendedVariant();
                    // The link URL is parsed as a number; a URL that parses to 0 yields no span.
                    md.extra = Utils.parseIntOrZero(sp.getURL());
                    if (md.extra != 0) {
                        md.index = spanned.getSpanStart(sp);
                        // The end is clamped to the text length, so the offset never runs past the
                        // text.
                        md.offset = Math.min(spanned.getSpanEnd(sp), result[0].length()) - md.index;
                        spans.add(md);
                    }
                }
            }
            if (spans != null && spans.size() > 0) {
                // The mention formatter may rewrite both the text and the span list, so both are
                // taken from its result.
                NullSafePair<CharSequence, ArrayList<Variant>> detectMentions = MentionFormatter.replaceMentionsPlain(result[0], spans);
                spans = detectMentions.getSecond();
                result[0] = detectMentions.getFirst();
            }
        }

        // ``` pairs become pre blocks (type 1), single ` pairs inline code (type 2)
        boolean flag = false;
        int b = 0;
        int tag = -1;
        int index;
        // While flag is set, an opening ``` has been found and only another ``` can close it;
        // otherwise single backticks are searched for.
        while ((index = TextUtils.indexOf(result[0], flag ? "```" : "`", b)) != -1) {
            if (tag == -1) {
                // The opening marker counts as ``` only when two more backticks follow it.
                flag = result[0].length() - index > 2 && result[0].charAt(index + 1) == '`' && result[0].charAt(index + 2) == '`';
                tag = index;
                b = index + (flag ? 3 : 1);
                continue;
            }
            if (spans == null) {
                spans = new ArrayList<>();
            }
            // A run of extra backticks after the closing marker moves index forward, so the last
            // backtick of the run becomes the closing one.
            for (int j = index + (flag ? 3 : 1); j < result[0].length() && result[0].charAt(j) == '`'; j++) {
                index++;
            }
            b = index + (flag ? 3 : 1);
            if (flag) {
                // One space or newline before the opening ``` and after the closing ``` is
                // dropped. The block is then put on its own lines by adding "\n" after a non-empty
                // prefix and before a non-empty postfix.
                char charBefore = tag > 0 ? result[0].charAt(tag - 1) : '\0';
                boolean spaceBefore = charBefore == ' ' || charBefore == '\n';
                CharSequence prefix = safeSubSequence(result[0], 0, tag - (spaceBefore ? 1 : 0));
                CharSequence code = safeSubSequence(result[0], tag + 3, index);
                char charAfter = index + 3 < result[0].length() ? result[0].charAt(index + 3) : '\0';
                CharSequence postfix = safeSubSequence(result[0], index + 3 + (charAfter == ' ' || charAfter == '\n' ? 1 : 0), result[0].length());
                if (prefix.length() != 0) {
                    prefix = Utils.concat(prefix, "\n");
                } else {
                    spaceBefore = true;
                }
                if (postfix.length() != 0) {
                    postfix = Utils.concat("\n", postfix);
                }
                if (!TextUtils.isEmpty(code)) {
                    result[0] = Utils.concat(prefix, code, postfix);
                    Variant def = new Variant();
                    def.flag = 1;
                    // For "ab ```x```": tag = 3, the space before it makes spaceBefore true, the
                    // prefix becomes "ab\n" and the text "ab\nx". The span starts at 3 with offset
                    // 7 - 3 - 3 = 1, covering x.
                    def.index = tag + (spaceBefore ? 0 : 1);
                    def.offset = index - tag - 3 + (spaceBefore ? 0 : 1);
                    spans.add(def);
                    // Six marker characters were removed, so the search position moves back by six
                    // to stay on the same text.
                    b -= 6;
                }
            } else {
                // Two adjacent backticks with nothing between them are left as they are.
                if (tag + 1 != index) {
                    CharSequence[] array = new CharSequence[3];
                    array[0] = safeSubSequence(result[0], 0, tag);
                    array[1] = safeSubSequence(result[0], tag + 1, index);
                    array[2] = safeSubSequence(result[0], index + 1, result[0].length());
                    result[0] = Utils.concat(array);

                    Variant def = new Variant();
                    def.flag = 2;
                    // For "a `b` c": tag = 2 and the closing index is 4, so the text becomes "a b
                    // c" with a span at 2 of length 4 - 2 - 1 = 1. The search position moves back
                    // by the two removed backticks.
                    def.index = tag;
                    def.offset = index - tag - 1;
                    spans.add(def);
                    b -= 2;
                }
            }
            // Both flags are reset after every closing marker, including the ones that produced no
            // span.
            flag = false;
            tag = -1;
        }
        // an unclosed ``` keeps a single backtick as inline code
        if (tag != -1 && flag) {
            CharSequence[] array = new CharSequence[2];
            array[0] = safeSubSequence(result[0], 0, tag);
            // Removes two of the three backticks, so "abc```" becomes "abc`" with a one-character
            // span on the remaining backtick.
            array[1] = safeSubSequence(result[0], tag + 2, result[0].length());
            result[0] = Utils.concat(array);
            if (spans == null) {
                spans = new ArrayList<>();
            }
            Variant def = new Variant();
            def.flag = 2;
            def.index = tag;
            def.offset = 1;
            spans.add(def);
        }
        if (result[0] instanceof Spanned) {
            Spanned spanned = (Spanned) result[0];
            MarkupSpan[] markupSpans = spanned.getSpans(0, result[0].length(), MarkupSpan.class);
            if (markupSpans != null && markupSpans.length > 0) {
                for (MarkupSpan markup : markupSpans) {
                    int start = spanned.getSpanStart(markup);
                    int end = spanned.getSpanEnd(markup);
                    // A styled span is converted only when neither of its edges falls inside an
                    // existing span and no existing span lies within it. This stops code blocks
                    // from also picking up bold or links.
                    if (!isInsideMarkup(start, spans, false) && !isInsideMarkup(end, spans, true) && !isSpanWithin(start, end, spans)) {
                        if (spans == null) {
                            spans = new ArrayList<>();
                        }
                        // Each style bit set on the span adds its own record over the same range,
                        // so a bold italic span gives two records.
                        int markupMask = markup.getStyleFlags();
                        if ((markupMask & MarkupSpan.FLAG_LINK) != 0) {
                            Variant md = new Variant();
                            md.flag = 8;
                            md.index = start;
                            // Only the link record clamps its end to the text length; the style
                            // records use the raw span end.
                            md.offset = Math.min(end, result[0].length()) - start;
                            md.value = markup.getLink();
                            spans.add(md);
                        }
                        if ((markupMask & MarkupSpan.FLAG_BOLD) != 0) {
                            Variant md = new Variant();
                            md.flag = 3;
                            md.index = start;
                            md.offset = end - start;
                            spans.add(md);
                        }
                        if ((markupMask & MarkupSpan.FLAG_ITALIC) != 0) {
                            Variant md = new Variant();
                            md.flag = 4;
                            md.index = start;
                            md.offset = end - start;
                            spans.add(md);
                        }
                        if ((markupMask & MarkupSpan.FLAG_MONO) != 0) {
                            Variant md = new Variant();
                            md.flag = 1;
                            md.index = start;
                            md.offset = end - start;
                            spans.add(md);
                        }
                        if ((markupMask & MarkupSpan.FLAG_STRIKE) != 0) {
                            Variant md = new Variant();
                            md.flag = 5;
                            md.index = start;
                            md.offset = end - start;
                            spans.add(md);
                        }
                        if ((markupMask & MarkupSpan.FLAG_UNDERLINE) != 0) {
                            Variant md = new Variant();
                            md.flag = 6;
                            md.index = start;
                            md.offset = end - start;
                            spans.add(md);
                        }
                    }
                }
            }
            // Deep links are added without the overlap checks used above.
            DeepLinkSpan[] linkSpans = spanned.getSpans(0, result[0].length(), DeepLinkSpan.class);
            if (linkSpans != null && linkSpans.length > 0) {
                if (spans == null) {
                    spans = new ArrayList<>();
                }
                for (URLSpan sp : linkSpans) {
                    Variant md = new Variant();
                    md.flag = 7;
                    md.index = spanned.getSpanStart(sp);
                    md.offset = Math.min(spanned.getSpanEnd(sp), result[0].length()) - md.index;
                    md.value = sp.getURL();
                    spans.add(md);
                }
            }
        }

        // Three passes over the text, each for one marker pair: ** (flag 3), __ (flag 4) and ~~
        // (flag 5).
        for (int j = 0; j < 3; j++) {
            int status = -1;
            String checkString;
            char checkChar;
            switch (j) {
                case 0:
                    checkString = "**";
                    checkChar = '*';
                    break;
                case 1:
                    checkString = "__";
                    checkChar = '_';
                    break;
                default:
                    checkString = "~~";
                    checkChar = '~';
                    break;
            }
            int position = 0;
            while ((position = TextUtils.indexOf(result[0], checkString, position)) != -1) {
                if (status == -1) {
                    char charBefore = ' ';
                    if (position != 0) {
                        charBefore = result[0].charAt(position - 1);
                    }
                    // An opening marker counts only at the start of the text or after a space or
                    // newline, and only outside existing spans. Otherwise the position skips two
                    // characters and the next occurrence is tested as an opening again.
                    if (!isInsideMarkup(position, spans, false) && (charBefore == ' ' || charBefore == '\n')) {
                        status = position;
                    }
                    position += 2;
                    continue;
                }
                // A run of extra marker characters moves the closing marker to the end of the run,
                // in the same way as the backtick pass.
                for (int k = position + 2; k < result[0].length() && result[0].charAt(k) == checkChar; k++) {
                    position++;
                }
                int next = position + 2;
                if (!isInsideMarkup(position, spans, false) && !isSpanWithin(status, position, spans)) {
                    int contentStart = status + 2;
                    // A pair with nothing between its markers, such as "****", is left untouched.
                    if (contentStart != position) {
                        if (spans == null) {
                            spans = new ArrayList<>();
                        }
                        try {
                            CharSequence[] textwapper = new CharSequence[3];
                            textwapper[0] = safeSubSequence(result[0], 0, status);
                            textwapper[1] = safeSubSequence(result[0], contentStart, position);
                            textwapper[2] = safeSubSequence(result[0], next, result[0].length());
                            result[0] = Utils.concat(textwapper);
                        } catch (Exception ex) {
                            // If building the spanned text throws, the three parts are joined as
                            // plain strings, which drops any character styling.
                            result[0] = safeSubSequence(result[0], 0, status).toString() + safeSubSequence(result[0], contentStart, position).toString() + safeSubSequence(result[0], next, result[0].length()).toString();
                        }

                        Variant def = new Variant();
                        if (j == 0) {
                            def.flag = 3;
                        } else if (j == 1) {
                            def.flag = 4;
                        } else {
                            def.flag = 5;
                        }
                        def.index = status;
                        // For "x **b** y": status = 2, the closing marker is at 5, the text
                        // becomes "x b y", and the span starts at 2 with offset 5 - 2 - 2 = 1.
                        def.offset = position - status - 2;

                        // Four marker characters are gone, so spans starting after the closed
                        // content move left by four. next moves back by four as well, so the
                        // search resumes right after the content.
                        shiftSpans(status + def.offset, 4, spans);
                        spans.add(def);
                        next -= 4;
                    }
                }
                position = next;
                status = -1;
            }
        }
        return spans;
    }

    /**
     * Only spans starting strictly after pos move; a span starting exactly at pos keeps its index.
     */
    private static void shiftSpans(int pos, int shift, ArrayList<Variant> mds) {
        int count = mds.size();
        for (int i = 0; i < count; i++) {
            Variant span = mds.get(i);
            if (span.index > pos) {
                span.index -= shift;
            }
        }
    }

    /**
     * Spanned builder and string inputs keep their spans in the slice; anything else goes through
     * TextUtils.substring and comes back as a plain String.
     */
    private static CharSequence safeSubSequence(CharSequence cs, int start, int end) {
        if (cs instanceof SpannableStringBuilder || cs instanceof SpannedString) {
            return cs.subSequence(start, end);
        }
        return TextUtils.substring(cs, start, end);
    }

    public void saveMediaAsync(MessageItem item, Consumer<Integer> callback) {
        // Each call starts its own thread, so the file copy never runs on the caller's thread. The
        // callback is later run on the main thread with a string resource id.
        new Thread(() -> saveMediaFile(item, callback)).start();
    }

    private void saveMediaFile(MessageItem item, Consumer<Integer> callback) {
        boolean isValid = false;
        try {
            // From API 29 the file goes through MediaStore; older versions write straight into the
            // public Downloads folder.
            if (Build.VERSION.SDK_INT >= 29) {
                String thePath = item.message.attachPath;
                String displayName = item.getFileName();
                // A stored attach path that no longer exists is dropped, and the message's media
                // file is used instead.
                if (thePath != null && thePath.length() > 0 && !new File(thePath).exists()) {
                    thePath = null;
                }
                if (thePath == null || thePath.length() == 0) {
                    thePath = MediaFiles.getFileForMessage(item.message).getAbsolutePath();
                }
                final File sourcePath = new File(thePath);
                if (sourcePath.exists()) {
                    isValid = saveToMediaStore(sourcePath, displayName);
                }
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloadsDir.mkdir();
                String fileName = item.getFileName();
                File ensureFile = new File(downloadsDir, fileName);
                // A taken name gets a counter before its extension, so "photo.jpg" tries
                // "photo(1).jpg" up to "photo(10).jpg". If all ten exist, the last candidate is
                // used and the copy overwrites it.
                if (ensureFile.exists()) {
                    int lastDot = fileName.lastIndexOf('.');
                    for (int j = 0; j < 10; j++) {
                        String newName;
                        if (lastDot != -1) {
                            newName = fileName.substring(0, lastDot) + "(" + (j + 1) + ")" + fileName.substring(lastDot);
                        } else {
                            newName = fileName + "(" + (j + 1) + ")";
                        }
                        ensureFile = new File(downloadsDir, newName);
                        if (!ensureFile.exists()) {
                            break;
                        }
                    }
                }
                // A file name that resolves outside the Downloads folder, for example through ".."
                // segments, ends the save here; the finally block still reports failure to the
                // callback.
                if (!isInsideDir(downloadsDir, ensureFile)) {
                    return;
                }
                if (!ensureFile.exists()) {
                    ensureFile.createNewFile();
                }
                String thePath = item.message.attachPath;
                if (thePath != null && thePath.length() > 0 && !new File(thePath).exists()) {
                    thePath = null;
                }
                if (thePath == null || thePath.length() == 0) {
                    thePath = MediaFiles.getFileForMessage(item.message).getAbsolutePath();
                }
                final File sourcePath = new File(thePath);
                if (sourcePath.exists()) {
                    isValid = copyToDownloads(sourcePath, ensureFile, item.getMimeType());
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            // Runs on every path, including the early return above and exceptions, so the callback
            // always gets a result.
            final boolean finisf = isValid;
            Utils.post(() -> showSaveResult(callback, finisf));
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling such as "/Download2" from matching a base of
        // "/Download".
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Copies the whole file through channels, then registers it with the system DownloadManager as
     * a completed download. The final true asks that manager to show a notification.
     */
    private boolean copyToDownloads(File inputFile, File outputFile, String fileMimeType) {
        try (FileInputStream input = new FileInputStream(inputFile); FileChannel source = input.getChannel(); FileOutputStream output = new FileOutputStream(outputFile); FileChannel destination = output.getChannel()) {
            destination.transferFrom(source, 0, source.size());
            // When no MIME type is given it is guessed from the file extension, falling back to
            // application/octet-stream when there is no extension or no match.
            if (TextUtils.isEmpty(fileMimeType)) {
                String defaultMimeType = "application/octet-stream";
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String fileName = outputFile.getName();
                int pos = fileName.lastIndexOf('.');

                if (pos != -1) {
                    String ext = fileName.substring(pos + 1).toLowerCase();
                    fileMimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                    if (TextUtils.isEmpty(fileMimeType)) {
                        fileMimeType = defaultMimeType;
                    }
                } else {
                    fileMimeType = defaultMimeType;
                }
            }
            SystemServices.getDownloadManager().addCompletedDownload(outputFile.getName(), outputFile.getName(), false, fileMimeType, outputFile.getAbsolutePath(), outputFile.length(), true);
        } catch (Exception e) {
            AppLog.error(e);
            // On any failure the partly written output file is deleted and false is returned.
            outputFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Inserts a Downloads row in an app subfolder under the source file's name unless a display
     * name is given, then streams the file into it. The MIME type is guessed from the file
     * extension and may be null.
     */
    @TargetApi(29)
    private static boolean saveToMediaStore(File sourceFile, String displayName) {
        try {
            final ContentValues contentMetadata_f = new ContentValues();
            final String webExtension = MimeTypeMap.getFileExtensionFromUrl(sourceFile.getAbsolutePath());
            final String resolvedType = (webExtension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(webExtension) : null;
            if (displayName == null) {
                displayName = sourceFile.getName();
            }
            contentMetadata_f.put("relative_path", new File(Environment.DIRECTORY_DOWNLOADS, "OnDjoss") + File.separator);
            final Uri collectionUri = Downloads.getContentUri("external_primary");
            contentMetadata_f.put("_display_name", displayName);
            contentMetadata_f.put("mime_type", resolvedType);
            final Uri contentUri_f = AppShell.getResolver().insert(collectionUri, contentMetadata_f);
            if (contentUri_f != null) {
                try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
                    MediaFiles.copyStream(inputStream, AppShell.getResolver().openOutputStream(contentUri_f));
                }
            }
            // The result reflects whether the row was created; a failure while copying throws and
            // ends in the catch block, which returns false.
            return contentUri_f != null;
        } catch (Exception e) {
            AppLog.error(e);
        }
        return false;
    }

    private static void showSaveResult(Consumer<Integer> callback, boolean success) {
        // Maps the outcome to a user-facing string resource.
        callback.accept(success ? R.string.copied_to_phone_downloads : R.string.error_when_process);
    }

    /**
     * Applies baseSpan over [start, end), splitting overlapping MarkupSpan, DeepLinkSpan and
     * ActionLinkSpan spans. Parts outside the range keep their old style, overlapping parts get
     * the old style combined with the base style, and the base span then covers whatever part of
     * the range is left. A null baseSpan clears styling inside the range for spans crossing its
     * edges. start and end narrow as each span is handled.
     */
    public static void mergeSpans(MarkupSpan baseSpan, int start, int end, Spannable spannable, boolean prectrlFlag) {
        try {
            CharacterStyle[] spans = spannable.getSpans(start, end, CharacterStyle.class);
            if (spans != null && spans.length > 0) {
                for (CharacterStyle style : spans) {
                    MarkupSpan.Style baseFlags;
                    MarkupSpan.Style srcFlags = null;
                    if (baseSpan != null) {
                        baseFlags = baseSpan.getStyle();
                    } else {
                        baseFlags = new MarkupSpan.Style();
                    }
                    if (style instanceof MarkupSpan) {
                        srcFlags = ((MarkupSpan) style).getStyle();
                    } else if (style instanceof DeepLinkSpan) {
                        srcFlags = ((DeepLinkSpan) style).getStyle();
                        if (srcFlags == null) {
                            srcFlags = new MarkupSpan.Style();
                        }
                    } else if (style instanceof ActionLinkSpan) {
                        srcFlags = ((ActionLinkSpan) style).getStyle();
                        if (srcFlags == null) {
                            srcFlags = new MarkupSpan.Style();
                        }
                    }
                    if (srcFlags != null) {
                        final int spanStart = spannable.getSpanStart(style);
                        final int spanEnd = spannable.getSpanEnd(style);
                        spannable.removeSpan(style);

                        // Edge case: the existing span crosses start or end. Example: italic [0,6)
                        // under bold [4,10) becomes italic [0,4) and italic+bold [4,6), and start
                        // moves to 6, so the final base span covers [6,10).
                        if (spanStart <= start || end <= spanEnd) {
                            // start is only moved after both edges have been checked
                            int newStart = start;
                            if (spanStart <= start) {
                                if (spanStart != start) {
                                    spannable.setSpan(copyStyle(style, srcFlags, null, prectrlFlag), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                if (spanEnd > start) {
                                    if (baseSpan != null) {
                                        spannable.setSpan(copyStyle(style, srcFlags, baseFlags, prectrlFlag), start, Math.min(end, spanEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    newStart = spanEnd;
                                }
                            }
                            if (spanEnd >= end) {
                                if (spanEnd != end) {
                                    spannable.setSpan(copyStyle(style, srcFlags, null, prectrlFlag), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                if (end > spanStart && spanEnd <= start) {
                                    if (baseSpan != null) {
                                        spannable.setSpan(copyStyle(style, srcFlags, baseFlags, prectrlFlag), spanStart, Math.min(end, spanEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    end = spanStart;
                                }
                            }
                            start = newStart;
                        } else {
                            spannable.setSpan(copyStyle(style, srcFlags, baseFlags, prectrlFlag), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (baseSpan != null) {
                                spannable.setSpan(new MarkupSpan(new MarkupSpan.Style(baseFlags)), spanEnd, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            end = spanStart;
                        }
                    }
                }
            }
            // Set only when some part of the range is still uncovered after the loop.
            if (baseSpan != null && start < end) {
                spannable.setSpan(baseSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Copies base, then either merges overrideFlags into it or lets them replace it, depending on
     * override. The result is rebuilt as the same span class, keeping a link's URL. Any other
     * class gives null, but mergeSpans calls this only for the three classes handled here.
     */
    private static CharacterStyle copyStyle(CharacterStyle style, MarkupSpan.Style base, MarkupSpan.Style overrideFlags, boolean override) {
        MarkupSpan.Style combined = new MarkupSpan.Style(base);
        if (overrideFlags != null) {
            if (override) {
                combined.merge(overrideFlags);
            } else {
                combined.replace(overrideFlags);
            }
        }
        if (style instanceof MarkupSpan) {
            return new MarkupSpan(combined);
        } else if (style instanceof DeepLinkSpan) {
            return new DeepLinkSpan(((DeepLinkSpan) style).getURL(), combined);
        } else if (style instanceof ActionLinkSpan) {
            return new ActionLinkSpan(((ActionLinkSpan) style).getURL(), combined);
        }
        return null;
    }

    public void addShortcut(long did) {
        Intent shortcutIntent = shortcutIntent(did);
        User user = null;
        Chat chat = null;
        // Positive ids are users and negative ids are chats, so -42 looks up chat 42. Id 0 or an
        // unknown peer adds nothing.
        if (did > 0) {
            user = ChatManager.getInstance().getUser((int) did);
        } else if (did < 0) {
            chat = ChatManager.getInstance().getChat(-did);
        } else {
            return;
        }
        if (user == null && chat == null) {
            return;
        }
        // Name, photo and color are read on the calling thread; only image loading moves to the
        // background queue.
        final String name = user != null ? user.getDisplayName() : chat.title;
        String ph = user != null ? user.getPictureUrl() : chat.getPhotoUrl();
        final int color = user != null ? user.color : chat.color;
        final String photoPath = ph;
        Utils.backgroundQueue.postRunnable(() -> buildShortcut(photoPath, name, color, did, shortcutIntent));
    }

    private static void buildShortcut(String path, String name, int color, long did, Intent shortcutIntent) {
        try {
            Bitmap bitmap;

            if (!Utils.isBlank(path)) {
                try {
                    // Glide's get() blocks until the 58 dp circle-cropped image is ready, which is
                    // why this runs on a background queue. If loading fails, or there is no path,
                    // a generated avatar with the same name and color is used.
                    bitmap = Glide.with(AppShell.applicationContext).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).circleCrop().submit(Utils.dp(58), Utils.dp(58)).get();
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = AvatarUtils.createAvatar(name, color, Utils.dp(58));
                }
            } else {
                bitmap = AvatarUtils.createAvatar(name, color, Utils.dp(58));
            }

            IconCompat icon = IconCompat.createWithBitmap(bitmap);
            final Bitmap finalBitmap = bitmap;

            // The shortcut is installed on the main thread.
            Utils.post(() -> installShortcut(did, name, shortcutIntent, icon, finalBitmap));
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    private static void installShortcut(long did, String name, Intent shortcutIntent, IconCompat bitmap, Bitmap finalBitmap) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 a pinned shortcut is requested with id "sdid_" plus the dialog id.
                // removeShortcut uses the same id.
                ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(AppShell.applicationContext, "sdid_" + did).setShortLabel(name).setIntent(shortcutIntent).setIcon(bitmap);
                ShortcutManagerCompat.requestPinShortcut(AppShell.applicationContext, builder.build(), null);
            } else {
                // Before API 26 the older launcher install broadcast is used, with the bitmap or a
                // default chat icon; "duplicate" false asks the launcher not to add a second copy.
                Intent addIntent = new Intent();
                if (finalBitmap != null) {
                    addIntent.putExtra("android.intent.extra.shortcut.ICON", finalBitmap);
                } else {
                    addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(AppShell.applicationContext, R.drawable.outline_chat_black_48));
                }
                addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                addIntent.putExtra("android.intent.extra.shortcut.NAME", name);
                addIntent.putExtra("duplicate", false);
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                AppShell.applicationContext.sendBroadcast(addIntent);
            }
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    public void removeShortcut(long did) {
        try {
            // From API 26 both the "sdid_" and "ndid_" ids for the dialog are passed to
            // removeDynamicShortcuts.
            if (Build.VERSION.SDK_INT >= 26) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add("sdid_" + did);
                ids.add("ndid_" + did);
                ShortcutManagerCompat.removeDynamicShortcuts(AppShell.applicationContext, ids);
            } else {
                User user = null;
                Chat chat = null;
                if (did > 0) {
                    user = ChatManager.getInstance().getUser((int) did);
                } else if (did < 0) {
                    chat = ChatManager.getInstance().getChat(-did);
                } else {
                    return;
                }
                if (user == null && chat == null) {
                    return;
                }
                String name = user != null ? user.getDisplayName() : chat.title;
                // The uninstall broadcast carries the same intent and name that installShortcut
                // sent, which is how the launcher matches the shortcut to remove.
                Intent shortcutIntent = shortcutIntent(did);

                Intent addIntent = new Intent();
                addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                addIntent.putExtra("android.intent.extra.shortcut.NAME", name);
                addIntent.putExtra("duplicate", false);
                addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                AppShell.applicationContext.sendBroadcast(addIntent);
            }
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    private Intent shortcutIntent(long did) {
        return ChatShortcutHelper.createIntent(AppShell.applicationContext, did);
    }

    /**
     * Loads the messages of one media type (a getMessageType code) from a dialog's history
     * (messages.GetMessageHistoryV2, newest first, below maxId) and posts FILES_LOADED with the
     * dialog id, the count, the items and the type. The request is bound to guid.
     */
    public void loadMessages(int type, long dialogId, long offsetId, int maxId, int limit, int guid, boolean fromServer) {
        messages.GetMessageHistoryV2 request = new messages.GetMessageHistoryV2();
        // The peer is built from the dialog id by MessageSender.peerOf, unlike loadHistory, which
        // builds its peer inline.
        request.peer = app.session.MessageSender.peerOf(dialogId, 0);
        request.addOffset = (int) offsetId;
        request.limit = limit;
        request.maxId = maxId;
        // Only messages whose getMessageType code equals type are kept, so the posted count is the
        // filtered count, not the page size. On an error or a null response an empty list with
        // count 0 is still posted, so listeners always hear back.
        int requestId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            ArrayList<MessageItem> items = new ArrayList<>();
            if (error == null && response != null) {
                ChatManager.getInstance().putUsers(response.users, false);
                ChatManager.getInstance().putChats(response.chats, false);
                SparseArray<User> usersMap = new SparseArray<>();
                for (User user : response.users) {
                    usersMap.put(user.id, user);
                }
                for (Message message : response.messages) {
                    if (getMessageType(message) == type) {
                        items.add(new MessageItem(message, usersMap, false, true));
                    }
                }
            }
            Utils.post(() -> EventBus.getInstance().postNotification(EventBus.FILES_LOADED, dialogId, items.size(), items, type));
        });
        NetworkManager.getInstance().bindRequestToGuid(requestId, guid);
    }

    /**
     * A chat's media is on screen (the media viewer opened from it): its photos are fetched again,
     * bound to guid so that closing the viewer cancels the fetch.
     */
    public void onChatVisible(long chatId, int guid, boolean fromServer) {
        // Type 1 is the FileLocation code from getMessageType. The first 50 messages are requested
        // with offset and maxId both 0.
        loadMessages(1, chatId, 0, 0, 50, guid, fromServer);
    }
}
