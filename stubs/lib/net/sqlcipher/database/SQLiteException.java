// Stand-in for SQLCipher's SQLiteException (SQLCipher for Android ships native code and no plain
// jar). The stand-in database classes throw it wherever android.database.sqlite reports an
// android.database.sqlite.SQLiteException, since the app catches this type.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    SQLiteException(String message) {
        super(message);
    }

    SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
