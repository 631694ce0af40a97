/*
 * Holds one acknowledgement entry, the element type that PeApi.GetListPeApiAckData returns: a URI,
 * a display name and an acknowledged flag. Getters and setters give access to the fields, and the
 * Parcelable support writes all three and rebuilds them in the same order.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiAckData implements Parcelable{

    String uri;
    String display_name;
    boolean acknowleged;

    public PeApiAckData(String newUri, String newDispName, boolean newAcknowleged ) {
        uri = newUri;
        display_name = newDispName;
        acknowleged = newAcknowleged;
    }

    /**
     * The flag is not set here, so it keeps Java's default of false. The strings start empty
     * rather than null.
     */
    public PeApiAckData() {
        display_name = "";
        uri = "";
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }


    /**
     * @return the display name
     */
    public String getDisplayName() {
        return display_name;
    }

    /**
     * @return the acknowledged
     */
    public boolean getAcknowleged() {
        return acknowleged;
    }



    /**
     * @param newValue the uri to set
     */
    public void setUri(String newValue) {
        uri = newValue;
    }



    /**
     * @param newValue the display name to set
     */
    public void setDisplayName( String newValue ) {
        display_name = newValue;
    }

    /**
     * @param newValue the ackowledged flag to set
     */
    public void setAcknowleged( boolean newValue ) {
        acknowleged = newValue;
    }


//---------------------------------------------------------------------------
// Construct:
//---------------------------------------------------------------------------

    public static final Creator<PeApiAckData> CREATOR = new Creator<PeApiAckData>() {
        public PeApiAckData createFromParcel(Parcel in) {
            return new PeApiAckData(in);
        }

        public PeApiAckData[] newArray(int size) {
            return new PeApiAckData[size];
        }
    };

    private PeApiAckData( Parcel in ) {
        uri = in.readString();
        display_name = in.readString();
        // The flag travels as an int: 1 for true, 0 for false, and any other int read back counts
        // as false. These reads must stay in the same order as the writes in writeToParcel.
        acknowleged = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(display_name);
        dest.writeInt(acknowleged ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
