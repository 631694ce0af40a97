/*
 * Holds a group as two short ids, both -1 by default, and a display name, and sends it through an
 * Android Parcel. The Parcel form writes sid, then uid, each as an int, then the name. The private
 * Parcel constructor reads them back in that order and narrows the ids to short.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiGroup implements Parcelable {

	short uid = -1;
	short sid = -1;

	String display_name = "";

	public PeApiGroup() {
	}

	/**
	 * A null name becomes "", so this constructor leaves display_name non-null. The ids are stored
	 * exactly as given.
	 */
	public PeApiGroup(String diplayName, short sid, short uid) {
		this.sid = sid;
		this.uid = uid;
		this.display_name = (diplayName != null) ? new String(diplayName) : "";

	}

	public PeApiGroup(PeApiGroup other) {
		this.uid = other.uid;
		this.sid = other.sid;
		this.display_name = new String(other.display_name);

	}

	public short getUid() {
		return uid;
	}

	public short getSid() {
		return sid;
	}

	public String getDisplayName() {
		return display_name;
	}

	public void setUid(short uid) {
		this.uid = uid;
	}

	public void setSid(short sid) {
		this.sid = sid;
	}

	/**
	 * Like the three-argument constructor, this turns null into "" rather than storing null.
	 */
	public void setDisplayName(String display_name) {
		this.display_name = (display_name != null) ? display_name : "";
	}

	private PeApiGroup(Parcel in) {
		// sid is read before uid, matching writeToParcel. Each id was widened to int on write and
		// is cast back to short here.
		this.sid = (short) in.readInt();
		this.uid = (short) in.readInt();
		this.display_name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.sid);
		dest.writeInt(this.uid);
		dest.writeString(this.display_name);

	}

	public static final Parcelable.Creator<PeApiGroup> CREATOR = new Parcelable.Creator<PeApiGroup>() {
		@Override
		public PeApiGroup createFromParcel(Parcel src) {
			return new PeApiGroup(src);
		}

		@Override
		public PeApiGroup[] newArray(int size) {
			return new PeApiGroup[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
