/*
 * Shows voicemail search results from a Vector of VoicemailEntry, one row per entry. getView
 * inflates a layout chosen by configMgr.isServerCosmo(), fills the name and number, and swaps
 * special caller strings for display labels through translateField. Bit 0 of the flags picks the
 * name style, and the row at mPosition, set by setItemChecked, gets the click colour. A separate
 * contact cache maps numbers to RecentSearchAdapter.ContactInfo: getContactInfo adds a blank entry
 * and queues the number in mRequests, and queryContactInfo resolves a number through the
 * PhoneLookup content URI.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

public class VoicemailSearchAdapter extends BaseAdapter {

	/**
	 * Index of the checked row, highlighted in getView and returned by the no-argument getItemId.
	 */
	private int mPosition;

	private Activity mActivity;
	private LayoutInflater inflator;
	private Vector<VoicemailCommand.VoicemailEntry> mVMItems;
	private int mPlayingPosition = -1;

	private ContactPhotoManager mContactPhotoManager;

	private Thread mCallerIdThread;
	/**
	 * Sentinel entry that queryContactInfo compares by reference to decide that a number still
	 * needs a lookup.
	 */
	private RecentSearchAdapter.ContactInfo mEmptyContactphoto;
	HashMap<String, RecentSearchAdapter.ContactInfo> mContactInfo;
	/**
	 * Numbers waiting for a contact lookup; access is synchronized on the list itself, and
	 * enqueueRequest wakes any thread waiting on it.
	 */
	private final LinkedList<String> mRequests;
	
	//These indicies are tied directly to PHONES_PROJECTION.
	static final int PERSON_ID_COLUMN_INDEX = 0;
	static final int NAME_COLUMN_INDEX = 1;
	static final int PHONE_TYPE_COLUMN_INDEX = 2;
	static final int LABEL_COLUMN_INDEX = 3;
	static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
	
    /**
     * Projection for the PhoneLookup query; its order must match the column index constants above.
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "_id", //0
        "display_name", //1
        "type", //2
        "label", //3
        "number", //4
    };

	/**
	 * A null item vector becomes an empty one, so getCount and getItem never dereference null.
	 */
	public VoicemailSearchAdapter(Activity activity, Vector<VoicemailCommand.VoicemailEntry> items,
			ContactPhotoManager contactPhotoManager, int position) {

		mActivity = activity;
		
		inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVMItems = items;
		if (mVMItems == null)
			mVMItems = new Vector<VoicemailCommand.VoicemailEntry>();
		
		mPosition = position;
		mContactPhotoManager = contactPhotoManager;
		
		mEmptyContactphoto = new RecentSearchAdapter.ContactInfo();
		mContactInfo = new HashMap<String, RecentSearchAdapter.ContactInfo>();
		mRequests = new LinkedList<String>();
	}

	public void changeVoicemailRecords(Vector<VoicemailCommand.VoicemailEntry> data) {
		mVMItems = data;
		if (mVMItems == null)
			mVMItems = new Vector<VoicemailCommand.VoicemailEntry>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mVMItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mVMItems.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Overload that returns the checked position rather than a row ID; getItemId(int) always
	 * returns 0.
	 */
	public long getItemId() {
		return mPosition;
	}

	public void setItemChecked(int position) {
		mPosition = position;
	}

	public void setItemPlaying(int position) {
		mPlayingPosition = position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		MainListHolder mHolder;
		final View v;
		if (view == null) {
			mHolder = new MainListHolder();
			if (!configMgr.isServerCosmo()) {
				v = inflator.inflate(R.layout.voicemail_item_layout, null);
				mHolder.vm_play = (ImageView) v.findViewById(R.id.vm_play);
			} else {
				v = inflator.inflate(R.layout.new_voicemail, null);		
				mHolder.vm_play = (ImageView) v.findViewById(R.id.vm_play);
				//play/pause button is not displayed in Cosmo
				mHolder.vm_play.setVisibility(View.GONE);			
			}
			mHolder.vm_name = (TextView) v.findViewById(R.id.vm_name);
			mHolder.vm_number = (TextView) v.findViewById(R.id.vm_number);
			mHolder.vm_date = (TextView) v.findViewById(R.id.vm_date);
			mHolder.vm_time = (TextView) v.findViewById(R.id.vm_time);
			v.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.voicemail_selector));
			
			v.setTag(mHolder);
		} else {
			v = view;
			mHolder = (MainListHolder) v.getTag();
		}

		VoicemailCommand.VoicemailEntry item = mVMItems.elementAt(position);
		String callerName = item.getCallerName();
		String number = item.getCallerNumber();
		String time = item.getDuration();
		String date = item.getTime();
		int flags = item.getFlags();
		// Bit 0 of the flags decides the style: flags 0 or 2 give heard true and a bold white
		// name, while 1 or 3 give false and a grey normal name.
		boolean heard = ((flags & 1) != 1);
		String translatedName;
		String translatedNumber;

		mHolder.vm_name.setText(callerName);
		mHolder.vm_number.setText(number);

		// The raw name and number are set first and replaced only when translateField returns
		// non-null; both fields must be non-null or equals and length throw.
		translatedName = translateField(callerName);
        if (translatedName != null)
        	mHolder.vm_name.setText(translatedName);

        translatedNumber = translateField(number);
        // A non-null translation marks a special caller with no contact, so off Cosmo the status,
        // location and photo views are cleared; otherwise the photo is bound from name and number.
        if (translatedNumber != null) {
        	mHolder.vm_number.setText(translatedNumber);
        	if (!configMgr.isServerCosmo()) {
        		((ImageView) v.findViewById(R.id.img_status)).setBackgroundResource(0);
        		((ImageView) v.findViewById(R.id.img_location)).setBackgroundResource(0);
        		((ImageView) v.findViewById(R.id.contact_photo)).setImageDrawable(null);
        	}
        }
        else if (!configMgr.isServerCosmo()){
			PhotoHolder photoHolder = new PhotoHolder();
			photoHolder.imgStatus = (ImageView) v.findViewById(R.id.img_status);
			photoHolder.imgLocation = (ImageView) v.findViewById(R.id.img_location);
			photoHolder.qcbContactPhoto = (ImageView) v.findViewById(R.id.contact_photo);
        	mContactPhotoManager.bindPhoto(photoHolder, callerName, number);
        }
        
		// With an empty name but a number, the number moves to the name line and the number line
		// is cleared; for example name "" and number "private" show "Private" as the name.
		if (callerName.length() == 0 && number.length() != 0) {
			if (translatedNumber != null)
				mHolder.vm_name.setText(translatedNumber);
			else
				mHolder.vm_name.setText(number);
			mHolder.vm_number.setText("");
		}

		mHolder.vm_date.setText(date);
		mHolder.vm_time.setText(time);
		// The name view's ID is set to the row position.
		mHolder.vm_name.setId(position);

		if (heard) {
			mHolder.vm_name.setTextColor(Color.parseColor("#ffffff"));
			mHolder.vm_name.setTypeface(null, Typeface.BOLD);	
		} else {
			mHolder.vm_name.setTextColor(Color.parseColor("#808080"));
			mHolder.vm_name.setTypeface(null, Typeface.NORMAL);
		}

		// Only the checked row gets the click colour; every other row resets pressed, selected and
		// background so a recycled view does not keep an old highlight.
		if (position == mPosition) {			
			v.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_item_click));			
		}
		
		else {
			v.setPressed(false);
			v.setSelected(false);
			v.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));			
		}
		
		return v;
	}

	@SuppressWarnings("unused")
	private RecentSearchAdapter.ContactInfo getContactInfo(String number) {
		RecentSearchAdapter.ContactInfo info = mContactInfo.get(number);
		if (info == null) {
			info = new RecentSearchAdapter.ContactInfo();
			if (number != null) {
				mContactInfo.put(number, info);
				enqueueRequest(number);
			}
		}
		return info;
	}

	private void enqueueRequest(String number) {
		synchronized (mRequests) {
			mRequests.add(number);
			mRequests.notifyAll();
		}
	}
	
	/**
	 * Runs the lookup only when the number is uncached or holds the sentinel; a match builds and
	 * caches info from the first row and returns true, no match returns false and leaves the cache
	 * unchanged, and any other cached entry returns true at once.
	 */
	private boolean queryContactInfo(String number) {
		RecentSearchAdapter.ContactInfo info = mContactInfo.get(number);
		boolean needNotify = false;

		if (info == null || info == mEmptyContactphoto) {
			boolean infoUpdated = false;

	// Uri.encode escapes characters such as + or # so the number is a single path segment; this
	// call needs RegisterService.getService() to be non-null.
	Cursor phonesCursor = RegisterService.getService().getContentResolver().query(
			Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
			PHONES_PROJECTION, null, null, null);
	        
	        if (phonesCursor != null) {
	            if (phonesCursor.moveToFirst()) {
		            info = new RecentSearchAdapter.ContactInfo();
		            info.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
		            info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
		            info.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
		            info.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
		            info.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
		            infoUpdated = true;
	            }
	            phonesCursor.close();
	        }

			if (infoUpdated) {
	            mContactInfo.put(number, info);
	            needNotify = true;
			}
		} else {
			needNotify = true;
		}

		return needNotify;
	}
	
	/**
	 * Maps known raw caller strings to display labels and returns null for any other value, so
	 * callers keep the raw text; "_NamePlaceholder_" maps to "", and several strings map to
	 * themselves, so a non-null result also marks a special caller.
	 */
	private String translateField(String field) {
		
		String translated = null;
        
        if (field.equals("_NamePlaceholder_"))
        	translated = "";
        else if (field.equals("private"))
        	translated = "Private";
		else if (field.equals("Caller ID Unknown"))
			translated = "Caller ID Unknown";
		else if (field.equals("Caller ID Blocked"))
			translated = "Caller ID Blocked";
		else if (field.equals("Caller Out of Area"))
			translated = "Caller Out of Area";
		else if (field.equals("Caller ID Unavail"))
			translated = "Caller ID Unavailable";
		else if (field.equals("Caller ID Unavailable"))
			translated = "Caller ID Unavailable";
		else if (field.equals("Anonymous Phone"))
			translated = "Anonymous Phone";
		else if (field.equals("AADN"))
			translated = "Auto-Attendant";
		else if (field.equals("BkpAADN"))
			translated = "Backup Auto-Attendant";
		else if (field.equals("Backup AA"))
			translated = "Backup Auto-Attendant";
		else if (field.equals("VmDN"))
			translated = "Voice Mail";
		else if (field.equals("VMLoginDN"))
			translated = "Voice Mail Login";
		else if (field.equals("NightBellDN"))
			translated = "Night Bell";
		else if (field.equals("PagingDN"))
			translated = "Overhead Paging";
		else if (field.equals("AccSvcDN"))
			translated = "Account Code Service";
		else if (field.equals("LocalAccSvcDN"))
			translated = "Local Account Code Extension";
		else if (field.equals("ConfDN"))
			translated = "System Conference";
		else if (field.equals("SipDN"))
			translated = "SIP Server Extension";

		return translated;
	}

	class MainListHolder {
		private TextView vm_name;
		private TextView vm_number;
		private TextView vm_date;
		private TextView vm_time;
		private ImageView vm_play;
	}
}
