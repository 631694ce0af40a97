/*
 * Keeps the dialer's favorites in a SQLCipher database, one row per favorite phone number or
 * email, tagged with a type code for its source: contacts, buddies, recent calls or a directory.
 * One lazily created instance owns the open helper and caches a readable and a writable handle,
 * reopening them on demand before each query, insert or delete. Lookup methods return cursors the
 * caller must close, while the id and data helpers close their own. A version rise adds
 * data_column and raises isUpgrading; updateNewFavoriteNameTable fills that column for every row
 * and drops the data table. importDatabase seeds favorites from the platform's starred and
 * frequent contacts.
 */
package com.belneza.RADialer.FavoriteDatabase;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.DataContact;
import com.belneza.RADialer.dbcipher.SQLCipherOpenHelper;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.PeUIBuddy;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Shared through getInstance; every public method reaches the database through the cached handles
 * below.
 */
public class FavoriteDatabase {
	public static final String _ID = "_id";
	public static final String COL_CONTACT_ID = "contact_id";
	public static final String COL_CONTACT_NAME = "contact_name";
	public static final String COL_FAVORITE_TYPE = "favorite_type";
	public static final String ALREADY_IMPORTED = "already_imported";
    public static final String ALREADY_UPGRAGED_3_0 = "already_upgraded";

	public static final String COL_STARRED_COLUMN_ID = "starred_column";
	public static final String COL_DATA_TYPE_LABEL = "data_type_label";
	public static final String COL_DATA_LABEL = "data_type";
	public static final String COL_DATA = "data_column";
    public static final String COL_NAME = "data_stared_column";
    public static final String COL_VALUE = "value";
	
	/**
	 * Codes 1 to 4 are phone kinds and 5 to 7 email kinds; getFavoriteByDisplayName relies on each
	 * group being a contiguous range.
	 */
	public static final int TYPE_PHONE_IN_CONTACT = 1;
	public static final int TYPE_PHONE_IN_BUDDY = 2;
	public static final int TYPE_PHONE_IN_RECENT = 3;
	public static final int TYPE_PHONE_IN_DIRECTORY = 4;
	public static final int TYPE_EMAIL_IN_CONTACT = 5;
	public static final int TYPE_EMAIL_IN_BUDDY = 6;
	public static final int TYPE_EMAIL_IN_DIRECTORY = 7;

	public static final String DATABASE_NAME = "fav_database.db";
	/**
	 * onUpgrade adds data_column whenever the stored version is lower than this, whatever the
	 * stored version is.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_FAVORITE_NAME = "favorite_table";
	/**
	 * Holds directory values keyed by name and data label; updateNewFavoriteNameTable copies from
	 * it and then drops it.
	 */
	private static final String TABLE_FAVORITE_DATA = "favorite_table_data";

	private DatabaseHelper mOpenHelper;
	private static final String SORT_CONTACT_NAME_ASC = FavoriteDatabase.COL_CONTACT_NAME + " ASC";
	private static final String SORT_CONTACT_NAME_DESC = FavoriteDatabase.COL_CONTACT_NAME + " DESC";
	/**
	 * Position matters: NUMBER sits at index 1, which NUMBER_COLUMN_INDEX reads in
	 * getPhoneNumberFromRecent, so reordering this array means changing that index too.
	 */
	final String[] CALL_LOG_PROJECTION = new String[] {
			CallLog.Calls._ID,
			CallLog.Calls.NUMBER,
			CallLog.Calls.DATE,
			CallLog.Calls.DURATION,
			CallLog.Calls.TYPE,
			CallLog.Calls.CACHED_NAME,
			CallLog.Calls.CACHED_NUMBER_TYPE,
			CallLog.Calls.CACHED_NUMBER_LABEL
	};
	final int NUMBER_COLUMN_INDEX = 1;
	
	private Context mContext;
	/**
	 * Set by the inner helper's onUpgrade when the schema version rises; cleared only through
	 * setIsUpgrading.
	 */
	boolean isUpgrading = false;
	/**
	 * Reused across calls; the open helpers below replace a handle only when it is null or closed.
	 */
	private SQLiteDatabase dbReader = null;
	private SQLiteDatabase dbWriter = null;

    private boolean isUpgrade = false;

	private static FavoriteDatabase mInstance = null;
    String fav_tag = FavoriteDatabase.class.getSimpleName();

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static FavoriteDatabase getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new FavoriteDatabase();
		}
		return mInstance;
	}
	
	/**
	 * Takes its context from RegisterService.getService() at first creation, and every later call
	 * keeps that context.
	 */
	private FavoriteDatabase() 
	{
		mContext = RegisterService.getService();
		if(mOpenHelper == null)
			mOpenHelper = new DatabaseHelper(mContext);
        mInstance = this;
	}
	public boolean getIsUpgrading() { return isUpgrading;}
	public void setIsUpgrading(boolean val) { isUpgrading = val;}
	public void closeDatabase() {
	}
	/**
	 * True when a readable handle is usable, asking the helper for one only if the cached handle
	 * is null or closed; false if the helper yields null.
	 */
	private boolean openReadableDatabase() {
		if (dbReader == null || !dbReader.isOpen()) {
			dbReader = mOpenHelper.getReadableDatabase();
			if (dbReader == null) { return false; }
		}
		return true;
	}
	/**
	 * Same pattern as openReadableDatabase, for the writable handle used by inserts, deletes and
	 * the upgrade.
	 */
	private boolean openWritableDatabase() {
		if (dbWriter == null || !dbWriter.isOpen()) {
			dbWriter = mOpenHelper.getWritableDatabase();
			if (dbWriter == null) { return false; }
		}
		return true;
	}
    /**
     * Rewrites data_column for every favorite row, then drops the data table. Rows are read
     * through getAllFavoritesFromUpgrade, which is what opens dbWriter before the updates below
     * use it.
     */
    public void updateNewFavoriteNameTable()
	{
		Cursor result = getInstance().getAllFavoritesFromUpgrade();
		if(result != null && result.moveToFirst())
		{
			do
			{
				String value = null;
				String sql;

				// favorite_type is stored as INTEGER; getString returns its digits, which parseInt
				// turns back into the type code.
				int type = Integer.parseInt(result.getString(result.getColumnIndex(COL_FAVORITE_TYPE)));

				if (type == FavoriteDatabase.TYPE_PHONE_IN_DIRECTORY || type == FavoriteDatabase.TYPE_EMAIL_IN_DIRECTORY) {
					// Correlated subquery: copies value from the data table row whose
					// data_stared_column equals this row's contact_name and whose data_type equals
					// its data_type_label. With no such row the column becomes NULL; with several,
					// SQLite uses the first one it finds.
					sql = "UPDATE " + TABLE_FAVORITE_NAME + " SET " + COL_DATA + " = " + "(SELECT " + COL_VALUE + " FROM " + TABLE_FAVORITE_DATA
							+ " WHERE " + COL_NAME + " = " + COL_CONTACT_NAME + " AND " + COL_DATA_LABEL + " = " + COL_DATA_TYPE_LABEL + ")"
							+ " WHERE " + _ID + " = ?";
					Object[] idArgs = new Object[] {result.getString(result.getColumnIndex(_ID))};

					// Routes the statement through SQLiteInstrumentation only when the handle is a
					// platform SQLiteDatabase, and otherwise straight to the SQLCipher handle; the
					// same split surrounds every write in this class.
					if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
						dbWriter.execSQL(sql, idArgs);
					} else {
						SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, sql, idArgs);
					}
				} else {

					// All other types resolve the value again from its live source, such as
					// contacts, buddies or the call log, then store it against this row.
					value = getPhoneOrEmailData(result.getString(result.getColumnIndex(COL_CONTACT_ID))
							, result.getString(result.getColumnIndex(COL_CONTACT_NAME)), result.getString(result.getColumnIndex(COL_STARRED_COLUMN_ID))
							, result.getString(result.getColumnIndex(COL_DATA_TYPE_LABEL)), Integer.parseInt(result.getString(result.getColumnIndex(COL_FAVORITE_TYPE))));

					// The resolved value is bound as a parameter, so an empty string from
					// getPhoneOrEmailData overwrites whatever the row held before.
					sql = "UPDATE " + TABLE_FAVORITE_NAME + " SET " + COL_DATA + " = ? where "
							+ _ID + " = ?";
					Object[] bindArgs = new Object[] {value, result.getString(result.getColumnIndex(_ID))};

					if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
						dbWriter.execSQL(sql, bindArgs);
					} else {
						SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, sql, bindArgs);
					}
				}
			} while (result.moveToNext());
		}
		// Closed only after every directory row has copied its value, because the data table is
		// dropped next.
		if (result != null) result.close();

		// Dropping after the loop makes the data table serve a single pass; IF EXISTS lets a
		// repeated call get past this step.
		if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
			dbWriter.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE_DATA);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, "DROP TABLE IF EXISTS " + TABLE_FAVORITE_DATA);
		}

	}
	/**
	 * Inserts one row and returns its new _id, or -1 when no writable handle opens or the insert
	 * fails. Nothing here checks for duplicates; importDatabase calls removeFavorite first for
	 * that.
	 */
	public long addFavorite(String contactID, String contactName, int type, int starredCol, String dataLabel, String value)
	{
		long id = -1;
		ContentValues values = new ContentValues();
		values.put(COL_CONTACT_ID, contactID);
		values.put(COL_CONTACT_NAME, contactName);
		values.put(COL_FAVORITE_TYPE, type);
		values.put(COL_STARRED_COLUMN_ID, starredCol);
		values.put(COL_DATA_TYPE_LABEL, dataLabel);
		values.put(COL_DATA, value);

		if (!openWritableDatabase()) { return id; }
		if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
			id = dbWriter.insert(TABLE_FAVORITE_NAME, null, values);
		} else {
			id = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, null, values);
		}
		Log.d(fav_tag, "addFavorite id=" + id);
		return id;
	}
	/**
	 * Cursor over data_column for rows matching contact id, type and label, and also contact name
	 * unless mName is null; null when the database will not open. The caller closes it.
	 */
	public Cursor getValue(String id, String mName, String dataLabel, int type)
	{
		Cursor result = null;
		if (openReadableDatabase())
		{
			String whereClause;
			String[] whereArg;
			if (mName == null)
			{
				whereClause = COL_CONTACT_ID + " =? AND " + COL_FAVORITE_TYPE + " =? AND " + COL_DATA_TYPE_LABEL + " =?";
				whereArg = new String[]{id, String.valueOf(type), dataLabel};
			}
			else
			{
				whereClause = COL_CONTACT_ID + " =? AND " + COL_CONTACT_NAME + " =? AND " + COL_FAVORITE_TYPE + " =? AND " + COL_DATA_TYPE_LABEL + " =?";
				whereArg = new String[]{id, mName, String.valueOf(type), dataLabel};
			}
			String[] columnToReturn = new String[]{COL_DATA};
			result = dbReader.query(TABLE_FAVORITE_NAME, columnToReturn, whereClause, whereArg, null, null, null);
		}
		return result;
	}
	/**
	 * Reads the first matching value through getValue and closes the cursor; null when nothing
	 * matches or the database will not open.
	 */
	public String getData(String id, String name, String dataLabel, int type)
	{
		Cursor cursor = getValue(id, name, dataLabel, type);
		String val = null;
		if (cursor != null && cursor.moveToFirst())
		{
			val = cursor.getString(0);
		}
		if (cursor != null) cursor.close();
		return val;
	}

	private String val = "";
	private String userID = "";
	private String label = "";

	/**
	 * Stores the value in a field and returns it unchanged; the next two setters do the same for
	 * the user id and the label.
	 */
	public String addValuetoFavoriteDatabase(String value)
	{
	    val = value;
	    return val;
	}

    public String addUserIDfromDDBtoFavDB(String ID)
    {
        userID = ID;
        return userID;
    }

   public String addTypeLabeltoFavoriteDatabase(String value)
   {
      label = value;
      return label;
   }

	/**
	 * Deletes every row of this contact, whatever its type or data, inside a transaction committed
	 * by setTransactionSuccessful followed by endTransaction.
	 */
	public void removeFavorite(String contactID)
	{
		if (openWritableDatabase())
		{
			dbWriter.beginTransaction();
			String whereClause = COL_CONTACT_ID + " =? ";
			String[] whereArg = new String[] {contactID};
			if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
				dbWriter.delete(TABLE_FAVORITE_NAME, whereClause, whereArg);
			} else {
				SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, whereClause, whereArg);
			}
			try { dbWriter.setTransactionSuccessful(); }
			catch (Exception e) { e.printStackTrace(); }
			finally { dbWriter.endTransaction(); }
		}
	}
	
	/**
	 * Reports that the delete ran, not that a row matched: an unknown id still returns true. False
	 * only when the database will not open or marking the transaction succeeds throws.
	 */
	public boolean removeFavoriteByDBId(long dbId)
	{
		boolean res = false;
		if (openWritableDatabase())
		{
			res = true;
			dbWriter.beginTransaction();
			String whereClause = _ID + " =? ";
			String[] whereArg = new String[] {String.valueOf(dbId)};
			if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
				dbWriter.delete(TABLE_FAVORITE_NAME, whereClause, whereArg);
			} else {
				SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, whereClause, whereArg);
			}
			try { dbWriter.setTransactionSuccessful(); }
			catch (Exception e) { res = false; e.printStackTrace(); }
			finally { dbWriter.endTransaction(); }
		}
		return res;
	}
	
	/**
	 * Deletes only rows matching contact id, stored data and exact type, so the same number kept
	 * under another type stays.
	 */
	public boolean removeFavorite(String contactID, String data, int type)
	{
		boolean res = false;
		if (openWritableDatabase())
		{
			res = true;
			dbWriter.beginTransaction();
			String whereClause = COL_CONTACT_ID + " =? AND " + FavoriteDatabase.COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " =? ";
			String[] whereArg = new String[] {contactID, data, String.valueOf(type)};
			if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
				dbWriter.delete(TABLE_FAVORITE_NAME, whereClause, whereArg);
			} else {
				SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, whereClause, whereArg);
			}

			try { dbWriter.setTransactionSuccessful(); }
			catch (Exception e) { res = false; e.printStackTrace(); }
			finally { dbWriter.endTransaction(); }
		}
		return res;
	}

	// Looks up a favorite by contact id, data and type
	public Cursor getFavorite(String id, String col_data, int type)
	{
		Cursor result = null;
		if (openReadableDatabase())
		{

			// The null projection returns every column in table order, which puts _id first as
			// getFavoriteDBId expects; the caller closes the cursor.
			String whereClause = COL_CONTACT_ID+"=? AND " + COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " =? ";
			String[] whereArg = new String[] {id, col_data, String.valueOf(type)};
			result = dbReader.query(TABLE_FAVORITE_NAME, null, whereClause, whereArg, null, null, null);
		}
		return result;
	}
	
	public Cursor getFavoriteByDisplayName(String name, String col_data, int type)
	{
		Cursor result = null;
		if (openReadableDatabase())
		{
			// Example: type 3 gives the phone range 1 to 4 and type 6 the email range 5 to 7; any
			// type outside 1 to 4, including 0, falls to the email range. A match by name
			// therefore ignores which source the favorite came from.
			boolean isPhone = false;
			if (type > 0 && type <= 4)
			{
				isPhone = true;
			}
			int typeStart = isPhone ? TYPE_PHONE_IN_CONTACT : TYPE_EMAIL_IN_CONTACT;
			int typeEnd = isPhone ? TYPE_PHONE_IN_DIRECTORY : TYPE_EMAIL_IN_DIRECTORY;
			String whereClause = COL_CONTACT_NAME+"=? AND " + COL_DATA + " =? AND (" + COL_FAVORITE_TYPE + " >= ? AND " + COL_FAVORITE_TYPE + " <= ?) ";
			String[] whereArg = new String[] {name, col_data, String.valueOf(typeStart), String.valueOf(typeEnd)};
			result = dbReader.query(TABLE_FAVORITE_NAME, null, whereClause, whereArg, null, null, null);
		}
		return result;
	}
	
	/**
	 * Returns the first matching row's _id from column 0, or -1 when nothing matches or the
	 * database will not open.
	 */
	public long getFavoriteDBId(String id, String col_data, int type)
	{
		long res = -1;
		Cursor cursor = getFavorite(id, col_data, type);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				res = cursor.getLong(0);
			}
			cursor.close();
		}
		return res;
	}
	
	/**
	 * As getFavoriteDBId, but matched by display name across the whole phone or email type range.
	 */
	public long getFavoriteDBIdByName(String name, String col_data, int type)
	{
		long res = -1;
		Cursor cursor = getFavoriteByDisplayName(name, col_data, type);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				res = cursor.getLong(0);
			}
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Every favorite, sorted by contact name A to Z; the caller closes the cursor.
	 */
	public Cursor getAllFavorites()
	{
		Cursor result = null;
		if (openReadableDatabase())
		{
			result = dbReader.query(TABLE_FAVORITE_NAME, null, null, null, null, null, SORT_CONTACT_NAME_ASC);
		}
		return result;
	}

	/**
	 * Same rows as getAllFavorites, but through the writable handle so dbWriter is open for the
	 * updates that follow.
	 */
	private Cursor getAllFavoritesFromUpgrade()
	{
		Cursor result = null;
		if (openWritableDatabase())
		{
			result = dbWriter.query(TABLE_FAVORITE_NAME, null, null, null, null, null, SORT_CONTACT_NAME_ASC);
		}
		return result;
	}

	public Cursor getAllDataFromFavoriteData()
	{
		Cursor result = null;
		if (openReadableDatabase())
		{
			result = dbReader.query(TABLE_FAVORITE_DATA, null, null, null, null, null, null);
		}
		return result;
	}

	/**
	 * An empty or null filter returns all favorites; otherwise the pattern becomes %word%, so "an"
	 * matches both Anna and Dana, with ASCII case ignored by SQLite's LIKE.
	 */
	public Cursor getAllFavorites(String filterWord)
	{
		Cursor result = null;
		if (TextUtils.isEmpty(filterWord))
		{
			result = getAllFavorites();
		}
		else
		{
			if (openReadableDatabase())
			{
				String whereClause = COL_CONTACT_NAME + " like ?";
				result = dbReader.query(TABLE_FAVORITE_NAME, null, whereClause, new String[]{"%" + filterWord + "%"}, null, null, SORT_CONTACT_NAME_ASC);
			}
		}
		return result;
	}

	/**
	 * Non-static inner class, so onUpgrade can set the enclosing instance's isUpgrading flag.
	 */
	private class DatabaseHelper extends SQLCipherOpenHelper 
	{
		public DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// New databases get data_column here directly; only databases from an older version
			// reach the ALTER in onUpgrade.
			String create_query = "CREATE TABLE " + TABLE_FAVORITE_NAME + " ("
								+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ COL_CONTACT_ID + " TEXT, "
								+ COL_CONTACT_NAME + " TEXT, " 
								+ COL_FAVORITE_TYPE + " INTEGER, "
								+ COL_STARRED_COLUMN_ID + " INTEGER, " 
								+ COL_DATA_TYPE_LABEL + " TEXT, "
								+ COL_DATA + " TEXT" + ")";

			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(create_query);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, create_query);
			}

			// Recreate the android_metadata table with the en_US locale
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS android_metadata");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS android_metadata");
			}

			create_query = "CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')";

			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(create_query);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, create_query);
			}

			// The single locale row matches the column default declared just above.
			String insertData = "INSERT INTO android_metadata VALUES ('en_US')";

			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(insertData);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, insertData);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			if (newVersion > oldVersion)
			{
				String create_query = "ALTER TABLE " + TABLE_FAVORITE_NAME + " ADD COLUMN "
						+ COL_DATA + " TEXT";

				if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
					db.execSQL(create_query);
				} else {
					SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, create_query);
				}

				// Existing rows now hold NULL in data_column; callers read this flag through
				// getIsUpgrading.
				isUpgrading = true;
			}
		}
	}

	/**
	 * Copies starred and frequently contacted contacts into TYPE_PHONE_IN_CONTACT favorites. Each
	 * contact adds only its first non-empty number, and the remove before each add keeps a
	 * re-import from storing that number twice.
	 */
	public void importDatabase()
	{
	    Uri contactUri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
	    // Pulling out IDs and Display Name - we need the LOOKUP key
	    String[] selectProjection = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, ContactsContract.Data.LOOKUP_KEY };
	    ContentResolver cr = mContext.getContentResolver();
	    Cursor cursorAll = cr.query(contactUri, selectProjection, null, null, null);
	    if (cursorAll != null)
	    {
	    	if (cursorAll.moveToFirst())
	    	{
	    		do
	    		{
	    	        String contactID = cursorAll.getString(0);
	    	        String displayName = cursorAll.getString(1);
		    		Cursor phoneCursor = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
		    				CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactID }, null);
		    		while (phoneCursor.moveToNext()) 
		    		{
		    			String number = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
		    			// starred_column receives the phone data row's _id, which
		    			// getPhoneOrEmailData later passes to DataContact as its starred argument.
		    			int starredColum = Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone._ID)));
		    			int typeID = (Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.TYPE))));
		    			String label;
		    		    // Custom types carry their own label text; every other type maps to the
		    		    // platform's localized name for it.
		    		    if (typeID == CommonDataKinds.Phone.TYPE_CUSTOM) {
		    		    	label = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
		    		    } else
		    		    {
		    		    	label = CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), typeID, mContext.getString(R.string.undefinedTypeLabel)).toString();
		    		    }

		    		    if(!TextUtils.isEmpty(number))
		    		    {
			    		    removeFavorite(contactID, number, TYPE_PHONE_IN_CONTACT);
			    		    addFavorite(contactID, displayName, TYPE_PHONE_IN_CONTACT, starredColum, label, number);
			    		    break; //Only get first number.
		    		    }
		    		    
		    		}
		    		phoneCursor.close();
	    		}
	    		while(cursorAll.moveToNext());
	    	}
	    	else
	    	{
	    		AxLog.d("Favorites database: No data to import.");
	    	}
	    	cursorAll.close();
	    }
	    else
	    {
	    	AxLog.d("Favorites database: No data to import.");
	    }
	}

	/**
	 * Resolves a favorite's current number or email from its live source by type. Directory types
	 * and unknown codes return an empty string, as does a buddy that is absent or whose label
	 * matches none of the four names.
	 */
	public String getPhoneOrEmailData(String contactID, String contactName,
									  String starred, String contactType, int favoriteType)
	{
		String pdnString = "";
        PresenceUIEngine presenceUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
		switch (favoriteType)
		{
		case TYPE_PHONE_IN_BUDDY:
			PeUIBuddy buddy = presenceUIEngine.getPeUIBuddyByName(contactName);
			if (buddy != null)
			{
				// The stored label is compared with localized strings, so a label saved under
				// another language matches none and yields an empty string.
				if(contactType.equals(mContext.getString(R.string.call_work)))
				{
					pdnString = buddy.getContactValue(2);
				}
				else if(contactType.equals(mContext.getString(R.string.call_ext)))
				{
					pdnString = buddy.getContactValue(6);
				}
				else if(contactType.equals(mContext.getString(R.string.call_cell)))
				{
					pdnString = buddy.getContactValue(3);
				}
				else if(contactType.equals(mContext.getString(R.string.call_home)))
				{
					pdnString = buddy.getContactValue(4);
				}
			}
			break;
		case TYPE_PHONE_IN_CONTACT:
			pdnString = DataContact.getPhoneNumber(mContext, contactID, starred);
			break;
			
		case TYPE_PHONE_IN_RECENT:
		{
			// For recent-call favorites contact_id holds the call-log row id; parseInt throws on
			// any non-numeric value.
			Uri uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, Integer.parseInt(contactID));
			pdnString = getPhoneNumberFromRecent(uri);
			break;
		}

		case TYPE_EMAIL_IN_BUDDY:
			PeUIBuddy buddyBean = presenceUIEngine.getPeUIBuddyByName(contactName);
			if (buddyBean != null)
			{
				pdnString = buddyBean.getContactValue(0);
			}
			break;
			
		case TYPE_EMAIL_IN_CONTACT:
			pdnString = DataContact.getEmail(mContext, contactID, starred);
			break;
			
		default:
			break;			
		}
		
		return pdnString;
	}

	/**
	 * Reads the number from the call-log row at this URI; when there is no row it returns the
	 * localized unknown string instead of an empty one.
	 */
	private String getPhoneNumberFromRecent(Uri uri)
	{
		String mNumber = "";
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor callHistoryCursor = contentResolver.query(uri, CALL_LOG_PROJECTION, null, null, null);
		if (callHistoryCursor != null && callHistoryCursor.moveToFirst()) {
			mNumber = callHistoryCursor.getString(NUMBER_COLUMN_INDEX);			
		} else {
			mNumber = mContext.getString(R.string.unknown);
		}
		if (callHistoryCursor != null) callHistoryCursor.close();
		
		return mNumber;
	}

	/**
	 * Non-static inner class, so creating one needs a FavoriteDatabase instance; it pairs a
	 * contact id with its starred column value.
	 */
	public class FavoriteItem {

		public int starredColumn;
		public String contactId;

		public FavoriteItem(String pId, int pStarredColumn)
		{
			contactId = pId;
			starredColumn = pStarredColumn;
		}
	}

}
