// Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher for Android ships native code and no plain
// jar). It hands on to an android.database.sqlite.SQLiteOpenHelper, which Robolectric runs for
// real; the password is accepted and ignored, so nothing is encrypted.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private final Object lock = new Object();
    /** The one wrapper for the android database the helper has open, so callbacks share it. */
    private SQLiteDatabase current;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
                    int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
                    int newVersion) {
                SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called when the stored version is higher than the helper's. Refuses unless a subclass
     * declares its own onDowngrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to "
                + newVersion);
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        try {
            return wrap(helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        // Not under the lock: the android helper takes its own lock and may be calling wrap.
        helper.close();
        synchronized (lock) {
            current = null;
        }
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        synchronized (lock) {
            if (current == null || current.android() != db) {
                current = new SQLiteDatabase(db);
            }
            return current;
        }
    }
}
