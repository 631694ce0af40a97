/*
 * Carries only a timestamp and parcels it as a single string.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeIMSessionTerminated implements Parcelable {

    String timestamp;

    public PeIMSessionTerminated() { timestamp = ""; }

    /**
     * A null argument leaves timestamp null instead of the empty string the no-argument
     * constructor sets.
     */
    public PeIMSessionTerminated(PeIMSessionTerminated session0) {
        if (session0 != null) {
            timestamp = session0.timestamp;
        }
    }

    public String getTimeStamp() { return timestamp; }
    public void setTimeStamp(String timestamp0) { timestamp = timestamp0; }

    /**
     * Reads back the one string that writeToParcel writes.
     */
    private PeIMSessionTerminated(Parcel parcel) { timestamp = parcel.readString(); }

    public static final Creator<PeIMSessionTerminated> CREATOR = new Creator<PeIMSessionTerminated>() {
        @Override
        public PeIMSessionTerminated createFromParcel(Parcel in) {
            return new PeIMSessionTerminated(in);
        }

        @Override
        public PeIMSessionTerminated[] newArray(int size) {
            return new PeIMSessionTerminated[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) { parcel.writeString(timestamp); }

}
