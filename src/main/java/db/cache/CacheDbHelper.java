package db.cache;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper{

    /**
     * VERSION is passed to the helper, which compares it with the version stored in the file to
     * choose between onCreate, onUpgrade or neither. The null argument is the cursor factory, so
     * the default one is used.
     */
    public CacheDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Builds the schema at VERSION in one pass. It already includes every column and index the
     * upgrade steps add (m_unread_count, inbox_max, outbox_max, mention, the push and hole tables
     * and the step 8 message indexes), so a new file needs no migration. A column added later has
     * to go both here and into a new upgrade step.
     */
    private void createSchema(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE params (id INTEGER PRIMARY KEY, seq INTEGER, pts INTEGER, date INTEGER, lsv INTEGER, sg INTEGER, p_bytes BLOB);");
        // Seeds params with its single row: id 1, zeros and a null p_bytes. The row therefore
        // exists from creation and can be updated by id rather than inserted.
        db.execSQL("INSERT INTO params VALUES (1, 0, 0, 0, 0, 0, NULL);");
        db.execSQL("CREATE TABLE dialogs (id INTEGER PRIMARY KEY, unread_count INTEGER, last_mid INTEGER, pinned INTEGER, flags INTEGER, archived INTEGER, date INTEGER, m_unread_count INTEGER, inbox_max INTEGER, outbox_max INTEGER);");
        // Each of these is a single-column index, so a lookup or sort on that one column of
        // dialogs needn't scan the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_count_idx_dialogs ON dialogs(unread_count);");
        db.execSQL("CREATE INDEX IF NOT EXISTS last_mid_idx_dialogs ON dialogs(last_mid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS archived_idx_dialogs ON dialogs(archived);");
        db.execSQL("CREATE INDEX IF NOT EXISTS date_idx_dialogs ON dialogs(date);");
        db.execSQL("CREATE TABLE dialog_settings (did INTEGER, flags INTEGER);");
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, status INTEGER, color INTEGER, data BLOB);");
        db.execSQL("CREATE TABLE story_box (id INTEGER PRIMARY KEY, unread_count INTEGER, last_mid INTEGER, date INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_count_idx_story_box ON story_box(unread_count);");
        db.execSQL("CREATE INDEX IF NOT EXISTS last_mid_idx_story_box ON story_box(last_mid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS date_idx_story_box ON story_box(date);");
        // The composite primary key makes a row unique per (id, mid) pair, so a second insert of
        // the same pair conflicts; several tables below follow the same pattern.
        db.execSQL("CREATE TABLE box_messages (id INTEGER, mid INTEGER, views INTEGER, comments INTEGER, date INTEGER, PRIMARY KEY (id, mid))");
        db.execSQL("CREATE INDEX IF NOT EXISTS mid_idx_box_messages ON box_messages(mid)");
        db.execSQL("CREATE TABLE contacts (uid INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, lookup TEXT);");
        db.execSQL("CREATE TABLE user_contacts (lookup TEXT PRIMARY KEY, uid INTEGER, fname TEXT, lname TEXT)");
        db.execSQL("CREATE TABLE user_phones (lookup TEXT, phone TEXT, e164 TEXT, PRIMARY KEY (lookup, phone))");
        db.execSQL("CREATE INDEX IF NOT EXISTS e164_idx_user_phones ON user_phones(e164)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, did INTEGER, read_state INTEGER, send_state INTEGER, date INTEGER, out INTEGER, ttl INTEGER, data BLOB, media INTEGER, reply_data BLOB, favorite INTEGER, reply_to_msg_id INTEGER, mention INTEGER);");
        // SQLite can use a composite index only for a leading prefix of its columns. For example,
        // this one serves queries on did or on did plus id, but not on read_state alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS did_id_read_out_idx_messages ON messages(did, id, read_state, out);");
        db.execSQL("CREATE INDEX IF NOT EXISTS did_date_id_idx_messages ON messages(did, date, id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS id_out_idx_messages ON messages(id, out);");
        db.execSQL("CREATE INDEX IF NOT EXISTS reply_to_msg_id_idx_messages ON messages(reply_to_msg_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS task_idx_messages ON messages(did, out, read_state, ttl, date, send_state);");
        db.execSQL("CREATE INDEX IF NOT EXISTS send_state_idx_messages2 ON messages(id, send_state, date);");
        db.execSQL("CREATE INDEX IF NOT EXISTS did_mention_idx_messages ON messages(did, mention, read_state);");
        db.execSQL("CREATE TABLE medias (id INTEGER PRIMARY KEY, did INTEGER, date INTEGER, data BLOB, type INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS did_id_type_date_idx_medias ON medias(did, id, type, date)");
        db.execSQL("CREATE TABLE chats (id INTEGER PRIMARY KEY, name TEXT, data BLOB, color INTEGER);");
        db.execSQL("CREATE TABLE chat_info (chat_id INTEGER PRIMARY KEY, data BLOB);");
        db.execSQL("CREATE TABLE randoms (random_id INTEGER, mid INTEGER, PRIMARY KEY (random_id, mid))");
        db.execSQL("CREATE INDEX IF NOT EXISTS mid_idx_randoms ON randoms(mid)");
        db.execSQL("CREATE TABLE webpage_pending (id INTEGER, mid INTEGER, PRIMARY KEY (id, mid));");
        db.execSQL("CREATE TABLE media_count (did INTEGER, type INTEGER, count INTEGER, PRIMARY KEY (did, type));");
        db.execSQL("CREATE TABLE blocked_users (uid INTEGER PRIMARY KEY);");
        db.execSQL("CREATE TABLE pending_tasks (id INTEGER PRIMARY KEY, data BLOB);");
        db.execSQL("CREATE TABLE story_info (mid INTEGER, info BLOB, info_type INTEGER, PRIMARY KEY (mid, info_type));");
        db.execSQL("CREATE TABLE sent_files (uid TEXT, type INTEGER, data BLOB, parent TEXT, PRIMARY KEY (uid, type));");
        db.execSQL("CREATE TABLE stickers (id INTEGER PRIMARY KEY, data BLOB, date INTEGER, hash INTEGER)");
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
        // deleted.
        db.execSQL("CREATE TABLE payment_means (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB, date INTEGER)");
        db.execSQL("CREATE TABLE unread_push_messages (did INTEGER, mid INTEGER, random INTEGER, date INTEGER, data BLOB, fm TEXT, name TEXT, uname TEXT, flags INTEGER, PRIMARY KEY (did, mid))");
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_push_messages_idx_date ON unread_push_messages(date)");
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_push_messages_idx_random ON unread_push_messages(random)");
        // _end is not the SQL keyword END, so it needs no quoting. The primary key orders ranges
        // by start, and the index below covers lookups by end.
        db.execSQL("CREATE TABLE messages_holes (did INTEGER, start INTEGER, _end INTEGER, PRIMARY KEY(did, start))");
        db.execSQL("CREATE INDEX IF NOT EXISTS did_end_idx_messages_holes ON messages_holes(did, _end)");
        db.execSQL("CREATE TABLE media_holes (did INTEGER, type INTEGER, start INTEGER, _end INTEGER, PRIMARY KEY(did, type, start))");
        db.execSQL("CREATE INDEX IF NOT EXISTS did_end_idx_media_holes ON media_holes(did, type, _end)");
    }

    /**
     * The helper calls this only for a file with no schema yet, and the whole current layout is
     * created at once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { createSchema(db); }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA cipher_memory_security = OFF;");
    }

    /**
     * Runs when the stored version is below VERSION. oldv names the version being upgraded to: it
     * starts one past oldVersion, and each step whose target is at least oldv runs and then
     * advances it, so the steps fall through in order. For example, oldVersion 5 gives oldv 6: the
     * m_unread_count step (target 5) is skipped, and the steps for 6, 7 and 8 run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step applies the migration to the next schema version in turn.
        int oldv = oldVersion + 1;
        if (oldv <= 2) {
            // This DROP TABLE has no IF EXISTS, so the step needs sent_files to be present.
            // Dropping and recreating it discards every cached row and rebuilds the table with the
            // (uid, type) key.
            db.execSQL("DROP TABLE sent_files");
            db.execSQL("CREATE TABLE IF NOT EXISTS sent_files (uid TEXT, type INTEGER, data BLOB, parent TEXT, PRIMARY KEY (uid, type));");
            oldv++;
        }

        if (oldv <= 3) {
            // IF NOT EXISTS lets the step run without failing on a file that already has the
            // table.
            db.execSQL("CREATE TABLE IF NOT EXISTS stickers (id INTEGER PRIMARY KEY, data BLOB, date INTEGER, hash INTEGER)");
            oldv++;
        }

        if (oldv <= 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS payment_means (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB, date INTEGER)");
            oldv++;
        }

        if (oldv <= 5) {
            // ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so this step must run at most once
            // per file. Existing rows read the default 0.
            db.execSQL("ALTER TABLE dialogs ADD COLUMN m_unread_count INTEGER default 0");
            oldv++;
        }

        if (oldv <= 6) {
            db.execSQL("ALTER TABLE dialogs ADD COLUMN inbox_max INTEGER default 0");
            db.execSQL("ALTER TABLE dialogs ADD COLUMN outbox_max INTEGER default 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS unread_push_messages (did INTEGER, mid INTEGER, random INTEGER, date INTEGER, data BLOB, fm TEXT, name TEXT, uname TEXT, flags INTEGER, PRIMARY KEY (did, mid))");
            db.execSQL("CREATE INDEX IF NOT EXISTS unread_push_messages_idx_date ON unread_push_messages(date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS unread_push_messages_idx_random ON unread_push_messages(random)");
            oldv++;
        }

        if (oldv <= 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS messages_holes (did INTEGER, start INTEGER, _end INTEGER, PRIMARY KEY(did, start))");
            db.execSQL("CREATE INDEX IF NOT EXISTS did_end_idx_messages_holes ON messages_holes(did, _end)");
            db.execSQL("CREATE TABLE IF NOT EXISTS media_holes (did INTEGER, type INTEGER, start INTEGER, _end INTEGER, PRIMARY KEY(did, type, start))");
            db.execSQL("CREATE INDEX IF NOT EXISTS did_end_idx_media_holes ON media_holes(did, type, _end)");
            oldv++;
        }

        // This is the last step, and oldv is not advanced because no later step reads it.
        if (oldv <= 8) {
            db.execSQL("ALTER TABLE messages ADD COLUMN mention INTEGER default 0");
            // The two dropped indexes are replaced by did_id_read_out_idx_messages and
            // send_state_idx_messages2 below. IF EXISTS keeps the drop from failing where they are
            // absent.
            db.execSQL("DROP INDEX IF EXISTS did_id_idx_messages");
            db.execSQL("DROP INDEX IF EXISTS send_state_idx_messages");
            db.execSQL("CREATE INDEX IF NOT EXISTS did_id_read_out_idx_messages ON messages(did, id, read_state, out);");
            db.execSQL("CREATE INDEX IF NOT EXISTS task_idx_messages ON messages(did, out, read_state, ttl, date, send_state);");
            db.execSQL("CREATE INDEX IF NOT EXISTS send_state_idx_messages2 ON messages(id, send_state, date);");
            db.execSQL("CREATE INDEX IF NOT EXISTS did_mention_idx_messages ON messages(did, mention, read_state);");
        }
    }

    /**
     * File name the helper opens in the app's database directory.
     */
    private static final String DB_NAME = "chatapp_cache.db";
    /**
     * Raising this makes the helper call onUpgrade on older files, passing their stored version as
     * oldVersion.
     */
    private static final int VERSION = 8;
}
