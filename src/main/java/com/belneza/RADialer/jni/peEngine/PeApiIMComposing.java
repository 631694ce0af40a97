/*
 * Pairs an int state, -1 by default, with a list of PeApiBuddy entries and sends both through an
 * Android Parcel. The list goes as a typed list and is rebuilt with PeApiBuddy.CREATOR. addBuddy
 * appends to whichever list is currently held.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiIMComposing implements Parcelable {
	int state = -1;
	List<PeApiBuddy> buddies = new ArrayList<PeApiBuddy>();

	/**
	 * Stores the caller's list reference, not a copy. Later changes to that list show here, and
	 * addBuddy writes into it.
	 */
	public PeApiIMComposing(int st, List<PeApiBuddy> bd) {
		this.state = st;
		this.buddies = bd;
	}

	public PeApiIMComposing() {
		this.state = -1;
		this.buddies = new ArrayList<PeApiBuddy>();
	}

	public int getState() {
		return state;
	}

	public List<PeApiBuddy> getBuddies() {
		return buddies;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setBuddies(List<PeApiBuddy> buddies) {
		this.buddies = buddies;
	}

	public void addBuddy(PeApiBuddy buddy) {
		this.buddies.add(buddy);
	}

	private PeApiIMComposing(Parcel in) {
		this.state = in.readInt();
		// A fresh list is filled by readTypedList, so a rebuilt object never shares a list with
		// the sender.
		this.buddies = new ArrayList<PeApiBuddy>();
		in.readTypedList(this.buddies, PeApiBuddy.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.state);
		dest.writeTypedList(this.buddies);
	}

	public static final Parcelable.Creator<PeApiIMComposing> CREATOR = new Parcelable.Creator<PeApiIMComposing>() {
		@Override
		public PeApiIMComposing createFromParcel(Parcel src) {
			return new PeApiIMComposing(src);
		}

		@Override
		public PeApiIMComposing[] newArray(int size) {
			return new PeApiIMComposing[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
}
