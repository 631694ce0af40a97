/*
 * Shows the buddy list as an expandable list of groups and their buddies, filled from the buddies
 * search service, and lets the user filter by name, choose a sort order and filter, open chats,
 * buddy details and the edit screen, and log in or out. Presence engine callbacks, the options
 * dialog and the menu end in switchMode or applySortOrderAndFilter. Both push state to the
 * presence engine and call loadListView, which after a 100 ms debounce runs search() through
 * GlobalSearchManager. onSearchResults then swaps the groups into BuddyItemListAdapter and
 * reapplies each group's collapsed state. Typing in the search box is debounced separately:
 * mIsSearchTyping blocks search() until the typing interval passes. The adapter rebuilds the
 * screen's mDisplayGroups so it holds only groups that have buddies, and the edit screen receives
 * that list.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.ContactSearchEditText;
import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceNotificationsActivity;
import com.belneza.RADialer.PresencePasswordUpdateRequest;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.TutorialVideosManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.peEngine.PeError;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService;
import com.belneza.RADialer.search.service.BuddiesSearchManager;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.HelpOverlayView;
import com.belneza.RADialer.ui.OnCLickImageView;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the contact manager and the presence engine (login, data and error
 * observers) in onCreate and removes itself in onDestroy. mPeUIEngine stays null if the register
 * service had no engine at that point, and most handlers then use it without a check.
 */
public class BuddiesScreen extends RADialerMainScreenAbstract implements
		DialogFragmentWrapper.OnCreateDialogFragmentListener,
		ExpandableListView.OnChildClickListener,
		PresenceUIEngine.PeUIEngineListener,
		PresenceUIEngine.PeLoginListener, View.OnKeyListener,
		ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener, View.OnClickListener,
		TextWatcher, GlobalSearchManager.SearchObserver,
		RADialerUIEngine.ContactManagerListener,
		PresenceUIEngine.PeErrorListener {

	public static final String LOGIN_EVENT = "login_event";

	// Dialog IDs
	public static final int DIALOG_PROGRESS = 0;
	/**
	 * Ids passed to DialogFragmentWrapper.showDialog and mapped back to a builder by
	 * onCreateDialog; an id with no case gets a null dialog.
	 */
	public static final int OPTIONS_DIALOG = 1;
	public static final int DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD = 2;
	public static final int CHAT_GROUP_DIALOG = 3;
	public static final int WARNING_LOGOFF_DIALOG = 4;

	/**
	 * mMode is first set from the login state when the view is created and changes only through
	 * switchMode, the presence callbacks and onScreenSlidingCompleted; OFFLINE_MODE disables the
	 * main layout.
	 */
	public static final int NORMAL_MODE = 0;
	public static final int OFFLINE_MODE = 1;
	private int mMode = NORMAL_MODE;

	/**
	 * Both engines are taken from the register service in onCreate and stay null if it had none
	 * then.
	 */
	private PresenceUIEngine mPeUIEngine = null;
	private RADialerUIEngine mUIEngine = null;

	/**
	 * Rebuilt by BuddyItemListAdapter on each refilter to hold only groups with at least one
	 * buddy; it is null until the first adapter exists and is passed to BuddiesEditScreen.
	 */
	private List<PeUIGroup> mDisplayGroups;

	/**
	 * Sort order id, reread from the preference buddy_sort_order (default 1) on each page
	 * selection and changed only by applySortOrderAndFilter.
	 */
	private int mSortOrder;

	/**
	 * Filter id, reread from buddy_filter (default 4); it goes with the name filter into every
	 * buddies search.
	 */
	private int mFilter;

	// Summary String to display the current sort order.
	private List<String> mSortOrderList = null;

	// Summary String to display the current filter.
	private List<String> mFilterList = null;

	// Current buddy name filter taken from the search box
	private String mBuddyNameFilter;

	private SharedPreferences sharedPreference;

	private ExpandableListView mBuddiesListView;

	private ContactSearchEditText mBuddiesSearchEditText;

	private ImageView mClearTextImg;

	private LinearLayout mMainLayout;

	/**
	 * Set by chatWithGroup before CHAT_GROUP_DIALOG is shown, so the dialog text and openChatGroup
	 * both read the same group.
	 */
	private PeUIGroup mChatWithGroup;

	/**
	 * Static, so a password update request outlives this fragment; onPageSelected shows its
	 * dialogs again and destroyTask cancels and clears it.
	 */
	public static RAMPRequestTask m_requestTask;

	/**
	 * Message code for mHandler; loadListView removes any pending one before posting, so a burst
	 * of reload requests runs a single search.
	 */
	private static final int WHAT_LOAD_LIST_VIEW = 0;

	private BuddyItemListAdapter mBuddyItemListAdapter;

	private ContactPhotoManager mContactPhotoManager;

	private InputMethodManager mIMethodManager;

	private Handler mSearchTypingHandler;

	private ImageView mImgMenu;

	private ListView mMenuLV;

	/**
	 * Message code for mSearchTypingHandler; mHandler uses a separate code.
	 */
	private int SEARCH_TYPING_WHAT = 1;
	// True while the user is still typing in the search box; the search
	// runs once the typing interval has passed
	private boolean mIsSearchTyping = false;
	/**
	 * Taken from the global search screen so both search boxes wait the same time after the last
	 * keystroke.
	 */
	public static int SEARCH_TYPING_INTERVAL = GlobalSearchScreen.GLOBAL_SEARCH_TYPING_INTERVAL;

	// =============================================================================

	class MyUIHandle extends Handler {
		/**
		 * Every message runs search() whatever its what value; only loadListView posts to this
		 * handler.
		 */
		@Override
		public void handleMessage(Message msg) {
			search();
		}
	}

	// =============================================================================
	MyUIHandle mHandler = new MyUIHandle();

	// =============================================================================
	/*
	 * Class Constructor
	 */
	// =============================================================================
	public BuddiesScreen(int titleId, SlidingBaseActivity context) {
		super(BuddiesScreen.class, titleId, context);
		// Keeps this fragment instance, and with it all these fields, across activity recreation
		// on configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void loadHeader() {
		super.createHeader(R.layout.screen_header_two_right_icon);
	}

	@Override
	public void setContentMenu() {
		// implement action actionbar
		// implement action key 'Home
		super.setHomeAction(new ActionBar.MenuCallBack() {
			@Override
			public void doAction() {
				onClickHome();
			}
		});
		// Icon one opens the edit screen and icon two the overflow popup; showOptionsMenu and the
		// help overlay knockouts look up the same two ids.
		mActionBar.setMenuImageViewCallBack(R.id.img_right_icon_one,
				R.drawable.actionbar_edit_icon, new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						openBuddiesManagementScreen();
					}
				});
		mActionBar.setMenuImageViewCallBack(R.id.img_right_icon_two,
				R.drawable.ic_action_overflow, new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						showOptionsMenu();
					}
				});
		mActionBar.setTitle(R.id.tv_primary_title);
	}

	/**
	 * Does nothing while the presence engine is paused. Otherwise the popup is built from one of
	 * three string arrays, chosen by presence bit 2 and by configMgr.isServerCosmo(), and item
	 * clicks are wired by text.
	 */
	private void showOptionsMenu() {
		if (mPeUIEngine != null && mPeUIEngine.isPausePeUIEngine())
			return;

		ImageView imgMenu = (ImageView) mActionBar
				.getRootView().findViewById(
						R.id.img_right_icon_two);

		// Bit value 2 of the presence state selects the online menus; onPresenceStateChanged and
		// onScreenSlidingCompleted apply the same test.
		boolean isPresenceReady = (mPeUIEngine.getPresenceState() & 2) != 0;
		if (isPresenceReady) {
			if (configMgr.isServerCosmo())
				mMenuLV = createPopupMenu(getResources().getStringArray(
						R.array.menuBuddies_online_mobility));
			else
				mMenuLV = createPopupMenu(getResources().getStringArray(
					R.array.menuBuddies_online));
		} else
			mMenuLV = createPopupMenu(getResources().getStringArray(
					R.array.menuBuddies_offline));

		setMenuListener();
		// Places the popup below the header, offset by the icon height plus the notification bar
		// height.
		showPopupMenu(mMenuLV, imgMenu.getMeasuredHeight()
				+ mNotificationBarHeight, false);
	}

	/**
	 * Clicks are matched by item text rather than by position, because the three menu arrays list
	 * different entries. The texts come from the first entry of the offline array and the first
	 * three entries of the online array.
	 */
	private void setMenuListener() {
		Resources res = getResources();
		final String loginMenuStr = res.getStringArray(R.array.menuBuddies_offline)[0];
		String[] onlineArray = res.getStringArray(R.array.menuBuddies_online);
		final String displayOptionsStr = onlineArray[0];
		final String notificationStr = onlineArray[1];
		final String logoutStr = configMgr.isServerCosmo() ? "" : onlineArray[2];

		mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedMenuStr = ((TextView) ((LinearLayout) view)
						.getChildAt(0)).getText().toString();
				BuddiesScreen.this.mPopup.dismiss();
				if (selectedMenuStr.equals(loginMenuStr)) {
					BuddiesScreen.this.mPeUIEngine.logIn();
				} else if (selectedMenuStr.equals(displayOptionsStr)) {
					DialogFragmentWrapper.showDialog(getFragmentManager(),
							BuddiesScreen.this, OPTIONS_DIALOG);
				} else if (selectedMenuStr.equals(notificationStr)) {
					startActivity(new Intent(BuddiesScreen.this.mContext,
							PresenceNotificationsActivity.class));
				} else if (selectedMenuStr.equals(logoutStr)) {
					// Check if there are any IM chat sessions in progress
					if (hasIMSessionInProgress()) {
						// IM sessions in progress - alert the user before
						// logging out
						DialogFragmentWrapper.showDialog(getFragmentManager(),
								BuddiesScreen.this, WARNING_LOGOFF_DIALOG);
					} else {
						// No IM sessions in progress
						BuddiesScreen.this.mPeUIEngine.logOff();
					}

				}
			}
		});
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.buddies_list, container, false);
		mMainLayout = (LinearLayout) mRootView
				.findViewById(R.id.buddies_list_main_layout);
		setupView(mRootView);
		// mPeUIEngine is dereferenced here, so onCreate must have found the presence engine before
		// the view is created.
		mMode = mPeUIEngine.isLoggedIn()
				? NORMAL_MODE
				: OFFLINE_MODE;
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AxUtils.axLog(4, 11,
				"BuddiesScreen: onCreate");

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The photo manager is created only when isServerCosmo() is false; every later use of
		// mContactPhotoManager sits behind the same test.
		if (!configMgr.isServerCosmo()) {
		mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
		}
		// Observers are added only if the register service already has a UI engine; otherwise both
		// engine fields stay null.
		if ((RegisterService.getService().getUIEngine()) != null) {
			mUIEngine = RegisterService.getService().getUIEngine();
			mUIEngine.addContactManagerObserver(this);
			if (RegisterService.getService().getUIEngine().getPeUIEngine() != null) {
				mPeUIEngine = RegisterService.getService().getUIEngine()
						.getPeUIEngine();
				mPeUIEngine.addLoginObserver(this);
				mPeUIEngine.addUIEngineObserver(this);
				mPeUIEngine.addPeErrorObserver(this);
			}
		}

		sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);

		setHasOptionsMenu(true);
		// Fires once SEARCH_TYPING_INTERVAL passes with no new keystroke. It clears
		// mIsSearchTyping so that search() may run again, then reloads with the current text in
		// the box.
		mSearchTypingHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what != SEARCH_TYPING_WHAT)
					return;
				mIsSearchTyping = false;
				// Start the search operation.
				searchFilterBuddiesGroup();
			}
		};
		// Used to hide the virtual keyboard
		mIMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	/**
	 * Shows a toast unless the user is logged in and the engine is not paused. Otherwise it hides
	 * the help overlay and replaces the content with BuddiesEditScreen, passing it mDisplayGroups.
	 */
	private void openBuddiesManagementScreen() {
		if (!(mPeUIEngine.isLoggedIn()) || mPeUIEngine.isPausePeUIEngine())
			showToastPresenceOff();
		else {
			hideHelpOverlay();
			// Switch content view
			int fragmentID = R.string.buddies_edit_screen_tittle;

			Fragment fragment = new BuddiesEditScreen(fragmentID, mContext,
					mDisplayGroups);

			mContext.switchContentView((RADialerScreenAbstract) fragment,
					"BuddiesEdit", true, true, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AxUtils.axLog(4, 11,
				"BuddiesScreen: onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// On API 11 and later the retain flag is set again by reflection; any exception from the
		// lookup or the call is swallowed and the flag stays as it was.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Method setRetainInstance = BuddiesScreen.class.getMethod(
						"setRetainInstance", boolean.class); // throws
																// NoSuchMethodException
				setRetainInstance.invoke(this, true); // throws
														// IllegalAccessException,
														// IllegalArgumentException,
														// InvocationTargetException
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AxUtils.axLog(4, 11, "BuddiesScreen.onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Recomputes the screen metrics and then places the popup again with the new offset; the
		// menu icon is found in the activity once and cached in mImgMenu.
		caculateScreenMetrics();
		if (mImgMenu == null) {
			mImgMenu = (ImageView) mContext
					.findViewById(R.id.img_right_icon_two);
		}
		if (mImgMenu != null) {
			showPopupMenu(mMenuLV,
					mImgMenu.getMeasuredHeight() + mNotificationBarHeight, true);
		}
	}

	@Override
	public void onPageSelected() {
		AxUtils.axLog(4, 11, "BuddiesScreen: onPageSelected");
		super.onPageSelected();	
		// Rereading on every selection means the options dialog and searches use the values last
		// committed by applySortOrderAndFilter.
		mSortOrder = sharedPreference.getInt("buddy_sort_order", 1);
		mFilter = sharedPreference.getInt("buddy_filter", 4);
		if (!configMgr.isServerCosmo()) {
		mContactPhotoManager.resume();
		}
		// Brings back the dialogs for a request that outlived the previous view. A running task
		// shows the progress dialog, a finished task whose result is false shows the failure
		// dialog, and a task with no request is destroyed.
		if (m_requestTask != null) {
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null) {
				if (m_requestTask.isRunning())
					DialogFragmentWrapper.showDialog(getFragmentManager(),
							this, DIALOG_PROGRESS);
				else {
					// The request must be a PresencePasswordUpdateRequest; this cast throws
					// ClassCastException for any other RAMRRequest type.
					PresencePasswordUpdateRequest passwordUpdateRequest = (PresencePasswordUpdateRequest) m_requestTask
							.getRequest();
					if (!passwordUpdateRequest.getRequestResult())
						DialogFragmentWrapper.showDialog(getFragmentManager(),
								this, DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
				}
			} else {
				destroyTask();
			}
		}
	}

	@Override
	public void onDestroy() {
		AxUtils.axLog(4, 11,
				"BuddiesScreen: onDestroy");
		// Removes this screen from both engines' observer lists so they stop calling a destroyed
		// fragment.
		super.onDestroy();
		
		if (!configMgr.isServerCosmo()) {
		mContactPhotoManager.pause();
		}
		if (mUIEngine != null)
			mUIEngine.removeContactManagerObserver(this);

		if (mPeUIEngine != null) {
			mPeUIEngine.removeLoginObserver(this);
			mPeUIEngine.removeUIEngineObserver(this);
			mPeUIEngine.removePeErrorObserver(this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Observes tutorial videos only while resumed. It fetches them only when none are loaded
		// and help overlay 4, the one this screen shows, is not suppressed.
		final TutorialVideosManager tutMgr = TutorialVideosManager
				.getInstance();
		tutMgr.addObserver(this);
		if (tutMgr.getVideos() == null
				&& !getSuppressHelpOverlay(4)) {
			tutMgr.refresh(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AxLog.d(11, "BuddiesScreen.onPause()\n");
		TutorialVideosManager.getInstance().removeObserver(this);
		if (!configMgr.isServerCosmo()) {
		mContactPhotoManager.pause();
		}
		// Detaches the fragment from the request task and removes its dialogs while paused;
		// onPageSelected shows them again, and a task with no request is destroyed.
		if (m_requestTask != null) {
			m_requestTask.setFragment(null);
			RAMRRequest request = m_requestTask.getRequest();
			if (request != null) {
				DialogFragmentWrapper.removeDialog(getFragmentManager(),
						DIALOG_PROGRESS);
				DialogFragmentWrapper.removeDialog(getFragmentManager(),
						DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
			} else {
				destroyTask();
			}
		}
	}

	@Override
	protected void updateVideos() {
		mVideos = TutorialVideosManager.getInstance().getVideosForHelpScreen(
				"buddies");
	}

	// =============================================================================
	/**
	 * Switches between Normal mode and Offline mode on the contact list.
	 * 
	 * @param mode
	 *            The mode to switch to.
	 */
	private void switchMode(int mode) {
		// Every mode change also reads the trimmed search text into the engine and schedules a
		// reload, so each presence event ends in a new search. The main layout is enabled only in
		// normal mode while the engine is not paused.
		mMode = mode;
		mBuddyNameFilter = mBuddiesSearchEditText.getText().toString().trim();
		mPeUIEngine.setBuddyNameFilter(mBuddyNameFilter);
		loadListView();
		mMainLayout.setEnabled((mMode != OFFLINE_MODE)
				&& !mPeUIEngine.isPausePeUIEngine());
	}

	private void setupView(View mainView) {
		mBuddiesListView = (ExpandableListView) mainView
				.findViewById(R.id.buddies_list_view);
		mBuddiesSearchEditText = (ContactSearchEditText) mainView
				.findViewById(R.id.buddies_search_text_view);
		mClearTextImg = (ImageView) mainView.findViewById(R.id.img_clear_text);

		mBuddiesSearchEditText.setOnKeyListener(this);
		mBuddiesSearchEditText.addTextChangedListener(this);
		mClearTextImg.setOnClickListener(this);
		mBuddiesListView.setOnChildClickListener(this);
		mBuddiesListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					// A long press on any row opens the edit screen, and returning false leaves
					// the event unconsumed.
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						openBuddiesManagementScreen();
						return false;
					}
				});
		// Any touch on the list hides the soft keyboard; returning false lets the list still
		// handle scrolling and clicks.
		mBuddiesListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mContext.displaySoftKeyBoard(mIMethodManager,
						mBuddiesSearchEditText, false);
				return false;
			}
		});

	}

	/**
	 * While the engine is paused the click is reported as unhandled. A buddy marked for delete is
	 * ignored but still reported as handled. Any other buddy opens a chat conversation by its UI
	 * id.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean handled = true;

		AxUtils.axLog(4, 11,
				"BuddiesScreen.onChildClick(): postision=" + childPosition);
		if (mPeUIEngine != null && mPeUIEngine.isPausePeUIEngine())
			handled = false;
		else {
			PeUIBuddy buddy = (PeUIBuddy) mBuddyItemListAdapter.getChild(
					groupPosition, childPosition);
			if (buddy != null) {
				if (buddy.isMarkForDelete())
					return handled;
				
				ScreenManager.getInstance().initChatConversationWithBuddyID(
																			mContext, 
																			buddy.getUiID(),
																			true, false);
			}
		}

		return handled;
	}

	/**
	 * Saves the collapsed state of the group.
	 * 
	 * @param groupPosition
	 *            The position of the group which collapsed.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		if (mBuddyItemListAdapter != null) {
			PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter
					.getGroup(groupPosition);
			if (group != null) {
				// The collapsed flag lives in the presence engine, so updateGroupsCollapse can
				// restore it after each new result set.
				mPeUIEngine.setGroupCollapsed(group, true);
			}
		}
	}

	/**
	 * Clears the collapsed state of the group.
	 * 
	 * @param groupPosition
	 *            The position of the group which expanded.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		if (mBuddyItemListAdapter != null) {
			PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter
					.getGroup(groupPosition);
			if (group != null) {
				mPeUIEngine.setGroupCollapsed(group, false);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PROGRESS:
			dialog = createDialogProgress();
			break;
		case OPTIONS_DIALOG:
			dialog = createOptionsDialog();
			break;
		case DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD:
			dialog = createFailedUpdatePresencePassword();
			break;
			
		case CHAT_GROUP_DIALOG:
			dialog = createChatWithGroupDialog();
			break;
			
		case WARNING_LOGOFF_DIALOG:
			dialog = createWarningLogoffDialog();
			break;
			
		// An unknown id returns null.
		default:
			dialog = null;
		}

		return dialog;

	}

	/**
	 * Reloads only when the list has no adapter or no rows; otherwise this data change is ignored
	 * here.
	 */
	@Override
	public void onPeDataChangedListener(int type,
			Object data) {

		if ((mBuddiesListView.getAdapter() == null || mBuddiesListView
				.getAdapter().getCount() == 0)) {
			switchMode(mMode);
		}

	}

	/**
	 * With bit 2 set, offline mode is lifted to normal mode; without it the screen goes offline.
	 * In both cases switchMode reloads the list.
	 */
	@Override
	public void onPresenceStateChanged(int state) {
		if ((state & 2) != 0) {
			if (mMode == OFFLINE_MODE)
				mMode = NORMAL_MODE;
			switchMode(mMode);
		} else
			switchMode(OFFLINE_MODE);
	}

	/**
	 * Pausing forces normal mode, and switchMode keeps the layout disabled while the engine
	 * reports paused; un-pausing does nothing here.
	 */
	@Override
	public void onPresenceStatePaused(boolean isPaused) {
		if (isPaused) {
			switchMode(NORMAL_MODE);
		}
	}

	/**
	 * Every login event, whatever its type, switches to offline mode; a later presence state
	 * change with bit 2 set brings normal mode back.
	 */
	@Override
	public void onLoginEvent(int type) {
		switchMode(OFFLINE_MODE);
	}
	
	/* Return true if there are any active IM chat sessions, return false otherwise 
	 */
	private boolean hasIMSessionInProgress() {
		// A null cursor counts as no sessions. The database is closed on both paths, and the
		// cursor is closed when there is one.
		boolean imSessionInProgress = false;
		IMDatabase imDb = IMDatabase.getInstance();
		Cursor c = imDb.getActiveIMSessions();
		if (c == null){
			imDb.closeDatabase();
			return imSessionInProgress;
		}
			
		if (c.getCount() == 0) {
			// No active IM chat sessions
		} else {
			// There are active IM chat sessions
			imSessionInProgress = true;
		}
		
		c.close();
		imDb.closeDatabase();
		
		return imSessionInProgress;
	}

	/**
	 * Debounces reloads: any pending request is dropped and a new one is posted 100 ms out. Calls
	 * that come less than 100 ms apart therefore run search() once, 100 ms after the last call.
	 */
	private void loadListView() {
		mHandler.removeMessages(WHAT_LOAD_LIST_VIEW);
		mHandler.sendEmptyMessageDelayed(WHAT_LOAD_LIST_VIEW, 100);
	}

	// =============================================================================
	/*
	 * Method to change buddy search text filter and call init search.
	 */
	// =============================================================================
	private void search() {

		// Without a list view there is nothing to fill. While typing, mSearchTypingHandler reloads
		// once the interval ends, so this call is skipped.
		if (mBuddiesListView == null)
			return;

		if (!mIsSearchTyping) {
			GlobalSearchManager gsm = GlobalSearchManager.getInstance();
			// Cancels this observer's earlier search before starting a buddies search with the
			// current name filter and filter id.
			gsm.cancelSearch(this);
			gsm.search(mContext, this, SearchableService.SearchType.BUDDIES_SEARCH,
					mBuddyNameFilter, mFilter);
		}
	}

	/**
	 * Skipped when the page is not active. The expand and collapse listeners are detached while
	 * groups are changed here, so the engine's flags are not rewritten by this code, and they are
	 * attached again at the end.
	 */
	private void updateGroupsCollapse() {

		if (!RADialer.viewManager.isPageActive(this))
			return;

		mBuddiesListView.setOnGroupExpandListener(null);
		mBuddiesListView.setOnGroupCollapseListener(null);

		if (mBuddiesListView.getExpandableListAdapter() != null) {
			List<PeUIGroup> groups = mBuddyItemListAdapter.getDisplayGroups();

			// Positions in the display list must match the view's groups; if the counts differ, it
			// logs a warning and applies no states.
			if (groups.size() != mBuddiesListView.getExpandableListAdapter()
					.getGroupCount()) {
				AxLog.w("BuddiesScreen.updateGroupsCollapse(): Failed. Group count out-of-synch. groups.size=%d groupCount=%d\n",
						groups.size(), mBuddiesListView
								.getExpandableListAdapter().getGroupCount());
				return;
			}

			int size = groups.size();
			for (int i = 0; i < size; i++) {
				PeUIGroup group = groups.get(i);
				// Groups flagged as collapsed are collapsed. The others are expanded only if they
				// have buddies, which every display group has.
				if (mPeUIEngine.isGroupCollapsed(group)) {
					mBuddiesListView.collapseGroup(i);
				} else if (group.getBuddys().size() > 0)
					mBuddiesListView.expandGroup(i);

			}
			mBuddiesListView.setOnGroupExpandListener(this);
			mBuddiesListView.setOnGroupCollapseListener(this);
		}
	}

	// ============================================
	/*
	 * Method to create progress dialog box.
	 */
	// ============================================
	private Dialog createDialogProgress() {
		ProgressDialog dialog = new ProgressDialog(mContext);

		dialog.setTitle(R.string.alert_dialog_updating);
		dialog.setMessage(getString(R.string.alert_dialog_please_wait));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return dialog;
	}

	private Dialog createOptionsDialog() {

		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.presence_options_dialog, null);
		final ListView sortOrderListView = (ListView) view
				.findViewById(R.id.buddy_sort_order_list);
		// The sort and filter label lists are built once and reused. The location option is added
		// only when isServerCosmo() is false, which gives three sort rows instead of two.
		if (mSortOrderList == null) {
			mSortOrderList = new ArrayList<String>();
			mSortOrderList.add(mContext
					.getString(R.string.presence_sort_order_name));
			mSortOrderList
					.add(mContext
							.getString(R.string.presence_sort_order_availability));
			if (!configMgr.isServerCosmo()) {
			mSortOrderList.add(mContext
					.getString(R.string.presence_sort_order_location));
			}
		}

		@SuppressWarnings("unchecked")
		final ArrayAdapter<String> sortOrderAdapter = new ArrayAdapter(
				mContext, R.layout.simple_list_item_single_choice,
				mSortOrderList);
		sortOrderListView.setAdapter(sortOrderAdapter);
		// Checks the row for the current sort id, as mapped by convertFromSortOrderIdToPosition.
		sortOrderListView.setItemChecked(
				convertFromSortOrderIdToPosition(mSortOrder), true);

		final ListView filterListView = (ListView) view
				.findViewById(R.id.buddy_filter_list);
		if (mFilterList == null) {
			mFilterList = new ArrayList<String>();
			mFilterList.add(mContext.getString(R.string.presence_filter_all));
			mFilterList.add(mContext
					.getString(R.string.presence_filter_online_only));
			mFilterList.add(mContext
					.getString(R.string.presence_filter_blocked));
		}

		@SuppressWarnings("unchecked")
		final ArrayAdapter<String> fitlerAdapter = new ArrayAdapter(mContext,
				R.layout.simple_list_item_single_choice, mFilterList);
		filterListView.setAdapter(fitlerAdapter);
		filterListView.setItemChecked(
				convertFromFilterIdToPosition(mFilter), true);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon).setView(view)
				.setTitle(R.string.options_dialog_title);
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checked rows are turned back into ids only when OK is pressed;
						// Cancel changes nothing.
						int sortOrder = convertFromPositionIdToSortOrder(sortOrderListView
								.getCheckedItemPosition());
						int filter = convertFromPositionToFilterId(filterListView
								.getCheckedItemPosition());
						applySortOrderAndFilter(sortOrder, filter);
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		return builder.create();
	}

	private Dialog createFailedUpdatePresencePassword() {

		return new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.alert_update_password_failed_confirm)
				.setPositiveButton(R.string.alert_dialog_cancel_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked OK. Destroy the task. */
								destroyTask();
							}
						}).create();

	}
	
	/**
	 * Needs mChatWithGroup to be set by chatWithGroup; the group's display name fills the format
	 * string.
	 */
	private AlertDialog createChatWithGroupDialog()
	{
		String groupName = mChatWithGroup.getDisplayName();
		String messageDialog = mContext.getString(R.string.do_you_want_to_init_chat);
		messageDialog = String.format(messageDialog, groupName);
		AlertDialog alertDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.chat_group_title)
		.setMessage(messageDialog)
		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openChatGroup();
			}
		})
		.setNegativeButton(R.string.confirm_no, null)
		.create();
		
		return alertDialog;
	}
	
	/**
	 * Shown when IM sessions are open at log-off time; OK logs off and Cancel does nothing.
	 */
	private Dialog createWarningLogoffDialog() {
		return new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.presence_activity_menu_log_off)
			.setMessage(R.string.presence_warning_im_session_in_progress)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mPeUIEngine.logOff();
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
	}

	// pick the item in the list of sort order
	public int convertFromSortOrderIdToPosition(int currSortOrder) {
		// Sort id 2 maps to row 1, id 3 to row 2, and any other id, such as the default 1, to row
		// 0.
		return (currSortOrder == 2) ? 1
				: (currSortOrder == 3)? 2 : 0;
	}

	// convert from position pick in sort order to sort oder
	public int convertFromPositionIdToSortOrder(int position) {
		// Row 1 gives id 2 and row 2 gives id 3. Any other row gives 4, including 0 and the -1
		// that ListView reports when nothing is checked.
		return (position ==1) ? 2
				: (position ==2) ? 3
						: 4;
	}

	// convert from filter to position
	public int convertFromFilterIdToPosition(int currFilter) {
		// Filter id 5 maps to row 1, id 6 to row 2, and any other id, such as the default 4, to
		// row 0.
		return (currFilter == 5) ? 1
				: (currFilter == 6) ? 2
						: 0;
	}

	// convert from position to filter
	public int convertFromPositionToFilterId(int position) {
		// Row 1 gives 5, row 2 gives 6 and any other row gives 4, so ids 4, 5 and 6 each come back
		// unchanged after a trip through a row.
		return (position ==1) ? 5
				: (position ==2) ? 6
						: 4;
	}

	// ===============================================================================================
	private void applySortOrderAndFilter(int sortorder, int filter) {
		// Set the Sort Order
		mSortOrder = sortorder;
		// Set the Filter
		mFilter = filter;

		// Sorts in the engine, saves both ids with a synchronous commit, then reloads so the next
		// search uses the new filter.
		mPeUIEngine.sortBuddies(sortorder);
		// Save sort order and filter settings
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putInt("buddy_sort_order", sortorder);
		editor.putInt("buddy_filter", filter);
		editor.commit();

		loadListView();
	}

	/**
	 * Reads the trimmed search text, passes it to the engine and schedules a reload.
	 */
	private void searchFilterBuddiesGroup() {
		String buddyNameFilter = mBuddiesSearchEditText.getText().toString()
				.trim();
		mBuddyNameFilter = buddyNameFilter;
		mPeUIEngine.setBuddyNameFilter(buddyNameFilter);
		loadListView();
	}
	
	private void chatWithGroup(PeUIGroup group) // Ask to open a group chat from the buddies list
	{
		if(group != null)
		{
			mChatWithGroup = group;
			DialogFragmentWrapper.showDialog(getFragmentManager(),
						BuddiesScreen.this, CHAT_GROUP_DIALOG);
		}
	}
	
	private void showToastPresenceOff()
	{
		Toast.makeText(mContext,
				"Your Presence is currently off,"
						+ " can not do this action", Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens a group chat only if the user is logged in, the engine is not paused and at least one
	 * buddy passes isAvailableForIM. If no buddy qualifies, nothing happens and no message is
	 * shown.
	 */
	private void openChatGroup() {
		if (!(mPeUIEngine.isLoggedIn()) || mPeUIEngine.isPausePeUIEngine())
			showToastPresenceOff();
		else
		{
			if(mChatWithGroup != null)
			{
				// Check whether any buddy in the group is available for IM
				boolean isAvailableGroup = false;
				List<PeUIBuddy> groupBuddies = mChatWithGroup.getBuddys();
				int numberBuddies = groupBuddies.size();
				for(int i=0; i<numberBuddies; i++)
				{
					PeUIBuddy buddy = groupBuddies.get(i);
	                // Verify whether the buddy supports IM
	                if(PresenceUIEngine.isAvailableForIM(buddy))
	                {
		                isAvailableGroup = true;
		                break;
	                }
				}
				
				if(isAvailableGroup)
				{
                    ScreenManager.getInstance().initChatConversationWithGroupID(
                                                   mContext, 
                                                   mChatWithGroup.getGroupID(),
                                                   true,false);
                }
             }
		}
	}
		

	/**
	 * Static so that any instance or dialog can drop the shared task; cancel(true) asks for it to
	 * be interrupted, then the reference is cleared.
	 */
	public static void destroyTask() {
		if (m_requestTask != null) {
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}

	/**
	 * With presence bit 2 set and normal mode, the adapter is emptied, or created empty, before
	 * switchMode queues a fresh search, so old groups are not shown while the search runs. Without
	 * bit 2 the screen goes offline.
	 */
	@Override
	public void onScreenSlidingCompleted() {

		AxUtils.axLog(4, 11, "BuddiesScreen: onScreenSlidingCompleted");
		boolean isPresenceReady = (mPeUIEngine.getPresenceState() & 2) != 0;

		if (isPresenceReady) {
			if(mMode == NORMAL_MODE)
			{
				if (mBuddyItemListAdapter == null) {
					mBuddyItemListAdapter = new BuddyItemListAdapter(
							mContext, new ArrayList<PeUIGroup>());
					mBuddiesListView.setAdapter(mBuddyItemListAdapter);
				} else {
					mBuddyItemListAdapter
							.changeGroups(new ArrayList<PeUIGroup>());
				}
			}
			switchMode(mMode);
		} else
			switchMode(OFFLINE_MODE);
	}
	
	@Override
	protected boolean onViewLayoutDidLoad() {
		// Hides the overlay only when this page is visible to the user.
		if(this.getUserVisibleHint())
			hideHelpOverlay();
		return super.onViewLayoutDidLoad();
	}
	
	private void showHelpOverlayDelayed(int millis)
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if (null !=mContext && !mContext.getSlidingMenu().isMenuShowing())
				{
					showHelpOverlay();
				}
			}
		}, millis);
	}
	
	@Override
	public void onMenuClosed() {
		super.onMenuClosed();
	}
	
	@Override
	public void onMenuOpened() {
		// Opening the sliding menu hides the help overlay.
		super.onMenuOpened();
		hideHelpOverlay();
	}
	
	/**
	 * Every path that reaches the end or returns early closes the result set. Results are dropped
	 * while the app is missing or being restored from background, or while the activity is
	 * finishing.
	 */
	@Override
	public void onSearchResults(SearchableService.SearchType searchType, SearchResultSet<?> searchResults, SearchError error) {

		AxUtils.axLog(4, 11, "BuddiesScreen.onSearchResults()");
		
		if(RADialer.getInstance() == null || RADialer.getInstance().isAppRestoredFromBackground())
		{
			AxUtils.axLog(4, 11, "BuddiesScreen.onSearchResults() app is in background, ignore the update");
			if(searchResults != null)
			{
				searchResults.close(); 
			}
			return;
		}
		
		if(mContext == null || mContext.isFinishing()) 
		{
			if(searchResults != null)
			{
				searchResults.close(); 
			}
			return;
		}

		// The cast relies on this observer issuing only BUDDIES_SEARCH requests.
		final BuddiesSearchManager.BuddiesSearchResultSet resultSet = (BuddiesSearchManager.BuddiesSearchResultSet) searchResults;

		ArrayList<PeUIGroup> groups = resultSet.getGroups();
		// Reuses the adapter while it is still attached; otherwise a new adapter is built, which
		// also resets mDisplayGroups.
		if(mBuddyItemListAdapter != null && mBuddiesListView.getAdapter() != null) {
			AxUtils.axLog(4, 11, 
					"BuddiesScreen.onSearchResults(): update list adapter - group size:" + groups.size() + ".\n");
			mBuddyItemListAdapter.changeGroups(groups);
		} else {
			AxUtils.axLog(4, 11, 
					"BuddiesScreen.onSearchResults(): adapter maybe be destroyed, create new adapter  group size:" + groups.size() + ".\n");
			mBuddyItemListAdapter = new BuddyItemListAdapter(mContext,groups);
			mBuddiesListView.setAdapter(mBuddyItemListAdapter);
		}
		// Collapse states are reapplied after every swap because group positions can change
		// between result sets.
		updateGroupsCollapse();		
		
		if(searchResults != null)
		{
			searchResults.close(); 
		}
	}
	/**
     * A helper function that shows the help overlay for buddies screen.
     */
    private void showHelpOverlay() {
        
        // Make sure that the screen is active before showing.
        if (!RADialer.viewManager.isPageActive(this))
            return;
        
        // Make sure its not showing already.
        if (helpOverlayContainer != null)
            return;
        
        // Make sure the overlay is not suppressed
        if (getSuppressHelpOverlay(4)) {
            return;
        }
        
        // Inflate the help overlay layout.
        final RelativeLayout overlayContainer = (RelativeLayout)mContext.getLayoutInflater().inflate(R.layout.buddies_help_overlay, null, false);
        if(null == overlayContainer) {
            AxLog.e("BuddiesScreen.showHelpOverlay(): Failed to inflate the dialer help overlay.\n");
            return;
        } else {
            helpOverlay = (HelpOverlayView)overlayContainer.findViewById(R.id.help_overlay);
            
            // If we didn't successfully inflate the help overlay view, bail.
            if(null == helpOverlay) {
                AxLog.e("BuddiesScreen.showHelpOverlay(): " + "Failed to locate the help overlay in the overlay view.\n");
                return;
            }

            // Check for any tutorial videos and initialize the video button if videos are available
            initializeVideosButton(overlayContainer);
            
            ImageView img = (ImageView)overlayContainer.findViewById(R.id.buddies_overlay_sample_data_image);
            helpOverlay.setSampleDataImage(img);

            // A missing or off-screen icon only logs a warning, and the overlay is still shown
            // with the knockouts that did succeed.
            View settingsButton = findViewByIdInParents(R.id.img_right_icon_two);
            if (settingsButton != null) {
                if (helpOverlay.addKnockout(settingsButton, mContext.getString(R.string.help_overlay_buddies_settings_button_knockout), 242.0F, 30.0F) == null) {
                    AxLog.w("BuddiesScreen.showHelpOverlay(): Failed to show the 'Settings' knockout, it is not visible on the screen.\n");
                }
            } else {
                AxLog.w("BuddiesScreen.showHelpOverlay(): Failed to show the 'Settings' knockout. Image not found. id=R.id.img_right_icon_two(%d)\n", R.id.img_right_icon_two);
            }

            View editButton = findViewByIdInParents(R.id.img_right_icon_one);
            if (editButton != null) {
                if (helpOverlay.addKnockout(editButton, mContext.getString(R.string.help_overlay_buddies_edit_button_knockout), 200.0F) == null) {
                    AxLog.w("BuddiesScreen.showHelpOverlay(): Failed to show the 'Edit' knockout, it is not visible on the screen.\n");
                }
            } else {
                AxLog.w("BuddiesScreen.showHelpOverlay(): Failed to show the 'Edit' knockout. Image not found. id=R.id.img_right_icon_one(%d)\n", R.id.img_right_icon_one);
            }

            showHelpOverlay(overlayContainer, 4);
        }
    }
	
	/**
	 * Holds the full group list from the last result set but exposes only groups with buddies,
	 * kept in the outer mDisplayGroups. getGroup, getGroupCount and the children all read that
	 * filtered list, so every position refers to a display group.
	 */
	private final class BuddyItemListAdapter extends BaseExpandableListAdapter {
		private List<PeUIGroup> mGroups = null;
		private LayoutInflater mLayoutInflater;

		/**
		 * Replaces mDisplayGroups before filtering, so building a new adapter discards the
		 * previous display list.
		 */
		public BuddyItemListAdapter(Context context, List<PeUIGroup> buddies) {
			mDisplayGroups = new ArrayList<PeUIGroup>();
			mGroups = buddies;
			mLayoutInflater = LayoutInflater.from(context);
			filterDisplayGroups();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			if (group != null) {
				List<PeUIBuddy> buddies = group.getBuddys();
				if (childPosition >= 0 && childPosition < buddies.size()) {
					return buddies.get(childPosition);
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Puts the group position in the bits above 16 and the child in the low 16: group 2,
			// child 5 gives 2*65536+5 = 131077.
			return (groupPosition << 16 | childPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			View viewContent = convertView;

			// Inflates one of two layouts depending on isServerCosmo(). Each layout fills only its
			// own holder fields, photoHolder or imSts, and the other one stays null.
			if (convertView == null) {
				holder = new ChildViewHolder();
				if (!configMgr.isServerCosmo()) {
				viewContent = mLayoutInflater.inflate(
						R.layout.buddies_list_item_view, parent, false);

				holder.displayNameView = (TextView) viewContent
						.findViewById(R.id.buddy_name);
				holder.displayNameView.setSelected(true);

				holder.photoHolder = new PhotoHolder();
				holder.photoHolder.qcbContactPhoto = (ImageView) viewContent
						.findViewById(R.id.contact_photo);

				holder.photoHolder.imgStatus = (ImageView) viewContent
						.findViewById(R.id.img_status);

				holder.photoHolder.imgLocation = (ImageView) viewContent
						.findViewById(R.id.img_location);

				holder.detailView = (OnCLickImageView) viewContent
						.findViewById(R.id.buddy_detail_icon);
				holder.detailView.setVisibility(View.VISIBLE);

				holder.divideView = (View) viewContent
						.findViewById(R.id.divider);
				holder.divideView.setVisibility(View.VISIBLE);
				}else {
					viewContent = mLayoutInflater.inflate(R.layout.new_buddy_item_view,
							parent, false);
					
					holder.displayNameView = (TextView) viewContent
							.findViewById(R.id.buddy_name);
					holder.displayNameView.setSelected(true);
											
					holder.imSts = (ImageView) viewContent
							.findViewById(R.id.buddy_state);
					
					holder.detailView = (OnCLickImageView) viewContent
							.findViewById(R.id.buddy_detail_icon);
					holder.detailView.setVisibility(View.VISIBLE);

					holder.divideView = (View) viewContent
							.findViewById(R.id.divider);
					holder.divideView.setVisibility(View.VISIBLE);
				}
				viewContent.setTag(holder);
			} else {
				holder = (ChildViewHolder) viewContent.getTag();
			}

			final PeUIBuddy buddy = (PeUIBuddy) getChild(groupPosition,
					childPosition);

			// A recycled row whose buddy is missing gets its detail click and its name cleared, so
			// old data is not shown.
			if (buddy != null) {
				holder.detailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startDetailBuddy(buddy.getDisplayName(), buddy.getUiID(), DetailContactScreen.TYPE_DETAIL_BUDDY);
					}
				});
				
				if (configMgr.isServerCosmo()) {
				    int imSt = buddy.getImState();
				    // IM states 0..5 show the chat presence icon, anything else shows offline
				    if (imSt != 0 && imSt != 1 && imSt != 2 && imSt != 3 && imSt != 4 && imSt != 5) {
                        holder.imSts
                                .setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
				    } else {
                        holder.imSts
	                            .setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
				    }
				} else {
					// Photos are bound by display name, and only on the path where the photo
					// manager exists.
					mContactPhotoManager.bindPhoto(holder.photoHolder,
						buddy.getDisplayName());
				}
				holder.displayNameView.setText(buddy.getDisplayName());

			} else {
				holder.detailView.setOnClickListener(null);
				holder.displayNameView.setText("");
			}

			return viewContent;
		}
		
		public void startDetailBuddy(String contactName, int contactId, int type)
		{			
			Bundle bundle = new Bundle();
			bundle.putInt("typeDetail", type);
			bundle.putInt("contactId", contactId);
			bundle.putString("contactName", contactName);
			
			DetailContactScreen fragment = 	DetailContactScreen.initializeDetailContactScreen(bundle, -1, mContext);
			mContext.switchContentView(fragment,"DetailContact",true,true,false);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			return group != null ? group.getBuddys().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (groupPosition >= 0 && groupPosition < mDisplayGroups.size()) ? mDisplayGroups
					.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() {
			return mDisplayGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View viewContent = null;
			// A group with no buddies gets no view; filterDisplayGroups already keeps such groups
			// out of the list.
			if (getChildrenCount(groupPosition) <= 0) {
				return viewContent;
			}

			if (convertView == null) {
				viewContent = mLayoutInflater.inflate(
						R.layout.buddies_list_group_item_view, parent, false);

				final GroupViewHolder holder = new GroupViewHolder();
				holder.groupNameView = (TextView) viewContent
						.findViewById(R.id.buddy_group_text);
				holder.groupIMview = (OnCLickImageView) viewContent
						.findViewById(R.id.buddy_group_im);
				holder.groupIMview.setVisibility(View.VISIBLE);
				
	
				holder.groupNameView.setSelected(true);

				holder.groupIndicator = (ImageView) viewContent
						.findViewById(R.id.buddy_group_indicator);	
				

				viewContent.setTag(holder);
			} else {
				viewContent = convertView;
			}

			final PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			GroupViewHolder holder = (GroupViewHolder) viewContent.getTag();

			holder.groupNameView.setText(group.getDisplayName());
			// The indicator image follows isExpanded. The chat listener is set again on every
			// bind, so a recycled view opens the group it now shows.
			holder.groupIndicator
					.setImageResource(isExpanded ? R.drawable.list_groupclosed_tri
							: R.drawable.list_groupopen_tri);
			holder.groupIMview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chatWithGroup(group);
				}
			});

			return viewContent;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			// Refilters before notifying, so every data change, including changeGroups, rebuilds
			// mDisplayGroups first.
			filterDisplayGroups();
			super.notifyDataSetChanged();
		}

		private void filterDisplayGroups() {
			// A new list is built each time rather than the old one being cleared, so a list
			// handed out earlier is not changed by this.
			mDisplayGroups = new ArrayList<PeUIGroup>();
			int size = mGroups.size();
			for (int i = 0; i < size; i++) {
				if (((PeUIGroup) mGroups.get(i)).getBuddys().size() > 0) {
					mDisplayGroups.add(mGroups.get(i));
				}
			}
		}

		public void changeGroups(ArrayList<PeUIGroup> groups) {

			// Replaces the full list; groups with no buddies stay out of the display list.
			mGroups = groups;
			notifyDataSetChanged();
		}

		public List<PeUIGroup> getGroups() {
			return mGroups;
		}

		public List<PeUIGroup> getDisplayGroups() {
			return mDisplayGroups;
		}

		private class ChildViewHolder {
			public TextView displayNameView; // name of buddy
			public PhotoHolder photoHolder;
			public ImageView imSts;
			public OnCLickImageView detailView;
			public View divideView;
		}

		private class GroupViewHolder {
			public ImageView groupIndicator;
			public TextView groupNameView;
			public OnCLickImageView groupIMview;
		}

	}

	@Override
	public void onChangeContactManager(int reasonCode) {
		// Runs the reload on the activity's UI thread.
		RADialer.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadListView();
            }
        });
	}

	@Override
	public void onError(PeError error) {
		// Logs off when the error data text equals either disabled-user string; all other errors
		// are ignored here.
		if (error.getData() != null) {
			String message = error.getData().toString();
			if (message.equals(getString(R.string.presence_user_is_disabled))
					|| message.equals(getString(R.string.uc_disabled))) {
				if (mPeUIEngine != null) {
					mPeUIEngine.logOff();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_clear_text:
			// Clearing the box fires onTextChanged, which runs the usual debounced search with an
			// empty name filter.
			if (mBuddiesSearchEditText.getText().length() > 0) {
				mBuddiesSearchEditText.setText("");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke restarts the interval, and mIsSearchTyping blocks search() until the
		// handler clears it.
		mIsSearchTyping = true;
		if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT))
			// This message has been sent before.
			// Remove the message and resend later with a new delay timeout.
			mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);

		mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT,
				SEARCH_TYPING_INTERVAL);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Search or Enter on key up reloads at once with the stored name filter and consumes the
		// key; the search is still skipped while mIsSearchTyping is set.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
			loadListView();
			return true;
		}
		return false;
	}

}
