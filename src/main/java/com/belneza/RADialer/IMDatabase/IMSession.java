/*
 * Holds one IM session row: its state code, UI identifiers, subject, conference URI and moderator,
 * conference and joinable flags. It is built with defaults, copied field by field from another
 * session, or read from a cursor whose 0/1 integer columns become booleans. Unlike IMMessage, the
 * cursor date is stored as read with no time conversion. isActiveIMSession treats state codes 0
 * through 3 as active.
 */
package com.belneza.RADialer.IMDatabase;

import android.database.Cursor;

import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;

import java.util.Date;

public class IMSession {

	private long databaseID;
	private String date;
	private int sesState;
	private String uiID; // UI identifier associated with the IM group.
	private String lastKnownUIID; // In case when IM group was left, UI identifier associated with the IM session.
	private String subject;
	private String conferenceUri;
	private boolean bModerator;
	private boolean bConference;
	private boolean bJoinable; // Means when the UI leaves the session it can rejoin using conference URI.
		
	/**
	 * Defaults are id 0, the current time from dateToDateTimeString, state 0 (which
	 * isActiveIMSession counts as active), both UI identifiers "-1", an empty subject and no
	 * conference URI.
	 */
	public IMSession() {
		databaseID = 0;
		date = MySimpleDateFormat.dateToDateTimeString(new Date());
		sesState = 0;
		uiID = "-1";
		lastKnownUIID = "-1";
		subject = "";
		conferenceUri = null;
		bModerator = false;
		bConference = false;
		bJoinable = false;
	}
	
	public IMSession(IMSession imSession) {
		databaseID = imSession.databaseID;
		date = imSession.date;
		sesState = imSession.sesState;
		uiID = imSession.uiID;
		lastKnownUIID = imSession.lastKnownUIID;
		subject = imSession.subject;
		conferenceUri = imSession.conferenceUri;
		bModerator = imSession.bModerator;
		bConference = imSession.bConference;
		bJoinable = imSession.bJoinable;
	}
	
	/**
	 * There is no null check, so the cursor must be non-null and positioned on a row that has
	 * every column read below.
	 */
	public IMSession(Cursor cursor) {
			
		databaseID = cursor.getInt(cursor.getColumnIndex("_id"));
		date = cursor.getString(cursor.getColumnIndex("date"));
		sesState = cursor.getInt(cursor.getColumnIndex("ses_state"));
		uiID = cursor.getString(cursor.getColumnIndex("uiid"));
		lastKnownUIID = cursor.getString(cursor.getColumnIndex("last_known_uiid"));
		subject = cursor.getString(cursor.getColumnIndex("subject"));
		conferenceUri = cursor.getString(cursor.getColumnIndex("conference_uri"));
		// Each flag is true only when its column holds exactly 1; any other value, such as 0 or 2,
		// gives false.
		int i = cursor.getInt(cursor.getColumnIndex("bModerator"));
		bModerator = (i == 1) ? true : false;
		i = cursor.getInt(cursor.getColumnIndex("bConference"));
		bConference = (i == 1) ? true : false;
		i = cursor.getInt(cursor.getColumnIndex("bJoinable"));
		bJoinable = (i == 1) ? true : false;
	}
	
	public void setDatabaseID(long id) {
		databaseID = id;
	}
	
	public long getDatabaseID() {
		return databaseID;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setSesState(int state) {
		sesState = state;
	}
	
	public int getSesState() {
		return sesState;
	}
	
	public void setLastKnownUIID(String uiID) {
		this.lastKnownUIID = uiID;
	}

	public String getLastKnownUIID() {
		return lastKnownUIID;
	}
	
	public void setUiID(String uiID) {
		this.uiID = uiID;
	}

	public String getUiID() {
		return uiID;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setModerator(boolean moderator) {
		this.bModerator = moderator;
	}
	
	public boolean isModerator() {
		return bModerator;
	}
	
	public String getConferenceUri() {
		return conferenceUri;
	}
	
	public void setConferenceUri(String conferenceUri) {
		this.conferenceUri = conferenceUri;
	}
	
	public void setConference(boolean bConference) {
		this.bConference = bConference;
	}
	
	public boolean isConference() {
		return bConference;
	}
	
	public void setJoinable(boolean bJoinable) {
		this.bJoinable = bJoinable;
	}

	public boolean isJoinable() {
		return bJoinable;
	}

    /**
     * Only state codes 0, 1, 2 and 3 count as active; for example 4 or -1 gives false.
     */
    public boolean isActiveIMSession() {
        return (sesState == 3) ||
               (sesState == 1) ||
               (sesState == 2) ||
               (sesState == 0);
    }
}
