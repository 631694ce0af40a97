/*
 * Stores calendar meetings in one table of a SQLCipher database and reads them back as
 * MeetingEvent values. onStart builds the open helper and starts a background thread that opens
 * the writable database; onStop closes it again. Every data method first checks mOperational and,
 * if the database is still unopened, opens it itself. Query results come back as MeetingCursor,
 * which maps rows to MeetingEvent by fixed column positions, so the column arrays passed to query
 * must keep the same order. Any schema version change drops the table and creates it again,
 * deleting all stored meetings.
 */
package com.belneza.RADialer.calendar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.calendar.internal.CalendarConstants;
import com.belneza.RADialer.dbcipher.SQLCipherOpenHelper;
import com.belneza.RADialer.jni.ax.AxLog;

import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * This class is responsible for managing access to the Meeting DB table: ConfMeeting
 *
 */
public class MeetingDAO {
    private static final String TAG = "MeetingDAO";
    private static final String DB_NAME = "conf_meeting.db";
    /**
     * Changing this number makes the helper run onUpgrade or onDowngrade, and both drop the table,
     * so stored meetings are lost.
     */
    private static final int DB_CURRENT_VERSION = 11;
    private static final String TABLE_MEETING = "ConfMeeting";
    private static final String COLUMN_MEETING_ID = "_id";
    /**
     * These columns reuse the calendar Instances names from CalendarConstants, so editing those
     * constants also renames the columns in this table.
     */
    private static final String COLUMN_EVENT_ID = CalendarConstants.Instances_EVENT_ID;
    private static final String COLUMN_MEETING_TITLE = CalendarConstants.Instances_TITLE;
    private static final String COLUMN_MEETING_START_TIME = CalendarConstants.Instances_BEGIN;
    private static final String COLUMN_MEETING_END_TIME = CalendarConstants.Instances_END;
    private static final String COLUMN_MEETING_LOCATION = CalendarConstants.Instances_EVENT_LOCATION;
    private static final String COLUMN_MEETING_STATUS = CalendarConstants.Instances_STATUS;
    private static final String COLUMN_MEETING_VOIP_URL = "voip_url";
    private static final String COLUMN_MEETING_DESCRIPTION = "description";

    private MeetingOpenHelper mOpenHelper;
    /**
     * Either StartupTask or the first data method that finds it null assigns this, from different
     * threads, so it is volatile to make that assignment visible to other threads.
     */
    private volatile SQLiteDatabase mDb;
    /**
     * Set by onStart and cleared by onStop; while false, each data method only logs and returns
     * -1, null or nothing.
     */
    private boolean mOperational;

    /**
     * A second call while already operational does nothing. The database is opened on a separate
     * thread, so this call does not wait for the open.
     */
    public  synchronized void onStart(final Context context)
    {
        if (!mOperational) {
            mOpenHelper = new MeetingOpenHelper(context);
            // The thread copies mOpenHelper when it is constructed, before mOperational is set;
            // its run blocks on this DAO's monitor, which onStart still holds, so it sees
            // mOperational as true.
            new StartupTask().start();
            mOperational = true;
        }
    }
    /**
     * After this, a StartupTask that has not run yet finds mOperational false or a different
     * helper, so it does not reopen the closed helper.
     */
    public  synchronized void onStop()
    {
        if (mOperational) {
            mOpenHelper.close();
            mDb = null;
            mOperational = false;
        }
    }

    /**
     * Returns the new row id, or -1 when the DAO is not operational or a SQLiteException is
     * caught. Title, event id, start and end are NOT NULL in the schema, so a null title makes
     * insert return a negative id, which is logged.
     */
    public long insertMeeting(long eventId, String title, long startTime, long endTime,
                              String location, long status, String voipUrl, String description)
    {
        long id = -1;
        if (!mOperational) {
            Log.e(TAG, "insertMeeting() - DAO unoperational");
        } else {
            // Opens the database here if the startup thread has not yet done so.
            if (mDb == null) { mDb = mOpenHelper.getWritableDatabase(); }

            ContentValues row = new ContentValues();
            row.put(COLUMN_EVENT_ID, eventId);
            row.put(COLUMN_MEETING_TITLE, title);
            row.put(COLUMN_MEETING_START_TIME, startTime);
            row.put(COLUMN_MEETING_END_TIME, endTime);
            row.put(COLUMN_MEETING_LOCATION, location);
            row.put(COLUMN_MEETING_STATUS, status);
            row.put(COLUMN_MEETING_VOIP_URL, voipUrl);
            row.put(COLUMN_MEETING_DESCRIPTION, description);


            try {
                  id = mDb.insert(TABLE_MEETING, null, row);
                if (id < 0) {
                    Log.e(TAG, "insertMeeting() - Failed to insert meeting title= " + title +
                                ", startTime= " + startTime);
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "insertMeeting() - Error= " + e);
            }
        }

        return id;
    }

    /**
     * Deletes by primary key. A count other than 1, such as 0 for an unknown id, is only logged at
     * debug level and is not reported to the caller.
     */
    public void removeMeeting(long id)
    {
        if (!mOperational) {
            Log.e(TAG, "removeMeeting() - DAO unoperational");
        }
        else {
            if (mDb == null) { mDb = mOpenHelper.getWritableDatabase(); }

            String where = COLUMN_MEETING_ID + " = ?";
            String whereArgs[] = new String[1];
            whereArgs[0] = String.valueOf(id);
            int numDeleted = mDb.delete(TABLE_MEETING, where, whereArgs);

            if (numDeleted != 1) 
            {
                Log.d(TAG, "removeMeeting() - Failed to delete meeting id= " + id);
            }
        }
    }

    /**
     * A null where clause deletes every row, and the number removed is logged.
     */
    public void clearMeetings()
    {
        if (!mOperational) {
            Log.e(TAG, "clearMeetings() - DAO unoperational");
        }
        else {
            if (mDb == null) { mDb = mOpenHelper.getWritableDatabase(); }
            int numDeleted = mDb.delete(TABLE_MEETING, null, null);
            Log.d(TAG, "clearMeetings() - remove " + numDeleted + " meetings");
        }
    }

    /**
     * Returns every meeting in ascending start time, or null when not operational. The caller owns
     * the cursor and must close it. Description is not selected, so each MeetingEvent read from it
     * has a null description.
     */
    public MeetingCursor retrieveMeetings()
    {
        MeetingCursor meetingCur = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.retrieveMeetings(): DAO unoperational.\n");
        }
        else {
            if (mDb == null) { mDb = mOpenHelper.getWritableDatabase(); }

            String orderBy = COLUMN_MEETING_START_TIME + " ASC";
            // getCurrentMeeting reads these columns by position 0 to 7, so the order here must
            // match it.
            String columns[] = {
                    COLUMN_MEETING_ID, COLUMN_EVENT_ID,
                    COLUMN_MEETING_TITLE, COLUMN_MEETING_START_TIME,
                    COLUMN_MEETING_END_TIME, COLUMN_MEETING_LOCATION,
                    COLUMN_MEETING_STATUS, COLUMN_MEETING_VOIP_URL
            };

            Cursor dbCur = mDb.query(TABLE_MEETING, columns, null, null, null, null, orderBy);
            meetingCur = new MeetingCursor(dbCur);
        }
        return meetingCur;
    }

    /**
     * Looks up one row by primary key and closes the cursor before returning. Returns null if the
     * id is absent or the DAO is not operational.
     */
    public MeetingEvent findMeetingById(long id)
    {
        MeetingEvent meeting = null;
        
        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingById(): DAO unoperational. meetingId=%d\n", id);
        }
        else {
            if (mDb == null) {
                mDb = mOpenHelper.getWritableDatabase();
            }

            String where = COLUMN_MEETING_ID + " = ?";
            String columns[] = {
                    COLUMN_MEETING_ID, COLUMN_EVENT_ID,
                    COLUMN_MEETING_TITLE, COLUMN_MEETING_START_TIME,
                    COLUMN_MEETING_END_TIME, COLUMN_MEETING_LOCATION,
                    COLUMN_MEETING_STATUS, COLUMN_MEETING_VOIP_URL
            };
            String whereArgs[] = new String[1];
            whereArgs[0] = String.valueOf(id);

            Cursor dbCur = mDb.query(TABLE_MEETING, columns, where, whereArgs, null, null, null);
            if (dbCur.moveToFirst()) {
                meeting = MeetingCursor.getCurrentMeeting(dbCur);
            } 
            dbCur.close();
        }

        return meeting;
    }

    /**
     * Matches on the calendar event id and also reads the description. If several rows share an
     * event id, the first row the query returns is used, and with no ORDER BY that row is not
     * fixed.
     */
    public MeetingEvent findMeetingByEventId(long id)
    {
    	MeetingEvent meeting = null;
        
        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingById(): DAO unoperational. eventId=%d\n", id);
        }
        else {
            if (mDb == null) {
                mDb = mOpenHelper.getWritableDatabase();
            }

            String where = COLUMN_EVENT_ID + " = ?";
            String columns[] = {
                    COLUMN_MEETING_ID, COLUMN_EVENT_ID,
                    COLUMN_MEETING_TITLE, COLUMN_MEETING_START_TIME,
                    COLUMN_MEETING_END_TIME, COLUMN_MEETING_LOCATION,
                    COLUMN_MEETING_STATUS, COLUMN_MEETING_VOIP_URL,
                    COLUMN_MEETING_DESCRIPTION
            };
            String whereArgs[] = new String[1];
            whereArgs[0] = String.valueOf(id);

            Cursor dbCur = mDb.query(TABLE_MEETING, columns, where, whereArgs, null, null, null);
            if (dbCur.moveToFirst()) {
                // Positions follow the columns array above: 0 is the row id, through 7 for the
                // VoIP URL and 8 for the description.
                int meetingIdIdx = 0, 
                    eventIdIdx = meetingIdIdx + 1, 
                    titleIdx = eventIdIdx + 1, 
                    startTimeIdx = titleIdx + 1, 
                    endTimeIdx = startTimeIdx + 1,
                    locIdx = endTimeIdx + 1, 
                    statusIdx = locIdx + 1, 
                    voipIdx = statusIdx + 1, 
                    descriptionIdx = voipIdx + 1;
                long meetingId = dbCur.getLong(meetingIdIdx);
                long eventId = dbCur.getLong(eventIdIdx);
                String title = dbCur.getString(titleIdx);
                long startTime = dbCur.getLong(startTimeIdx);
                long endTime = dbCur.getLong(endTimeIdx);
                String location = dbCur.getString(locIdx);
                long status = dbCur.getLong(statusIdx);
                String voipUrl = dbCur.getString(voipIdx);
                String description = dbCur.getString(descriptionIdx);
                meeting = new MeetingEvent(meetingId, eventId, title, startTime, endTime, location, status, voipUrl, description);
            } 
            dbCur.close();
        }

        return meeting;
    }    

    /**
     * Selects only the VoIP URL column. Returns null when no row matches, when the stored value is
     * null, or when the DAO is not operational.
     */
    public String findMeetingVoipUrlById(long id)
    {
        String voipUrl = null;
        
        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingVoipUrlById(): DAO unoperational. meetingId=%d\n", id);
        }
        else {
            if (mDb == null) {
                mDb = mOpenHelper.getWritableDatabase();
            }

            String where = COLUMN_MEETING_ID + " = ?";
            String columns[] = { COLUMN_MEETING_VOIP_URL };
            String whereArgs[] = new String[1];
            whereArgs[0] = String.valueOf(id);

            Cursor dbCur = mDb.query(TABLE_MEETING, columns, where, whereArgs, null, null, null);
            if (dbCur.moveToFirst()) {
                voipUrl = dbCur.getString(0);
            } 
            dbCur.close();
        }

        return voipUrl;
    }


    /**
     * A null or empty text falls back to retrieveMeetings, which is sorted by start time.
     * Otherwise it returns rows whose title or location contains the text, with no ordering. The
     * caller closes the cursor.
     */
    public MeetingCursor findMeetingsByText(String text)
    {
        MeetingCursor meetingCur = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingsByText(): DAO unoperational. searchText='%s'\n", text);
        }
        else {
            if (TextUtils.isEmpty(text)) {
                meetingCur = retrieveMeetings();
            }
            else {
                if (mDb == null) {
                    mDb = mOpenHelper.getWritableDatabase();
                }

                String where = COLUMN_MEETING_TITLE + " LIKE ? OR " +
                               COLUMN_MEETING_LOCATION + " LIKE ?";
                String columns[] = {
                        COLUMN_MEETING_ID, COLUMN_EVENT_ID,
                        COLUMN_MEETING_TITLE, COLUMN_MEETING_START_TIME,
                        COLUMN_MEETING_END_TIME, COLUMN_MEETING_LOCATION,
                        COLUMN_MEETING_STATUS, COLUMN_MEETING_VOIP_URL
                };
                String whereArgs[] = new String[2];
                // The text is wrapped for a substring match. For example, "room" becomes "%room%",
                // which matches a location "Board Room" because SQLite LIKE ignores ASCII case. A
                // % or _ typed by the user acts as a wildcard.
                whereArgs[0] = "%" + text + "%";
                whereArgs[1] = "%" + text + "%";

                Cursor dbCur = mDb.query(TABLE_MEETING, columns, where, whereArgs, null, null, null);
                meetingCur = new MeetingCursor(dbCur);
            }
        }

        return meetingCur;
    }


    /**
     * Creates and versions the table for the SQLCipher database file named above.
     */
    private static class MeetingOpenHelper extends SQLCipherOpenHelper {
        public MeetingOpenHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_CURRENT_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Event id, title, start and end are required. Location, status, VoIP URL and
            // description may be null. The id is AUTOINCREMENT, so ids of deleted rows are not
            // handed out again.
            String CREATE_TABLE =
                    "CREATE TABLE " + TABLE_MEETING + "(" + 
                        COLUMN_MEETING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_EVENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_MEETING_TITLE + " TEXT NOT NULL, " +
                        COLUMN_MEETING_START_TIME + " INTEGER NOT NULL, " +
                        COLUMN_MEETING_END_TIME + " INTEGER NOT NULL, " +  
                        COLUMN_MEETING_LOCATION + " TEXT, " +
                        COLUMN_MEETING_STATUS + " INTEGER, " +
                        COLUMN_MEETING_VOIP_URL + " TEXT, " +
                        COLUMN_MEETING_DESCRIPTION + " TEXT);";

            db.execSQL(CREATE_TABLE);
        }

        /**
         * Meetings are not migrated; the table is rebuilt empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING);
            onCreate(db);
        }

        /**
         * A lower stored version rebuilds the table the same way as an upgrade, so stored rows are
         * lost in both directions.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING);
            onCreate(db);
        }
    }

    /**
     * Wraps a query cursor so callers can turn the current row into a MeetingEvent.
     */
    public static final class MeetingCursor extends CursorWrapper {
        MeetingCursor(Cursor cursor) {
            super(cursor);
        }

        public MeetingEvent getMeeting() {
            return getCurrentMeeting(this);
        }

        /**
         * Reads columns by position and not by name, so any cursor passed in must select the eight
         * columns in the order used by retrieveMeetings. findMeetingById calls this with a raw
         * cursor.
         */
        static MeetingEvent getCurrentMeeting(Cursor cur) {
            int meetingIdIdx = 0,
                    eventIdIdx = meetingIdIdx + 1,
                    titleIdx = eventIdIdx + 1,
                    startTimeIdx = titleIdx + 1,
                    endTimeIdx = startTimeIdx + 1,
                    locIdx = endTimeIdx + 1,
                    statusIdx = locIdx + 1,
                    voipIdx = statusIdx + 1;
            long meetingId = cur.getLong(meetingIdIdx);
            long eventId = cur.getLong(eventIdIdx);
            String title = cur.getString(titleIdx);
            long startTime = cur.getLong(startTimeIdx);
            long endTime = cur.getLong(endTimeIdx);
            String location = cur.getString(locIdx);
            long status = cur.getLong(statusIdx);
            String voipUrl = cur.getString(voipIdx);

            MeetingEvent meeting = new MeetingEvent(
                    meetingId, eventId, title, startTime, endTime, location, status, voipUrl);
            return meeting;
        }
    }

    /**
     * Holds one meeting row. The constructors are private, so only this DAO creates instances, and
     * no setters exist.
     */
    public static final class MeetingEvent {
        private long mId;
        private long mEventId;
        private String mTitle;
        private long mStartTime;
        private long mEndTime;
        private String mLocation;
        private long mStatus;
        private String mVoipUrl;
        private String mDescription;

        /**
         * Used for rows read without the description column; it passes null as the description.
         */
        private MeetingEvent(long id, long eventId, String title, long startTime, long endTime,
                             String location, long status, String voipUrl) {
        	this(id, eventId, title, startTime, endTime, location, status, voipUrl, null);
        }

        private MeetingEvent(long id, long eventId, String title, long startTime, long endTime,
                String location, long status, String voipUrl, String description) {
			mId = id;
			mEventId = eventId;
			mTitle = title;
			mStartTime = startTime;
			mEndTime = endTime;
			mLocation = location;
			mStatus = status;
			mVoipUrl = voipUrl;
			mDescription = description;
}

		public long getId() {
            return mId;
        }

        public long getEventId() {
            return mEventId;
        }

        public String getTitle() {
            return mTitle;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        /**
         * The location is uppercased on every read, while toString prints the stored value
         * unchanged.
         */
        public String getLocation() {
            return (mLocation == null) ? null : mLocation.toUpperCase();
        }

        public long getStatus() {
            return mStatus;
        }

        public String getVoipUrl() {
            return mVoipUrl;
        }

        public String getDescription() {
            return mDescription;
        }
        
        /**
         * Formats start and end as 24-hour times in the default time zone. For example, a start at
         * 9:05 and an end at 10:30 local time give "09:05 - 10:30". The date is dropped, so a
         * meeting that runs past midnight shows an end earlier than its start.
         */
        public String getFormattedTime() {
            Calendar cal = null;

            cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartTime);
            int startHr = cal.get(Calendar.HOUR_OF_DAY);
            int startMin = cal.get(Calendar.MINUTE);

            cal.setTimeInMillis(mEndTime);
            int endHr = cal.get(Calendar.HOUR_OF_DAY);
            int endMin = cal.get(Calendar.MINUTE);

            return String.format("%02d:%02d - %02d:%02d", startHr, startMin, endHr, endMin);
        }

        public String toString() {
            return String.format("Meeting[id= %d, eid= %d, title= %s, time= %s, loc= %s, voipUrl= %s",
                    mId, mEventId, mTitle, getFormattedTime(), mLocation, mVoipUrl);
        }
    }

    /**
     * Plain holder for one attendee's role, name, phone and organizer. toString gives only the
     * name.
     */
    public static final class MeetingAttendee {
        private int mRole;
        private String mName;
        private String mPhone;
        private String mOrganizer;

        public MeetingAttendee(int role, String name, String phone, String organizer) {
            mRole = role;
            mName = name;
            mPhone = phone;
            mOrganizer = organizer;
        }

        public int getRole() {
            return mRole;
        }

        public String getName() {
            return mName;
        }

        public String getPhone() {
            return mPhone;
        }

        public String toString() {
            return getName();
        }

        public String getOrganizer() {
            return mOrganizer;
        }
    }
    
    /**
     * Opens the database off the caller's thread once onStart returns.
     */
    private class StartupTask extends Thread {
        /**
         * The helper is captured when the task is created, so run can tell whether onStop, or
         * onStop and then onStart, replaced it in the meantime.
         */
        private final MeetingOpenHelper mHelper = mOpenHelper;

        @Override
        public void run() {
            // Holding the DAO lock keeps this check and open from interleaving with onStart or
            // onStop. The database is opened only if the DAO is still running with the same helper
            // and no data method has already opened it.
            synchronized (MeetingDAO.this) {
                if (mOperational && mHelper == mOpenHelper && mDb == null) {
                    mDb = mHelper.getWritableDatabase();
                }
            }
        }
    }
}
