// Stand-in for SQLCipher's SQLiteDatabaseHook (SQLCipher for Android ships native code and no
// plain jar). The stand-in calls preKey and postKey around opening; with no encryption there is no
// key step between them.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
