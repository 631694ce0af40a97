/*
 * Reports a failed invite as an int error code, a reason string and the list of PeApiBuddy entries
 * involved. It can be sent through an Android Parcel in that same order: int, string, then a typed
 * list rebuilt with PeApiBuddy.CREATOR. Both constructors and setBuddies leave a list in place
 * that addBuddy appends to, unless a caller passes null.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiIMSessionInviteFailed implements Parcelable {

	int error = 0;
	String reason = "";
	List<PeApiBuddy> buddies = new ArrayList<PeApiBuddy>();

	/**
	 * The buddies list is stored by reference. Changes the caller makes afterwards, or calls to
	 * addBuddy, affect the same list.
	 */
	public PeApiIMSessionInviteFailed(int error, String reason,
			List<PeApiBuddy> buddies) {
		super();
		this.error = error;
		this.reason = reason;
		this.buddies = buddies;
	}

	public PeApiIMSessionInviteFailed() {
		this.error = 0;
		this.reason = "";
		this.buddies = new ArrayList<PeApiBuddy>();
	}

	public int getError() {
		return error;
	}

	public String getReason() {
		return reason;
	}

	public List<PeApiBuddy> getBuddies() {
		return buddies;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setBuddies(List<PeApiBuddy> buddies) {
		this.buddies = buddies;
	}

	public void addBuddy(PeApiBuddy buddy) {
		this.buddies.add(buddy);
	}

	private PeApiIMSessionInviteFailed(Parcel in) {
		this.error = in.readInt();
		this.reason = in.readString();
		// A new list is created before readTypedList fills it, so the rebuilt object owns its own
		// list.
		this.buddies = new ArrayList<PeApiBuddy>();
		in.readTypedList(this.buddies, PeApiBuddy.CREATOR);

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.error);
		dest.writeString(this.reason);
		dest.writeTypedList(this.buddies);
	}

	public static final Parcelable.Creator<PeApiIMSessionInviteFailed> CREATOR = new Parcelable.Creator<PeApiIMSessionInviteFailed>() {
		@Override
		public PeApiIMSessionInviteFailed createFromParcel(Parcel src) {
			return new PeApiIMSessionInviteFailed(src);
		}

		@Override
		public PeApiIMSessionInviteFailed[] newArray(int size) {
			return new PeApiIMSessionInviteFailed[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
