/*
 * Holds one participant of an IM session: a URI, a short URI taken from the part before the first
 * "@", a display name, a status flag, an SMS phone number and an optional contact id. When read
 * from a cursor, a non-empty URI replaces the stored display name with the name of the matching
 * buddy from PresenceUIEngine, or with the URI itself when no buddy is found. setUri keeps
 * shortUri in step, while setShortUri overrides it directly.
 */
package com.belneza.RADialer.IMDatabase;

import android.database.Cursor;
import android.text.TextUtils;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.ui.PeUIBuddy;

public class Participant {

	private long databaseID;
	private String displayName;
	private String uri;
	private String shortUri;
	private boolean status;
	private long imSessionID;
	private String smsPhoneNumber;
	private Long contactId;
	
	public Participant() {
		databaseID = 0;
		displayName = "";
		uri = "";
		shortUri = "";
		status = true;
		imSessionID = 0;
		smsPhoneNumber = "";
		contactId = null;
	}
	
	/**
	 * shortUri is rebuilt from the source URI rather than copied, so a value set on the source
	 * through setShortUri is not carried over.
	 */
	public Participant(Participant participant) {
		databaseID = participant.databaseID;
		displayName = participant.displayName;
		uri = participant.uri;
		// split("@")[0] turns "user@host" into "user", keeps a URI without "@" whole, and turns ""
		// into "".
		shortUri = participant.uri != null ? participant.uri.split("@")[0] : null;
		status = participant.status;
		imSessionID = participant.imSessionID;
		smsPhoneNumber = participant.smsPhoneNumber;
		contactId = participant.contactId;
	}
	
	/**
	 * The cursor must be non-null and positioned on a row, and each row with a non-empty URI
	 * triggers one findBuddyByUri lookup.
	 */
	public Participant(Cursor cursor) {
			
		databaseID = cursor.getLong(cursor.getColumnIndex("_id"));
		displayName = cursor.getString(cursor.getColumnIndex("display_name"));
		uri = cursor.getString(cursor.getColumnIndex("uri"));
		if (!TextUtils.isEmpty(uri)) {
			PeUIBuddy buddy = PresenceUIEngine.getInstance().findBuddyByUri(uri);
			displayName = (buddy != null) ? buddy.getDisplayName() : uri; 
		}
		shortUri = uri != null ? uri.split("@")[0] : null;
		int i = cursor.getInt(cursor.getColumnIndex("status"));
		status = (i == 1) ? true : false;
		imSessionID = cursor.getLong(cursor.getColumnIndex("im_session_id"));
		smsPhoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
		// A null contact_id column stays null instead of being read as 0, so callers can tell "no
		// contact" apart from an id.
		if(cursor.isNull(cursor.getColumnIndex("contact_id")))
		    contactId = null;
		else contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
	}
		
	public void setDatabaseID(long id) {
		databaseID = id;
	}
	
	public long getDatabaseID() {
		return databaseID;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
		this.shortUri = this.uri != null ? this.uri.split("@")[0] : null;
	}

	public String getUri() {
		return uri;
	}
	
	public String getShortUri() {
	   return shortUri;
	}
	
	public void setShortUri(String uri) {
		shortUri = uri;
	}
	
	public void setStatus(boolean status) {
		this.status = status;
	}
	
	public boolean getStatus() {
		return status;
	}

	public void setIMSessionID(long id) {
		imSessionID = id;
	}
	
	public long getIMSessionID() {
		return imSessionID;
	}
	
	public void setSmsPhoneNumber(String phoneNumber) {
		smsPhoneNumber = phoneNumber;
	}
	
	public String getSmsPhoneNumber() {
		return smsPhoneNumber;
	}
	
	public void setContactId(Long value) {
		contactId = value;
	}
	
	public Long getContactId() {
		return contactId;
	}
}
