/*
 * Stores chat sessions, their participants, their messages and a table of distinct error reasons
 * in a SQLCipher database, and serves both IM sessions delivered as PeApiIMSession objects and SMS
 * threads from the same tables. A lazily created singleton holds one open helper and caches a
 * reader and a writer handle that each query or update reopens on demand; the Cursors it hands out
 * belong to the caller, who must close them. Messages point at sessions through im_session_id and
 * at senders through from_id, where a negative from_id means the local user or a system notice
 * rather than a participant row. Sessions count as active or inactive by their ses_state, and
 * history cleanup, run inline or on a background thread, deletes inactive sessions or their old
 * messages and then posts a change notice to the UI engine on the main thread.
 */
package com.belneza.RADialer.IMDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.RADialer.AppVersion;
import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.util.PhoneNumberUtils;
import com.belneza.RADialer.dbcipher.SQLCipherOpenHelper;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.jni.peEngine.PeApiIMSession;
import com.belneza.RADialer.jni.peEngine.PeIMMessage;
import com.belneza.RADialer.sms.SmsMessage;
import com.belneza.RADialer.ui.PeUIBuddy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class IMDatabase{
	
	/**
	 * The Version 2 includes SMS tables.
	 */
	private static final int DATABASE_VERSION_SMS_SUPPORT = 2;
	
	/**
	 * Original database version before adding SMS support.
	 */
	private static final int DATABASE_VERSION_ORIGINAL = 1;
	
	/**
	 * File name handed to the open helper; the helper checks it against
	 * DATABASE_VERSION_SMS_SUPPORT, so a file still at version 1 goes through onUpgrade once on
	 * first open.
	 */
	private static final String DATABASE_NAME = "im_database.db";
	
	private static final String TABLE_IMSESSION_NAME = "im_session_table";
	private static final String TABLE_PARTICIPANT_NAME = "im_participant_table";
	private static final String TABLE_IMERROR_NAME = "im_error_table";
	private static final String TABLE_RAIMMESSAGE_NAME ="im_raim_message_table";
	
	/**
	 * Newest session first by the session's own creation date, not by its latest message;
	 * getAllIMSessions orders by last message instead.
	 */
	private static final String IMSESSION_SORT_ORDER = "date DESC";
	
	/**
	 * Oldest message first; getLastMessage relies on this order and reads the final row.
	 */
	private static final String DATE_SORT_ORDER_ASC = "date ASC";
	
	//Column names of the IMSession table
	public static final String _ID = "_id";
	public static final String DATE = "date";
	public static final String IMSESSION_SES_STATE = "ses_state";
	public static final String IMSESSION_SUBJECT = "subject";
	public static final String IMSESSION_UIID = "uiid";
	public static final String IMSESSION_CONFERENCE_URI = "conference_uri";
	public static final String IMSESSION_LAST_KNOWN_UIID = "last_known_uiid";
	public static final String IMSESSION_BMODERATOR = "bModerator";
	public static final boolean IMSESSION_BMODERATOR_DEFAULT_VALUE = false;
	public static final String IMSESSION_BCONFERENCE = "bConference";
	public static final boolean IMSESSION_BCONFERENCE_DEFAULT_VALUE = false;
	/**
	 * This flag indicates whether this "conference" session can
	 * be joined or not.
	 */
	public static final String IMSESSION_BJOINABLE = "bJoinable";
	/**
	 * By default a session is not joinable.
	 */
	public static final boolean IMSESSION_BJOINABLE_DEFAULT_VALUE = false;
	
	//Column names of the participant table
	public static final String IM_SESSION_ID = "im_session_id";
	public static final String PARTICIPANT_URI ="uri";
	public static final String PARTICIPANT_DISPLAY_NAME = "display_name";
	public static final String PARTICIPANT_STATUS ="status";
	public static final String PARTICIPANT_PHONE_NUMBER = "phone_number";
	public static final String PARTICIPANT_CONTACT_ID = "contact_id";
	
    public static final boolean PARTICIPANT_ACTIVE_STATUS = true;
    public static final boolean PARTICIPANT_INACTIVE_STATUS = false;

    public static final boolean PARTICIPANT_ACTIVE_DEFAULT_VALUE = true;
	
	//Column names of the message table
	public final static String IMMESSAGE_ERROR_ID="errorId";
	public final static String IMMESSAGE_FROM_ID="from_id";
	public final static String IMMESSAGE_CONTENT="content";
	public final static String IMMESSAGE_BNEW="bNew";
	public final static boolean IMMESSAGE_BNEW_DEFAULT_VALUE = true;
	public static final String IMMESSAGE_SMS_MESSAGE_ID = "sms_message_id";
	public static final String IMMESSAGE_SMS_PHONE_NUMBER = "sms_phone_number";
	public static final String IMMESSAGE_SMS_SEND_PENDING = "sms_send_pending";
	

    /**
     * from_id value marking a message written by the local user, as opposed to the positive _id of
     * a participant row; the unsent-message and SMS queries pick out own messages by this value.
     */
    public static final long SELF_PARTICIPANT_DB_ID = -3;
	/**
	 * Shares the value -1 with the not-found result of getParticipantDBIDBySessionDBID, so the
	 * participant code compares against it to choose between updating a row and inserting one;
	 * resetAllIMSessions also writes it into the uiid column.
	 */
	private static final long IM_SESSION_TERMINATED_ID = -1;
    public static final long IM_ERROR_PRESENCE_NOT_AVAILABLE = 0;
    /**
     * The values -1 and -2 mark messages still in flight; the bulk error updates rewrite only rows
     * holding one of these two, and setErrorId stores -1 for an SMS whose send is pending.
     */
    public static final long IM_ERROR_PENDING = -1;
    public static final long IM_ERROR_SENDING = -2;
    /**
     * errorId of a message with no error; each unsent-message query selects rows whose errorId
     * differs from this value, while positive errorId values are _id rows of the error table
     * handed out by getIMErrorIDbyReason.
     */
    public static final long IM_ERROR_NONE = -4;
	public static final long IM_ERROR_SESSION_TERMINATED_OR_LOST_REGISTER = -5;
    /**
     * Returned by the error lookups when the database cannot be opened or no row matches.
     */
    public static final long NOT_FOUND = -3;
    public static final long SAVE_DATABASE_FAILED = -1;
    /**
     * System notice types are stored in from_id by addSystemMessageBySessionDBID, so in from_id a
     * value from -4 to -7 marks a notice, -3 the local user and a positive value a participant
     * row.
     */
    public static final long LEFT_SYSTEM_MESSAGE = -5;
    public static final long OTHER_SYSTEM_MESSAGE = -4;
    public static final long JOIN_SYSTEM_MESSAGE = -6;
	public static final long REMOVE_SELF_PARTICIPANT_SYSTEM_MESSAGE = -7;
	
	/**
	 * Names of partial indexes made by createSmsIndices; each covers only rows where the indexed
	 * participant column is not NULL.
	 */
	public static final String INDEX_SMS_PHONE_NUMBER = "sms_phone_index";
	public static final String INDEX_PARTICIPANT_PHONE_NUMBER = "part_phone_index";
	public static final String INDEX_PARTICIPANT_CONTACT_ID = "part_contact_index";
    public static final String IMERROR_REASON = "reason";

    // Session states that count as active.
    private static final String[] IMSESSION_ACTIVE_VALUE_ARRAY = { String.valueOf( 3 ), String.valueOf( 1 ),
            String.valueOf( 0 ) };

	/**
	 * Shared instance, built on the first getInstance call.
	 */
	protected static IMDatabase mInstance = null;

	/**
	 * Owns the schema: creating or upgrading it happens on the first getReadableDatabase or
	 * getWritableDatabase call, not when the helper is constructed.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * Cached handles from the helper; openReadableDatabase and openWritableDatabase reuse them
	 * while they stay open and fetch fresh ones otherwise, so each method goes through one of
	 * those two before touching a table.
	 */
	private SQLiteDatabase dbReader = null;
	private SQLiteDatabase dbWriter = null;
	/**
	 * Set once the startup column check has run with a known app version; it stays false when no
	 * version could be read, leaving the check to run again on a later call.
	 */
	private boolean mAlreadyCheckExtendColumnsExisted = false;

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance, a helper and
	 * a startup thread; the private constructor passes RegisterService.getService() as the
	 * Context.
	 */
	public static synchronized IMDatabase getInstance() {

		if (mInstance == null)
			mInstance = new IMDatabase();

		return mInstance;
	}

	/**
	 * Creates the schema for a new file and migrates older ones; the version handed to the
	 * superclass is 2, so onUpgrade always sees newVersion 2.
	 */
	private class DatabaseHelper extends SQLCipherOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION_SMS_SUPPORT);
		}

		/**
		 * Builds the session, participant, message and error tables on an empty database, replaces
		 * android_metadata with a single 'en_US' locale row, and adds the SMS indexes last because
		 * they reference participant columns created above.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		    AxLog.i("IMDatabase.DatabaseHelper.onCreate(): Creating IM database.\n");
		    
			//Create im session table
			String create_query = "CREATE TABLE " + TABLE_IMSESSION_NAME +" ("
				+_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+DATE + " DATETIME, "
				+IMSESSION_SES_STATE +" INTEGER, "
				+IMSESSION_SUBJECT +" TEXT, "
				+IMSESSION_UIID +" TEXT, "
				+IMSESSION_LAST_KNOWN_UIID +" TEXT, "
				+IMSESSION_BMODERATOR + " BOOLEAN DEFAULT false, "
				+IMSESSION_CONFERENCE_URI + " TEXT, "
				+IMSESSION_BCONFERENCE + " BOOLEAN DEFAULT false, "
				+IMSESSION_BJOINABLE + " BOOLEAN DEFAULT false"
				+");";
			// The handle is cast through Object so the instanceof check compiles against the
			// SQLCipher type; when it is the platform SQLiteDatabase the statement goes through
			// SQLiteInstrumentation, otherwise it runs directly. Every execSQL, insert, update and
			// delete in this class uses the same two-branch form.
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );

			//Create Participant table
			create_query = "CREATE TABLE " + TABLE_PARTICIPANT_NAME+" ("
				+_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+PARTICIPANT_DISPLAY_NAME + " TEXT, "
				+PARTICIPANT_URI + " TEXT, "
				+PARTICIPANT_STATUS +" BOOLEAN DEFAULT true, "
				+IM_SESSION_ID +" INTEGER, "
				+ PARTICIPANT_PHONE_NUMBER + " TEXT, "
				+ PARTICIPANT_CONTACT_ID + " INTEGER" +
				");";
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );

			//Create RAim_Message table
			create_query = "CREATE TABLE " + TABLE_RAIMMESSAGE_NAME+" ("
				+_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+IMMESSAGE_BNEW +" BOOLEAN, "
				+IMMESSAGE_ERROR_ID +" INTEGER, "
				+IMMESSAGE_CONTENT +" TEXT, "
				+DATE+" DATETIME, "
				+IMMESSAGE_FROM_ID+" INTEGER, "
				+IM_SESSION_ID+" INTEGER, "
				+ IMMESSAGE_SMS_MESSAGE_ID + " INTEGER, "
				+ IMMESSAGE_SMS_PHONE_NUMBER + " TEXT, "
				+ IMMESSAGE_SMS_SEND_PENDING + " BOOLEAN "
				+");";
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );

			//Create error_message table
			create_query = "CREATE TABLE " +TABLE_IMERROR_NAME +" ("
			+_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+IMERROR_REASON +" TEXT );";
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );

			// Drops any android_metadata table before recreating it, so the file ends up with
			// exactly one locale row, 'en_US', whatever was there before.
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL("DROP TABLE IF EXISTS android_metadata");
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS android_metadata" );
			create_query = "CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')";
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );
			create_query = "INSERT INTO android_metadata VALUES ('en_US')";
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(create_query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, create_query );

			// onUpgrade calls the same method after adding the participant columns to a version 1
			// file, so both paths end with the same indexes.
			createSmsIndices( db );
			AxLog.i("IMDatabase.DatabaseHelper.onCreate(): IM database successfully created.\n");
		}
		
		/**
		 * Creates the two partial indexes on phone_number and contact_id. CREATE INDEX without IF
		 * NOT EXISTS fails if an index of that name already exists, so each path calls this once:
		 * after table creation or after the version 1 columns are added.
		 */
		private void createSmsIndices(SQLiteDatabase db){
			// Create SMS related indices.
			String query = String.format( "CREATE INDEX %s ON %s ( %s ) WHERE %s NOT NULL",
			        INDEX_PARTICIPANT_PHONE_NUMBER, TABLE_PARTICIPANT_NAME, PARTICIPANT_PHONE_NUMBER, PARTICIPANT_PHONE_NUMBER );
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );
			query = String.format( "CREATE INDEX %s ON %s ( %s ) WHERE %s NOT NULL",
			        INDEX_PARTICIPANT_CONTACT_ID, TABLE_PARTICIPANT_NAME, PARTICIPANT_CONTACT_ID, PARTICIPANT_CONTACT_ID );
			if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
			  db.execSQL(query);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );
		}

		/**
		 * Version 1 to 2 is migrated in place by adding the SMS columns to the message table and
		 * the phone and contact columns to the participant table, keeping all rows. Any other
		 * version pair drops every table, android_metadata included, and rebuilds the schema
		 * through onCreate, so all stored chats are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    // An upgrade is needed to add SMS support.
		    if (oldVersion == DATABASE_VERSION_ORIGINAL
		            && newVersion == DATABASE_VERSION_SMS_SUPPORT) {
		        AxLog.i("IMDatabase.DatabaseHelper.onUpgrade(): Upgrading IM database to add SMS support. oldVersion=%d newVersion=%d\n", oldVersion, newVersion);
		        // ADD COLUMN leaves existing rows NULL in the new column, so old messages have no
		        // SMS id or phone number and pass the sms_phone_number IS NULL test that the IM
		        // error updates use.
		        String query = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
		                TABLE_RAIMMESSAGE_NAME, IMMESSAGE_SMS_MESSAGE_ID);
		        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
					  db.execSQL(query);
					else
					  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );

		        query = String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
		                TABLE_RAIMMESSAGE_NAME, IMMESSAGE_SMS_PHONE_NUMBER);
		        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
					  db.execSQL(query);
					else
					  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );

		        query = String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN",
		                TABLE_RAIMMESSAGE_NAME, IMMESSAGE_SMS_SEND_PENDING);
		        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
					  db.execSQL(query);
					else
					  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );

		        query = String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
		                TABLE_PARTICIPANT_NAME, PARTICIPANT_PHONE_NUMBER);
		        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
					  db.execSQL(query);
					else
					  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );
		        
		        query = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
		                TABLE_PARTICIPANT_NAME, PARTICIPANT_CONTACT_ID);
		        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
					  db.execSQL(query);
					else
					  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );

		        createSmsIndices( db );
		    } else {
		        AxLog.i("IMDatabase.DatabaseHelper.onUpgrade(): Unrecognized database versions. Deleting IM database tables. oldVersion=%d newVersion=%d\n", oldVersion, newVersion);
				if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
				  db.execSQL("DROP TABLE IF EXISTS " + TABLE_RAIMMESSAGE_NAME);
				else
				  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS " + TABLE_RAIMMESSAGE_NAME );
				if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
				  db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARTICIPANT_NAME);
				else
				  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS " + TABLE_PARTICIPANT_NAME );
				if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
				  db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMSESSION_NAME);
				else
				  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS " + TABLE_IMSESSION_NAME );
				if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
				  db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMERROR_NAME);
				else
				  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS " + TABLE_IMERROR_NAME );
				if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
				  db.execSQL("DROP TABLE IF EXISTS android_metadata");
				else
				  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, "DROP TABLE IF EXISTS android_metadata" );

				// Rebuilds the full schema, indexes included, on the now empty database.
				onCreate(db);
		    }
		}
	}

	/**
	 * Started by the constructor so the column probe runs off the caller's thread.
	 */
	private class StartupTask extends Thread {
		@Override
		public void run() {
			addExtendColumnsIfNotExisted();
		}
	}
	
	/**
	 * Adds conference_uri and bJoinable to the session table when a file lacks them, only for app
	 * major version 7 or later. Each column is probed by a query naming it: the query throws when
	 * the column is missing and the catch block adds it. Example: a file without bJoinable makes
	 * the second query throw, so the ALTER adds it with default false while conference_uri,
	 * already present, is left alone.
	 */
	private void addExtendColumnsIfNotExisted() {
	    if (!mAlreadyCheckExtendColumnsExisted) {
	        AppVersion appVer = this.getAppVersion();
	        if (appVer != null) {
	            // The flag is set before the probes run, so a later call does not repeat them even
	            // if an ALTER throws.
	            mAlreadyCheckExtendColumnsExisted = true;
	            //Schema changes for app version 7 and later
	            if(appVer.getMajor() >= 7) {
	                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	                if(db != null) {
	                    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	                    qb.setTables(TABLE_IMSESSION_NAME);
	                    try {
	                        //Check if IMSESSION_CONFERENCE_URI exists
	                        String[] columns = new String[] { IMSESSION_CONFERENCE_URI };
	                        // Only whether this throws matters; the rows are never read and the
	                        // cursor is closed at once.
	                        Cursor cursor = qb.query(db, columns , null, null, null, null, null);
	                        if (cursor != null) {
	                            cursor.close();
	                        }
	                    }
	                    catch(Exception e) {
	                        AxLog.i("IMDatabase.addExtendColumnsIfNotExisted(): IM Database upgrade needed. Adding %s column to %s table.\n",IMSESSION_CONFERENCE_URI,TABLE_IMSESSION_NAME);
	                        String query = "ALTER TABLE "+TABLE_IMSESSION_NAME+" ADD COLUMN "+IMSESSION_CONFERENCE_URI+" TEXT;";
	                        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
	                          db.execSQL(query);
	                        else
	                          SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );
	                    }
	                    // A separate try block keeps the second probe running when the first
	                    // column had to be added.
	                    try {
	                        //Check if IMSESSION_BJOINABLE exists
	                        String[] columns = new String[] { IMSESSION_BJOINABLE };
	                        Cursor cursor = qb.query(db, columns , null, null, null, null, null);
	                        if (cursor != null) {
	                            cursor.close();
	                        }
	                    }
	                    catch(Exception e) {
	                        AxLog.i("IMDatabase.addExtendColumnsIfNotExisted(): IM Database upgrade needed. Adding %s column to %s table.\n",IMSESSION_BJOINABLE,TABLE_IMSESSION_NAME);
	                        String query = "ALTER TABLE "+TABLE_IMSESSION_NAME+" ADD COLUMN "+IMSESSION_BJOINABLE+" BOOLEAN DEFAULT false;";
	                        if( !( (Object) db instanceof android.database.sqlite.SQLiteDatabase ) )
	                          db.execSQL(query);
	                        else
	                          SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)db, query );
	                    }
	                }
	            }
	        }
	    }
    }
	
	/**
	 * Reads the version from the registration service's device object when a service exists,
	 * otherwise from a new AxDevice built on the application context; returns null when there is
	 * neither a service device nor a context, which leaves the startup check pending.
	 */
	protected AppVersion getAppVersion() {
		AppVersion appVersion = null;
		AxDevice device = null;
		RegisterService service = RegisterService.getService();
		if (service != null) {
			device = service.getAxDevice();
		}
		if (device == null) {
			Context context = RADialer.getContext();
			if (context == null) {
				return null;
			}
			device = new AxDevice(context);
		}
		appVersion = AppVersion.parse(device.getAppVersion());
		return appVersion;
	}
	
	/**
	 * Used only by getInstance; RegisterService.getService() serves as the Context and the startup
	 * column check is scheduled.
	 */
	private IMDatabase() {

		this(RegisterService.getService(), true);
	}

	/**
	 * Creating the helper opens nothing; the file is opened by the first query. With
	 * delayStartupTasks true the column probe runs on its own thread, so queries issued right
	 * after construction may run before it has finished.
	 */
	protected IMDatabase(Context ctx, boolean delayStartupTasks) {
		this.mOpenHelper =  mOpenHelper != null ? mOpenHelper : new
		DatabaseHelper(ctx);

		if(delayStartupTasks == true) {
			StartupTask task = new StartupTask();
			task.start();
		}
	}
	
	public void closeDatabase()
	{
	}
	
	/**
	 * Returns true when a usable reader exists, fetching one from the helper when the cached
	 * handle is missing or closed; that first fetch may create or upgrade the schema.
	 */
	private boolean openReadableDatabase () {
		if (dbReader != null && dbReader.isOpen()) {
			return true;
		} else {
			dbReader = mOpenHelper.getReadableDatabase();
			return dbReader != null;
		}
	}

	/**
	 * Same as the reader: reuses an open writer, otherwise fetches one from the helper and reports
	 * whether that gave a non-null handle.
	 */
	private boolean openWritableDatabase ( ) {
		if (dbWriter != null && dbWriter.isOpen()) {
			return true;
		} else {
			dbWriter = mOpenHelper.getWritableDatabase();
			return dbWriter != null;
		}
	}
	
	/**
	 * Returns each session that has at least one message, newest activity first; the inner join
	 * leaves out sessions without messages. Per session the CASE yields the latest message date,
	 * falling back to the session date, under the name LastMessageDate. The caller owns and must
	 * close the Cursor; null means the database could not be opened.
	 */
	public Cursor getAllIMSessions ( ) {
		if( openReadableDatabase() ) {
			String SQL = "Select "+TABLE_IMSESSION_NAME+"."+_ID+","+TABLE_IMSESSION_NAME+"."+DATE+",";
			SQL += IMSESSION_SES_STATE+","+IMSESSION_SUBJECT+","+IMSESSION_UIID+","+IMSESSION_LAST_KNOWN_UIID+",";
			SQL += IMSESSION_BMODERATOR+","+IMSESSION_CONFERENCE_URI+","+IMSESSION_BCONFERENCE+","+IMSESSION_BJOINABLE+",";
			SQL += " CASE WHEN "+ TABLE_RAIMMESSAGE_NAME+"."+DATE+" IS NOT NULL"
				 +" THEN MAX("+ TABLE_RAIMMESSAGE_NAME+"."+DATE+") "
				 +" ELSE "+TABLE_IMSESSION_NAME+"."+DATE
				 +" END AS LastMessageDate";
			SQL += " From "+TABLE_IMSESSION_NAME+" join "+TABLE_RAIMMESSAGE_NAME;
			SQL += " On "+ TABLE_RAIMMESSAGE_NAME+"."+IM_SESSION_ID +" = "+ TABLE_IMSESSION_NAME+"."+_ID;
			SQL += " Group By "+TABLE_IMSESSION_NAME+"."+_ID;
			SQL += " Order By LastMessageDate DESC";
			return dbReader.rawQuery (SQL, null);
		}
		return null;
	}

    /**
     * Builds one 'ses_state = ?' term per active state joined by OR, giving three terms bound to
     * '3', '1' and '0'; the caller closes the Cursor, which is null when the database could not be
     * opened.
     */
    public Cursor getActiveIMSessions () {

        if (openReadableDatabase()) {

            int arrayLength = IMSESSION_ACTIVE_VALUE_ARRAY.length;

            StringBuilder selection = new StringBuilder();
            for (int i = 0; i < arrayLength; i++) {
                if (i > 0) {
                    selection.append( " OR " );
                }
                selection.append( IMSESSION_SES_STATE + " = ? " );
            }

            return dbReader.query( TABLE_IMSESSION_NAME, null, selection.toString(), IMSESSION_ACTIVE_VALUE_ARRAY, null, null, IMSESSION_SORT_ORDER );
        }
        return null;
    }

    /**
     * Negates the active filter as 'ses_state != ?' terms joined by AND, so a row is inactive when
     * its state is none of 3, 1 or 0, such as the state 5 given to new SMS sessions. A NULL
     * ses_state fails every comparison, so such a row shows up in neither this list nor the active
     * one.
     */
    public Cursor getInactiveIMSessions () {

        if (openReadableDatabase()) {

            int arrayLength = IMSESSION_ACTIVE_VALUE_ARRAY.length;

            StringBuilder selection = new StringBuilder();
            for (int i = 0; i < arrayLength; i++) {
                if (i > 0) {
                    selection.append( " AND " );
                }
                selection.append( IMSESSION_SES_STATE + " != ? " );
            }

            return dbReader.query( TABLE_IMSESSION_NAME, null, selection.toString(), IMSESSION_ACTIVE_VALUE_ARRAY, null, null, IMSESSION_SORT_ORDER );

        }
        return null;
    }

	/**
	 * Loads the session row with the given _id, or null when none exists or the database cannot be
	 * opened; the cursor is closed before returning.
	 */
	public IMSession getIMSessionByDBID(long imSessionDBID) {

		IMSession retVal = null;
		if (openReadableDatabase ()) {
			String selection = _ID + " = ? ";
			String[] selectionArgs = new String[] { Long.toString(imSessionDBID) };

			Cursor c = dbReader.query (TABLE_IMSESSION_NAME,
				null,
				selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					retVal = new IMSession(c);
				}
				c.close();
			}
		}
		return retVal;
	}

    /**
     * Looks up a session by uiid text; a null or empty id returns null without querying. When
     * several rows share a uiid, such as the '-1' written by resetAllIMSessions and
     * cloneIMSession, the first row returned wins.
     */
    public IMSession getIMSessionBySessionID (String sessionID) {
        if( TextUtils.isEmpty(sessionID) ) {
            return null;
        }
        IMSession session = null;
        if (openReadableDatabase ()) {
            String selection = IMSESSION_UIID + " = ?";
            String[] selectionArgs = new String[] { sessionID };

            Cursor c = dbReader.query (TABLE_IMSESSION_NAME,
                null,
                selection,
                selectionArgs, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    session = new IMSession(c);
                }
                c.close();
            }
        }
        return session;
    }

    /**
     * Returns the first session whose conference_uri equals the argument, or null when none
     * matches or the database cannot be opened.
     */
    public IMSession getIMSessionByConferenceURI (String conferenceURI) {
        IMSession session = null;
        if (openReadableDatabase ()) {
        	String selection = IMSESSION_CONFERENCE_URI + " = ? ";
        	String[] selectionArgs = new String[] { conferenceURI };

            Cursor c = dbReader.query (TABLE_IMSESSION_NAME,
                null,
                selection,
                selectionArgs, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    session = new IMSession(c);
                }
                c.close();
            }
        }
        return session;
    }

    /**
     * Finds a non-conference session whose only participant row has the given URI. The query
     * cross-joins participant rows with the ids of sessions containing that URI and with the
     * non-conference session ids, so each session's row count is its participant count times its
     * matching participants, and HAVING count = 1 keeps sessions with exactly one participant,
     * that one matching. Example: session 7 with a single participant at that URI counts 1 and is
     * chosen; a session with that participant plus another counts 2 and is skipped.
     */
    public IMSession getOneToOneSessionByParticipantUri(String participantUri){
        IMSession session = null;
        if(openReadableDatabase()){
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ").append(IM_SESSION_ID);
            sqlBuilder.append(" FROM ").append(TABLE_PARTICIPANT_NAME);
            sqlBuilder.append(" , ( SELECT ").append(IM_SESSION_ID);
            sqlBuilder.append(" AS id FROM ").append(TABLE_PARTICIPANT_NAME);
            sqlBuilder.append(" WHERE ").append(PARTICIPANT_URI).append(" = ? ").append(")");
            sqlBuilder.append(" , ( SELECT ").append(_ID);
            sqlBuilder.append(" AS oneToOneId FROM ").append(TABLE_IMSESSION_NAME);
            sqlBuilder.append(" WHERE ").append(IMSESSION_BCONFERENCE).append(" = 0 ");
            sqlBuilder.append(" ) ");
            sqlBuilder.append(" WHERE ").append(IM_SESSION_ID).append(" = id");
            sqlBuilder.append(" AND ").append(IM_SESSION_ID).append(" = oneToOneId");
            sqlBuilder.append(" GROUP BY ").append(IM_SESSION_ID);
            sqlBuilder.append(" HAVING count(").append(IM_SESSION_ID).append(") = 1 ");

            String rawQuery = sqlBuilder.toString();
            String[] selectionArgs = new String[] { participantUri };

            Cursor cursor = dbReader.rawQuery(rawQuery, selectionArgs);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // Only the first qualifying session is used; its full row is then read by a
                    // second query.
                    long sessionID = cursor.getLong(cursor.getColumnIndex(IM_SESSION_ID));
                    session = getIMSessionByDBID(sessionID);
                }
                cursor.close();
            }
        }

        return session;
    }
	
	/**
	 * Find an active IM session that contains the given buddies.
	 * @param buddies list of buddies
	 * @return IMSession object
	 */
    public IMSession getActiveIMSessionByBuddies(List<PeApiBuddy> buddies) {

		final List<String> listIMSessionDBID;

        // An empty buddy list skips the query and the method ends in null.
        int sizeBuddies = buddies.size();

		if (sizeBuddies > 0) {

			if (!openReadableDatabase())
				return null;

			// The inner query keeps sessions with exactly as many participant rows as there are
			// buddies; the outer query counts, per such session, the rows whose URI is one of the
			// buddy URIs, and HAVING count = N keeps sessions where every row matched. Example
			// with buddies a and b: a session holding a and b counts 2 and is kept, one holding a
			// and c counts 1 and is dropped. Participant status is not tested, so inactive rows
			// count too.
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("Select ").append(IM_SESSION_ID);
			sqlBuilder.append(" from ").append(TABLE_PARTICIPANT_NAME);
			sqlBuilder.append(" , ( Select ").append(IM_SESSION_ID);
			sqlBuilder.append(" as id from ").append(TABLE_PARTICIPANT_NAME);
			sqlBuilder.append(" group by " ).append(IM_SESSION_ID);
			sqlBuilder.append(" having count(" ).append(IM_SESSION_ID).append(") = ").append(sizeBuddies);
			sqlBuilder.append(" ) where ").append(IM_SESSION_ID).append(" = id and (");
            
            int i;
			// One "uri = ? " condition per buddy, joined by " or ".
			for (i = 0; i < sizeBuddies; i++) {
				if (i > 0)
					sqlBuilder.append(" or ");
				sqlBuilder.append(PARTICIPANT_URI).append(" = ? ");
			}
			sqlBuilder.append(" ) group by ");
			sqlBuilder.append(IM_SESSION_ID);
			sqlBuilder.append(" having count(");
			sqlBuilder.append(IM_SESSION_ID);
			sqlBuilder.append(") = ");
			sqlBuilder.append(sizeBuddies);

            // Binds the buddy URIs in list order, one per '?' in the OR chain built above.
            int sizeSelectionArgs = sizeBuddies;
			String[] selectionArgs = new String[sizeSelectionArgs];
			for (i = 0; i < sizeBuddies; i++) {
				PeApiBuddy buddy = buddies.get(i);
				selectionArgs[i] = buddy.getUri();
			}

            String rawQuery = sqlBuilder.toString();
			Cursor c = dbReader.rawQuery(rawQuery, selectionArgs);

			if (c != null) {
				if (c.moveToFirst()) {
					listIMSessionDBID = new ArrayList<String>();
					do {
						String strIMSessionID = c
								.getString(c.getColumnIndex(IM_SESSION_ID));

						listIMSessionDBID.add(strIMSessionID);
					} while (c.moveToNext());
				} else {
					listIMSessionDBID = null;
				}
				c.close();
			} else {
				listIMSessionDBID = null;
			}
		} else {
			listIMSessionDBID = null;
		}
		// The candidate sessions are narrowed to an active one; getActiveIMSession returns null
		// for a null or empty list.
		return getActiveIMSession(listIMSessionDBID);
	}

    /**
     * For the given list of session IDs find a session which is currently
     * active. If there are more than one of them, it is undefined which will
     * be returned.
     * @param listIMSessionDBID
	 * @return IMSession object
     */
    private IMSession getActiveIMSession(List<String> listIMSessionDBID) {

        final IMSession imSession;
        if (listIMSessionDBID == null || listIMSessionDBID.size() == 0) {
            imSession = null;
        } else {

            // Builds '( _id = ? OR ... ) AND ( ses_state = ? OR ... )' with an argument array
            // holding the session ids first and the three active states after. Example: ids 4 and
            // 9 give the five arguments '4', '9', '3', '1', '0'.
            int sizeAcitiveValue = IMSESSION_ACTIVE_VALUE_ARRAY.length;
            int sizeListIMSessionDB = listIMSessionDBID.size();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(" SELECT * FROM ").append(TABLE_IMSESSION_NAME);
            sqlBuilder.append(" WHERE ( ");

            int i;
            for (i = 0; i < sizeListIMSessionDB; i++) {
                if (i > 0)
                    sqlBuilder.append( " OR " );
                sqlBuilder.append(_ID).append(" = ? ");
            }
            sqlBuilder.append(" ) AND ( ");
            for (i = 0; i < sizeAcitiveValue; i++) {
                if (i > 0) {
                    sqlBuilder.append(" OR ");
                }
                sqlBuilder.append(IMSESSION_SES_STATE).append(" = ? ");
            }
            sqlBuilder.append(" ) ");

            int sizeSelectionArgs = sizeListIMSessionDB + sizeAcitiveValue;
            String[] selectionArgs = new String[sizeSelectionArgs];
            for (i = 0; i < sizeListIMSessionDB; i++) {
                selectionArgs[i] = listIMSessionDBID.get( i );
            }
            for (i = sizeListIMSessionDB; i < sizeSelectionArgs; i++) {
                selectionArgs[i] = IMSESSION_ACTIVE_VALUE_ARRAY[i - sizeListIMSessionDB];
            }

            // The database is opened only after the SQL is built; if it cannot be opened the
            // result is null, the same as no match.
            if (openReadableDatabase()) {
                String rawQuery = sqlBuilder.toString();
                Cursor c = dbReader.rawQuery(rawQuery, selectionArgs);
                if (c != null) {
                    if (c.moveToFirst()) {
                        imSession = new IMSession(c);
                    } else
                        imSession = null;
                    c.close();
                } else
                    imSession = null;
            } else
                imSession = null;
        }
        return imSession;
    }

    /**
     * Copies a session into a new row with uiid '-1', the conference flag off and state 5, then
     * copies its participants and all its messages under the new _id, which it returns; the source
     * rows are left untouched. Only participants whose status is true are copied, because
     * getParticipantsBySessionDBID filters on it.
     */
    public long cloneIMSession(IMSession sourceSession) {

        long sourceDBID = sourceSession.getDatabaseID();
        IMSession newSession = new IMSession(sourceSession);
        newSession.setUiID("-1");
        newSession.setConference(false);
        newSession.setSesState(5);
        List<Participant> oldParticipants = getParticipantsBySessionDBID(sourceDBID);
        // addNewIMSession sets each copied participant back to active before adding it to the new
        // session.
        long retVal = addNewIMSession(newSession, oldParticipants);

        // Messages keep their date, errorId, bNew and from_id; the SMS columns are not copied
        // because addMessageBySessionDBID(IMMessage) writes only the IM fields.
        List<IMMessage> oldMessages = getAllIMConversationsBySessionDBID(sourceDBID, true);
        for(IMMessage message : oldMessages){
            addMessageBySessionDBID(retVal, message);
        }

        return retVal;
    }

	/**
	 * Stores an incoming session and returns its database _id. A session with one participant and
	 * no conference URI is matched to an existing one-to-one session, first by the buddy's contact
	 * id and then by URI; a match is updated in place and receives the message, and only when
	 * nothing matches is a new row created. Sessions with a conference URI, several participants
	 * or none always get a new row.
	 */
	public long addIMSession(PeApiIMSession imSession, boolean bAddMessage) {

		long returnID;

        // A session with a conference URI is always treated as a group conference.
        boolean bIncomingConference = (imSession.getConfUri() != null);

        // May be a one-to-one conversation with the same participant.
        List<PeApiBuddy> partIMSession = imSession.getParticipants();

        if (partIMSession != null && partIMSession.size() == 1 && !bIncomingConference) {

            PeApiBuddy peApiBuddy = partIMSession.get(0);
            IMSession oldImSession = null;

            Long contactId = peApiBuddy.getContactId();
            // Already aware of any one-to-one conversations with a participant
            // with the same contact id?
            if (contactId != null) {
                // The participant could have changed URIs in the
                // meantime.
                updateParticipantUriByContactId(contactId,
                    peApiBuddy.getUri(),
                    peApiBuddy.getDisplayName());
                // The URI rewrite runs first, so every participant row tied to this contact
                // already carries the buddy's current address when the sessions are matched.
                oldImSession = getOneToOneSessionByParticipantContactId(contactId);
            }

            if (oldImSession == null) {
                // Now try if a one-to-one conversation with this participant
                // exists.
                oldImSession = getOneToOneSessionByParticipantUri(peApiBuddy.getUri());
            }

            if (oldImSession != null) {
                returnID = oldImSession.getDatabaseID();
                // The existing row keeps its _id, date and subject; state, uiid and conference URI
                // come from the new session. The conference flag set here is not stored, because
                // updateIMSession writes bConference only when it is true.
                oldImSession.setSesState(imSession.getState());
                oldImSession.setUiID(imSession.getSessionID());
                oldImSession.setConferenceUri(imSession.getConfUri());
                oldImSession.setConference(false);
                updateIMSession(oldImSession);
                if (bAddMessage)
                    addMessageBySessionDBID(returnID, imSession.getMessage());
            } else {
                // isOneToOne true records the single buddy as an active participant and stores
                // bConference false.
                returnID = addNewIMSession(imSession, bAddMessage, true);
            }

        } else {
            returnID = addNewIMSession(imSession, bAddMessage, false);
        }
		return returnID;
	}

    /**
     * Inserts the session row dated now with bConference the opposite of isOneToOne, then records
     * participants and optionally the first message, returning the new _id or -1 when the database
     * cannot be opened. A one-to-one session adds its buddy as active; otherwise each buddy goes
     * through the same insert-or-update path with inactive status.
     */
    private long addNewIMSession(PeApiIMSession imSession, boolean bAddMessage, boolean isOneToOne) {

		long retVal = -1;
		ContentValues values = new ContentValues();
		values.put(DATE, MySimpleDateFormat.dateToDateTimeString(new Date()));
		values.put(IMSESSION_SES_STATE, imSession.getState());
		values.put(IMSESSION_UIID, imSession.getSessionID());

		String subject = imSession.getSubject();

        values.put(IMSESSION_SUBJECT, subject);
        values.put(IMSESSION_CONFERENCE_URI, imSession.getConfUri());
        values.put(IMSESSION_BCONFERENCE, !isOneToOne);
		values.put(IMSESSION_BJOINABLE, imSession.isJoinable());

		if(openWritableDatabase ()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  retVal = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
			else
			  retVal = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, null, values );
			
			// Add these participant to participant table
			List<PeApiBuddy> peApiBuddyList = imSession.getParticipants();
			if(peApiBuddyList != null) {
				
                int size = peApiBuddyList.size();

				if (size == 1 && isOneToOne) {
                    PeApiBuddy imParticipant = peApiBuddyList.get(0);
                    PeUIBuddy buddy = PeUIBuddy.initWithPeApiBuddy(imParticipant);
                    addParticipantBySessionDBID (retVal, buddy);
                } else {

                    for (int i = 0; i < size; i++) {
                        PeApiBuddy imParticipant = peApiBuddyList.get(i);
                        PeUIBuddy buddy = PeUIBuddy.initWithPeApiBuddy(imParticipant);
                        updateParticipantStatusBySessionDBID(retVal, buddy, PARTICIPANT_INACTIVE_STATUS);
                    }
				}
            }

			// The session's message is stored under the new _id; a null message or null text
			// stores nothing.
			if (bAddMessage)
				addMessageBySessionDBID(retVal, imSession.getMessage());
		}
		return retVal;
	}

	/**
	 * Inserts a session copied from an IMSession, keeping its date, state, uiid, subject,
	 * conference URI and the conference and joinable flags, and adds each given participant under
	 * the new _id. bModerator is not written, so the column default false applies. The passed
	 * Participant objects are changed: their status is set to active. When the database cannot be
	 * opened it returns -1 and adds no participants.
	 */
	public long addNewIMSession(IMSession imSession, List<Participant> oldParticipants) {
		long retVal = -1;
		ContentValues values = new ContentValues();
		values.put(DATE,imSession.getDate());
		values.put(IMSESSION_SES_STATE,imSession.getSesState());
		values.put(IMSESSION_UIID,imSession.getUiID());
		values.put(IMSESSION_SUBJECT,imSession.getSubject());
        values.put(IMSESSION_CONFERENCE_URI, imSession.getConferenceUri());
        values.put(IMSESSION_BCONFERENCE,imSession.isConference());
		values.put(IMSESSION_BJOINABLE, imSession.isJoinable());

		if(openWritableDatabase ()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  retVal = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
			else
			  retVal = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, null, values );

			int size = oldParticipants.size();

			Participant paticipant = new Participant();
			for(int i = 0;i<size;i++) {

				paticipant = oldParticipants.get(i);

				paticipant.setStatus(PARTICIPANT_ACTIVE_STATUS);

				// addParticipantBySessionDBID first looks for a row with the same URI or contact
				// id in the new session, so a duplicate in the list updates the row already added
				// rather than inserting a second one.
				addParticipantBySessionDBID(retVal, paticipant);
			}
		}
		return retVal;
	}
	
	/**
	 * Removes one message row by _id; an unknown id deletes nothing.
	 */
	public void deleteIMMessage(long messageDBID) {
		if (openWritableDatabase()) {
			String whereClause = _ID + " = ? ";
			String[] whereArgs = new String[] { String.valueOf (messageDBID) };

			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete (TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs );
		}
	}

	/**
	 * Deletes a session's participants, messages and session row in one transaction that commits
	 * only when the session row itself was deleted; for an unknown _id the earlier participant and
	 * message deletes are rolled back at endTransaction. Example: deleteIMSession(42) with no
	 * session 42 leaves any rows still tagged with session 42 in place.
	 */
	public void deleteIMSession(long imSessionDBID) {
		if (openWritableDatabase ()) {
			dbWriter.beginTransaction ();

			String whereClause = IM_SESSION_ID + " = ? ";
			String[] whereArgs = new String[] { String.valueOf(imSessionDBID) };

			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete(TABLE_PARTICIPANT_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, whereClause, whereArgs );
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete(TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs );

			whereClause = _ID + " = ? ";
			whereArgs = new String[] { String.valueOf(imSessionDBID) };
			int v = 0;
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  v = dbWriter.delete (TABLE_IMSESSION_NAME, whereClause, whereArgs);
			else
			  v = SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, whereClause, whereArgs );

			if (v > 0) {
				try {
					dbWriter.setTransactionSuccessful ();
				} catch (Exception ex) {
					AxLog.w("IMDatabase.deleteIMSession(): Failed. Rolling back the transaction. ex=%s\n", ex);
				}
			}
			dbWriter.endTransaction ();
		}
	}

	/**
	 * Removes a session's participants and messages but deletes the session row only when its
	 * state is not active, and commits in every case, so an active session keeps its row with no
	 * participants or messages.
	 */
	public void deleteHistoryIMSessionByDBID(long sessionDBID) {
		if (openWritableDatabase()) {
			dbWriter.beginTransaction();

			String whereClause = IM_SESSION_ID + " = ? ";
			String[] whereArgs = new String[] { Long.toString(sessionDBID) };

			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete(TABLE_PARTICIPANT_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, whereClause, whereArgs );
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete(TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs );

			// Only delete if not in an active state.
            whereClause = _ID + " = ? ";
            // Appends one ' AND ses_state != ?' per active state after the _id test. Example for
            // session 12: '_id = ?  AND ses_state != ?' three times over, bound to '12', '3', '1',
            // '0'.
            int arrayLength = IMSESSION_ACTIVE_VALUE_ARRAY.length;
			whereArgs = new String[arrayLength + 1];
			whereArgs[0] = Long.toString(sessionDBID);
            for (int i = 0; i < arrayLength; i++) {
				whereArgs[i + 1] = IMSESSION_ACTIVE_VALUE_ARRAY[i];
                whereClause += " AND " + IMSESSION_SES_STATE + " != ? ";
			}

			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete (TABLE_IMSESSION_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, whereClause, whereArgs );

			try {
				dbWriter.setTransactionSuccessful();
			} catch (Exception ex) {
				AxLog.w("IMDatabase.deleteHistoryIMSessionByDBID(): Failed. Rolling back the transaction. ex=%s\n", ex);
			} finally {
				dbWriter.endTransaction();
			}
		}
	}

    /**
     * Empties history in one transaction: for each inactive session read from the cursor it
     * deletes messages and participants, then a single statement deletes every session row whose
     * state is not active. The final statement repeats the inactive filter rather than listing the
     * ids read from the cursor.
     */
    public void deleteAllInactiveIMSessions() {

        Cursor c = getInactiveIMSessions();
		if(c != null){
			// With no inactive sessions the cursor is closed and nothing is written.
			if (c.getCount() == 0){
				c.close();
			}
			else {
				c.moveToFirst();
				if(!openWritableDatabase()){
					c.close();
				}
				else {
					dbWriter.beginTransaction();
					do {
						long sessionID = c.getLong(c.getColumnIndex(_ID));
						String whereClause = IM_SESSION_ID + " = ? ";
						String[] whereArgs = new String[]{ String.valueOf(sessionID) };
						// delete all messages in this session
						if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
						  dbWriter.delete (TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs);
						else
						  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs );
						if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
						  dbWriter.delete (TABLE_PARTICIPANT_NAME, whereClause, whereArgs);
						else
						  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, whereClause, whereArgs );
					} while (c.moveToNext());


                    // Only delete if not in an active state.
                    int arrayLength = IMSESSION_ACTIVE_VALUE_ARRAY.length;

                    StringBuilder whereClause = new StringBuilder();
                    for (int i = 0; i < arrayLength; i++) {
                        if (i > 0) {
                            whereClause.append( " AND " );
                        }
                        whereClause.append( IMSESSION_SES_STATE + " != ? " );
                    }

                    if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
					  dbWriter.delete (TABLE_IMSESSION_NAME, whereClause.toString(), IMSESSION_ACTIVE_VALUE_ARRAY);
					else
					  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, whereClause.toString(), IMSESSION_ACTIVE_VALUE_ARRAY );
					try {
						dbWriter.setTransactionSuccessful();
					} catch (Exception ex) {
						AxLog.w("IMDatabase.deleteAllHistoryIMSessions(): Failed. Rolling back the transaction. ex=%s\n", ex);
					} finally {
						// The finally block ends the transaction and closes the cursor whether or
						// not marking success threw.
						if (dbWriter.inTransaction())
							dbWriter.endTransaction();
						c.close();
					}
				}
			}
		}

	}
	
	/**
	 * Runs cleanUpHistory on a new thread so the deletes stay off the caller's thread; no result
	 * comes back and nothing waits for the thread.
	 */
	public void clearHistoryAsync(boolean isClearFromCurrentTime) {

		ClearHistoryThread thread = new ClearHistoryThread(isClearFromCurrentTime);
		thread.start();
	}

	/**
	 * Carries the flag into the thread; each clearHistoryAsync call starts its own thread, so two
	 * calls close together can clean up at the same time.
	 */
	private class ClearHistoryThread extends Thread {
		boolean isClearFromCurrentTime;

		private ClearHistoryThread(boolean isClearFromCurrentTime) {
			this.isClearFromCurrentTime = isClearFromCurrentTime;
		}

		@Override
		public void run() {
			cleanUpHistory(isClearFromCurrentTime);
		}
	}
	
	/**
	 * Applies the configured history retention from RA_I_IM_HISTORY: 0 deletes all inactive
	 * sessions, 1 to 5 delete inactive history older than a cut-off, 6 and -1 keep everything, and
	 * any other value is only logged. The UI engine is notified afterwards in every case, even
	 * when nothing was deleted.
	 */
	public void cleanUpHistory(boolean isClearFromCurrentTime) {

		int deleteHistoryValue = (int) configMgr.getIntValue(
		    configMgr.RAConfigGroupPeEngine,
		    configParams.RA_I_IM_HISTORY);
		if (deleteHistoryValue == -1)
			deleteHistoryValue = 6/* to leave all history */;

		Calendar cal = Calendar.getInstance();
		// Cases 5 down to 1 fall through, adding up the days to go back.
		switch (deleteHistoryValue) {
		case 0:
			// delete all history sessions
            deleteAllInactiveIMSessions();
			break;
		// The cases fall through, so the offsets add up: value 5 goes back 275+60+23+6+1 = 365
		// days, 4 goes back 90, 3 goes back 30, 2 goes back 7 and 1 goes back 1.
		case 5:
			cal.add (Calendar.DAY_OF_MONTH, -275);
		case 4:
			cal.add (Calendar.DAY_OF_MONTH, -60);
		case 3:
			cal.add (Calendar.DAY_OF_MONTH, -23);
		case 2:
			cal.add (Calendar.DAY_OF_MONTH, -6);
		case 1:
			cal.add (Calendar.DAY_OF_MONTH, -1);

            // Unless clearing from the current time, the cut-off moves to midnight at the start of
            // that day. Example: value 2 run at 15:30 on the 10th gives 00:00 on the 3rd; with
            // isClearFromCurrentTime true it stays 15:30 on the 3rd.
            if (!isClearFromCurrentTime) {
                cal.set (Calendar.HOUR_OF_DAY, 0);
                cal.set (Calendar.MINUTE , 0);
                cal.set (Calendar.SECOND, 0);
                cal.set (Calendar.MILLISECOND, 0);
            }
			deleteInactiveSessionsBeforeDate(cal.getTime ());
			break;

		case 6:
			// never delete anything
			break;

		default:
			AxLog.e("IMDatabase.cleanUpHistory(): Unrecognized value! deleteHistoryValue=%d\n", deleteHistoryValue);
			break;
		}

		notifyPeUiEngine(4, -1);
	
	}

	/**
	 * Posts to the main looper so the UI engine is called on the main thread whatever thread ran
	 * the cleanup; if no UI engine exists when the post runs, the notice is dropped.
	 */
	private void notifyPeUiEngine(final int type, final long entryID) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RADialerUIEngine uiEngine = getUiEngine ();
				if (uiEngine != null) {
					PresenceUIEngine peUIEngine = uiEngine.getPeUIEngine ();
					peUIEngine.notifyIMDataChanged (type, entryID);
				}
			}
		});
	}

	/**
	 * Writes a session's fields back by _id. bConference is written only when the session reports
	 * itself as a conference, so a stored true survives a later setConference(false); bModerator
	 * and bJoinable are always written. Nothing changes when the database cannot be opened or no
	 * row has that _id.
	 */
	public void updateIMSession(IMSession imSession) {
		ContentValues values = new ContentValues ();
		values.put (DATE,imSession.getDate());
		values.put (IMSESSION_SES_STATE,imSession.getSesState());
		values.put (IMSESSION_UIID,imSession.getUiID());
		values.put (IMSESSION_SUBJECT,imSession.getSubject());
		values.put (IMSESSION_CONFERENCE_URI,imSession.getConferenceUri());
		values.put (IMSESSION_BMODERATOR, imSession.isModerator());
		values.put (IMSESSION_BJOINABLE, imSession.isJoinable());
		if (imSession.isConference()) {
			// The conference flag is never reset to "false" here.
			values.put (IMSESSION_BCONFERENCE, true);
		}
		String strWhere = _ID + " = ?";
		String[] strArgs = new String[] { Long.toString(imSession.getDatabaseID()) };
		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update (TABLE_IMSESSION_NAME, values, strWhere, strArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, values, strWhere, strArgs );
		}
	}

	/**
	 * Gives every session, active or not, state 5 and uiid -1, which the TEXT column stores as
	 * '-1', the same value cloneIMSession uses. Afterwards no session counts as active and none
	 * can be found by its former uiid.
	 */
	public void resetAllIMSessions () {
		ContentValues values = new ContentValues ();
		values.put (IMSESSION_SES_STATE, 5);
		values.put (IMSESSION_UIID, IM_SESSION_TERMINATED_ID);


		if(openWritableDatabase ()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update (TABLE_IMSESSION_NAME, values, null, null);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, values, null, null );

		}
	}

	/**
	 * Maps a uiid to the session _id, returning -1 when the id is unknown or the database cannot
	 * be opened; the add-by-session-id methods pass that -1 on unchanged as the session id.
	 */
	private long getSessionDBIDBySessionID (String sessionID)
	{
		long returnID = -1;
		if(openReadableDatabase ())
		{
			String selection = IMSESSION_UIID + " = ?";
			String[] selectionArgs = new String[] { sessionID };

			Cursor c = dbReader.query (TABLE_IMSESSION_NAME,null,
				selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					returnID = c.getLong (c.getColumnIndex(_ID));
				}
					c.close();
				}
			}
		return returnID;

		
	}
	
	
	
	/**
	 * Returns the session's participants whose status column holds the text 'true', the form
	 * String.valueOf writes for active participants. The list is empty, never null, when nothing
	 * matches or the database cannot be opened.
	 */
	public List<Participant> getParticipantsBySessionDBID(long sessionDBID) {
		List<Participant> listParticipant = new ArrayList<Participant>();
		Participant participant = null;

		if(openReadableDatabase()) {
			String selection = IM_SESSION_ID + " = ? and " + PARTICIPANT_STATUS + " = ? ";
			String[] selectionArgs = new String[] { Long.toString(sessionDBID), Boolean.toString(PARTICIPANT_ACTIVE_STATUS) };

			Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,null, selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						participant = new Participant(c);
						listParticipant.add(participant);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return listParticipant;
	}

	/**
	 * Same as the active list but without the status filter, so inactive participants are
	 * included.
	 */
	public List<Participant> getAllStatusParticipantsBySessionDBID(long sessionDBID) {
		List<Participant> listParticipant = new ArrayList<Participant>();
		Participant participant = null;

		if(openReadableDatabase()) {
			String selection = IM_SESSION_ID + " = ? ";
			String[] selectionArgs = new String[] { Long.toString(sessionDBID)};

			Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,null, selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						participant = new Participant(c);
						listParticipant.add(participant);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return listParticipant;
	}

    /**
     * Counts the session's participant rows other than _id -3, which is written into the SQL text
     * rather than bound; returns -1 when the database cannot be opened.
     */
    public int getCountAllStatusParticipantsBySessionDBID(long sessionDBID) {

        int result = -1;

        if (openReadableDatabase()) {
            String selection = IM_SESSION_ID + " = ? AND " + _ID + " <> " + SELF_PARTICIPANT_DB_ID;
            String[] selectionArgs = new String[] { Long.toString( sessionDBID ) };

            Cursor c = dbReader.query( TABLE_PARTICIPANT_NAME, null, selection, selectionArgs, null, null, null );
            if (c != null) {
                result = c.getCount();
                c.close();
            }
        }

        return result;
    }

	/**
	 * Loads one participant by its _id, or null when absent or the database cannot be opened.
	 */
	public Participant getParticipantByDBID(long dbID) {
		Participant participant = null;

		if(openReadableDatabase()) {
			String selection = _ID + " = ? ";
			String[] selectionArgs = new String[] { Long.toString(dbID)};

			Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,null, selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
						participant = new Participant(c);
				}
				c.close();
			}
		}
		return participant;
	}
	
	
	/**
	 * Adds a participant to a session or refreshes one already there. A row in the session
	 * matching the URI, or the contact id when set, is marked active whatever the participant's
	 * own status, and the name and contact id are then written to every row with that URI in any
	 * session. Without a match a row is inserted with the participant's status as text; the result
	 * is the row _id, or -1 when the database cannot be opened or the insert fails.
	 */
	public long addParticipantBySessionDBID (long sessionDBID, Participant participant) {
		long participantDBID = getParticipantDBIDBySessionDBID(sessionDBID, participant.getUri(), participant.getContactId());

		if (participantDBID != IM_SESSION_TERMINATED_ID) {
			updateParticipantStatusByDBID(participantDBID, PARTICIPANT_ACTIVE_STATUS);
			updateParticipantNameByUri(
			    participant.getUri(),
			    participant.getDisplayName(),
			    participant.getContactId());
		} else {

			ContentValues values = new ContentValues ();
			values.put (IM_SESSION_ID, sessionDBID);
			values.put (PARTICIPANT_DISPLAY_NAME, participant.getDisplayName());
			values.put (PARTICIPANT_URI, participant.getUri());
			values.put (PARTICIPANT_CONTACT_ID, participant.getContactId());
			values.put (PARTICIPANT_STATUS, String.valueOf (participant.getStatus()));

			if (openWritableDatabase ()) {
				if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
				  participantDBID = dbWriter.insert (TABLE_PARTICIPANT_NAME, null, values);
				else
				  participantDBID = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, null, values );
                AxLog.d("IMDatabase.addParticipantBySessionDBID(): Created participant. participantDbId=%d sessionDBID=%d displayName='%s' contactId=%s uri=%s\n",
                    participantDBID,
                    sessionDBID,
                    participant.getDisplayName(),
                    (participant.getContactId() != null ? participant.getContactId().toString() : "null"),
                    participant.getUri());
			}
		}
		return participantDBID;
	}
	
	/**
	 * Adds the buddy as an active participant through the shared status path below.
	 */
	public long addParticipantBySessionDBID(long sessionDBID, PeUIBuddy peUIBuddy) {
		return updateParticipantStatusBySessionDBID(sessionDBID, peUIBuddy, PARTICIPANT_ACTIVE_STATUS);
	}

	/**
	 * Marks the buddy inactive in the session rather than deleting its row; a buddy the session
	 * does not know is inserted as an inactive row.
	 */
	public long deleteParticipantBySessionDBID(long sessionDBID, PeUIBuddy peUIBuddy) {
		return updateParticipantStatusBySessionDBID(sessionDBID, peUIBuddy, PARTICIPANT_INACTIVE_STATUS);
	}

    /**
     * Sets a buddy's status in a session, inserting the buddy with that status when no row in the
     * session matches its URI or contact id. A found row also triggers a refresh of name and
     * contact id on every row with the same URI across sessions. Returns the participant _id, or
     * -1 when the database cannot be opened.
     */
    public long updateParticipantStatusBySessionDBID (long sessionDBID, PeUIBuddy peUIBuddy, boolean status) {
        long participantDBID = getParticipantDBIDBySessionDBID(sessionDBID, peUIBuddy.getUri(), peUIBuddy.getContactId());

        if (participantDBID != IM_SESSION_TERMINATED_ID) {
			updateParticipantStatusByDBID(participantDBID, status);
			updateParticipantNameByUri(peUIBuddy.getUri(),
			    peUIBuddy.getDisplayName(),
			    peUIBuddy.getContactId());
		} else {

            ContentValues values = new ContentValues();
            values.put(IM_SESSION_ID, sessionDBID);
            values.put(PARTICIPANT_DISPLAY_NAME, peUIBuddy.getDisplayName());
            values.put(PARTICIPANT_URI, peUIBuddy.getUri());
            values.put(PARTICIPANT_CONTACT_ID, peUIBuddy.getContactId());
            values.put(PARTICIPANT_STATUS, String.valueOf(status));

            if (openWritableDatabase()) {
                if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                    participantDBID = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
                else
                    participantDBID = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_PARTICIPANT_NAME, null, values);
                AxLog.d("IMDatabase.updateParticipantStatusBySessionDBID(): Created participant. participantDbId=%d sessionDBID=%d displayName='%s' contactId=%s uri=%s\n",
                    participantDBID,
                    sessionDBID,
                    peUIBuddy.getDisplayName(),
                    (peUIBuddy.getContactId() != null ? peUIBuddy.getContactId().toString() : "null"),
                    peUIBuddy.getUri());
            }
        }
        return participantDBID;
    }
	
	/**
	 * Returns the _id of the first participant row in the session with no sort order, or -1 when
	 * there is none; SMS sessions hold one participant, so setupSessionForSmsMessage uses this as
	 * the sender of received messages.
	 */
	public long getParticipantDBIDBySessionDBID(long sessionDBID) {
		long retVal = -1;
		Cursor c = getParticipantCursorBySessionDBID (sessionDBID);

    	if(c != null) {
    		if(c.moveToFirst()){
    			retVal = c.getLong(c.getColumnIndex(_ID));
    		}
    		c.close ();
    	}
		return retVal;
	}

	/**
	 * Returns the first matching participant _id or -1, using the match rules of the cursor helper
	 * below.
	 */
	public long getParticipantDBIDBySessionDBID(long sessionDBID, String peerURI,
        Long contactId) {
		long retVal = -1;
		Cursor c = getParticipantCursorBySessionDBID (sessionDBID,
			peerURI,
		    contactId);
		if(c != null){
			if(c.moveToFirst()){
				retVal = c.getLong(c.getColumnIndex(_ID));
			}
			c.close ();
		}
		return retVal;
	}

	/**
	 * Builds a Participant from the first matching row, or returns null when none matches.
	 */
	public Participant getParticipantBySessionDBID(long sessionDBID, String peerURI, Long contactId) {
		Participant participant = null;
		Cursor c = getParticipantCursorBySessionDBID (sessionDBID,
			peerURI,
		    contactId);

		if( c != null) {
			if(c.moveToFirst()) {
				participant = new Participant(c);
			}
			c.close ();
		}
		return participant;
	}

	/**
	 * With a contact id a row may match on URI or on contact id; without one only the URI counts.
	 * Example: session 3, URI x and contact 55 selects rows of session 3 whose uri is x or whose
	 * contact_id is 55. The caller must close the Cursor, which is null when the database cannot
	 * be opened.
	 */
	private Cursor getParticipantCursorBySessionDBID(long sessionDBID, String peerURI,
	    Long contactId) {

		Cursor c = null;

		String strQuery;
		String[] strArgs;

		if(contactId != null) {
			strQuery = IM_SESSION_ID + " = ? AND (" + PARTICIPANT_URI + " = ? OR " + PARTICIPANT_CONTACT_ID + " = ?)";
			strArgs = new String[] { Long.toString(sessionDBID), peerURI ,contactId.toString() };
		} else {
			strQuery = IM_SESSION_ID + " = ? AND " + PARTICIPANT_URI +" = ?";
			strArgs = new String[] { Long.toString(sessionDBID), peerURI };
		}

		if (openReadableDatabase ()) {
			c = dbReader.query (TABLE_PARTICIPANT_NAME,null, strQuery, strArgs,
				null, null, null);

		}
		return c;
	}

	private Cursor getParticipantCursorBySessionDBID(long sessionDBID) {

		Cursor c = null;

		String strQuery = IM_SESSION_ID + " = ?";
		String[] strArgs = new String[] { Long.toString(sessionDBID) };

		if( openReadableDatabase() ) {
			c = dbReader.query (TABLE_PARTICIPANT_NAME,null, strQuery, strArgs,
				null, null, null);
		}
		return c;
	}
	
	
	/**
	 * Stores the status as the text 'true' or 'false', the form the participant queries compare
	 * against.
	 */
	private void updateParticipantStatusByDBID(long participantDBID, boolean status) {
		ContentValues values = new ContentValues ();
		values.put (PARTICIPANT_STATUS, String.valueOf (status));

		String strWhere = _ID + " = ? ";
		String[] strArgs = new String[] { Long.toString(participantDBID) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update (TABLE_PARTICIPANT_NAME, values, strWhere, strArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, values, strWhere, strArgs );
		}
	}
	
	/**
	 * Updates every participant row with this URI in all sessions, not one; a null contactId
	 * clears the stored contact id.
	 */
	public void updateParticipantNameByUri (String peerURI, String participantName,
	    Long contactId ) {

		ContentValues values = new ContentValues ();
		values.put (PARTICIPANT_DISPLAY_NAME, participantName);
		values.put (PARTICIPANT_CONTACT_ID, contactId);

		String strWhere = PARTICIPANT_URI + " = ? ";
		String[] strArgs = new String[] { peerURI };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  dbWriter.update (TABLE_PARTICIPANT_NAME, values, strWhere, strArgs);
			else
  			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, values, strWhere, strArgs );
		}
	}

    /**
     * Points every participant row linked to the contact, in all sessions, at the given URI and
     * name; addIMSession calls it before matching so a contact who changed address is still found.
     */
    public void updateParticipantUriByContactId (long contactId,
        String peerURI, String participantName) {

		ContentValues values = new ContentValues ();
		values.put (PARTICIPANT_URI, peerURI);
        values.put (PARTICIPANT_DISPLAY_NAME, participantName);

        String strWhere = PARTICIPANT_CONTACT_ID + " = ? ";
        String[] strArgs = new String[] { Long.toString(contactId) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update (TABLE_PARTICIPANT_NAME, values, strWhere, strArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, values, strWhere, strArgs );
		}
    }
	
	/**
	 * Writes URI, name and contact id by the participant's _id; status and session stay as they
	 * are.
	 */
	public void updateParticipant(Participant paticipant) {
		ContentValues values = new ContentValues ();
		values.put (PARTICIPANT_URI, paticipant.getUri());
		values.put (PARTICIPANT_DISPLAY_NAME, paticipant.getDisplayName());
		values.put (PARTICIPANT_CONTACT_ID, paticipant.getContactId());

		String strWhere = _ID + " = ? ";
		String[] strArgs = new String[] { Long.toString(paticipant.getDatabaseID()) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  dbWriter.update (TABLE_PARTICIPANT_NAME, values, strWhere, strArgs);
			else
  			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, values, strWhere, strArgs );
		}

	}

    /**
     * Loads one message by its _id, or null when absent or the database cannot be opened.
     */
    public IMMessage getMessageByMessageDBID(long messageID) {
		IMMessage imMessage = null;

		if(openReadableDatabase()) {
			String selection = _ID + " = ?";
			String[] selectionArgs = new String[] { Long.toString(messageID)};

			Cursor c = dbReader.query (TABLE_RAIMMESSAGE_NAME,
				null,
				selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					imMessage = new IMMessage(c);
				}
				c.close();
			}
		}

		return imMessage;
	}

	/**
	 * Finds the message stored for an SMS provider id; when several rows share it, the first one
	 * returned wins.
	 */
	public IMMessage getMessageBySmsId(long smsMessageId) {
		IMMessage imMessage = null;

		if(openReadableDatabase()) {
			String selection = IMMESSAGE_SMS_MESSAGE_ID + " = ?";
			String[] selectionArgs = new String[] { Long.toString(smsMessageId)};

			Cursor c = dbReader.query (TABLE_RAIMMESSAGE_NAME,
				null,
				selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					imMessage = new IMMessage(c);
				}
				c.close();
			}
		}

		return imMessage;
	}
    
    /**
     * @return The latest message in a session.
     */
    public IMMessage getLastMessage(long imSessionDBID) {

        IMMessage imMessage = null;

        if (openReadableDatabase()) {

            String selection = IM_SESSION_ID + " = ? ";
            String[] selectionArgs = new String[] { Long.toString(imSessionDBID) };

            // Sorting oldest first and moving to the last row yields the message with the greatest
            // date text; ties fall to whatever order SQLite returns.
            Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, null, selection,
                selectionArgs, null, null, DATE_SORT_ORDER_ASC);

            if (c != null) {
                if (c.moveToLast()) {
                    imMessage = new IMMessage(c);
                }
                c.close();
            }

        }
        return imMessage;
    }

	/**
	 * Sets one message's errorId; the errorId <> ? test makes the update a no-op when the value is
	 * already stored, and a row whose errorId is NULL also fails that test and is left unchanged.
	 */
	public void updateErrorIDForMesssageDBID(long messageDBID, long errorID) {

		ContentValues values = new ContentValues ();
		values.put (IMMESSAGE_ERROR_ID, String.valueOf (errorID));

		String whereClause = _ID + " =? and " + IMMESSAGE_ERROR_ID + " <>? ";
		String[] whereArgs = new String[] {
		    String.valueOf(messageDBID),
		    String.valueOf(errorID) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs );
		}
	}

	/**
	 * Moves every IM message still pending (-1) or sending (-2) to the given error; rows with an
	 * SMS phone number are skipped so SMS state is left alone. The return reports only that the
	 * database was open, not how many rows changed.
	 */
	public boolean updateErrorIDForAllSendingImMessages(long errorID) {

		boolean bDbOpen = false;
		if (openWritableDatabase()) {
			String updateQueryString = "UPDATE " + TABLE_RAIMMESSAGE_NAME + " SET " + IMMESSAGE_ERROR_ID + " =? "
		    + " WHERE (" + IMMESSAGE_SMS_PHONE_NUMBER + " IS NULL)"
		    + " AND (" + IMMESSAGE_ERROR_ID + " = ? OR " + IMMESSAGE_ERROR_ID + " =?" + ")";
			String[] args = new String[] {
			    String.valueOf (errorID),
			    String.valueOf(IM_ERROR_PENDING),
			    String.valueOf(IM_ERROR_SENDING) };

			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.execSQL(updateQueryString,args);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, updateQueryString, args );
            bDbOpen = true;
        }

        return bDbOpen;
    }
	
	/**
	 * Same as the all-sessions update but limited to the one session id, bound as the second
	 * argument.
	 */
	public void updateErrorIDForSendingImMessages(int sessionDBID, long errorID) {

		if (openWritableDatabase()) {

			String updateQueryString = "UPDATE " + TABLE_RAIMMESSAGE_NAME+
				" SET " + IMMESSAGE_ERROR_ID +" =? "
				+" WHERE (" + IMMESSAGE_SMS_PHONE_NUMBER + " IS NULL)"
				+" AND ("+IM_SESSION_ID + " =?"+ " AND "+"("
				+IMMESSAGE_ERROR_ID +" =? OR " + IMMESSAGE_ERROR_ID + " =?"
			    + " )"
				+ " )";
			String[] args = new String[] {
			    String.valueOf(errorID),
			    String.valueOf(sessionDBID),
			    String.valueOf(IM_ERROR_PENDING),
			    String.valueOf(IM_ERROR_SENDING) };
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.execSQL(updateQueryString,args);
			else
			  SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, updateQueryString, args );
		}
	}

	/**
	 * Loads the error row with the given _id, or null when absent or the database cannot be
	 * opened.
	 */
	public IMError getIMErrorByID(long errorID) {
		IMError imError = null;

		if(openReadableDatabase()) {
			String selection = _ID + " = ? ";
			String[] selectionArgs = new String[] { Long.toString(errorID) };

			Cursor c = dbReader.query (TABLE_IMERROR_NAME, null, selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					imError = new IMError(c);
				}
				c.close();
			}
		}
		return imError;
	}

    /**
     * Returns the _id of the error row holding this reason, inserting the reason first when it is
     * new, so each distinct text is stored once and later identical failures share one id. Returns
     * -3 when the database cannot be opened, and -1 when the insert of a new reason fails.
     */
    public long getIMErrorIDbyReason (final String reason) {
		long id = NOT_FOUND;

		String selection = IMERROR_REASON + " = ? ";
		String[] selectionArgs = new String[] { reason };

		if (openReadableDatabase()) {

            Cursor c = dbReader.query(TABLE_IMERROR_NAME, null, selection,
                selectionArgs, null, null, null);

			if (c != null) {

				if (c.moveToFirst()) {
					id = c.getLong(c.getColumnIndex(_ID));
				} else {
					id = addNewIMErrror (reason);
				}
				c.close();
			}
		}

		return id;
	}

	private long addNewIMErrror (final String reason) {

		long id = NOT_FOUND;
		ContentValues values = new ContentValues();
		values.put(IMERROR_REASON, reason);

		if (openWritableDatabase()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  id = dbWriter.insert(TABLE_IMERROR_NAME, null, values);
			else
			  id = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMERROR_NAME, null, values );
		}

		return id;
	}
	
	/**
	 * Returns -3 when the message does not exist or the database cannot be opened.
	 */
	public long getErrorIDByMessageDBID(long messageDBID) {

		String selection = _ID + " = ?";
		String[] selectionArgs = new String[] { Long.toString(messageDBID) };
		String[] columns = new String[] { IMMESSAGE_ERROR_ID };

		long errorID = NOT_FOUND;
		if (openReadableDatabase()) {
			Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, columns,
				selection, selectionArgs, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					errorID = c.getLong (c.getColumnIndex(IMMESSAGE_ERROR_ID));
				}
				c.close ();
			}
		}
		return errorID;
	}

    /**
     * @param sessionDBID
     *            The group or one-to-one chat session.
     * @return All messages in a one-to-one or group conversation.
     */
	public Cursor getIMConversationsBySessionDBID (long sessionDBID) {
		Cursor c = null;

		if (openReadableDatabase()) {

            String selection = IM_SESSION_ID + " = ?";
            String[] selectionArgs = new String[] { Long.toString(sessionDBID) };

			// Oldest message first; the caller owns the Cursor and must close it, and null means
			// the database could not be opened.
			c = dbReader.query (TABLE_RAIMMESSAGE_NAME,
				null,
				selection,
                selectionArgs, null, null, DATE_SORT_ORDER_ASC);
		}
		return c;
	}

	/**
	 * Reads all messages of the session into a list, oldest first, and closes the cursor; noform
	 * is handed to the IMMessage constructor unchanged. Returns an empty list rather than null
	 * when there are none.
	 */
	public List<IMMessage> getAllIMConversationsBySessionDBID (long sessionDBID, boolean noform){
		List<IMMessage> listIMMessages = new ArrayList<IMMessage> ();
		Cursor c = getIMConversationsBySessionDBID (sessionDBID);
		if(c != null)
		{
			if(c.moveToFirst()){
				do{
					IMMessage imMessage = new IMMessage(c, noform);
					listIMMessages.add(imMessage);
				}while(c.moveToNext());
			}
			c.close();
		}
		return listIMMessages;
	}


    /**
     * Returns every message, sent or received, IM or SMS, whose errorId is not -4, or null when
     * there are none, so callers must handle null rather than an empty list.
     */
    public List<IMMessage> getAllUnsendMessages () {

        List<IMMessage> listIMMessages = null;

        if (openReadableDatabase ()) {

            String selection = IMMESSAGE_ERROR_ID + " <> ?";
            String[] selectionArgs = new String[] { String.valueOf(IM_ERROR_NONE) };

            Cursor c = dbReader
					.query(TABLE_RAIMMESSAGE_NAME, null, selection,
							selectionArgs, null, null, null);

            if (c != null) {

                if (c.moveToFirst()) {

                    listIMMessages = new ArrayList<IMMessage>();
                    do {
                        IMMessage imMessage = new IMMessage(c);
                        listIMMessages.add(imMessage);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return listIMMessages;
    }

    /**
     * Returns the _ids of non-conference sessions holding at least one message from the local user
     * (from_id -3) whose errorId is not -4, or null when there are none. The inner query groups
     * such messages by session as sessionId; the outer query joins that with the session table
     * where sessionId equals _id and bConference is 0.
     */
    public List<Long> getAllSessionDBIDHaveUnsentMessages () {

        List<Long> sessionIDs = null;
        if( openReadableDatabase() ) {
            String commandFormater = "SELECT %s AS sessionId FROM %s WHERE %s <> ? AND %s = %d GROUP BY %s";
            String unsentCommand = String.format(commandFormater,
                IM_SESSION_ID,
                TABLE_RAIMMESSAGE_NAME,
                IMMESSAGE_ERROR_ID,
                IMMESSAGE_FROM_ID,
                SELF_PARTICIPANT_DB_ID,
                IM_SESSION_ID);
            
            commandFormater = "SELECT %s FROM %s, ( %s ) WHERE %s = 0 AND sessionId = %s";
            String command = String.format(commandFormater,
                _ID, 
                TABLE_IMSESSION_NAME,
                unsentCommand,
                IMSESSION_BCONFERENCE,
                _ID);

            String[] args = new String[]{String.valueOf(IM_ERROR_NONE)};
            Cursor c = dbReader.rawQuery(command, args);
            if (c != null) {
                if (c.moveToFirst()) {
                    sessionIDs = new ArrayList<Long>();
                    do {
                        long sessionID = c.getLong(0);
                        sessionIDs.add(sessionID);
                    } while (c.moveToNext());
                }
                c.close();
            }
            closeDatabase();
        }
        return sessionIDs;
    }

    /**
     * Unread means bNew equals the text 'true' or the number 1, so either way a boolean may have
     * been stored counts. Returns null when there are none.
     */
    private List<IMMessage> getAllUnreadMessages () {
		List<IMMessage> listIMMessages = null;

		if(openReadableDatabase ()) {
            String selection = IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1";
            String[] selectionArgs = new String[] { String.valueOf(IMMESSAGE_BNEW_DEFAULT_VALUE) };

			Cursor c = dbReader.query (TABLE_RAIMMESSAGE_NAME,
				null,
				selection,
				selectionArgs, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					listIMMessages = new ArrayList<IMMessage> ();
					do {
						IMMessage imMessage = new IMMessage(c);
						listIMMessages.add(imMessage);
						} while (c.moveToNext());
				}
				c.close();
			}
		}
		return listIMMessages;
	}

	/**
	 * Counts unread messages across all sessions with the same test; 0 when the database cannot be
	 * opened.
	 */
	public int getNumberOfUnreadMessage() {

        int iNumberUnRead = 0;

		String selection = IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1";
		String[] selectionArgs = new String[] { String.valueOf(IMMESSAGE_BNEW_DEFAULT_VALUE) };

        if (openReadableDatabase()) {

            Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, null, selection,
                selectionArgs, null, null, null);

			if (c != null) {
                iNumberUnRead = c.getCount();
				c.close();
			}
		}

        return iNumberUnRead;
	}

    /**
     * Returns one of the session's own messages (from_id -3) whose errorId is not -4; no sort
     * order is given, so which one comes first is left to SQLite. Null when there is none.
     */
    public IMMessage getFirstUnsentMessageBySessionDBID(long sessionDBID) {

        IMMessage imMessage = null;

        if (openReadableDatabase()) {

            String selection = IM_SESSION_ID + " = ? AND " + IMMESSAGE_ERROR_ID + " <> ? AND " + IMMESSAGE_FROM_ID + " = ?";
            String[] selectionArgs = new String[] { String.valueOf(sessionDBID), String.valueOf(IM_ERROR_NONE), String.valueOf(SELF_PARTICIPANT_DB_ID) };

            Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, null, selection, selectionArgs, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    imMessage = new IMMessage(c);
                }
                c.close();
            }
            closeDatabase();
        }

        return imMessage;
    }

    /**
     * Lists the session's own messages whose errorId is not -4, or null when there are none.
     */
    public List<IMMessage> getAllUnsendMessagesBySessionDBID(long sessionDBID) {
        List<IMMessage> listIMMessages = null;

        if (openReadableDatabase()) {
            String selection = IM_SESSION_ID + " = ? AND " + IMMESSAGE_ERROR_ID + " <> ? and " + IMMESSAGE_FROM_ID +" = ?";
            String[] selectionArgs = new String[] { String.valueOf(sessionDBID), String.valueOf(IM_ERROR_NONE), String.valueOf(SELF_PARTICIPANT_DB_ID)};

            Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, null, selection,
                    selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    listIMMessages = new ArrayList<IMMessage>();
                    do {
                        IMMessage imMessage = new IMMessage(c);
                        listIMMessages.add(imMessage);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return listIMMessages;
    }

    /**
     * Unread messages of one session; the parentheses keep the OR inside the session filter. Null
     * when there are none.
     */
    public List<IMMessage> getAllUnreadMessagesBySessionDBID(long sessionDBID) {

        List<IMMessage> listIMMessages = null;

        if (openReadableDatabase ())
        {
            String selection = IM_SESSION_ID + " = ? and ("+ IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1)";
            String[] selectionArgs = new String[] { String.valueOf(sessionDBID), String.valueOf(IMMESSAGE_BNEW_DEFAULT_VALUE) };

            Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,null, selection,
                    selectionArgs, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    listIMMessages = new ArrayList<IMMessage>();
                    do {
                        IMMessage imMessage = new IMMessage(c);
                        listIMMessages.add(imMessage);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return listIMMessages;
    }

    /**
     * Deletes a session's messages whose stored date text sorts before the cut-off formatted by
     * MySimpleDateFormat; the comparison is between strings.
     */
    private void deleteIMSessionMessageBeforeDate(Date beforeDate,
            long imSessionID) {

        if (openWritableDatabase()) {
            String whereClause = DATE + " < ? AND " + IM_SESSION_ID + " = ?";

            String[] whereArgs = new String[] {
                    MySimpleDateFormat.dateToDateTimeString(beforeDate),
                    String.valueOf(imSessionID) };
            dbWriter.beginTransaction();

            if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete(TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, whereClause, whereArgs );

            try {
                dbWriter.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbWriter.endTransaction();
            }
        }
    }
	
	private void deleteInactiveSessionsBeforeDate (Date beforeDate) {

        // For each inactive session, check its last message against the given date.
        // If the session is older than the given date, the entire session including
        // all of its messages will be deleted. However, if it's more recent, only older messages
        // will be deleted.
        Cursor clientsCursor = getInactiveIMSessions();

        if (clientsCursor != null) {

            try {
                if (clientsCursor.moveToFirst()) {
                    do {
                        long sessionID = clientsCursor.getLong(clientsCursor.getColumnIndex(_ID));

                        IMMessage imsmsg;
                        Date lastmsgDate;
                        // Obtain the messages of the current session.
                        Cursor imSessionMsgCursor = getIMConversationsBySessionDBID(sessionID);

                        // This session has no messages and is not active.
                        if (imSessionMsgCursor == null || imSessionMsgCursor.getCount() == 0) {
                            if (imSessionMsgCursor != null)
                                imSessionMsgCursor.close();
                            // deleteIMSession runs its own transaction for this session while the
                            // outer session cursor stays open.
                            deleteIMSession(sessionID);
                        } else {
                            // Check the last message for its date and delete everything before
                            // the given date.
                            if (imSessionMsgCursor.moveToLast()) {
                                imsmsg = new IMMessage(imSessionMsgCursor);
                                lastmsgDate = MySimpleDateFormat.stringToDate(imsmsg.getDate());
                                // Example: cut-off 00:00 on the 3rd and last message on the 1st
                                // deletes the whole session; a last message on the 5th keeps it
                                // and removes only messages dated before the 3rd.
                                if (lastmsgDate.before(beforeDate)) {
                                    deleteIMSession(sessionID);
                                } else {
                                    deleteIMSessionMessageBeforeDate(beforeDate, sessionID);
                                }
                            }
                            if (imSessionMsgCursor != null)
                                imSessionMsgCursor.close();
                        }
                    } while (clientsCursor.moveToNext());
                }
            } finally {
                clientsCursor.close();
            }
        }
    }
	
	/**
	 * Stores a PeIMMessage in the session and returns the new _id, or -1 when the message or its
	 * text is null or the database cannot be opened. The date is the message timestamp, or now
	 * when that is empty, and errorId is set to none (-4).
	 */
	public long addMessageBySessionDBID(long sessionDBID, PeIMMessage peIMMessage) {
		long messageDBID = -1;

        if (peIMMessage != null && peIMMessage.getMessage() != null) {
			ContentValues values = new ContentValues();
			values.put(IM_SESSION_ID, sessionDBID);
			values.put(IMMESSAGE_CONTENT, peIMMessage.getMessage());

			if (TextUtils.isEmpty(peIMMessage.getTimeStamp())) {
				values.put(DATE, MySimpleDateFormat.dateToDateTimeString(new Date()));
			} else {
				values.put(DATE, peIMMessage.getTimeStamp());
			}

            //  Check to see if this is a new message
            //  ---------------------------------------------------------------------
            //  bNew is true when the 'from' of the message is not "self",
            //  unless the application is foregrounded on this same session.

            //  Initialize bNew to false, then change based on circumstance.
            long fromId = SELF_PARTICIPANT_DB_ID;
            boolean isNew = false;

            PeApiBuddy toFromBuddy = peIMMessage.getToFrom();
			if (toFromBuddy != null && !TextUtils.isEmpty(toFromBuddy.getUri())) {
				String ourPresenceId = configMgr.getStringValue(
				    configMgr.RAConfigGroupPeEngine,
				    configParams.RA_S_PE_USRER_NAME);
				String otherPresenceId = toFromBuddy.getUri();

                // The sender counts as the local user when PresenceUIEngine judges its URI the
                // same as the configured user name; otherwise the message is new and from_id is
                // looked up among the session's participants, giving -1 when the sender has no row
                // there.
                if( !PresenceUIEngine.areTwoPresenceIdsTheSame (ourPresenceId,
                    otherPresenceId)) {

                    isNew = true;

                    fromId = getParticipantDBIDBySessionDBID(sessionDBID,
                        toFromBuddy.getUri(),
			            toFromBuddy.getContactId());

                } else {

                    fromId = SELF_PARTICIPANT_DB_ID;
                }

            } else {
                fromId = SELF_PARTICIPANT_DB_ID;
            }

            // An incoming message is not new when the app is in the foreground showing this very
            // session. Example: with session 12 on screen, a message for 12 stores bNew false
            // while one for 13 stores true.
            if(isNew) {
                RADialerUIEngine uiEngine = getUiEngine();
                if(uiEngine != null) {
                    if(uiEngine.isAppInForeground()){
                        long currIMSessionId = uiEngine.getPeUIEngine().getCurrDisplayedIMSessionDBID();
                        isNew = currIMSessionId != sessionDBID;
                    }
                }
            }

            values.put(IMMESSAGE_FROM_ID, fromId);
            values.put(IMMESSAGE_ERROR_ID, IM_ERROR_NONE);
            values.put(IMMESSAGE_BNEW, isNew);
			if (openWritableDatabase ()) {
				if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  				  messageDBID = dbWriter.insert(TABLE_RAIMMESSAGE_NAME, null, values);
				else
  				  messageDBID = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, null, values );
			}
		}

		return messageDBID;
	}

    /**
     * Fetched at each use rather than cached; both callers check for null before using it.
     */
    private RADialerUIEngine getUiEngine() {
        return RADialerUIEngine.getInstance();
    }
	
	/**
	 * Inserts an IMMessage with its flags, content, date and from_id as given; the SMS columns
	 * stay NULL, so the row counts as an IM message. Returns -1 when the database cannot be
	 * opened.
	 */
	public long addMessageBySessionDBID(long sessionDBID, IMMessage imMessage) {
		long messageDBID = -1;
		ContentValues values = new ContentValues ();
		values.put (IM_SESSION_ID, sessionDBID);
		values.put (IMMESSAGE_BNEW, imMessage.isNew());

		values.put (IMMESSAGE_ERROR_ID, imMessage.getErrorID());
		values.put (IMMESSAGE_CONTENT, imMessage.getContent());
		values.put (DATE,imMessage.getDate());
		values.put (IMMESSAGE_FROM_ID,imMessage.getFromID());
		if(openWritableDatabase ()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  messageDBID = dbWriter.insert(TABLE_RAIMMESSAGE_NAME, null, values);
			else
			  messageDBID = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, null, values );
		}
		return messageDBID;
	}
	
	/**
	 * Resolves the uiid first; an unknown uiid gives session id -1, and the message is still
	 * inserted under that id.
	 */
	public long addMessageBySessionID(String strSessionID, PeIMMessage peIMMessage) {
		long messageDBID = -1;
		long sessionDBID = getSessionDBIDBySessionID(strSessionID);
		messageDBID = addMessageBySessionDBID(sessionDBID, peIMMessage);
		return messageDBID;
	}
	
	public long addMessageBySessionID (String strSessionID, IMMessage imMessage) {
		long messageDBID = -1;
		long sessionDBID = getSessionDBIDBySessionID(strSessionID);
		messageDBID = addMessageBySessionDBID(sessionDBID, imMessage);
		return messageDBID;
	}

    /**
     * Widens the int arguments and adds a system notice to the session found by uiid, with the
     * same -1 behaviour for an unknown uiid.
     */
    public long addSystemMessageBySessionID (String sessionID, String content,
        int errorID, int systemMessageType) {

        long sessionDBID = getSessionDBIDBySessionID (sessionID);
		return addSystemMessageBySessionDBID ( sessionDBID, content, errorID, systemMessageType);
	}

	
	public long addSystemMessageBySessionDBID (long sessionDBID, String content,
        long errorID, long systemMessageType) {

        return addSystemMessageBySessionDBID(sessionDBID, content, errorID,
            systemMessageType, null);
    }

    /**
     * Builds a notice whose from_id holds the notice type and which is marked read; with no
     * timestamp the date comes from MySimpleDateFormat.parseFromDateTimeCurrentToZero applied to
     * the new IMMessage's own date. Returns the new _id or -1.
     */
    public long addSystemMessageBySessionDBID(long sessionDBID, String content,
        long errorID, long systemMessageType, String timestamp) {

		long messageDBID;
		IMMessage imMessage = new IMMessage ();
		imMessage.setContent (content);
		imMessage.setFromID (systemMessageType);
		imMessage.setErrorID (errorID);
		imMessage.setNew (false);
		if (TextUtils.isEmpty(timestamp)) {
			imMessage.setDate (MySimpleDateFormat.parseFromDateTimeCurrentToZero (imMessage.getDate ()));
		}
		else {
			imMessage.setDate (timestamp);
		}
		messageDBID = addMessageBySessionDBID (sessionDBID, imMessage);
		return messageDBID;
		
	}

	/**
	 * Clears the unread flag on every message of the session in one update.
	 */
	public void setReadMessagesBySessionDBID (long sessionDBID) {

		ContentValues values = new ContentValues();
		values.put(IMMESSAGE_BNEW, false);

		String whereClause = IM_SESSION_ID + " = ? ";
		String[] whereArgs = new String[] { Long.toString (sessionDBID) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs );
		}
	}

    /**
     * Rewrites a message by its _id, im_session_id included, so the same call can move it to
     * another session; the SMS columns are left as they are.
     */
    public void updateMessage (IMMessage imMessage) {

		ContentValues values = new ContentValues();
		values.put (IMMESSAGE_BNEW, imMessage.isNew());
		values.put (IMMESSAGE_ERROR_ID, imMessage.getErrorID());
		values.put (IMMESSAGE_CONTENT, imMessage.getContent());
		values.put (DATE, imMessage.getDate());
		values.put (IMMESSAGE_FROM_ID, imMessage.getFromID());
		values.put (IM_SESSION_ID, imMessage.getIMSessionID());

		String whereClause = _ID + " = ? ";
		String[] whereArgs = new String[] { Long.toString(imMessage.getDatabaseID()) };

		if( openWritableDatabase() ) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
			else
			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs );
		}
	}

	/**
	 * Stores an SMS: finds or creates the one-to-one session for the contact or number, writes
	 * sender, SMS id, unread flag, text, display date, pending flag, error and phone number, and
	 * returns the new _id or -1 when the database cannot be opened. The session lookup runs first
	 * and may insert a session and participant even if the message insert then fails.
	 */
	public long addMessage (SmsMessage message, Long contactId,
        String displayName) {

		ContentValues values = new ContentValues();
        
        setupSessionForSmsMessage(message, contactId, displayName, values);

        long smsMessageId = message.getId();
		values.put(IMMESSAGE_SMS_MESSAGE_ID, smsMessageId);
		// Received messages start unread, sent ones read.
		values.put(IMMESSAGE_BNEW, message.wasReceived());
		values.put(IMMESSAGE_CONTENT, message.getText());
        values.put( DATE, MySimpleDateFormat.dateToDateTimeString( message.getDisplayDate() ) );
		// A null pending flag is stored as NULL rather than false.
		if (message.getSendPending() != null) {
			values.put(IMMESSAGE_SMS_SEND_PENDING, message.getSendPending());
		} else {
			values.putNull(IMMESSAGE_SMS_SEND_PENDING);
		}
		setErrorId(message, values);
		values.put(IMMESSAGE_SMS_PHONE_NUMBER, message.getPhoneNumber());
        
		AxLog.d( 11, "IMDatabase.addMessage(): Adding message. smsMessageId=%d contactId=%s\n", smsMessageId, (contactId != null ? contactId.toString() : "null") );
		long messageDbId;
		if (openWritableDatabase()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  messageDbId = dbWriter.insert(TABLE_RAIMMESSAGE_NAME, null, values);
			else
  			  messageDbId = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, null, values );
			AxLog.d( "IMDatabase.addMessage(): SMS message written to the database. messageDbId=%d\n", messageDbId );
		} else {
			messageDbId = -1;
		}

		return messageDbId;
	}

    /**
     * Pending takes precedence: a pending send gets -1 even when a failure text exists; otherwise
     * a failure text becomes the _id of its error row, and no failure gives -4. Example: pending
     * false with a failure text stores that error's row id.
     */
    private void setErrorId (SmsMessage message, ContentValues values) {
        if( message.getSendPending() != null && message.getSendPending() ) {
            values.put(IMMESSAGE_ERROR_ID, IM_ERROR_PENDING);
        } else {
            if (!TextUtils.isEmpty(message.getSendFailedMessage())) {
                long id = getIMErrorIDbyReason( message.getSendFailedMessage() );
                values.put(IMMESSAGE_ERROR_ID, id);
            } else {
                values.put(IMMESSAGE_ERROR_ID, IM_ERROR_NONE);
            }
        }
    }

    /**
     * Returns the one-to-one session for an SMS peer, creating it with one participant when
     * missing. A given contact id wins and the phone number is then ignored; a failed creation
     * returns -1.
     */
    public long getOrCreateSessionForSms (String phoneNumber, Long contactId, String displayName) {
        long sessionDbId;
        
        if( contactId != null ) {
            IMSession session = getOneToOneSessionByParticipantContactId(contactId);
            if(session != null){
                sessionDbId = session.getDatabaseID();
                AxLog.d( "IMDatabase.getOrCreateSessionForSms(): Found existing session for this contact. sessionDbId=%d contactId=%s\n", sessionDbId, contactId.toString() );
            } else {
                sessionDbId = createSessionForParticipantContactId(contactId, displayName);
                AxLog.d( "IMDatabase.getOrCreateSessionForSms(): Created new session for this contact. sessionDbId=%d contactId=%s contactDisplayName='%s'\n", sessionDbId, contactId.toString(), displayName );
            }
        } else {
            IMSession session = getOneToOneSessionByParticipantPhoneNumber(phoneNumber);
            if (session != null) {
                sessionDbId = session.getDatabaseID();
                AxLog.d( "IMDatabase.getOrCreateSessionForSms(): Found existing session for this phone number. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );
            } else {
                sessionDbId = createSessionForParticipantPhoneNumber(phoneNumber);
                AxLog.d( "IMDatabase.getOrCreateSessionForSms(): Created new session for this phone number. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );
            }
        }

        return sessionDbId;
    }

	/**
	 * Same lookup as getOrCreateSessionForSms, then puts the session _id and the sender into
	 * values. A received message is credited to the session's first participant and a sent one to
	 * -3; when creation failed, -1 goes in as the session id.
	 */
	private void setupSessionForSmsMessage (SmsMessage message, Long contactId, String displayName, ContentValues values) {
        long sessionDbId;
		if(contactId != null) {
			IMSession session = getOneToOneSessionByParticipantContactId(contactId);
			if(session != null) {
				sessionDbId = session.getDatabaseID();
                AxLog.d( "IMDatabase.setupSessionForSmsMessage(): Found existing session for this contact. sessionDbId=%d contactId=%d\n", sessionDbId, contactId );
			} else {
				sessionDbId = createSessionForParticipantContactId(contactId,
                    displayName);
                AxLog.d( "IMDatabase.setupSessionForSmsMessage(): Created new session for this contact. sessionDbId=%d contactId=%d contactDisplayName='%s'\n", sessionDbId, contactId, displayName );
            }
            values.put(IM_SESSION_ID, sessionDbId);
        } else {
            String phoneNumber = message.getPhoneNumber();
			IMSession session = getOneToOneSessionByParticipantPhoneNumber(phoneNumber);
			if(session != null) {
				sessionDbId = session.getDatabaseID();
                AxLog.d( "IMDatabase.setupSessionForSmsMessage(): Found existing session for this phone number. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );
				values.put(IM_SESSION_ID, sessionDbId);	
			} else {
				sessionDbId = createSessionForParticipantPhoneNumber(phoneNumber);
				values.put(IM_SESSION_ID, sessionDbId);
                AxLog.d( "IMDatabase.setupSessionForSmsMessage(): Created new session for this phone number. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );
            }
        }
        if(message.wasReceived()) {
            values.put(IMMESSAGE_FROM_ID, getParticipantDBIDBySessionDBID(sessionDbId));
        } else {
            values.put(IMMESSAGE_FROM_ID, SELF_PARTICIPANT_DB_ID);
        }
    }

    /**
     * Creates a non-conference, non-joinable session with state 5, outside the active set, and no
     * uiid, then one participant holding the phone number. Returns the session _id, or -1 when the
     * database cannot be opened or the participant insert fails; in the latter case the session
     * row stays in the table.
     */
    private long createSessionForParticipantPhoneNumber (String phoneNumber) {
        long sessionDbId;
        
        ContentValues values = new ContentValues();
        values.put(DATE, MySimpleDateFormat.dateToDateTimeString(new Date()));
        values.put(IMSESSION_SES_STATE, 5);
        values.put(IMSESSION_BCONFERENCE, false);
        values.put(IMSESSION_BJOINABLE, false);

        if(openWritableDatabase ()) {
            if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
		  	  sessionDbId = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
			else
		  	  sessionDbId = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, null, values );

        AxLog.d( "IMDatabase.createSessionForParticipantPhoneNumber(): Created session for phone number. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );

        // Create a distinct Participant with this phone number for the new session.
        long participantDbId = createParticipantForPhoneNumberSession (sessionDbId,
            phoneNumber);
        if (participantDbId == -1) {
            AxLog.w( 11, "IMDatabase.createSessionForParticipantPhoneNumber(): Failed to create participant for session. sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber );
            sessionDbId = -1;
        }
        } else {
            sessionDbId = -1;
        }
        return sessionDbId;
    }

    /**
     * Same as the phone-number variant, but the single participant carries the contact id and
     * display name; -1 on failure, with the session row left in place when only the participant
     * insert failed.
     */
    private long createSessionForParticipantContactId(long contactId,
        String displayName) {
        long sessionDbId;

		ContentValues values = new ContentValues();
        values.put(DATE, MySimpleDateFormat.dateToDateTimeString(new Date()));
        values.put(IMSESSION_SES_STATE, 5);
        values.put(IMSESSION_BCONFERENCE, false);
        values.put(IMSESSION_BJOINABLE, false);

		if (openWritableDatabase()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  sessionDbId = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
			else
  			  sessionDbId = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, null, values );
	  
		AxLog.d( "IMDatabase.createSessionForParticipantContactId(): Created session for contact. sessionDbId=%d contactId=%d contactDisplayName=%s\n", sessionDbId, contactId, displayName );

		// Create a distinct Participant with this contact for the new session.
        long participantDbId = createParticipantForContactIdSession(sessionDbId,
            contactId, displayName);
        if( participantDbId == -1 ) {
            AxLog.w( 11, "IMDatabase.createSessionForParticipantContactId(): Failed to create participant for session. sessionDbId=%d contactId=%d contactDisplayName=%s\n", sessionDbId, contactId, displayName );
			sessionDbId = -1;
		}
		}else {
			sessionDbId = -1;
		}
        return sessionDbId;
    }

    /**
     * Same one-participant match as getOneToOneSessionByParticipantUri, keyed on phone_number: a
     * non-conference session qualifies only when its single participant row has this number.
     */
    public IMSession getOneToOneSessionByParticipantPhoneNumber(String participantPhoneNumber) {

        IMSession session = null;

        if (openReadableDatabase()) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append( "SELECT " ).append( IM_SESSION_ID );
            sqlBuilder.append( " FROM " ).append( TABLE_PARTICIPANT_NAME );
            sqlBuilder.append( " , ( SELECT " ).append( IM_SESSION_ID );
            sqlBuilder.append( " AS id FROM " ).append( TABLE_PARTICIPANT_NAME );
            sqlBuilder.append( " WHERE " ).append( PARTICIPANT_PHONE_NUMBER ).append( " = ? " ).append( ")" );
            sqlBuilder.append( " , ( SELECT " ).append( _ID );
            sqlBuilder.append( " AS oneToOneId FROM " ).append( TABLE_IMSESSION_NAME );
            sqlBuilder.append( " WHERE " ).append( IMSESSION_BCONFERENCE ).append( " = 0 " );
            sqlBuilder.append( " ) " );
            sqlBuilder.append( " WHERE " ).append( IM_SESSION_ID ).append( " = id" );
            sqlBuilder.append( " AND " ).append( IM_SESSION_ID ).append( " = oneToOneId" );
            sqlBuilder.append( " GROUP BY " ).append( IM_SESSION_ID );
            sqlBuilder.append( " HAVING count(" ).append( IM_SESSION_ID ).append( ") = 1 " );

            String rawQuery = sqlBuilder.toString();
            String[] selectionArgs = new String[] { participantPhoneNumber };

            Cursor c = dbReader.rawQuery( rawQuery, selectionArgs );
            if (c != null) {
                if (c.moveToFirst()) {
                    long sessionID = c.getLong( c.getColumnIndex( IM_SESSION_ID ) );
                    session = getIMSessionByDBID( sessionID );
                }
                c.close();
            }
		}

        return session;
    }

    /**
     * Same one-participant match keyed on contact_id; the contact id is bound as text.
     */
    public IMSession getOneToOneSessionByParticipantContactId(long participantContactId) {

        IMSession session = null;

        if (openReadableDatabase()) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append( "SELECT " ).append( IM_SESSION_ID );
            sqlBuilder.append( " FROM " ).append( TABLE_PARTICIPANT_NAME );
            sqlBuilder.append( " , ( SELECT " ).append( IM_SESSION_ID );
            sqlBuilder.append( " AS id FROM " ).append( TABLE_PARTICIPANT_NAME );
            sqlBuilder.append( " WHERE " ).append( PARTICIPANT_CONTACT_ID ).append( " = ? " ).append( ")" );
            sqlBuilder.append( " , ( SELECT " ).append( _ID );
            sqlBuilder.append( " AS oneToOneId FROM " ).append( TABLE_IMSESSION_NAME );
            sqlBuilder.append( " WHERE " ).append( IMSESSION_BCONFERENCE ).append( " = 0 " );
            sqlBuilder.append( " ) " );
            sqlBuilder.append( " WHERE " ).append( IM_SESSION_ID ).append( " = id" );
            sqlBuilder.append( " AND " ).append( IM_SESSION_ID ).append( " = oneToOneId" );
            sqlBuilder.append( " GROUP BY " ).append( IM_SESSION_ID );
            sqlBuilder.append( " HAVING count(" ).append( IM_SESSION_ID ).append( ") = 1 " );

            String rawQuery = sqlBuilder.toString();
            String[] selectionArgs = new String[] { Long.toString( participantContactId ) };

            Cursor c = dbReader.rawQuery( rawQuery, selectionArgs );
            if (c != null) {
                if (c.moveToFirst()) {
                    long sessionID = c.getLong( c.getColumnIndex( IM_SESSION_ID ) );
                    session = getIMSessionByDBID( sessionID );
                }
                c.close();
            }
        }

        return session;
	}
	
    /**
     * Participant for an SMS number: the display name is the number formatted by PhoneNumberUtils,
     * and no URI, contact id or status is written, so URI lookups never match it.
     */
    private long createParticipantForPhoneNumberSession(long sessionDbId,
        String participantPhoneNumber) {

        ContentValues values = new ContentValues();
        values.put(PARTICIPANT_DISPLAY_NAME,
				PhoneNumberUtils.formatForDisplay (participantPhoneNumber));
        values.put(PARTICIPANT_PHONE_NUMBER, participantPhoneNumber);
        values.put(IM_SESSION_ID, sessionDbId);

        long participantDbId;
        if (openWritableDatabase()) {
            if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  participantDbId = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
			else
  			  participantDbId = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, null, values );
			
			AxLog.d("IMDatabase.createParticipantForPhoneNumberSession(): Created participant. participantDbId=%d phoneNumber=%s sessionDbId=%d\n", participantDbId, participantPhoneNumber, sessionDbId);

        } else {
            participantDbId = -1;
        }

        return participantDbId;
    }

    /**
     * Participant for a contact: stores name and contact id but no URI, phone number or status, so
     * the column defaults apply.
     */
    private long createParticipantForContactIdSession(long sessionDbId,
        long participantContactId, String displayName) {

        ContentValues values = new ContentValues();
        values.put(PARTICIPANT_DISPLAY_NAME, displayName);
        values.put(PARTICIPANT_CONTACT_ID, participantContactId);
        values.put(IM_SESSION_ID, sessionDbId);

        long participantDbId;
        if (openWritableDatabase()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  participantDbId = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
			else
  			  participantDbId = SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, null, values );
			
			AxLog.d("IMDatabase.createParticipantForContactIdSession(): Created participant. participantDbId=%d contactId=%d contactDisplayName='%s' sessionDbId=%d\n", participantDbId, participantContactId, displayName, sessionDbId);

        } else {
            participantDbId = -1;
        }

        return participantDbId;
	}

    /**
     * Update the message in the IM database, regardless of what was updated in the SMS provider.
     * @param message
     */

    public void updateMessage (SmsMessage message) {

        ContentValues values = new ContentValues();

        values.put(IMMESSAGE_CONTENT, message.getText());
        values.put( DATE, MySimpleDateFormat.dateToDateTimeString( message.getDisplayDate() ) );
        values.put(IMMESSAGE_SMS_SEND_PENDING, message.getSendPending());
        setErrorId(message, values);
        values.put(IMMESSAGE_SMS_PHONE_NUMBER, message.getPhoneNumber());

        // Rows are matched by SMS provider id; session, sender and unread flag are left alone, and
        // setErrorId recomputes the error so a message that stopped pending gets -4 or its failure
        // row.
        long smsMessageId = message.getId();
        String whereClause = IMMESSAGE_SMS_MESSAGE_ID + " = ? ";
        String[] whereArgs = new String[] { Long.toString(smsMessageId) };

        AxLog.d( 11, "IMDatabase.updateMessage(): Updating message. smsMessageId=%d\n", smsMessageId );
        if( openWritableDatabase() ) {
            if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
			else
  			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs );
        }
    }

    /**
     * Clears only the pending flag; errorId keeps whatever value it had, such as the -1 stored
     * while pending.
     */
    public void updateSmsMessageSuccessfullySent(long smsMessageId) {
        ContentValues values = new ContentValues();
        values.put(IMMESSAGE_SMS_SEND_PENDING, false);

        String whereClause = IMMESSAGE_SMS_MESSAGE_ID + " = ? ";
        String[] whereArgs = new String[] { Long.toString(smsMessageId) };

        AxLog.d(11,
            "IMDatabase.updateSmsmessageSuccessfullySent(): Clearing send pending flag. smsMessageId=%d\n",
            smsMessageId);
        if (openWritableDatabase()) {
            if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause,
                    whereArgs);
            else
                SQLiteInstrumentation.update(
                    (android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                    TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
        }
    }

    /**
     * Empties the message, participant, session and error tables in that order, without dropping
     * them and without a transaction; the schema and android_metadata remain.
     */
    public void deleteDatabase() {

        if (openWritableDatabase()) {
            if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
              dbWriter.delete (TABLE_RAIMMESSAGE_NAME, null, null);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, null, null );
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete (TABLE_PARTICIPANT_NAME, null, null);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_PARTICIPANT_NAME, null, null );
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete (TABLE_IMSESSION_NAME, null, null);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMSESSION_NAME, null, null );
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
			  dbWriter.delete (TABLE_IMERROR_NAME, null, null);
			else
			  SQLiteInstrumentation.delete( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_IMERROR_NAME, null, null );
        }
    }

    /**
     * Moves only messages whose errorId is not -4, that is unsent or failed ones, from one session
     * to another; delivered messages stay behind. The -4 is placed in the SQL text while the old
     * session id is bound.
     */
    public void moveMesseagesToNewIMSession(long oldSessionID, long newSessonID) {
        ContentValues values = new ContentValues();
        values.put(IM_SESSION_ID, newSessonID);

        String whereClause = IM_SESSION_ID + " = ? and " + IMMESSAGE_ERROR_ID
        + " <> " + IM_ERROR_NONE;

        String[] whereArgs = new String[] { Long.toString(oldSessionID) };

        if (openWritableDatabase()) {
			if( !( (Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase ) )
  			  dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs);
			else
  			  SQLiteInstrumentation.update( (android.database.sqlite.SQLiteDatabase)(Object)dbWriter, TABLE_RAIMMESSAGE_NAME, values, whereClause, whereArgs );
        }
    }

    /**
     * Matches display names with LIKE on the trimmed text without adding wildcards, so it finds
     * whole names compared by SQLite's LIKE, which ignores ASCII case; a % or _ in the name still
     * acts as a wildcard. Null or empty text returns an empty list.
     */
    public List<Participant> getParticipantByParticipantName(String participantName){

        List<Participant> listParticipant = new ArrayList<Participant>();
        Participant participant = null;
        
        if(!TextUtils.isEmpty(participantName)){
            String strQuery = PARTICIPANT_DISPLAY_NAME + " like ? ";
            String[] strArgs = new String[] { participantName.trim()};
            if(openReadableDatabase()){
                Cursor cursorParticipant = dbReader.query(TABLE_PARTICIPANT_NAME,null, strQuery,
                        strArgs, null, null, null);
                
                if (cursorParticipant != null) {
                    if (cursorParticipant.moveToFirst()) {
                        do {
                            participant = new Participant(cursorParticipant);
                            listParticipant.add(participant);
                        } while (cursorParticipant.moveToNext());
                    }
                    cursorParticipant.close();
                }
            }
        }
        return listParticipant;
    }

    /**
     * True as soon as any participant's session has an unread latest message; participants are
     * checked in list order and the loop stops at the first hit.
     */
    public boolean isNewMessageByParticipants(List<Participant> listParticipant){

        boolean retVal=false;
        Participant participant = null;
        IMMessage imMessage;
        int size = listParticipant.size();
        for(int index=0; index<size; index++){
            participant = listParticipant.get(index);
            imMessage = getLastMessage(participant.getIMSessionID());
            if (imMessage!=null) {
                if (imMessage.isNew()) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the sessions of each participant whose name matches, newest first; their session ids
     * are written into the SQL as '_id = 4 or _id = 9'. The Cursor is null when no participant
     * matches or the database cannot be opened.
     */
    public Cursor getIMSessionByDisplayName(String displayName) {
        Cursor cursor = null;
        if(openReadableDatabase ()) {
            List<Participant> listParticipant = getParticipantByParticipantName(displayName);
            StringBuffer strQuery = new StringBuffer();
            Participant participant = null;
            
            int size = listParticipant.size();
            
            if(size != 0){
                if(size >= 1){
                    final String selectionTemp = "_id = ";
                    final String orString = " or ";
                    participant = listParticipant.get(0);
                    strQuery.append(selectionTemp);
                    strQuery.append(participant.getIMSessionID());
                
                    for(int i=1; i<size; i++){
                        strQuery.append(orString);
                        strQuery.append(selectionTemp);
                        participant = listParticipant.get(i);
                        strQuery.append(participant.getIMSessionID());
                    }
                }
                cursor = dbReader.query (TABLE_IMSESSION_NAME, null, strQuery.toString(),null,null,null, IMSESSION_SORT_ORDER);
            }
        }
        return cursor;
    }
    
    /**
     * Searches participant names and message text for the query as a substring by wrapping it in
     * %; LIKE wildcards inside the query keep their meaning. Participants are left-joined to their
     * session's messages, so a session is found by name even with no messages, while one without
     * participant rows cannot be found. The single result column is the participant's session id,
     * and the caller closes the Cursor.
     */
    public Cursor findIMbyText (String query) {

        String text = "%" + query + "%";
        StringBuilder tablesName = new StringBuilder();
        tablesName.append(TABLE_PARTICIPANT_NAME).append(".")
                .append(IM_SESSION_ID);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select DISTINCT ").append(tablesName.toString());
        sqlBuilder.append(" from ").append(TABLE_PARTICIPANT_NAME);
        sqlBuilder.append(" left join ").append(TABLE_RAIMMESSAGE_NAME);
        sqlBuilder.append(" on ").append(tablesName.toString()).append( "=" );
        String participantSessionColumn = tablesName.toString();
        tablesName = new StringBuilder();
        tablesName.append(TABLE_RAIMMESSAGE_NAME).append(".")
            .append(IM_SESSION_ID);
        sqlBuilder.append(tablesName.toString());
        sqlBuilder.append(" WHERE ")
                .append(PARTICIPANT_DISPLAY_NAME).append( " like ?").append(" OR ")
                .append(IMMESSAGE_CONTENT).append( " like ?");
        sqlBuilder.append(" GROUP BY ").append(participantSessionColumn);
        String rawQuery = sqlBuilder.toString();

        if ( !openReadableDatabase() )
            return null;

        Cursor cursor = dbReader.rawQuery(rawQuery, new String[] {text, text});

        return cursor;
    }

	/**
	 * Reads the whole message table to count it; false when it is empty or the database cannot be
	 * opened.
	 */
	public boolean hasAnyMessages() {
		boolean retVal = false;
		if(openReadableDatabase()) {
			Cursor cursor = dbReader.query (TABLE_RAIMMESSAGE_NAME, null, null, null, null, null, null);
			int numRecords = cursor.getCount();
			cursor.close();
			retVal = numRecords > 0;
		}
		return retVal;
	}
}
