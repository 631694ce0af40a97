/*
 * Holds presence data for one buddy: an int handle, an entity string and an optional PeApiTuple.
 * The object is sent through an Android Parcel in that order, and the tuple may be null. Its
 * constructors are package-private, so outside the package new instances come only from CREATOR.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiPresenceData implements Parcelable {

	int buddy_handle;
	String entity = "";
	PeApiTuple tuple = null;

	PeApiPresenceData() {
	}

	private PeApiPresenceData(Parcel in) {
		this.buddy_handle = in.readInt();
		this.entity = in.readString();
		this.tuple = in
				.readParcelable(PeApiTuple.class.getClassLoader());
	}

	/**
	 * If other.entity is null, entity keeps its "" default, so the copy never takes a null entity.
	 * The buddy handle is copied directly.
	 */
	PeApiPresenceData(PeApiPresenceData other) {
		this.buddy_handle = other.buddy_handle;
		if (other.entity != null) {
			this.entity = other.entity;

		}
		// When other.tuple is set, a new PeApiTuple is built from it instead of sharing the reference.
		if (other.tuple != null) {
			this.tuple = new PeApiTuple(other.tuple);
		}

	}

	public int getBuddyHandle() {
		return buddy_handle;
	}

	public String getEntity() {
		return entity;
	}

	public PeApiTuple getTuple() {
		return tuple;
	}

	public void setBuddyHandle(int buddy_handle) {
		this.buddy_handle = buddy_handle;
	}

	/**
	 * Unlike the copy constructor, this stores null as given.
	 */
	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setTuple(PeApiTuple tuple) {
		this.tuple = tuple;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.buddy_handle);
		dest.writeString(this.entity);
		// writeParcelable accepts a null tuple, and readParcelable in the Parcel constructor then
		// returns null for it.
		dest.writeParcelable(this.tuple, flags);
	}

	public static final Parcelable.Creator<PeApiPresenceData> CREATOR = new Parcelable.Creator<PeApiPresenceData>() {
		@Override
		public PeApiPresenceData createFromParcel(Parcel src) {
			return new PeApiPresenceData(src);
		}

		@Override
		public PeApiPresenceData[] newArray(int size) {
			return new PeApiPresenceData[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
