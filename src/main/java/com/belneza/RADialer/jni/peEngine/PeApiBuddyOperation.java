/*
 * Carries a buddy operation as three ints with -1 defaults, a key string, an active int, a buddy
 * handle and a short array, and moves it across Android Parcels. The private Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, with the group array sent as a
 * length followed by one int per element. Parcel readers rebuild instances through CREATOR.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiBuddyOperation implements Parcelable {
	int query = -1;
	String key = "";
	int access_level = -1;
	int active;
	int buddy_handle;
	/**
	 * Starts with 20 slots, each set to -1 by the no-arg constructor. setGroup swaps in the
	 * caller's array, so its length can differ from 20.
	 */
	short[] group = new short[20];

	public PeApiBuddyOperation() {
		for (int i = 0; i < group.length; i++) {
			group[i] = -1;
		}
	}

	public int getQuery() {
		return query;
	}

	public String getKey() {
		return key;
	}

	public int getAccessLevel() {
		return access_level;
	}

	public int getActive() {
		return active;
	}

	public int getBuddyHandle() {
		return buddy_handle;
	}

	public short[] getGroup() {
		return group;
	}

	public void setQuery(int query) {
		this.query = query;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setAccessLevel(int access_level) {
		this.access_level = access_level;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setBuddyHandle(int buddy_handle) {
		this.buddy_handle = buddy_handle;
	}

	public void setGroup(short[] group) {
		this.group = group;
	}

	private PeApiBuddyOperation(Parcel in) {
		this.query = in.readInt();
		this.key = in.readString();
		this.access_level = in.readInt();
		this.active = in.readInt();
		this.buddy_handle = in.readInt();
		// This is the length prefix written by writeToParcel. Math.max keeps a negative count from
		// throwing on array creation, and the loop below then runs zero times.
		int groupSize = in.readInt();
		this.group = new short[Math.max(groupSize, 0)];
		for (int i = 0; i < groupSize; i++) {
			// Each element travels as an int and is narrowed back to short here.
			this.group[i] = (short) in.readInt();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.query);
		dest.writeString(this.key);
		dest.writeInt(this.access_level);
		dest.writeInt(this.active);
		dest.writeInt(this.buddy_handle);
		dest.writeInt(this.group.length);
		for (int i = 0; i < this.group.length; i++) {
			dest.writeInt(this.group[i]);
		}

	}

	public static final Parcelable.Creator<PeApiBuddyOperation> CREATOR = new Parcelable.Creator<PeApiBuddyOperation>() {
		@Override
		public PeApiBuddyOperation createFromParcel(Parcel src) {
			return new PeApiBuddyOperation(src);
		}

		@Override
		public PeApiBuddyOperation[] newArray(int size) {
			return new PeApiBuddyOperation[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
}
