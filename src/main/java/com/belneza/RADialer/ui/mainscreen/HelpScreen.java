/*
 * Shows the app's help menu as a list and handles each entry: help screens, tutorial videos,
 * contacting support when a support phone number is configured, and an About dialog. Contact
 * support opens a dialog that calls the support number through the call engine or a dial intent,
 * or uploads a log request. Its detail dialog shows the number and, when enabled, the email
 * address. The About dialog's update button starts an update check on the static m_requestTask, or
 * shows the progress of a running download. onResume and onPause rebuild or remove the matching
 * dialogs around that shared task, and a polling thread feeds download progress to mHandler.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.DownloadService;
import com.belneza.RADialer.LogfileRequest;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.UpdateRequest;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Is its own listener for list clicks, for dialogs created through DialogFragmentWrapper, and for
 * the call-using popup.
 */
public class HelpScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener, DialogFragmentWrapper.OnCreateDialogFragmentListener, CallUsingPopUp.CallUsingListener{	
	private Fragment m_Fragment;
	private boolean isAllowRotate = false;
	/**
	 * Static, so one About dialog is shared by every instance; the old one is cancelled before a
	 * new one replaces it.
	 */
	private static AlertDialog m_AlertDlg;
	private Dialog m_Support_Dlg = null;
	private Dialog m_Support_Detail_Dlg = null;
	private Activity mActivity;
	private ListView mHelpList;	
	public static final String ALLOW_ROTATE = "allow_rotate";
	private CallUsingPopUp mCallUsingPopUp;

	//Downloading update for upgrade
	public static RAMPRequestTask m_requestTask;
	/**
	 * Built lazily by createComfirmCancelDownload and reused on every DIALOG_DOWNLOAD_PROGRESS
	 * request.
	 */
	private ProgressDialog cancelDownloadDialog;
	/**
	 * Dialog ids passed to DialogFragmentWrapper; onCreateDialog maps each id to the dialog it
	 * builds.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_CHECK_UPDATE_CANCELLED = 9;
	public static final int DIALOG_CHECK_UPGRADE_FAILED = 7;
	public static final int DIALOG_UPDATE_DOWNLOAD = 8;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 10;
	
	/**
	 * Set by createComfirmDownload and opened by doDownload once the user confirms.
	 */
	private String imageUrl = "";
	/**
	 * Bundle keys read by the GUIMSG_UPGRADE branch of mHandler.
	 */
	static final String IMAGE_URL_KEY = "imageUrl";
	static final String IMAGE_VERSION_KEY = "imageVersion";
	/**
	 * Values of Message.what handled by mHandler; ProgressThread sends GUIMSG_DOWNLOAD_CANCELLED
	 * with the progress in arg1.
	 */
	private static final int GUIMSG_UPGRADE = 0;
	private static final int GUIMSG_DOWNLOAD_CANCELLED = 1;
	
	/**
	 * Replaced by a new thread each time the download progress dialog is created.
	 */
	private ProgressThread progressThread;
	
	/**
	 * Row positions in the four-row list; without a support number there are three rows and
	 * position 2 is About, which onItemClick handles.
	 */
	private static final int HELP_SCREEN_SETTINGS_INDEX = 0;
	private static final int TUTORIAL_VIDEOS_INDEX = 1;
	private static final int CONTACT_SUPPORT_INDEX = 2;
	private static final int ABOUT_INDEX = 3;
	/**
	 * Holds the number read by the last updateListItem call; the long-press handler in
	 * DetailAdapter dials this value.
	 */
	private String number = null;
	/**
	 * Starting value, so the first comparison in updateListItem treats any configured number as
	 * changed.
	 */
	private String oldNumber = "Number cannot match with this at first time!";
	
	public HelpScreen(int title, SlidingBaseActivity ctx){ 		  	
		super(HelpScreen.class, title, ctx);

        // Keeps this fragment instance across configuration changes, so its fields and dialogs'
        // references stay valid.
        setRetainInstance(true);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// Handed to m_requestTask in onResume so a finished task can report back to this fragment.
		m_Fragment = this;
		// This screen receives the popup's callbacks, which are empty here.
		mCallUsingPopUp = new CallUsingPopUp(mContext, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void loadHeader(){
		super.createHeader(R.layout.screen_header_no_right_icon);
	}
	
	@Override
	public void setContentMenu(){
		super.setHomeAction(new ActionBar.MenuCallBack(){
	        public void doAction()
	        {
	        	onClickHome();
	        }
		});
		mActionBar.setTitle(R.id.tv_primary_title);		
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.help_list, container, false);
		mHelpList = (ListView)mRootView.findViewById(R.id.help_list_view);
		// Builds the adapter before the click listener is attached, so the first click sees the
		// right row layout.
		updateListItem(true);
		mHelpList.setOnItemClickListener(this);

		return mRootView;
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// Refreshes the rows each time the page is selected, since the support number may have
		// been configured or changed.
		updateListItem(false);
	}	
	
	/**
	 * Rebuilds the list adapter with three or four titles depending on whether a support phone
	 * number is configured.
	 */
	private void updateListItem(boolean isFirstTime) {
		number = configMgr.getStringValue(configMgr.RAConfigGroupCommon, "supportPhoneNumber");
		// Rebuilds on first call, whenever no number is set, or when the number differs from the
		// last one seen; for example "555" followed by "555" again skips the rebuild.
		if (isFirstTime || TextUtils.isEmpty(number) || (!TextUtils.isEmpty(number) && !number.equals(oldNumber))) {
			String[] supportCaseTitles;
			// Without a number the contact-support row is left out, so About moves up to position
			// 2.
			if (TextUtils.isEmpty(number)) {
				supportCaseTitles = new String[] {mContext.getString(R.string.help_screens), 
												  mContext.getString(R.string.tutorial_videos), 
												  mContext.getString(R.string.about)};
			} else {
				supportCaseTitles = new String[] {mContext.getString(R.string.help_screens), 
												  mContext.getString(R.string.tutorial_videos), 
												  mContext.getString(R.string.contact_support),
												  mContext.getString(R.string.about)};
			}
			mHelpList.setAdapter(new HelpCaseAdapter(mActivity, supportCaseTitles));			
		}
		// Remembered for the next comparison, even when empty.
		oldNumber = number;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The task is static, so a check started before the fragment was recreated is picked up
		// here.
		if(m_requestTask!= null){
			m_requestTask.setFragment(m_Fragment);			
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null) {
				// A running check shows the progress dialog again; a finished one shows the dialog
				// for its outcome.
				if(m_requestTask.isRunning()){
					DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
				} else {
					// Request type 8 is the one set by checkForUpdate; other request types show
					// nothing.
					switch(request.getRequestType()){
						case 8: // check for update request
							UpdateRequest updateRequest = (UpdateRequest)request;
							if(m_requestTask.isCancelled()){
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CHECK_UPDATE_CANCELLED);								
							}else if(updateRequest.getCheckUpdateResult()==0){
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_UPDATE_DOWNLOAD);
							}else{
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CHECK_UPGRADE_FAILED);
							}	
							break;
						default:
							break;
					}
				}
			} else {
				// A task without a request has nothing to show, so it is cancelled and cleared.
				destroyTask();
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(m_requestTask!= null){
			// Detaches the task from the activity while the screen is paused.
			m_requestTask.setActivity(null);
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null) {
				// Removes every update dialog so onResume can rebuild the correct one from the
				// task state.
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CHECK_UPDATE_CANCELLED);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CHECK_UPGRADE_FAILED);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_UPDATE_DOWNLOAD);
			} else {
				destroyTask();
			}
		}
	}
	
	@Override
	public void onScreenSlidingCompleted() {

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks from the help list are handled.
		if (parent.getId() == R.id.help_list_view) {
			switch (position) {
				case HELP_SCREEN_SETTINGS_INDEX:
					// Screen switches need the hosting activity to be RADialer; otherwise the
					// click does nothing.
					if (mActivity instanceof RADialer) {
						HelpScreenSettingsScreen fragment = new HelpScreenSettingsScreen(R.string.help_screen_settings_title, (SlidingBaseActivity)(getActivity()));
						((RADialer)getActivity()).switchContentView(fragment, "HelpScreens", true, true);										
					}
					break;
					
				case TUTORIAL_VIDEOS_INDEX:
					if (mActivity instanceof RADialer) {					
						((RADialer)mActivity).switchContentView(new HelpTutorialVideosScreen(R.string.tutorial_videos_title, (SlidingBaseActivity)(mActivity)), "HelpTutorialVideos", true, true);										
					}
					break;
					
				case CONTACT_SUPPORT_INDEX:
					// With four rows, position 2 is contact support; with three rows the case
					// falls through to About. For example, with no number there are 3 rows, 3 > 3
					// is false, and About opens.
					if (mHelpList.getCount() > ABOUT_INDEX) {
						AxLog.d("HelpScreen.onItemClick(): Click Contact Support button");
						processContactSupport();
						return;
					}
					// without a support number this row is the About entry
				case ABOUT_INDEX:
					if (mActivity instanceof RADialer) {
						// Cancels any About dialog already open so two are never stacked.
						if(m_AlertDlg != null)
							m_AlertDlg.cancel();
						m_AlertDlg = (AlertDialog) createAboutDialog();
						m_AlertDlg.show();					
					}
					break;
			}			
		}
	}
	
	private void processContactSupport() {
		// Reads the number again at click time and opens nothing when it is empty.
		String number = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER);
		if (!TextUtils.isEmpty(number)) {
			if (m_Support_Dlg != null) {
				m_Support_Dlg.cancel();
			}
			// Stored before show so the button handlers in configSupportContactDialog can cancel
			// this dialog.
			m_Support_Dlg = (AlertDialog)createSupportContactDialog(number);		
			m_Support_Dlg.show();
		}
	}
	
	/**
	 * Places the call through the app's call engine when it is reachable, otherwise falls back to
	 * a system dial intent.
	 */
	private void makeCallToSupport(String number) {
		RegisterService service = RegisterService.getService();
		if (service != null) {
			RADialerUIEngine mRaUiEngine = service.getUIEngine();
			// Falls through to the intent path when the service, engine or call-control API is
			// unavailable.
			if (mRaUiEngine != null && mRaUiEngine.isCcApiAvailable()) {
				long privateMode = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE);
				// Private mode 1 passes 0 as the second makeCall argument, any other value passes
				// 16; the same value is recorded with the attempt.
				if (privateMode == 1) {
					mRaUiEngine.makeCall(number, 0);
					NewRelicHelpers.recordCallAttemptFromSupportScreen(number, 0);
				} else {
					mRaUiEngine.makeCall(number, 16);
					NewRelicHelpers.recordCallAttemptFromSupportScreen(number, 16);
				}				
				return;
			}
		}
		AxLog.d("HelpScreen.makeCallToSupport(): Call service is not available -> force make call using Intent");
		makeCallUsingIntent(number);
	}
	
	private void makeCallUsingIntent(String number) {
		try {
			// ACTION_CALL places the call directly rather than opening the dialer; any failure,
			// including a missing permission, is only logged.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			// Required when the activity is started from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			AxLog.d("HelpScreen.makeCallUsingIntent(): Failed to invoke call\n " + e.toString());					
		}
	}
	
	/**
	 * Uploads the local log file as a type-5 request on its own task, separate from the static
	 * update task, so destroyTask never cancels it.
	 */
	private void sendEmailToSupport() {
		// Send message with local log file
		LogfileRequest logfileRequest = new LogfileRequest();
		if (logfileRequest != null) {			
			RAMPRequestTask requestTask = new RAMPRequestTask(mContext);
			if (requestTask != null) {
				// The reason is left empty for requests started from this screen.
				logfileRequest.setLogfileRequestReason("");
				logfileRequest.setRequestType(5);
				requestTask.setRequest(logfileRequest);
				AsyncTaskInstrumentation.execute(requestTask, logfileRequest);
			}
		}
	}
	
	/**
	 * Builds the contact-support dialog; the email button and its message appear only when debug
	 * logging is on and a support email address is configured.
	 */
	private Dialog createSupportContactDialog(String number) {			
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.support_contact_layout, null);	

		View tvMessage = layout.findViewById(R.id.message);
		View tvEmail = layout.findViewById(R.id.sendEmail);
		View tvSpace = layout.findViewById(R.id.space);

		long isLogEnable = configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING);

		String emailAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_EMAIL_ADDRESS);			
		AxLog.d("HelpScreen.createSupportContactDialog(): supportPhoneNumber = " + number + ", supportEmailAddress = " + emailAddress);
		// When email is not offered, a spacer is shown in place of the message and button so the
		// layout keeps its spacing.
		if (isLogEnable == 0 || TextUtils.isEmpty(emailAddress)) {
			tvMessage.setVisibility(View.GONE);
			tvEmail.setVisibility(View.GONE);
			tvSpace.setVisibility(View.VISIBLE);
		} else {								
			tvMessage.setVisibility(View.VISIBLE);
			tvEmail.setVisibility(View.VISIBLE);
			tvSpace.setVisibility(View.GONE);
		}

		// Attaches the button actions; the phone number is captured there for the call button.
		configSupportContactDialog(layout, number);

		builder.setTitle(mContext.getString(R.string.contact_support));
		builder.setNegativeButton(mContext.getString(R.string.cancel), null);

		builder.setView(layout);

		AlertDialog dialog = builder.create();
		// Touching outside closes the dialog; DialogManager keeps track of it with the app's other
		// dialogs.
		dialog.setCanceledOnTouchOutside(true);
		DialogManager.getInstance().addDialog(dialog);
		return dialog;				
	}	
	
	/**
	 * Wires the send-log, call and detail buttons in the inflated support layout; the layout must
	 * contain all three button ids.
	 */
	public void configSupportContactDialog(View layout, final String number) {
		Button sendEmail = (Button) layout.findViewById(R.id.sendEmail);
		Button makeCall = (Button) layout.findViewById(R.id.makeCall);
		Button viewDetail = (Button) layout.findViewById(R.id.viewDetails);

		sendEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxLog.d("HelpScreen.configSupportContactDialog(): Click Send Log button");
				sendEmailToSupport();
			}
		});
		
		makeCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxLog.d("HelpScreen.configSupportContactDialog(): Click Make Call button");			
				// m_Support_Dlg is set by processContactSupport before the dialog can be shown, so
				// it is non-null when this button is pressed.
				m_Support_Dlg.cancel();				
				makeCallToSupport(number);				
			}
		});
		
		viewDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxLog.d("HelpScreen.configSupportContactDialog(): Click View Detail button");
				// Replaces any detail dialog already open.
				if (m_Support_Detail_Dlg != null) {
					m_Support_Detail_Dlg.cancel();
				}
				m_Support_Detail_Dlg = createSupportDetailDialog();		
				m_Support_Detail_Dlg.show();
			}
		});	
	}

	/**
	 * Lists the support phone number and, when logging is on and an address is set, the support
	 * email address; tapping a row calls or sends the log.
	 */
	private Dialog createSupportDetailDialog() {			
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.support_contact_detail));
		builder.setNegativeButton(mContext.getString(R.string.close), null);		

		final ArrayList<DetailItem> itemList = new ArrayList<DetailItem>();

		final String phoneNumberTitle = mContext.getString(R.string.support_phone_number);
		final String emailAddressTitle = mContext.getString(R.string.support_email_address);

		// The phone row is always first, which the position-0 checks in DetailAdapter rely on.
		final String phoneNumber = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER);
		DetailItem item = new DetailItem(phoneNumberTitle, phoneNumber);
		itemList.add(item);		
		
		long isLogEnable = configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING);

		final String emailAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_EMAIL_ADDRESS);
		// Same condition as the contact dialog, so the email row appears only where the email
		// button does.
		if (isLogEnable != 0 && !TextUtils.isEmpty(emailAddress)) {
			// Several addresses separated by ";" are shown one per line, for example "a;b" becomes
			// "a" and "b" on separate lines.
			item = new DetailItem(emailAddressTitle, emailAddress.replace(";", "\n"));
			itemList.add(item);
		}			
		
		DetailAdapter detailAdapter = new DetailAdapter(mContext, itemList); 
		
		// Rows are told apart by comparing titles, so the handler works whether one or two rows
		// are present.
		builder.setSingleChoiceItems(detailAdapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String title = itemList.get(which).getTitle();
				// Calling closes both the detail and contact dialogs first.
				if (title.equals(phoneNumberTitle)) {
					AxLog.d("HelpScreen.createSupportDetailDialog(): Click Support Phone Number row ");
					m_Support_Detail_Dlg.cancel();
					m_Support_Dlg.cancel();
					makeCallToSupport(phoneNumber);
				} else if (title.equals(emailAddressTitle)) {
					AxLog.d("HelpScreen.createSupportDetailDialog(): Click Support Email Address row ");
					sendEmailToSupport();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		DialogManager.getInstance().addDialog(dialog);
		return dialog;				
	}

	/**
	 * Adapter for the help list; getItemId returns 0 for every row, so clicks are handled by
	 * position.
	 */
	private class HelpCaseAdapter extends BaseAdapter {
		private String[] mTitles;		
		private Context mContext;

		public HelpCaseAdapter(Context context, String[] list) {
			mTitles = list;			
			mContext = context;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return mTitles[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View layout;

			// Reuses the recycled row view when given one and only rebinds its text.
			if (v != null) {
				layout = v;
			} else {
				layout = newView(parent);
			}

			bindView(layout, position);
			return layout;
		}

		private View newView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.help_list_item, parent, false);			
			return view;
		}

		private void bindView(View v, int position) {
			TextView supportCaseTv= (TextView)v.findViewById(R.id.support_case_tv);
			supportCaseTv.setText(mTitles[position]);
		}
	}
	
	/**
	 * One title/content pair shown as a row in the support detail dialog.
	 */
	private class DetailItem {
		private String title;
		private String content;
		
		public DetailItem(String title, String content) {
			this.title = title;
			this.content = content;
		}
		
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		
		/**
		 * @return the content
		 */
		public String getContent() {
			return content;
		}
	}
	
	/**
	 * Adapter for the detail dialog rows; each row handles long press and touch itself.
	 */
	private class DetailAdapter extends BaseAdapter {
		ArrayList<DetailItem> itemList;
		private LayoutInflater mInflater;
		
		public DetailAdapter(Context context, ArrayList<DetailItem> itemList) {
			mInflater = LayoutInflater.from(context);
			this.itemList = itemList;
		}
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    // Inflates a fresh row on every call instead of reusing convertView.
		    View view = mInflater.inflate(R.layout.support_detail_item, null);
		    TextView titleTv = (TextView)view.findViewById(R.id.title);
			titleTv.setText(itemList.get(position).getTitle());
			
			TextView contentTv = (TextView)view.findViewById(R.id.content);
			contentTv.setText(itemList.get(position).getContent());
			
			// A long press on the phone row closes both dialogs and offers the call-using popup
			// for the number stored by updateListItem.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (position == 0) {
						m_Support_Detail_Dlg.cancel();
						m_Support_Dlg.cancel();
						mCallUsingPopUp.showPopupMenu(number);
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			
			// Highlights the row while pressed and acts on release: row 0 calls support, row 1
			// sends the log.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down and move keep the highlight; up and cancel restore white.
					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundColor(Color.parseColor("#BBE1EC"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						// The isShowing check prevents a second call when the dialog was already
						// closed, for example by the long-press handler.
						if (position == 0 && m_Support_Detail_Dlg.isShowing()) {
							AxLog.d("HelpScreen.createSupportDetailDialog(): Click Support Phone Number row ");
							m_Support_Detail_Dlg.cancel();
							m_Support_Dlg.cancel();
							makeCallToSupport(number);
						} else if (position == 1) {
							AxLog.d("HelpScreen.createSupportDetailDialog(): Click Support Email Address row ");
							sendEmailToSupport();
						} 
					} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
						v.setBackgroundColor(Color.WHITE);
					}
					// Returning false lets the view's own touch handling, including long-press
					// detection, still run.
					return false;
				}
			});
			return view;
		}
	}	
	

	/**
	 * Builds the dialog for an id shown through DialogFragmentWrapper; ids not listed return null.
	 */
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch (id)
		{					
			case DIALOG_CHECK_UPGRADE_FAILED:
				dialog = createCheckUpdateFailed();
				break;
			case DIALOG_UPDATE_DOWNLOAD:
				// Version and URL come from the finished update request, so m_requestTask must
				// still hold it.
				String newVersion = ((UpdateRequest)m_requestTask.getRequest()).getImageVersion();
				String imgUrl = ((UpdateRequest)m_requestTask.getRequest()).getImageUrl();
				dialog = createComfirmDownload(newVersion,imgUrl);
				break;
		
    		case DIALOG_CHECK_UPDATE_CANCELLED:
    			dialog = createCheckUpdateCanceled();
    			break;  
			case DIALOG_DOWNLOAD_PROGRESS: 
				// Built once and reused; creation happens only while a download service exists.
				if(cancelDownloadDialog == null){
					createComfirmCancelDownload();
				}
				//set initial progress
				cancelDownloadDialog.setProgress(0);
				
				// Each showing starts a new polling thread that feeds progress into the dialog
				// through mHandler.
				progressThread = new ProgressThread();
				progressThread.start();
				dialog = cancelDownloadDialog;
				break;
			default:
				break;
		}
		return dialog;
	}
	 
	private Dialog createAboutDialog() {

		// Show release version + build
		String appVersion = getString(R.string.about_dialog_version);
		String version = RegisterService.getService().getAxDevice().getAppVersion();
		String buildDateTime = AxUtils.axGetBuildDateTime();
		
		appVersion = appVersion + " " + formatVersion(version) + "\n";

		appVersion = appVersion + buildDateTime;		
		appVersion = appVersion + "\n";

		StringBuilder appNameText = new StringBuilder();
		appNameText.append(getString(R.string.about_dialog_app_name));

		StringBuilder message = new StringBuilder();
		message.append(appVersion);
		// The current year is inserted into the company string's format argument.
		message.append(String.format(getString(R.string.about_dialog_company), Calendar.getInstance().get(Calendar.YEAR)));
		message.append(getString(R.string.about_dialog_reserved));

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.about_layout, null);

		TextView view = (TextView) itemView.findViewById(R.id.about_line1);
		TextView about_msg1 = (TextView) itemView.findViewById(R.id.about_main);
		TextView about_msg2 = (TextView) itemView.findViewById(R.id.about_link);

		SpannableString titleSpan = new SpannableString(appNameText);
		view.setText(titleSpan);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setTypeface(null, android.graphics.Typeface.BOLD);

		SpannableString messageSpan = new SpannableString(message);
		about_msg1.setText(messageSpan);
		about_msg1.setGravity(Gravity.CENTER_HORIZONTAL);

		String linkText = getString(R.string.about_dialog_link);

		// LinkMovementMethod makes the links in the HTML text clickable.
		about_msg2.setMovementMethod(LinkMovementMethod.getInstance());
		about_msg2.setText(Html.fromHtml(linkText));

		// The positive button starts an update check, or shows progress instead while a download
		// service is active.
		AlertDialog aboutDialog = new AlertDialog.Builder(mActivity).setView(itemView).setTitle(getString(R.string.about_menu)).setIcon(R.drawable.notification_icon).setCancelable(true).setPositiveButton(R.string.alert_dialog_check_for_updates, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int whichButton) {	
				// A running download service means a download is in progress, so its progress is
				// shown rather than a new check started.
				if(DownloadService.getservice()!=null)
					//show progress dialog
					DialogFragmentWrapper.showDialog(getFragmentManager(), HelpScreen.this, DIALOG_DOWNLOAD_PROGRESS);
				else
					checkForUpdate();
			}
		}).create();		
		DialogManager.getInstance().addDialog(aboutDialog);
		return aboutDialog;
	}
	
	/**
	 * Starts an update check on a new task stored in the static m_requestTask; onResume shows its
	 * result.
	 */
	private void checkForUpdate(){	
		// Cancels any earlier check so only one task is ever stored.
		destroyTask();
		UpdateRequest request = new UpdateRequest();
		if (request != null) {
			// Type 8 is the value onResume switches on to show the check's result.
			request.setRequestType(8);
			m_requestTask = new RAMPRequestTask(this);
			if(m_requestTask != null) {		
				m_requestTask.setRequest(request);
				// From Honeycomb, plain execute runs tasks one at a time, so the thread pool
				// executor is used to let the check run in parallel with other tasks.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					AsyncTaskInstrumentation.execute(m_requestTask, request);
				} else {
					AsyncTaskInstrumentation.executeOnExecutor(m_requestTask, AsyncTask.THREAD_POOL_EXECUTOR, request);
				}
			}
		}
	}

	/**
	 * Cancels the shared update task, interrupting it if running, and clears it so onResume and
	 * onPause skip it.
	 */
	public static void destroyTask(){ 
		if (m_requestTask != null) {
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}
	
	private String formatVersion(String version) {
	    // with more than three dot-separated parts: everything before the last dot + " Build " + the fourth part
	    String result = version;
	    // The dot is escaped because split takes a regular expression; a version with three or
	    // fewer parts is returned unchanged.
	    String[] versionParts = version.split("\\.");
	    if (versionParts.length > 3) {
	    	result = version.substring(0, version.lastIndexOf("."));
	    	result += " Build ";
	    	result += versionParts[3];
	    }
	    return result;
	}
     
	/**
	 * Polls the download service every 100 ms and posts its progress to mHandler until stopped or
	 * the service is gone.
	 */
	public class ProgressThread extends Thread {

        // State-tracking constants
        public static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        /**
         * Set by run and by setState from the UI thread; the loop ends once it is no longer
         * STATE_RUNNING.
         */
        int mState;
        
        @Override
        public void run() {

            mState = STATE_RUNNING;
            // Stops either through setState(STATE_DONE) or when the download service disappears.
            while (mState == STATE_RUNNING) {
               try {
                   // An interrupt only cuts the current wait short; the loop keeps running.
                   Thread.sleep(100);
               } catch (InterruptedException e) {
                   Log.e("ERROR", "Thread Interrupted");
               }
               //send the update notification of the downloading            		 
               if(DownloadService.getservice()!=null)
               {
            	   // Progress is sent in arg1 so the handler can update the dialog on its own
            	   // thread.
            	   Message msg = mHandler.obtainMessage();
            	   msg.what = GUIMSG_DOWNLOAD_CANCELLED;
            	   msg.arg1 = DownloadService.getservice().getInProgress();            	   
            	   mHandler.sendMessage(msg);           	   
               }
               else
               {
            	   // No service means the download has ended, so polling stops.
            	   mState = STATE_DONE;
               }
            }
        }

        /**
         * Called from the dialog buttons, back key and mHandler to stop polling.
         */
        public void setState(int state) {
            mState = state;
        }
    }
	
	/**
	 * Created without a looper argument, so it runs on the thread that constructs the screen; it
	 * shows the upgrade confirmation and applies download progress.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			// Expects the new version and image URL under IMAGE_VERSION_KEY and IMAGE_URL_KEY in
			// the message data.
			case GUIMSG_UPGRADE:
				final Bundle bundle = msg.getData();
				final String newVersion = bundle.getString(IMAGE_VERSION_KEY);
				final String imgUrl = bundle.getString(IMAGE_URL_KEY);
				final Dialog dialog = createComfirmDownload(newVersion,imgUrl);
					//show upgrade confirm dialog
					dialog.show();
				break;         
			case GUIMSG_DOWNLOAD_CANCELLED:		
				// Progress arrives in arg1 from ProgressThread.
				int inProgress = msg.arg1;
				cancelDownloadDialog.setProgress(inProgress);
			   // At 100 or more the dialog is removed and polling stops; for example arg1 = 100
			   // closes it.
			   if(inProgress >= 100)
			   {
				   DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_DOWNLOAD_PROGRESS);
				   progressThread.setState(ProgressThread.STATE_DONE);
			   }
				break;		
			 default:
				 break;
			}
		}   
	
	};   
    
	/**
	 * Tells the user the update check was cancelled; OK or back clears the task.
	 */
	private Dialog createCheckUpdateCanceled() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_check_update_cancelled).setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Back dismisses and clears the task and returns true so the key is consumed;
				// other keys pass on.
				if( keyCode ==KeyEvent.KEYCODE_BACK){
    				   dialog.dismiss();
    				   destroyTask();
    				   ret = true;
    			   }
    		   return ret;
	   }
    	}).setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
	        // OK clears the task so onResume does not show this dialog again.
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	destroyTask();
	        }
       }).create();

		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	}

	/**
	 * Shows why the update check failed, using the request's reason as the message.
	 */
	private Dialog createCheckUpdateFailed() {
		String message = "";
		int title = R.string.alert_dialog_check_update_faild_title;
		if(m_requestTask.getRequest()!=null){
			// A result of -2 uses the check-for-updates title instead of the failure title.
			if(((UpdateRequest)m_requestTask.getRequest()).getCheckUpdateResult()==-2){
				title = R.string.alert_dialog_check_for_updates;
			}
			// Without a request the message stays empty.
			message = ((UpdateRequest)m_requestTask.getRequest()).getCheckUpdateFailedReason();  
		}
		AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setIcon(R.drawable.alert_dialog_icon).setCancelable(true)
			
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if( keyCode ==KeyEvent.KEYCODE_BACK){
	    				   dialog.dismiss();
	    				   destroyTask();
	    				   ret = true;
	    			   }
	    		   return ret;
		   }
			}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				 destroyTask();
			}  
		}).create();
		
		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	}
	/**
	 * Comfirm cancel download
	 */
	private void createComfirmCancelDownload(){
		// The progress dialog is built only while a download service exists.
		if(DownloadService.getservice()!=null)
		{
			cancelDownloadDialog = new ProgressDialog(mActivity);
			cancelDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			cancelDownloadDialog.setTitle(R.string.notification_download_new_version);
			cancelDownloadDialog.setIcon(R.drawable.notification_icon);
			// Continue only hides the dialog and stops polling; the download keeps running.
			cancelDownloadDialog.setButton(getString(R.string.alert_dialog_continue),new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
                   progressThread.setState(ProgressThread.STATE_DONE);
                   DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_DOWNLOAD_PROGRESS);
                 }});
			// Cancel stops polling and tells the running service to cancel its download.
			cancelDownloadDialog.setButton2(getString(R.string.alert_dialog_cancel),new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {      					    				   
					   if(DownloadService.getservice()!=null)
					   {
						   progressThread.setState(ProgressThread.STATE_DONE); 
	    				   DownloadService.getservice().setCancelled();
	    			   }
					   DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_DOWNLOAD_PROGRESS);
					  
	                }
			});  
			// Back behaves like Continue and consumes the key.
			cancelDownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if( keyCode ==KeyEvent.KEYCODE_BACK){
						progressThread.setState(ProgressThread.STATE_DONE);			    				 
	    				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_DOWNLOAD_PROGRESS);  
						ret = true;
					}
					return ret;
				}
	    	});
		}	
	}
	


	/**
	 * Asks whether to download the new version; OK clears the task and opens the image URL.
	 */
	private Dialog createComfirmDownload(String newVersion, final String imgUrl){
		String message = getString(R.string.alert_dialog_update_download);
		message = String.format(message,newVersion);
		// Stored for doDownload, which runs after the user confirms.
		imageUrl = imgUrl;
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.alert_dialog_update_download_title).setMessage(message).setPositiveButton(
                R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The task is cleared first so onResume does not offer the download again.
                    	destroyTask();
                    	doDownload();
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	destroyTask();
                    }
                }).setIcon(R.drawable.alert_dialog_icon).setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret = false;
						if( keyCode ==KeyEvent.KEYCODE_BACK){
		    				   dialog.dismiss();
		    				   destroyTask();
		    				   ret = true;
		    			   }
		    		   return ret;
			   }
		    	}).create();	
		
		
		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	
	}
	
	/**
	 * Hands the URL to whatever app handles ACTION_VIEW for it.
	 */
	private void doDownload(){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl)));
	}

	/**
	 * Popup callbacks need no action on this screen.
	 */
	@Override
	public void onMakeCall() {
		
	}

	@Override
	public void onCallUsingPopupCanceled() {
		
	}
}
