/*
 * Holds one presence buddy's state for the UI. It is built from the engine's PeApiTuple,
 * PeApiBuddy or PeApiPresenceData, or from a Participant record, and apiBuddy turns it back into a
 * PeApiBuddy. copyFrom methods overwrite fields wholesale, while updateFrom methods merge in only
 * the values the engine supplies, skipping nulls and -1. The image methods map im_state, activity,
 * location and device to PresenceImage resources, and the compare methods order buddies. The copy
 * and update methods are synchronized on the instance; the plain getters and setters are not.
 * contactId is cached lazily through ContactManager and cleared by each engine copy or update.
 */
package com.belneza.RADialer.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.jni.peEngine.PeApiContact;
import com.belneza.RADialer.jni.peEngine.PeApiPresenceData;
import com.belneza.RADialer.jni.peEngine.PeApiTuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PeUIBuddy {
	/**
	 * null means not yet resolved; getContactId then tries a lookup by display name.
	 */
	private Long contactId = null;
	private int uiID = -1;	
	private String userID = "";
	private String uri;
    /**
     * Holds the text of uri before the first "@". The copy methods and setUri recompute it
     * whenever they set uri; setShortUri can change it on its own.
     */
    private String shortUri;
	private String display_name = "";	
	/**
	 * Group ids. Engine group arrays end at the first -1, which is never stored here by the engine
	 * copy or update methods.
	 */
	private List<Short> groups = new ArrayList<Short>();
	private String customLocation = "";
    private int im_state = -1;
    private boolean logoff = false;
    private int device = 0;
    private int activity = -1;  //  disable activity if not initialized
    private int location = -1;  //  disable location if not initialized
    private boolean active = false;
    private int access_level = -1;
    private List<PeApiContact> contacts = new ArrayList<PeApiContact>();
    private String note = "";
    private boolean markForDelete;
    private int selected;
    private int isMember;
    private Drawable userImage;
    private Drawable userImageBig;
    private short[] igroups;
    private List<Integer> dbID;

    
	/**
	 * uiID is set after the copy because copyFromPeApiTuple does not touch it.
	 */
	public static PeUIBuddy initWithPeApiTuple(PeApiTuple tuple , int uid) {
		PeUIBuddy b = new PeUIBuddy();
		b.copyFromPeApiTuple(tuple);
		b.uiID = uid;
		return b;
	}

    public static PeUIBuddy initWithPeApiBuddy(PeApiBuddy abuddy)
    {
    	PeUIBuddy b = new PeUIBuddy();
    	b.copyFromPeApiBuddy(abuddy);
    	return b;
    }
    
	public static PeUIBuddy initWithUIPeBuddy(PeUIBuddy ouibuddy) {
		PeUIBuddy b = new PeUIBuddy();
		b.copyFromUIPeBuddy(ouibuddy);
		return b;
	}
	
	/**
	 * Only uri (which also sets shortUri), display name and contactId come from the record.
	 * contactId from the record avoids a later name lookup when it is non-null, and every other
	 * field keeps its default, for example im_state -1.
	 */
	public static PeUIBuddy initWithDBObject(Participant dbObject){
		PeUIBuddy localParticipant = new PeUIBuddy();
		
		localParticipant.setUri(dbObject.getUri());
		localParticipant.setDisplayName(dbObject.getDisplayName());
		localParticipant.contactId = dbObject.getContactId();
		
		return localParticipant;
	}

	// Default constructor
	public PeUIBuddy() {
        contactId = null;
	}

	/**
	 * Replaces every tuple-derived field, including activity and location even when they are -1. A
	 * null note keeps the previous note. Each contact is copied with the PeApiContact copy
	 * constructor, so the new list holds its own contact objects.
	 */
	public synchronized void copyFromPeApiTuple(PeApiTuple uituple)	{
        userID = new String(uituple.getId());
        {
            display_name=new String(uituple.getDisplayName());
        }
        im_state = uituple.getImState();
        device = uituple.getDevice();
        activity = uituple.getActivity();
        location = uituple.getLocation();
        {
            customLocation = new String(uituple.getCustom());
        }
        if (uituple.getNote() != null)
        {
        	{
        		note = uituple.getNote();
        	}
        }

        contacts.clear();
        contacts = new ArrayList<PeApiContact>();
        if (uituple.getContacts().size() > 0)
        {
        	Iterator<PeApiContact> iterContacts = uituple.getContacts().iterator();
        	while (iterContacts.hasNext())
        	{
        		PeApiContact contact = iterContacts.next();
        		PeApiContact pcontact = new PeApiContact(contact);
        		contacts.add(pcontact);
        	}
        }
        // Cleared so the next getContactId resolves the contact again against the possibly new
        // display name.
        contactId = null;
	}
	
	/**
	 * Merges rather than replaces: null strings and -1 numbers keep the current values. device is
	 * always overwritten. Unlike copyFromPeApiTuple, a null note clears the note to "". The
	 * contacts are replaced only when the tuple has at least one, so an empty tuple list keeps the
	 * old contacts.
	 */
	public synchronized void updateFromTupple(PeApiTuple uituple)	{
        if (uituple.getId() != null)
        {
           userID = uituple.getId();
        }
        if (uituple.getDisplayName() != null)
        {
            display_name=new String(uituple.getDisplayName());
        }
        if (uituple.getImState() != -1)
        {
           im_state = uituple.getImState();
        }
        	device = uituple.getDevice();
        if (uituple.getActivity() != -1)
        {
           activity = uituple.getActivity();
        }
        if (uituple.getLocation() != -1)
        {
           location = uituple.getLocation();
        }
        if (uituple.getCustom() != null)
        {
           customLocation = uituple.getCustom();
        }
        if (uituple.getNote() != null)
        {
        	{
        		note = uituple.getNote();
        	}
        }
        else
        {
        	note = "";
        }

        if (uituple.getContacts().size() > 0)
        {
        	contacts.clear();
        	contacts = new ArrayList<PeApiContact>();
        	Iterator<PeApiContact> iterContacts = uituple.getContacts().iterator();
        	while (iterContacts.hasNext())
        	{
        		PeApiContact contact = iterContacts.next();
        		PeApiContact pcontact = new PeApiContact(contact);
        		
        		contacts.add(pcontact);
        	}
        }
        contactId = null;
	}

    /**
     * The entity becomes both userID and uri before the tuple is merged. For example, an entity of
     * the form "name@host" gives a shortUri of "name".
     */
    public synchronized void updateWithPresence(PeApiPresenceData pdata)
    {
        uiID = pdata.getBuddyHandle();
        userID = pdata.getEntity();
        uri = userID;
        shortUri = uri != null ? uri.split("@")[0] : null;
        updateFromTupple(pdata.getTuple());
    }


	/**
	 * Worked cases for the group array: {3, 5, -1, 7} gives [3, 5]; a leading -1 gives [0]; an
	 * empty array gives no groups. The loop stops at the first -1 or at the end of the array.
	 */
	public synchronized void copyFromPeApiBuddy(PeApiBuddy abuddy) {
        uiID = abuddy.getBuddyHandle();
        access_level = abuddy.getAccessLevel();
        uri = abuddy.getUri();
        shortUri = uri != null ? uri.split("@")[0] : null;
        userID = abuddy.getId();
        if (abuddy.getDisplayName() != null) {
            display_name=abuddy.getDisplayName();
        }

        groups.clear();
        groups = new ArrayList<Short>();
        short[] tmp = abuddy.getGroup();
        if (tmp.length == 0)
        {
            //  empty list leaves the buddy without groups
        }
        else if(tmp[0] == -1)
        {
            //  put in sentinel group 0
            groups.add((short) 0);
        }
        else
        {
            int i = 0;
            for(int size = tmp.length;size > i && tmp[i]!=-1;i++)
            {
                groups.add(tmp[i]);
            }

        }

        contactId = null;
	}

	/**
	 * Only access level, display name and groups are touched; uri, uiID and userID stay the same.
	 * A non-empty name is required to replace display_name. Groups are always rebuilt, and unlike
	 * copyFromPeApiBuddy a leading -1 gives an empty list rather than [0].
	 */
	public synchronized void updateFromApiBuddy(PeApiBuddy buddy)
    {
    	if (buddy.getAccessLevel() != -1)
    	{
    		access_level = buddy.getAccessLevel();
    	}
    	if(!TextUtils.isEmpty(buddy.getDisplayName()))
        {
            display_name = buddy.getDisplayName();
        }
    	
    	groups = new ArrayList<Short>();
    	
    	short[] groupArray = buddy.getGroup();
    	
    	int i = 0;
        for(int size = groupArray.length;size > i && groupArray[i]!=-1;i++)
        {
            groups.add(groupArray[i]);
        }

        contactId = null;
    }
	
	/**
	 * groups and contacts are assigned by reference, so later changes to either list through one
	 * buddy show through the other. shortUri is recomputed from uri rather than copied. logoff,
	 * markForDelete, selected, isMember and the images are not copied.
	 */
	public synchronized void copyFromUIPeBuddy( PeUIBuddy uiPeBuddy ) {
		userID = uiPeBuddy.userID;
		display_name = uiPeBuddy.display_name;
		groups = uiPeBuddy.groups;
		customLocation = uiPeBuddy.customLocation;
		im_state = uiPeBuddy.im_state;
        device = uiPeBuddy.device;
        activity = uiPeBuddy.activity;
        location = uiPeBuddy.location;
        active = uiPeBuddy.active;
        access_level = uiPeBuddy.access_level;
        contacts = uiPeBuddy.contacts;
        note = uiPeBuddy.note;
        uiID = uiPeBuddy.uiID;
        uri = uiPeBuddy.uri;
        shortUri = uri != null ? uri.split("@")[0] : null;
        contactId = uiPeBuddy.contactId;
    }

	/**
	 * Operation is fixed at -1. A null uri or display name is left unset on the result. The group
	 * array has exactly groups.size() entries and no -1 terminator.
	 */
	public PeApiBuddy apiBuddy() {
        PeApiBuddy abuddy = new PeApiBuddy();
        abuddy.setBuddyHandle(uiID);
        abuddy.setOperation(-1);
        abuddy.setAccessLevel(access_level);
        if(uri != null) abuddy.setUri(uri);
        if(display_name != null) abuddy.setDisplayName(display_name);

        int gsize = groups.size();
        short[] group = new short[gsize];

        for(int i = 0;i<gsize;i++)
        {
            group[i] = groups.get(i);
        }

        abuddy.setGroup(group);

        return abuddy;
	}

    /**
     * logoff forces the same image as im_state 6, whatever im_state actually is.
     */
    public int imImage()
    {
        if (logoff || im_state == 6 )
        {
            return PresenceImage.imstatus(6);
        }
        else
            return PresenceImage.imstatus(im_state);
    }

    public int dedicatedLocImage()
    {
        if (logoff || im_state == 6 )
        {
            return PresenceImage.location(5);
        }
        else
            return PresenceImage.location(location);
    }
    
	/**
	 * Outside Cosmo servers, location(5) also replaces the real location when im_state is 3, or
	 * when im_state is 1 with activity 0, 1 or 2. For example, im_state 1, activity 11 and
	 * location 2 gives location(2). On Cosmo servers only logoff and state 6 override the
	 * location.
	 */
	public int locImage() {
        if (logoff || im_state == 6 )
        {
            return PresenceImage.location(5);
        }

        //  for cosmo, return location based on location only
        if(!configMgr.isServerCosmo())
        {
            if(im_state == 3)
            {
                return PresenceImage.location(5);
            }

            if(im_state == 1)
            {
	            int currActivity = getActivity();
                if(currActivity == 2  || currActivity == 0 || currActivity == 1)
                {
                    return PresenceImage.location(5);
                }
            }
        }
            return PresenceImage.location(location);

    }

    //  is this buddy a member of the specified group? 
    public boolean isMemberOfGroup(int gid)
    {
        boolean rv = false;

        for(Short n : groups)
        {
            if(n == gid)
            {
                rv = true;
                break;
            }
        }

        return rv;
    }

    //  compare based on IM state / last activity returns ordering from top to bottom
    public int imStateCompare(PeUIBuddy b2)
    {
        int rv = 0;

        if((activity == -1) && (b2.im_state == 6))
        {
            //  me: last activity not valid - other: offline
            rv = -1;
        }
        else if((im_state == 6) && (b2.activity != -1))
        {
            //  me: offline - other: last activity valid
            rv = 1;
        }
        //   compare using activity only when both activities are valid
        else if(activity != -1 && b2.activity != -1)
        {
            rv = Integer.valueOf(activity).compareTo(b2.activity);
        }
        else if(b2.im_state == 6)
        {
            //  other offline, me something else
            //  always before offline
            rv = -1;
        }
        else if(im_state == 6)
        {
            //  me offline, other something else
            //  low priority
            rv = 1;
        }
        else
        {
            //  fall back on straight comparison of IM state
        	rv = Integer.valueOf(im_state).compareTo(b2.im_state);
        }

        return rv;
    }

    /**
     * Compares the raw display_name, not the uri fallback used by getDisplayName.
     */
    public int alphaCompare(PeUIBuddy b2)
    {
        return display_name.compareToIgnoreCase(b2.display_name);
    }

    /**
     * The checks run in order and the first match wins: presence disabled in config (any value but
     * 1) gives device(-1) and a log line; then logoff or state 6; then device 1 or 2 shows the
     * device icon; then an activity of -1 or -2 shows the plain IM state; anything else maps the
     * activity.
     */
    public int stateImage()
    {
    	 int pe_enable_user = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE);
         boolean peEnabled = (pe_enable_user == 1) ? true : false;
         
    	if(!peEnabled )
        {
            AxUtils.axLog(8, 11, "Presence/IM is disabled on server side\n");
            return PresenceImage.device(-1);
        }

        if(logoff || im_state == 6)
        {
            return PresenceImage.imstatus(6);
        }

        if(device == 1 || device == 2)
        {
            //  return device icon instead of regular state
            return PresenceImage.device(device);
        }

        if(activity == -1 || activity == -2)
        {
            //  default to just IM state
            return PresenceImage.imstatus(im_state);
        }
        return PresenceImage.imStatusPresence(activity);
    }

    /**
     * Unboxes groups in list order into an array of the same length, with no -1 terminator.
     */
    public short[] gr_array()
    {
        short[] rv = new short[groups.size()] ;
        int i = 0;
        for(Short n : groups)
        {
            rv[i++] = n;
        }

        return rv;
    }

    public String description()
    {
        StringBuffer descriptionStr = new StringBuffer("");
        descriptionStr.append("UIPeBuddy: userID:");
        descriptionStr.append(userID);
        descriptionStr.append(" uri:");
        descriptionStr.append(uri);
        descriptionStr.append(" display_name:");
        descriptionStr.append(display_name);
        descriptionStr.append(" state:");
        descriptionStr.append(im_state);
        descriptionStr.append(" activity:");
        descriptionStr.append(activity);
        descriptionStr.append(" location:");
        descriptionStr.append(location);

        return (descriptionStr.toString());
    }

    /**
     * The argument is cast to PeUIBuddy, and only uri is compared, so this buddy's uri must be
     * non-null.
     */
    public boolean isEqual( Object anObject ) {
        return uri.equals( ((PeUIBuddy)anObject).uri );
    }
    
    public boolean isEqual( String uri ) {
        return this.uri.equals( uri );
    }

    public String getUserID(){
    	return userID;
    }

    public void setUserID(String id){
    	userID = id;
    }

    public String getUri(){
    	return uri;
    }

    public void setUri(String uri){
        this.uri = uri;
        shortUri = uri != null ? uri.split("@")[0] : null;
    }

    public String getShortUri(){
        return shortUri;
    }
    public void setShortUri(String shortUri){
        this.shortUri = shortUri;
    }

    // Return the display name if it is available, otherwise return the uri as backup
    public String getDisplayName(){
        // Both null and "" fall back to uri, which can itself be null.
        return TextUtils.isEmpty(display_name) ? uri : display_name;
    }

    public void setDisplayName(String displayName){
    	display_name = displayName;
    }

    public List<Short> getGroups(){
    	return groups;
    }

    public void setGroups(List<Short> groupList){
    	groups = groupList;
    }
    
    public int getImState(){
    	return im_state;
    }
    
    // returns the sort rank of the IM state
    public int getImStateOrdered(){
    	int ord_state;
    	
    	switch (im_state){
    		case 9:
    			ord_state=1;
    			break;
    		case 0:
    			ord_state=0;
    			break;
    		case 1:		// calculation should be made for activities
    			
    			switch(activity){
    				case 1:
    					ord_state=3;
    					break;
    				case 2:
    					ord_state=4;
    					break;
    				case 11:							
    					ord_state=5;
    					break;
    					
    				case 0:
    					ord_state=2;
    					break;
    					
    				default:
    					ord_state=6;				
    			}
    			break;
    		case 3:
    			ord_state=7;
    			break;
    		case 4:
    			ord_state=8;
    			break;
    		case 5:
    			ord_state=9;
    			break;
    		case 6:
    			ord_state=10;
    			break;
    		default:
    			ord_state=11;    			
    	}
   	
    	return ord_state;
    }
    
    public void setImState(int imState){
    	im_state = imState;
    }
    
    public int getDevice(){
    	return device;
    }
    
    public void setDevice(int dev){
    	device = dev;
    }
    
    public int getActivity(){
    	return activity;
    }

    public void setActivity(int act){
    	activity = act;
    }
       
    public int getLocation(){
    	return location;
    }
    
    public void setLocation(int loc){
    	location = loc;
    }
    
    public String getCustomLocation(){
    	return customLocation;
    }

    public void setCustomLocation(String cusLoc){
    	customLocation = cusLoc;
    }
    
    public List<PeApiContact> getContacts(){
    	return contacts;
    }

    public void setContacts(List<PeApiContact> contactList){
    	contacts = contactList;
    }

    public String getNote(){
    	return note;
    }

    public void setNote(String n){
    	note = n;
    }

    public int getUiID(){
    	return uiID;
    }
    
    public void setUiID(int id){
    	uiID = id;
    }

    public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getLogoff(){
    	return logoff;
    }

    public void setLogoff(boolean logoffValue){
    	logoff = logoffValue;
    }

    public boolean isMarkForDelete(){
    	return markForDelete;
    }

    public void setMarkForDelete(boolean itemMarkForDelete){
    	markForDelete = itemMarkForDelete;
    }

    public int getAccessLevel(){
    	return access_level;
    }

    public void setAccessLevel(int access){
    	access_level = access;
    }

    public int getSelected(){
    	return selected;
    }

    public void setSelected(int select){
    	selected = select;
    }

    public int getIsMember(){
    	return isMember;
    }
    
    public void setIsMember(int member){
    	isMember = member;
    }
    
    // return image for current user
    public Drawable getUserImage(){
    	return userImage;
    }
    
    public void setUserImage(Drawable image){
    	userImage = image;
    }
    
    public Drawable getUserImageBig(){
    	return userImageBig;
    }
    
    public void setUserImageBig(Drawable image){
    	userImageBig = image;
    }
    
    public short[] getIgroups(){
    	return igroups;
    }

    public void setIgroups(short[] iGroupList){
    	igroups = iGroupList;
    }
    
    public List<Integer> getDbID(){
    	return dbID;
    }

    public void setDbID(List<Integer> dbIdList){
    	dbID = dbIdList;
    }

    /**
     * Returns the URL of the first contact whose type matches, or "" when none matches or contacts
     * is null.
     */
    public String getContactValue(int buddyContactType){
        if(contacts != null){
    		for(PeApiContact pac : contacts){
    			if(pac.getType() == buddyContactType){
    				return pac.getUrl();
    			}
    		}
    	}

    	return "";
    }

    /**
     * A failed lookup leaves contactId null, so every later call repeats the search.
     */
    public Long getContactId() {
        if(contactId == null){
            //  no cached contactId, locate the contact (worst case) and figure out Id
            attemptToLocateContact();
        }
        return contactId;
    }
    /**
     * The match is by display_name, not uri. If ContactManager.getInstance returns null, contactId
     * is left unchanged.
     */
    private void attemptToLocateContact() {
        ContactManager cm = ContactManager.getInstance();

        if(cm != null) {
            ContactItem contact = cm.findContactByName(display_name);

            if (contact != null)
                contactId = contact.getContactId();
            else
                contactId = null;
        }
    }
}
