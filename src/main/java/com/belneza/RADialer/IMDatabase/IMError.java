/*
 * Holds one error row read from a database cursor as an id and a reason text; the no-argument
 * constructor and a null cursor both leave id 0 and an empty reason.
 */
package com.belneza.RADialer.IMDatabase;

import android.database.Cursor;

public class IMError {

	private long databaseID;
	private String reason;

	public IMError() {
		super();
		init();
	}
	
	public IMError(Cursor cursor) {
		if (cursor != null) {
			databaseID = cursor.getLong(cursor.getColumnIndex("_id"));
			reason = cursor.getString(cursor.getColumnIndex("reason"));
		} else {
			init();
		}
	}
	
	private void init() {
		databaseID = 0;
		reason = "";
	}

	public long getDatabaseID() {
		return databaseID;
	}
	public void setDatabaseID(long databaseID) {
		this.databaseID = databaseID;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	
}
