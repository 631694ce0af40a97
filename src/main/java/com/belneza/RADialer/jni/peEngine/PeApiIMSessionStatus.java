/*
 * Carries a session status: an id, an int state, a PeError and an extra payload in lpData whose
 * type depends on the state. writeToParcel and the private Parcel constructor use matching
 * switches on state. For example, state 10 sends lpData as a single int. For states without a
 * case, lpData is neither written nor read, so it comes back null.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiIMSessionStatus implements Parcelable {

	String sessionID;
	int state = -1;
	PeError error = null;
	/**
	 * The expected runtime type depends on state. State 0 holds a PeApiIMSession, 2 and 12 a
	 * String, 6 a PeIMMessage, 7 a PeApiIMComposing, 8, 9 and 14 a List of PeApiBuddy, and 10 an
	 * Integer.
	 */
	Object lpData = null;

	public PeApiIMSessionStatus(String sessionID, int state, PeError error,
			Object lpData) {
		super();
		this.sessionID = sessionID;
		this.state = state;
		this.error = error;
		this.lpData = lpData;
	}

	public PeApiIMSessionStatus() {
		this.state = -1;
		this.error = null;
		this.lpData = null;
	}

	public String getSessionID() {
		return sessionID;
	}

	public int getState() {
		return state;
	}

	public PeError getError() {
		return error;
	}

	public Object getLpData() {
		return lpData;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setError(PeError error) {
		this.error = error;
	}

	public void setLpData(Object lpData) {
		this.lpData = lpData;
	}

	private PeApiIMSessionStatus(Parcel in) {
		this.sessionID = in.readString();
		this.state = in.readInt();
		this.error = in.readParcelable(PeError.class.getClassLoader());

		// the type of lpData depends on the session state
		switch (this.state) {
		case 0:
			this.lpData = in
					.readParcelable(PeApiIMSession.class.getClassLoader());
			break;
		case 2:
			// State 2 is the only case with a presence flag, so its string may be null. State 12
			// reads a string with no flag.
			int hasLpDataString = in.readInt();
			if (hasLpDataString == 1) {
				this.lpData = in.readString();
			} else {
				this.lpData = null;
			}

			break;
		case 6:
			this.lpData = in
					.readParcelable(PeIMMessage.class.getClassLoader());
			break;
		case 7:
			this.lpData = in
					.readParcelable(PeApiIMComposing.class.getClassLoader());
			break;
		case 8:
		case 9:
		case 14:
			this.lpData = new ArrayList<PeApiBuddy>();
			// A raw List cast lets readTypedList fill an Object field. The entries are PeApiBuddy,
			// created through its CREATOR.
			in.readTypedList((List) this.lpData, PeApiBuddy.CREATOR);
			break;
		case 10:
			this.lpData = in.readInt();
			break;
		case 12:
			this.lpData = in.readString();
			break;

		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.sessionID);
		dest.writeInt(this.state);

		dest.writeParcelable(this.error, flags);
		switch (this.state) {
		case 0:
			// Each cast below assumes lpData holds the type listed for the current state. A
			// mismatch throws ClassCastException before anything is written.
			dest.writeParcelable((PeApiIMSession) this.lpData, flags);
			break;
		case 2:
			dest.writeInt((this.lpData == null) ? 0 : 1);
			if (this.lpData != null) {
				dest.writeString((String) this.lpData);
			}
			break;
		case 6:
			dest.writeParcelable((PeIMMessage) this.lpData, flags);
			break;
		case 7:
			dest.writeParcelable((PeApiIMComposing) this.lpData, flags);
			break;
		case 8:
		case 9:
		case 14:
			dest.writeTypedList((List) this.lpData);
			break;
		case 10:
			// Unboxing requires a non-null Integer. A null lpData in state 10 throws
			// NullPointerException.
			dest.writeInt((Integer) this.lpData);
			break;
		case 12:
			dest.writeString((String) this.lpData);
			break;

		}
	}

	public static final Parcelable.Creator<PeApiIMSessionStatus> CREATOR = new Parcelable.Creator<PeApiIMSessionStatus>() {
		@Override
		public PeApiIMSessionStatus createFromParcel(Parcel src) {
			return new PeApiIMSessionStatus(src);
		}

		@Override
		public PeApiIMSessionStatus[] newArray(int size) {
			return new PeApiIMSessionStatus[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
}
