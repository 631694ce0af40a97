/*
 * Base open helper that opens SQLCipher databases with one process-wide password, built on first
 * construction from a device seed followed by a fixed phrase. If opening for writing with that
 * password fails, the file is taken to be an unencrypted database: it is exported into an
 * encrypted temp file that then replaces it. If that conversion fails the file is deleted, so the
 * retried open creates a new empty database. The no-argument getters catch the open exception and
 * return null, so callers must check for null.
 */
package com.belneza.RADialer.dbcipher;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxLog;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SQLCipherOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "SQLCipherOpenHelper";
	private final String mDbName;
	private final Context mDbContext;
	private static final boolean ENCRYPTION_SUPPORTED = true;

	/**
	 * Used alone when the device gives no seed, otherwise placed after the seed.
	 */
	private static final String KEY_PHRASE = "53686f77206d6520746865206d6f6e6579202b204974206973206120676f6f642064617920746f20646965 (0xec2ab845d7d1657aL)";
	/**
	 * Shared by every instance and set once, by the first constructor that finds it null.
	 */
	private static String dbPassword = null;

	public SQLCipherOpenHelper(
			Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
		mDbContext = context;
		mDbName = name;
		// The class lock lets only one concurrent constructor build the password.
		synchronized (SQLCipherOpenHelper.class) {
			if (dbPassword == null) {
				// Get a unique phrase.
				AxDevice device = new AxDevice(context);
				// A null seed gives the phrase alone; otherwise the result is "seed phrase",
				// joined by a single space.
				String seed = device.getKeySeed();
				// No seed?  Use a default key phrase.
				if(seed == null)
					dbPassword = KEY_PHRASE;
				else
					dbPassword = String.format("%s %s", seed, KEY_PHRASE);
			}
		}
	}

	/**
	 * Returns null rather than throwing when the database cannot be opened.
	 */
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase(getDbPassword());
		} catch (SQLiteException ex) {
			AxLog.w("SQLCipherOpenHelper.getReadableDatabase(): Failed to open database: %s\n", ex.getMessage());
		}
		return db;
	}

	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase(getDbPassword());
		} catch (SQLiteException ex) {
			AxLog.w("SQLCipherOpenHelper.getWritableDatabase(): Failed to open database: %s\n", ex.getMessage());
		}
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		SQLiteDatabase db;
		try {
			db = super.getWritableDatabase(password);
		} catch (SQLiteException e) {
			AxLog.w("SQLCipherOpenHelper.getWritableDatabase(): Failed to open database as encrypted database. Trying to convert database to encrypted database.\n");
			boolean conversionSucceeded = convertToEncryptedDatabase(mDbContext, mDbName, password);
			if (!conversionSucceeded) {
				AxLog.e("SQLCipherOpenHelper.getWritableDatabase(): Failed to convert database to encrypted database. Database will be re-created.\n");
				try {
					String databasePath = mDbContext.getDatabasePath(mDbName).getAbsolutePath();
					File databaseFile = new File(databasePath);
					databaseFile.delete();
				} catch (Exception ex) {
					AxLog.e("SQLCipherOpenHelper.getWritableDatabase(): Failed to delete database file. ex=%s\n",
							ex.toString());

				}

			}
			// Retry after conversion or deletion; the no-argument getWritableDatabase turns a
			// failure here into null.
			db = super.getWritableDatabase(password);
		}
		return db;
	}

	private static final String getDbPassword() {
		return dbPassword;
	}

	/**
	 * Returns true only after the encrypted copy has replaced the original file and the saved
	 * schema version has been written into it.
	 */
	private static boolean convertToEncryptedDatabase(Context context, String databaseName, String password) {

		boolean success = false;

		String sourceDatabasePath = context.getDatabasePath(databaseName).getAbsolutePath();
		File databaseToMigrateFile = new File(sourceDatabasePath);
		String tmpDatabasePath = null;
		SQLiteDatabase migratedDb = null;
		SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {

			@Override
			public void preKey(SQLiteDatabase database) {
				if (! ((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
					database.execSQL("PRAGMA cipher_default_use_hmac = off");
				} else {
					android.database.sqlite.SQLiteDatabase androidDb = (android.database.sqlite.SQLiteDatabase) (Object) database;
					SQLiteInstrumentation.execSQL(androidDb, "PRAGMA cipher_default_use_hmac = off");
				}
			}

			@Override
			public void postKey(SQLiteDatabase database) {
				if (! ((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
					database.execSQL("PRAGMA cipher_default_use_hmac = on");
				} else {
					android.database.sqlite.SQLiteDatabase androidDb = (android.database.sqlite.SQLiteDatabase) (Object) database;
					SQLiteInstrumentation.execSQL(androidDb, "PRAGMA cipher_default_use_hmac = on");
				}
			}
		};

		try {
			// Created in the database's own directory so the later rename stays within one
			// directory.
			File tmpDatabaseFile = File.createTempFile("temp", "db", databaseToMigrateFile.getParentFile());
			tmpDatabasePath = tmpDatabaseFile.getAbsolutePath();
			migratedDb = SQLiteDatabase.openOrCreateDatabase(databaseToMigrateFile, "", null, hook);
			// Saved before export and written back at the end, so the helper does not see the
			// converted file as a new version-0 database.
			int version = migratedDb.getVersion();

			migratedDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encryptedDb KEY '%s'",
					tmpDatabasePath, password));
			// Copies schema and data from the source into the attached encrypted file.
			migratedDb.rawExecSQL("SELECT sqlcipher_export('encryptedDb')");
			migratedDb.rawExecSQL("DETACH DATABASE encryptedDb");
			migratedDb.close();

			// The original is removed first so the temp file can be renamed to its name.
			databaseToMigrateFile.delete();

			if (tmpDatabaseFile.renameTo(databaseToMigrateFile)) {
				// Reopened with the password only to store the saved version.
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseToMigrateFile, password, null);
				db.setVersion(version);
				db.close();
				success = true;
			} else {
				AxLog.e("SQLCipherOpenHelper.convertDatabase(): Failed to replace database.\n");
			}
		} catch (Exception e) {
			AxLog.e("SQLCipherOpenHelper.convertDatabase(): Failed to convert database. e=%s\n", e);
		} finally {
			if (migratedDb != null && migratedDb.isOpen()) {
				migratedDb.close();
			}
			// Removes the temp file on every path; after a successful rename nothing is left at
			// that path.
			if (tmpDatabasePath != null) {
				new File(tmpDatabasePath).delete();
			}
		}
		return success;
	}
}
