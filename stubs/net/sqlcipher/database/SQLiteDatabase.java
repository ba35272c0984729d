/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (android-database-sqlcipher
 * 4.5.4), whose native library cannot load on the JVM. It hands every call on to
 * android.database.sqlite through androidx's framework wrapper; the database is not encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SQLiteDatabase implements SupportSQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase delegate;
    private final FrameworkSQLiteDatabase support;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
        this.support = new FrameworkSQLiteDatabase(delegate);
    }

    /** SQLCipher loads its native library here; the platform SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    boolean wraps(android.database.sqlite.SQLiteDatabase db) {
        return delegate == db;
    }

    @Override
    public SupportSQLiteStatement compileStatement(String sql) {
        return support.compileStatement(sql);
    }

    @Override
    public void beginTransaction() {
        support.beginTransaction();
    }

    @Override
    public void beginTransactionNonExclusive() {
        support.beginTransactionNonExclusive();
    }

    @Override
    public void beginTransactionWithListener(SQLiteTransactionListener listener) {
        support.beginTransactionWithListener(listener);
    }

    @Override
    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) {
        support.beginTransactionWithListenerNonExclusive(listener);
    }

    @Override
    public void endTransaction() {
        support.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        support.setTransactionSuccessful();
    }

    @Override
    public boolean inTransaction() {
        return support.inTransaction();
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return support.isDbLockedByCurrentThread();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        return support.yieldIfContendedSafely();
    }

    @Override
    public boolean yieldIfContendedSafely(long sleepAfterYieldDelayMillis) {
        return support.yieldIfContendedSafely(sleepAfterYieldDelayMillis);
    }

    @Override
    public int getVersion() {
        return support.getVersion();
    }

    @Override
    public void setVersion(int version) {
        support.setVersion(version);
    }

    @Override
    public long getMaximumSize() {
        return support.getMaximumSize();
    }

    @Override
    public long setMaximumSize(long numBytes) {
        return delegate.setMaximumSize(numBytes);
    }

    @Override
    public long getPageSize() {
        return support.getPageSize();
    }

    @Override
    public void setPageSize(long numBytes) {
        support.setPageSize(numBytes);
    }

    @Override
    public Cursor query(String query) {
        return support.query(query);
    }

    @Override
    public Cursor query(String query, Object[] bindArgs) {
        return support.query(query, bindArgs);
    }

    @Override
    public Cursor query(SupportSQLiteQuery query) {
        return support.query(query);
    }

    @Override
    public Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal) {
        return support.query(query, cancellationSignal);
    }

    @Override
    public long insert(String table, int conflictAlgorithm, ContentValues values) throws SQLException {
        return support.insert(table, conflictAlgorithm, values);
    }

    @Override
    public int delete(String table, String whereClause, Object[] whereArgs) {
        return support.delete(table, whereClause, whereArgs);
    }

    @Override
    public int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs) {
        return support.update(table, conflictAlgorithm, values, whereClause, whereArgs);
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        support.execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        support.execSQL(sql, bindArgs);
    }

    @Override
    public boolean isReadOnly() {
        return support.isReadOnly();
    }

    @Override
    public boolean isOpen() {
        return support.isOpen();
    }

    @Override
    public boolean needUpgrade(int newVersion) {
        return support.needUpgrade(newVersion);
    }

    @Override
    public String getPath() {
        return support.getPath();
    }

    @Override
    public void setLocale(Locale locale) {
        support.setLocale(locale);
    }

    @Override
    public void setMaxSqlCacheSize(int cacheSize) {
        support.setMaxSqlCacheSize(cacheSize);
    }

    @Override
    public void setForeignKeyConstraintsEnabled(boolean enabled) {
        support.setForeignKeyConstraintsEnabled(enabled);
    }

    @Override
    public boolean enableWriteAheadLogging() {
        return support.enableWriteAheadLogging();
    }

    @Override
    public void disableWriteAheadLogging() {
        support.disableWriteAheadLogging();
    }

    @Override
    public boolean isWriteAheadLoggingEnabled() {
        return support.isWriteAheadLoggingEnabled();
    }

    @Override
    public List<Pair<String, String>> getAttachedDbs() {
        return support.getAttachedDbs();
    }

    @Override
    public boolean isDatabaseIntegrityOk() {
        return support.isDatabaseIntegrityOk();
    }

    @Override
    public void close() throws IOException {
        support.close();
    }
}
