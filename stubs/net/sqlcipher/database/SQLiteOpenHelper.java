/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (android-database-sqlcipher
 * 4.5.4), whose native library cannot load on the JVM. It hands on to
 * android.database.sqlite.SQLiteOpenHelper: the password is accepted and not applied, so the file
 * is a plain SQLite database.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper delegate;
    private SQLiteDatabase wrapper;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapper == null || !wrapper.wraps(db)) {
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(delegate.getWritableDatabase());
    }

    public synchronized void close() {
        delegate.close();
        wrapper = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
