/*
 * Keeps an in-memory index of the device's contacts and feeds it to contact search, presence and
 * IM code. Contacts are held by display name, with a map from normalized phone numbers to names
 * and three keyword indexes that buildSearchTree turns into autocomplete trees. Loading starts
 * when initialize schedules a timer task. The task, or reloadAllContacts through the search
 * manager callback, hands a contact result set to one background loader thread. That thread adds
 * each entry, re-links IM sessions to contacts and then notifies waiters. Presence, IM and
 * voicemail callbacks update buddy, new-message and voicemail flags on the cached items. The
 * object's monitor guards all of this shared state.
 */
package com.belneza.RADialer.contact;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.util.PhoneNumberUtils;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService.SearchType;
import com.belneza.RADialer.search.service.ContactSearchManager;
import com.belneza.RADialer.search.service.ContactSearchManager.ContactEntry;
import com.belneza.RADialer.search.service.ContactSearchManager.ContactSearchResultSet;
import com.belneza.RADialer.search.service.ContactSearchManager.PhoneEntry;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.suggesttree.SuggestTree;
import net.sourceforge.suggesttree.SuggestTree.Node;
import net.sourceforge.suggesttree.SuggestTree.WeightAndObject;

import static com.belneza.RADialer.search.SearchableService.SearchType.LOCAL_CONTACTS_SEARCH;

/**
 * Registered with the presence engine for buddy and IM events, and with GlobalSearchManager for
 * contact search results; one instance is obtained through RegisterService.
 */
public class ContactManager implements PresenceUIEngine.PeUIEngineListener, 
		PresenceUIEngine.PeIMListener, GlobalSearchManager.SearchObserver {
	
	/**
	 * Reason codes passed to RADialerUIEngine.notifyContactManagerObservers by notifyObservers;
	 * reasonCode_str turns them into log text.
	 */
	public final static int cmContactContentChanged = 0x01;
	public final static int cmPresenceStateChanged = 0x02; 
	public final static int cmVoiceMailChanged = 0x03;
	
	
	public final static int TYPE_CONTACT = 0;
	public final static int TYPE_PRESENCE = 1;
	/**
	 * First argument of the SuggestTree constructor in buildSearchTree, bounding how many
	 * suggestions a tree node lists.
	 */
	private final static int MAX_HIT_COUNT = 25;

	/**
	 * The refresh timer first fires 15 s after initialize and then every 300 s (5 minutes); each
	 * tick reloads only if contactsNeedReloading is set.
	 */
	private final static long CONTACT_FIRST_LOAD_DELAY_MILLISECONDS = 15000;
	private final static long CONTACT_MIN_RELOAD_INTERVAL_MILLISECONDS = 300000;

	private final String TAG = "ContactManager";
	/**
	 * Keyed by display name, so two provider contacts with the same name share one item, and the
	 * last one loaded sets its contact ID.
	 */
	private HashMap<String, ContactItem> mNameToContactMap;
	private Context mContext;
	//store the mapping between number:All the same number exists for the corresponding contact name
	private HashMap<String, List<String>> mNumberToContactMap;

	//observer design pattern, listen to the information changes in the address book
	private ContactContentObserver mContactContentObserver;

	/**
	 * Keyword indexes from lowercase key to a weight and the items matching it; the key is a full
	 * name, a whitespace-separated name part, a normalized number, the number without '+', its
	 * national significant number or a buddy URI. Names go to the phone index when the item has
	 * numbers, the IM index when it has a buddy URI, and the third index only when it has neither.
	 */
	private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithPhoneNumbers = new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
	private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithImAddresses = new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
	private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithoutPhoneOrImAddress = new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
	
	private PresenceUIEngine mPeUIEngine = null;
	private RADialerUIEngine uiEngine = null;
	
	/**
	 * Column order matters: retrievePhoneNumbers reads type, label and number by index 0, 1 and 2.
	 */
	private static final String[] PHONE_PROJECTION = 
		new String[] { 
			Phone.TYPE,
			Phone.LABEL,
			Phone.NUMBER
		};
	
	protected VoicemailCommand mVoicemailCommand = null;
	protected AndroidSessionHost sessionHost = null;
	protected int kVoicemailChunkSize = 100;
	
	/**
	 * Observers run by onContactsLoaded after each completed load; waitForContactsLoaded also
	 * registers a one-shot observer here.
	 */
	private ArrayList<ContactsLoadedObserver> observers = new ArrayList<ContactsLoadedObserver>();
	/**
	 * Set to true by the first completed load; nothing in this class sets it back to false after
	 * that.
	 */
	boolean isContactsLoaded = false;
	/**
	 * Set by the content observer and by initialize, and cleared when a loader thread starts, so a
	 * change made during a load causes another reload on a later tick.
	 */
	boolean contactsNeedReloading = false;
	
	/**
	 * initializing is true from initialize until the first completed load, when it changes into
	 * initialized; together they stop initialize from scheduling a second timer.
	 */
	private boolean initializing = false;
	private boolean initialized = false;
	
	private Timer refreshTimer = null;
	
	/**
	 * While true, ContactContentObserver.onChange returns without flagging a reload.
	 */
	private boolean ignoreContactChanges = false;
	
	/**
	 * addOrUpdateEnterpriseContact looks for this exact string in the DATA1 column to find the
	 * contact.
	 */
	private final String ENTERPRISE_CONTACT_NAME = "Enterprise Call";
	
	public static String reasonCode_str(int reasonCode) {
		String str = "(unrecognized)";
		
		switch (reasonCode) {
		case cmContactContentChanged:
			str = "cmContactContentChanged";
			break;
			
		case cmPresenceStateChanged:
			str = "cmPresenceStateChanged";
			break;
			
		case cmVoiceMailChanged:
			str = "cmVoiceMailChanged";
			break;
			
		default:
			break;
		}
		
		return str;
	}
	
	/**
	 * Returns null while no RegisterService is running.
	 */
	public static ContactManager getInstance() {
		RegisterService service = RegisterService.getService();
		return service == null ? null : service.getContactManager();
	}
	
	public ContactManager(Context context) {
		mContext = context;
		this.mNameToContactMap = new HashMap<String, ContactItem>();
		this.mNumberToContactMap = new HashMap<String, List<String>>();
		isContactsLoaded = false;
		//Whenever a contact in the address book is added, deleted or changed,
		//the observer flags the contacts for reloading
		mContactContentObserver = new ContactContentObserver();
		// With no running service there is no content observer and no presence listener, so
		// provider changes and buddy events reach this manager only if another instance is created
		// later.
		if (RegisterService.getService() != null) {
			// Passing true for descendants makes changes to any URI under Contacts.CONTENT_URI
			// trigger onChange.
			RegisterService.getService().getContentResolver()
				.registerContentObserver(Contacts.CONTENT_URI, true, mContactContentObserver);

			uiEngine = RegisterService.getService().getUIEngine();
			if (uiEngine != null)
			{
				if(mPeUIEngine == null)
				{
					getPeUIEngine();
					if(mPeUIEngine != null)
					{
						mPeUIEngine.addIMObserver(this);
						mPeUIEngine.addUIEngineObserver(this);	
					}
				}
				else 
				{
					mPeUIEngine.addIMObserver(this);
					mPeUIEngine.addUIEngineObserver(this);	
				}
			}
		}
	}
	
	/**
	 * Add the enterprise contact if it doesnt exist.
	 * If it exists, add any of its phone numbers that are missing
	 */
	@SuppressLint("InlinedApi")
	public void addOrUpdateEnterpriseContact(Context context) 
	{
		//Check contact exists:
		int contactId = -1;
		int rawContactId = -1;
		boolean hasCellAccessNumber = false;
		boolean hasHandOverNumber = false;
		boolean hasReverseAccessNumber = false;
		
		// The three numbers come from the call-control config group, and each one is checked and
		// inserted independently.
		String cellAccessNumber  = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_ACCESSNUMBER, "");
		String handOverNumber  = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_HANDOVERNUMBER, "");
		String reverseAccessNumber  = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER, "");
		
		ContentResolver resolver = context.getContentResolver();
		// Takes the first Data row whose DATA1 equals the enterprise name, which gives both the
		// aggregate contact ID and the raw contact ID that new phone rows must point to.
		Cursor cur = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.DATA1 + " = ?", new String[] {ENTERPRISE_CONTACT_NAME}, null);
		if (cur != null) {
			
			if (cur.moveToNext()) {
				contactId = cur.getInt(0);
				rawContactId = cur.getInt(1);
			}
			cur.close();
		}
		
		
		// Existing contact: only the numbers it lacks are added. Comparison is exact string
		// equality, so a stored number in a different format counts as missing and is inserted
		// again.
		if(contactId > 0)
		{
			cur = resolver.query( Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

			if (cur != null) 
			{
				while (cur.moveToNext()) 
				{
					String enterpriseNumber = cur.getString(cur.getColumnIndex(Phone.NUMBER));

					if(cellAccessNumber.equals(enterpriseNumber)) hasCellAccessNumber = true;
					if(handOverNumber.equals(enterpriseNumber)) hasHandOverNumber = true;
					if(reverseAccessNumber.equals(enterpriseNumber)) hasReverseAccessNumber = true;
				}

				cur.close();
			}
			// Each missing number becomes a mobile-type Phone row on the found raw contact, and
			// all of them go into one batch.
			ArrayList<ContentProviderOperation> numberOps = new ArrayList<ContentProviderOperation>(); 
			if(!hasCellAccessNumber){
				numberOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId) 
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, cellAccessNumber)
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			}
			if(!hasHandOverNumber)
			{
				numberOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId) 
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, handOverNumber)
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			}
			if(!hasReverseAccessNumber)
			{
				numberOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId) 
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, reverseAccessNumber)
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			}
			
			// When all three numbers are present the batch is empty and no provider call is made.
			if(numberOps.size() > 0)
			{
				AxLog.i("ContactManager.addOrUpdateEnterpriseContact contactId:" + contactId + " - rawContactId:" + rawContactId + "\n");
				try {
					// A failed batch is only logged; the next call checks again from scratch.
					resolver.applyBatch(ContactsContract.AUTHORITY, numberOps);
				} catch (Exception e) {
					AxLog.i("ContactManager.addOrUpdateEnterpriseContact Failed - error: " + e.getMessage() + "\n");

				}
			}
		}
		else
		{
			AxLog.i("ContactManager.addOrUpdateEnterpriseContact enterprise not exists, create new\n");
			// New contact: a raw contact with null account type and name, then a display-name row
			// and three phone rows. Each of these rows uses a back reference to operation 0 to get
			// the new raw contact ID.
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					 .withValue(RawContacts.ACCOUNT_TYPE, null)
					 .withValue(RawContacts.ACCOUNT_NAME, null)
			         .build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0) 
			         .withValue(Data.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE)
			         .withValue(StructuredName.DISPLAY_NAME, ENTERPRISE_CONTACT_NAME)
					 .build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0) 
					 .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					 .withValue(Phone.NUMBER, cellAccessNumber)
					 .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0) 
					 .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					 .withValue(Phone.NUMBER, handOverNumber)
					 .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0) 
					 .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					 .withValue(Phone.NUMBER, reverseAccessNumber)
					 .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			try {
				resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (Exception e) {
				AxLog.i("ContactManager.addOrUpdateEnterpriseContact Failed - error: " + e.getMessage() + "\n");
			}

		}
	}

	/**
	 * The thread currently loading the contacts in the background, if any
	 */
	private ThreadLoadContact contactLoader = null;
	
	/**
	 * Starts the single loader thread. The loader takes ownership of the result set and closes it
	 * when it finishes. Both callers in this class pass restartIfRunning false, so a load already
	 * in progress wins.
	 */
	private synchronized void startBackgroundLoading(ContactSearchResultSet contacts, boolean restartIfRunning) {
		if (contactLoader != null) {
			if (restartIfRunning) {
				AxLog.d("ContactManager.startBackgroundLoading(): Aborting already running background loading. contactloader=%s\n", contactLoader);
				// The old thread checks its interrupt flag after each contact. The wait for it is
				// capped at 500 ms, and the new loader replaces it whether or not it has stopped;
				// its later onContactsLoaded is then ignored because it is no longer
				// contactLoader.
				contactLoader.interrupt();
				
				try {
					contactLoader.join(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			} else {
				AxLog.d("ContactManager.startBackgroundLoading(): Ignoring, already loading.\n");
				// The result set would otherwise never be closed, since no loader thread takes it.
				if (contacts != null) {
					contacts.close();
				}
				return;
			}
		}

		AxLog.d("ContactManager.startBackgroundLoading(): Starting background thread to load contacts.\n");
		contactLoader = new ThreadLoadContact(contacts);
		contactLoader.start();
		contactsNeedReloading = false;
	}

	/**
	 * Retrieve unique ContactItems that have an IM address or phone numbers, as requested
	 */
	public synchronized ArrayList<ContactItem> getUniqueNameContacts(boolean includePhoneNumbers, boolean includeImAddresses){
		// Each cached item is added at most once; an item with a buddy URI is accepted on the IM
		// test before the phone test is tried.
		ArrayList<ContactItem> listContactItem = new ArrayList<ContactItem>();

		for(ContactItem c: mNameToContactMap.values()){
			if (includeImAddresses && c.isHasBuddy() && c.getPeUIBuddy() != null &&
					!TextUtils.isEmpty(c.getPeUIBuddy().getUri()))
				listContactItem.add(c);
			else if (includePhoneNumbers && c.getPhoneEntries() != null && c.getPhoneEntries().size() > 0)
				listContactItem.add(c);
		}

		return listContactItem;
	}
	
	/**
	 * Get Pe UI Engine
	 */
	private void getPeUIEngine(){
		// Caches the presence engine on first success; it stays null while the service or UI
		// engine is missing.
		if(mPeUIEngine == null)
		{
			final RegisterService service = RegisterService.getService();
			if(service != null)
			{
				RADialerUIEngine uiEngine = service.getUIEngine();
				if(uiEngine != null)
				{
					mPeUIEngine = uiEngine.getPeUIEngine();
				}
			}
		}
	}

	/**
	 * Clear the contact ID of the cached contact with the same name
	 */
	public synchronized void deleteSelfLocalContact(ContactItem contactItem){
		// Looks up the cached item by the given item's display name. That item stays in both maps,
		// but with a null ID, so findContactByNumber skips it and participants can no longer match
		// it by ID.
		if(contactItem != null){
			final String name = contactItem.getDisplayName();
			ContactItem item = mNameToContactMap.get(name);
			if (item != null) {
				item.setContactId(null);
				mNameToContactMap.put(name, item);
			}
		}
	}
	
	/**
	 * Goes to the provider for the current display name and then to the name cache; an unknown ID
	 * gives an empty name and so null.
	 */
	public ContactItem findContactByContactId(Long contactId){
		final String displayName = getContactByContactId(contactId);
		return TextUtils.isEmpty(displayName) ? null : findContactByName(displayName);
	}

	/**
	 * Query the ContactItem by name
	 */
	public synchronized ContactItem findContactByName(final String displayName){
		return mNameToContactMap.get(displayName);
	}
	
	/**
	 * Returns the first cached name for the normalized number whose item has a contact ID.
	 * Example: a number mapped to ["Ann", "Bob"] where Ann is a buddy-only item with a null ID
	 * returns Bob. It returns null if the number is unknown or no item has an ID.
	 */
	public synchronized ContactItem findContactByNumber(String number){
		ContactItem contactItem = null;
        number = PhoneNumberUtils.normalize(number);
        
        if (isPhoneNumberExisted(number)) {
            List<String> nameContacts = findListContactNameByNumber(number);
            int size = nameContacts.size();
            
            for(int i = 0; i < size; i++){
                String displayName = nameContacts.get(i);
                ContactItem item = mNameToContactMap.get(displayName);
                
                //skip entries without a contact ID
                if(item != null && item.getContactId() != null){
                    contactItem = item;
                    break;
                }
            }
        }
		return contactItem;
	}
	
	/**
	 * A buddy whose display name matches no cached contact gets a name-only item with a null
	 * contact ID, so buddies still show up in lookups and IM search.
	 */
	public synchronized ContactItem ensureBuddyHasContact(PeUIBuddy buddy){
		ContactItem contactItem = null;
		if(buddy != null){
			contactItem = findContactByName(buddy.getDisplayName());				
			if(contactItem != null){
				associateBuddyWithContact(buddy, contactItem);
			}
			else{
				final String displayName = buddy.getDisplayName();
				contactItem = new ContactItem();
				contactItem.setDisplayName(displayName);
				contactItem.setContactId(null);
				associateBuddyWithContact(buddy, contactItem);
				addContact(contactItem);
			}
		}
		return contactItem;
	}

	/**
	 * Stores the item and indexes its keywords; the two steps belong together so lookups and
	 * search trees stay consistent.
	 */
	private void addContact(ContactItem contactItem){
		mNameToContactMap.put(contactItem.getDisplayName(), contactItem);
		addSearchNames(contactItem);
	}
	
	/**
	 * Get ContactItem List and save to HashMap collection,
	 * if the ContactItem already exist in the mNameToContactMap then just update it.
	 * @param contactEntry
	 */
	public synchronized ContactItem addNewContact(ContactSearchManager.ContactEntry contactEntry) {
		
		// Reuses the cached item with the same display name, or creates one, then copies the
		// entry's ID, name and photo. It reloads the phone numbers from the provider and indexes
		// the item. This runs on the loader thread under the manager's monitor for each contact,
		// which lets other synchronized calls run between contacts.
		final long contactId = contactEntry.getId();
		final String displayName = contactEntry.getName();
		ContactItem contactItem = findContactByName(displayName);
		boolean newEntry = (contactItem == null);
		
		if (contactItem == null) {
			contactItem = new ContactItem();
		}
			
		contactItem.setContactId(contactId);
		contactItem.setDisplayName(displayName);
		contactItem.setPhotoId(contactEntry.getPhotoId());
		contactItem.setPhotoURI(contactEntry.getPhotoURI());
			
 			//Query the phone for the contactid again
		ContentResolver cr = mContext.getContentResolver();
		List<PhoneEntry> phoneEntries = retrievePhoneNumbers(cr, contactId);
			
		contactItem.setPhoneEntries(phoneEntries);
			
		if (newEntry) {
			addContact(contactItem);
		} else {
			addSearchNames(contactItem);
		}
		
		// Every number is recorded against this display name so findContactByNumber and voicemail
		// matching can find it.
		updateNumberToContactMap(phoneEntries, displayName);
		return contactItem;
	}
	
	private void clearSearchNames() {
		uniqueSearchNamesWithPhoneNumbers.clear();
		uniqueSearchNamesWithImAddresses.clear();
		uniqueSearchNamesWithoutPhoneOrImAddress.clear();
	}
	
	/**
	 * Delete search name contact relation ship
	 * @param contactItem
	 */
	private void removeSearchNames(ContactItem contactItem){
		// Must derive exactly the keys addSearchNames derived. A key that is not found is skipped,
		// but a key that differs would leave a stale reference and weight in the index.
		boolean hasPhoneNumbers = false;
		if (contactItem.getPhoneEntries() != null) {
			for (PhoneEntry entry : contactItem.getPhoneEntries()) {
				hasPhoneNumbers = true;
				String phone = PhoneNumberUtils.normalize(entry.getPhoneNumber());
				removeSearchName(phone, contactItem, uniqueSearchNamesWithPhoneNumbers);
				
				// Example: "+14155550123" also drops "14155550123" and the national significant
				// number "4155550123". Parsing with a null region only works because the number
				// starts with '+'.
				if (phone.startsWith("+")) {
					String phoneNoPlus = phone.substring(1);
					removeSearchName(phoneNoPlus, contactItem, uniqueSearchNamesWithPhoneNumbers);
					
					//Now tryto get the national number
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				
					try {
						PhoneNumber numberProto = phoneUtil.parse(phone, null);
						String nationalSignificationNumber = phoneUtil.getNationalSignificantNumber(numberProto);
						removeSearchName(nationalSignificationNumber, contactItem, uniqueSearchNamesWithPhoneNumbers);
					} catch (NumberParseException e) {
						//Ignore
					}
				}
			}
		}
		
		boolean hasImAddress = false;
		final PeUIBuddy buddy = contactItem.getPeUIBuddy();
			if(buddy != null && !TextUtils.isEmpty(buddy.getUri()))
			{
				hasImAddress = true;
				removeSearchName(buddy.getUri(), contactItem, uniqueSearchNamesWithImAddresses);
			}

		boolean hasName = !TextUtils.isEmpty(contactItem.getDisplayName());
			
		if (hasName) {
			String[] nameParts = contactItem.getDisplayName().split("\\s+");
				
			if (hasImAddress) {
				removeSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithImAddresses);

				for (String namePart : nameParts) {
					removeSearchName(namePart, contactItem, uniqueSearchNamesWithImAddresses);
				}
			}
			
			if (hasPhoneNumbers) {
				removeSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithPhoneNumbers);
				for (String namePart : nameParts) {
					removeSearchName(namePart, contactItem, uniqueSearchNamesWithPhoneNumbers);
				}
			}
			
			if (!hasImAddress && !hasPhoneNumbers) {
				removeSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithoutPhoneOrImAddress);
				for (String namePart : nameParts) {
					removeSearchName(namePart, contactItem, uniqueSearchNamesWithoutPhoneOrImAddress);
				}
			}
		}
	}

	/**
	 * create contact search name list
	 * @param contactItem
	 */
	private void addSearchNames(ContactItem contactItem) {
		// Example: "Ann Lee" with one phone number adds "ann lee", "ann", "lee" and the number's
		// variants to the phone index. With a buddy URI as well, the name keys are added to the IM
		// index too. The third index receives the name keys only when the item has neither.
		boolean hasPhoneNumbers = false;
		
		if (contactItem.getPhoneEntries() != null) {
			for (PhoneEntry entry : contactItem.getPhoneEntries()) {
				hasPhoneNumbers = true;
				String phone = PhoneNumberUtils.normalize(entry.getPhoneNumber());
				addSearchName(phone, contactItem, uniqueSearchNamesWithPhoneNumbers);
				
				// Variants are added only for international numbers, so typing digits without the
				// '+' or without the country code still matches.
				if (!TextUtils.isEmpty(phone) && phone.startsWith("+")) {
					String phoneNoPlus = phone.substring(1);
					addSearchName(phoneNoPlus, contactItem, uniqueSearchNamesWithPhoneNumbers);
					
					//Now tryto get the national number
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					
					try {
						PhoneNumber numberProto = phoneUtil.parse(phone, null);
						String nationalSignificationNumber = phoneUtil.getNationalSignificantNumber(numberProto);
						addSearchName(nationalSignificationNumber, contactItem, uniqueSearchNamesWithPhoneNumbers);
					} catch (NumberParseException e) {
						//Ignore
					}
				}
			}
		}
		
		boolean hasImAddress = false;
		final PeUIBuddy buddy = contactItem.getPeUIBuddy();
			if(buddy != null && !TextUtils.isEmpty(buddy.getUri()))
			{
				hasImAddress = true;
				addSearchName(buddy.getUri(), contactItem, uniqueSearchNamesWithImAddresses);
			}
		
		boolean hasName = !TextUtils.isEmpty(contactItem.getDisplayName());
			
		if (hasName) {
			String[] nameParts = contactItem.getDisplayName().split("\\s+");
			
			if (hasImAddress) {
				addSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithImAddresses);

				for (String namePart : nameParts) {
					addSearchName(namePart, contactItem, uniqueSearchNamesWithImAddresses);
				}
			}
			
			if (hasPhoneNumbers) {
				addSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithPhoneNumbers);
				for (String namePart : nameParts) {
					addSearchName(namePart, contactItem, uniqueSearchNamesWithPhoneNumbers);
				}
			}
			
			if (!hasImAddress && !hasPhoneNumbers) {
				addSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithoutPhoneOrImAddress);
				for (String namePart : nameParts) {
					addSearchName(namePart, contactItem, uniqueSearchNamesWithoutPhoneOrImAddress);
				}
			}
		}
	}
	
	/**
	 * Adds only the IM-index keys; used when a buddy is attached to an item that may already be
	 * indexed by phone.
	 */
	private void addBuddySearchNames(ContactItem contactItem){
		final PeUIBuddy buddy = contactItem.getPeUIBuddy();
		if(buddy != null && !TextUtils.isEmpty(buddy.getUri())){
			addSearchName(buddy.getUri(), contactItem, uniqueSearchNamesWithImAddresses);
			final String[] nameParts = contactItem.getDisplayName().split("\\s+");
			addSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithImAddresses);
			for (String namePart : nameParts) {
				addSearchName(namePart, contactItem, uniqueSearchNamesWithImAddresses);
			}
		}
	}
	
	/**
	 * Reads the item's current buddy URI, so it must run before the buddy is replaced, or the old
	 * keys stay in the IM index.
	 */
	private void removeBuddySearchNames(ContactItem contactItem){
		final PeUIBuddy buddy = contactItem.getPeUIBuddy();
			if(buddy != null && !TextUtils.isEmpty(buddy.getUri()))
			{
				removeSearchName(buddy.getUri(), contactItem, uniqueSearchNamesWithImAddresses);
				final String[] nameParts = contactItem.getDisplayName().split("\\s+");
				removeSearchName(contactItem.getDisplayName(), contactItem, uniqueSearchNamesWithImAddresses);
				for (String namePart : nameParts) {
					removeSearchName(namePart, contactItem, uniqueSearchNamesWithImAddresses);
				}
			}
		}
	
	/**
	 * Keys are lowercased as in addSearchName. One occurrence of the item is removed and the
	 * weight drops by one, and a key whose list becomes empty is deleted.
	 */
	private void removeSearchName(String name, ContactItem contactItem, HashMap<String, WeightAndObject<ArrayList<ContactItem>>> collection) {
		if (!TextUtils.isEmpty(name)) {
			name = name.toLowerCase();
			
			if (collection.containsKey(name)) {
				WeightAndObject<ArrayList<ContactItem>> value = collection.get(name);
				value.weight--;
				value.object.remove(contactItem);
				
				if (value.object.isEmpty())
					collection.remove(name);
			}
		}
	}

	/**
	 * Add search name contact relation ship
	 */
	private void addSearchName(String name, ContactItem contactItem, Map<String, WeightAndObject<ArrayList<ContactItem>>> collection) {
		// Each add raises the weight by one and appends the item. Example: two contacts with the
		// part "Ann" give key "ann" weight 2 with two items. An empty or null key is ignored.
		if (!TextUtils.isEmpty(name)) {
			name = name.toLowerCase();
			WeightAndObject<ArrayList<ContactItem>> value;
			
			if (collection.containsKey(name)) {
				value = collection.get(name);
			} else {
				value = new WeightAndObject<ArrayList<ContactItem>>();
				value.weight = 0;
				value.object = new ArrayList<ContactItem>();
				collection.put(name, value);
			}
			value.weight++;
			value.object.add(contactItem);
		}
	}

	/**
	 * Query the display name of a contact by its contact ID
	 */
	private String getContactByContactId(Long contactId){
		// Returns an empty string, not null, when the ID is null or no contact row matches.
		String displayName = "";
		if(contactId != null){
			final String selection = Contacts._ID + " = ? ";
			Cursor cur = mContext.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts.DISPLAY_NAME },
					selection,
					new String[] {contactId.toString()},
					null);
			if(cur != null){
				if(cur.moveToFirst()){
					displayName = cur.getString(0);
				}
				cur.close();
			}
		}
		return displayName;
	}

	/**
	 * Query contact by displayName
	 */
	private Long getContactIdByDisplayName(String displayName){
		// Returns -1 when nothing matches. LIKE treats '%' and '_' in the name as wildcards, and
		// SQLite's LIKE ignores ASCII case.
		Long contactId = (long)-1;
		if(!TextUtils.isEmpty(displayName)){
			String selection = Contacts.DISPLAY_NAME + " like ? ";
			Cursor contactCur = mContext.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID },
					selection,
					new String[] {displayName},
					null);
			if(contactCur != null){
				if(contactCur.moveToFirst()){
					contactId = contactCur.getLong(0);
				}
				contactCur.close();
			}
		}
		return contactId;
	}


	
	/**
	 * Re-associate all presence buddies with their contacts
	 */
	public synchronized void updateContactsByPresence() {
		// First detaches every buddy from every item, then re-attaches each current buddy by
		// display name. Buddies that match no name get a new name-only item.
		List<PeUIBuddy> listBuddy = getListBuddy();
		updateNoBuddy();
		
		if(listBuddy != null)
		{
			int sizeBuddy = getSizeListBuddy(listBuddy);
			for (int i = 0; i < sizeBuddy; i++) {
				PeUIBuddy buddy = listBuddy.get(i);
				
				String displayName = buddy.getDisplayName();
				ContactItem contactItem = findContactByName(displayName);
				if (contactItem != null) {
					associateBuddyWithContact(buddy, contactItem);
				} else {
					ensureBuddyHasContact(buddy);
				}
			}
		}
	}
	
	/**
	 * If the buddy has been deregistered but is still a member of the contact list, the contact should no longer
	 * be associated with it.
	 * If the buddy is a new buddy, the contact should be associated with it.
	 * If the buddy has changed, the new buddy should replace the existing one.
	 */
	private void associateBuddyWithContact(PeUIBuddy buddy, ContactItem contactItem){
		// Buddies are compared by reference. A different object with the same URI keeps the old
		// buddy and its index entries unchanged. A different URI, or a null buddy, removes the old
		// IM keys before the new buddy is set and indexed.
		final PeUIBuddy oldBuddy = contactItem.getPeUIBuddy();
		if (oldBuddy != buddy) {
			if (oldBuddy != null) {
				if (buddy != null && TextUtils.equals(oldBuddy.getUri(), buddy.getUri()))
					return;
					removeBuddySearchNames(contactItem);
			}
			
			contactItem.setPeUIBuddy(buddy);
			contactItem.setHasBuddy(buddy != null);
			
			if (buddy != null) {
				addBuddySearchNames(contactItem);
			}
		}
	}

//
// PRESENCE BUDDY LIST FETCHING METHODS
//

//
//  This gets the current presence context. Necessary to get the buddy list or buddy state.
//
private PresenceUIEngine getPeUiEngine()
{
	// Unlike getPeUIEngine, this looks the engine up on every call and does not cache it.
	PresenceUIEngine engine = null;
	RegisterService s = RegisterService.getService();
	
	if (s != null)
	{
		RADialerUIEngine ui = s.getUIEngine();
		
		if (ui != null)
		{
			engine = ui.getPeUIEngine();
		}
	}
	
	return engine;
}

//
//  Gets the list of presence buddies, null if the presence engine is not available.
//

private List<PeUIBuddy> getListBuddy()
{
	// The returned list is the engine's own; callers here only read it.
	final PresenceUIEngine peUIEngine = getPeUiEngine();
	List<PeUIBuddy> listBuddy = null;
	
	if(peUIEngine != null)
	{
		listBuddy = peUIEngine.getBuddies();
	}
	else
	{
		AxLog.w("ContactManager.getListBuddy(): Failed. Presence UI engine not available.\n");
	}
	return listBuddy;
}

//
//  Gets the size of the current presence buddies list, 0 if no buddies.
//
private int getSizeListBuddy(List<PeUIBuddy> listBuddy)
{
	return listBuddy != null ? listBuddy.size() : 0;
}

//
//  signal all buddies of offline or not offline  
//
public synchronized void updateWhenPresenceOffline(boolean logoff) {
	// Items without a PeUIBuddy are skipped.
	Iterator<ContactItem> iterator = mNameToContactMap.values().iterator();

	// Items without a buddy are skipped.
	while (iterator.hasNext()) {
		ContactItem contactItem = (ContactItem) iterator.next();

		if (contactItem.getPeUIBuddy() != null) {
			contactItem.getPeUIBuddy().setLogoff(logoff);
		}
	}

}

//
// CHAT THREAD METHODS
//

/*
Update the new message flags and the participants of every IM session from the current contacts.
*/
public void synchronizeContactsAndSessions()
{
	// Walks every IM session and, for each, refreshes the new-message flag and the participants'
	// contact links. The helpers take the manager's monitor only for short steps; callers that are
	// themselves synchronized hold it for the whole walk.
	IMDatabase imdb = IMDatabase.getInstance();
	Cursor c = imdb.getAllIMSessions();

	if (c != null)
	{
		if (c.moveToFirst())
		{
			do
			{
				// The session's record ID keys both the last-message lookup and the participant
				// lookup.
				long dbID = c.getLong(c.getColumnIndex("_id"));

				updateNewMessageFlagForContactInIMSession(dbID);
				updateSessionParticipants(dbID);
			}
			while (c.moveToNext());
		}
		
		c.close();
	}
	
	imdb.closeDatabase();
}

/**
 * Get a list of participants from a given session using the record ID. Participants with a contact ID
 * get their display name refreshed, or lose the contact ID if the contact is gone. Participants without
 * a contact ID are matched by phone number, then by display name, then by buddy name.
 * 
 * @param dbID
 */
private void updateSessionParticipants(long dbID) {
	// Participants with a contact ID get their name refreshed, or lose the ID when the contact is
	// gone. The others are matched first by normalized SMS number, then by display name, then by
	// the buddy name for their URI; the first match that succeeds stops the search. Only
	// participants that changed are written back.
	IMDatabase db = IMDatabase.getInstance();
	List<Participant> participants = db.getParticipantsBySessionDBID(dbID);
	
	for (Participant participant : participants) {
		boolean updated = false;
		Long contactId = participant.getContactId();
		
		if (contactId != null) {
			synchronized(this) {
				ContactItem contact = findContactByContactId(contactId);

				if (contact != null) {
					String displayName = contact.getDisplayName();
					
					if (!TextUtils.isEmpty(displayName) && !displayName.equals(participant.getDisplayName())) {
						AxLog.i("ContactManager.updateSessionParticipants(): Updating name for session participant. displayName='%s' contactId=%s\n",
								displayName, contactId.toString());
						participant.setDisplayName(displayName);
						updated = true;
					}
				} else {
					AxLog.i("ContactManager.updateSessionParticipants(): Contact removed. Removing contact ID from session participant. displayName='%s' contactId=%s\n",
							participant.getDisplayName(), contactId.toString());
					participant.setContactId(null);
					updated = true;
				}
			}
		} else {
			String num = PhoneNumberUtils.normalize(participant.getSmsPhoneNumber());
			String displayName = participant.getDisplayName();
			
			if (!TextUtils.isEmpty(num)) {
				synchronized(this) {
					List<String> contacts = mNumberToContactMap.get(num);
					
					// When several names share the number, the first one wins, which is the first
					// name recorded for it. The chosen item's ID may be null for a buddy-only
					// item, and the name is still copied.
					if (contacts != null && contacts.size() > 0) {
						displayName = contacts.get(0);
						ContactItem contact = mNameToContactMap.get(displayName);
						contactId = contact != null ? contact.getContactId() : null;
						
						if (contacts.size() > 1) {
							AxLog.i("ContactManager.updateSessionParticipants(): Multiple contacts found for phone number, picking the first one. count=%d displayName='%s' contactId=%s phoneNumber=%s\n",
									contacts.size(), displayName, (contactId != null ? contactId.toString() : "null"), num);
						} else {
							AxLog.i("ContactManager.updateSessionParticipants(): Found contact for phone number. displayName='%s' contactId=%s phoneNumber=%s\n",
									displayName, (contactId != null ? contactId.toString() : "null"), num);
						}
						
						participant.setContactId(contactId);
						participant.setDisplayName(displayName);
						updated = true;
					}
				}
			}
			
			if (!updated && !TextUtils.isEmpty(displayName)) {
				synchronized(this) {
					ContactItem contact = mNameToContactMap.get(displayName);

					if (contact != null) {
						contactId = contact.getContactId();
						AxLog.i("ContactManager.updateSessionParticipants(): Found contact with same display name. displayName='%s' contactId=%s\n",
								displayName, (contactId != null ? contactId.toString() : "null"));
						participant.setContactId(contactId);
						updated = true;
					}
				}
			}
			
			if (!updated) {
				String uri = participant.getUri();
				
				if (!TextUtils.isEmpty(uri)) {
					// The buddy name comes from the presence engine before the monitor is taken,
					// and only the map lookup runs under the lock.
					String buddyName = mPeUIEngine.getBuddyNameByUri(uri);
					
					synchronized(this) {
						ContactItem contact = mNameToContactMap.get(buddyName);
						
						if (contact != null) {
							contactId = contact.getContactId();
							AxLog.i("ContactManager.updateSessionParticipants(): Found contact with same buddy name. buddyName='%s' contactId=%s buddyUri=%s\n",
									buddyName, (contactId != null ? contactId.toString() : "null"), uri);
							participant.setContactId(contactId);
							participant.setDisplayName(buddyName);
							updated = true;
						}
					}
				}
			}
		}
		
		if (updated) {
			db.updateParticipant(participant);
		}
	}
}

/**
 * Sets the contact's new-IM flag from whether the session's last message is new. The sender is
 * looked up by contact ID first, then by display name, and messages whose sender ID is -3 are
 * skipped.
 */
public void updateNewMessageFlagForContactInIMSession(long dbID)
{
	IMDatabase imdb = IMDatabase.getInstance();
	final IMMessage message = imdb.getLastMessage(dbID);
	
	if (message != null)
	{
		if(message.getFromID() != -3L)
		{
			Participant participant = imdb.getParticipantByDBID(message.getFromID());
	
			if (participant != null)
			{
				synchronized(this) {
					ContactItem contact = null;
					
					if(participant.getContactId() != null)
					{
						contact = findContactByContactId(participant.getContactId());
					}
					
					// If the contact is not found, check if the name matches.
					if(contact == null)
					{
						final String displayName = participant.getDisplayName();
						
						if(!TextUtils.isEmpty(displayName))
						{
							contact = findContactByName(displayName);
						}
					}
	
					if(contact != null)
					{
						contact.setIsNewIM(message.isNew());
					}
				}
			}
		}
	}
	
	imdb.closeDatabase();
}

//
// VOICE MAIL CHANGE CONTACT LIST FIELD
//
public synchronized void updateCMChangeVM(Vector<?> newRecords)
{
	// All voicemail flags are cleared first, so only entries in this batch can set them again.
	updateNoNewVoiceMail();
	final int size = newRecords.size();
	
	for (int i = 0; i < size; i++)
	{
		// Elements must be VoicemailEntry objects; any other type throws ClassCastException.
		VoicemailCommand.VoicemailEntry item = (VoicemailCommand.VoicemailEntry)newRecords.elementAt(i);

		final int flags = item.getFlags();
		
		// Only entries whose lowest flag bit is clear mark contacts. They are matched both by
		// caller name and by every cached name for the normalized caller number.
		if((flags & 1) == 0)
		{
			final String displayName = item.getCallerName();
			ContactItem contactItem = findContactByName(displayName);
			if(contactItem != null)
			{
				contactItem.setVoiceMail(true);
			}

			final String original_number = item.getCallerNumber();
			String number = PhoneNumberUtils.normalize(original_number);
			if(isPhoneNumberExisted(number))
			{
				List<String> nameContacts = findListContactNameByNumber(number);
				int sizeName = nameContacts.size();
				for(int j = 0; j < sizeName; j++)
				{
					String displayName1 = nameContacts.get(j);
					contactItem = findContactByName(displayName1);
					if(contactItem != null)
					{
						contactItem.setVoiceMail(true);
					}
				}
			}
		}
	}
}

public synchronized void updateNoNewVoiceMail()
{
	Iterator<ContactItem> iterator = mNameToContactMap.values().iterator();
	while (iterator.hasNext())
	{
		ContactItem contactItem = (ContactItem) iterator.next();
		if(contactItem != null)
		{
			contactItem.setVoiceMail(false);
		}
	}
}


	/**
	 * Runs at minimum priority and adds one contact at a time, so the monitor is free between
	 * contacts. The result set is always closed in finally, including on interrupt or exception.
	 */
	private class ThreadLoadContact extends Thread {
		long startTime = 0;
		private ContactSearchResultSet contacts;
		
		public ThreadLoadContact(ContactSearchResultSet contacts) {
			this.contacts = contacts;
			setPriority(MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			try
			{
				// An empty load still reports completion so waiters in waitForContactsLoaded are
				// released.
				if (contacts == null || contacts.getCount() == 0) {
					onContactsLoaded(this);
					return;
				}
				
				startTime = System.nanoTime();
				ContactEntry contact;
				// Rewinds the set so the moveToNext loop starts at the first row.
				contacts.moveToPosition(-1);
				
				while (contacts.moveToNext())
				{
					contact = contacts.getObject();
					addNewContact(contact);
					
					// Thread.interrupted clears the flag. An interrupted load returns without
					// calling onContactsLoaded, so isContactsLoaded and the observers stay
					// unchanged.
					if (Thread.interrupted())
					{
						long duration = System.nanoTime() - startTime;
						AxLog.d("ContactManager.LoadContactsThread.run(): Interrupted. Aborting. duration=%dms\n", Long.valueOf(duration / 1000000));
						return;
					}
				}
				
				long loadDuration = System.nanoTime() - startTime;
				AxLog.d("ContactManager.LoadContactsThread.run(): Synchronizing contacts and sessions. loadDuration=%dms\n", Long.valueOf(loadDuration / 1000000));
				synchronizeContactsAndSessions();
				long duration = System.nanoTime() - startTime;
				long syncDuration = duration - loadDuration;
				AxLog.d("ContactManager.LoadContactsThread.run(): Successfully completed. totalDuration=%dms syncDuration=%dms\n",
						Long.valueOf(duration / 1000000),
						Long.valueOf(syncDuration / 1000000));
				onContactsLoaded(this);
			} finally {
				if (contacts != null) {
					contacts.close();
				}
			}
		}
	}

	/**
	 * Periodically reload the contacts when they have been flagged for reloading
	 */
	private class RefreshContactsTimerTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the Timer thread and does nothing unless a reload was flagged. The contact
			// search with an empty query runs outside the monitor, and only the hand-off to the
			// loader is synchronized.
			if (contactsNeedReloading){
				final Context context = RegisterService.getService();
				if(context != null){
					AxLog.i("ContactManager.RefreshContactsTimerTask.run(): Reloading contacts.\n");
					long startTime = System.nanoTime();
					ContactSearchResultSet results = ContactSearchManager.doContactSearch("", context);
					long searchDuration = System.nanoTime() - startTime;
					AxLog.d("ContactManager.RefreshContactsTimerTask().run(): Starting background thread to refresh contacts. results.count=%d searchDuration=%dms\n",
							Integer.valueOf(results == null ? 0 : results.getCount()),
							Long.valueOf(searchDuration / 1000000)
							);
					synchronized (ContactManager.this) {
						// Search names are cleared only when no loader is running, because
						// startBackgroundLoading drops the new results if one is; clearing then
						// would empty the index while that loader is still filling it.
						if (contactLoader == null) {
							clearSearchNames();
						}
						startBackgroundLoading(results, false);
					}
				}
			}
		}
	}

	public class ContactContentObserver extends ContentObserver
	{
		public ContactContentObserver()
		{
			// With no Handler, onChange runs on whichever thread delivers the notification.
			super(null);
		}
	
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			
			if (ignoreContactChanges) {
				AxLog.d("ContactManager.ContactContentObserver.onChange(): Ignoring this change.\n");
				return;
			}
			
			AxLog.d("ContactManager.ContactContentObserver.onChange(): Flagging contacts for reloading. selfChange=%s\n",
					selfChange ? "true" : "false");
			// Only flags the change; the reload happens on the next timer tick or through
			// reloadContactsIfNeeded.
			contactsNeedReloading = true;
		}
	};
	
	public void reloadContactsIfNeeded() {
		if (contactsNeedReloading) {
			AxLog.i("ContactManager.reloadContactsIfNeeded(): Reloading contacts.\n");
			reloadAllContacts();
		}
	}
	
	/**
	 * Cancels any search this manager started before and starts a new local contact search; its
	 * results arrive in onSearchResults.
	 */
	public void reloadAllContacts() {
		if (RegisterService.getService() != null) {
			GlobalSearchManager gsm = GlobalSearchManager.getInstance();
			gsm.cancelSearch(this);
			AxLog.i("ContactManager.reloadAllContacts(): Triggering search to reload all contacts.\n");
			gsm.search(RegisterService.getService(), this, LOCAL_CONTACTS_SEARCH, "");
		}
	}
	
	public boolean getIgnoreContactChanges() {
		return ignoreContactChanges;
	}

	public void setIgnoreContactChanges(boolean b) {
		ignoreContactChanges = b;
	}
	
	/**
	 * Takes effect once. It needs a running service and leaves no trace when there is none, so it
	 * can be called again later. The reload flag is set so the first tick after 15 s performs the
	 * initial load.
	 */
	public void initialize() {
		if (!initializing && !initialized) {
			if (RegisterService.getService() != null) {
				initializing = true;
				contactsNeedReloading = true;
				RefreshContactsTimerTask timerTask = new RefreshContactsTimerTask();
				refreshTimer = new Timer();
				refreshTimer.schedule(timerTask, CONTACT_FIRST_LOAD_DELAY_MILLISECONDS, CONTACT_MIN_RELOAD_INTERVAL_MILLISECONDS);
			}
		}
	}

	public void cancelSearchContact() {
		GlobalSearchManager.getInstance().cancelSearch(this);
	}
	
	@Override
	public void onSearchResults(SearchType type, SearchResultSet<?> results, SearchError error) {
		// Only local contact results are loaded. This callback owns the result sets, so those of
		// any other search type are closed here.
		if (type == LOCAL_CONTACTS_SEARCH) {
			AxLog.d("ContactManager.onSearchResults(): Starting background contact refresh. results.count=%d\n",
					Integer.valueOf(results == null ? 0 : results.getCount()));
			synchronized (this) {
				if (contactLoader == null) {
					clearSearchNames();
				}
				startBackgroundLoading((ContactSearchResultSet)results, false);
			}
		}
		else if (results != null) {
			results.close();
		}
	}
	
	private void notifyObservers(int reasonCode) {
		RADialerUIEngine engine = RADialerUIEngine.getInstance();
		
		if (engine != null) {
			engine.notifyContactManagerObservers(reasonCode);
		}
	}
	
	public void destroyContactManager() {
		if (sessionHost != null) {
			sessionHost = null;
		}
		
		if (mVoicemailCommand != null) {
			mVoicemailCommand = null;
		}
	}
	
	/**
	 * Returns an empty list, never null, when the contact has no phone rows or the query returns
	 * no cursor.
	 */
	private List<PhoneEntry> retrievePhoneNumbers(ContentResolver cr, long contactId) {
		List<PhoneEntry> phoneEntries = new ArrayList<PhoneEntry>();
		final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";
		
		Cursor cursor = cr.query(
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			PHONE_PROJECTION, 
			selection,
			new String[]{String.valueOf(contactId)}, 
			null);
												
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					PhoneEntry phone = new PhoneEntry(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2)
					);
					
					phoneEntries.add(phone);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return phoneEntries;
	}
	
	/**
	 * Adds the display name to the list for each non-empty normalized number unless it is already
	 * there. Example: "+1555" mapped to ["Ann"] becomes ["Ann", "Bob"] after Bob's load, and
	 * loading Ann again adds nothing.
	 */
	private void updateNumberToContactMap(List<PhoneEntry> phoneEntries, String displayName) {
		List<String> nameContacts = null;
		int size = phoneEntries.size();
		for (int i = 0; i < size; i++) {
			PhoneEntry phoneEntry = phoneEntries.get(i);
			String number = phoneEntry.getPhoneNumber();
			number = PhoneNumberUtils.normalize(number);

			if (!TextUtils.isEmpty(number)) {
				if (isPhoneNumberExisted(number)) {
					nameContacts = findListContactNameByNumber(number);
				} else {
					nameContacts = new ArrayList<String>();
				}
				if (!nameContacts.contains(displayName)) {
					nameContacts.add(displayName);
				}
				this.mNumberToContactMap.put(number, nameContacts);
			}
		}
	}

	//
	//  Removes the contact's phone numbers from the number to contact map.
	//
	private void removePhoneNumbers(ContactItem contactItem){
		// Removes this item's name from each of its numbers, and drops a number once no name is
		// left for it, so isPhoneNumberExisted stays false for unused numbers.
		if(contactItem != null &&
		(contactItem.getPhoneEntries() != null) && (contactItem.getPhoneEntries().size() != 0)){
			final List<PhoneEntry> phoneEntries = contactItem.getPhoneEntries();
			final String displayName = contactItem.getDisplayName();
			final int size = phoneEntries.size();
			for(int i = 0; i < size; i++){
				final PhoneEntry phoneEntry = phoneEntries.get(i);
				String number = phoneEntry.getPhoneNumber();
				number = PhoneNumberUtils.normalize(number);
				if(!TextUtils.isEmpty(number)){
					if(isPhoneNumberExisted(number)){
						final List<String> nameContacts = findListContactNameByNumber(number);
						nameContacts.remove(displayName);
						if(nameContacts.size() == 0){
							mNumberToContactMap.remove(number);
						}
					}
				}
			}
		}
	}

	/**
	 * Find the list of names which have the specified number
	 */
	public List<String> findListContactNameByNumber(String phoneNumber){
		// Expects an already normalized number. It returns the live list stored in the map, or
		// null when the number is unknown.
		return mNumberToContactMap.get(phoneNumber);
	}
	
	public boolean isPhoneNumberExisted(String phoneNumber){
		return mNumberToContactMap.containsKey(phoneNumber);
	}

	//
	//  Nullify the contact IDs and phone numbers of all contacts.
	//
	public synchronized void updateNoContact()
	{
		// Clears IDs and phone entries on every item; the keyword indexes and the number map are
		// left as they are.
		Iterator<ContactItem> iterator = mNameToContactMap.values().iterator();
		
		while (iterator.hasNext()){
			ContactItem contactItem = (ContactItem) iterator.next();
			
			if(contactItem != null){
				contactItem.setContactId(null);
				contactItem.setPhoneEntries(null);
			}
		}
	}
	
	public synchronized void updateNoBuddy(){
		Iterator<ContactItem> iterator = mNameToContactMap.values().iterator();
		
		while (iterator.hasNext()){
			ContactItem contactItem = (ContactItem) iterator.next();
			if(contactItem != null){
				// A new empty PeUIBuddy is set rather than null. updateWhenPresenceOffline calls
				// getPeUIBuddy() on every item.
				removeBuddySearchNames(contactItem);
				contactItem.setPeUIBuddy(new PeUIBuddy());
				contactItem.setHasBuddy(false);
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it affect number lookups.
	 */
	public HashMap<String, List<String>> getNumberToContactMap() {
		return mNumberToContactMap;
	}
	
	public void setNumberToContactMap(HashMap<String, List<String>> mNumberToContactMap) {
		this.mNumberToContactMap = mNumberToContactMap;
	}
	
	/**
	 * Called on the loader thread, outside the manager's monitor.
	 */
	public interface ContactsLoadedObserver {
		void onContactsLoaded();
	}

	public synchronized void addContactsLoadedObserver(ContactsLoadedObserver o) {
		observers.add(o);
	}

	public synchronized void removeContactsLoadedObserver(ContactsLoadedObserver o) {
		observers.remove(o);
	}

	/**
	 * Only the current loader may complete a load, so results from a replaced or shut-down thread
	 * are ignored. Observers are copied under the lock and called after it is released, so an
	 * observer can remove itself while being notified.
	 */
	private void onContactsLoaded(ThreadLoadContact thread) {
		ArrayList<ContactsLoadedObserver> observersToNotify;
		synchronized(this) {
			if (thread != contactLoader) {
				AxLog.d("ContactManager.onContactsLoaded(): Ignoring notification, it is from a stale thread. thread=%s contactLoader=%s\n");
				return;
			}
			
			isContactsLoaded = true;
			contactLoader = null;
			observersToNotify = new ArrayList<ContactsLoadedObserver>(observers);
			
			if (initializing) {
				initializing = false;
				initialized = true;
			}
		}
		
		if (observersToNotify.size() > 0) {
			AxLog.d("ContactManager.onContactsLoaded(): Notifying observers. count=%d\n",
					observersToNotify.size());
			
			for (ContactsLoadedObserver o : observersToNotify) {
				o.onContactsLoaded();
			}
		}
		
		// Finally broadcasts cmContactContentChanged to the UI engine's contact manager observers.
		onContactLoadCompleted();
	}

	public void waitForContactsLoaded() {
		// Blocks until a load completes, or returns at once if one already has. The local lock is
		// held before the observer is registered, so its notify cannot run until wait releases the
		// lock and cannot be lost. A caller that already holds the manager's monitor would keep
		// the loader from adding contacts.
		final Object lock = new Object();
			
		synchronized(lock) {
			synchronized(this) {
				if (isContactsLoaded) {
					return;
				}
				
				// One-shot observer that wakes up the waiting thread once the contacts are loaded.
				AxLog.d("ContactManager.waitForContactsLoaded(): Contacts not yet loaded. Blocking until they are.\n");
				observers.add(new ContactsLoadedObserver() {
					@Override
					public void onContactsLoaded() {
						removeContactsLoadedObserver(this);
						synchronized(lock) {
							lock.notify();
						}
					}
				});
			}
			
			try {
				lock.wait();
				AxLog.d("ContactManager.waitForContactsLoaded(): Contacts loaded. Proceeding.\n");
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the method returns even though no load has
				// finished.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public synchronized boolean isContactsLoaded() {
		return isContactsLoaded;
	}

	/**
	 * Merges the requested indexes and builds a SuggestTree from them. The map is copied under the
	 * monitor, while the tree is built outside it so searches don't block loading. Merging sums
	 * weights and joins item lists: "ann" with weight 2 in the phone index and 1 in the IM index
	 * becomes weight 3 with three items.
	 */
	public SuggestTree<ArrayList<ContactItem>> buildSearchTree(boolean includePhoneNumbers, boolean includeImAddresses, boolean includeOthers) {
		HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueNames = new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
		
		// Copy the search names while holding the lock; the tree itself is built outside of it.
		synchronized(this) {
			if (includePhoneNumbers) {
				uniqueNames.putAll(uniqueSearchNamesWithPhoneNumbers);
			}
			
			if (includeImAddresses) {
				HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueImNames =
					new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
				// Copies of the entries: addBuddies adds to them, and the manager's own index must
				// not grow with each build.
				for (Map.Entry<String, WeightAndObject<ArrayList<ContactItem>>> entry : uniqueSearchNamesWithImAddresses.entrySet()) {
					WeightAndObject<ArrayList<ContactItem>> copy = new WeightAndObject<ArrayList<ContactItem>>();
					copy.weight = entry.getValue().weight;
					copy.object = new ArrayList<ContactItem>(entry.getValue().object);
					uniqueImNames.put(entry.getKey(), copy);
				}
				// addBuddies reads the buddy list from the cached presence engine.
				addBuddies(uniqueImNames);
				
				if (uniqueNames.isEmpty()) {
					uniqueNames.putAll(uniqueImNames);
				} else {
					mergeMaps(uniqueNames, uniqueImNames);
				}
			}
			
			if (includeOthers) {
				if (uniqueNames.isEmpty()) {
					uniqueNames.putAll(uniqueSearchNamesWithoutPhoneOrImAddress);
				} else {
					mergeMaps(uniqueNames, uniqueSearchNamesWithoutPhoneOrImAddress);
				}
			}
		}
		
		AxLog.d("ContactManager.buildSearchTree(): Building search tree. unqueNames.size=%d includePhoneNumbers=%s includeImAddresses=%s includeOthers=%s\n",
				Integer.valueOf(uniqueNames.size()),
				includePhoneNumbers ? "true" : "false",
				includeImAddresses ? "true" : "false",
				includeOthers ? "true" : "false");
		
		long startTime = System.nanoTime();
		SuggestTree<ArrayList<ContactItem>> tree = new SuggestTree<ArrayList<ContactItem>>(MAX_HIT_COUNT, uniqueNames);
		long duration = System.nanoTime() - startTime;
		AxLog.d("ContactManager.buildSearchTree(): Search tree build completed. duration=%dms\n",
				Long.valueOf(duration / 1000000));
		
		return tree;
	}
	
	/**
	 * Adds each current buddy's display name and URI to the given copy. A buddy with no cached
	 * contact gets a temporary name-only item that is not stored in the manager. For a cached
	 * contact, its buddy is set on the shared item.
	 */
	private void addBuddies(HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueImNames) {
		ArrayList<PeUIBuddy> buddies = mPeUIEngine.getBuddies();
		
        for (PeUIBuddy buddy : buddies)
        {
        	if (buddy != null) {
            	final String displayName = buddy.getDisplayName();
            	ContactItem contact = findContactByName(displayName);
            	
            	if (contact == null) {
            		contact = new ContactItem();
            		contact.setDisplayName(displayName);
            	}

            	contact.setPeUIBuddy(buddy);
            	addSearchName(displayName, contact, uniqueImNames);
            	addSearchName(buddy.getUri(), contact, uniqueImNames);
            }
        }
	}
	
	/**
	 * Never changes the objects already in destination: a shared key gets a new merged entry,
	 * while a key found only in source shares the source's entry.
	 */
	private static void mergeMaps(HashMap<String, WeightAndObject<ArrayList<ContactItem>>> destination, HashMap<String, WeightAndObject<ArrayList<ContactItem>>> source) {
		for (Map.Entry<String, WeightAndObject<ArrayList<ContactItem>>> entry : source.entrySet()) {
        	String key = entry.getKey();
        	WeightAndObject<ArrayList<ContactItem>> sourceValue = source.get(key);
        	
        	if (destination.containsKey(key)) {
        		WeightAndObject<ArrayList<ContactItem>> value = destination.get(key);
        		WeightAndObject<ArrayList<ContactItem>> merged = new WeightAndObject<ArrayList<ContactItem>>();
        		merged.weight = value.weight.intValue() + sourceValue.weight.intValue();
        		merged.object = new ArrayList<ContactItem>(value.object);
        		merged.object.addAll(sourceValue.object);
        		destination.put(key, merged);
        	} else {
        		destination.put(key, sourceValue);
        	}
        }
	}
	
	/**
	 * Runs up to three lookups: the lowercased text, the normalized number, and the normalized
	 * number without its first character. For example, if normalization yields "+4155", the third
	 * lookup uses "4155". Each lookup deduplicates on its own, so a contact can appear once per
	 * lookup.
	 */
	public static ArrayList<Pair<ContactItem, String>> doAutoCompleteSearch(CharSequence searchText, SuggestTree<ArrayList<ContactItem>> tree) {
		ArrayList<Pair<ContactItem, String>> result = new ArrayList<Pair<ContactItem, String>>();
		
		final String lowerSearchText = searchText.toString().toLowerCase();
		Node<ArrayList<ContactItem>> found = tree.autocompleteSuggestionsFor(lowerSearchText);
		processTreeSearchResult(found, result, -1);
		
		final String normalizedNumberSearched = PhoneNumberUtils.normalize(searchText.toString());
		if(!TextUtils.isEmpty(normalizedNumberSearched)) {
			found = tree.autocompleteSuggestionsFor(normalizedNumberSearched);
			processTreeSearchResult(found, result, -1);
			
			//Also search the number without its first character, e.g. the leading '+'
			if (normalizedNumberSearched.length() > 1) {
				found = tree.autocompleteSuggestionsFor(normalizedNumberSearched.substring(1));
				processTreeSearchResult(found, result, -1);
			}
		}

		return result;
	}
	
	/**
	 * Passing maxHits -1 disables the cap; every caller here passes -1. The cap, when used, counts
	 * entries already in result from earlier lookups.
	 */
	private static void processTreeSearchResult(Node<ArrayList<ContactItem>> searchResult, ArrayList<Pair<ContactItem, String>> result, int maxHits) {
		HashSet<Long> alreadyFound = new HashSet<Long>();
		
		if (searchResult != null) {
			final int count = searchResult.listLength();

			for (int i = 0; i < count; i++) {
				final String suggestion = searchResult.suggestionAt(i);
				final ArrayList<ContactItem> items = searchResult.objectAt(i);
				
				for (ContactItem item : items) {
					//Items without a contact ID are identified by the hash of their buddy URI
					Long id = item.getContactId();
					
					// Items without a contact ID use the hash of their buddy URI as the dedup key.
					// If the buddy or URI is null, the item is skipped and the remaining
					// suggestions are still added.
					if (id == null) {
						try{
							id = (long) item.getPeUIBuddy().getUri().hashCode();	
						}catch(NullPointerException e){
							Log.d("ContactManger","*************** NullPointerException ");
							continue;
						}
					}

					// The ID set is local to this call, so deduplication covers only this node's
					// suggestions.
					if (id != null && !alreadyFound.contains(id)) {
						alreadyFound.add(id);
						result.add(new Pair<ContactItem, String>(item, suggestion));
						
						if (maxHits > 0 && result.size() >= maxHits) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stops the timer, interrupts and forgets the loader so its completion is treated as stale,
	 * and detaches from the content resolver and the presence engine.
	 */
	public synchronized void prepareToShutdown() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		if (contactLoader != null) {
			contactLoader.interrupt();
			contactLoader = null;
		}
		
		if (mContactContentObserver != null && RegisterService.getService() != null)
		{
			RegisterService.getService().getContentResolver().unregisterContentObserver(mContactContentObserver);
			mContactContentObserver = null;
		}
		
		if (mPeUIEngine != null)
		{
			mPeUIEngine.removeIMObserver(this);
			mPeUIEngine.removeUIEngineObserver(this);
		}
	}

	public void onContactLoadCompleted() {
		AxLog.d("ContactManager.onContactLoadCompleted(): Finished updating the contacts. Notifying observers.\n");
		notifyObservers(cmContactContentChanged);
	}

	/**
	 * Synchronized, so the session walk after the add also holds the manager's monitor.
	 */
	public synchronized void onContactAdded(long contactId, String contactName) {
		doContactAdded(contactId, contactName);
		synchronizeContactsAndSessions();
	}

	/**
	 * Expects exactly one provider match for the ID; anything else is logged and nothing is added.
	 * The result set is closed in both cases.
	 */
	private void doContactAdded(long contactId, String contactName) {
		ContactSearchResultSet contacts = ContactSearchManager.findContactDetailsById(mContext.getContentResolver(), contactId);
		
		if (contacts.getCount() == 1) {
			contacts.moveToFirst();
			addNewContact(contacts.getObject());
		} else {
			AxLog.w("ContactManager.onContactAdded(): Unexpected - added contact not found. contactId=%d contactName='%s'\n",
					Long.valueOf(contactId), contactName);
		}
		
		contacts.close();
	}

	public synchronized void onContactDeleted(long contactId, String contactName) {
		if (doContactDeleted(contactId, contactName)) {
			synchronizeContactsAndSessions();
		}
	}

	/**
	 * Removes by name, since the cache is keyed by name. It returns false when the name isn't
	 * cached so the caller can skip the session walk.
	 */
	private boolean doContactDeleted(long contactId, String contactName) {
		ContactItem contactItem = mNameToContactMap.remove(contactName);
		
		if (contactItem == null) {
			return false;
		}
		
		removeSearchNames(contactItem);
		removePhoneNumbers(contactItem);
		return true;
	}

	/**
	 * Removes by the old name and then reloads by ID, so a rename moves the item to its new key.
	 * Sessions are re-linked even if the old name wasn't cached.
	 */
	public synchronized void onContactUpdated(long contactId, String oldContactName, String newContactName) {
		doContactDeleted(contactId, oldContactName);
		doContactAdded(contactId, newContactName);
		synchronizeContactsAndSessions();
	}
	
	@Override
	public void onPeDataChangedListener(int flag, final Object data)
	{
		// For flags 2, 4, 5 and 6 the buddy links are refreshed and observers are told the
		// presence state changed; other flags are ignored.
		if(flag == 4
				|| flag == 2 
				|| flag == 6 
				|| flag == 5)
		{
			// Without data, refresh all buddies; otherwise only the given one.
			if (data == null) {
				updateContactsByPresence();
			} else {
				ensureBuddyHasContact((PeUIBuddy)data);
			}
			
			notifyObservers(cmPresenceStateChanged);
		}
	}

	@Override
	public void onPresenceStateChanged(int state)
	{
		// Only state 4 triggers a presence notification.
		if (state == 4)
			notifyObservers(cmPresenceStateChanged);
	}

	@Override
	public void onPresenceStatePaused(boolean flag) {}

	@Override
	public void onDataChanged(int changeType, long dbID)
	{
		// Change types 1 to 4 refresh the session's new-message flag before notifying; type 7 only
		// notifies.
		if (changeType == 3 || changeType == 4 ||
			changeType == 1 || changeType == 2)
		{
			updateNewMessageFlagForContactInIMSession(dbID);
			
			notifyObservers(cmPresenceStateChanged);
		}
		else if (changeType == 7)
			notifyObservers(cmPresenceStateChanged);
	}
	
	/*
	Look up the contact details for a phone number
	*/
	public Cursor getContactInfoByNumber(String callNumber){
		// Uses PhoneLookup with the URL-encoded number. It needs a running service, and the caller
		// owns the returned cursor and must close it.
		String[] PHONES_PROJECTION = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
		PhoneLookup.LABEL, PhoneLookup.NUMBER };
		Cursor phonesCursor = RegisterService.getService().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber)), PHONES_PROJECTION, null, null, null);
		return phonesCursor;
	}
	

	/*
	Get the calling party number in the database
	*/
	public String getCallId(Cursor phonesCursor){
		//Get the display name
		String callId = mContext.getResources().getString(R.string.unknown);
		// Falls back to the localized unknown string when the cursor is null or empty; the cursor
		// is left open for the caller.
		if(phonesCursor != null){
			if(phonesCursor.moveToFirst()){
				final int nameColumn = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				callId = phonesCursor.getString(nameColumn);
			}
		}
		return callId;
	}


	
}
