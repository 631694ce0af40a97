/*
 * Represents one presence buddy exchanged with the native engine through PeApi: a handle, a
 * pending operation from the q* codes, an access level, URI and name strings, group ids, a role
 * and a composing state. The constructors and setUri keep shortUri in step with uri as the text
 * before the first '@'. The class can be written to and read back from an Android Parcel.
 * getContactId lazily looks up the matching contact by display name through ContactManager and
 * caches the id.
 */
package com.belneza.RADialer.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;

//---------------------------------------------------------------------------

public class PeApiBuddy implements Parcelable{

    int buddy_handle;
    int operation; // qAdd, qDelete, qModify, qUpdate, qActivate, qDeactivate, qSubscribe
    int access_level; // eaccPersonal, eaccTeam, eaccCompany, eaccPublic, eaccBlocked

    String uri;
    /**
     * Derived from uri by setUri and by the constructors that copy or read uri, but setShortUri
     * can overwrite it independently.
     */
    String shortUri;
    String id;
    String dn;
    String en;
    String display_name; // display name of the buddy
    String timestamp;
    /**
     * Group id slots. The two non-Parcel constructors size this array to PeApi.MAX_PEGROUPS and
     * fill unused slots with -1, but setGroup and the Parcel constructor accept any length.
     */
    short[] group;

    int role;
    int composingState;

    /**
     * Cache for getContactId. Null means no contact has been found yet, so the lookup is repeated
     * on later calls.
     */
    private Long contactId;

//---------------------------------------------------------------------------
// Access methods
//---------------------------------------------------------------------------

    public PeApiBuddy() {
        // contactId is left null, so the first getContactId call performs the lookup.
        buddy_handle = -1;
        operation = -1;
        access_level = -1;
        uri = "";
        shortUri = "";
        id = "";
        dn = "";
        en = "";
        display_name = "";
        timestamp = "";
        group = new short[PeApi.MAX_PEGROUPS];
        for ( int i = 0; i < group.length; i++ ) {
            group[i] = -1;
        }
        role = 0;
        composingState = 0;
    }

    /**
     * Copies every field from the source except contactId, which is reset so that the copy looks
     * up its own contact. Group ids go into a fresh MAX_PEGROUPS array, so the source's group must
     * be non-null with at most 20 entries; a source with 5 entries gets slots 5 to 19 set to -1. A
     * null source leaves ints at 0 and the strings and group null.
     */
    public PeApiBuddy( PeApiBuddy peApiBuddy ) {
        contactId = null;
        if ( peApiBuddy != null ) {
            buddy_handle = peApiBuddy.buddy_handle;
            operation = peApiBuddy.operation;
            access_level = peApiBuddy.access_level;
            uri = peApiBuddy.uri;
            shortUri = uri != null ? uri.split("@")[0] : null;
            id = peApiBuddy.id;
            dn = peApiBuddy.dn;
            en = peApiBuddy.en;
            display_name = peApiBuddy.display_name;
            timestamp = peApiBuddy.timestamp;
            group = new short[PeApi.MAX_PEGROUPS];
            int i = 0;
            for ( ; i < peApiBuddy.group.length; i++ ) {
                group[i] = peApiBuddy.group[i];
            }
            for ( ; i < PeApi.MAX_PEGROUPS; i++ ) {
                group[i] = -1;
            }
            role = peApiBuddy.role;
            composingState = peApiBuddy.composingState;
        }
    }

    /**
     * @return the buddy handle
     */
    public int getBuddyHandle() {
        return buddy_handle;
    }

    /**
     * @return the operation
     */
    public int getOperation() {
        return operation;
    }

    /**
     * @return the access level
     */
    public int getAccessLevel() {
        return access_level;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the dn
     */
    public String getDn() {
        return dn;
    }

    /**
     * @return the en
     */
    public String getEn() {
        return en;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return display_name;
    }

    /**
     * @return the timestamp
     */
    public String getTimesStamp() {
        return timestamp;
    }

    /**
     * @return the group array
     */
    public short[] getGroup() {
        return group;
    }

    /**
     * @return the user role
     */
    public int getRole() {
        return role;
    }

    /**
     * @return the composing state
     */
    public int getComposingState() {
        return composingState;
    }


    /**
     * @param newValue the buddy handle to set
     */
    public void setBuddyHandle( int newValue ) {
        buddy_handle = newValue;
    }

    /**
     * @param newValue the operation to set
     */
    public void setOperation( int newValue ) {
        operation = newValue;
    }

    /**
     * @param newValue the access level to set
     */
    public void setAccessLevel( int newValue ) {
        access_level = newValue;
    }

    /**
     * @param newValue the uri to set
     */
    public void setUri( String newValue ) {
        uri = newValue;
        // Recomputes shortUri as the text before the first '@': "user@host" gives "user", a uri
        // with no '@' is kept whole, and null gives null. A uri made only of '@' characters splits
        // into an empty array, so indexing [0] throws.
        shortUri = uri != null ? uri.split("@")[0] : null;
    }

    /**
     * @param newValue the id to set
     */
    public void setId( String newValue ) {
        id = newValue;
    }

    /**
     * @param newValue the dn to set
     */
    public void setDn( String newValue ) {
        dn = newValue;
    }

    /**
     * @param newValue the en to set
     */
    public void setEn( String newValue ) {
        en = newValue;
    }

    /**
     * @param newValue the display name to set
     */
    public void setDisplayName( String newValue ) {
        display_name = newValue;
    }

    /**
     * @param newValue the timestamp to set
     */
    public void setTimesStamp( String newValue ) {
        timestamp = newValue;
    }

    /**
     * @param newValue the group array to set
     */
    public void setGroup( short[] newValue ) {
        // Stores the caller's array itself, not a copy, and does not pad it to MAX_PEGROUPS. Later
        // changes the caller makes to that array show up in this buddy.
        group = newValue;
    }

    /**
     * @param newValue the user role to set
     */
    public void setRole( int newValue ) {
        role = newValue;
    }

    /**
     * @param newValue the composing state to set
     */
    public void setComposingState( int newValue ) {
        composingState = newValue;
    }

    public String getShortUri() {
        return shortUri;
    }

    /**
     * The value set here lasts until the next setUri call recomputes it from the uri.
     */
    public void setShortUri(String shortUri) {
        this.shortUri = shortUri;
    }

    //---------------------------------------------------------------------------
// Utility methods
//---------------------------------------------------------------------------

    public boolean equal( PeApiBuddy peApiBuddy ) {
        // Two buddies count as equal when their uri strings match exactly, whatever their handles
        // or names. This buddy's uri and the argument must be non-null, or a NullPointerException
        // is thrown.
        return uri.equals( peApiBuddy.getUri() );
    }

    public static final Creator<PeApiBuddy> CREATOR = new Creator<PeApiBuddy>() {
        public PeApiBuddy createFromParcel(Parcel in) {
            return new PeApiBuddy(in);
        }

        public PeApiBuddy[] newArray(int size) {
            return new PeApiBuddy[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. shortUri is not in the parcel
     * and is rebuilt from uri; contactId is left null, so it is looked up again. The group length
     * comes from the parcel, so a round trip keeps whatever length the writer had.
     */
    private PeApiBuddy( Parcel in ) {
        contactId = null;
        buddy_handle = in.readInt();
        operation = in.readInt();
        access_level = in.readInt();
        uri = in.readString();
        shortUri = uri != null ? uri.split("@")[0] : null;
        id = in.readString();
        dn = in.readString();
        en = in.readString();
        timestamp = in.readString();
        display_name = in.readString();
        int length = in.readInt();
        group = new short[length];
        for ( int i = 0; i < length; i++ ) {
            // Each group id travels as an int and is narrowed back to short, so values written
            // from a short come back unchanged.
            group[ i ] = (short) in.readInt();
        }
        role = in.readInt();
        composingState = in.readInt();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeInt( buddy_handle );
        dest.writeInt( operation );
        dest.writeInt( access_level );
        dest.writeString( uri );
        dest.writeString( id );
        dest.writeString( dn );
        dest.writeString( en );
        dest.writeString( timestamp );
        dest.writeString( display_name );
        // The length is written before the elements so that the reader can size its array. group
        // must be non-null here.
        dest.writeInt( group.length );
        for ( int i = 0; i < group.length; i++ ) {
            dest.writeInt( group[ i ] );
        }
        dest.writeInt( role );
        dest.writeInt( composingState );
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Only a failed match or a missing ContactManager leaves contactId null, so each such call
     * retries the lookup. Once an id is found it is returned from the cache, even if display_name
     * changes later.
     */
    public Long getContactId() {
        if ( contactId == null ) {
            attemptToLocateContact();
        }
        return contactId;
    }

    /**
     * Matches by display_name only, so when two contacts share a name the id comes from whichever
     * one findContactByName returns. When ContactManager.getInstance() returns null, the cached
     * value is left as it is.
     */
    private void attemptToLocateContact() {
        ContactManager cm = ContactManager.getInstance();
        if ( cm != null ) {
            ContactItem contact = cm.findContactByName(display_name);
            if ( contact == null ) {
                contactId = null;
            } else {
                contactId = contact.getContactId();
            }
        }
    }
}
