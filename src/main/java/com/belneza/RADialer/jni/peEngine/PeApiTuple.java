/*
 * Holds one record of identity, group, status, contact and note fields, and carries it across
 * Android Parcels through writeToParcel and the private Parcel constructor. Those two must read
 * and write the fields in exactly the same order. The group array travels as its length followed
 * by each entry widened to int, and contacts travel as a typed list rebuilt through
 * PeApiContact.CREATOR. The copy constructor builds a fresh group array and copies each contact,
 * while the setters keep whatever references they are given.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiTuple implements Parcelable {

    String id = "";
    String display_name = "";
    /**
     * The default constructor sizes this to 20 slots; the Parcel constructor sizes it from the
     * length prefix in the stream.
     */
    short group[];
    int basic_status;
    int im_state;
    int device;
    int activity;
    int location;
    String custom = "";
    List<PeApiContact> contacts;
    String note = "";
    String timestamp = "";


    // Constructors
    public PeApiTuple() {
        // Initialize by default group array to 20
        group = new short[20];
        // Every default slot starts at -1 rather than Java's default of 0.
        for (int i=0; i<group.length; i++)
            group[i] = -1;

        // Initialize contacts list
        contacts = new ArrayList<PeApiContact>();
    }

    private PeApiTuple(Parcel parcel) {
        id = parcel.readString();
        display_name = parcel.readString();

        // Length prefix written by writeToParcel; a negative value would make the array allocation
        // throw NegativeArraySizeException.
        int tmp = parcel.readInt();
        group = new short[tmp];
        for (int i=0; i<tmp; i++)
            group[i] = (short) parcel.readInt();

        basic_status = parcel.readInt();
        im_state = parcel.readInt();
        device = parcel.readInt();
        activity = parcel.readInt();
        location = parcel.readInt();
        custom = parcel.readString();
        // readTypedList fills an existing list, so the list has to be created before the call.
        contacts = new ArrayList<PeApiContact>();
        parcel.readTypedList(contacts, PeApiContact.CREATOR);
        note = parcel.readString();
        timestamp = parcel.readString();
    }

    public PeApiTuple (PeApiTuple tuple) {
        id = tuple.id;
        display_name = tuple.display_name;
        // A new array, so later edits to one tuple's groups do not show in the other.
        group = new short[tuple.group.length];
        for (int i=0; i < group.length; i++)
            group[i] = tuple.group[i];

        basic_status = tuple.basic_status;
        im_state = tuple.im_state;
        device = tuple.device;
        activity = tuple.activity;
        location = tuple.location;
        custom = tuple.custom;
        contacts = new ArrayList<PeApiContact>();
        for (int i=0; i<tuple.contacts.size(); i++)
            contacts.add(new PeApiContact(tuple.contacts.get(i)));
        note = tuple.note;
        timestamp = tuple.timestamp;
    }

    // Gettors/Settors
    public String getId() {
        return id;
    }
    public String getDisplayName() { return display_name; }
    /**
     * Returns the live array, so writes to it change this tuple.
     */
    public short[] getGroup() { return group; }
    public int getBasicStatus() { return basic_status; }
    public int getImState() { return im_state; }
    public int getDevice() { return device; }
    public int getActivity() { return activity; }
    public int getLocation() { return location; }
    public String getCustom() { return custom; }
    public List<PeApiContact> getContacts() { return contacts; }
    public String getNote() { return note; }
    /**
     * Despite its name, this takes no argument and returns the stored timestamp; the one-argument
     * overload below stores it.
     */
    public String setTimestamp() { return timestamp; }

    public void setId(String id0) { id = id0; }
    public void setDisplayName(String display_name0) { display_name = display_name0; }
    /**
     * Stores the caller's array as is, with no copy.
     */
    public void setGroup(short group0[]) { group = group0; }
    public void setBasicStatic(int basic_status0) { basic_status = basic_status0; }
    public void setImState(int im_state0) { im_state = im_state0; }
    public void setDevice(int device0) { device = device0; }
    public void setActivity(int activity0) { activity = activity0; }
    public void setLocation(int location0) { location = location0; }
    public void setCustom(String custom0) { custom = custom0; }
    public void setNote(String note0) { note = note0; }
    public void setTimestamp(String timestamp0) { timestamp = timestamp0; }
    /**
     * Stores the caller's list; later addContact calls append to that same list.
     */
    public void setContacts(List<PeApiContact> contacts0) { contacts = contacts0; }
    public void addContact(PeApiContact contact0) { contacts.add(contact0); }
    public void addContact(double priority, int media_type, String address_url) {
        contacts.add(new PeApiContact(priority, media_type, address_url));
    }

    public static final Creator<PeApiTuple> CREATOR = new Creator<PeApiTuple>() {
        @Override
        public PeApiTuple createFromParcel(Parcel in) {
            return new PeApiTuple(in);
        }

        @Override
        public PeApiTuple[] newArray(int size) {
            return new PeApiTuple[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(display_name);
        parcel.writeInt(group.length);
        for (int j=0; j<group.length; j++)
            parcel.writeInt((int)group[j]);
        parcel.writeInt(basic_status);
        parcel.writeInt(im_state);
        parcel.writeInt(device);
        parcel.writeInt(activity);
        parcel.writeInt(location);
        parcel.writeString(custom);
        // Pairs with readTypedList in the Parcel constructor, which uses PeApiContact.CREATOR to
        // rebuild each element.
        parcel.writeTypedList(contacts);
        parcel.writeString(note);
        parcel.writeString(timestamp);
    }

}
