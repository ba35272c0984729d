/*
 * Builds and holds one encrypted Room database per process, wiring a SQLCipher open-helper
 * factory, a shared task queue, a chain of schema migrations and a setup callback into the
 * builder. getInstance picks the passphrase from a stored flag that changePassword2 sets after
 * rekeying, so the key used to open the file matches the key the file holds. The callback and
 * migration5To6 both install SQL triggers that keep an FTS5 search table and story comment counts
 * in step with the message table. The callback also seeds the countries table from a bundled CSV.
 */
package com.cyvevo.ondjoss.data.db;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.cyvevo.nio.util.CharsetUtil;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.ErrorLogger;
import com.cyvevo.ondjoss.components.TaskQueue;
import com.cyvevo.ondjoss.data.db.dao.AppCacheDao;
import com.cyvevo.ondjoss.data.db.dao.AppCallDao;
import com.cyvevo.ondjoss.data.db.dao.AppCallDao2;
import com.cyvevo.ondjoss.data.db.dao.ChatDao;
import com.cyvevo.ondjoss.data.db.dao.ChatDao2;
import com.cyvevo.ondjoss.data.db.dao.ChatDao3;
import com.cyvevo.ondjoss.data.db.dao.ChatSettingDao;
import com.cyvevo.ondjoss.data.db.dao.ChatUserDao;
import com.cyvevo.ondjoss.data.db.dao.CountryDao;
import com.cyvevo.ondjoss.data.db.dao.DraftDao;
import com.cyvevo.ondjoss.data.db.dao.StoryDao;
import com.cyvevo.ondjoss.data.db.dao.call.CallDao;
import com.cyvevo.ondjoss.data.settings.SettingsStore;
import com.cyvevo.ondjoss.utils.CipherUtils;
import com.cyvevo.ondjoss.utils.CountryNames;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SupportFactory;

public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        // The instance field is volatile, so a thread that sees it non-null in this unlocked check
        // also sees the fully built database. The second check under the class lock stops two
        // threads from building it twice.
        if (instance == null) synchronized (AppDatabase.class) {
            if (instance == null) {

                // The flag records whether changePassword2 has already rekeyed the file. Until
                // then the file still opens with the fixed literal passphrase, and opening it with
                // the derived key would fail to decrypt it.
                String dk = SettingsStore.getInstance(context).isDbKeyChanged() ? CipherUtils.dk() : "tks";

                SupportFactory factory = new SupportFactory(dk.getBytes(CharsetUtil.UTF_8), new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase database) {

                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {
                        database.rawExecSQL("PRAGMA cipher_memory_security = OFF;");
                    }
                });

                RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context, AppDatabase.class, "ondjoss.db");
                // storageQueue::post is the executor given to both builder hooks, so any task they
                // run goes through the same queue that postToStorage feeds.
                builder.e(storageQueue::post);
                builder.f(storageQueue::post);
                builder.addCallback(callback);

                // Room chains these by start and end version, so a file at version 2 runs all six
                // in order up to version 8.
                builder.addMigrations(migration2To3, migration3To4, migration4To5, migration5To6, migration6To7, migration7To8);
                builder.openHelperFactory(factory);

                instance = builder.c();
            }
        }
        return instance;
    }

    public abstract ChatDao chatDao();

    public abstract ChatDao2 contactDao();

    public abstract DraftDao storyDao();

    public abstract ChatUserDao chatUserDao();

    public abstract ChatDao3 countryDao();

    public abstract AppCallDao messageDao();

    public abstract ChatSettingDao storyReceiptDao();

    public abstract AppCallDao2 appCallDao();

    public abstract StoryDao userDao();

    public abstract CountryDao msgSearchDao();

    public abstract AppCacheDao appCacheDao();

    public abstract CallDao receiptDao();

    public static class LongListConverter {

        /**
         * Joins the values with commas, so [3, 10, 42] becomes "3,10,42". A null list is stored as
         * null.
         */
        public String fromLongList(List<Long> longs) {
            return longs == null ? null : TextUtils.join(",", longs);
        }

        /**
         * Null or blank text reads back as an empty list, so an empty list round-trips through the
         * empty string. Any piece that is not a valid long makes parseLong throw
         * NumberFormatException.
         */
        public List<Long> toLongList(String byteArray) {

            if (byteArray == null || DimenUtils.isBlank(byteArray))
                return new ArrayList<>();

            List<Long> longs = new ArrayList<>();
            String[] strings = byteArray.split(",");
            for (String str : strings)
                longs.add(Long.parseLong(str));

            return longs;
        }
    }

    public static class DateConverter {

        /**
         * A null date is stored as the sentinel -1 rather than SQL NULL. toDate maps both -1 and
         * null back to null.
         */
        public Long fromDate(Date date) {
            return date == null ? -1 : date.getTime();
        }

        public Date toDate(Long longv) {
            return longv == null || longv == -1 ? null : new Date(longv);
        }

    }

    /**
     * Shared by the builder hooks in getInstance and by both post methods.
     */
    private static final TaskQueue storageQueue = new TaskQueue("storageQueue");

    /**
     * The label only goes to FastLog before the task is posted; it does not travel with the task.
     */
    public static void postToStorage(Runnable r, String info) {

        FastLog.a("storageQueue_DEB >>> " + info);
        storageQueue.post(r);
    }

    public static void postToStorageDelayed(Runnable r, String info, int delayMs) {
        storageQueue.postDelayed(r, delayMs);
    }


    /**
     * Going from version 2 to 3 only rekeys the encrypted file and changes no schema.
     */
    private static final Migration migration2To3 = new Migration(2, 3) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            changePassword2(database);
        }
    };

    /**
     * Rekeys the open SQLCipher database to the derived key, and only then sets the flag that
     * getInstance reads. If the flag were set without the rekey, later opens would use a key the
     * file does not hold. Any other database type raises AssertionError, which propagates out of
     * the calling migration or callback.
     */
    private static void changePassword2(SupportSQLiteDatabase database) {

        if (database instanceof SQLiteDatabase) {

            ((SQLiteDatabase) database).changePassword(CipherUtils.dk().toCharArray());
            SettingsStore.getInstance(AppShell.getContext()).setDbKeyChanged(true);
        } else {
            throw new AssertionError("Db is not instance of net cipher");
        }
    }

    private static final Migration migration3To4 = new Migration(3, 4) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `message` ADD COLUMN `edit_data` BLOB");
        }
    };
    private static final Migration migration4To5 = new Migration(4, 5) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `message` ADD COLUMN `hash` TEXT");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_hash` ON `message` (`hash`)");
        }
    };

    /*
        add indexes and story table;
     */
    private static final Migration migration5To6 = new Migration(5, 6) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_chat_type` ON `chat` (`chat_type`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_unread_count` ON `chat` (`unread_count`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_chat_id_timestamp` ON `message` (`chat_id`, `timestamp`)");

            // sid gets a unique index below, and the story triggers match on it when they adjust
            // comment_count.
            database.execSQL("CREATE TABLE IF NOT EXISTS `stories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sid` INTEGER, `user_id` INTEGER, `from_me` INTEGER NOT NULL, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bg_color` INTEGER NOT NULL, `thumb` BLOB, `data` TEXT, `media_local_path` TEXT, `media_url` TEXT, `hash` TEXT, `timestamp` INTEGER, `server_receipt_date` INTEGER, `read_date` INTEGER, `max_days` INTEGER NOT NULL, `font_idx` INTEGER NOT NULL, `transfer_state` INTEGER NOT NULL, `media_size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `seen_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `edit_data` BLOB)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stories_sid` ON `stories` (`sid`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_from_me` ON `stories` (`from_me`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_hash` ON `stories` (`hash`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_timestamp` ON `stories` (`timestamp`)");


            // A receipt row cascades when its parent story row or user row is deleted or updated.
            // The unique (story_id, user_id) index below allows one receipt per user per story.
            database.execSQL("CREATE TABLE IF NOT EXISTS `stories_read_receipts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `story_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `timestamp` INTEGER, FOREIGN KEY(`story_id`) REFERENCES `stories`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`sid`) ON UPDATE CASCADE ON DELETE CASCADE )");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_read_receipts_story_id` ON `stories_read_receipts` (`story_id`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_stories_read_receipts_user_id` ON `stories_read_receipts` (`user_id`)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stories_read_receipts_story_id_user_id` ON `stories_read_receipts` (`story_id`, `user_id`)");


            // The story triggers created at the end read new.story_sid and old.story_sid from this
            // column.
            database.execSQL("ALTER TABLE `message` ADD COLUMN `story_sid` INTEGER");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_story_sid` ON `message` (`story_sid`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_timestamp` ON `message` (`timestamp`)");


            createStoryTriggers(database);
        }
    };

    private static final Migration migration6To7 = new Migration(6, 7) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite requires a non-null default when adding a NOT NULL column, so existing
            // chat_user rows receive 0.
            database.execSQL("ALTER TABLE `chat_user` ADD COLUMN `invited` INTEGER NOT NULL DEFAULT 0");
        }
    };


    private static final Migration migration7To8 = new Migration(7, 8) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `message` ADD COLUMN `entities` BLOB");
            // These composite indexes lead with archived and from_me, so they also serve queries
            // that filter on that column alone.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_archived_unread_count` ON `chat` (`archived`, `unread_count`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_app_call_from_me_end_cause` ON `app_call` (`from_me`, `end_cause`)");
        }
    };

    /**
     * Builds the FTS5 search table and its two triggers, rekeys the file, seeds countries and adds
     * the story triggers. Every CREATE uses IF NOT EXISTS, so the story triggers made here and in
     * migration5To6 never clash.
     */
    private static final Callback callback = new Callback() {
        @Override
        public void a(SupportSQLiteDatabase db) {
            super.a(db);

            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS msg_search USING fts5 (data, media_name)");
            // A message is indexed only when its status is not 16 and its view_type is 0 or 11, or
            // is 8 or 9 with non-empty data. For example, view_type 8 with data '' is skipped. The
            // FTS rowid is set to the message id so the delete trigger can find the entry again.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS virt_msg_insert AFTER INSERT ON message " +
                    "WHEN (new.status != 16 AND (new.view_type IN (0,11) OR " +
                    "((new.view_type IN (8,9)) AND new.data IS NOT NULL AND new.data != ''))) " + //text and media
                    "BEGIN " +
                    "INSERT INTO msg_search (rowid, data, media_name) VALUES (new.id, new.data, new.media_name); " +
                    "END;");

            // For a message that was never indexed, this DELETE simply matches nothing.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS virt_msg_delete AFTER DELETE ON message " +
                    "BEGIN" +
                    " DELETE FROM msg_search WHERE rowid = old.id;" +
                    " END;");

            // Rekeying here also sets the stored flag, so the next getInstance opens this file
            // with the derived key.
            changePassword2(db);

            loadCountries(db);
            createStoryTriggers(db);
        }
    };


    /**
     * comment_count tracks the messages that point at a story. Inserting a message with story_sid
     * 7 adds one to the stories row with sid 7, and deleting that message subtracts one. A NULL
     * story_sid, or a story_sid with no matching row, changes nothing.
     */
    private static void createStoryTriggers(SupportSQLiteDatabase db) {

        db.execSQL("CREATE TRIGGER IF NOT EXISTS story_msg_insert AFTER INSERT ON message " +
                "WHEN new.story_sid IS NOT NULL " +
                "BEGIN " +
                "UPDATE stories SET comment_count = comment_count + 1 WHERE sid = new.story_sid; " +
                "END;");


        db.execSQL("CREATE TRIGGER IF NOT EXISTS story_msg_delete AFTER DELETE ON message " +
                "WHEN old.story_sid IS NOT NULL " +
                "BEGIN " +
                "UPDATE stories SET comment_count = comment_count - 1 WHERE sid = old.story_sid; " +
                "END;");
    }

    // Fills the countries table from the bundled CSV (iso;code;name;nameFr)
    static void loadCountries(SupportSQLiteDatabase db) {


        // When a transaction is already open, the inserts join it and the caller decides whether
        // to commit. Otherwise this method begins, marks and ends its own transaction.
        boolean transactionManagedByCaller = db.inTransaction();

        if (!transactionManagedByCaller)
            db.beginTransaction();

        try (InputStream is = AppShell.getContext().getAssets().open("countries.csv");
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            int i = 0;
            // One timestamp is taken for the whole load, so every row seeded in a run shares the
            // same createDate.
            long date = System.currentTimeMillis();

            while ((line = br.readLine()) != null) {
                // Each line needs four semicolon-separated fields, a numeric second field and
                // non-empty names. A short line, a non-number or an empty name throws an unchecked
                // exception that the catch below does not handle. The finally block then ends an
                // own transaction without marking it successful.
                String[] values = line.split(";");

                String iso = values[0];
                int code = Integer.parseInt(values[1]);
                String name = values[2];
                String nameFr = values[3];

                String firstChar = name.substring(0, 1).toUpperCase();
                String firstCharFr = nameFr.substring(0, 1).toUpperCase();

                // If letterMap has an entry for the upper-cased first letter, that value replaces
                // the first character. For a name "xyz" with 'X' mapped to v, the stored name is v
                // followed by "yz"; unmapped letters leave the name unchanged.
                String nameValue = CountryNames.letterMap.get(firstChar);
                if (nameValue != null)
                    name = nameValue + name.substring(1);

                String nameValueFr = CountryNames.letterMap.get(firstCharFr);
                if (nameValueFr != null)
                    nameFr = nameValueFr + nameFr.substring(1);

                // OR IGNORE skips any row that would violate a constraint instead of failing the
                // whole load.
                db.execSQL("INSERT OR IGNORE INTO `countries`(`name`,`nameFr`,`iso`,`code`,`createDate`) " +
                        "VALUES (?,?,?,?,?)", new Object[]{name, nameFr, iso, code, date});

                i++;
            }

            // This is reached only after every line is inserted. An IOException caught below skips
            // it, so an own transaction is rolled back when finally ends it.
            if (!transactionManagedByCaller)
                db.setTransactionSuccessful();

            FastLog.e(i + " countries loaded");
        } catch (IOException e) {
            e.printStackTrace();

            FastLog.d(e);
            ErrorLogger.log(e);

        } finally {
            if (!transactionManagedByCaller)
                db.endTransaction();
        }

    }
}
