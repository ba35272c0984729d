/*
 * Implements the DbManager contract by forwarding each call, with its arguments in the same order,
 * to one DAO field inherited from the superclass and returning that DAO's result unchanged. No
 * state, locking, threading, validation or transaction handling lives here, so ordering rules and
 * null behaviour belong to the receiving DAO. Routing follows the field actually called, not its
 * name: AppCall rows go to attachmentDao, chat rows mostly to discussDao, User rows to storyDao,
 * Story rows to draftDao, Draft rows to countryDao, Country rows to chatDao and MessageReceipt
 * rows to userDao. The multi-step batch and group operations at the end go to callDao.
 */
package com.cyvevo.ondjoss.data.db;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.data.contact.model.Contact;
import com.cyvevo.ondjoss.data.db.entity.AppCall;
import com.cyvevo.ondjoss.data.db.entity.Chat;
import com.cyvevo.ondjoss.data.db.entity.ChatSettings;
import com.cyvevo.ondjoss.data.db.entity.ChatUser;
import com.cyvevo.ondjoss.data.db.entity.Country;
import com.cyvevo.ondjoss.data.db.entity.Draft;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.db.entity.MessageReceipt;
import com.cyvevo.ondjoss.data.db.entity.Story;
import com.cyvevo.ondjoss.data.db.entity.StoryReadReceipt;
import com.cyvevo.ondjoss.data.db.entity.User;
import com.cyvevo.ondjoss.data.db.model.MessageUrl;
import com.cyvevo.ondjoss.data.db.model.SearchResult;
import com.cyvevo.ondjoss.data.db.model.StoryReply;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Forwards every database operation to the matching DAO, or to the helper that runs multi-step batches.
 */
public class DbManager_Imp extends DbManager {
    /**
     * Hands the Context straight to the DbManager constructor and does nothing else. No method
     * below checks a DAO field for null, so each forward relies on that field being set by the
     * time it is called.
     */
    public DbManager_Imp(Context context) {
        super(context);
    }

    /**
     * Call-log writes go to attachmentDao. The whole list is passed as one argument, so any
     * per-item handling is left to the DAO.
     */
    @Override
    public void updateAppCalls(List<AppCall> calls) {
        this.attachmentDao.updateAppCalls(calls);
    }

    /**
     * One of several insert overloads. Java picks the target by the argument's static type, so
     * insert(call) with an AppCall lands here and returns attachmentDao's long. A bare
     * insert(null) does not compile, because no overload is more specific than the others.
     */
    @Override
    public long insert(AppCall call) {
        return this.attachmentDao.insert(call);
    }

    @Override
    public void insertAppCalls(List<AppCall> calls) {
        this.attachmentDao.insertAppCalls(calls);
    }

    @Override
    public void deleteAppCall(AppCall call) {
        this.attachmentDao.deleteAppCall(call);
    }

    /**
     * The four call counters return a primitive int straight from attachmentDao and differ only in
     * which DAO method they invoke. Nothing is cached here, so every call reaches the DAO again.
     */
    @Override
    public int getMissedAppCallsCount() {
        return this.attachmentDao.getMissedAppCallsCount();
    }

    @Override
    public int getMadeAppCallsCount() {
        return this.attachmentDao.getMadeAppCallsCount();
    }

    @Override
    public int getReceivedAppCallsCount() {
        return this.attachmentDao.getReceivedAppCallsCount();
    }

    @Override
    public int getAppCallsCount() {
        return this.attachmentDao.getAppCallsCount();
    }

    @Override
    public void clearCallsTable() {
        this.attachmentDao.clearCallsTable();
    }

    /**
     * Returns the DAO's list as is. This class keeps no copy, so the caller receives the same list
     * object the DAO returned.
     */
    @Override
    public List<AppCall> getUnSyncedAppCalls() {
        return this.attachmentDao.getUnSyncedAppCalls();
    }

    /**
     * The four call-loading methods return a Cursor that this class neither reads nor closes; the
     * caller owns it and must close it after use. selector and offset are forwarded unaltered and
     * in the same order.
     */
    @Override
    public Cursor loadAppCalls(int selector, int offset) {
        return this.attachmentDao.loadAppCalls(selector, offset);
    }

    @Override
    public Cursor loadMissedAppCalls(int selector, int offset) {
        return this.attachmentDao.loadMissedAppCalls(selector, offset);
    }

    @Override
    public Cursor loadMadeAppCalls(int selector, int offset) {
        return this.attachmentDao.loadMadeAppCalls(selector, offset);
    }

    @Override
    public Cursor loadReceivedAppCalls(int selector, int offset) {
        return this.attachmentDao.loadReceivedAppCalls(selector, offset);
    }

    @Override
    public Chat getPrivateChat(long recipientId) {
        return this.discussDao.getPrivateChat(recipientId);
    }

    /**
     * Returns a boxed Long unchanged. If the DAO yields null, assigning the result to a primitive
     * long throws NullPointerException during unboxing, so callers should test for null first.
     */
    @Override
    public Long getPrivateChatId(long recipientId) {
        return this.discussDao.getPrivateChatId(recipientId);
    }

    /**
     * The two getDiscussesCount overloads are told apart by arity: one int selects this form, two
     * ints select the form below. Both forward to discussDao.
     */
    @Override
    public int getDiscussesCount(int errorCount) {
        return this.discussDao.getDiscussesCount(errorCount);
    }

    @Override
    public int getDiscussesCount(int discussType, int selector) {
        return this.discussDao.getDiscussesCount(discussType, selector);
    }

    /**
     * The same boxed-Long rule as getPrivateChatId applies to this result.
     */
    @Override
    public Long getChatIdBySid(long sid) {
        return this.discussDao.getChatIdBySid(sid);
    }

    @Override
    public List<Chat> getRecentConversations() {
        return this.discussDao.getRecentConversations();
    }

    /**
     * refreshAllChatsUnreadCount and resetAllChatUnreadCount are separate no-argument discussDao
     * calls. This class imposes no order between them, so any required sequence is up to the
     * caller.
     */
    @Override
    public void refreshAllChatsUnreadCount() {
        this.discussDao.refreshAllChatsUnreadCount();
    }

    @Override
    public void resetAllChatUnreadCount() {
        this.discussDao.resetAllChatUnreadCount();
    }

    /**
     * Unlike getChatIdBySid, this returns a primitive long, so no null can reach the caller from
     * this method.
     */
    @Override
    public long geSidForChat(long chatId) {
        return this.discussDao.geSidForChat(chatId);
    }

    /**
     * loadDiscusses is overloaded by arity, and the four-argument form adds excludedDiscussId.
     * Both return a caller-owned Cursor from discussDao.
     */
    @Override
    public Cursor loadDiscusses(int discussionType, int selector, int offset) {
        return this.discussDao.loadDiscusses(discussionType, selector, offset);
    }

    @Override
    public Cursor loadDiscusses(int discussionType, int selector, int offset, int excludedDiscussId) {
        return this.discussDao.loadDiscusses(discussionType, selector, offset, excludedDiscussId);
    }

    @Override
    public Cursor loadDiscussesForShare() {
        return this.discussDao.loadDiscussesForShare();
    }

    @Override
    public Cursor loadChatsForFilter() {
        return this.discussDao.loadChatsForFilter();
    }

    @Override
    public void updateChat(Chat chat) {
        this.discussDao.updateChat(chat);
    }

    @Override
    public void updateLastUpdateDate(long chatId) {
        this.discussDao.updateLastUpdateDate(chatId);
    }

    @Override
    public long insert(Chat chat) {
        return this.discussDao.insert(chat);
    }

    @Override
    public void updateChatArchiveState(long chatId, int archiveState) {
        this.discussDao.updateChatArchiveState(chatId, archiveState);
    }

    /**
     * updateChatLastMessageId exists with and without a timestamp. A three-argument call such as
     * (5L, 42L, 1000L) binds here and a two-argument call binds to the next method; each reaches
     * the matching discussDao overload.
     */
    @Override
    public void updateChatLastMessageId(long chatId, long messageId, long timestamp) {
        this.discussDao.updateChatLastMessageId(chatId, messageId, timestamp);
    }

    @Override
    public void updateChatLastMessageId(long chatId, long messageId) {
        this.discussDao.updateChatLastMessageId(chatId, messageId);
    }

    @Override
    public void refreshChatLastMessageId(long chatId) {
        this.discussDao.refreshChatLastMessageId(chatId);
    }

    @Override
    public void removeChatLastMessageId(long chatId) {
        this.discussDao.removeChatLastMessageId(chatId);
    }

    @Override
    public void updateChatUnreadCount(long chatId, int count) {
        this.discussDao.updateChatUnreadCount(chatId, count);
    }

    @Override
    public Chat getChatById(long chatId) {
        return this.discussDao.getChatById(chatId);
    }

    @Override
    public Chat getChatBySid(long chatSid) {
        return this.discussDao.getChatBySid(chatSid);
    }

    /**
     * The two deleteChatWithId overloads route to different DAOs. A List<Long> argument goes to
     * discussDao here, while a single long id goes to callDao further down, so passing
     * Arrays.asList(id) instead of id reaches different code.
     */
    @Override
    public void deleteChatWithId(List<Long> chatIds) {
        this.discussDao.deleteChatWithId(chatIds);
    }

    /**
     * Returns the int reported by discussDao, unlike the void deleteChatWithId forms.
     */
    @Override
    public int removeChatWithId(long chatId) {
        return this.discussDao.removeChatWithId(chatId);
    }

    @Override
    public void updateChatSid(long ChatId, long chatSid) {
        this.discussDao.updateChatSid(ChatId, chatSid);
    }

    /**
     * This single-id delete and deleteChatWithSId go to callDao, so they run through callDao's
     * implementation rather than discussDao's.
     */
    @Override
    public void deleteChatWithId(long chatId) {
        this.callDao.deleteChatWithId(chatId);
    }

    @Override
    public void deleteChatWithSId(long chatSId) {
        this.callDao.deleteChatWithSId(chatSId);
    }

    @Override
    public void clearChatTable() {
        this.discussDao.clearChatTable();
    }

    /**
     * Chat membership calls go to chatUserDao. getChatActiveRecipientsIds passes myId through as
     * its second argument and leaves its use to the DAO.
     */
    @Override
    public int getChatActivesUsersCount(long chatId) {
        return this.chatUserDao.getChatActivesUsersCount(chatId);
    }

    @Override
    public long insert(ChatUser user) {
        return this.chatUserDao.insert(user);
    }

    @Override
    public List<Long> getChatActiveRecipientsIds(long chatId, long myId) {
        return this.chatUserDao.getChatActiveRecipientsIds(chatId, myId);
    }

    /**
     * getChatUsers and removeChatUser take the chat id as a boxed Long. A null compiles here and
     * is handed to chatUserDao as null.
     */
    @Override
    public List<ChatUser> getChatUsers(Long chatId) {
        return this.chatUserDao.getChatUsers(chatId);
    }

    @Override
    public void updateChatUser(ChatUser user) {
        this.chatUserDao.updateChatUser(user);
    }

    @Override
    public void removeChatUser(Long chatId, long userId) {
        this.chatUserDao.removeChatUser(chatId, userId);
    }

    @Override
    public ChatUser getFullChatUser(long chatId, long userId) {
        return this.chatUserDao.getFullChatUser(chatId, userId);
    }

    /**
     * Returns a Cursor the caller must close; this class does not read it.
     */
    @Override
    public Cursor loadChatUsers(long chatId) {
        return this.chatUserDao.loadChatUsers(chatId);
    }

    /**
     * The LiveData getters below return the DAO's object without attaching an observer. No value
     * is delivered until the caller observes it.
     */
    @Override
    public LiveData<Integer> getLiveGroupsDiscussCount() {
        return this.discussDao.getLiveGroupsDiscussCount();
    }

    /**
     * contactId is boxed while myId is primitive; both are forwarded in order.
     */
    @Override
    public LiveData<List<Chat>> getLiveCommonChat(long myId, Long contactId) {
        return this.discussDao.getLiveCommonChat(myId, contactId);
    }

    @Override
    public LiveData<Chat> getLiveChatById(long chatId) {
        return this.discussDao.getLiveChatById(chatId);
    }

    @Override
    public LiveData<Integer> getLiveArchivedDiscussCount() {
        return this.discussDao.getLiveArchivedDiscussCount();
    }

    /**
     * Returns a plain int, not LiveData, so it reflects the table only at the moment of the call.
     */
    @Override
    public int getTotalChatUnreadCount() {
        return this.discussDao.getTotalChatUnreadCount();
    }

    @Override
    public LiveData<Integer> getLiveBadgedChatCount() {
        return this.discussDao.getLiveBadgedChatCount();
    }

    @Override
    public LiveData<Chat> getRecipientChat(long recipientId) {
        return this.discussDao.getRecipientChat(recipientId);
    }

    @Override
    public LiveData<ChatUser> getLiveChatUser(long chatId, long userId) {
        return this.chatUserDao.getLiveChatUser(chatId, userId);
    }

    /**
     * ChatSettings has three write paths: insert returns a long, update returns chatSettingsDao's
     * int, and updateChatSettings returns nothing. Each maps to a separate DAO method.
     */
    @Override
    public long insert(ChatSettings settings) {
        return this.chatSettingsDao.insert(settings);
    }

    @Override
    public int update(ChatSettings settings) {
        return this.chatSettingsDao.update(settings);
    }

    @Override
    public void updateChatSettings(ChatSettings chatSettings) {
        this.chatSettingsDao.updateChatSettings(chatSettings);
    }

    /**
     * Settings can be looked up by chat and user together, or by chat id alone below. Both return
     * the DAO's object reference unchanged.
     */
    @Override
    public ChatSettings getChatSettings(long chatId, long userId) {
        return this.chatSettingsDao.getChatSettings(chatId, userId);
    }

    @Override
    public ChatSettings getChatSettingsByChatId(long chatId) {
        return this.chatSettingsDao.getChatSettingsByChatId(chatId);
    }

    /**
     * User table operations are routed to storyDao, including inserts, updates, lookups by phone,
     * E164 or sid, and the online-status writes.
     */
    @Override
    public void insertOrIgnoreUsers(List<User> users) {
        this.storyDao.insertOrIgnoreUsers(users);
    }

    @Override
    public int clearUserTable() {
        return this.storyDao.clearUserTable();
    }

    @Override
    public User getUserByFullPhone(String phone) {
        return this.storyDao.getUserByFullPhone(phone);
    }

    @Override
    public User getUserWithE164(String e164) {
        return this.storyDao.getUserWithE164(e164);
    }

    @Override
    public User getUserBySid(long sid) {
        return this.storyDao.getUserBySid(sid);
    }

    @Override
    public int getUserCount() {
        return this.storyDao.getUserCount();
    }

    @Override
    public String getUserE164(long userId) {
        return this.storyDao.getUserE164(userId);
    }

    @Override
    public List<Long> getOnlineUsersSid() {
        return this.storyDao.getOnlineUsersSid();
    }

    /**
     * updateUser returns an int from storyDao, while updateUsers on a list returns nothing.
     */
    @Override
    public int updateUser(User user) {
        return this.storyDao.updateUser(user);
    }

    @Override
    public long insert(User user) {
        return this.storyDao.insert(user);
    }

    @Override
    public void updateUsers(List<User> users) {
        this.storyDao.updateUsers(users);
    }

    @Override
    public void insertUsers(List<User> users) {
        this.storyDao.insertUsers(users);
    }

    /**
     * updateUserSid takes the sid as a String followed by the user id. updateUserPseudo and
     * updateUserPicture instead put a long sid first, so argument order must match each signature.
     */
    @Override
    public void updateUserSid(String sId, long userId) {
        this.storyDao.updateUserSid(sId, userId);
    }

    @Override
    public void updateUserPseudo(long sId, String pseudo) {
        this.storyDao.updateUserPseudo(sId, pseudo);
    }

    @Override
    public void updateUserPicture(long sId, String url) {
        this.storyDao.updateUserPicture(sId, url);
    }

    @Override
    public void updateUserLastPresence(long userId, long lastPresence) {
        this.storyDao.updateUserLastPresence(userId, lastPresence);
    }

    /**
     * userId is boxed as Long while presence stays primitive; all three values go to storyDao in
     * order.
     */
    @Override
    public void updateUserOnlineStatus(Long userId, long presence, boolean online) {
        this.storyDao.updateUserOnlineStatus(userId, presence, online);
    }

    @Override
    public LiveData<User> getLiveUserById(long userId) {
        return this.storyDao.getLiveUserById(userId);
    }

    @Override
    public List<Long> getUsersIdsWithLookupKey() {
        return this.storyDao.getUsersIdsWithLookupKey();
    }

    @Override
    public List<Long> getUsersIds() {
        return this.storyDao.getUsersIds();
    }

    /**
     * The argument is a Set, so the ids passed cannot contain duplicates. The Set is handed to the
     * DAO as is.
     */
    @Override
    public List<User> getUsersWithIdsIn(Set<Long> ids) {
        return this.storyDao.getUsersWithIdsIn(ids);
    }

    /**
     * Story writes go to draftDao. updateStory and update(Story) are separate DAO methods.
     * update(Story) is void, unlike update(ChatSettings) and update(MessageReceipt), which return
     * int.
     */
    @Override
    public void updateStory(Story story) {
        this.draftDao.updateStory(story);
    }

    @Override
    public void update(Story story) {
        this.draftDao.update(story);
    }

    @Override
    public void updateStoryUrlAndTransferState(long storySid, String url, int tranferState) {
        this.draftDao.updateStoryUrlAndTransferState(storySid, url, tranferState);
    }

    @Override
    public List<Story> getStoriesWithIdsIn(List<Long> ids) {
        return this.draftDao.getStoriesWithIdsIn(ids);
    }

    @Override
    public void removeStoriesWithSIdIn(List<Long> storyIds) {
        this.draftDao.removeStoriesWithSIdIn(storyIds);
    }

    @Override
    public long insert(Story story) {
        return this.draftDao.insert(story);
    }

    /**
     * sId is an int here, while most story methods take long sids. A long value must be cast
     * before calling, which truncates it: for example, 4294967297L becomes 1.
     */
    @Override
    public void markStoryAsReadByTarget(long storyId, int type, int sId) {
        this.draftDao.markStoryAsReadByTarget(storyId, type, sId);
    }

    @Override
    public void deleteStoryWithId(long storyId) {
        this.draftDao.deleteStoryWithId(storyId);
    }

    @Override
    public void updateStoryStatus(long storySid, int status) {
        this.draftDao.updateStoryStatus(storySid, status);
    }

    /**
     * Story read receipts go to storyReadDao for insert and lookups. batchMarkStoryAsRead and
     * getStoryReadDate go to draftDao instead.
     */
    @Override
    public long insert(StoryReadReceipt readReceipt) {
        return this.storyReadDao.insert(readReceipt);
    }

    @Override
    public void deleteStories(List<Story> stories) {
        this.draftDao.deleteStories(stories);
    }

    @Override
    public void updateStoryTransferState(long storySid, int transferState) {
        this.draftDao.updateStoryTransferState(storySid, transferState);
    }

    @Override
    public Date getStoryReadDate(long storySid) {
        return this.draftDao.getStoryReadDate(storySid);
    }

    /**
     * storySid is boxed and userId primitive; both are forwarded unchanged.
     */
    @Override
    public StoryReadReceipt getStoryReadReceipt(Long storySid, long userId) {
        return this.storyReadDao.getStoryReadReceipt(storySid, userId);
    }

    @Override
    public LiveData<List<StoryReadReceipt>> liveGetStoryReadReceipts(long storySid) {
        return this.storyReadDao.liveGetStoryReadReceipts(storySid);
    }

    @Override
    public void batchMarkStoryAsRead(long storySid, long userId) {
        this.draftDao.batchMarkStoryAsRead(storySid, userId);
    }

    @Override
    public Story getStoryById(long storyId) {
        return this.draftDao.getStoryById(storyId);
    }

    @Override
    public Story getStoryBySId(long storySid) {
        return this.draftDao.getStoryBySId(storySid);
    }

    /**
     * Returns a boxed Long, so a null result must be checked before unboxing.
     */
    @Override
    public Long getStoryIdBySId(long storySid) {
        return this.draftDao.getStoryIdBySId(storySid);
    }

    @Override
    public void updateStoryStatusAndTransferState(long sId, int status, int transferState) {
        this.draftDao.updateStoryStatusAndTransferState(sId, status, transferState);
    }

    @Override
    public void updateStoryMediaSize(long sId, long mediaSize) {
        this.draftDao.updateStoryMediaSize(sId, mediaSize);
    }

    /**
     * ownerOrTargetId is a boxed Long, so null is accepted at compile time and forwarded.
     */
    @Override
    public LiveData<List<StoryReply>> liveGetStoryReplies(Long ownerOrTargetId) {
        return this.draftDao.liveGetStoryReplies(ownerOrTargetId);
    }

    @Override
    public int getStoryTransferState(long storyId) {
        return this.draftDao.getStoryTransferState(storyId);
    }

    @Override
    public void updateStoryChecksum(long sId, String checksum) {
        this.draftDao.updateStoryChecksum(sId, checksum);
    }

    /**
     * Both story loaders return a Cursor that the caller must close.
     */
    @Override
    public Cursor loadMineStories() {
        return this.draftDao.loadMineStories();
    }

    @Override
    public Cursor loadRecentStories() {
        return this.draftDao.loadRecentStories();
    }

    /**
     * Sits among the story methods but reads through storyDao like the other User queries.
     */
    @Override
    public List<User> getRegisteredUsers() {
        return this.storyDao.getRegisteredUsers();
    }

    /**
     * Draft rows go to countryDao: insert, the two removeDraft overloads, getGroupDraft,
     * getOTODraft and the table clear.
     */
    @Override
    public long insert(Draft draft) {
        return this.countryDao.insert(draft);
    }

    /**
     * removeDraft is overloaded by (chatId, senderId) and by Draft object; the argument types
     * decide which DAO method runs.
     */
    @Override
    public void removeDraft(long chatId, long senderId) {
        this.countryDao.removeDraft(chatId, senderId);
    }

    @Override
    public void removeDraft(Draft draft) {
        this.countryDao.removeDraft(draft);
    }

    @Override
    public Draft getGroupDraft(long chatId) {
        return this.countryDao.getGroupDraft(chatId);
    }

    @Override
    public Draft getOTODraft(long senderId) {
        return this.countryDao.getOTODraft(senderId);
    }

    @Override
    public void clearDraftTable() {
        this.countryDao.clearDraftTable();
    }

    /**
     * Country rows go to chatDao. countriesNo returns a paging DataSource.Factory, not data; rows
     * load only when a paged list built from it asks for pages.
     */
    @Override
    public DataSource.Factory<Integer, Country> countriesNo() {
        return this.chatDao.countriesNo();
    }

    @Override
    public LiveData<List<Country>> getAllCountries() {
        return this.chatDao.getAllCountries();
    }

    @Override
    public long getFirstCountryId() {
        return this.chatDao.getFirstCountryId();
    }

    /**
     * The only insert here that returns long[]. It is picked over the single-entity overloads
     * whenever the argument's static type is List<Country>.
     */
    @Override
    public long[] insert(List<Country> countries) {
        return this.chatDao.insert(countries);
    }

    @Override
    public Country getCountryByIso(String iso) {
        return this.chatDao.getCountryByIso(iso);
    }

    /**
     * MessageReceipt rows go to userDao. The list writes are void, while the single update returns
     * int and the single insert returns a long.
     */
    @Override
    public void insertReceipts(List<MessageReceipt> messageReceipts) {
        this.userDao.insertReceipts(messageReceipts);
    }

    @Override
    public long insert(MessageReceipt messageReceipt) {
        return this.userDao.insert(messageReceipt);
    }

    @Override
    public void updateReceipts(List<MessageReceipt> receipts) {
        this.userDao.updateReceipts(receipts);
    }

    @Override
    public int update(MessageReceipt receipt) {
        return this.userDao.update(receipt);
    }

    @Override
    public MessageReceipt getMessageReceipt(long messageId, long userId) {
        return this.userDao.getMessageReceipt(messageId, userId);
    }

    @Override
    public LiveData<List<MessageReceipt>> getLiveMessageReceipt(long messageId) {
        return this.userDao.getLiveMessageReceipt(messageId);
    }

    /**
     * Message operations go to messageDao, keyed by numeric id or by String uid depending on the
     * method.
     */
    @Override
    public ChatMessage getMessageByID(long id) {
        return this.messageDao.getMessageByID(id);
    }

    @Override
    public ChatMessage getMessageByUID(String uid) {
        return this.messageDao.getMessageByUID(uid);
    }

    /**
     * insertOrReplace and insertOrIgnore further down are distinct messageDao methods. Both return
     * the DAO's long unchanged, and this class does not choose between them.
     */
    @Override
    public long insertOrReplace(ChatMessage message) {
        return this.messageDao.insertOrReplace(message);
    }

    /**
     * batchDeleteMessage goes straight to messageDao by uid list, whereas
     * internalBatchMessageRemove and both safeRemoveMessage overloads route through callDao.
     */
    @Override
    public void batchDeleteMessage(List<String> uids) {
        this.messageDao.batchDeleteMessage(uids);
    }

    @Override
    public void removeAllChatMessage(long chatId) {
        this.messageDao.removeAllChatMessage(chatId);
    }

    @Override
    public void deleteMessage(ChatMessage chatMessage) {
        this.messageDao.deleteMessage(chatMessage);
    }

    /**
     * Returns messageDao's int, unlike the void single-message deleteMessage.
     */
    @Override
    public int deleteMessages(List<ChatMessage> messages) {
        return this.messageDao.deleteMessages(messages);
    }

    @Override
    public void updateMessages(List<ChatMessage> messages) {
        this.messageDao.updateMessages(messages);
    }

    @Override
    public List<ChatMessage> getMessagesIn(List<String> uids) {
        return this.messageDao.getMessagesIn(uids);
    }

    @Override
    public void updateMessage(ChatMessage chatMessage) {
        this.messageDao.updateMessage(chatMessage);
    }

    @Override
    public void batchUpdateMessageFavoriteState(List<String> uids, int favoriteState) {
        this.messageDao.batchUpdateMessageFavoriteState(uids, favoriteState);
    }

    /**
     * Returns a boxed Long; callers must null-check it before unboxing.
     */
    @Override
    public Long getMessageId(String uid) {
        return this.messageDao.getMessageId(uid);
    }

    @Override
    public LiveData<ChatMessage> liveGetMessageByUid(String uid) {
        return this.messageDao.liveGetMessageByUid(uid);
    }

    @Override
    public List<ChatMessage> getAllUnreadMessages() {
        return this.messageDao.getAllUnreadMessages();
    }

    @Override
    public List<ChatMessage> getChatOutgoingSentUnreadMessages(long chatId, long myId) {
        return this.messageDao.getChatOutgoingSentUnreadMessages(chatId, myId);
    }

    @Override
    public void internalMarkIncomingChatMessagesAsRead(long chatId) {
        this.messageDao.internalMarkIncomingChatMessagesAsRead(chatId);
    }

    @Override
    public int getAbstractUnreadMessageFor(long chatId) {
        return this.messageDao.getAbstractUnreadMessageFor(chatId);
    }

    /**
     * Also a boxed Long, with the same unboxing rule.
     */
    @Override
    public Long getMessageTimeStamp(String uid) {
        return this.messageDao.getMessageTimeStamp(uid);
    }

    @Override
    public ChatMessage getLastSentMessage() {
        return this.messageDao.getLastSentMessage();
    }

    @Override
    public int getMessageStatus(String uid) {
        return this.messageDao.getMessageStatus(uid);
    }

    @Override
    public List<String> getChatMessageUids(long chatId) {
        return this.messageDao.getChatMessageUids(chatId);
    }

    /**
     * The mediaTypes list and lastChatId go to messageDao unchanged. An empty mediaTypes list is
     * passed as is, with no check here.
     */
    @Override
    public List<ChatMessage> getChatMediaMessages(long chatId, List<Integer> mediaTypes, long lastChatId) {
        return this.messageDao.getChatMediaMessages(chatId, mediaTypes, lastChatId);
    }

    @Override
    public List<ChatMessage> getImportantMessages() {
        return this.messageDao.getImportantMessages();
    }

    @Override
    public List<ChatMessage> getImportantMessagesForChat(long chatId) {
        return this.messageDao.getImportantMessagesForChat(chatId);
    }

    @Override
    public List<Long> getChatUnreadMessagesAuthors(long chatId) {
        return this.messageDao.getChatUnreadMessagesAuthors(chatId);
    }

    /**
     * markIncomingChatMessagesAsRead and markOutgoingChatMessagesAsRead share the same (chatId,
     * senderId) signature, so swapping them compiles silently; only the method name picks the
     * direction.
     */
    @Override
    public void markIncomingChatMessagesAsRead(long chatId, long senderId) {
        this.messageDao.markIncomingChatMessagesAsRead(chatId, senderId);
    }

    @Override
    public void markOutgoingChatMessagesAsRead(long chatId, long senderId) {
        this.messageDao.markOutgoingChatMessagesAsRead(chatId, senderId);
    }

    /**
     * Reads through discussDao even though it sits among the message methods.
     */
    @Override
    public int getChatUnreadCount(long chatId) {
        return this.discussDao.getChatUnreadCount(chatId);
    }

    @Override
    public void updateMessageStatus(String uid, int status) {
        this.messageDao.updateMessageStatus(uid, status);
    }

    @Override
    public long insertOrIgnore(ChatMessage chatMessage) {
        return this.messageDao.insertOrIgnore(chatMessage);
    }

    @Override
    public void markAsFailed(String uid) {
        this.messageDao.markAsFailed(uid);
    }

    @Override
    public void clearMessageTable() {
        this.messageDao.clearMessageTable();
    }

    @Override
    public void updateMessageChecksum(String uid, String checksum) {
        this.messageDao.updateMessageChecksum(uid, checksum);
    }

    @Override
    public void updateMessageStatusAndTransferState(String uid, int status, int transferState) {
        this.messageDao.updateMessageStatusAndTransferState(uid, status, transferState);
    }

    @Override
    public void unstarMessage(long messageId) {
        this.messageDao.unstarMessage(messageId);
    }

    @Override
    public void unstarAllMessages() {
        this.messageDao.unstarAllMessages();
    }

    @Override
    public LiveData<List<ChatMessage>> getChatMessagesLiveData(long chatId) {
        return this.messageDao.getChatMessagesLiveData(chatId);
    }

    @Override
    public LiveData<List<ChatMessage>> getLiveChatFilesMessages(long chatId) {
        return this.messageDao.getLiveChatFilesMessages(chatId);
    }

    /**
     * Both hash lookups take the same md5 string. The first returns plain strings and the second
     * returns MessageUrl models.
     */
    @Override
    public List<String> getDownloadedFileWithHash(String md5) {
        return this.messageDao.getDownloadedFileWithHash(md5);
    }

    @Override
    public List<MessageUrl> getMessagesUrlsWithHash(String md5) {
        return this.messageDao.getMessagesUrlsWithHash(md5);
    }

    /**
     * The byte array reference is handed over as is; no copy is made here.
     */
    @Override
    public void updateMessageThumbnail(String uid, byte[] thumbImage) {
        this.messageDao.updateMessageThumbnail(uid, thumbImage);
    }

    @Override
    public void updateMessageLocalPath(String uid, String fullPath) {
        this.messageDao.updateMessageLocalPath(uid, fullPath);
    }

    @Override
    public void updateMessageDuration(String uid, long duration) {
        this.messageDao.updateMessageDuration(uid, duration);
    }

    @Override
    public void updateMessageUrlAndTransferState(String uid, String fullUrl, int transferState) {
        this.messageDao.updateMessageUrlAndTransferState(uid, fullUrl, transferState);
    }

    @Override
    public LiveData<Integer> getLiveFavoriteMessageCount() {
        return this.messageDao.getLiveFavoriteMessageCount();
    }

    @Override
    public LiveData<SearchResult> getClosestSearchResult(long chatId, long messageId) {
        return this.messageDao.getClosestSearchResult(chatId, messageId);
    }

    @Override
    public LiveData<List<SearchResult>> loadSearchBoundsForChat(long chatId) {
        return this.messageDao.loadSearchBoundsForChat(chatId);
    }

    /**
     * The SupportSQLiteQuery is built by the caller and run as given. This class adds no arguments
     * or filtering, and the returned Cursor belongs to the caller.
     */
    @Override
    public Cursor loadFilteredMessages(SupportSQLiteQuery query) {
        return this.messageDao.loadFilteredMessages(query);
    }

    /**
     * Overloads resolve by argument types. loadChatMessages(id, 20, 0) with int arguments binds
     * here, but if either trailing argument is a long variable, Java picks the (long, long, long)
     * form below.
     */
    @Override
    public Cursor loadChatMessages(long chatId, int limit, int offset) {
        return this.messageDao.loadChatMessages(chatId, limit, offset);
    }

    @Override
    public Cursor loadChatMessages(long chatId, long messageId, long sinceId) {
        return this.messageDao.loadChatMessages(chatId, messageId, sinceId);
    }

    /**
     * Returns a boxed Integer, so a null result throws on unboxing into an int.
     */
    @Override
    public Integer getMessageMediaTransferState(String uid) {
        return this.messageDao.getMessageMediaTransferState(uid);
    }

    @Override
    public void updateMessageMediaTransferState(String uid, int transferState) {
        this.messageDao.updateMessageMediaTransferState(uid, transferState);
    }

    /**
     * From here on, the multi-step operations go to callDao, which receives the arguments in the
     * same order and produces any result.
     */
    @Override
    public void updateOrInsertUsers(List<User> users) {
        this.callDao.updateOrInsertUsers(users);
    }

    /**
     * Returns callDao's boolean. notify and runInMainThread are passed through, so whether and
     * where notification happens is decided there.
     */
    @Override
    public boolean createMessage(ChatMessage chatMessage, boolean notify, boolean runInMainThread) {
        return this.callDao.createMessage(chatMessage, notify, runInMainThread);
    }

    /**
     * This list-based overload forwards to callDao.safeRemoveMessages with all six arguments in
     * order. messageUids must be an ArrayList rather than any List to match this signature.
     */
    @Override
    public void safeRemoveMessage(List<String> fileNames, ArrayList<String> messageUids, long chatId, List<String> sharingId, boolean releaseSharingId, boolean notifyDb) {
        this.callDao.safeRemoveMessages(fileNames, messageUids, chatId, sharingId, releaseSharingId, notifyDb);
    }

    /**
     * Returns the Chat produced by callDao. creationDate is boxed, so null is accepted at compile
     * time.
     */
    @Override
    public Chat createInternalChatGroup(long myId, String groupName, List<Long> recipientsIds, String groupPicture, Long creationDate, int flags) {
        return this.callDao.createInternalChatGroup(myId, groupName, recipientsIds, groupPicture, creationDate, flags);
    }

    @Override
    public void internalBatchMarkIncomingChatMessagesAsRead(long chatId) {
        this.callDao.internalBatchMarkIncomingChatMessagesAsRead(chatId);
    }

    @Override
    public void internalBatchMessageRemove(List<ChatMessage> messages) {
        this.callDao.internalBatchMessageRemove(messages);
    }

    /**
     * oldEntries is a list of Pair<Object, Object>, so element types are not checked at compile
     * time. callDao receives it unchanged along with the emitter and service messages.
     */
    @Override
    public void batchPersistChatListSyncResult(List<Pair<Object, Object>> oldEntries, User emitter, List<ChatMessage> serviceMessages) {
        this.callDao.batchPersistChatListSyncResult(oldEntries, emitter, serviceMessages);
    }

    @Override
    public void batchProcessUserGroupRemoved(Chat chat, ChatUser myUser, Contact emitter) {
        this.callDao.batchProcessUserGroupRemoved(chat, myUser, emitter);
    }

    /**
     * The single-message overload, chosen when the first argument is a ChatMessage. The three
     * flags go to callDao in order.
     */
    @Override
    public void safeRemoveMessage(ChatMessage msg, boolean createServiceMessage, boolean recompute, boolean updateStorage) {
        this.callDao.safeRemoveMessage(msg, createServiceMessage, recompute, updateStorage);
    }

    @Override
    public void batchInternalAddUserToGroup(User managerUser, Chat chat, long managerId, int affiliation) {
        this.callDao.batchInternalAddUserToGroup(managerUser, chat, managerId, affiliation);
    }

    /**
     * batchProcessUserAdminRightUpdated and batchProcessGroupUpdated take managerId as an int,
     * whereas batchInternalAddUserToGroup and initAndPersistGroupAdded take a long. A long id
     * passed here must be cast and loses its upper 32 bits.
     */
    @Override
    public void batchProcessUserAdminRightUpdated(Chat chat, ChatUser modifiedUser, int managerId, int affiliation) {
        this.callDao.batchProcessUserAdminRightUpdated(chat, modifiedUser, managerId, affiliation);
    }

    @Override
    public void batchProcessGroupUpdated(Chat chat, int managerId, String groupName, String groupPicture, long creationDate) {
        this.callDao.batchProcessGroupUpdated(chat, managerId, groupName, groupPicture, creationDate);
    }

    /**
     * Forwards eleven arguments in order and returns callDao's boxed Long, which a caller must
     * null-check before unboxing.
     */
    @Override
    public Long initAndPersistGroupAdded(long myId, String groupName, int flags, String groupPicture, long managerId, int affiliation, List<User> receivedUsers, List<ChatUser> chatUsersList, List<Long> chatActiveRecipientsIds, User managerUser, Long creationDate) {
        return this.callDao.initAndPersistGroupAdded(myId, groupName, flags, groupPicture, managerId, affiliation, receivedUsers, chatUsersList, chatActiveRecipientsIds, managerUser, creationDate);
    }

    /**
     * Each message is paired with its receipt list here, whereas batchProcessChatUpdateSyncResult
     * below takes messages and receipts as two separate lists.
     */
    @Override
    public void batchProcessChatSyncResult(List<Pair<ChatMessage, List<MessageReceipt>>> messages, long myId) {
        this.callDao.batchProcessChatSyncResult(messages, myId);
    }

    @Override
    public void batchProcessChatUpdateSyncResult(List<ChatMessage> messages, List<MessageReceipt> receipts) {
        this.callDao.batchProcessChatUpdateSyncResult(messages, receipts);
    }

    /**
     * This removal goes through callDao, while removeAllChatMessage for the same chat id goes
     * straight to messageDao.
     */
    @Override
    public void safeRemoveChatMessages(long chatId) {
        this.callDao.safeRemoveChatMessages(chatId);
    }

    /**
     * Receives raw JSONArray data, and any parsing is left to callDao. batchUpdateUserPresences
     * below passes its argument on unchanged.
     */
    @Override
    public void batchPersistPresences(JSONArray users) {
        this.callDao.batchPersistPresences(users);
    }

    @Override
    public void batchUpdateUserPresences(d.e.d_2<Pair<Long, Boolean>> presences) {
        this.callDao.batchUpdateUserPresences(presences);
    }

    /**
     * Goes to storyDao, not callDao, and returns the DAO's int.
     */
    @Override
    public int makeEveryOneOffline(long presence) {
        return this.storyDao.makeEveryOneOffline(presence);
    }

    /**
     * Takes and returns a boxed Long. A null argument is forwarded as is, and a null result must
     * be checked before unboxing.
     */
    @Override
    public Long getChatSId(Long chatId) {
        return this.discussDao.getChatSId(chatId);
    }
}
