/*
 * Carries an integer error code and an optional payload whose type depends on the code, and
 * parcels both. Codes 1, 2, 3, 5, 6, 8, 11 and 12 carry a String, code 7 carries an Integer, and
 * any other code carries nothing. writeToParcel and the Parcel constructor share this mapping so
 * they stay in step.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeError implements Parcelable {

    int error = 0;
    Object data = null;


    // Constructors
    public PeError(int error, Object data) {
        this.error = error;
        this.data = data;
    }

    public PeError() {
        error = 0;
        data = null;
    }

    private PeError(Parcel in) {
        error = in.readInt();
        // Must match the switch in writeToParcel. For example, code 7 reads an int that is boxed
        // to Integer, while code 4 reads nothing and leaves data null.
        switch (error) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
                data = in.readString();
                break;
            case 7:
                data = in.readInt();
                break;
            default:
                break;
        }
    }

    // Gettors/Settors
    public int getError() { return error; }
    public Object getData() { return data; }

    public void setError(int error0) { error = error0; }
    /**
     * No check ties the payload type to the code; writeToParcel's casts depend on the caller
     * keeping them consistent.
     */
    public void setData(Object data0) { data = data0; }

    public static final Parcelable.Creator<PeError> CREATOR = new Parcelable.Creator<PeError>() {
        @Override
        public PeError createFromParcel(Parcel in) {
            return new PeError(in);
        }

        @Override
        public PeError[] newArray(int size) {
            return new PeError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(error);
        switch(error) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
                // For these codes, data must be a String or null, otherwise the cast throws
                // ClassCastException.
                parcel.writeString((String)data);
                break;
            case 7:
                // For code 7, data must be a non-null Integer; unboxing null throws
                // NullPointerException.
                parcel.writeInt((Integer)data);
                break;
            default:
                break;
        }
    }
}
