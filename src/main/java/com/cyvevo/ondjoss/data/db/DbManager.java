/*
 * Reads and writes the app's Room database, and assembles the data models the screens show from
 * raw cursors. The class implements each listed DAO interface, redeclares many of their methods as
 * abstract for a concrete subclass, and takes its DAO references from AppDatabase in the
 * constructor. Its own code turns cursors into enriched models: messages with members, mentions,
 * senders, replies and quoted stories; chat records with settings and last message; sorted member
 * lists; and story groups with expiry. Users and stories are resolved through DataManager.
 * Blocking work is posted to the storage queue through AppDatabase.postToStorage, and results come
 * back in one of three ways: through EventBus on the main thread, through DataManager callbacks,
 * or through Room LiveData built on the invalidation tracker.
 */
package com.cyvevo.ondjoss.data.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.contacts.model.Contact;
import com.cyvevo.ondjoss.data.db.dao.AppCallDao;
import com.cyvevo.ondjoss.data.db.dao.ChatDao;
import com.cyvevo.ondjoss.data.db.dao.ChatSettingsDao;
import com.cyvevo.ondjoss.data.db.dao.ChatUserDao;
import com.cyvevo.ondjoss.data.db.dao.CountryDao;
import com.cyvevo.ondjoss.data.db.dao.DraftDao;
import com.cyvevo.ondjoss.data.db.dao.MessageDao;
import com.cyvevo.ondjoss.data.db.dao.MessageReceiptDao;
import com.cyvevo.ondjoss.data.db.dao.StoryDao;
import com.cyvevo.ondjoss.data.db.dao.StoryReadReceiptDao;
import com.cyvevo.ondjoss.data.db.dao.UserDao;
import com.cyvevo.ondjoss.data.db.dao.call.CallDao;
import com.cyvevo.ondjoss.data.db.entity.AppCall;
import com.cyvevo.ondjoss.data.db.entity.Chat;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.db.entity.ChatSettings;
import com.cyvevo.ondjoss.data.db.entity.ChatUser;
import com.cyvevo.ondjoss.data.db.entity.Country;
import com.cyvevo.ondjoss.data.db.entity.Draft;
import com.cyvevo.ondjoss.data.db.entity.MessageReceipt;
import com.cyvevo.ondjoss.data.db.entity.Story;
import com.cyvevo.ondjoss.data.db.entity.StoryReadReceipt;
import com.cyvevo.ondjoss.data.db.entity.User;
import com.cyvevo.ondjoss.data.db.model.ChatRecord;
import com.cyvevo.ondjoss.data.db.model.Mention;
import com.cyvevo.ondjoss.data.db.model.MessageUrl;
import com.cyvevo.ondjoss.data.db.model.MessageWithChat;
import com.cyvevo.ondjoss.data.db.model.SearchResult;
import com.cyvevo.ondjoss.data.db.model.StoryGroup;
import com.cyvevo.ondjoss.data.db.model.StoryReply;
import com.cyvevo.ondjoss.data.db.paging.calls.CallsDataSourceFactory;
import com.cyvevo.ondjoss.data.db.paging.discusses.DiscussesDataSourceFactory;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.ChatUtils;
import com.cyvevo.ondjoss.utils.TextNormalizer;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.widget.rows.RowUtils;

import d.e.d_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Abstract, so it cannot be constructed directly; getInstance creates the one instance. The
 * private helpers below read through the DAO fields and build view models, while most interface
 * methods stay abstract for a subclass to supply.
 */
public abstract class DbManager implements CountryDao, UserDao, ChatDao,
                                           ChatUserDao, ChatSettingsDao, MessageDao,
                                           AppCallDao, MessageReceiptDao, DraftDao,
                                           StoryDao, StoryReadReceiptDao {

    /**
     * Process-wide instance, set once by getInstance under the class lock and never cleared here.
     */
    private static DbManager instance;
    /**
     * Room database wrapped by this manager. Its open helper, invalidation tracker and
     * clearAllTables are used directly, and it is handed to both paging data source factories.
     */
    private final AppDatabase database;

    /**
     * DAO references fetched once in the constructor. The helpers read through these fields, not
     * through the abstract methods of the same names that this class declares.
     */
    final CountryDao countryDao;
    final UserDao userDao;
    final ChatDao chatDao;
    final ChatUserDao chatUserDao;
    final ChatSettingsDao chatSettingsDao;
    final MessageDao messageDao;
    final CallDao callDao;
    final AppCallDao appCallDao;
    final MessageReceiptDao receiptDao;
    final DraftDao draftDao;
    final StoryDao storyDao;
    final StoryReadReceiptDao storyReadReceiptDao;

    /**
     * Characters removed by stripSearchSymbols. The static block fills the set once when the class
     * loads, before any instance exists, and afterwards it is only read.
     */
    private static final Set<Character> specialChars = new HashSet<>();
    /**
     * Set while loadBlinkMessages runs on the storage queue and read by loadMessages on the
     * caller's thread. It is volatile so that the reading thread sees the latest value without a
     * lock.
     */
    private volatile boolean blinkLoading = false;

    // ASCII punctuation ranges stripped from full-text search input
    static {
        // 33–47 covers ! through /, 58–64 covers : through @, 91–96 covers [ through `, and
        // 123–126 covers { through ~. Digits, letters, the space and all non-ASCII characters stay
        // outside the set.
        for (int i = 33; i <= 47; i++) {
            specialChars.add((char) i);
        }

        for (int i = 58; i <= 64; i++) {
            specialChars.add((char) i);
        }

        for (int i = 91; i <= 96; i++) {
            specialChars.add((char) i);
        }

        for (int i = 123; i <= 126; i++) {
            specialChars.add((char) i);
        }
    }

    /**
     * Package-private, so instances come from getInstance. Every DAO field is final and comes from
     * the same AppDatabase instance, so all helpers work on one shared database.
     */
    DbManager(Context appCtx) {
        database = AppDatabase.getInstance(appCtx);

        countryDao = database.countryDao();
        userDao = database.userDao();
        chatDao = database.chatDao();
        chatUserDao = database.chatUserDao();
        chatSettingsDao = database.chatSettingsDao();
        messageDao = database.messageDao();
        callDao = database.callDao();
        appCallDao = database.appCallDao();
        receiptDao = database.messageReceiptDao();
        draftDao = database.draftDao();
        storyDao = database.storyDao();
        storyReadReceiptDao = database.storyReadReceiptDao();
    }

    /**
     * Runs on the storage queue (see searchMessagesInConversation). It finds up to 500 messages of
     * one chat whose indexed text matches the query, newest first. It posts them together with the
     * chat id and the raw query, so a listener can tell which search the results belong to.
     */
    private void runInChatSearch(String query, long chatId) {
        // Punctuation is removed before quoting, so no double quote reaches toFtsQuery. For
        // example, "can't stop!" becomes "can t stop", which then yields prefix terms for can, t
        // and stop.
        String filterResult = DbManager.toFtsQuery(stripSearchSymbols(query));
        FastLog.e("fts query filter result " + filterResult);

        // The FTS rowid is joined to message.id, so each hit carries the message's uid and
        // timestamp. The chat id and the match text are bound as arguments rather than spliced
        // into the SQL string.
        SimpleSQLiteQuery sql =
                new SimpleSQLiteQuery("SELECT ms.rowid, uid, m.timestamp FROM msg_search ms " +
                                                 "INNER JOIN message m ON ms.rowid = m.id " +
                                                 "WHERE m.chat_id = ? " +
                                                 "AND " + " msg_search" + " MATCH " + "? " +
                                                 "ORDER BY m.timestamp DESC LIMIT 500",
                                               new String[]{String.valueOf(chatId),
                                                       filterResult});

        FastLog.a("Final sql " + sql.getSql());
        Cursor cursor = messageDao.loadFilteredMessages(sql);

        List<SearchResult> result = new ArrayList<>();

        // A null cursor gives an empty list, and that empty list is still posted. If reading a row
        // throws, the rows read so far are kept and posted.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    SearchResult item = new SearchResult();
                    item.messageId = cursor.getLong(0);
                    item.uid = cursor.getString(1);
                    item.timestamp = cursor.getLong(2);

                    result.add(item);
                }
            } catch (Exception ex) {
                FastLog.d(ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The query ran on the storage queue, but EventBus listeners are reached on the main
        // thread.
        DimenUtils.runOnMainThread(() -> {
            EventBus.getInstance().post(EventBus.EVENT_SEARCH_RESULTS, result, chatId, query);
        });
    }

    /**
     * Turns a message cursor into ChatMessage objects in cursor order; columns follow
     * readMessage's layout, with the uid in column 1. Each row gets its members, mentions, sender,
     * reply target and quoted story, and its displayText is capped. The cursor is closed here, and
     * callers close it again in their own finally blocks. Any exception stops the loop, and the
     * messages built so far are returned.
     */
    private List<ChatMessage> buildMessages(Cursor cursor, boolean openedChat,
                                            boolean waitForDisplayReady) {
        // Keyed by uid. It holds both the messages read from the cursor and the reply targets
        // fetched by uid, so each message is materialised once per call, however many rows refer
        // to it.
        Map<String, ChatMessage> messages = new HashMap<>();
        // Per-call caches keyed by user id and by story server id. They spare repeated DataManager
        // lookups for the same sender or story within one batch.
        d_2<Contact> caches = new d_2<>();
        d_2<Story> stories = new d_2<>();
        long se = System.currentTimeMillis();
        List<ChatMessage> l = new ArrayList<>();

        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    String messageUid = cursor.getString(1);

                    // If an earlier row or a reply lookup already produced this uid, the existing
                    // object is reused and this row's columns are not read again.
                    ChatMessage item = messages.get(messageUid);

                    if (item == null) {
                        item = readMessage(cursor, messageUid);

                        if (item == null) continue;

                        messages.put(messageUid, item);
                    }

                    // For message types 2, 3 and 15, the content is a comma-separated list of user
                    // ids, which is resolved here into the members list.
                    if (item.getMessageType() == 2
                                || item.getMessageType() == 3 ||
                                item.getMessageType() == 15) {
                        List<Contact> members = new ArrayList<>();

                        String content = item.getContent();
                        if (!DimenUtils.isEmpty(content)) {
                            String[] ctn = TextUtils.split(content, ",");

                            for (String id : ctn) {
                                long sid = DimenUtils.parseId(id);
                                Contact contact = DataManager
                                                          .getInstance()
                                                          .fastGetUser(sid, false);

                                // An unknown id is dropped, unless it is the current user's own
                                // id, which gets a Contact wrapping the current User. For content
                                // "5,7,9", where only 7 is known and 9 is the current user,
                                // members holds the contacts for 7 and 9.
                                if (contact == null) {
                                    User me = DataManager.getInstance().getCurrentUser();
                                    if (sid != me.getSId().longValue()) {
                                        continue;
                                    }
                                    contact = new Contact();
                                    contact.user = me;
                                }

                                members.add(contact);
                            }
                        }

                        item.members = members;
                    }

                    // An empty parsed list is stored as null, so code reading mentions needs only
                    // a null check.
                    if (item.getMentionsJson() != null) {
                        ArrayList<Mention> mentions = Mention.parseList(item.getMentionsJson());

                        if (mentions == null || mentions.isEmpty()) {
                            mentions = null;
                        }

                        item.mentions = mentions;
                    }

                    // First sender lookup. If it returns null, the block near the end of the loop
                    // tries again through the per-call user cache.
                    if (item.getSenderId() != null && item.sender == null) {
                        item.sender = DataManager
                                              .getInstance()
                                              .fastGetUser(item.getSenderId(), false);
                    }

                    // The reply target is looked up first in this batch, then through DataManager
                    // by uid. A fetched target is stored in the uid map, so later rows that reply
                    // to it, or that are that same message, share one object.
                    if (item.getReplyToUid() != null) {
                        String key = item.getReplyToUid();
                        ChatMessage replyTo = messages.get(key);

                        if (replyTo == null) {
                            replyTo = DataManager.getInstance().getMessageByUID(key);

                            if (replyTo != null) {
                                messages.put(key, replyTo);
                            }
                        }

                        // Only a target not sent by the current user is given a sender Contact;
                        // the user cache serves repeated senders.
                        if (replyTo != null) {
                            if (!replyTo.isFromMe() && replyTo.getSenderId() != null) {
                                Contact contact = caches.h(replyTo.getSenderId());

                                if (contact == null) {
                                    long sid = replyTo.getSenderId();

                                    contact = DataManager
                                                      .getInstance()
                                                      .fastGetUser(replyTo.getSenderId(), false);

                                    caches.n(sid, contact);
                                }

                                replyTo.sender = contact;
                            }
                        }

                        item.replyTo = replyTo;
                    }

                    // A story found in the per-call cache is used as it is, because its sender was
                    // already resolved when it was first cached.
                    if (item.getStorySId() != null) {
                        Story story = stories.h(item.getStorySId());

                        if (story == null) {
                            story = DataManager
                                            .getInstance()
                                            .getStoryBySId(item.getStorySId());

                            // If the story is no longer stored, a placeholder is used and cached
                            // under the same id, so every message in the batch that quotes the
                            // missing story shares it. The placeholder has a grey quote colour,
                            // the localized unavailable subtitle, and the title ~Story in an
                            // italic typeface.
                            if (story == null) {
                                // placeholder shown when the quoted story is gone
                                story = new Story() {
                                    @Override public int getQuoteColor() {
                                        return 0xFFCCCCCC;
                                    }

                                    @Override public CharSequence getQuoteSubtitle(TextPaint paint) {
                                        return AppShell.getLocalizedString(R.string.unavailable);
                                    }

                                    @Override public CharSequence getQuoteTitle() {
                                        return "~Story";
                                    }

                                    // Typeface.create with a null family name picks the default
                                    // family; a failure is logged and null is returned.
                                    @Override public Typeface getQuoteTitleTypeFace() {
                                        try {
                                            return Typeface.create((String) null, Typeface.ITALIC);
                                        } catch (Exception ex) {
                                            FastLog.d(ex);
                                        }

                                        return null;
                                    }

                                    @Override public int getUnreadCount() {
                                        return RowUtils.computeUnreadCount(this);
                                    }
                                };
                            }

                            stories.n(item.getStorySId(), story);

                            // Stories from the current user get no sender. Other stories with a
                            // user id get one through the shared user cache.
                            if (!story.isFromMe()) {
                                if (story.getUserId() != null) {
                                    Contact contact = caches.h(story.getUserId());

                                    if (contact == null) {
                                        long userId = story.getUserId();

                                        contact = DataManager.getInstance()
                                                          .fastGetUser(story.getUserId(),
                                                                  false);

                                        caches.n(userId, contact);
                                    }

                                    story.sender = contact;
                                }
                            }
                        }

                        item.story = story;
                    }

                    // Reached when the first lookup left sender null. For messages not sent by the
                    // current user, it tries the per-call cache before asking DataManager again.
                    if (!item.isFromMe() && (item.sender == null && item.getSenderId() != null)) {
                        Contact contact = caches.h(item.getSenderId());

                        if (contact == null) {
                            long id = item.getSenderId();

                            contact = DataManager
                                              .getInstance()
                                              .fastGetUser(item.getSenderId(), false);

                            caches.n(id, contact);
                        }

                        item.sender = contact;
                    }

                    // displayText is the content cut to its first 4096 characters: a
                    // 5000-character message shows 4096, while shorter or empty content is kept as
                    // it is. buildDiscuss and getFilteredMessages apply the same cap.
                    item.displayText =
                            (!DimenUtils.isEmpty(item.getContent()) && item.getContent().length() > 4096 ) ?
                                    item.getContent().substring(0, 4096) : item.getContent();

                    // Display preparation runs during the build only when the caller asks for it;
                    // loadMessagesAsync asks only for pages with a non-zero offset.
                    if (waitForDisplayReady) item.prepareDisplay(openedChat);

                    l.add(item);
                }
            } catch (Exception ex) {
                FastLog.d(ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    FastLog.d(ex);
                }
            }
        }

        long ti = System.currentTimeMillis() - se;
        FastLog.a("OPTIMIZATION -> Total messages loading time " + ti + " millis");

        return l;
    }

    /**
     * Drops every character in specialChars, except the apostrophe (ASCII 39), which becomes a
     * space so that contractions split into separate words. All other characters are copied
     * unchanged, so "a.b's (x)" becomes "ab s x". A null query throws.
     */
    private String stripSearchSymbols(String query) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (specialChars.contains(c)) {
                if (c == 39) {
                    builder.append(' ');
                }
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    // every non-empty term is quoted and matched as a prefix
    private static String toFtsQuery(String query) {
        return ((StringBuilder) e.a.a.d_2
                .l(query.split(" "))
                .h(String::trim)
                .e(s -> s != null && s.length() > 0)
                .h(s -> quoteForFts(s))
                .b(StringBuilder::new, (sb, next) -> {
                    sb.append(next);
                    // Each term is followed by an asterisk and a space, so the result ends with a
                    // trailing space; "hi there" gives "hi"* "there"* with each word in double
                    // quotes. Under SQLite FTS syntax, every space-separated term must match.
                    sb.append("* ");
                })).toString();
    }

    /**
     * Copies column 0 and columns 2 to 39 of the current row into a new ChatMessage; the caller
     * reads column 1, the uid, and passes it in. The indexes are hard-coded, so they must match
     * the SELECT behind both loadChatMessages overloads. Nullable numeric and date columns are
     * checked with isNull, so SQL NULL becomes Java null rather than zero.
     */
    private ChatMessage readMessage(Cursor cursor, String uid) {
        ChatMessage message = new ChatMessage();
        message.setId(cursor.getLong(0));
        message.setUid(uid);
        message.setChatId(cursor.getLong(2));
        // Boolean columns are stored as integers, and any non-zero value reads as true.
        message.setFromMe(cursor.getInt(3) != 0);
        message.setSubType(cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4)));
        message.setDeliveryStatus(cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5)));
        message.setContent(cursor.getString(6));
        message.setStarred(cursor.getInt(7) != 0);
        message.setStorySId(cursor.isNull(8) ? null : Long.valueOf(cursor.getLong(8)));
        message.setFlags(cursor.getInt(9));
        message.setSenderId(cursor.isNull(10) ? null : Long.valueOf(cursor.getLong(10)));
        message.setMentionsJson(cursor.getString(11));
        message.setSearchText(cursor.getString(12));
        message.setLocalPath(cursor.getString(13));
        message.setEditCount(cursor.getInt(14));
        message.setThumbUrl(cursor.getString(15));
        message.setMediaUrl(cursor.getString(16));
        message.setSeenAt(cursor.isNull(17) ? null : Long.valueOf(cursor.getLong(17)));
        message.setLatitude(cursor.isNull(18) ? null : Float.valueOf(cursor.getFloat(18)));
        message.setLongitude(cursor.isNull(19) ? null : Float.valueOf(cursor.getFloat(19)));
        message.setThumbnail(cursor.getBlob(20));
        message.setPreview(cursor.getBlob(21));

        // Date columns are stored as long values and turned into Date through DateConverter; a
        // NULL column gives a null Date.
        message.setCreatedAt(cursor.isNull(22)
                                     ? null
                                     : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(22))));

        message.setSentAt(cursor.isNull(23)
                                  ? null
                                  : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(23))));

        message.setReadAt(cursor.isNull(24)
                                  ? null
                                  : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(24))));

        message.setDeliveredAt(cursor.isNull(25)
                                       ? null
                                       : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(25))));

        message.setEditedAt(cursor.isNull(26)
                                    ? null
                                    : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(26))));

        message.setExpiresAt(cursor.isNull(27)
                                     ? null
                                     : DimenUtils.DateConverter.toDate(Long.valueOf(cursor.getLong(27))));

        message.setImportant(cursor.getInt(28) != 0);
        message.setFontSize(cursor.getInt(29));
        message.setDuration(cursor.getInt(30));
        message.setSize(cursor.getLong(31));
        message.setRating(cursor.getFloat(32));
        message.setDeleted(cursor.getInt(33) != 0);
        message.setMediaState(cursor.isNull(34) ? null : Integer.valueOf(cursor.getInt(34)));
        message.setTransferState(cursor.isNull(35) ? null : Integer.valueOf(cursor.getInt(35)));
        message.setExtra(cursor.getBlob(36));
        message.setChecksum(cursor.getString(37));
        message.setServerDate(cursor.isNull(38) ? null : Long.valueOf(cursor.getLong(38)));
        message.setPayload(cursor.isNull(39) ? null : cursor.getBlob(39));
        return message;
    }

    /**
     * Wraps a term in double quotes and doubles any inner quote, which is how SQLite escapes
     * quotes inside a quoted string. Terms coming from stripSearchSymbols contain no quote,
     * because 34 lies in the stripped range.
     */
    private static String quoteForFts(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds the ChatRecord for a chat list row from a Chat and its settings, loading either one
     * when the caller passes null. It returns null only when the chat cannot be found. When
     * compute is set and the chat has a last message id, the last message is loaded with its
     * sender and a capped displayText; otherwise message stays unset.
     */
    private ChatRecord buildDiscuss(final long chatId,
                                    final boolean compute,
                                    Chat preload,
                                    ChatSettings chatSettings) {
        if (preload == null) preload = ChatUtils.getChat(chatId, true);
        if (preload == null) return null;

        // Settings may be absent; muted and pinned then read as false.
        if (chatSettings == null) chatSettings = getChatSettingsByChatId(chatId);

        ChatRecord discuss = new ChatRecord(preload);

        discuss.muted = chatSettings != null && chatSettings.isMuted();
        discuss.pinned = chatSettings != null && chatSettings.isPinned();

        // A type 1 record is tied to one other user: contact, user id, name and phone are filled
        // in, with empty strings when that user cannot be resolved.
        if (discuss.type == 1) {
            Contact contact = DataManager.getInstance().fastGetUser(preload.getUserId(), true);

            discuss.contact = contact;
            discuss.userId = preload.getUserId();
            discuss.displayName = contact == null ? "" : contact.getName();
            discuss.phone = contact != null ? contact.getPhone() : "";
        }

        // If the last message no longer exists, message ends up null even though compute was
        // requested.
        if (compute && preload.getLastMessageId() != null) {
            ChatMessage item = getMessageByID(preload.getLastMessageId());

            if (item != null) {
                if (item.getSenderId() != null)
                    item.sender = DataManager.getInstance().fastGetUser(item.getSenderId(), false);

                item.displayText = ( !DimenUtils.isEmpty(item.getContent()) && item.getContent().length() > 4096 ) ? item.getContent().substring(0, 4096) : item.getContent();
            }

            discuss.message = item;
        }

        return discuss;
    }

    /**
     * Writes the country list through the writable database. It is only reached through
     * attemptToFillCountries, so it runs on the storage queue.
     */
    private void fillCountries() {
        AppDatabase.loadCountries(database.getOpenHelper().getWritableDatabase());
    }

    /**
     * Creates the single instance lazily under the class lock. Only the first caller's context is
     * used; later contexts are ignored.
     */
    public static synchronized DbManager getInstance(Context context) {
        if (instance == null) {
            instance = e.f.a.a.a.a(DbManager.class, new Class[]{Context.class}, new Object[]{context});
        }
        return instance;
    }

    /**
     * The callable behind getLiveChatUsers. It reads the chat's member rows, attaches a Contact to
     * each, drops members whose user cannot be resolved, and sorts the list. The column indexes
     * must follow loadChatUsers' SELECT. If reading throws, the error is logged, and the members
     * read so far are still sorted and returned.
     */
    private List<ChatUser> buildChatUsers(long chatId) throws Exception {
        long start = System.currentTimeMillis();
        List<ChatUser> chatUsers = new ArrayList<>();
        Cursor cursor = chatUserDao.loadChatUsers(chatId);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is the user id, which goes to the constructor; column 0 is the row
                    // id.
                    ChatUser chatUser = new ChatUser(cursor.getLong(1));
                    chatUser.setId(cursor.getLong(0));
                    // Flag columns are compared with 1, so only exactly 1 reads as true.
                    chatUser.setActive(cursor.getInt(2) == 1);
                    chatUser.setRight(cursor.getInt(3));
                    chatUser.setOnline(cursor.getInt(4) == 1);
                    chatUser.setUnreadCount(cursor.getInt(5));
                    chatUser.setMuted(cursor.getInt(6) == 1);
                    chatUser.setLastPresence(cursor.isNull(7) ? null : Long.valueOf(cursor.getLong(7)));
                    chatUser.setJoinDate(cursor.isNull(8) ? null
                                                 : DimenUtils.DateConverter.toDate(cursor.getLong(8)));
                    chatUser.setStatus(cursor.getInt(9));

                    Contact contact;

                    // The current user's row gets a fresh Contact around the current User. That
                    // user's online flag is refreshed from the client's authentication state each
                    // time the list is rebuilt.
                    if (chatUser.isMe()) {
                        contact = new Contact();
                        User currentUser = DataManager.getInstance().getCurrentUser();
                        currentUser.setOnline(DataManager.getInstance().isClientAuthenticated());
                        contact.user = currentUser;
                    } else {
                        // Any other member needs a resolvable user; without one, the member is
                        // left out of the list.
                        contact = DataManager.getInstance().fastGetUser(chatUser.getUserId(), true);

                        if (contact == null) continue;
                    }

                    chatUser.contact = contact;
                    chatUsers.add(chatUser);
                }
            } catch (Exception ex) {
                FastLog.d(ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    FastLog.d(ex);
                }
            }
        }

        FastLog.a("OPTIMIZATION -> Total chat_user loading time " + (System.currentTimeMillis() - start)
                + " millis");

        // by name, then by right (highest first), then the current user on top
        Collections.sort(chatUsers, (first, second) -> first.contact.getName().toLowerCase()
                .compareTo(second.contact.getName().toLowerCase()));
        // Collections.sort is stable, so this pass orders members by right, highest first, and
        // members with equal rights keep the case-insensitive name order from the previous pass.
        Collections.sort(chatUsers, (first, second) -> {
            if (first.getRight() == second.getRight()) {
                return 0;
            }
            return first.getRight() > second.getRight() ? -1 : 1;
        });
        // This pass returns -1 only when the first item is the current user and the second is not;
        // every other pair compares equal and keeps its order.
        Collections.sort(chatUsers, (first, second) -> {
            if (first.isMe() && !second.isMe()) {
                return -1;
            }
            return 0;
        });

        FastLog.a("OPTIMIZATION -> Total chat_user loading time with sort"
                + (System.currentTimeMillis() - start) + " millis");
        return chatUsers;
    }

    /**
     * Builds story groups for getLiveStories. With mines set, every live story of the current user
     * goes into one group without a contact, and the count stays 0. Otherwise stories are grouped
     * by author, and the count is the number of distinct authors with at least one story whose
     * status is not 3. Expired stories are left out of the result and passed to
     * DataManager.processStoryExpired, even when reading fails.
     */
    private Pair<Integer, List<StoryGroup>> loadStories(boolean mines) throws Exception {
        List<StoryGroup> result = new ArrayList<>();
        List<Story> expired = new ArrayList<>();

        try {
            int storyUnreadCount = 0;

            Cursor cursor;

            if (mines) {
                cursor = storyDao.loadMineStories();
            } else {
                cursor = storyDao.loadRecentStories();
            }

            try {
                if (cursor != null) {

                    if (mines) {
                        StoryGroup group = new StoryGroup();
                        group.contact = null;
                        group.stories = new ArrayList<>();

                        while (cursor.moveToNext()) {
                            Story story = new Story();

                            story.setId(cursor.getLong(0));
                            story.setSId(cursor.isNull(1) ? null : Long.valueOf(cursor.getLong(1)));
                            // Own stories carry no user id and are marked as sent by the current
                            // user, so no sender lookup is needed.
                            story.setUserId(null);
                            story.setType(cursor.getInt(3));
                            story.setStatus(cursor.getInt(4));
                            story.setBgColor(cursor.getInt(5));
                            story.setThumb(cursor.getBlob(6));
                            story.setData(cursor.getString(7));
                            story.setMediaLocalPath(cursor.getString(8));
                            story.setMediaUrl(cursor.getString(9));
                            story.setTimestamp(cursor.isNull(10) ? null
                                                       : DimenUtils.DateConverter.toDate(
                                                               Long.valueOf(cursor.getLong(10))));
                            story.setServerReceiptDate(cursor.isNull(11) ? null
                                                               : DimenUtils.DateConverter.toDate(
                                                                       Long.valueOf(cursor.getLong(11))));
                            story.setMaxDays(cursor.getInt(12));
                            story.setFontIdx(cursor.getInt(13));
                            story.setTransferState(cursor.getInt(14));
                            story.setMediaSize(cursor.getLong(15));
                            story.setDuration(cursor.getInt(16));
                            story.setSeenCount(cursor.getInt(17));
                            story.setCommentCount(cursor.getInt(18));
                            story.setReadDate(cursor.isNull(19) ? null
                                                      : DimenUtils.DateConverter.toDate(
                                                              Long.valueOf(cursor.getLong(19))));
                            story.setEditData(cursor.isNull(20) ? null : cursor.getBlob(20));
                            story.setFromMe(true);

                            // A story without a timestamp is skipped, but it is not treated as
                            // expired.
                            if (story.getTimestamp() == null) continue;

                            // A story lives maxDays whole days, counted from the server receipt
                            // date, or from the local timestamp when there is no server date. With
                            // maxDays 1 and a receipt 30 hours ago, 30 hours exceeds 24, so the
                            // story is expired. With maxDays 0, a story expires as soon as its
                            // date has passed.
                            long tt = TimeUnit.DAYS.toMillis(story.getMaxDays());
                            Date a = story.getServerReceiptDate() != null ? story.getServerReceiptDate()
                                             : story.getTimestamp();

                            if (a.getTime() + tt < System.currentTimeMillis()) {
                                expired.add(story);
                                continue;
                            }

                            group.stories.add(story);
                        }

                        result.add(group);
                    } else {
                        // Groups are keyed by author id and added to the result when each author
                        // first appears; the set collects authors who have unread stories.
                        d_2<StoryGroup> map = new d_2<>();
                        Set<Long> users = new HashSet<>();
                        // Becomes true at the first story with status 3, so the sort below runs at
                        // most once per load.
                        boolean tt = false;

                        while (cursor.moveToNext()) {
                            Story story = new Story();

                            story.setId(cursor.getLong(0));
                            story.setSId(cursor.isNull(1) ? null : Long.valueOf(cursor.getLong(1)));
                            story.setUserId(cursor.getLong(2));
                            story.setType(cursor.getInt(3));
                            story.setStatus(cursor.getInt(4));
                            story.setBgColor(cursor.getInt(5));
                            story.setThumb(cursor.getBlob(6));
                            story.setData(cursor.getString(7));
                            story.setMediaLocalPath(cursor.getString(8));
                            story.setMediaUrl(cursor.getString(9));
                            story.setTimestamp(cursor.isNull(10) ? null
                                                       : DimenUtils.DateConverter.toDate(
                                                               Long.valueOf(cursor.getLong(10))));
                            story.setServerReceiptDate(cursor.isNull(11) ? null
                                                               : DimenUtils.DateConverter.toDate(
                                                                       Long.valueOf(cursor.getLong(11))));
                            story.setMaxDays(cursor.getInt(12));
                            story.setFontIdx(cursor.getInt(13));
                            story.setTransferState(cursor.getInt(14));
                            story.setMediaSize(cursor.getLong(15));
                            story.setDuration(cursor.getInt(16));
                            story.setSeenCount(cursor.getInt(17));
                            story.setCommentCount(cursor.getInt(18));
                            story.setReadDate(cursor.isNull(19) ? null
                                                      : DimenUtils.DateConverter.toDate(
                                                              Long.valueOf(cursor.getLong(19))));
                            story.setEditData(cursor.isNull(20) ? null : cursor.getBlob(20));
                            story.setFromMe(false);

                            // The sender is looked up before the checks below, so expired stories
                            // also reach processStoryExpired with their sender set.
                            story.sender = DataManager
                                                   .getInstance()
                                                   .fastGetUser(story.getUserId(), false);

                            if (story.getTimestamp() == null) continue;

                            long tt1 = TimeUnit.DAYS.toMillis(story.getMaxDays());
                            Date dd = story.getServerReceiptDate() != null ? story.getServerReceiptDate()
                                              : story.getTimestamp();

                            if (dd.getTime() + tt1 < System.currentTimeMillis()) {
                                expired.add(story);
                                continue;
                            }

                            StoryGroup group = map.h(story.getUserId());

                            if (group == null) {
                                group = new StoryGroup();
                                group.stories = new ArrayList<>();
                                group.contact = story.sender;
                                group.unreadCount = 0;

                                // An author who cannot be resolved gets no group. The story is
                                // dropped without counting as unread, and the author's next story
                                // tries the lookup again.
                                if (group.contact == null) continue;

                                map.n(story.getUserId(), group);
                                result.add(group);
                            }

                            // Only status 3 is left out of the count. Any other status adds one to
                            // the group's unread count and records the author.
                            if (story.getStatus() != 3) {
                                group.unreadCount++;
                                users.add(story.getUserId());
                            } else if (!tt) {
                                // first seen story: order what was collected so far by time
                                for (int index = 0; index < map.r(); index++) {
                                    StoryGroup itm = map.h(map.m(index));
                                    if (itm != null) Collections.sort(itm.stories,
                                            (s0, s1) -> s0.getTimestamp().compareTo(s1.getTimestamp()));
                                }

                                tt = true;
                            }

                            // Each story is inserted at the front of its group, so stories added
                            // after the sort appear in reverse cursor order.
                            group.stories.add(0, story);
                        }

                        // The count is of authors, not stories: two authors with three unread
                        // stories each give 2.
                        storyUnreadCount = users.size();
                        map.c();
                        users.clear();
                    }
                }
            } finally {
                // Closed in this inner finally, before the outer finally reports expired stories.
                if (cursor != null) cursor.close();
            }

            return new Pair<>(storyUnreadCount, result);
        } finally {
            // Runs after the return value has been built, and also when reading threw, so the
            // expired stories found so far are reported either way.
            if (expired.size() > 0) {
                DataManager.getInstance().processStoryExpired(expired);
            }
        }
    }

    /**
     * Storage-queue body for loadChatAsDiscuss. It stores the built record, which may be null, in
     * the shared reference.
     */
    private void buildDiscussAsync(AtomicReference<ChatRecord> reference, long chatId,
                                   boolean load,
                                   Chat chat, ChatSettings settings,
                                   CountDownLatch doneSignal) {
        try {
            reference.set(buildDiscuss(chatId, load, chat, settings));
        } finally {
            // Counting down in finally releases the waiting caller even if buildDiscuss throws;
            // the reference then stays null.
            doneSignal.countDown();
        }
    }

    /**
     * Loads the media messages of the message's chat, with types 8 and 9 and bounded by this
     * message's id as maxId, then posts the list on the main thread as EVENT_CHAT_MEDIA.
     */
    private void postChatMedia(final ChatMessage message) {
        List<Integer> types = Arrays.asList(new Integer[]{8, 9});
        final List<ChatMessage> messages = messageDao.getChatMediaMessages(message.getChatId(), types, message.getId());

        DimenUtils.runOnMainThread(() -> EventBus.getInstance().post(EventBus.EVENT_CHAT_MEDIA, messages));
    }

    /**
     * Storage-queue body for loadMessages. It reads one page, builds the messages, and hands them
     * to DataManager with the same fetch index and offset.
     */
    private void loadMessagesAsync(final long chatId, final int fetchIndex, final int offsetId,
                                   final boolean open) {
        Cursor cursor = loadChatMessages(chatId, fetchIndex, offsetId);

        // Pages with a non-zero offset are prepared for display while they are built; the page at
        // offset 0 is not.
        boolean waitForRead = offsetId != 0;

        List<ChatMessage> messages;

        try {
            messages = buildMessages(cursor, open, waitForRead);
        } finally {
            if (cursor != null) cursor.close();
        }

        // DataManager receives an empty list when the cursor was null or the first row failed.
        DataManager.getInstance().processLoadedMessages(chatId, messages, fetchIndex, offsetId);
    }

    /**
     * Storage-queue body for loadMessagesForBlinkAfter. It finds the target message's timestamp
     * and loads the chat from startId and that timestamp. While it runs, blinkLoading makes
     * loadMessages ignore new requests, so a regular page load is not posted alongside this one.
     */
    private void loadBlinkMessages(final String messageUid, final long chatId, final long startId,
                                   final boolean open) {
        blinkLoading = true;

        Long timeStamp = messageDao.getMessageTimeStamp(messageUid);
        // An unknown uid clears the flag and ends the load without any DataManager callback.
        if (timeStamp == null) {
            blinkLoading = false;
            return;
        }

        List<ChatMessage> messages;

        try {
            Cursor cursor = loadChatMessages(chatId, startId, timeStamp.longValue());

            try {
                messages = buildMessages(cursor, open, false);
            } finally {
                if (cursor != null) cursor.close();
            }
        } finally {
            // Cleared in finally, so a failing query never leaves loadMessages blocked. The flag
            // is reset before the DataManager callback runs.
            blinkLoading = false;
        }

        // DataManager gets the built page together with the start id, timestamp and target uid
        // that defined it.
        DataManager.getInstance()
                .processLoadedMessagesForBlink(chatId, messages, startId, timeStamp, messageUid);
    }

    /**
     * Posts the country fill to the storage queue and returns at once.
     */
    public void attemptToFillCountries() {
        AppDatabase.postToStorage(() -> fillCountries(), "fill_countries_db");
    }

    @Override
    public abstract void batchDeleteMessage(List<String> filteredMessages);

    public abstract void batchInternalAddUserToGroup(User inviteSender, Chat chat, long userId, int userRight);

    @Override
    public abstract void batchMarkStoryAsRead(long storySId, long userSid);

    public abstract void batchPersistChatListSyncResult(List<Pair<Object, Object>> chatCollection, User me,
            List<ChatMessage> messages);

    public abstract void batchPersistPresences(JSONArray presenceCollection);

    public abstract void batchProcessChatSyncResult(List<Pair<ChatMessage, List<MessageReceipt>>> result, long chatId);

    public abstract void batchProcessChatUpdateSyncResult(List<ChatMessage> messagesToInsert,
            List<MessageReceipt> receiptsToInsert);

    public abstract void batchProcessGroupUpdated(Chat chat, int eventTarget, String label, String value, long authorId);

    public abstract void batchProcessUserAdminRightUpdated(Chat chat, ChatUser chatUser, int newRight, int previousRight);

    public abstract void batchProcessUserGroupRemoved(Chat chat, ChatUser chatUser, Contact author);

    @Override
    public abstract void batchUpdateMessageFavoriteState(List<String> currentFilteredMessages, int newFlags);

    public abstract void batchUpdateUserPresences(d_2<Pair<Long, Boolean>> userList);

    /**
     * Room's clearAllTables deletes the rows of every table but keeps the schema; Room rejects the
     * call on the main thread.
     */
    public void cleanDatabase() {
        database.clearAllTables();
    }

    @Override
    public abstract void clearCallsTable();

    @Override
    public abstract void clearChatTable();

    @Override
    public abstract void clearDraftTable();

    @Override
    public abstract void clearMessageTable();

    @Override
    public abstract int clearUserTable();

    @Override
    public abstract d.r.d_2.a<Integer, Country> countriesNo();

    public abstract Chat createInternalChatGroup(long chatSId, String title, List<Long> userIds, String avatar,
            Long ownerId, int chatType);

    public abstract boolean createMessage(ChatMessage message, boolean notify, boolean sync);

    @Override
    public abstract void deleteAppCall(AppCall call);

    public abstract void deleteChatWithId(long targetChatId);

    @Override
    public abstract void deleteChatWithId(List<Long> chatIds);

    public abstract void deleteChatWithSId(long chatSId);

    @Override
    public abstract void deleteMessage(ChatMessage message);

    @Override
    public abstract int deleteMessages(List<ChatMessage> messages);

    @Override
    public abstract void deleteStories(List<Story> storiesToRemove);

    @Override
    public abstract void deleteStoryWithId(long storyId);

    @Override
    public abstract long geSidForChat(long chatId);

    @Override
    public abstract int getAbstractUnreadMessageFor(long chatId);

    @Override
    public abstract LiveData<List<Country>> getAllCountries();

    /**
     * Lists favorite messages: across all chats when chatId is null, otherwise for one chat. Each
     * message gets its sender and a ChatRecord built without a last message. Settings are cached
     * per chat id for the call, so a chat with many favorites costs one settings query.
     */
    public List<MessageWithChat> getAllFavoriteMessages(final Long chatId) {
        d_2<ChatSettings> chatSettings = new d_2<>();

        List<MessageWithChat> l = new ArrayList<>();
        List<ChatMessage> messages = chatId == null ? messageDao.getImportantMessages()
                                             : messageDao.getImportantMessagesForChat(chatId.longValue());

        for (ChatMessage message : messages) {
            if (message.getSenderId() != null)
                message.sender = DataManager.getInstance().fastGetUser(message.getSenderId(), false);

            MessageWithChat actual = new MessageWithChat();
            actual.message = message;

            long targetChatId = message.getChatId();
            Chat chat = ChatUtils.getChat(targetChatId, true);
            ChatSettings settings = chatSettings.h(targetChatId);

            if (settings == null) {
                settings = getChatSettingsByChatId(targetChatId);
                chatSettings.n(targetChatId, settings);
            }

            // loadChatAsDiscuss returns null when the chat is gone or the storage queue does not
            // answer within five seconds; such an entry keeps a null chat.
            actual.chat = loadChatAsDiscuss(targetChatId, false, chat, settings);
            l.add(actual);
        }

        chatSettings.c();

        return l;
    }

    @Override
    public abstract List<ChatMessage> getAllUnreadMessages();

    @Override
    public abstract int getAppCallsCount();

    /**
     * Creates a new factory on each call, bound to the shared database and the given filter.
     */
    public CallsDataSourceFactory getCallsDataSourceFactory(int filter) {
        return new CallsDataSourceFactory(database, filter);
    }

    @Override
    public abstract List<Long> getChatActiveRecipientsIds(long chatId, long myId);

    @Override
    public abstract int getChatActivesUsersCount(long chatId);

    @Override
    public abstract Chat getChatById(long chatId);

    @Override
    public abstract Chat getChatBySid(long chatSId);

    @Override
    public abstract Long getChatIdBySid(long chatSId);

    @Override
    public abstract List<ChatMessage> getChatMediaMessages(long chatId, List<Integer> messageTypes, long maxId);

    @Override
    public abstract List<String> getChatMessageUids(long chatId);

    @Override
    public abstract LiveData<List<ChatMessage>> getChatMessagesLiveData(long chatId);

    @Override
    public abstract List<ChatMessage> getChatOutgoingSentUnreadMessages(long chatId, long userId);

    @Override
    public abstract Long getChatSId(Long localId);

    @Override
    public abstract ChatSettings getChatSettings(long chatId, long chatType);

    @Override
    public abstract ChatSettings getChatSettingsByChatId(long chatId);

    @Override
    public abstract int getChatUnreadCount(long chatId);

    @Override
    public abstract List<Long> getChatUnreadMessagesAuthors(long chatId);

    @Override
    public abstract List<ChatUser> getChatUsers(Long chatId);

    @Override
    public abstract LiveData<SearchResult> getClosestSearchResult(long chatId, long messageId);

    @Override
    public abstract Country getCountryByIso(String iso);

    @Override
    public abstract int getDiscussesCount(int flags);

    @Override
    public abstract int getDiscussesCount(int chatType, int archiveState);

    /**
     * Creates a new factory on each call; the archived and groupsOnly flags are passed through
     * unchanged.
     */
    public DiscussesDataSourceFactory getDiscussesDataSourceFactory(boolean archived, boolean groupsOnly) {
        return new DiscussesDataSourceFactory(database, archived, groupsOnly);
    }

    @Override
    public abstract List<String> getDownloadedFileWithHash(String hash);

    /**
     * Finds chats whose name contains the query, comparing lower-cased text first and then the
     * normalized forms of both. Column 0 is the chat id and column 1 its name; chats without a
     * name are skipped. Each match is built with its last message through loadChatAsDiscuss, so
     * off the storage queue each match may wait up to five seconds. An exception ends the scan and
     * returns the matches so far.
     */
    public List<ChatRecord> getFilteredDiscusses(String query) {
        String lowerCaseQuery = query.toLowerCase();
        String normalizedFilter = TextNormalizer
                .getInstance()
                .normalize(lowerCaseQuery);

        List<ChatRecord> results = new ArrayList<>();
        Cursor cursor = chatDao.loadChatsForFilter();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);

                    if (DimenUtils.isEmpty(name)) continue;

                    String lowerCaseName = name.toLowerCase();

                    // Either test is enough: the raw lower-cased name containing the query, or the
                    // normalized name containing the normalized query.
                    if (!lowerCaseName.contains(lowerCaseQuery)
                                && !TextNormalizer.getInstance()
                                            .normalize(lowerCaseName)
                                            .contains(normalizedFilter)) {
                        FastLog.a("SKipped "
                                          + lowerCaseName
                                          + " not found by "
                                          + lowerCaseQuery
                                          + " OR "
                                          + normalizedFilter);
                        continue;
                    }

                    results.add(loadChatAsDiscuss(cursor.getLong(0), true, null, null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

        return results;
    }

    /**
     * Searches messages in every chat. Up to 50 FTS hits are each returned as the ChatRecord of
     * their chat, with message replaced by the hit. Hits whose message is gone, or whose chat
     * record cannot be built, are skipped. Settings are cached per chat id within the call.
     */
    public List<ChatRecord> getFilteredMessages(String query) {
        String filterResult = DbManager.toFtsQuery(stripSearchSymbols(query));
        FastLog.e("fts query filter result " + filterResult);

        d_2<ChatSettings> chatSettings = new d_2<>();
        List<ChatRecord> results = new ArrayList<>();

        // Unlike runInChatSearch, this query reads only rowid, which is the message id loaded
        // below. It has no ORDER BY, so the 50 rows come in whatever order SQLite returns them.
        SimpleSQLiteQuery sql =
                new SimpleSQLiteQuery("SELECT " + "rowid FROM msg_search WHERE msg_search"
                        + " MATCH " + "? " + "LIMIT 50",
                                               new String[]{filterResult});

        FastLog.a("Final sql " + sql.getSql());
        Cursor cursor = messageDao.loadFilteredMessages(sql);

        if (cursor != null) {
            try {

                while (cursor.moveToNext()) {
                    // Each hit costs one message query by id, and a missing message is skipped.
                    ChatMessage item = getMessageByID(cursor.getLong(0));

                    if (item == null) continue;

                    if (item.getSenderId() != null && item.sender == null)
                        item.sender = DataManager.getInstance().fastGetUser(item.getSenderId(), false);

                    item.displayText = ( !DimenUtils.isEmpty(item.getContent()) && item.getContent().length() > 4096 ) ? item.getContent().substring(0, 4096) : item.getContent();

                    long targetChatId = item.getChatId();
                    Chat chat = ChatUtils.getChat(targetChatId, true);
                    ChatSettings settings = chatSettings.h(targetChatId);

                    if (settings == null) {
                        settings = getChatSettingsByChatId(targetChatId);
                        chatSettings.n(targetChatId, settings);
                    }

                    // Built with compute false, because the hit itself replaces the last message.
                    ChatRecord nw = loadChatAsDiscuss(item.getChatId(), false, chat, settings);
                    if (nw == null) continue;
                    nw.message = item;
                    results.add(nw);
                }
            } catch (Exception ex) {
                FastLog.d(ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        chatSettings.c();
        return results;
    }

    @Override
    public abstract long getFirstCountryId();

    @Override
    public abstract ChatUser getFullChatUser(long chatId, long userId);

    @Override
    public abstract Draft getGroupDraft(long chatId);

    @Override
    public abstract List<ChatMessage> getImportantMessages();

    @Override
    public abstract List<ChatMessage> getImportantMessagesForChat(long chatId);

    @Override
    public abstract ChatMessage getLastSentMessage();

    @Override
    public abstract LiveData<Integer> getLiveArchivedDiscussCount();

    @Override
    public abstract LiveData<Integer> getLiveBadgedChatCount();

    @Override
    public abstract LiveData<Chat> getLiveChatById(long chatId);

    @Override
    public abstract LiveData<List<ChatMessage>> getLiveChatFilesMessages(long chatId);

    @Override
    public abstract LiveData<ChatUser> getLiveChatUser(long chatId, long userId);

    /**
     * Room calls buildChatUsers again on its query executor whenever the users or chat_user table
     * changes while the LiveData is active.
     */
    public LiveData<List<ChatUser>> getLiveChatUsers(long chatId) {
        return database.getInvalidationTracker().createLiveData(new String[]{"users", "chat_user"}, false,
                () -> buildChatUsers(chatId));
    }

    @Override
    public abstract LiveData<List<Chat>> getLiveCommonChat(long currentUser, Long otherId);

    @Override
    public abstract LiveData<Integer> getLiveFavoriteMessageCount();

    @Override
    public abstract LiveData<Integer> getLiveGroupsDiscussCount();

    @Override
    public abstract LiveData<List<MessageReceipt>> getLiveMessageReceipt(long messageId);

    /**
     * LiveData over loadStories. The current user's own stories are also recomputed when read
     * receipts change; other people's stories depend only on the stories table.
     */
    public LiveData<Pair<Integer, List<StoryGroup>>> getLiveStories(boolean mines) {
        String[] tables;

        if (mines) {
            tables = new String[]{"stories", "stories_read_receipts"};
        } else {
            tables = new String[]{"stories"};
        }

        return database.getInvalidationTracker().createLiveData(tables, false, () -> loadStories(mines));
    }

    @Override
    public abstract LiveData<User> getLiveUserById(long userId);

    @Override
    public abstract int getMadeAppCallsCount();

    /**
     * Single-message lookup used by buildDiscuss and getFilteredMessages; a null result leaves the
     * message out in both.
     */
    @Override
    public abstract ChatMessage getMessageByID(long messageId);

    @Override
    public abstract ChatMessage getMessageByUID(String uid);

    @Override
    public abstract Long getMessageId(String uid);

    @Override
    public abstract Integer getMessageMediaTransferState(String uid);

    @Override
    public abstract MessageReceipt getMessageReceipt(long messageId, long chatUserId);

    @Override
    public abstract int getMessageStatus(String uid);

    /**
     * Used by loadBlinkMessages, where null means the uid is unknown and the blink load is
     * abandoned.
     */
    @Override
    public abstract Long getMessageTimeStamp(String uid);

    @Override
    public abstract List<ChatMessage> getMessagesIn(List<String> uids);

    @Override
    public abstract List<MessageUrl> getMessagesUrlsWithHash(String urlHash);

    @Override
    public abstract int getMissedAppCallsCount();

    @Override
    public abstract Draft getOTODraft(long chatId);

    @Override
    public abstract List<Long> getOnlineUsersSid();

    /**
     * Returns server ids of users linked to the phone book. When contacts are loaded in memory,
     * the users with a non-empty lookup key are taken from them; otherwise the list comes from
     * ChatUtils.
     */
    public List<Long> getPhoneBookRegisteredUsers() {
        List<Long> users = new ArrayList<>();

        if (DataManager.getInstance().isContactsLoaded()) {
            for (Contact contact : DataManager.getInstance().getLoadedUsers()) {
                if (contact != null) {
                    User user = contact.user;

                    if (user != null && !DimenUtils.isEmpty(user.getLookupKey())) {
                        users.add(contact.user.getSId());
                    }
                }
            }
        } else {
            users = ChatUtils.getRegisteredUserIds();
        }

        return users;
    }

    @Override
    public abstract Chat getPrivateChat(long otherId);

    @Override
    public abstract Long getPrivateChatId(long otherId);

    @Override
    public abstract int getReceivedAppCallsCount();

    @Override
    public abstract List<Chat> getRecentConversations();

    @Override
    public abstract LiveData<Chat> getRecipientChat(long otherId);

    @Override
    public abstract List<User> getRegisteredUsers();

    @Override
    public abstract List<Story> getStoriesWithIdsIn(List<Long> ids);

    @Override
    public abstract Story getStoryById(long id);

    @Override
    public abstract Story getStoryBySId(long sId);

    @Override
    public abstract Long getStoryIdBySId(long sId);

    @Override
    public abstract Date getStoryReadDate(long id);

    @Override
    public abstract StoryReadReceipt getStoryReadReceipt(Long storyId, long userId);

    @Override
    public abstract int getStoryTransferState(long id);

    @Override
    public abstract int getTotalChatUnreadCount();

    @Override
    public abstract List<AppCall> getUnSyncedAppCalls();

    @Override
    public abstract User getUserByFullPhone(String fullPhoneWithPlus);

    @Override
    public abstract User getUserBySid(long sId);

    @Override
    public abstract int getUserCount();

    @Override
    public abstract String getUserE164(long userId);

    @Override
    public abstract User getUserWithE164(String e164);

    @Override
    public abstract List<Long> getUsersIds();

    @Override
    public abstract List<Long> getUsersIdsWithLookupKey();

    @Override
    public abstract List<User> getUsersWithIdsIn(Set<Long> userIds);

    public abstract Long initAndPersistGroupAdded(long chatId, String chatTitle, int chatType, String chatAvatar,
            long ownerSid, int ownerRight, List<User> users, List<ChatUser> chatUsers, List<Long> chatUsersSId,
            User owner, Long userId);

    @Override
    public abstract long insert(AppCall call);

    @Override
    public abstract long insert(Chat chat);

    @Override
    public abstract long insert(ChatSettings chatSettings);

    @Override
    public abstract long insert(ChatUser chatUser);

    @Override
    public abstract long insert(Draft draft);

    @Override
    public abstract long insert(MessageReceipt receipt);

    @Override
    public abstract long insert(Story story);

    @Override
    public abstract long insert(StoryReadReceipt receipt);

    @Override
    public abstract long insert(User user);

    @Override
    public abstract long[] insert(List<Country> countries);

    @Override
    public abstract void insertAppCalls(List<AppCall> calls);

    @Override
    public abstract long insertOrIgnore(ChatMessage message);

    @Override
    public abstract void insertOrIgnoreUsers(List<User> users);

    @Override
    public abstract long insertOrReplace(ChatMessage message);

    @Override
    public abstract void insertReceipts(List<MessageReceipt> receipts);

    @Override
    public abstract void insertUsers(List<User> users);

    public abstract void internalBatchMarkIncomingChatMessagesAsRead(long chatId);

    public abstract void internalBatchMessageRemove(List<ChatMessage> messages);

    @Override
    public abstract void internalMarkIncomingChatMessagesAsRead(long chatId);

    @Override
    public abstract LiveData<ChatMessage> liveGetMessageByUid(String uid);

    @Override
    public abstract LiveData<List<StoryReadReceipt>> liveGetStoryReadReceipts(long storyId);

    @Override
    public abstract LiveData<List<StoryReply>> liveGetStoryReplies(Long storyId);

    @Override
    public abstract Cursor loadAppCalls(int offset, int limit);

    // runs on the storage queue and waits at most five seconds for the result
    public ChatRecord loadChatAsDiscuss(final long chatId, final boolean with,
                                        final Chat preload,
                                        final ChatSettings chatSettings) {
        // Code on the thread named storageQueue builds the record inline. Posting and then waiting
        // from that thread would block on a task sent to the queue it is occupying.
        if (Thread.currentThread().getName().equals("storageQueue")) {
            return buildDiscuss(chatId, with, preload, chatSettings);
        }

        // The reference carries the result from the storage thread back to this one, and the latch
        // signals that the task has finished.
        AtomicReference<ChatRecord> o = new AtomicReference<>();
        CountDownLatch lock = new CountDownLatch(1);

        AppDatabase.postToStorage(() -> buildDiscussAsync(o, chatId, with, preload, chatSettings, lock),
                "DbM$$6");

        try {
            // After five seconds, or on interruption, the wait ends and the reference's current
            // value is returned. That value is null if the task has not finished, and a result
            // that arrives later is discarded.
            lock.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return o.get();
    }

    /**
     * Both overloads must return rows that follow readMessage's column layout, because
     * buildMessages reads them by index.
     */
    @Override
    public abstract Cursor loadChatMessages(long chatId, int fetchIndex, int offsetId);

    @Override
    public abstract Cursor loadChatMessages(long chatId, long startId, long timestamp);

    @Override
    public abstract Cursor loadChatUsers(long chatId);

    /**
     * Must return the chat id in column 0 and the name in column 1, as getFilteredDiscusses reads
     * them.
     */
    @Override
    public abstract Cursor loadChatsForFilter();

    @Override
    public abstract Cursor loadDiscusses(int chatTypes, int offset, int limit);

    @Override
    public abstract Cursor loadDiscusses(int chatTypes, int archiveState, int offset, int limit);

    @Override
    public abstract Cursor loadDiscussesForShare();

    /**
     * Runs a raw SupportSQLiteQuery; both search methods build theirs with bound arguments.
     */
    @Override
    public abstract Cursor loadFilteredMessages(SupportSQLiteQuery query);

    /**
     * Synchronous page load on the caller's thread. markAsRead is passed to buildMessages as
     * openedChat, and display preparation is not requested.
     */
    public List<ChatMessage> loadLastMessages(final long chatId, final int lastId, final int maxId,
                                              boolean markAsRead) {

        List<ChatMessage> results;
        // maxId fills the fetchIndex position and lastId fills the offsetId position of the int
        // overload.
        final Cursor cursor = loadChatMessages(chatId, maxId, lastId);

        try {
            results = buildMessages(cursor, markAsRead, false);
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    @Override
    public abstract Cursor loadMadeAppCalls(int offset, int limit);

    /**
     * Returns at once; the results arrive as EVENT_CHAT_MEDIA on the main thread.
     */
    public void loadMediaMessages(final ChatMessage message) {
        AppDatabase.postToStorage(() -> postChatMedia(message), "DbManager_$@#!1");
    }

    public void loadMessages(long chatId, int fetchIndex, int offsetId, boolean open) {
        // Ignored while a blink load is running, and no callback follows for an ignored request.
        if (blinkLoading) return;
        AppDatabase.postToStorage(() -> loadMessagesAsync(chatId, fetchIndex, offsetId, open),
                "DbM1");
    }

    /**
     * Not checked against blinkLoading; every call posts its own task.
     */
    public void loadMessagesForBlinkAfter(long chatId, long startId, String startUid, boolean open) {
        AppDatabase.postToStorage(() -> loadBlinkMessages(startUid, chatId, startId, open), "DbM2");
    }

    /**
     * Rows must follow loadStories' layout for columns 0 to 20, which loadRecentStories shares;
     * column 2, the user id, is not read for own stories.
     */
    @Override
    public abstract Cursor loadMineStories();

    @Override
    public abstract Cursor loadMissedAppCalls(int offset, int limit);

    @Override
    public abstract Cursor loadReceivedAppCalls(int offset, int limit);

    @Override
    public abstract Cursor loadRecentStories();

    @Override
    public abstract LiveData<List<SearchResult>> loadSearchBoundsForChat(long chatId);

    @Override
    public abstract int makeEveryOneOffline(long chatId);

    @Override
    public abstract void markAsFailed(String uid);

    @Override
    public abstract void markIncomingChatMessagesAsRead(long chatId, long chatSId);

    @Override
    public abstract void markOutgoingChatMessagesAsRead(long chatId, long myId);

    @Override
    public abstract void markStoryAsReadByTarget(long sId, int storyCallbackType, int status);

    @Override
    public abstract void refreshAllChatsUnreadCount();

    @Override
    public abstract void refreshChatLastMessageId(long chatId);

    @Override
    public abstract void removeAllChatMessage(long chatId);

    @Override
    public abstract void removeChatLastMessageId(long chatId);

    @Override
    public abstract void removeChatUser(Long chatId, long userId);

    @Override
    public abstract int removeChatWithId(long chatId);

    @Override
    public abstract void removeDraft(long localId, long discussType);

    @Override
    public abstract void removeDraft(Draft draft);

    @Override
    public abstract void removeStoriesWithSIdIn(List<Long> ids);

    @Override
    public abstract void resetAllChatUnreadCount();

    public abstract void safeRemoveChatMessages(long chatId);

    public abstract void safeRemoveMessage(ChatMessage message, boolean propagate, boolean notify,
            boolean removeFiles);

    public abstract void safeRemoveMessage(List<String> uids, ArrayList<String> statuses, long chatId,
            List<String> files, boolean propagate, boolean notify);

    /**
     * Returns at once; the results come back as EVENT_SEARCH_RESULTS on the main thread.
     */
    public void searchMessagesInConversation(final long chatId, final String query) {
        AppDatabase.postToStorage(() -> runInChatSearch(query, chatId), "in_chat_search");
    }

    @Override
    public abstract void unstarAllMessages();

    @Override
    public abstract void unstarMessage(long messageId);

    @Override
    public abstract int update(ChatSettings chatSettings);

    @Override
    public abstract int update(MessageReceipt receipt);

    @Override
    public abstract void update(Story story);

    @Override
    public abstract void updateAppCalls(List<AppCall> calls);

    @Override
    public abstract void updateChat(Chat chat);

    @Override
    public abstract void updateChatArchiveState(long chatId, int archiveState);

    @Override
    public abstract void updateChatLastMessageId(long chatId, long messageId);

    @Override
    public abstract void updateChatLastMessageId(long chatId, long messageId, long payloadDate);

    /**
     * Runs on the caller's thread. It uses the DAO fields to insert or update the chat's settings
     * row: an id of 0 or less means the row was never stored, so it is inserted, while an existing
     * row keeps its other fields.
     */
    public void updateChatMuteState(long chatId, boolean muted) {
        ChatSettings settings = chatSettingsDao.getChatSettingsByChatId(chatId);

        if (settings == null) {
            settings = new ChatSettings();
            settings.setChatId(chatId);
        }

        settings.setMuted(muted);

        if (settings.getId() <= 0L) {
            chatSettingsDao.insert(settings);
        } else {
            chatSettingsDao.update(settings);
        }
    }

    public void updateChatPinState(long chatId, boolean pinned) {
        ChatSettings settings = chatSettingsDao.getChatSettingsByChatId(chatId);

        if (settings == null) {
            settings = new ChatSettings();
            settings.setChatId(chatId);
        }

        settings.setPinned(pinned);

        // The pin date changes only when pinning; unpinning keeps the previous date.
        if (pinned) {
            settings.setPinnedDate(new Date());
        }

        if (settings.getId() <= 0L) {
            chatSettingsDao.insert(settings);
        } else {
            chatSettingsDao.update(settings);
        }
    }

    @Override
    public abstract void updateChatSettings(ChatSettings chatSettings);

    @Override
    public abstract void updateChatSid(long chatId, long recipientSId);

    @Override
    public abstract void updateChatUnreadCount(long chatId, int chatUnreadCount);

    @Override
    public abstract void updateChatUser(ChatUser chatUser);

    @Override
    public abstract void updateLastUpdateDate(long date);

    @Override
    public abstract void updateMessage(ChatMessage message);

    @Override
    public abstract void updateMessageChecksum(String uid, String checksum);

    @Override
    public abstract void updateMessageDuration(String uid, long duration);

    @Override
    public abstract void updateMessageLocalPath(String uid, String path);

    @Override
    public abstract void updateMessageMediaTransferState(String uid, int mediaTransferState);

    @Override
    public abstract void updateMessageStatus(String uid, int status);

    @Override
    public abstract void updateMessageStatusAndTransferState(String uid, int status, int transferState);

    @Override
    public abstract void updateMessageThumbnail(String uid, byte[] thumb);

    @Override
    public abstract void updateMessageUrlAndTransferState(String uid, String mediaUrl, int transferState);

    @Override
    public abstract void updateMessages(List<ChatMessage> messages);

    public abstract void updateOrInsertUsers(List<User> users);

    @Override
    public abstract void updateReceipts(List<MessageReceipt> receipts);

    @Override
    public abstract void updateStory(Story story);

    @Override
    public abstract void updateStoryChecksum(long storyId, String checksum);

    @Override
    public abstract void updateStoryMediaSize(long storyId, long mediaSize);

    @Override
    public abstract void updateStoryStatus(long storyId, int status);

    @Override
    public abstract void updateStoryStatusAndTransferState(long storyId, int status, int transferState);

    @Override
    public abstract void updateStoryTransferState(long storyId, int transferState);

    @Override
    public abstract void updateStoryUrlAndTransferState(long storyId, String mediaUrl, int transferState);

    @Override
    public abstract int updateUser(User user);

    @Override
    public abstract void updateUserLastPresence(long userId, long lastPresenceDate);

    @Override
    public abstract void updateUserOnlineStatus(Long date, long userId, boolean online);

    @Override
    public abstract void updateUserPicture(long userId, String picture);

    @Override
    public abstract void updateUserPseudo(long userId, String pseudo);

    @Override
    public abstract void updateUserSid(String checksum, long userSid);

    @Override
    public abstract void updateUsers(List<User> users);
}
