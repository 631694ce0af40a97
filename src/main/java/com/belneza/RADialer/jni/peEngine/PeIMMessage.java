/*
 * Holds one text message with a session id, a sending id, a PeApiBuddy party, the text and a
 * timestamp, and parcels them in a fixed order. The copy constructor and setToFrom copy the buddy
 * through PeApiBuddy's constructor rather than sharing it. Text can be set or read either as a
 * String or as bytes.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeIMMessage implements Parcelable {
    String sessionID;
    long sendingID;
    PeApiBuddy to_from;
    String message;
    String timestamp;

    /**
     * sendingID starts at -1, while sessionID and to_from stay null.
     */
    public PeIMMessage() {
        message = "";
        timestamp = "";
        sendingID = -1;
    }

    /**
     * With a null argument, every field keeps its Java default (null strings and a sendingID of
     * 0), not the -1 and empty strings that the no-argument constructor sets.
     */
    public PeIMMessage(PeIMMessage message0) {
        if (message0 != null) {
            sessionID = message0.sessionID;
            sendingID = message0.sendingID;
            to_from = new PeApiBuddy(message0.to_from);
            message = message0.message;
            timestamp = message0.timestamp;
        }
    }

    public String getSessionID() {
        return sessionID;
    }

    public long getSendingID() {
        return sendingID;
    }

    public PeApiBuddy getToFrom () {
        return to_from;
    }

    public String getMessage () {
        return message;
    }

    /**
     * Encodes as UTF-8. Any exception is swallowed and null is returned, including the
     * NullPointerException raised when message is null.
     */
    public byte[] getMessageInBytes () {
        byte[] b = null;
        try {
            b = message.getBytes("UTF-8");
        } catch (Exception e) {}
        return b;
    }

    public String getTimeStamp () {
        return timestamp;
    }

    public void setSessionID(String sessionID0) {
        sessionID = sessionID0;
    }

    public void setSendingID(long sendingID0) {
        sendingID = sendingID0;
    }

    public void setToFrom(PeApiBuddy to_from0) {
        // Keeps a copy made through PeApiBuddy's constructor, so later changes to the caller's
        // buddy do not reach this message.
        to_from = new PeApiBuddy(to_from0);
    }

    public void setMessage(String message0) { message = message0; }
    /**
     * Decodes with the platform default charset, which is UTF-8 on Android and so matches
     * getMessageInBytes.
     */
    public void setMessage(byte[] message0) { message = new String(message0); }

    public void setTimestamp(String timestamp0) { timestamp = timestamp0; }

    //Parcelling part
    private PeIMMessage(Parcel in){
        sessionID = in.readString();
        sendingID = in.readLong();
        // Reads fields in the same order writeToParcel writes them; the PeApiBuddy class loader
        // lets the parcel resolve the buddy's class.
        to_from = (PeApiBuddy)in.readParcelable(PeApiBuddy.class.getClassLoader());
        message = in.readString();
        timestamp = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionID);
        dest.writeLong(sendingID);
        // writeParcelable records the class name along with the content and accepts a null
        // to_from.
        dest.writeParcelable(to_from, flags);
        dest.writeString(message);
        dest.writeString(timestamp);
    }

    public static final Creator<PeIMMessage> CREATOR = new Creator<PeIMMessage>() {
        @Override
        public PeIMMessage createFromParcel(Parcel in) {
            return new PeIMMessage(in);
        }

        @Override
        public PeIMMessage[] newArray(int size) {
            return new PeIMMessage[size];
        }
    };
}
