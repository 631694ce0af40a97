/*
 * Keeps a local copy of a user directory in an encrypted SQLite table and copies its rows into the
 * device's contacts. One lazily created instance owns a single SQLCipherOpenHelper. Its
 * constructor starts a background thread that, four seconds later, adds the im_address column to
 * older tables when needed. save inserts a list of entries in one transaction, deleteAll clears
 * the table, and the query methods return rows as a cursor or as DirectoryUserEntry objects.
 * addAllToContacts passes every row to addOneContact, which builds one batch of
 * ContentProviderOperations per contact, then calls separateContactsSimilarDisplayName to keep
 * merged raw contacts apart. Every execSQL, insert and delete call goes through
 * SQLiteInstrumentation when the database object is an android.database.sqlite.SQLiteDatabase, and
 * calls the SQLCipher database directly otherwise.
 */
package com.belneza.RADialer;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.RADialer.dbcipher.SQLCipherOpenHelper;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Process-wide singleton. The public column-name constants are the names callers must use in
 * projections, selections and sort orders passed to queryDatabase.
 */
public class DirectoryDatabase {
    public static final String CELL_NUM = "cell_num";

    private static final String DATABASE_NAME = "directory.db";
    private static final String DIRECTORY_TABLE_NAME = "directory_table";
    private static final int DATABASE_VERSION = 1;

    public static final String USER_ID = "user_id";
    public static final String FULL_NAME = "full_name";
    public static final String DIR_NUM = "dir_num";
    public static final String ENTERPRISE_NUM = "enterprise_num";
    public static final String EMAIL = "email";
    public static final String IMADDRESS = "im_address";
    public static final String HOME_NUM = "home_num";
    public static final String _ID = "_id";

    /**
     * Last cursor handed out by queryDatabase. It is closed on the next call, so only the most
     * recent cursor stays usable.
     */
    private Cursor mCursor;
    private Context mContext;
    private DatabaseHelper mOpenHelper;

    private static DirectoryDatabase mInstance = null;
    /**
     * Static, so the im_address check runs at most once per process, even if a second instance
     * were ever built.
     */
    private static boolean mAlreadyCheckImAddressColumnExisted = false;

    /**
     * Creates the instance on the first call and returns that same object afterward. Any context
     * may be passed because only its application context is kept.
     */
    public static DirectoryDatabase getInstance(Context context) {
        if(mInstance == null)
            mInstance = new DirectoryDatabase(context);
        return mInstance;
    }

    /**
     * Keeps the application context so the singleton does not hold on to an activity. Opening the
     * helper here does not touch the database file; the file opens on the first get*Database call.
     */
    private DirectoryDatabase(Context context) {
        mContext = context.getApplicationContext();

        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext);
        }

        new StartupTask().start();
        mInstance = this;
    }

    /**
     * Runs the im_address column check off the caller's thread, after a fixed four-second delay.
     */
    private class StartupTask extends Thread {
        @Override
        public void run() {
            try {
                // If the sleep is interrupted, the trace is printed and the column check runs at
                // once instead of after the full delay.
                sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            addImAddressColumnIfNotExisted();
        }
    }

    /**
     * Opens directory.db at schema version 1 through the SQLCipher-based helper. onCreate builds
     * the table; onUpgrade runs only when DATABASE_VERSION is raised.
     */
    private class DatabaseHelper extends SQLCipherOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid. insert never sets it,
            // and getDirectoryUserEntryById looks rows up by it.
            String create_query = "CREATE TABLE " + DIRECTORY_TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + USER_ID + " TEXT, "
                    + FULL_NAME + " TEXT, "
                    + DIR_NUM + " TEXT, "
                    + ENTERPRISE_NUM + " TEXT, "
                    + EMAIL + " TEXT, "
                    + IMADDRESS + " TEXT, "
                    + CELL_NUM + " TEXT, "
                    + HOME_NUM + " TEXT "
                    + ");";
            // The SQLCipher database is cast through Object so it can be tested against the
            // platform SQLiteDatabase type; only a match takes the instrumented path.
            if((Object) db instanceof android.database.sqlite.SQLiteDatabase){
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, create_query);
            } else {
                db.execSQL(create_query);
            }
        }

        /**
         * Drops the table and recreates it empty. All cached directory rows are lost on an upgrade
         * and must be saved again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if((Object) db instanceof android.database.sqlite.SQLiteDatabase){
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db,
                        "DROP TABLE IF EXISTS " + DIRECTORY_TABLE_NAME);
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + DIRECTORY_TABLE_NAME);
            }
            onCreate(db);
        }
    }

    // Adds the "im_address" column to tables created before servers of major version 7 provided it.
    private void addImAddressColumnIfNotExisted() {
        // The flag is set before the check, so a failed or skipped check is never retried in this
        // process.
        if (!mAlreadyCheckImAddressColumnExisted) {
            mAlreadyCheckImAddressColumnExisted = true;
            AppVersion currentVersion = AppVersion.parse(RegisterService.getService().getAxDevice().getAppVersion());
            if (currentVersion.getMajor() >= 7) { // the column is only used from major version 7 on
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                if (db != null) {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables(DIRECTORY_TABLE_NAME);
                    Cursor c = null;
                    try {
                        // Queries only the im_address column. If the column exists, the cursor is
                        // closed at once; if it does not, the query throws and the catch below
                        // adds the column.
                        c = builder.query(db, new String[] {IMADDRESS}, null, null, null, null, null);
                        if (c != null) {
                            c.close();
                        }
                    } catch (Exception e) {
                        // querying the column failed, so it does not exist yet
                        if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
                            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db,
                                    "ALTER TABLE " + DIRECTORY_TABLE_NAME + " ADD COLUMN " + IMADDRESS + " TEXT;");
                        } else {
                            db.execSQL("ALTER TABLE " + DIRECTORY_TABLE_NAME + " ADD COLUMN " + IMADDRESS + " TEXT;");
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends every entry inside one transaction; existing rows are kept, so deleteAll must run
     * first to replace the directory. If any insert returns -1 or throws, the transaction is not
     * marked successful and endTransaction rolls back every row from this call. An empty list
     * commits nothing. A null list throws at the log line.
     */
    public void save(List<DirectoryUserEntry> list) {
        AxLog.d("DirectoryDatabase.save(): list.size=%d\n", list.size());

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        boolean success = true;
        try {
            for (int i = 0; i < list.size(); i++) {
                long rowId = insert(db, list.get(i));
                // A -1 row id means the insert failed. Stopping here leaves the transaction
                // unmarked, so none of the rows from this call are kept.
                if (rowId == -1) {
                    success = false;
                    break;
                }
            }
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {

        } finally {
            // Runs on success, failure and exception alike, so the transaction is always closed.
            // Whether it commits depends only on setTransactionSuccessful above.
            db.endTransaction();
        }
    }

    /**
     * Removes every row because the where clause is null. The table itself and its columns remain.
     */
    public void deleteAll() {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db != null) {
            AxLog.i("DirectoryDatabase.deleteAll(): Deleting the directory table.\n");
            if((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) db, DIRECTORY_TABLE_NAME, null, null);
            } else {
                db.delete(DIRECTORY_TABLE_NAME, null, null);
            }
        }
    }

    /**
     * Writes all eight data columns from the entry, with nulls stored as NULL. _id is left for
     * SQLite to assign. Returns the new row id, or -1 on failure, which save relies on.
     */
    private long insert(SQLiteDatabase db, DirectoryUserEntry item) {

        ContentValues cv = new ContentValues();

        cv.put(USER_ID, item.getUserId());
        cv.put(FULL_NAME, item.getFullName());
        cv.put(DIR_NUM, item.getDirNum());
        cv.put(ENTERPRISE_NUM, item.getEnterpriseNum());
        cv.put(EMAIL, item.getEmail());
        cv.put(IMADDRESS, item.getImAddress());
        cv.put(CELL_NUM, item.getCellNum());
        cv.put(HOME_NUM, item.getHomeNum());


        return (Object) db instanceof android.database.sqlite.SQLiteDatabase
                ? SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, DIRECTORY_TABLE_NAME, null, cv)
                : db.insert(DIRECTORY_TABLE_NAME, null, cv);
    }

    public void close() {
    }

    /**
     * Returns a cursor over directory_table with the caller's projection, selection and sort
     * order, and no grouping. The previous cursor from this method is closed first, so callers
     * must not read an older cursor after calling again. Returns null when no database is
     * available.
     */
    public Cursor queryDatabase(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mCursor != null) {
            mCursor.close();
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db != null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(DIRECTORY_TABLE_NAME);

            mCursor = null;
            mCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            return mCursor;
        } else {
            return null;
        }
    }

    /**
     * Looks up one row by its _id. Returns null when there is no database, no matching row, or the
     * query throws IllegalArgumentException, for example a bad column name. Only the first row is
     * read.
     */
    public DirectoryUserEntry getDirectoryUserEntryById(long rowid) {

        DirectoryUserEntry directoryUserEntry = null;
        Cursor c = null;

        String whereClause = "_id = ?";
        String[] selectionArgs = new String[] {Long.toString(rowid)};

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DIRECTORY_TABLE_NAME);

        try {
            c = builder.query(db, null, whereClause, selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    directoryUserEntry = new DirectoryUserEntry();
                    try {
                        directoryUserEntry.setUserId(c.getString(c.getColumnIndex(USER_ID)));
                        directoryUserEntry.setFullName(c.getString(c.getColumnIndex(FULL_NAME)));
                        directoryUserEntry.setDirNum(c.getString(c.getColumnIndex(DIR_NUM)));
                        directoryUserEntry.setEnterpriseNum(c.getString(c.getColumnIndex(ENTERPRISE_NUM)));
                        directoryUserEntry.setEmail(c.getString(c.getColumnIndex(EMAIL)));
                        directoryUserEntry.setImAddress(c.getString(c.getColumnIndex(IMADDRESS)));
                        directoryUserEntry.setCellNum(c.getString(c.getColumnIndex(CELL_NUM)));
                        directoryUserEntry.setHomeNum(c.getString(c.getColumnIndex(HOME_NUM)));
                    } catch (Exception e) {
                        // keep the fields read so far
                    }
                }
                c.close();
            }
        }
        catch(IllegalArgumentException e) {
        }

        // Null unless a row was found. The entry may be only partly filled when reading a column
        // failed partway.
        return directoryUserEntry;
    }

    /**
     * Finds the first row whose directory, enterprise, cell or home number equals ext exactly. For
     * example, ext 1234 matches a row whose home_num is 1234 even if dir_num differs. When several
     * rows match, the first row the query returns wins. Email and im_address are not searched. Any
     * exception yields null.
     */
    public DirectoryUserEntry getDirectoryUserEntryByNumber(String ext) {

        DirectoryUserEntry directoryUserEntry = null;
        Cursor c = null;

        // The same argument fills all four placeholders, so the four columns are OR'ed against one
        // value.
        String whereClause = DIR_NUM + " = ? OR " + ENTERPRISE_NUM + " = ? OR " + CELL_NUM + " = ? OR " + HOME_NUM + " = ?";
        String[] selectionArgs = new String[] {ext, ext,  ext, ext};

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DIRECTORY_TABLE_NAME);

        try {
            c = builder.query(db, null, whereClause, selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    directoryUserEntry = new DirectoryUserEntry();
                    try {
                        directoryUserEntry.setUserId(c.getString(c.getColumnIndex(USER_ID)));
                        directoryUserEntry.setFullName(c.getString(c.getColumnIndex(FULL_NAME)));
                        directoryUserEntry.setDirNum(c.getString(c.getColumnIndex(DIR_NUM)));
                        directoryUserEntry.setEnterpriseNum(c.getString(c.getColumnIndex(ENTERPRISE_NUM)));
                        directoryUserEntry.setEmail(c.getString(c.getColumnIndex(EMAIL)));
                        directoryUserEntry.setImAddress(c.getString(c.getColumnIndex(IMADDRESS)));
                        directoryUserEntry.setCellNum(c.getString(c.getColumnIndex(CELL_NUM)));
                        directoryUserEntry.setHomeNum(c.getString(c.getColumnIndex(HOME_NUM)));
                    } catch (Exception e) {
                        // keep the fields read so far
                    }
                }
                c.close();
            }
        }
        catch(IllegalArgumentException e) {
        } catch(Exception e) {
        }

        return directoryUserEntry;
    }
    /**
     * Inserts or updates one device contact and returns its raw contact id. A contact whose
     * display name equals name and is not deleted is reused; otherwise a new raw contact with no
     * account is inserted at index 0 of the batch. Empty fields add no operation. If the batch
     * fails for a new contact, the return value stays 0, the back-reference index, and not a real
     * id.
     */
    public int addOneContact(String name, String extension, String work, String email,
                                   String phoneCell, String phoneHome, String phoneOther, String im) {
        AxLog.d("DirectoryDatabase.addOneContact(): fullName='%s'\n");
        ContentResolver contentResolver = mContext.getContentResolver();
        String extensionTitle = mContext.getString(R.string.directory_user_entry_extension_title);
        boolean newRawContact = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // this is index relative to this batch - this is the index you'll use in back references
        int rawContactInsertIndex = ops.size();
        // rawContactInsertIndex has two meanings: for a new contact it is the batch position of
        // the raw contact insert (0), used as a back reference; for an existing contact it becomes
        // that raw contact's _ID.
        Cursor rawContactCursor = null;
        // create new raw contact if there is no contact which is with the same name
        // update the raw contact if there is any
        String contactID = null;
        // Without a name no lookup is done, so every nameless entry creates a new raw contact.
        if(!TextUtils.isEmpty(name)) {
            String where = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
                    + " = ? AND " + ContactsContract.RawContacts.DELETED + " <> 1";
            rawContactCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, where,
                    new String[] { name }, null);

            if (rawContactCursor != null) {
                // Only the first matching raw contact is used, even if several share the display
                // name.
                if (rawContactCursor.moveToFirst()) {
                    newRawContact = false;
                    contactID = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                    rawContactInsertIndex = rawContactCursor.getInt(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                }
                rawContactCursor.close();
            }
        }

        // Only a new raw contact gets a name row. An existing contact keeps its current name,
        // which already equals name.
        if (newRawContact) {
            ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
            if (!TextUtils.isEmpty(name)) {
                addNameToArrayList(name, ops, rawContactInsertIndex);
            }
        }
        // A type of -1 makes the extension a custom-labelled number, using the localized extension
        // title as its label. The other numbers use the built-in work, home, mobile and other
        // types.
        addPhoneNumberToArrayList(extension, ops, rawContactInsertIndex, -1, extensionTitle, contactID);
        addPhoneNumberToArrayList(work, ops, rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null, contactID);
        addPhoneNumberToArrayList(phoneHome, ops, rawContactInsertIndex,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null, contactID);
        addPhoneNumberToArrayList(phoneCell, ops, rawContactInsertIndex,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, contactID);
        addPhoneNumberToArrayList(phoneOther, ops, rawContactInsertIndex,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, null, contactID);
        // Each add* helper decides per field between updating a row of the existing contact,
        // inserting into it, or inserting into the new raw contact, based on contactID.
        addEmailToArrayList(email, ops, rawContactInsertIndex, contactID);
        addIMToArrayList(im, ops, rawContactInsertIndex, contactID);

        try {
            // All operations apply as one batch. Back references in later operations resolve to
            // the raw contact id produced by operation 0.
            ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (newRawContact) {
                // The new raw contact id is the last segment of the inserted row's URI path. For
                // example, a path ending in /57 yields 57. This runs only when operation 0 was the
                // raw contact insert.
                String[] rawContactUriSegments = results[0].uri.getEncodedPath().split("/");
                rawContactInsertIndex = Integer.parseInt(rawContactUriSegments[rawContactUriSegments.length-1]);
            }
        } catch (RemoteException | OperationApplicationException e) {
        }
        // A RemoteException or OperationApplicationException leaves this value unchanged: the
        // existing _ID, or 0 for a new contact.
        return rawContactInsertIndex;
    }

    /**
     * Progress callbacks for addAllToContacts. onStart is called once with the row count (0 if the
     * query gave no cursor), onContactAdded after each row with a running count from 1, and onEnd
     * once at the end.
     */
    public interface OnAddAllListener {
        void onStart(int totalNumber);
        void onContactAdded(int currentNumber);
        void onEnd();
    }

    /**
     * Copies every directory row into the device contacts on the calling thread, reporting
     * progress to listener, which must not be null. The enterprise number is passed as the work
     * number, and no other number is passed.
     */
    public void addAllToContacts(OnAddAllListener listener) {
        AxLog.d("DirectoryDatabase.addAllContacts()\n");

        // Read all records from database
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DIRECTORY_TABLE_NAME);
        Cursor c = builder.query(db, null, null, null, null, null, null);
        if (c != null) {
            // Iterate the database, insert/update each record into device contacts
            listener.onStart(c.getCount());
            int counter = 0;
            if (c.moveToFirst()) {
                int userIdIndex = c.getColumnIndex(DirectoryDatabase.USER_ID);
                int fullNameIndex = c.getColumnIndex(DirectoryDatabase.FULL_NAME);
                int dirNumIndex = c.getColumnIndex(DirectoryDatabase.DIR_NUM);
                int entNumIndex = c.getColumnIndex(DirectoryDatabase.ENTERPRISE_NUM);
                int emailIndex = c.getColumnIndex(DirectoryDatabase.EMAIL);
                int imIndex = c.getColumnIndex(DirectoryDatabase.IMADDRESS);
                int cellIndex = c.getColumnIndex(DirectoryDatabase.CELL_NUM);
                int homeIndex = c.getColumnIndex(DirectoryDatabase.HOME_NUM);
                do {
                    String userId = c.getString(userIdIndex);
                    String fullName = c.getString(fullNameIndex);
                    String dirNum = c.getString(dirNumIndex);
                    String entNum = c.getString(entNumIndex);
                    String email = c.getString(emailIndex);
                    String im = c.getString(imIndex);
                    String cell = c.getString(cellIndex);
                    String home = c.getString(homeIndex);
                    // The empty string for phoneOther is skipped by TextUtils.isEmpty, so no
                    // other-type number is written.
                    addOneContact(fullName, dirNum, entNum, email, cell, home, "", im);
                    counter++;
                    listener.onContactAdded(counter);
                } while (c.moveToNext());
            }
            // Runs after all rows are added and only when a cursor was returned, so raw contacts
            // the provider joined during the import are split again.
            separateContactsSimilarDisplayName();
            c.close();
        }
        else {
            listener.onStart(0);
        }
        listener.onEnd();
    }

    /**
     * For each non-deleted raw contact's contact id, finds all raw contacts under that contact.
     * When there are two or more, it writes a keep-separate aggregation exception between the
     * first one and each of the others. For example, raw contacts 10, 11 and 12 under one contact
     * give the pairs (10,11) and (10,12). A failed batch is ignored, and the next contact is
     * processed.
     */
    public void separateContactsSimilarDisplayName()
    {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor allActiveRawContactCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts.DELETED + " <> 1", null, null);
        // Used to skip a row whose contact id equals the one just handled. Only consecutive
        // repeats are skipped, because the query sets no sort order.
        String previousContactID = "";
        if (allActiveRawContactCursor != null && allActiveRawContactCursor.moveToFirst()) {
            do {
                String contactID = allActiveRawContactCursor.getString(0);
                if (!previousContactID.equals(contactID)) {
                    // get all raw contacts that have same contact id
                    String where = ContactsContract.RawContacts.CONTACT_ID
                            + " = ? ";
                    Cursor rawCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[] { ContactsContract.RawContacts._ID }, where,
                            new String[] { contactID }, null);

                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // A contact with a single raw contact needs no exception, so ops stays empty
                    // and no batch is applied.
                    if (rawCursor != null && rawCursor.getCount() > 1) {
                        rawCursor.moveToFirst();
                        int firstRawContactID = rawCursor.getInt(0);
                        while (rawCursor.moveToNext()) {
                            int rawContactID = rawCursor.getInt(0);
                            // AggregationExceptions rows are written with an update operation on
                            // their content URI. TYPE_KEEP_SEPARATE stops the provider from
                            // joining the two raw contacts again.
                            ops.add(ContentProviderOperation
                                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                                    .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
                                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, firstRawContactID)
                                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactID)
                                    .build());
                        }
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                    if (ops.size() > 0) {
                        try {
                            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (RemoteException | OperationApplicationException e) {

                        }
                    }
                    previousContactID = contactID;
                }
            } while (allActiveRawContactCursor.moveToNext());
        }
        if (allActiveRawContactCursor != null)
            allActiveRawContactCursor.close();
    }

    /**
     * Always uses a back reference, so it is valid only in a batch whose operation at
     * rawContactInsertIndex inserts the raw contact. addOneContact adds it only in that case. The
     * full name is stored as the given name.
     */
    private ContentProviderOperation createNameContentProviderOperation(int rawContactInsertIndex, String fullName) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, fullName)
                .build();
    }

    /**
     * Chooses the action from contactID. With no contactID (null or empty), the e-mail goes into
     * the new raw contact by back reference. With a contactID, the contact's work e-mail rows are
     * queried: if any exist they are updated, and if none exist a work e-mail is inserted with
     * rawContactInsertIndex as a direct raw contact id.
     */
    private ContentProviderOperation createEmailContentProviderOperation(int rawContactInsertIndex, String email, String contactID) {
        ContentProviderOperation.Builder builder;
        // 0: update the existing work e-mail, 1: insert into the new raw contact, 2: insert into the existing raw contact
        int action = 1;
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
        String[] params = new String[] { contactID,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_WORK)};
        // For an existing contact, the action stays 0 (update) when the query returns a null
        // cursor.
        if (contactID != null && contactID.length() > 0) {
            action = 0;
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, where, params, null);
            if (emailCursor != null) {
                // An empty cursor means the contact has no work e-mail yet, so a new row is
                // inserted instead.
                if (!emailCursor.moveToFirst())
                    action = 2;
                emailCursor.close();
            }
        }
        if (action > 0) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            // Action 1 resolves the raw contact id from the batch; action 2 writes the existing
            // raw contact's _ID directly.
            if (action == 1)
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
            else
                builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
        }
        else {
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params);
        }
        // Set in every case. An update therefore replaces the address in every work e-mail row of
        // that contact.
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
        return builder.build();
    }

    private ContentProviderOperation createIMContentProviderOperation(int rawContactInsertIndex, String address, String contactID) {
        ContentProviderOperation.Builder builder;
        // IM addresses are always inserted, never updated. For a new raw contact the raw contact
        // id is resolved through a back reference into this batch; for an existing one the _ID is
        // written directly.
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER)
                .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM)
                .withValue(ContactsContract.CommonDataKinds.Im.DATA, address);
        if (contactID != null && contactID.length() > 0)
            builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
        else
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
        return builder.build();
    }

    /**
     * Builds the insert or update for one phone number, choosing the action the same way as the
     * e-mail method. type -1 means a custom label: rows are matched by LABEL, and new rows get
     * TYPE 0 with that label. Any other type is matched and stored by its numeric TYPE.
     */
    private ContentProviderOperation createPhoneNumberContentProviderOperation(int rawContactInsertIndex, String phoneNumber,
                                                                               int type, String typeLabel, String contactID) {
        ContentProviderOperation.Builder builder;
        // 0: update the existing number, 1: insert into the new raw contact, 2: insert into the existing raw contact
        int action = 1;
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? AND ";
        String[] params;
        // The label branch matters for the extension: it is matched by its title text because it
        // has no built-in type.
        if (type == -1) {
            where += ContactsContract.CommonDataKinds.Phone.LABEL + " = ?";
            params = new String[] { contactID, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, typeLabel};
        }
        else {
            where += ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
            params = new String[] { contactID,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    Integer.toString(type)};
        }
        // Only an existing contact is queried. With no contactID, the number always goes into the
        // new raw contact through the back reference.
        if (contactID != null && contactID.length() > 0) {
            action = 0;
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, params, null);
            if (phoneCursor != null) {
                if (!phoneCursor.moveToFirst())
                    action = 2;
                phoneCursor.close();
            }
        }
        if (action > 0) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (action == 1)
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
            else
                builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
            if (type != -1)
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            else {
                // TYPE 0 is the custom type in ContactsContract, which makes the provider use
                // LABEL as the number's type name.
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0).withValue(ContactsContract.CommonDataKinds.Phone.LABEL, typeLabel);
            }
        }
        else {
            // Updates every phone row of the contact matching the same where clause and parameters
            // used for the query above, so all numbers of that type or label get the new number.
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params);
        }
        // Applied to both inserts and updates, so the number is always written.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
        return builder.build();
    }

    /**
     * Empty or null numbers add no operation, so an existing number of that type is left
     * unchanged.
     */
    private void addPhoneNumberToArrayList(String phoneNumber, ArrayList<ContentProviderOperation> ops,
                                           int rawContactInsertIndex, int type, String typeLabel, String contactID) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            ops.add(createPhoneNumberContentProviderOperation(rawContactInsertIndex, phoneNumber, type, typeLabel, contactID));
        }
    }

    /**
     * Adds the name insert unconditionally; addOneContact checks for an empty name before calling.
     */
    private void addNameToArrayList(String fullName, ArrayList<ContentProviderOperation> ops, int rawContactInsertIndex) {
        ops.add(createNameContentProviderOperation(rawContactInsertIndex, fullName));
    }

    private void addEmailToArrayList(String email, ArrayList<ContentProviderOperation> ops,
                                     int rawContactInsertIndex, String contactID) {
        if (!TextUtils.isEmpty(email)) {
            ops.add(createEmailContentProviderOperation(rawContactInsertIndex, email, contactID));
        }
    }

    /**
     * Adds nothing for an empty or null address. Because IM rows are only inserted, reimporting a
     * contact adds another IM row each time.
     */
    private void addIMToArrayList(String im, ArrayList<ContentProviderOperation> ops, int rawContactInsertIndex,
                                  String contactID) {
        if (!TextUtils.isEmpty(im)) {
            ops.add(createIMContentProviderOperation(rawContactInsertIndex, im, contactID));
        }
    }
}
