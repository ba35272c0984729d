/*
 * Supplies the app's concrete Room database. It lazily builds one shared instance of each of
 * twelve DAO implementations, empties all eleven tables on request, and lists those tables for an
 * InvalidationTracker. It also builds the SQLite open helper, whose RoomOpenHelper delegate
 * creates the schema at version 8, drops it, and checks on each open that every table, foreign key
 * and index matches the expected layout. Every DAO getter locks on this object and passes this
 * database into the DAO it constructs, so all DAOs share one database object. The eleven table
 * names appear in the CREATE, DROP, DELETE, tracker and validation code, and must be changed in
 * step across all of them.
 */
package com.cyvevo.ondjoss.data.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.cyvevo.ondjoss.data.db.dao.AppCacheDao;
import com.cyvevo.ondjoss.data.db.dao.AppCallDao;
import com.cyvevo.ondjoss.data.db.dao.AppCallDao2;
import com.cyvevo.ondjoss.data.db.dao.AppCallDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.ChatDao;
import com.cyvevo.ondjoss.data.db.dao.ChatDao2;
import com.cyvevo.ondjoss.data.db.dao.ChatDao3;
import com.cyvevo.ondjoss.data.db.dao.ChatDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.ChatSettingDao;
import com.cyvevo.ondjoss.data.db.dao.ChatSettingDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.ChatUserDao;
import com.cyvevo.ondjoss.data.db.dao.ChatUserDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.CountryDao;
import com.cyvevo.ondjoss.data.db.dao.CountryDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.DraftDao;
import com.cyvevo.ondjoss.data.db.dao.DraftDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.MessageDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.ReceiptDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.RecipientDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.StoryDao;
import com.cyvevo.ondjoss.data.db.dao.StoryDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.UserDaoImpl;
import com.cyvevo.ondjoss.data.db.dao.receipt.CallDao;
import com.cyvevo.ondjoss.data.db.dao.receipt.StoryReadReceiptDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Getter names, field names and constructed classes do not line up one to one. For example,
 * chatDao() builds a MessageDaoImpl held in field chatDao, while contactDao() builds a ChatDaoImpl
 * held in field messageDao. Follow each body rather than the name when tracing which
 * implementation a caller receives.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Filled on first call to receiptDao() with a StoryReadReceiptDaoImpl. Volatile so that a
     * thread reading a non-null value on the unlocked fast path also sees the object fully
     * constructed, not a partly initialised one.
     */
    private volatile CallDao storyReadReceiptDao;
    /**
     * Holds the ChatSettingDaoImpl built by storyReceiptDao().
     */
    private volatile ChatSettingDao chatSettingDao;
    /**
     * Holds the AppCallDaoImpl built by messageDao().
     */
    private volatile AppCallDao appCallDao;
    /**
     * Holds the ChatUserDaoImpl built by appCallDao(), typed as AppCallDao2.
     */
    private volatile AppCallDao2 chatUserDao;
    /**
     * Holds the StoryDaoImpl built by userDao().
     */
    private volatile StoryDao storyDao;
    /**
     * Holds the ReceiptDaoImpl built by countryDao(), typed as ChatDao3.
     */
    private volatile ChatDao3 receiptDao;
    /**
     * Holds the CountryDaoImpl built by msgSearchDao().
     */
    private volatile CountryDao countryDao;
    /**
     * Holds the MessageDaoImpl built by chatDao().
     */
    private volatile ChatDao chatDao;
    /**
     * Holds the ChatDaoImpl built by contactDao(), typed as ChatDao2.
     */
    private volatile ChatDao2 messageDao;
    /**
     * Holds the UserDaoImpl built by chatUserDao(), typed as ChatUserDao.
     */
    private volatile ChatUserDao userDao;
    /**
     * Holds the DraftDaoImpl built by storyDao().
     */
    private volatile DraftDao draftDao;
    /**
     * Holds the RecipientDaoImpl built by appCacheDao(), typed as AppCacheDao.
     */
    private volatile AppCacheDao recipientDao;

    /**
     * Returns a single MessageDaoImpl for the life of this database, using double-checked locking.
     * An unlocked read serves every call after the first, and only the first caller to take the
     * lock runs the constructor. Two threads calling at once therefore still share one DAO.
     */
    @Override
    public ChatDao chatDao() {
        ChatDao chatDao;
        // No code in this class ever sets these fields back to null, so once a value is seen here
        // it can be returned without locking.
        if (this.chatDao != null) {
            return this.chatDao;
        }
        // All twelve getters synchronize on this same object, so first-time creation of one DAO
        // briefly blocks first-time creation of any other.
        synchronized (this) {
            // Re-checked under the lock: if two threads both saw null above, the second to enter
            // finds the field set and skips the constructor.
            if (this.chatDao == null) {
                this.chatDao = new MessageDaoImpl(this);
            }
            // Copied to a local while still holding the lock, so the value returned is exactly the
            // one this block saw or created.
            chatDao = this.chatDao;
        }
        return chatDao;
    }

    /**
     * Same lazy pattern as chatDao(), but it constructs a ChatDaoImpl and stores it in the field
     * named messageDao.
     */
    @Override
    public ChatDao2 contactDao() {
        ChatDao2 chatDao2;
        if (this.messageDao != null) {
            return this.messageDao;
        }
        synchronized (this) {
            // The constructor gets this database, so the DAO runs its statements against the same
            // object whose tables clearAllTables() empties.
            if (this.messageDao == null) {
                this.messageDao = new ChatDaoImpl(this);
            }
            chatDao2 = this.messageDao;
        }
        return chatDao2;
    }

    /**
     * Lazily builds and caches a UserDaoImpl in field userDao; repeated calls return the same
     * instance.
     */
    @Override
    public ChatUserDao chatUserDao() {
        ChatUserDao chatUserDao;
        if (this.userDao != null) {
            return this.userDao;
        }
        synchronized (this) {
            if (this.userDao == null) {
                this.userDao = new UserDaoImpl(this);
            }
            chatUserDao = this.userDao;
        }
        return chatUserDao;
    }

    /**
     * Despite its name, this getter constructs a ReceiptDaoImpl and caches it in field receiptDao;
     * msgSearchDao() is the one that builds CountryDaoImpl.
     */
    @Override
    public ChatDao3 countryDao() {
        ChatDao3 chatDao3;
        if (this.receiptDao != null) {
            return this.receiptDao;
        }
        synchronized (this) {
            // Runs once per database instance; a constructor exception leaves the field null, so
            // the next call tries again.
            if (this.receiptDao == null) {
                this.receiptDao = new ReceiptDaoImpl(this);
            }
            chatDao3 = this.receiptDao;
        }
        return chatDao3;
    }

    /**
     * Lazily builds an AppCallDaoImpl, kept in field appCallDao, and returns it typed as
     * AppCallDao.
     */
    @Override
    public AppCallDao messageDao() {
        AppCallDao appCallDao;
        if (this.appCallDao != null) {
            return this.appCallDao;
        }
        synchronized (this) {
            if (this.appCallDao == null) {
                this.appCallDao = new AppCallDaoImpl(this);
            }
            appCallDao = this.appCallDao;
        }
        return appCallDao;
    }

    /**
     * Returns the cached DraftDaoImpl from field draftDao, creating it on first call under the
     * shared lock.
     */
    @Override
    public DraftDao storyDao() {
        DraftDao draftDao;
        if (this.draftDao != null) {
            return this.draftDao;
        }
        synchronized (this) {
            if (this.draftDao == null) {
                this.draftDao = new DraftDaoImpl(this);
            }
            draftDao = this.draftDao;
        }
        return draftDao;
    }

    /**
     * Returns the cached ChatSettingDaoImpl from field chatSettingDao, typed as ChatSettingDao.
     */
    @Override
    public ChatSettingDao storyReceiptDao() {
        ChatSettingDao chatSettingDao;
        if (this.chatSettingDao != null) {
            return this.chatSettingDao;
        }
        synchronized (this) {
            if (this.chatSettingDao == null) {
                this.chatSettingDao = new ChatSettingDaoImpl(this);
            }
            chatSettingDao = this.chatSettingDao;
        }
        return chatSettingDao;
    }

    /**
     * Builds a ChatUserDaoImpl, returned as AppCallDao2 and stored in the field named chatUserDao.
     * The getter named chatUserDao() returns a different object, the UserDaoImpl.
     */
    @Override
    public AppCallDao2 appCallDao() {
        AppCallDao2 appCallDao2;
        if (this.chatUserDao != null) {
            return this.chatUserDao;
        }
        synchronized (this) {
            if (this.chatUserDao == null) {
                this.chatUserDao = new ChatUserDaoImpl(this);
            }
            appCallDao2 = this.chatUserDao;
        }
        return appCallDao2;
    }

    /**
     * Builds and caches a StoryDaoImpl in field storyDao, returned as StoryDao.
     */
    @Override
    public StoryDao userDao() {
        StoryDao storyDao;
        if (this.storyDao != null) {
            return this.storyDao;
        }
        synchronized (this) {
            if (this.storyDao == null) {
                this.storyDao = new StoryDaoImpl(this);
            }
            storyDao = this.storyDao;
        }
        return storyDao;
    }

    /**
     * Builds and caches the CountryDaoImpl in field countryDao.
     */
    @Override
    public CountryDao msgSearchDao() {
        CountryDao countryDao;
        if (this.countryDao != null) {
            return this.countryDao;
        }
        synchronized (this) {
            if (this.countryDao == null) {
                this.countryDao = new CountryDaoImpl(this);
            }
            countryDao = this.countryDao;
        }
        return countryDao;
    }

    /**
     * Deletes every row of all eleven entity tables, then checkpoints the write-ahead log and
     * compacts the file. Tables, indices and the room_master_table row stay in place, so the
     * database still validates on the next open.
     */
    @Override
    public void clearAllTables() {
        super.a();
        SupportSQLiteDatabase writableDatabase = super.k().getWritableDatabase();
        // Chooses between two ways of keeping foreign keys from failing mid-clear. On SDK 21 and
        // above, checks are deferred; below that, enforcement is switched off and back on. For
        // example, SDK 19 takes the foreign_keys FALSE/TRUE pair, and SDK 26 takes only
        // defer_foreign_keys.
        boolean shouldSupportDisableForeignKeys = Build.VERSION.SDK_INT >= 21;
        try {
            if (!shouldSupportDisableForeignKeys) {
                // SQLite ignores a change to foreign_keys while a transaction is open, so this is
                // issued before super.c() and not after it.
                writableDatabase.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.c();
            if (shouldSupportDisableForeignKeys) {
                // defer_foreign_keys postpones violation checks until the outermost transaction
                // commits. SQLite switches it off again at every COMMIT or ROLLBACK, which is why
                // the finally block needs no matching reset for this path.
                writableDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // chat is emptied before users. chat.recipient_id references users with ON DELETE
            // RESTRICT, so users is only deleted after no chat row can still point at it. Every
            // other listed table is also empty before any deferred check runs.
            writableDatabase.execSQL("DELETE FROM `countries`");
            writableDatabase.execSQL("DELETE FROM `chat`");
            writableDatabase.execSQL("DELETE FROM `users`");
            writableDatabase.execSQL("DELETE FROM `message`");
            writableDatabase.execSQL("DELETE FROM `chat_settings`");
            writableDatabase.execSQL("DELETE FROM `chat_user`");
            writableDatabase.execSQL("DELETE FROM `app_call`");
            writableDatabase.execSQL("DELETE FROM `receipts`");
            writableDatabase.execSQL("DELETE FROM `drafts`");
            writableDatabase.execSQL("DELETE FROM `stories`");
            writableDatabase.execSQL("DELETE FROM `stories_read_receipts`");
            // Reached only if every DELETE succeeded. An exception from any statement skips this
            // call and goes straight to the finally block.
            super.u();
        } finally {
            super.h();
            // Runs on success and failure alike, so on pre-21 devices foreign-key enforcement is
            // switched back on even when a DELETE threw.
            if (!shouldSupportDisableForeignKeys) {
                writableDatabase.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // A FULL checkpoint writes the log's pages back into the main database file. query()
            // returns a cursor, closed at once because only the side effect is wanted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so compaction is skipped rather than
            // attempted whenever this handle still reports one open.
            if (!writableDatabase.inTransaction()) {
                // VACUUM rebuilds the file, releasing the pages freed by the deletes back to the
                // file system.
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    /**
     * Lists the eleven tables whose writes the InvalidationTracker watches. A table left out here
     * would change without notifying observers of queries that read it.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema declares no FTS shadow tables and no database
        // views.
        Map<String, String> shadowTablesMap = new HashMap<>(0);
        Map<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "countries", "users", "chat", "message", "chat_settings", "chat_user", "app_call", "receipts", "drafts", "stories", "stories_read_receipts");
    }

    /**
     * Builds the SupportSQLiteOpenHelper used to open the file. The RoomOpenHelper is installed as
     * its callback, so create, upgrade and open events reach the delegate's methods below.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Delegate(8) sets the schema version. The two strings passed after the delegate are the
        // identity hash and the legacy hash that RoomOpenHelper compares with the row kept in
        // room_master_table.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(8) {
            // Creates every table and index of the schema, in this order: users before chat, chat
            // before message, message before receipts, and stories before stories_read_receipts.
            // IF NOT EXISTS on each statement lets the block run without failing on objects
            // already present.
            @Override
            public void a(SupportSQLiteDatabase database) {
                // AUTOINCREMENT means ids of deleted country rows are never handed out again. The
                // unique iso index makes inserting a second row with an existing iso fail with a
                // constraint error.
                database.execSQL("CREATE TABLE IF NOT EXISTS `countries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `nameFr` TEXT, `iso` TEXT NOT NULL, `code` INTEGER NOT NULL, `createDate` INTEGER NOT NULL)");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_countries_iso` ON `countries` (`iso`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_countries_name` ON `countries` (`name`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_countries_nameFr` ON `countries` (`nameFr`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_countries_code` ON `countries` (`code`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_countries_name_nameFr_iso_code` ON `countries` (`name`, `nameFr`, `iso`, `code`)");
                // sid is the primary key but carries no NOT NULL, which matches notNull false for
                // sid in the validation below. e164_phone is unique, though SQLite allows many
                // NULLs in a unique index, so users without a phone are not limited to one row.
                database.execSQL("CREATE TABLE IF NOT EXISTS `users` (`sid` INTEGER, `pseudo` TEXT, `phone_indicator` INTEGER NOT NULL, `country_iso` TEXT, `national_phone` TEXT, `e164_phone` TEXT, `picture_name` TEXT, `display_name` TEXT, `last_presence` INTEGER NOT NULL, `online` INTEGER NOT NULL, `color` INTEGER NOT NULL, `lookup_key` TEXT, PRIMARY KEY(`sid`))");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_users_e164_phone` ON `users` (`e164_phone`)");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_users_sid` ON `users` (`sid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_users_online` ON `users` (`online`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_users_display_name` ON `users` (`display_name`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_users_last_presence` ON `users` (`last_presence`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_users_pseudo` ON `users` (`pseudo`)");
                // recipient_id references users.sid with ON DELETE RESTRICT, so while foreign keys
                // are on, deleting a user still named as a chat's recipient fails. ON UPDATE
                // CASCADE rewrites recipient_id when that sid changes.
                database.execSQL("CREATE TABLE IF NOT EXISTS `chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sid` INTEGER, `subject` TEXT, `unread_count` INTEGER NOT NULL, `chat_type` INTEGER NOT NULL, `pictureUrl` TEXT, `archived` INTEGER NOT NULL, `create_date` INTEGER, `last_update_date` INTEGER, `last_message_id` INTEGER, `recipient_id` INTEGER, `recipients_ids` TEXT, `group_color` INTEGER NOT NULL, `capabilities` INTEGER NOT NULL, FOREIGN KEY(`recipient_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE RESTRICT )");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_last_message_id` ON `chat` (`last_message_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_archived` ON `chat` (`archived`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_recipient_id` ON `chat` (`recipient_id`)");
                // Uniqueness on chat.sid means two chat rows cannot share a non-null sid.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_sid` ON `chat` (`sid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_chat_type` ON `chat` (`chat_type`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_unread_count` ON `chat` (`unread_count`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_archived_unread_count` ON `chat` (`archived`, `unread_count`)");
                // Each message needs a chat_id. Deleting its chat, or the user in
                // remote_resource_id, removes the message by cascade, and removing messages in
                // turn cascades into receipts.
                database.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `chat_id` INTEGER NOT NULL, `from_me` INTEGER NOT NULL, `recipient_count` INTEGER, `send_count` INTEGER, `quoted_uid` TEXT, `forwarded` INTEGER NOT NULL, `original_author_id` INTEGER, `status` INTEGER NOT NULL, `remote_resource_id` INTEGER, `data` TEXT, `media_url` TEXT, `media_local_path` TEXT, `view_type` INTEGER NOT NULL, `media_mime_type` TEXT, `media_name` TEXT, `media_duration` INTEGER, `latitude` REAL, `longitude` REAL, `thumb_image` BLOB, `waveForm` BLOB, `timestamp` INTEGER, `received_date` INTEGER, `receipt_server_date` INTEGER, `receipt_device_date` INTEGER, `read_device_date` INTEGER, `played_device_date` INTEGER, `favorite` INTEGER NOT NULL, `day_month_year` INTEGER NOT NULL, `media_transfer_state` INTEGER NOT NULL, `media_size` INTEGER NOT NULL, `media_ratio` REAL NOT NULL, `edited` INTEGER NOT NULL, `read_count` INTEGER, `played_count` INTEGER, `edit_data` BLOB, `hash` TEXT, `story_sid` INTEGER, `entities` BLOB, FOREIGN KEY(`remote_resource_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`chat_id`) REFERENCES `chat`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                // uid is unique, so the same message uid cannot be stored as two rows.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_uid` ON `message` (`uid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_chat_id` ON `message` (`chat_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_remote_resource_id` ON `message` (`remote_resource_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_original_author_id` ON `message` (`original_author_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_received_date` ON `message` (`received_date`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_quoted_uid` ON `message` (`quoted_uid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_hash` ON `message` (`hash`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_story_sid` ON `message` (`story_sid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_timestamp` ON `message` (`timestamp`)");
                // With chat_id leading and timestamp second, one chat's messages can be read from
                // this index already in timestamp order.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_chat_id_timestamp` ON `message` (`chat_id`, `timestamp`)");
                // Settings rows go with their chat through the cascade on chat_id. recipient_id
                // has neither a foreign key nor an index here.
                database.execSQL("CREATE TABLE IF NOT EXISTS `chat_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chat_id` INTEGER, `recipient_id` INTEGER, `deleted` INTEGER NOT NULL, `muted_end_date` INTEGER, `muted_notification` INTEGER NOT NULL, `use_custom_notification` INTEGER NOT NULL, `message_vibrate` INTEGER NOT NULL, `message_tone` TEXT, `call_tone` TEXT, `call_vibrate` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `pinned_time` INTEGER, `low_priority_notification` INTEGER NOT NULL, FOREIGN KEY(`chat_id`) REFERENCES `chat`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_settings_chat_id` ON `chat_settings` (`chat_id`)");
                // The composite key (chat_id, user_id) allows each user once per chat. Rows
                // inserted without invited get 0 from the DEFAULT clause, and user_id has no
                // foreign key to users.
                database.execSQL("CREATE TABLE IF NOT EXISTS `chat_user` (`chat_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `isMe` INTEGER NOT NULL, `admin` INTEGER NOT NULL, `group_author` INTEGER NOT NULL, `added_date` INTEGER, `added_by` INTEGER, `capabilities` INTEGER NOT NULL, `removed` INTEGER NOT NULL, `invited` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`chat_id`, `user_id`), FOREIGN KEY(`chat_id`) REFERENCES `chat`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                // recipient_id is required and cascades from users.sid, so removing a user removes
                // that user's call rows. sid is unique but may be NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS `app_call` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sid` INTEGER, `video` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `timestamp` INTEGER, `dmy` INTEGER NOT NULL, `end_cause` INTEGER NOT NULL, `recipient_id` INTEGER NOT NULL, `from_me` INTEGER NOT NULL, FOREIGN KEY(`recipient_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE CASCADE )");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_app_call_sid` ON `app_call` (`sid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_app_call_timestamp` ON `app_call` (`timestamp`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_app_call_recipient_id` ON `app_call` (`recipient_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_app_call_from_me_end_cause` ON `app_call` (`from_me`, `end_cause`)");
                // The unique (user_id, message_id) index allows one receipt per user per message.
                // The separate message_id index serves lookups by message alone, which the
                // composite index, led by user_id, cannot.
                database.execSQL("CREATE TABLE IF NOT EXISTS `receipts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `receipt_date` INTEGER, `read_date` INTEGER, `played_date` INTEGER, FOREIGN KEY(`message_id`) REFERENCES `message`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE CASCADE )");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_receipts_user_id_message_id` ON `receipts` (`user_id`, `message_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_receipts_message_id` ON `receipts` (`message_id`)");
                // drafts has no foreign keys, so its rows are not removed by any cascade when a
                // chat or user is deleted.
                database.execSQL("CREATE TABLE IF NOT EXISTS `drafts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recipient_id` INTEGER, `chat_id` INTEGER, `data` TEXT, `parent_uid` TEXT)");
                // stories declares no foreign key on user_id. Story rows therefore survive
                // deletion of the user, while their rows in stories_read_receipts cascade from
                // both stories and users.
                database.execSQL("CREATE TABLE IF NOT EXISTS `stories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sid` INTEGER, `user_id` INTEGER, `from_me` INTEGER NOT NULL, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bg_color` INTEGER NOT NULL, `thumb` BLOB, `data` TEXT, `media_local_path` TEXT, `media_url` TEXT, `hash` TEXT, `timestamp` INTEGER, `server_receipt_date` INTEGER, `read_date` INTEGER, `max_days` INTEGER NOT NULL, `font_idx` INTEGER NOT NULL, `transfer_state` INTEGER NOT NULL, `media_size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `seen_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `edit_data` BLOB)");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stories_sid` ON `stories` (`sid`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_from_me` ON `stories` (`from_me`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_hash` ON `stories` (`hash`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_timestamp` ON `stories` (`timestamp`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `stories_read_receipts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `story_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `timestamp` INTEGER, FOREIGN KEY(`story_id`) REFERENCES `stories`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE CASCADE )");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_read_receipts_story_id` ON `stories_read_receipts` (`story_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_read_receipts_user_id` ON `stories_read_receipts` (`user_id`)");
                // One read receipt per (story_id, user_id) pair. The two single-column indices
                // beside it cover lookups by either column alone.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stories_read_receipts_story_id_user_id` ON `stories_read_receipts` (`story_id`, `user_id`)");
                // room_master_table holds one row, id 42, carrying the identity hash. That string
                // must equal the first hash passed to RoomOpenHelper, or the open check fails.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE overwrites the id 42 row instead of failing when the block
                // runs over a file that already has it.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bb02b9655c434cbf10d84b2bb8a563f9')");
            }

            // Drops all eleven tables, then calls b(database) on each element of h in list order.
            // When h is null, the loop is skipped.
            @Override
            public void b(SupportSQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS `countries`");
                database.execSQL("DROP TABLE IF EXISTS `users`");
                database.execSQL("DROP TABLE IF EXISTS `chat`");
                database.execSQL("DROP TABLE IF EXISTS `message`");
                database.execSQL("DROP TABLE IF EXISTS `chat_settings`");
                database.execSQL("DROP TABLE IF EXISTS `chat_user`");
                database.execSQL("DROP TABLE IF EXISTS `app_call`");
                database.execSQL("DROP TABLE IF EXISTS `receipts`");
                database.execSQL("DROP TABLE IF EXISTS `drafts`");
                database.execSQL("DROP TABLE IF EXISTS `stories`");
                database.execSQL("DROP TABLE IF EXISTS `stories_read_receipts`");
                // The size is read once before the loop, so elements appended to h during
                // iteration are not visited.
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.h.get(_i).b(database);
                    }
                }
            }

            // Only forwards to a(database) on each element of h; it runs no SQL of its own.
            @Override
            protected void c(SupportSQLiteDatabase database) {
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.h.get(_i).a(database);
                    }
                }
            }

            // Runs against each opened database: it stores the handle in a_4, turns on foreign
            // keys, starts invalidation tracking, and then calls c(database) on each element of h.
            @Override
            public void d(SupportSQLiteDatabase database) {
                AppDatabase_Impl.this.a_4 = database;
                database.execSQL("PRAGMA foreign_keys = ON");
                // Hands the opened database to the tracker built from createInvalidationTracker(),
                // after foreign keys are already on.
                AppDatabase_Impl.this.internalInitInvalidationTracker(database);
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.h.get(_i).c(database);
                    }
                }
            }

            // Empty body: this stage runs no SQL.
            @Override
            public void e(SupportSQLiteDatabase database) {
            }

            // DBUtil.dropFtsSyncTriggers removes Room's FTS content-sync triggers. This schema
            // itself declares no FTS tables.
            @Override
            public void f(SupportSQLiteDatabase database) {
                DBUtil.dropFtsSyncTriggers(database);
            }

            // Compares the file against the expected layout table by table, in creation order. It
            // returns a failure at the first mismatch, with a message printing both the expected
            // and the found TableInfo. Only when all eleven tables match does it return success
            // with a null message.
            @Override
            protected RoomOpenHelper.ValidationResult g(SupportSQLiteDatabase database) {
                // The Column arguments are name, type, not-null flag, position in the primary key
                // (0 for none), and default value, followed by the same trailing 1 throughout. For
                // example, id is INTEGER, NOT NULL, and the first and only key column.
                HashMap<String, TableInfo.Column> _columnsCountries = new HashMap<>(6);
                _columnsCountries.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsCountries.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsCountries.put("nameFr", new TableInfo.Column("nameFr", "TEXT", false, 0, null, 1));
                _columnsCountries.put("iso", new TableInfo.Column("iso", "TEXT", true, 0, null, 1));
                _columnsCountries.put("code", new TableInfo.Column("code", "INTEGER", true, 0, null, 1));
                _columnsCountries.put("createDate", new TableInfo.Column("createDate", "INTEGER", true, 0, null, 1));
                // An empty set means countries must have no foreign keys; a file where one was
                // added would fail here.
                HashSet<TableInfo.ForeignKey> _foreignKeysCountries = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesCountries = new HashSet<>(5);
                _indicesCountries.add(new TableInfo.Index("index_countries_iso", true, Arrays.asList("iso")));
                _indicesCountries.add(new TableInfo.Index("index_countries_name", false, Arrays.asList("name")));
                _indicesCountries.add(new TableInfo.Index("index_countries_nameFr", false, Arrays.asList("nameFr")));
                _indicesCountries.add(new TableInfo.Index("index_countries_code", false, Arrays.asList("code")));
                _indicesCountries.add(new TableInfo.Index("index_countries_name_nameFr_iso_code", false, Arrays.asList("name", "nameFr", "iso", "code")));
                TableInfo _infoCountries = new TableInfo("countries", _columnsCountries, _foreignKeysCountries, _indicesCountries);
                // TableInfo.read builds the same structure from the file's own metadata. equals
                // then compares columns, foreign keys and indices, so one missing or renamed index
                // is enough to fail.
                TableInfo _existingCountries = TableInfo.read(database, "countries");
                if (!_infoCountries.equals(_existingCountries)) {
                    // For example, a missing index_countries_code produces
                    // "countries(com.cyvevo.ondjoss.data.db.entity.Country)." followed by the
                    // expected and found descriptions on separate lines.
                    return new RoomOpenHelper.ValidationResult(false, "countries(com.cyvevo.ondjoss.data.db.entity.Country).\n Expected:\n" + _infoCountries + "\n Found:\n" + _existingCountries);
                }
                HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<>(12);
                // sid is expected nullable yet at primary-key position 1, matching PRIMARY
                // KEY(`sid`) without NOT NULL in the CREATE statement.
                _columnsUsers.put("sid", new TableInfo.Column("sid", "INTEGER", false, 1, null, 1));
                _columnsUsers.put("pseudo", new TableInfo.Column("pseudo", "TEXT", false, 0, null, 1));
                _columnsUsers.put("phone_indicator", new TableInfo.Column("phone_indicator", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("country_iso", new TableInfo.Column("country_iso", "TEXT", false, 0, null, 1));
                _columnsUsers.put("national_phone", new TableInfo.Column("national_phone", "TEXT", false, 0, null, 1));
                _columnsUsers.put("e164_phone", new TableInfo.Column("e164_phone", "TEXT", false, 0, null, 1));
                _columnsUsers.put("picture_name", new TableInfo.Column("picture_name", "TEXT", false, 0, null, 1));
                _columnsUsers.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, 1));
                _columnsUsers.put("last_presence", new TableInfo.Column("last_presence", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("online", new TableInfo.Column("online", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("lookup_key", new TableInfo.Column("lookup_key", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesUsers = new HashSet<>(6);
                _indicesUsers.add(new TableInfo.Index("index_users_e164_phone", true, Arrays.asList("e164_phone")));
                // index_users_sid must appear as a unique index even though sid is already the
                // primary key, because the CREATE block adds it explicitly.
                _indicesUsers.add(new TableInfo.Index("index_users_sid", true, Arrays.asList("sid")));
                _indicesUsers.add(new TableInfo.Index("index_users_online", false, Arrays.asList("online")));
                _indicesUsers.add(new TableInfo.Index("index_users_display_name", false, Arrays.asList("display_name")));
                _indicesUsers.add(new TableInfo.Index("index_users_last_presence", false, Arrays.asList("last_presence")));
                _indicesUsers.add(new TableInfo.Index("index_users_pseudo", false, Arrays.asList("pseudo")));
                TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
                TableInfo _existingUsers = TableInfo.read(database, "users");
                if (!_infoUsers.equals(_existingUsers)) {
                    return new RoomOpenHelper.ValidationResult(false, "users(com.cyvevo.ondjoss.data.db.entity.User).\n Expected:\n" + _infoUsers + "\n Found:\n" + _existingUsers);
                }
                HashMap<String, TableInfo.Column> _columnsChat = new HashMap<>(14);
                _columnsChat.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsChat.put("sid", new TableInfo.Column("sid", "INTEGER", false, 0, null, 1));
                _columnsChat.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, 1));
                _columnsChat.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, 1));
                _columnsChat.put("chat_type", new TableInfo.Column("chat_type", "INTEGER", true, 0, null, 1));
                _columnsChat.put("pictureUrl", new TableInfo.Column("pictureUrl", "TEXT", false, 0, null, 1));
                _columnsChat.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, 1));
                _columnsChat.put("create_date", new TableInfo.Column("create_date", "INTEGER", false, 0, null, 1));
                _columnsChat.put("last_update_date", new TableInfo.Column("last_update_date", "INTEGER", false, 0, null, 1));
                _columnsChat.put("last_message_id", new TableInfo.Column("last_message_id", "INTEGER", false, 0, null, 1));
                _columnsChat.put("recipient_id", new TableInfo.Column("recipient_id", "INTEGER", false, 0, null, 1));
                _columnsChat.put("recipients_ids", new TableInfo.Column("recipients_ids", "TEXT", false, 0, null, 1));
                _columnsChat.put("group_color", new TableInfo.Column("group_color", "INTEGER", true, 0, null, 1));
                _columnsChat.put("capabilities", new TableInfo.Column("capabilities", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysChat = new HashSet<>(1);
                // ForeignKey arguments are referenced table, on-delete action, on-update action,
                // local columns and referenced columns. This one therefore reads recipient_id to
                // users.sid, with ON DELETE RESTRICT and ON UPDATE CASCADE.
                _foreignKeysChat.add(new TableInfo.ForeignKey("users", "RESTRICT", "CASCADE", Arrays.asList("recipient_id"), Arrays.asList("sid")));
                HashSet<TableInfo.Index> _indicesChat = new HashSet<>(7);
                _indicesChat.add(new TableInfo.Index("index_chat_last_message_id", false, Arrays.asList("last_message_id")));
                _indicesChat.add(new TableInfo.Index("index_chat_archived", false, Arrays.asList("archived")));
                _indicesChat.add(new TableInfo.Index("index_chat_recipient_id", false, Arrays.asList("recipient_id")));
                _indicesChat.add(new TableInfo.Index("index_chat_sid", true, Arrays.asList("sid")));
                _indicesChat.add(new TableInfo.Index("index_chat_chat_type", false, Arrays.asList("chat_type")));
                _indicesChat.add(new TableInfo.Index("index_chat_unread_count", false, Arrays.asList("unread_count")));
                _indicesChat.add(new TableInfo.Index("index_chat_archived_unread_count", false, Arrays.asList("archived", "unread_count")));
                TableInfo _infoChat = new TableInfo("chat", _columnsChat, _foreignKeysChat, _indicesChat);
                TableInfo _existingChat = TableInfo.read(database, "chat");
                if (!_infoChat.equals(_existingChat)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat(com.cyvevo.ondjoss.data.db.entity.Chat).\n Expected:\n" + _infoChat + "\n Found:\n" + _existingChat);
                }
                // Forty columns are expected. Adding or removing a column in the CREATE statement
                // without doing the same here makes every open fail validation.
                HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<>(40);
                _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
                _columnsMessage.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("from_me", new TableInfo.Column("from_me", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("recipient_count", new TableInfo.Column("recipient_count", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("send_count", new TableInfo.Column("send_count", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("quoted_uid", new TableInfo.Column("quoted_uid", "TEXT", false, 0, null, 1));
                _columnsMessage.put("forwarded", new TableInfo.Column("forwarded", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("original_author_id", new TableInfo.Column("original_author_id", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("remote_resource_id", new TableInfo.Column("remote_resource_id", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, 1));
                _columnsMessage.put("media_url", new TableInfo.Column("media_url", "TEXT", false, 0, null, 1));
                _columnsMessage.put("media_local_path", new TableInfo.Column("media_local_path", "TEXT", false, 0, null, 1));
                _columnsMessage.put("view_type", new TableInfo.Column("view_type", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("media_mime_type", new TableInfo.Column("media_mime_type", "TEXT", false, 0, null, 1));
                _columnsMessage.put("media_name", new TableInfo.Column("media_name", "TEXT", false, 0, null, 1));
                _columnsMessage.put("media_duration", new TableInfo.Column("media_duration", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, 1));
                _columnsMessage.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, 1));
                _columnsMessage.put("thumb_image", new TableInfo.Column("thumb_image", "BLOB", false, 0, null, 1));
                _columnsMessage.put("waveForm", new TableInfo.Column("waveForm", "BLOB", false, 0, null, 1));
                _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("received_date", new TableInfo.Column("received_date", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("receipt_server_date", new TableInfo.Column("receipt_server_date", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("receipt_device_date", new TableInfo.Column("receipt_device_date", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("read_device_date", new TableInfo.Column("read_device_date", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("played_device_date", new TableInfo.Column("played_device_date", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("day_month_year", new TableInfo.Column("day_month_year", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("media_transfer_state", new TableInfo.Column("media_transfer_state", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("media_size", new TableInfo.Column("media_size", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("media_ratio", new TableInfo.Column("media_ratio", "REAL", true, 0, null, 1));
                _columnsMessage.put("edited", new TableInfo.Column("edited", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("read_count", new TableInfo.Column("read_count", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("played_count", new TableInfo.Column("played_count", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("edit_data", new TableInfo.Column("edit_data", "BLOB", false, 0, null, 1));
                _columnsMessage.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, 1));
                _columnsMessage.put("story_sid", new TableInfo.Column("story_sid", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("entities", new TableInfo.Column("entities", "BLOB", false, 0, null, 1));
                // Two foreign keys are expected, one to users via remote_resource_id and one to
                // chat via chat_id; as a HashSet, their order does not matter.
                HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<>(2);
                _foreignKeysMessage.add(new TableInfo.ForeignKey("users", "CASCADE", "CASCADE", Arrays.asList("remote_resource_id"), Arrays.asList("sid")));
                _foreignKeysMessage.add(new TableInfo.ForeignKey("chat", "CASCADE", "CASCADE", Arrays.asList("chat_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesMessage = new HashSet<>(10);
                _indicesMessage.add(new TableInfo.Index("index_message_uid", true, Arrays.asList("uid")));
                _indicesMessage.add(new TableInfo.Index("index_message_chat_id", false, Arrays.asList("chat_id")));
                _indicesMessage.add(new TableInfo.Index("index_message_remote_resource_id", false, Arrays.asList("remote_resource_id")));
                _indicesMessage.add(new TableInfo.Index("index_message_original_author_id", false, Arrays.asList("original_author_id")));
                _indicesMessage.add(new TableInfo.Index("index_message_received_date", false, Arrays.asList("received_date")));
                _indicesMessage.add(new TableInfo.Index("index_message_quoted_uid", false, Arrays.asList("quoted_uid")));
                _indicesMessage.add(new TableInfo.Index("index_message_hash", false, Arrays.asList("hash")));
                _indicesMessage.add(new TableInfo.Index("index_message_story_sid", false, Arrays.asList("story_sid")));
                _indicesMessage.add(new TableInfo.Index("index_message_timestamp", false, Arrays.asList("timestamp")));
                _indicesMessage.add(new TableInfo.Index("index_message_chat_id_timestamp", false, Arrays.asList("chat_id", "timestamp")));
                TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                TableInfo _existingMessage = TableInfo.read(database, "message");
                if (!_infoMessage.equals(_existingMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "message(com.cyvevo.ondjoss.data.db.entity.Message).\n Expected:\n" + _infoMessage + "\n Found:\n" + _existingMessage);
                }
                // chat_settings expects one foreign key to chat and a single index on chat_id;
                // recipient_id has neither.
                HashMap<String, TableInfo.Column> _columnsChatSettings = new HashMap<>(14);
                _columnsChatSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsChatSettings.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", false, 0, null, 1));
                _columnsChatSettings.put("recipient_id", new TableInfo.Column("recipient_id", "INTEGER", false, 0, null, 1));
                _columnsChatSettings.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("muted_end_date", new TableInfo.Column("muted_end_date", "INTEGER", false, 0, null, 1));
                _columnsChatSettings.put("muted_notification", new TableInfo.Column("muted_notification", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("use_custom_notification", new TableInfo.Column("use_custom_notification", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("message_vibrate", new TableInfo.Column("message_vibrate", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("message_tone", new TableInfo.Column("message_tone", "TEXT", false, 0, null, 1));
                _columnsChatSettings.put("call_tone", new TableInfo.Column("call_tone", "TEXT", false, 0, null, 1));
                _columnsChatSettings.put("call_vibrate", new TableInfo.Column("call_vibrate", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, 1));
                _columnsChatSettings.put("pinned_time", new TableInfo.Column("pinned_time", "INTEGER", false, 0, null, 1));
                _columnsChatSettings.put("low_priority_notification", new TableInfo.Column("low_priority_notification", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysChatSettings = new HashSet<>(1);
                _foreignKeysChatSettings.add(new TableInfo.ForeignKey("chat", "CASCADE", "CASCADE", Arrays.asList("chat_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesChatSettings = new HashSet<>(1);
                _indicesChatSettings.add(new TableInfo.Index("index_chat_settings_chat_id", false, Arrays.asList("chat_id")));
                TableInfo _infoChatSettings = new TableInfo("chat_settings", _columnsChatSettings, _foreignKeysChatSettings, _indicesChatSettings);
                TableInfo _existingChatSettings = TableInfo.read(database, "chat_settings");
                if (!_infoChatSettings.equals(_existingChatSettings)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat_settings(com.cyvevo.ondjoss.data.db.entity.ChatSetting).\n Expected:\n" + _infoChatSettings + "\n Found:\n" + _existingChatSettings);
                }
                HashMap<String, TableInfo.Column> _columnsChatUser = new HashMap<>(10);
                // Key positions 1 and 2 fix the composite key order as (chat_id, user_id).
                // Swapping them would no longer match PRIMARY KEY(`chat_id`, `user_id`).
                _columnsChatUser.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 1, null, 1));
                _columnsChatUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
                _columnsChatUser.put("isMe", new TableInfo.Column("isMe", "INTEGER", true, 0, null, 1));
                _columnsChatUser.put("admin", new TableInfo.Column("admin", "INTEGER", true, 0, null, 1));
                _columnsChatUser.put("group_author", new TableInfo.Column("group_author", "INTEGER", true, 0, null, 1));
                _columnsChatUser.put("added_date", new TableInfo.Column("added_date", "INTEGER", false, 0, null, 1));
                _columnsChatUser.put("added_by", new TableInfo.Column("added_by", "INTEGER", false, 0, null, 1));
                _columnsChatUser.put("capabilities", new TableInfo.Column("capabilities", "INTEGER", true, 0, null, 1));
                _columnsChatUser.put("removed", new TableInfo.Column("removed", "INTEGER", true, 0, null, 1));
                // The default is compared as the string "0", matching the DEFAULT 0 clause in the
                // CREATE statement; a null here would not match.
                _columnsChatUser.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0, "0", 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysChatUser = new HashSet<>(1);
                _foreignKeysChatUser.add(new TableInfo.ForeignKey("chat", "CASCADE", "CASCADE", Arrays.asList("chat_id"), Arrays.asList("id")));
                // An empty set is expected because the CREATE block adds no index on chat_user.
                HashSet<TableInfo.Index> _indicesChatUser = new HashSet<>(0);
                TableInfo _infoChatUser = new TableInfo("chat_user", _columnsChatUser, _foreignKeysChatUser, _indicesChatUser);
                TableInfo _existingChatUser = TableInfo.read(database, "chat_user");
                if (!_infoChatUser.equals(_existingChatUser)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat_user(com.cyvevo.ondjoss.data.db.entity.ChatUser).\n Expected:\n" + _infoChatUser + "\n Found:\n" + _existingChatUser);
                }
                HashMap<String, TableInfo.Column> _columnsAppCall = new HashMap<>(9);
                _columnsAppCall.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAppCall.put("sid", new TableInfo.Column("sid", "INTEGER", false, 0, null, 1));
                _columnsAppCall.put("video", new TableInfo.Column("video", "INTEGER", true, 0, null, 1));
                _columnsAppCall.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsAppCall.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
                _columnsAppCall.put("dmy", new TableInfo.Column("dmy", "INTEGER", true, 0, null, 1));
                _columnsAppCall.put("end_cause", new TableInfo.Column("end_cause", "INTEGER", true, 0, null, 1));
                _columnsAppCall.put("recipient_id", new TableInfo.Column("recipient_id", "INTEGER", true, 0, null, 1));
                _columnsAppCall.put("from_me", new TableInfo.Column("from_me", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysAppCall = new HashSet<>(1);
                // recipient_id cascades from users on both delete and update.
                _foreignKeysAppCall.add(new TableInfo.ForeignKey("users", "CASCADE", "CASCADE", Arrays.asList("recipient_id"), Arrays.asList("sid")));
                HashSet<TableInfo.Index> _indicesAppCall = new HashSet<>(4);
                _indicesAppCall.add(new TableInfo.Index("index_app_call_sid", true, Arrays.asList("sid")));
                _indicesAppCall.add(new TableInfo.Index("index_app_call_timestamp", false, Arrays.asList("timestamp")));
                _indicesAppCall.add(new TableInfo.Index("index_app_call_recipient_id", false, Arrays.asList("recipient_id")));
                _indicesAppCall.add(new TableInfo.Index("index_app_call_from_me_end_cause", false, Arrays.asList("from_me", "end_cause")));
                TableInfo _infoAppCall = new TableInfo("app_call", _columnsAppCall, _foreignKeysAppCall, _indicesAppCall);
                TableInfo _existingAppCall = TableInfo.read(database, "app_call");
                if (!_infoAppCall.equals(_existingAppCall)) {
                    return new RoomOpenHelper.ValidationResult(false, "app_call(com.cyvevo.ondjoss.data.db.entity.AppCall).\n Expected:\n" + _infoAppCall + "\n Found:\n" + _existingAppCall);
                }
                HashMap<String, TableInfo.Column> _columnsReceipts = new HashMap<>(6);
                _columnsReceipts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsReceipts.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0, null, 1));
                _columnsReceipts.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsReceipts.put("receipt_date", new TableInfo.Column("receipt_date", "INTEGER", false, 0, null, 1));
                _columnsReceipts.put("read_date", new TableInfo.Column("read_date", "INTEGER", false, 0, null, 1));
                _columnsReceipts.put("played_date", new TableInfo.Column("played_date", "INTEGER", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysReceipts = new HashSet<>(2);
                _foreignKeysReceipts.add(new TableInfo.ForeignKey("message", "CASCADE", "CASCADE", Arrays.asList("message_id"), Arrays.asList("id")));
                _foreignKeysReceipts.add(new TableInfo.ForeignKey("users", "CASCADE", "CASCADE", Arrays.asList("user_id"), Arrays.asList("sid")));
                HashSet<TableInfo.Index> _indicesReceipts = new HashSet<>(2);
                // The unique flag is true only for the composite (user_id, message_id) index,
                // matching the CREATE UNIQUE INDEX statement.
                _indicesReceipts.add(new TableInfo.Index("index_receipts_user_id_message_id", true, Arrays.asList("user_id", "message_id")));
                _indicesReceipts.add(new TableInfo.Index("index_receipts_message_id", false, Arrays.asList("message_id")));
                TableInfo _infoReceipts = new TableInfo("receipts", _columnsReceipts, _foreignKeysReceipts, _indicesReceipts);
                TableInfo _existingReceipts = TableInfo.read(database, "receipts");
                if (!_infoReceipts.equals(_existingReceipts)) {
                    return new RoomOpenHelper.ValidationResult(false, "receipts(com.cyvevo.ondjoss.data.db.entity.Receipt).\n Expected:\n" + _infoReceipts + "\n Found:\n" + _existingReceipts);
                }
                HashMap<String, TableInfo.Column> _columnsDrafts = new HashMap<>(5);
                _columnsDrafts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDrafts.put("recipient_id", new TableInfo.Column("recipient_id", "INTEGER", false, 0, null, 1));
                _columnsDrafts.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", false, 0, null, 1));
                _columnsDrafts.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, 1));
                _columnsDrafts.put("parent_uid", new TableInfo.Column("parent_uid", "TEXT", false, 0, null, 1));
                // drafts expects no foreign keys and no indices, matching its bare CREATE
                // statement.
                HashSet<TableInfo.ForeignKey> _foreignKeysDrafts = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesDrafts = new HashSet<>(0);
                TableInfo _infoDrafts = new TableInfo("drafts", _columnsDrafts, _foreignKeysDrafts, _indicesDrafts);
                TableInfo _existingDrafts = TableInfo.read(database, "drafts");
                if (!_infoDrafts.equals(_existingDrafts)) {
                    return new RoomOpenHelper.ValidationResult(false, "drafts(com.cyvevo.ondjoss.data.db.entity.Draft).\n Expected:\n" + _infoDrafts + "\n Found:\n" + _existingDrafts);
                }
                HashMap<String, TableInfo.Column> _columnsStories = new HashMap<>(23);
                _columnsStories.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsStories.put("sid", new TableInfo.Column("sid", "INTEGER", false, 0, null, 1));
                _columnsStories.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
                _columnsStories.put("from_me", new TableInfo.Column("from_me", "INTEGER", true, 0, null, 1));
                _columnsStories.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsStories.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsStories.put("bg_color", new TableInfo.Column("bg_color", "INTEGER", true, 0, null, 1));
                _columnsStories.put("thumb", new TableInfo.Column("thumb", "BLOB", false, 0, null, 1));
                _columnsStories.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, 1));
                _columnsStories.put("media_local_path", new TableInfo.Column("media_local_path", "TEXT", false, 0, null, 1));
                _columnsStories.put("media_url", new TableInfo.Column("media_url", "TEXT", false, 0, null, 1));
                _columnsStories.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, 1));
                _columnsStories.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
                _columnsStories.put("server_receipt_date", new TableInfo.Column("server_receipt_date", "INTEGER", false, 0, null, 1));
                _columnsStories.put("read_date", new TableInfo.Column("read_date", "INTEGER", false, 0, null, 1));
                _columnsStories.put("max_days", new TableInfo.Column("max_days", "INTEGER", true, 0, null, 1));
                _columnsStories.put("font_idx", new TableInfo.Column("font_idx", "INTEGER", true, 0, null, 1));
                _columnsStories.put("transfer_state", new TableInfo.Column("transfer_state", "INTEGER", true, 0, null, 1));
                _columnsStories.put("media_size", new TableInfo.Column("media_size", "INTEGER", true, 0, null, 1));
                _columnsStories.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsStories.put("seen_count", new TableInfo.Column("seen_count", "INTEGER", true, 0, null, 1));
                _columnsStories.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0, null, 1));
                _columnsStories.put("edit_data", new TableInfo.Column("edit_data", "BLOB", false, 0, null, 1));
                // No foreign keys are expected on stories, so user_id stays an unchecked column.
                HashSet<TableInfo.ForeignKey> _foreignKeysStories = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesStories = new HashSet<>(4);
                _indicesStories.add(new TableInfo.Index("index_stories_sid", true, Arrays.asList("sid")));
                _indicesStories.add(new TableInfo.Index("index_stories_from_me", false, Arrays.asList("from_me")));
                _indicesStories.add(new TableInfo.Index("index_stories_hash", false, Arrays.asList("hash")));
                _indicesStories.add(new TableInfo.Index("index_stories_timestamp", false, Arrays.asList("timestamp")));
                TableInfo _infoStories = new TableInfo("stories", _columnsStories, _foreignKeysStories, _indicesStories);
                TableInfo _existingStories = TableInfo.read(database, "stories");
                if (!_infoStories.equals(_existingStories)) {
                    return new RoomOpenHelper.ValidationResult(false, "stories(com.cyvevo.ondjoss.data.db.entity.Story).\n Expected:\n" + _infoStories + "\n Found:\n" + _existingStories);
                }
                HashMap<String, TableInfo.Column> _columnsStoriesReadReceipts = new HashMap<>(4);
                _columnsStoriesReadReceipts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsStoriesReadReceipts.put("story_id", new TableInfo.Column("story_id", "INTEGER", true, 0, null, 1));
                _columnsStoriesReadReceipts.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsStoriesReadReceipts.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysStoriesReadReceipts = new HashSet<>(2);
                // Both references cascade, so a story read receipt disappears when either its
                // story or its user is deleted.
                _foreignKeysStoriesReadReceipts.add(new TableInfo.ForeignKey("stories", "CASCADE", "CASCADE", Arrays.asList("story_id"), Arrays.asList("id")));
                _foreignKeysStoriesReadReceipts.add(new TableInfo.ForeignKey("users", "CASCADE", "CASCADE", Arrays.asList("user_id"), Arrays.asList("sid")));
                HashSet<TableInfo.Index> _indicesStoriesReadReceipts = new HashSet<>(3);
                _indicesStoriesReadReceipts.add(new TableInfo.Index("index_stories_read_receipts_story_id", false, Arrays.asList("story_id")));
                _indicesStoriesReadReceipts.add(new TableInfo.Index("index_stories_read_receipts_user_id", false, Arrays.asList("user_id")));
                _indicesStoriesReadReceipts.add(new TableInfo.Index("index_stories_read_receipts_story_id_user_id", true, Arrays.asList("story_id", "user_id")));
                TableInfo _infoStoriesReadReceipts = new TableInfo("stories_read_receipts", _columnsStoriesReadReceipts, _foreignKeysStoriesReadReceipts, _indicesStoriesReadReceipts);
                TableInfo _existingStoriesReadReceipts = TableInfo.read(database, "stories_read_receipts");
                if (!_infoStoriesReadReceipts.equals(_existingStoriesReadReceipts)) {
                    return new RoomOpenHelper.ValidationResult(false, "stories_read_receipts(com.cyvevo.ondjoss.data.db.entity.StoryReadReceipt).\n Expected:\n" + _infoStoriesReadReceipts + "\n Found:\n" + _existingStoriesReadReceipts);
                }
                // Reached only after all eleven comparisons matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bb02b9655c434cbf10d84b2bb8a563f9", "4a3c4db58af9e06cc1c22d0ab828b632");
        // The builder takes databaseConfiguration.b. The file name comes from
        // databaseConfiguration.c, and roomOpenHelper becomes the callback, so SQLite lifecycle
        // events reach the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder _config = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.b);
        _config.name(databaseConfiguration.c);
        _config.callback(roomOpenHelper);
        // _config.a() produces the finished Configuration. create() on databaseConfiguration.a
        // then turns it into the helper returned to the caller.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = _config.a();
        return databaseConfiguration.a.create(_sqliteConfig);
    }

    /**
     * Lazily builds a RecipientDaoImpl, kept in the field named recipientDao, and returns it typed
     * as AppCacheDao.
     */
    @Override
    public AppCacheDao appCacheDao() {
        AppCacheDao appCacheDao;
        if (this.recipientDao != null) {
            return this.recipientDao;
        }
        synchronized (this) {
            if (this.recipientDao == null) {
                this.recipientDao = new RecipientDaoImpl(this);
            }
            appCacheDao = this.recipientDao;
        }
        return appCacheDao;
    }

    /**
     * Builds a StoryReadReceiptDaoImpl under the name receiptDao(), returned typed as CallDao and
     * cached in field storyReadReceiptDao. The ReceiptDaoImpl comes from countryDao() instead.
     */
    @Override
    public CallDao receiptDao() {
        CallDao callDao;
        if (this.storyReadReceiptDao != null) {
            return this.storyReadReceiptDao;
        }
        synchronized (this) {
            // As in the other getters, the constructor runs at most once per database, guarded by
            // the second null check under the lock.
            if (this.storyReadReceiptDao == null) {
                this.storyReadReceiptDao = new StoryReadReceiptDaoImpl(this);
            }
            callDao = this.storyReadReceiptDao;
        }
        return callDao;
    }
}
