/*
 * Shows one call log entry, with its call type and icon, its time and its duration, plus a list of
 * actions for its number: call, text, and view or add contact. onScreenSlidingCompleted captures
 * the activity and builds the call popup. It then makes the entry uri from the static content id
 * set by initializeRecentCallDetailScreen and calls updateUI. updateUI reads the call log row,
 * looks the number up in contacts, and fills the header views and a ListItemActionAdapter. Taps
 * and long presses read the ItemActionView tagged on each row and act on the mNumber,
 * mCallCachedType and personUri that updateUI stored, while a CAS observer registered only while
 * the page is selected turns errors into centered toasts.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen is also the listener for its own action list, so the click handlers can reach the
 * state that updateUI keeps in fields.
 */
public class RecentCallDetailScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String CONTENT_ID = "content_id";
	/**
	 * Call history: All/Missed Call contact name, type(sip number, mobile number...), mobile number or sip number, label;
	 */

	final static int ID_COLUMN_INDEX =0;
	/**
	 * These indexes must match the order of CALL_LOG_PROJECTION (date 1, duration 2, number 3,
	 * type 4, cached number type 5); reordering the projection without them would read the wrong
	 * columns.
	 */
	final static int NUMBER_COLUMN_INDEX = 3;
	final static int CALL_TYPE_COLUMN_INDEX = 4;
	final static int CALLER_NUMBERTYPE_COLUMN_INDEX =5;
	final static int DATE_COLUMN_INDEX =1;
	final static int DURATION_COLUMN_INDEX = 2;
	
	/**
	 * Action codes kept in ItemActionView.type; onItemClick and onItemLongClick switch on these
	 * values, so each must stay distinct.
	 */
	final static int CALL_TYPE =0;
	final static int SMS_TYPE =1;
	final static int VIEW_CONTACT_TYPE =2;
	final static int ADD_CONTACT_TYPE =3;
	
	/**
	 * Call log detail list;
	 */
	/*A call log entry has the following columns (refer to android.provider.CallLog.Calls)
     *  _id     -- the auto-increment index for each call entry, should be unique.
     *  date    -- the current timestamp when the entry is created.
     *  duration    -- the length of the call.
     *  number  -- the incoming(for incoming call) or outgoing(for outgoing call) number.
     *  type        -- the type of the call (incoming, outgoing or missed).
     *  numbertype    //CUSTOM 
     */
	static final String[] CALL_LOG_PROJECTION = new String[]
			{
	            Calls._ID,
	            Calls.DATE,
	            Calls.DURATION,
	            Calls.NUMBER,
	            Calls.TYPE,
	            Calls.CACHED_NUMBER_TYPE, //CUSTOM
			};
	
	/** The projection to use when querying phones table */
	static final String[] PHONES_PROJECTION = new String[] {
	        "_id", // 0 id
	        "display_name", // 1 displayname
	        "type", // 2 type
	        "label", // 3 label
	        "number", // 4  address
	};
	
	/** The index of the ID column */
	final static int COLUMN_INDEX_ID = 0;
	
	/** The index of the display name column */
	final static int COLUMN_INDEX_NAME = 1;
	
	/** The index of the phone number type column */
	final static int COLUMN_INDEX_TYPE = 2;
	
	/** The index of the phone number label column */
	final static int COLUMN_INDEX_LABEL = 3;
	
	/** The index of the phone number column */
	final static int COLUMN_INDEX_NUMBER = 4;
	
	
	/*
	 * detail view
	 */
	public static final class CallHistoryDetailView {
        TextView mCallType;
        ImageView mCallTypeIcon;
        TextView mCallTime;
        TextView mCallDuration;
    }
    /**
     * Holds the header views found in onCreateContentView; updateUI writes into them, so the
     * content view must exist before it runs.
     */
    private CallHistoryDetailView detailView;
    /**
     * Raw Calls.TYPE of the shown entry; it picks the action text, the header text and whether the
     * duration is shown.
     */
    private int mCallType;
    /**
     * Cached number type of the entry; values 100 to 104 select the video or forwarded header
     * variants, and 101 to 104 make the call action place a video call.
     */
    private int mCallCachedType; //CUSTOM 
    
	/*
	 * action view
	 */
	static final class ItemActionView {
		public int icon = -1;
		public String text = null;
		public int type = -1;
		/**
		 * Label and number stay null except on the call entry, which keeps the second row line
		 * hidden for every other action.
		 */
		public String label = null;
		public String number = null;
		
		public ItemActionView(int aIcon, String aText, int aType) {
			icon = aIcon;
			text = aText;
			type = aType;
		}
	}
	
	/**
	 * Shows a fixed list of actions; item ids are just positions, and each row carries its
	 * ItemActionView as a tag for the click handlers.
	 */
	static final class ListItemActionAdapter extends BaseAdapter {
        private final List<ItemActionView> mActions;
        private final LayoutInflater mInflater;
    	public ListItemActionAdapter(Context context, List<ItemActionView> actions) {
            mActions = actions;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    	@Override
        public int getCount() {
            return mActions.size();
        }
    	@Override
        public Object getItem(int position) {
            return mActions.get(position);
        }
    	@Override
        public long getItemId(int position) {
            return position;
        }
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Make sure we have a convertView to start with
            if (convertView == null) {
            	// Recycled rows are reused, so every view below is set on each call to clear what
            	// an earlier action left in the row.
            	convertView = mInflater.inflate(R.layout.call_history_detail_list_item, parent, false);
            }
            ItemActionView action = mActions.get(position);
            // The click handlers read this tag rather than the position to find the action.
            convertView.setTag(action);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            icon.setImageResource(action.icon);
            text.setText(action.text);
            // Set number and label.
            View line2View = convertView.findViewById(R.id.line2);

            // A label counts as empty when the number is missing too, so a label never shows
            // alone. For example, the call entry of a number not in contacts has a number but a
            // null label, so line two shows only the number; the SMS entry has neither, so line
            // two is hidden.
            boolean labelEmpty = TextUtils.isEmpty(action.label) || TextUtils.isEmpty(action.number);
            boolean numberEmpty = TextUtils.isEmpty(action.number);

            if (labelEmpty && numberEmpty) {
                line2View.setVisibility(View.GONE);
            } else {
                line2View.setVisibility(View.VISIBLE);
                TextView labelView = (TextView) convertView.findViewById(R.id.label);
                if (labelEmpty) {
                    labelView.setVisibility(View.GONE);
                } else {
                    labelView.setText(action.label);
                    labelView.setVisibility(View.VISIBLE);
                }
                TextView numberView = (TextView) convertView.findViewById(R.id.number);
                numberView.setText(action.number);
            }
            return convertView;
        }
    }
    
		/*
	 * CAS observer Implementation
	 */
	protected class VmCasObserver extends CasObserverImpl {
		@Override
		public void onStatusCommandCompletedSuccessfully() {
		}

	    @Override
	    public void onCasError(String userReadableErrMsg, final Exception e) {
	      // Uses the exception's message only when no readable message is given; if both are null,
	      // a null message is passed on.
	      final String msg = (userReadableErrMsg == null && e != null) ? e.getMessage() : userReadableErrMsg;
	      RecentCallDetailScreen.this.showErrorToast(msg);
	    }

		@Override
		public void onMobileAccessNotAllowed() {
			AxLog.d("RecentCallDetailScreen.VmCasObserver.onMobileAccessNotAllowed()\n");

			final String errorMsg = mContext.getString(R.string.err_no_mobile_access);
		
			showErrorToast(errorMsg);
		}
	}
	
	/**
	 * Posts through runOnUiThread, so observer callbacks can call this from any thread; the toast
	 * is long and centered on screen.
	 */
	protected void showErrorToast(final String aMsg) {		
		mContext.runOnUiThread(new Runnable() {   
			@Override
			public void run() {
				Toast t = Toast.makeText(mContext, aMsg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER , 0, 0);
				t.show();
			}       
		}); 
	}

	private CallUsingPopUp mCallUsingPopUp;
	/**
	 * Static and shared: initializeRecentCallDetailScreen writes it and onScreenSlidingCompleted
	 * reads it, so the entry loaded is the one from the latest initialize call; -1 means none was
	 * set.
	 */
	private static long mContentId = -1;
	/**
	 * The single instance handed out by initializeRecentCallDetailScreen.
	 */
	private static RecentCallDetailScreen mIntance;
	private VmCasObserver casObserver = new  VmCasObserver();
	/**
	 * Set in onScreenSlidingCompleted before updateUI runs; updateUI uses it for the content
	 * resolver and as the adapter's context.
	 */
	private Activity mActivity;
	private ListView mCallLogDetailList;
	private TextView mEmptyTextView;
	/**
	 * Number of the shown entry; updateUI replaces it with a formatted number, taken from the
	 * contact row when one matches, and the click handlers dial, text or store that value.
	 */
	private String mNumber = null;
	private int mCallId = 0;
	/**
	 * Contact uri when the number matched a contact, else null; it decides between the view
	 * contact and add contact actions.
	 */
	private Uri personUri = null;
	
    
    /**
     * Creates the screen on the first call only, so titleResId and context take effect only then;
     * each call sets the content id that the next onScreenSlidingCompleted loads.
     */
    public static RecentCallDetailScreen initializeRecentCallDetailScreen(long contentId, int titleResId, SlidingBaseActivity context) {
    	if (mIntance == null) {
    		mIntance = new RecentCallDetailScreen(titleResId, context);
    	}
    	mContentId = contentId;
    	return mIntance;
    }
    
	public RecentCallDetailScreen(int titleResId, SlidingBaseActivity context) {
		super(RecentCallDetailScreen.class, titleResId, context);		
		// The fragment is retained across activity recreation, so the fields filled by updateUI
		// survive it.
		setRetainInstance(true);
	}
 
	@Override
	public void loadHeader() {
		super.createHeader(R.layout.screen_header_no_right_icon);
	}

	@Override
	public void setContentMenu() {
		// The home action leaves this screen for the previous one.
		super.setHomeAction(new ActionBar.MenuCallBack() {
			public void doAction() {
				backToPreviousScreen();
			}
		});
		// title
		mActionBar.setTitle(R.id.tv_primary_title);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			// The view to show on the panel
	      mRootView = (View) inflater.inflate(R.layout.call_history_detail, container, false);
	      // These lookups must run before updateUI, which writes to these views.
	      detailView = new CallHistoryDetailView();
	      detailView.mCallType = (TextView) mRootView.findViewById(R.id.type);
	      detailView.mCallTypeIcon = (ImageView) mRootView.findViewById(R.id.icon);
	      detailView.mCallTime = (TextView) mRootView.findViewById(R.id.time);
	      detailView.mCallDuration = (TextView) mRootView.findViewById(R.id.duration);
	      mEmptyTextView = (TextView)mRootView.findViewById(R.id.emptyText);
	      
	      mCallLogDetailList = (ListView) mRootView.findViewById( R.id.call_log_detail_listview);
	      // The screen itself handles taps and long presses on the action rows.
	      mCallLogDetailList.setOnItemClickListener(this);
	      mCallLogDetailList.setOnItemLongClickListener(this);
	      return mRootView;
	}
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// Registering here and unregistering on deselect limit CAS error toasts to the time this
		// page is shown; the two calls must stay paired.
		CasManager casManager = CasManager.getInstance(); 
		casManager.registerObserver(casObserver);		
	}

	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		CasManager casManager = CasManager.getInstance(); 
		casManager.unregisterObserver(casObserver);
	}

	/**
	 * Fills the detail view and the action list from the call log entry at the given uri.
	 */
	private void updateUI(Uri data) {
		ContentResolver resolver = mActivity.getContentResolver();
		// The uri names one call log id, so at most one row comes back; a null cursor or no row
		// leads to the error toast and a return.
		Cursor callHistoryCursor = resolver.query(data, CALL_LOG_PROJECTION, null, null, null);
		try {
			if (callHistoryCursor != null && callHistoryCursor.moveToFirst()) {
				mCallId = callHistoryCursor.getInt(ID_COLUMN_INDEX);
				mNumber = callHistoryCursor.getString(NUMBER_COLUMN_INDEX);
				long callDuration = callHistoryCursor.getLong(DURATION_COLUMN_INDEX);
				long callTime = callHistoryCursor.getLong(DATE_COLUMN_INDEX);
				mCallType = callHistoryCursor.getInt(CALL_TYPE_COLUMN_INDEX);
				mCallCachedType = callHistoryCursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
				
				String callStr = null;
				//Display the call type and icon  according to the call cached number type
				switch(mCallType) {
					case Calls.INCOMING_TYPE:
						callStr =  getString(R.string.callBack);
			    		switch(mCallCachedType) { //CUSTOM
							case 100: // forwarded incoming call
								detailView.mCallType.setText(R.string.CallStateReasonAnsweredElsewhere);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_incomingcall_icon);
								break;
							case 101: // forwarded incoming video call
								detailView.mCallType.setText(R.string.CallStateReasonAnsweredElsewhere);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_video_incomingcall_icon);
								break;
							case 102: // incoming video call
								detailView.mCallType.setText(R.string.call_log_show_video_incoming);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_video_incomingcall_icon);
								break;
							default: // normal incoming call
								detailView.mCallType.setText(R.string.type_incoming);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_incomingcall_icon);
								break;					
			    		}
						break;
					case Calls.OUTGOING_TYPE:
						callStr = getString(R.string.callAgain);
			    		switch(mCallCachedType) { //CUSTOM
							case 103: // outgoing video call
								detailView.mCallType.setText(R.string.call_log_show_video_outgoing);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_video_outgoingcall_icon);
								break;
							default: // normal outgoing call
								detailView.mCallType.setText(R.string.type_outgoing);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_outgoingcall_icon);
								break;					
			    		}
						break;
					case Calls.MISSED_TYPE:
						callStr =  getString(R.string.returnCall);
			    		switch(mCallCachedType) { //CUSTOM
							case 104: // missed video call
								detailView.mCallType.setText(R.string.call_log_show_video_missed);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_video_missedcall_icon);
								break;
							default: // normal missed call
								detailView.mCallType.setText(R.string.type_missed);
								detailView.mCallTypeIcon.setImageResource(R.drawable.recents_missedcall_icon);
								break;					
			    		}
						break;
				}

				// time date of the call history. 
		        CharSequence   dateValue = DateUtils.formatDateRange(mActivity, callTime, callTime,
		        			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
		        			| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		        detailView.mCallTime.setText( dateValue);
                
		        // Missed calls hide the duration; other types show it, for example 125 seconds as
		        // 2 mins 5 secs.
		        if (mCallType == Calls.MISSED_TYPE ) {
		        	detailView.mCallDuration.setVisibility( View.GONE);
		        } else {
		        	detailView.mCallDuration.setVisibility( View.VISIBLE);	
		        	detailView.mCallDuration.setText( formatDuration(callDuration));
		        }

		        //Query contact and update
		        if(mNumber.equals("-1") || mNumber.equals("-2")) {
		        	int stringResource = mNumber.equals("-1") ? R.string.unknown : R.string.private_num;

		        	mEmptyTextView.setVisibility(View.VISIBLE);
		        	mEmptyTextView.setText(stringResource);
		        	mCallLogDetailList.setAdapter(null);

		        } else {

		        	// Query to determine if the call has been made to a contact
		        	mEmptyTextView.setVisibility(View.GONE);

				    // retrieve number, contact name, type and label from contact number data
				    String label = null;
				    // The number is encoded because it becomes a path segment of the lookup uri.
				    Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
				    Cursor phonesCursor = resolver.query(phoneUri, PHONES_PROJECTION, null, null, null);
				    personUri = null;
				    try {
					    // Only the first matching contact is used; a match turns the action text
					    // into Call plus the name and takes the number and type from that
					    // contact's row.
					    if (phonesCursor != null && phonesCursor.moveToFirst()) {
					    	long personId = phonesCursor.getLong(COLUMN_INDEX_ID);
							personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
			                
							callStr = getString(R.string.call) + " " + phonesCursor.getString(COLUMN_INDEX_NAME);
							mNumber = PhoneNumberUtils.formatNumber(phonesCursor.getString(COLUMN_INDEX_NUMBER));
							int type = phonesCursor.getInt(COLUMN_INDEX_TYPE);
							label = phonesCursor.getString(COLUMN_INDEX_LABEL);
							// getTypeLabel gives the stored custom label for a custom type and the
							// standard localized type name otherwise.
							label = Phone.getTypeLabel(getResources(), type, label).toString();
					    } else {
							mNumber = PhoneNumberUtils.formatNumber(mNumber);
					    }
				    } finally {
				    	if(phonesCursor!=null){
				    		phonesCursor.close();
				    	};
				    }
				    List<ItemActionView> actions =new ArrayList<ItemActionView>();
	                // Add the "Call" action to the menu only when a valid phone number exists.
	                if (!TextUtils.isEmpty(mNumber)) {
	                    ItemActionView entry = new ItemActionView(android.R.drawable.sym_action_call, callStr, CALL_TYPE);
	                    entry.number = mNumber;
	                    entry.label = label;
	                    actions.add(entry);
	                }

	                // The text action is always offered for a listed number, even when the call
	                // action is left out.
	                ItemActionView entry = new ItemActionView(R.drawable.sym_action_sms, 
	                		getString(R.string.menu_sendTextMessage), SMS_TYPE);
	                actions.add(entry);
	                // Exactly one of view contact or add contact is added, chosen by whether the
	                // lookup matched.
	                if (personUri != null) {
	                	entry = new ItemActionView(R.drawable.sym_action_view_contact, 
	                			getString(R.string.menu_viewContact), VIEW_CONTACT_TYPE);
	                    actions.add(entry);
	                } else {
	                	entry = new ItemActionView(R.drawable.sym_action_add, 
	                			getString(R.string.recentCalls_addToContact), ADD_CONTACT_TYPE);
	                    actions.add(entry);
	                }
		            // A new adapter on each update replaces the actions of any entry shown before.
		            ListItemActionAdapter adapter = new ListItemActionAdapter(mActivity, actions);	
	                mCallLogDetailList.setAdapter(adapter);
		        }
		        
			} else {
				// Query failed, go back to the previous screen.
				Toast.makeText(mActivity, R.string.toast_call_detail_error,
						Toast.LENGTH_SHORT).show();
				// Leaves the screen when the entry could not be read.
				backToPreviousScreen();
			}
		} finally {
			// The call log cursor is closed on every path, including the return to the previous
			// screen; the contact cursor has its own finally block.
			if(callHistoryCursor!=null)
				callHistoryCursor.close();
		}
	}
	
    /**
     * Splits seconds into whole minutes and the rest: 125 gives 2 mins 5 secs, 59 gives 0 mins 59
     * secs, and 0 gives 0 mins 0 secs.
     */
    private String formatDuration(long elapsedSeconds) {
        long minutes = 0;
        long seconds = 0;
        if (elapsedSeconds >= 60) {
            minutes = elapsedSeconds / 60;
            elapsedSeconds -= minutes * 60;
        }
        seconds = elapsedSeconds;
        
    	String minstr = " mins ";
    	String secstr = " secs";
    	
    	return ("" + minutes + minstr + seconds + secstr);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = view.getTag();		
		if (o instanceof ItemActionView) {
			ItemActionView action = (ItemActionView) o;
			Intent intent = null;
			switch (action.type) {
			case CALL_TYPE:
				if(mNumber.contains(";") && !mNumber.endsWith("#")) {
					// numbers containing ';' without a trailing '#' are not dialed
				} else {
					// Video or audio is chosen from the cached type of the shown entry, so calling
					// from a video entry of any direction places a video call; both paths record
					// the attempt.
					switch(mCallCachedType) { 
						case 104: // missed video call
						case 102: // incoming video call
						case 103: // outgoing video call
						case 101: // forwarded incoming video call
							RegisterService.getService().getUIEngine().makeVideoCall(mNumber);
							NewRelicHelpers.recordCallAttemptFromRecentCallDetailScreen(mNumber);
							break;
						default:
							RegisterService.getService().getUIEngine().makeAudioCall(mNumber);
							NewRelicHelpers.recordCallAttemptFromRecentCallDetailScreen(mNumber);
							break;
					}
				}
				break;
			case SMS_TYPE:
				// An sms scheme uri holding the number opens a messaging app addressed to it.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms",mNumber, null));
				startActivity(intent);				
				break;
			case VIEW_CONTACT_TYPE:
				// personUri is set here, because this action is only added when a contact matched.
				intent = new Intent(Intent.ACTION_VIEW, personUri);
				startActivity(intent);
				break;
			case  ADD_CONTACT_TYPE:
				// Opens the insert-or-edit contact flow with the number prefilled in the phone
				// extra.
				intent = new Intent(Intent.ACTION_INSERT_OR_EDIT); 
				intent.setType("vnd.android.cursor.item/contact");
				intent.putExtra("phone", mNumber);
				startActivity(intent);
				break;
			}
		}
	}
	

	/**
	 * Only the call action reacts, with the popup of ways to place the call; this needs the
	 * mCallUsingPopUp built in onScreenSlidingCompleted.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = view.getTag();		
		if (o instanceof ItemActionView) {
			ItemActionView action = (ItemActionView) o;
			switch (action.type) {
			case CALL_TYPE:
				if(mNumber.contains(";") && !mNumber.endsWith("#")) {
					// numbers containing ';' without a trailing '#' get no popup
				} else {
					mCallUsingPopUp.showPopupMenu(mNumber);
					return true;
				}
				break;
			case  SMS_TYPE:
				break;
			}
		}
		// A long press that opened no popup is reported as not consumed.
		return false;
	}
	
	@Override
	public void onScreenSlidingCompleted() {
		// Must be set before updateUI, which uses it for the content resolver.
		mActivity = getActivity();
		mCallUsingPopUp = new CallUsingPopUp(mContext, null);
		Uri data = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, mContentId);
		updateUI(data);
	}
}
