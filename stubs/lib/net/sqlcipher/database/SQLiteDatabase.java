// Stand-in for SQLCipher's SQLiteDatabase (SQLCipher for Android ships native code and no plain
// jar). It hands every call on to an android.database.sqlite.SQLiteDatabase, which Robolectric
// runs for real. Passwords are accepted and ignored, so nothing is encrypted, and
// android.database.sqlite.SQLiteException comes out as this package's SQLiteException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;

public final class SQLiteDatabase {

    /** A factory android's SQLiteDatabase accepts as it is; only ever passed through. */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase android() {
        return db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            CursorFactory factory) {
        return openOrCreateDatabase(file, password, factory, null);
    }

    /** Opens the file as plain SQLite, then calls the hook's preKey and postKey in turn. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            // The password is dropped here, whereas SQLCipher keys the file with it, so a file
            // made through this stub opens under any password or none.
            database = new SQLiteDatabase(
                    android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
        if (hook != null) {
            try {
                hook.preKey(database);
                hook.postKey(database);
            } catch (RuntimeException e) {
                database.close();
                throw e;
            }
        }
        return database;
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Runs one statement of any kind. A SELECT or PRAGMA goes through a query whose first row is
     * read and dropped, because android's execSQL refuses statements that return rows.
     */
    public void rawExecSQL(String sql) {
        try {
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            } else {
                db.execSQL(sql);
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        try {
            return db.getVersion();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        db.close();
    }
}
