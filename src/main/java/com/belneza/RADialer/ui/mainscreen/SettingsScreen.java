/*
 * A settings screen for the dialer that sends preference clicks to sub-screens, to provisioning
 * and to an about dialog, and runs an update check through a shared request task. The check starts
 * from the about dialog's button: checkForUpdate builds an update request and runs it on the
 * static m_requestTask. onResume then reads the task's state and result to pick the progress,
 * cancelled, failed or download-confirm dialog. onPause detaches the task from the activity and
 * removes those dialogs, so the task outlives the screen while its dialogs are rebuilt on each
 * resume. A ProgressThread polls the download service every 100 ms and posts the progress to
 * mHandler, which updates the download dialog on the main thread.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.DownloadService;
import com.belneza.RADialer.ProvisionActivity;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.UpdateRequest;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

@SuppressWarnings("deprecation")
public class SettingsScreen extends RADialerSettingScreenAbstract implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, RADialerUIEngine.RADialerRegisterListener, DialogFragmentWrapper.OnCreateDialogFragmentListener {

	/**
	 * Set in onCreate; the change listener is registered in onResume and unregistered in onPause,
	 * so it is only attached while the screen is resumed.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Dialog ids passed to DialogFragmentWrapper, which calls back into onCreateDialog with the
	 * same id to build the dialog.
	 */
	public static final int DIALOG_PROGRESS 						= 0;
	public static final int DIALOG_COMPLETE_SYNC_CONFIGURATION		= 2;
	public static final int DIALOG_FAILED_SYNC_CONFIGURATION		= 3;
	public static final int DIALOG_CANCELLED_SYNC_CONFIGURATION		= 4;
	public static final int DIALOG_CHECK_UPGRADE_FAILED 			= 7;
	public static final int DIALOG_UPDATE_DOWNLOAD 					= 8;
	public static final int DIALOG_CHECK_UPDATE_CANCELLED 			= 9;
	public static final int DIALOG_DOWNLOAD_PROGRESS				= 10;
	public static final int DIALOG_INVALID_CONFIG					= 11;
	
	/**
	 * Both request codes are 1, so onActivityResult handles a result from either child activity
	 * the same way.
	 */
	public static final int PROVISION_REQUEST = 1;
	public static final int TROUBLE_SHOOTING_REQUEST = 1;
	
	private static final int GUIMSG_UPGRADE = 0;
	/**
	 * Despite its name, this code carries the download percentage in arg1, posted by
	 * ProgressThread and read by mHandler.
	 */
	private static final int GUIMSG_DOWNLOAD_CANCELLED = 1;
	/**
	 * These values match the literal bundle keys that mHandler reads for the GUIMSG_UPGRADE
	 * message.
	 */
	static final String IMAGE_VERSION_KEY = "imageVersion";
    static final String IMAGE_URL_KEY = "imageUrl";
	/**
	 * Written by createComfirmDownload and read by doDownload, so the OK button opens the URL of
	 * the confirm dialog built most recently.
	 */
	private String imageUrl = "";
	private ProgressDialog m_dialogProgress = null;
	private Activity m_Activity;
	/**
	 * Static, so every instance shares it and it survives when the fragment is recreated; onResume
	 * attaches it to the current activity and onPause detaches it.
	 */
	public static RAMPRequestTask m_requestTask;
	/**
	 * Built once by createComfirmCancelDownload and reused each time DIALOG_DOWNLOAD_PROGRESS is
	 * shown, with its progress reset to 0.
	 */
	private ProgressDialog cancelDownloadDialog;
	/**
	 * A new thread is started each time the download progress dialog is created; its buttons and
	 * the back key stop it through setState(0).
	 */
	private ProgressThread progressThread;

	public SettingsScreen()
	{
		// The cast requires RADialer.getContext() to return a SlidingBaseActivity; a header id of
		// -1 is passed on to the base class.
		this(-1, (SlidingBaseActivity) RADialer.getContext());
	}

	public SettingsScreen(int headerResId, SlidingBaseActivity mContext)
	{
		super(SettingsScreen.class, headerResId, mContext);
		// A retained fragment keeps its fields across activity recreation; onAttach still runs
		// again, which is why m_Activity is refreshed there.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored so that dialogs and intents built later use the activity the fragment is
		// currently attached to.
		m_Activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		// The register service is initialized here if needed. If initialization failed, the exit
		// dialog is shown and setup stops before the register observer is added.
		RegisterService registerService = RegisterService.getService();
		if (registerService != null) {
			if (!registerService.isInitialized()){
				registerService.initialize();
			}
			
			if(!registerService.isSuccessfullyInitialized()) {
				AxUtils.safeLog(0, 1, "SettingsScreen.onCreate(): Application initialization failed. Exiting.\n");
				// Stops setup here, so no register observer is added and m_Activity is not
				// reassigned below.
				RADialer.showExitDialog(m_Activity);
				return;
			}
			
			RADialerUIEngine uiEngine = registerService.getUIEngine();
			if(uiEngine != null) {
               	// Paired with removeRegisterObserver in onDestroy.
               	uiEngine.addRegisterObserver(this);
            } else {
            	AxUtils.safeLog(2, 1, "SettingsScreen.onCreate(): UIEngine is NULL.\n");
            }
		} else {
			AxUtils.safeLog(2, 1, "SettingsScreen.onCreate(): RegisterService is NULL.\n");
		}
		
		
		m_Activity = this.getActivity();

	}
	
	//new UI, no right menu 
	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}
	
	@Override
	public void setContentMenu(){
		// set the events for header menu, for new ui header menu only contains a home button
		super.setHomeAction(new ActionBar.MenuCallBack(){
				@Override
				public void doAction() {
					onClickHome();
				}
		});
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.title_screen_settings);
	}

	@Override
	protected int loadContentViewFromXml() {
		return R.layout.settings;
	}
	
	@Override
	protected void onCreateContentView(PreferenceManager pref){	
		// Both keys must exist in the loaded preference XML, because the lookup result is used
		// without a null check.
		PreferenceScreen ps = (PreferenceScreen) pref.findPreference("preference_setting_screen");
		ps.setOnPreferenceClickListener(this);
		ps = (PreferenceScreen) pref.findPreference("advanced_setting_screen");
		ps.setOnPreferenceClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		// Restores the dialog that matches the task's state. A running task shows the progress
		// spinner. For a finished update check, cancellation is tested first, so a cancelled task
		// shows the cancelled dialog whatever its result. Otherwise a result of 0 shows the
		// download confirmation and any other result, for example -2, shows the failed dialog.
		if (m_requestTask != null)
		{
			m_requestTask.setActivity(m_Activity);
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null)
			{
				if (m_requestTask.isRunning())
				{
					DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
				}
				else
				{
					switch (request.getRequestType())
					{
						case 8: // update check
							UpdateRequest updateRequest = (UpdateRequest)request;
							if (m_requestTask.isCancelled())
							{
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CHECK_UPDATE_CANCELLED);
							}
							else if (updateRequest.getCheckUpdateResult() == 0)
							{
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_UPDATE_DOWNLOAD);
							}
							else
							{
								DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CHECK_UPGRADE_FAILED);
							}
							break;
					}				
				}
			}
			else //no request left, destroy the task
					destroyTask();
		}
		
		PreferenceScreen ps = (PreferenceScreen) getPreferenceManager().findPreference("setting_provisioning");
		if(null != ps)
		{
			// Provisioning is enabled only when there are no calls; with one active call the entry
			// is disabled.
			CallControlUIState uiState = RegisterService.getService().getUIEngine().getUIState();
			ps.setEnabled(uiState.getNumCalls() == 0);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        
		if (m_requestTask != null)
		{
			// Detaching stops the task from using a paused activity; the dialogs removed below are
			// rebuilt by onResume from the task state.
			m_requestTask.setActivity(null);
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null) {
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CHECK_UPDATE_CANCELLED);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CHECK_UPGRADE_FAILED);
				DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_UPDATE_DOWNLOAD);
			}
			else //no request left, destroy the task
				destroyTask();
		}
		
		// Asks call control to run SIP registration each time the screen pauses, when an instance
		// exists.
		if(CcApi.getInstance()!=null)
			CcApi.getInstance().callCtrlSIPRegister();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RegisterService registerService = RegisterService.getService();
		if (registerService != null) {
			// Undoes the observer registration made in onCreate.
			if(registerService.getUIEngine() != null)
				registerService.getUIEngine().removeRegisterObserver(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	@Override
	public void eventRegisterReceived() {
	}

	private void createBelnezaCommunicatorSettings(final PreferenceManager pref)
	{
		// Only a config value of exactly 1 enables the entry; any other value, for example 0 or 2,
		// disables it and removes it from "setting_screen".
		boolean isshoretelEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED)==1;
		PreferenceScreen ps = (PreferenceScreen) pref.findPreference("belneza_preference_screen");
		ps.setOnPreferenceClickListener(this);
		ps.setEnabled(isshoretelEnabled);
		if(!isshoretelEnabled)
		{
			PreferenceScreen psSettingScreen = (PreferenceScreen) pref.findPreference("setting_screen");
			psSettingScreen.removePreference(ps);
		}
	}
	
	private void createProvisionSettings(final PreferenceManager pref)
	{
		PreferenceScreen ps = (PreferenceScreen) pref.findPreference("setting_provisioning");
        // Returning false leaves the click unconsumed after the provisioning activity is started.
        ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
            	startProvisionActivity();
                return false;
            }
        });
	}

	private void createAboutSettings(final PreferenceManager pref)
	{
		PreferenceScreen ps = (PreferenceScreen) pref.findPreference("setting_about");
        ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                // The dialog field is static, so the previous about dialog is cancelled before it
                // is replaced, which keeps a single one on screen.
                if (m_AlertDlg != null) {
                    m_AlertDlg.cancel(); // Close previous instance of the dialog
                }
                m_AlertDlg = (AlertDialog) createAboutDialog();
               

                // Registered with the shared dialog manager before it is shown.
                DialogManager.getInstance().addDialog(m_AlertDlg);
                
                m_AlertDlg.show();
                return false;
            }
        });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the provisioning or trouble-shooting activity makes the whole
        // app exit.
        if ((requestCode == TROUBLE_SHOOTING_REQUEST || requestCode == PROVISION_REQUEST) && resultCode == 1) 
        {
        	RADialer rADialer = (RADialer)this.getActivity();
        	RADialer.doExit(m_Activity);
        }
    }
	
	/**
	 * Shared by all instances; only createAboutSettings writes it.
	 */
	private static AlertDialog m_AlertDlg;
	
	private Dialog createAboutDialog() {
		String appVersion = getString(R.string.about_dialog_version);
		String version = RegisterService.getService().getAxDevice().getAppVersion();
		String buildDateTime = AxUtils.axGetBuildDateTime();
		// The text is built as the version label, a space, the formatted version, a newline, the
		// build date-time and a newline, followed by the company and rights strings.
		appVersion += " " + formatVersion(version) + "\n";
		appVersion += buildDateTime;
		appVersion += "\n";
		
		StringBuilder versionText = new StringBuilder();
		versionText.append(getString(R.string.about_dialog_app_name));
		
		StringBuilder copyrightText = new StringBuilder();	
		copyrightText.append(appVersion);
		copyrightText.append(getString(R.string.about_dialog_company));
		copyrightText.append(getString(R.string.about_dialog_reserved));
		
		LayoutInflater inflater = (LayoutInflater) m_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View itemView = inflater.inflate(R.layout.about_layout, null);
	    
	    TextView view = (TextView) itemView.findViewById(R.id.about_line1);
	    TextView about_msg1 = (TextView) itemView.findViewById(R.id.about_main);
	    TextView about_msg2 = (TextView) itemView.findViewById(R.id.about_link);
	    
	    
	    SpannableString s1 = new SpannableString(versionText);  
	    view.setText(s1);
	    view.setGravity(Gravity.CENTER_HORIZONTAL);
	    view.setTypeface(null, Typeface.BOLD);
	    
	    SpannableString s2 = new SpannableString(copyrightText);
	    
	    about_msg1.setText(s2);
	    about_msg1.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    String linkText = getString(R.string.about_dialog_link);
	    
	    // The link movement method must be set for the links in the HTML text to respond to taps.
	    about_msg2.setMovementMethod(LinkMovementMethod.getInstance());
	    about_msg2.setText(Html.fromHtml(linkText));
	    
	    AlertDialog aboutDialog = new AlertDialog.Builder(m_Activity).setView(itemView)
			.setTitle(getString(R.string.about_menu))
			.setIcon(R.drawable.notification_icon)
			.setCancelable(true)
			.setPositiveButton(R.string.alert_dialog_check_for_updates, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// While a download service instance exists, the button shows download progress
					// instead of starting a new check.
					if(DownloadService.getservice()!= null)
						DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsScreen.this, DIALOG_DOWNLOAD_PROGRESS);
					else 
						checkForUpdate();
				}
			})
			.create();
	    
		return aboutDialog;
	}
	
	private String formatVersion(String version) 
	{
        String result = version;
        String [] data = version.split("\\.");
        if (data.length > 3) {
            int index = version.lastIndexOf(".");
            result = version.substring(0, index);
            result += " Build ";
            result += data[3];
        }
        return result;
    }
	
	private void checkForUpdate() 
	{
		// Cancels any earlier task before the static field is replaced, so only one check is
		// tracked.
		cleanRequestTask();
		
		// go through request/response mechanism
		UpdateRequest updateRequest = new UpdateRequest();
		if (updateRequest == null)
		{
			return;
		}
		// Type 8 is the value that onResume and onCreateDialog treat as an update check.
		updateRequest.setRequestType(8); // update check
		m_requestTask = new RAMPRequestTask(this);
		if (m_requestTask == null)
		{
			return;
		}
		
		m_requestTask.setRequest(updateRequest);
		
	    // When the task is an AsyncTask it is run through the instrumentation helper with the
	    // request as its single argument; otherwise it is executed directly.
	    if (m_requestTask instanceof AsyncTask) {
	        AsyncTaskInstrumentation.execute((AsyncTask) m_requestTask, new RAMRRequest[] { updateRequest });
	    } else {
	        m_requestTask.execute(updateRequest);
	    }
	}

	private void cleanRequestTask()
	{
		if (m_requestTask != null)
		{
			// cancel(true) also interrupts the task if it is running; the reference is then
			// cleared so onResume shows no dialog for it.
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}
	
	
	/**
	 * Linear search that returns the index of the first match, or -1 if there is none; for
	 * ["a","b","a"] and "a" it returns 0. Elements must be non-null, because equals is called on
	 * each one.
	 */
	public int findIndex(String arrayToSearch[], String key) {
        int index = -1;
        for (int i = 0; i < arrayToSearch.length; i++) {
            if (arrayToSearch[i].equals(key)) {
                index = i;
                break;
            }
        }
        return index;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) 
		{
		case DIALOG_PROGRESS:
			m_dialogProgress = new ProgressDialog(m_Activity);
			if(m_dialogProgress != null)
			{
				m_dialogProgress.setTitle(R.string.alert_dialog_sending);
				m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
				m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			
			// The title depends on the request type: 6 is sync, 8 is an update check, 9 is an
			// update download, and any other type uses the sending title.
			if (m_requestTask != null && m_requestTask.getRequest() != null)
			{
				int requestType = m_requestTask.getRequest().getRequestType();

				if (requestType == 6) // sync configuration
				{
					m_dialogProgress.setTitle(R.string.alert_dialog_synchronizing);
				}
				else if (requestType == 8) // update check
				{
					m_dialogProgress.setTitle(R.string.alert_dialog_check_for_updates);
				}
				else if (requestType == 9) // update download
				{
					m_dialogProgress.setTitle(R.string.alert_dialog_updating);
				}
				else
				{
					m_dialogProgress.setTitle(R.string.alert_dialog_sending);
				}

				// Other request types can be cancelled with the button or the back key, and both
				// cancel the task with an interrupt; type 9 cannot be cancelled.
				if (requestType != 9)
				{
					m_dialogProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel),
											   new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														m_requestTask.cancel(true);
													}	
												});

					m_dialogProgress.setOnKeyListener(
										new DialogInterface.OnKeyListener() {
											public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
												if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
												{
													m_requestTask.cancel(true);
													dialog.dismiss();
													return true;
												}
												else
												{
													return false;
												}
											}
										}
					);
				}
				else
				{
					// update download cannot be cancelled
					m_dialogProgress.setCancelable(false);
				}
			}
			
			dialog = m_dialogProgress;
			break;

		case DIALOG_CHECK_UPGRADE_FAILED:
			dialog = createCheckUpdateFailed();
			break;
			
		case DIALOG_UPDATE_DOWNLOAD:
			// Requires m_requestTask to hold an UpdateRequest; onResume only shows this dialog
			// after a finished update check.
			String newVersion =  ((UpdateRequest)m_requestTask.getRequest()).getImageVersion();
            String imgUrl = ((UpdateRequest)m_requestTask.getRequest()).getImageUrl();
            dialog = createComfirmDownload(newVersion, imgUrl);
			break;

		case DIALOG_CHECK_UPDATE_CANCELLED:
			dialog = createCheckUpdateCanceled();
			break;
		
		case DIALOG_DOWNLOAD_PROGRESS:
			// Built lazily; if no download service exists it stays null, and a null dialog is
			// returned.
			if(null == cancelDownloadDialog)
			{
				createComfirmCancelDownload();
			}
			if(null == cancelDownloadDialog)
			{
				dialog = null;
				break;
			}
			// Progress is reset to 0 before the polling thread starts refreshing it.
			cancelDownloadDialog.setProgress(0);
			progressThread = new ProgressThread();
			progressThread.start();
			dialog = cancelDownloadDialog;
			break;
			
		case DIALOG_INVALID_CONFIG:
	        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
	        builder.setIcon(R.drawable.alert_dialog_icon)
	        .setMessage(R.string.alert_dialog_config_invalid_relaunch_app)
	        .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // When the OK button is clicked, report the relaunch result to the activity.
                    m_Activity.setResult(1);
                } 
            }).create();
	        dialog = builder.create();
	        break;
			
		default:
				dialog = null;
				break;
		}

		return dialog;
	}

	
	/**
	 * Both the back key and OK clear the task, so onResume does not show this dialog again.
	 */
	private Dialog createCheckUpdateCanceled()
	{
		return new AlertDialog.Builder(m_Activity)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_dialog_check_update_cancelled)
			.setCancelable(true)
			.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK)
						{
							dialog.dismiss();
							cleanRequestTask();
							return true;
						}
						else
							return false;
					}
				}
			) 
			
			.setPositiveButton(R.string.alert_dialog_cancel_ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cleanRequestTask();
					}
				}
			)
		.create();
	}

	/**
	 * The default title is the failure title; a result of -2 uses the check-for-updates title
	 * instead. The message is the reason reported by the request, or empty when there is no
	 * request.
	 */
	private Dialog createCheckUpdateFailed() {
		int titleId = R.string.alert_dialog_check_update_faild_title;
		String message = "";
		if (m_requestTask.getRequest() != null)
		{
			if (((UpdateRequest)m_requestTask.getRequest()).getCheckUpdateResult() == -2)
			{
				titleId = R.string.alert_dialog_check_for_updates;
			}
		    message = ((UpdateRequest)m_requestTask.getRequest()).getCheckUpdateFailedReason();
		}
		AlertDialog dialog = new AlertDialog.Builder(m_Activity)
		.setTitle(titleId)
		.setMessage(message)
		.setIcon(R.drawable.alert_dialog_icon)
		.setCancelable(true)
		.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialog.dismiss();
						cleanRequestTask();
						return true;
					}
					else
						return false;
				}
			}
		)
		.setPositiveButton(R.string.alert_dialog_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cleanRequestTask();
				}
			}
		)
		.create();
		return dialog;
	}

	
	/**
	 * Builds the horizontal download progress dialog only while a download service exists.
	 * Continue and the back key stop the polling and hide the dialog but leave the download
	 * running; Cancel also marks the service as cancelled. setState(0) is
	 * ProgressThread.STATE_DONE.
	 */
	private void createComfirmCancelDownload() {
		if (DownloadService.getservice() != null)
		{
			cancelDownloadDialog = new ProgressDialog(m_Activity);
			cancelDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			cancelDownloadDialog.setTitle(R.string.notification_download_new_version);
			cancelDownloadDialog.setIcon(R.drawable.notification_icon);
			cancelDownloadDialog.setButton(getString(R.string.alert_dialog_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	progressThread.setState(0);
                	DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_DOWNLOAD_PROGRESS);
                }  
            });
			cancelDownloadDialog.setButton2(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(DownloadService.getservice() != null){			
						progressThread.setState(0);
						DownloadService.getservice().setCancelled();
					}
					DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_DOWNLOAD_PROGRESS);
				}
				
			});

			cancelDownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						progressThread.setState(0);
						DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_DOWNLOAD_PROGRESS);
						ret = true;
					}
					return ret;
				}
			});
		}
	}
	
	private Dialog createComfirmDownload(String newVersion, String imgUrl) {
		String message = getString(R.string.alert_dialog_update_download);
		// The new version is inserted into the message's format string.
		message = String.format(message, newVersion);
		imageUrl = imgUrl;
		Dialog dialog = new AlertDialog.Builder(m_Activity)
		.setTitle(R.string.alert_dialog_update_download_title)
		.setMessage(message)
		.setPositiveButton(R.string.alert_dialog_ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The task is cleared before the download starts, so a later resume does not show
				// this confirmation again.
				cleanRequestTask();
				doDownload();
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cleanRequestTask();
			}
		})
		.setIcon(R.drawable.alert_dialog_icon)
		.setCancelable(true)
		.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialog.dismiss();
						cleanRequestTask();
						return true;
					}
					else
						return false;
				}
			}
		)
		.create();
		// Registered with the dialog manager here, and registered again by mHandler's
		// GUIMSG_UPGRADE path after it builds one.
		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	}

	private void doDownload()
	{
		// Opens the stored image URL with whatever activity handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(imageUrl));
        startActivity(intent);
	}

	private void startProvisionActivity()
	{
		try 
		{
			Intent intentProvisioning = new Intent();
			intentProvisioning.setClass(m_Activity, ProvisionActivity.class);
			// The extra tells the provisioning activity that another activity started it; its
			// result returns through onActivityResult with PROVISION_REQUEST.
			intentProvisioning.putExtra("provision_from_another_activity", true);
			startActivityForResult(intentProvisioning, PROVISION_REQUEST);
		}
		catch (ActivityNotFoundException e) 
		{
		}
	}
	
	/**
	 * Static, so it can clear the shared task without an instance; it has the same effect as
	 * cleanRequestTask.
	 */
	public static void destroyTask() {
		if (m_requestTask != null)
		{
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}
	
	public void showConfigInvalidDialog() {
		DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_INVALID_CONFIG);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("preference_setting_screen"))
		{
			SettingsPreferenceScreen  fm = new SettingsPreferenceScreen(R.string.title_screen_preferences, (SlidingBaseActivity) getActivity());
			((RADialer)getActivity()).switchContentView(fm, "SettingsPreference", true, true);
		}
		else if(preference.getKey().equals("advanced_setting_screen"))
		{
			SettingsAdvancedScreen  fm = new SettingsAdvancedScreen(R.string.title_network_selection , (SlidingBaseActivity) getActivity());
			((RADialer)getActivity()).switchContentView(fm, "SettingsAdvanced", true, true);
		}
		return false;
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that creates it, so messages
	 * from ProgressThread are handled on that thread and can touch the dialogs.
	 */
	public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            	case GUIMSG_UPGRADE: {
                    Bundle bundle = msg.getData();
                    String newVersion = bundle.getString("imageVersion");
                    String imgUrl = bundle.getString("imageUrl");
                    Dialog dialog = createComfirmDownload( newVersion, imgUrl);
                    DialogManager.getInstance().addDialog(dialog);
                    dialog.show();
                    
            		break;
            	}
            	case GUIMSG_DOWNLOAD_CANCELLED: {
            		// arg1 is the service's progress value; at 100 or more the dialog is removed
            		// and the polling thread is stopped.
            		int total = msg.arg1;
            		cancelDownloadDialog.setProgress(total);
            		if (total >= 100){
            			DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_DOWNLOAD_PROGRESS);
            			progressThread.setState(ProgressThread.STATE_DONE);
            		}
            		break;
            	}
            }
        }
	};

	/**
	 * Polls the download service every 100 ms until it is stopped with setState or the service
	 * goes away.
	 */
	public class ProgressThread extends Thread {

		public static final int STATE_DONE = 0;
	    static final int STATE_RUNNING = 1;
	    /**
	     * Volatile, so a setState call from the main thread is seen by the polling loop.
	     */
	    volatile int mState;

	    @Override
	    public void run() {
	        mState = STATE_RUNNING;    
	        while (mState == STATE_RUNNING) {
	        	try {
	        		Thread.sleep(100);
	        	} catch (InterruptedException e) {
	        		Log.e("ERROR", "Thread Interrupted");
	        	}
	        	
	        	// Posts the current progress while the service exists; once the service is gone
	        	// the loop ends.
	        	if(DownloadService.getservice() != null)
        		{
	        		Message msg = mHandler.obtainMessage();
	        		msg.what = GUIMSG_DOWNLOAD_CANCELLED;
	        		msg.arg1 = DownloadService.getservice().getInProgress();
	        		mHandler.sendMessage(msg);
        		}
	        	else
	        		mState = STATE_DONE;
	        		
	        }
	    }

	    public void setState(int state) {
            mState = state;
        }
	 }
	
	@Override
	public void onScreenSlidingCompleted() {
		
	}
}
