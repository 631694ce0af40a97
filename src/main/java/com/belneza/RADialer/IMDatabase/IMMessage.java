/*
 * Holds one instant or SMS message row, built with defaults, copied field by field from another
 * message, or read from a cursor whose date is by default passed through
 * MySimpleDateFormat.parseFromDateTimeZeroToCurrent. Error state is an id where -4 makes hasError
 * false, and hasErrorOnUI additionally ignores two more fixed ids. A message counts as SMS when
 * its phone number is non-empty. sendPending is a nullable Boolean, so a null column stays
 * distinct from false.
 */
package com.belneza.RADialer.IMDatabase;

import android.database.Cursor;
import android.text.TextUtils;

import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;

import java.util.Date;

public class IMMessage {

	public static final String MESSAGE_SEPARATOR = ", ";
	
	//database fields
	private long databaseID;
	private boolean bNew;
	private long errorID;
	private String content;
	private String date;
	private long fromID;
	private long imSessionID;
	private String smsPhoneNumber;
	private Boolean sendPending; // nullable
			
	public IMMessage() {
		this.init();
	}
	
	public IMMessage(IMMessage imMessage) {
		databaseID = imMessage.databaseID;
		bNew = imMessage.bNew;
		errorID = imMessage.errorID;
		content = imMessage.content;
		date = imMessage.date;
		fromID = imMessage.fromID;
		imSessionID = imMessage.imSessionID;
		smsPhoneNumber = imMessage.smsPhoneNumber;
		sendPending = imMessage.sendPending;
	}
	
	public IMMessage(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * With noConvertTime true the date string is kept exactly as stored; with false it is replaced
	 * by the result of parseFromDateTimeZeroToCurrent.
	 */
	public IMMessage(Cursor cursor, boolean noConvertTime) {
		if (cursor != null) {		
		    databaseID = cursor.getInt(cursor.getColumnIndex("_id"));
		    int i = cursor.getInt(cursor.getColumnIndex("bNew"));
		    bNew = (i == 1) ? true : false;
		    errorID = cursor.getInt(cursor.getColumnIndex("errorId"));
		    content = cursor.getString(cursor.getColumnIndex("content"));
		    date = cursor.getString(cursor.getColumnIndex("date"));
		    if (!noConvertTime) {
				date = MySimpleDateFormat.parseFromDateTimeZeroToCurrent(date);
		    }
		    fromID = cursor.getLong(cursor.getColumnIndex("from_id"));
		    imSessionID = cursor.getLong(cursor.getColumnIndex("im_session_id"));
		    smsPhoneNumber = cursor.getString(cursor.getColumnIndex("sms_phone_number"));
		    // The isNull check runs before getInt so that a null column stays null instead of
		    // being read as a number and turning into false.
		    if(cursor.isNull(cursor.getColumnIndex("sms_send_pending")))
		    	sendPending = null;
		    else 
		    	sendPending = (1 == cursor.getInt(cursor.getColumnIndex("sms_send_pending"))) ? true : false;
		} else {
			init();
		}	
	}
	
	/**
	 * Defaults are id 0, marked new, errorID -4 so hasError is false, and the current time
	 * formatted by dateToDateTimeString; sendPending is not touched and stays null on a fresh
	 * object.
	 */
	private void init() {
		
		databaseID = 0;
		bNew = true;
		errorID = -4L;
		content = "";
		date = MySimpleDateFormat.dateToDateTimeString(new Date());
		fromID = 0;
		imSessionID = 0;
		smsPhoneNumber = "";
	}
		
	public void setDatabaseID(long id) {
		databaseID = id;
	}
	
	public long getDatabaseID() {
		return databaseID;
	}
	
	public void setNew(boolean bNew) {
		this.bNew = bNew;
	}
	
	public boolean isNew() {
		return bNew;
	}
	
	public void setErrorID(long errorID) {
		this.errorID = errorID;
	}
	
	public long getErrorID() {
		return errorID;
	}
	
	/**
	 * Any errorID other than -4 counts, so 0 or -1 both make this true.
	 */
	public boolean hasError() {
		return (errorID != -4L) ? true : false;
	}
	
	/**
	 * Like hasError but also returns false for -1 and -2; for example -3 gives true here, while -2
	 * gives false here and true from hasError.
	 */
	public boolean hasErrorOnUI() {
		return (errorID != -4L &&
			   errorID != -1L &&
               errorID != -2L) ? true : false;
	}

	/**
	 * Static test on a sender id: -4 and anything lower count as system messages, so -5 is true
	 * and -3 is false.
	 */
	public static boolean isSystemMessage(long fromId) {
		return fromId <= -4L;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getDate() {
		return date;
	}
		
	public String getContent() {
		return content;
	}
	
	public void setFromID(long id) {
		fromID = id;
	}
	
	public long getFromID() {
		return fromID;
	}
		
	public void setIMSessionID(long id) {
		imSessionID = id;
	}
	
	public long getIMSessionID() {
		return imSessionID;
	}
	

	public String getSmsPhoneNumber() {
		return smsPhoneNumber;
	}
	
	public void setSmsPhoneNumber (String value) {
		smsPhoneNumber = value;
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so a null number also makes this false.
	 */
	public boolean isSms() {
		return !TextUtils.isEmpty(smsPhoneNumber);
	}
	
	/**
	 * A null sendPending reads as false, the same as an explicit false.
	 */
	public boolean isSmsSendPending() {
		return (null != sendPending && sendPending) ? true : false;
	}
	
	public void setSendPending(Boolean value) {
		sendPending = value;
	}
}
