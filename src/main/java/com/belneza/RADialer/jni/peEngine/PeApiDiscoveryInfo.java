/*
 * Holds seven int bit masks that can be copied or sent through an Android Parcel. A new instance
 * has maskServices with its low five bits set and maskServicesAck at zero. The other five masks
 * start with every bit set. writeToParcel and the private Parcel constructor handle the seven
 * masks in the same fixed order.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiDiscoveryInfo implements Parcelable {

	/**
	 * 0x1f is binary 11111, so only bits 0 to 4 are set by default.
	 */
	int maskServices = 0x1f;
	int maskServicesAck = 0;
	/**
	 * As a Java int, the literal 0xffffffff equals -1, which sets all 32 bits. The same default
	 * applies to the four masks below.
	 */
	int maskAccessLevel = 0xffffffff;
	int maskIMState = 0xffffffff;
	int maskLocation = 0xffffffff;
	int maskIMActivity = 0xffffffff;
	int maskDevice = 0xffffffff;

	public PeApiDiscoveryInfo() {
	}

	/**
	 * Copies all seven masks, so the copy starts equal to the source and the two change
	 * independently afterwards.
	 */
	public PeApiDiscoveryInfo(PeApiDiscoveryInfo other) {
		this.maskServices = other.maskServices;
		this.maskServicesAck = other.maskServicesAck;
		this.maskAccessLevel = other.maskAccessLevel;
		this.maskIMState = other.maskIMState;
		this.maskLocation = other.maskLocation;
		this.maskIMActivity = other.maskIMActivity;
		this.maskDevice = other.maskDevice;
	}

	public int getMaskServices() {
		return maskServices;
	}

	public int getMaskServicesAck() {
		return maskServicesAck;
	}

	public int getMaskAccessLevel() {
		return maskAccessLevel;
	}

	public int getMaskIMState() {
		return maskIMState;
	}

	public int getMaskLocation() {
		return maskLocation;
	}

	public int getMaskIMActivity() {
		return maskIMActivity;
	}

	public int getMaskDevice() {
		return maskDevice;
	}

	public void setMaskServices(int maskServices) {
		this.maskServices = maskServices;
	}

	public void setMaskServicesAck(int maskServicesAck) {
		this.maskServicesAck = maskServicesAck;
	}

	public void setMaskAccessLevel(int maskAccessLevel) {
		this.maskAccessLevel = maskAccessLevel;
	}

	public void setMaskIMState(int maskIMState) {
		this.maskIMState = maskIMState;
	}

	public void setMaskLocation(int maskLocation) {
		this.maskLocation = maskLocation;
	}

	public void setMaskIMActivity(int maskIMActivity) {
		this.maskIMActivity = maskIMActivity;
	}

	public void setMaskDevice(int maskDevice) {
		this.maskDevice = maskDevice;
	}

	/**
	 * Reads the seven ints in the same order writeToParcel writes them. Reordering either method
	 * would silently swap mask values, because every field is an int.
	 */
	private PeApiDiscoveryInfo(Parcel in) {
		this.maskServices = in.readInt();
		this.maskServicesAck = in.readInt();
		this.maskAccessLevel = in.readInt();
		this.maskIMState = in.readInt();
		this.maskLocation = in.readInt();
		this.maskIMActivity = in.readInt();
		this.maskDevice = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.maskServices);
		dest.writeInt(this.maskServicesAck);
		dest.writeInt(this.maskAccessLevel);
		dest.writeInt(this.maskIMState);
		dest.writeInt(this.maskLocation);
		dest.writeInt(this.maskIMActivity);
		dest.writeInt(this.maskDevice);

	}

	public static final Parcelable.Creator<PeApiDiscoveryInfo> CREATOR = new Parcelable.Creator<PeApiDiscoveryInfo>() {
		@Override
		public PeApiDiscoveryInfo createFromParcel(Parcel src) {
			return new PeApiDiscoveryInfo(src);
		}

		@Override
		public PeApiDiscoveryInfo[] newArray(int size) {
			return new PeApiDiscoveryInfo[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
