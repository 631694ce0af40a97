/*
 * Holds a contact as a double priority, an int type and a URL string. The object can be copied, or
 * sent through an Android Parcel by writeToParcel and the private Parcel constructor. Both write
 * and read double, int, string in that order, so adding a field means changing both methods in
 * step.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiContact implements Parcelable {
	double priority;
	int type;
	String url = "";

	public PeApiContact() {
	}

	public PeApiContact(double priority, int type, String url) {
		super();
		this.priority = priority;
		this.type = type;
		this.url = url;
	}

	private PeApiContact(Parcel in) {
		this.priority = in.readDouble();
		this.type = in.readInt();
		this.url = in.readString();
	}

	/**
	 * Field-by-field copy. The URL String reference is shared, but Strings are immutable and
	 * setUrl only replaces the reference, so later changes to either object do not show in the
	 * other.
	 */
	public PeApiContact(PeApiContact other) {
		this.priority = other.priority;
		this.type = other.type;
		this.url = other.url;
	}

	public double getPriority() {
		return priority;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setPriority(double priority) {
		this.priority = priority;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.priority);
		dest.writeInt(this.type);
		dest.writeString(this.url);

	}

	public static final Parcelable.Creator<PeApiContact> CREATOR = new Parcelable.Creator<PeApiContact>() {
		@Override
		public PeApiContact createFromParcel(Parcel src) {
			return new PeApiContact(src);
		}

		@Override
		public PeApiContact[] newArray(int size) {
			return new PeApiContact[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
