/*
 * Holds a session: an id string, a participant list of PeApiBuddy, an optional subject and
 * conference URI, a PeIMMessage, an int state and a joinable flag. The object can be copied or
 * sent through an Android Parcel. The copy constructor deep-copies the participants, while the
 * Parcel form sends them as a typed list. confUri is sent with an int flag so that a null value
 * can be told apart. joinable travels as a single byte.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiIMSession implements Parcelable {

	String sessionID;
	List<PeApiBuddy> participants = new ArrayList<PeApiBuddy>();
	String subject = null;
	String confUri = null;
	PeIMMessage message;
	int state = -1;
	boolean joinable = false;

	public PeApiIMSession() {
		this.participants = new ArrayList<PeApiBuddy>();
		this.subject = null;
		this.confUri = null;
		this.state = -1;
		this.joinable = false;
	}

	/**
	 * The participant list is rebuilt element by element with the PeApiBuddy copy constructor. The
	 * other fields, including message, are copied as references.
	 */
	public PeApiIMSession(PeApiIMSession other) {
		this.sessionID = other.sessionID;
		this.participants = new ArrayList<PeApiBuddy>();
		for (int i = 0; i < other.participants.size(); i++) {
			this.participants
					.add(new PeApiBuddy(other.participants.get(i)));
		}
		this.subject = other.subject;
		this.confUri = other.confUri;
		this.message = other.message;
		this.state = other.state;
		this.joinable = other.joinable;
	}

	public String getSessionID() {
		return sessionID;
	}

	public List<PeApiBuddy> getParticipants() {
		return participants;
	}

	public String getSubject() {
		return subject;
	}

	public String getConfUri() {
		return confUri;
	}

	public PeIMMessage getMessage() {
		return message;
	}

	public int getState() {
		return state;
	}

	public boolean isJoinable() {
		return joinable;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Stores the caller's list reference, so addParticipant and removeParticipant will change that
	 * list.
	 */
	public void setParticipants(List<PeApiBuddy> participants) {
		this.participants = participants;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setConfUri(String confUri) {
		this.confUri = confUri;
	}

	public void setMessage(PeIMMessage message) {
		// Stores a new PeIMMessage built from the argument, so later changes to the caller's
		// message object do not reach this session.
		this.message = new PeIMMessage(message);
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setJoinable(boolean joinable) {
		this.joinable = joinable;
	}

	public void addParticipant(PeApiBuddy buddy) {
		this.participants.add(buddy);
	}

	public void removeParticipant(PeApiBuddy buddy) {
		// List.remove(Object) deletes only the first element equal to buddy. Whether a match is
		// found depends on PeApiBuddy's equals.
		this.participants.remove(buddy);
	}

	private PeApiIMSession(Parcel in) {
		this.sessionID = in.readString();
		this.participants = new ArrayList<PeApiBuddy>();
		in.readTypedList(this.participants, PeApiBuddy.CREATOR);
		this.subject = in.readString();
		// Flag 1 means a URI follows. For any other value nothing is read, and confUri keeps its
		// null initial value.
		int confuriAdded = in.readInt();

		if (confuriAdded == 1) {
			this.confUri = in.readString();
		}

		this.message = in.readParcelable(PeIMMessage.class.getClassLoader());
		this.state = in.readInt();
		// Any non-zero byte counts as true. writeToParcel only ever writes 0 or 1.
		this.joinable = (in.readByte() == 0) ? false : true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must mirror the Parcel constructor: session id, participants, subject,
		// confUri flag and value, message, state, joinable.
		dest.writeString(this.sessionID);
		dest.writeTypedList(this.participants);
		dest.writeString(this.subject);
		// The flag is written before the value so the reader knows whether a string follows. For
		// example, a null confUri produces just the int 0.
		if (this.confUri != null) {
			dest.writeInt(1);
			dest.writeString(this.confUri);
		} else {
			dest.writeInt(0);
		}

		dest.writeParcelable(this.message, flags);
		dest.writeInt(this.state);
		dest.writeByte((byte) (this.joinable ? 1 : 0));

	}

	public static final Parcelable.Creator<PeApiIMSession> CREATOR = new Parcelable.Creator<PeApiIMSession>() {
		@Override
		public PeApiIMSession createFromParcel(Parcel src) {
			return new PeApiIMSession(src);
		}

		@Override
		public PeApiIMSession[] newArray(int size) {
			return new PeApiIMSession[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
}
