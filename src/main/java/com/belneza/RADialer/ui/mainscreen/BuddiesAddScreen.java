/*
 * Lets the user search the presence directory for buddies, check results or type an email-style
 * address, then choose groups and add them. A search starts from the edit field's key listener,
 * and results come back through onSearchResult, which fills the multi-choice list. Checked rows
 * and the typed text set mIsAddBuddiesAllow, which decides whether the back arrow and the popup
 * menu offer an add. addNewBuddies runs twice: the first call swaps the buddy list for a group
 * picker, and the second reads the checked groups and either creates a Contacts group or regroups
 * existing buddies and adds new ones through the presence engine. Engine observers are registered
 * in onCreate and removed in onDestroy.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.ui.BuddiesAdapter;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BuddiesAddScreen extends RADialerMainScreenAbstract implements View.OnKeyListener,
		PresenceUIEngine.PeUIEngineListener, DialogFragmentWrapper.OnCreateDialogFragmentListener,
		PresenceUIEngine.PeSearchListener, AdapterView.OnItemClickListener {

	/**
	 * Dialog ids passed to DialogFragmentWrapper and resolved in onCreateDialog. DIALOG_PROGRESS
	 * is the spinner shown during a user search, and SEARCH_RESULT_EMPTY is the alert shown when a
	 * result list ends up empty.
	 */
	public static final int DIALOG_PROGRESS = 0;
	private static final int SEARCH_RESULT_EMPTY = 1;

	private InputMethodManager mIMethodManager;
	private ListView mBudiesListView;
	private EditText mSearchUIPeBuddiesEditText;
	private BuddiesAdapter mBuddiesListAdapter;
	private PresenceUIEngine mUIEngine;
	/**
	 * Applied with String.matches, so the whole trimmed search text must fit the pattern before it
	 * is treated as a single address to add.
	 */
	private String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
	/**
	 * Values of mIsAddBuddiesAllow. Checked list rows take priority over the typed address,
	 * because checkSearchInputIsEmailFormat leaves ALLOW_ADD_SELECTED_BUDDIES untouched and only
	 * otherwise tests the text.
	 */
	private static final int NOT_ALLOW_ADD_BUDDIES = 0;
	private static final int ALLOW_ADD_SELECTED_BUDDIES = 1;
	private static final int ALLOW_ADD_EMAIL_FORMAT_BUDDY = 2;
	private int mIsAddBuddiesAllow = NOT_ALLOW_ADD_BUDDIES;
	/**
	 * Non-null only between showing the search spinner and the next onSearchResult from a user
	 * search; onKey checks it so a second Enter does not stack another spinner.
	 */
	private ProgressDialog mDialogProgress = null;

	private ImageView mMenuImg;
	private TextView mSelectedCountTextView;
	private ListView mMenuLV;
	/**
	 * Static and set in onCreate; setMenuOptionListener tells popup rows apart by comparing their
	 * text with these two strings.
	 */
	private static String mMenuAddString;
	private static String mMenuCancelString;
	/**
	 * Signed-in user's name read from configuration, used by onSearchResult to drop the user's own
	 * entry from results.
	 */
	private String currentUser = null;
	/**
	 * True from a Search or Enter key press until its result arrives, so onSearchResult clears old
	 * checks and removes the spinner only for searches the user started, not for the refresh run
	 * in onScreenSlidingCompleted.
	 */
	private boolean isUserSearch = false;

	private LinearLayout mBuddiesLayout;
	private LinearLayout mGroupsLayout;
	private ListView mGroupsListView;
	private GroupsSelectionAdapter mAddToGroupsAdapter;

	/**
	 * Set by the constructor and cleared on the first onScreenSlidingCompleted, which then resets
	 * the field instead of re-running a search.
	 */
	private boolean mJustConstructed;

	public BuddiesAddScreen(int index,SlidingBaseActivity context) {
		super(BuddiesAddScreen.class,index, context);
		// The fragment instance is retained across activity re-creation, so these fields,
		// including selection state, are kept.
		setRetainInstance(true);
		mJustConstructed = true;
		currentUser = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
	}

	@Override
	public void loadHeader() {
		super.createHeader(R.layout.edit_buddies_screen_header);
	}

	@Override
	public void setContentMenu() {
		// The back arrow doubles as a confirm: if rows are checked or the text is an address, it
		// runs addNewBuddies (the group step first, then the add); otherwise it just leaves the
		// screen.
		mActionBar.setMenuButtonCallBack(R.id.img_previous,
				new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						checkSearchInputIsEmailFormat();
						if (mIsAddBuddiesAllow != NOT_ALLOW_ADD_BUDDIES) {
							addNewBuddies();
						} else {
							BuddiesAddScreen.this.backToPreviousScreen();
						}
					}
				});
		mActionBar.setMenuImageViewCallBack(R.id.img_menu,
				R.drawable.ic_action_overflow,
				new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						showOptionsMenu();
					}
				});

		// The count label and menu icon live in the header inflated by loadHeader, so they are
		// looked up from the action bar's root view, not from mRootView.
		View headerRootView = mActionBar.getRootView();
		mSelectedCountTextView = (TextView) headerRootView
				.findViewById(R.id.selected_count);
		mMenuImg = (ImageView) headerRootView.findViewById(R.id.img_menu);
		mActionBar.setTitle(R.id.tv_primary_title);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		AxUtils.axLog(Log.INFO, 11,"BuddiesAddScreen: onCreateContentView");
		 mRootView = inflater.inflate(R.layout.add_buddies_list, container,
				false);

		mBuddiesLayout = (LinearLayout) mRootView
				.findViewById(R.id.buddies_list_layout);
		mGroupsLayout = (LinearLayout) mRootView
				.findViewById(R.id.groups_list_layout);
		mSearchUIPeBuddiesEditText = (EditText) mRootView
				.findViewById(R.id.edittext_search_buddies);
		mSearchUIPeBuddiesEditText.setOnKeyListener(this);
		mBudiesListView = (ListView) mRootView.findViewById(R.id.buddies_list);
		// Multiple-choice mode keeps the checked positions in the ListView itself;
		// updateSelectedCountTextView and addNewBuddies read them back with
		// getCheckedItemPositions.
		mBudiesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mBudiesListView.setOnItemClickListener(this);

		mGroupsListView = (ListView) mRootView.findViewById(R.id.groups_list);
		mGroupsListView.setOnItemClickListener(this);

		mIMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any touch on the result list hides the soft keyboard; returning false lets the list
		// still handle the touch as a scroll or click.
		mBudiesListView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mContext.displaySoftKeyBoard(mIMethodManager, mSearchUIPeBuddiesEditText, false);						
						return false;
					}
				});

		// Starts with an empty list; rows appear only when onSearchResult hands results to
		// changeBuddyList.
		mBuddiesListAdapter = BuddiesAdapter.getAdapterWithPeApiBuddyList(mContext,new ArrayList<PeApiBuddy>(),mBuddiesListAdapter);
		mBudiesListView.setAdapter(mBuddiesListAdapter);
		
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AxUtils.axLog(Log.INFO, 11,"BuddiesAddScreen: onCreate");
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		mMenuAddString = res.getString(R.string.presence_activity_menu_add_buddies);
		mMenuCancelString = res.getString(R.string.cancel);

		// Observers added here are removed in onDestroy, so registration lasts exactly as long as
		// the fragment.
		mUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();

		mUIEngine.addUIEngineObserver(this);
		mUIEngine.addSearchObserver(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUIEngine.removeUIEngineObserver(this);
		mUIEngine.removeSearchObserver(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Only the key-up of Search or Enter is consumed; every other event returns false so the
		// field keeps normal typing.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if ((keyCode == KeyEvent.KEYCODE_SEARCH)
					|| (keyCode == KeyEvent.KEYCODE_ENTER)) {
				isUserSearch = true;
				// The search request goes out even for empty text; in that case no spinner is
				// shown, only a centered toast.
				mUIEngine.search(mSearchUIPeBuddiesEditText.getText().toString()
						.trim());
				if (mDialogProgress == null) {
					if (TextUtils.isEmpty(mSearchUIPeBuddiesEditText.getText())) {
						Toast t = Toast.makeText(mContext, R.string.search_no_result, Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					} else {
						DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
					}
				}
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.buddies_list:
			// The checkbox state held in the row's tag is copied into the adapter for this
			// position, then the header count is recomputed from the list's checked positions.
			BuddiesAdapter.NewBuddyListItem holderView = (BuddiesAdapter.NewBuddyListItem) view
					.getTag();
			mBuddiesListAdapter.setItemSelected(position,
					holderView.cbChooseUIPeBuddy.isChecked());
			updateSelectedCountTextView();

			break;
		// Clicks on the groups list land here; their checked state is kept by the ListView and
		// read only when addNewBuddies runs a second time.
		default:
			break;
		}
	}

	/**
	 * Recomputes both the add permission and the header label from the list's checked positions.
	 * The loop stops at the adapter's count, so checks beyond the current results are ignored. For
	 * example, 3 checked rows give the label " - 3 " followed by the selected string, and no
	 * checked rows give an empty label and NOT_ALLOW_ADD_BUDDIES.
	 */
	private void updateSelectedCountTextView() {
		mIsAddBuddiesAllow = NOT_ALLOW_ADD_BUDDIES;
		SparseBooleanArray array = mBudiesListView.getCheckedItemPositions();
		BuddiesAdapter adapter = (BuddiesAdapter) mBudiesListView.getAdapter();
		int selectedCount = 0;
		if (array.size() > 0 && adapter != null) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (array.get(i)) {
					mIsAddBuddiesAllow = ALLOW_ADD_SELECTED_BUDDIES;
					selectedCount++;
				}
			}
		}

		if (mSelectedCountTextView != null) {
			mSelectedCountTextView.setText((selectedCount > 0 ? " - "
					+ selectedCount + " "+ mContext.getString(R.string.selected)
					: ""));
		}
	}

	/**
	 * Null or empty input returns false without running the regex.
	 */
	private boolean isEmailFormat(String mEmail) {
		boolean flag = false;
		if (mEmail != null && mEmail.length() != 0) {
			flag = mEmail.matches(EMAIL_REGEX);
		}
		return flag;
	}

	/**
	 * Keeps ALLOW_ADD_SELECTED_BUDDIES when rows are checked. Otherwise it sets
	 * ALLOW_ADD_EMAIL_FORMAT_BUDDY only if the trimmed text matches EMAIL_REGEX, and
	 * NOT_ALLOW_ADD_BUDDIES if not. Callers run it right before deciding, so edits made since the
	 * last check are picked up.
	 */
	private void checkSearchInputIsEmailFormat() {
		if (mIsAddBuddiesAllow != ALLOW_ADD_SELECTED_BUDDIES) {
			mIsAddBuddiesAllow = NOT_ALLOW_ADD_BUDDIES;
			String text = mSearchUIPeBuddiesEditText.getText().toString().trim();
			if (isEmailFormat(text)) {
				mIsAddBuddiesAllow = ALLOW_ADD_EMAIL_FORMAT_BUDDY;
			}
		}
	}

	private void showOptionsMenu() {

		checkSearchInputIsEmailFormat();
		// One slot for Cancel, plus one for Add when adding is allowed. Cancel always goes last,
		// so the menu is either [Add, Cancel] or [Cancel].
		String title[] = new String[1
				+ ((mIsAddBuddiesAllow != NOT_ALLOW_ADD_BUDDIES) ? 1 : 0)];
		title[title.length - 1] = mMenuCancelString;
		if (title.length > 1) {
			title[0] = mMenuAddString;
		}

		mMenuLV = createPopup(title);
		setMenuOptionListener();
		// The offset passed is the menu icon's measured height plus the notification bar height.
		showPopupMenu(mMenuLV, (mMenuImg.getMeasuredHeight() + mNotificationBarHeight), false);

	}

	private void setMenuOptionListener() {
		mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Dismisses first, then reads the label from the row's first child; this relies on
				// each popup row being a LinearLayout whose first child is a TextView.
				mPopup.dismiss();
				LinearLayout linearLayout = (LinearLayout) view;
				TextView tv = (TextView) linearLayout.getChildAt(0);
				String menuStr = tv.getText().toString();
				if (menuStr.equals(mMenuAddString)) {
					addNewBuddies();
				}
				if (menuStr.equals(mMenuCancelString)) {
					if (!backToPreviousScreen()) {
						// When there is no earlier screen to return to, main view 6 is opened
						// instead.
						mContext.openMainView(6);
					}
				}
			}
		});
	}

	@Override
	protected boolean onViewLayoutDidLoad() {
		// Both containers are made focusable in touch mode and asked for focus, so focus starts on
		// a container; the search field gets focus and the keyboard later, in
		// onScreenSlidingCompleted.
		mBuddiesLayout.setFocusableInTouchMode(true);
		mGroupsLayout.setFocusableInTouchMode(true);
		mBuddiesLayout.requestFocus();
		mGroupsLayout.requestFocus();
		
		return super.onViewLayoutDidLoad();
	}
	
	private ListView createPopup(String menu[]) {
		ListView listPopUp = new ListView(mContext);
		// The popup list's layout height is 50 dp converted to pixels with the display density; at
		// a density of 2.0 this gives 100 px.
		int itemPixelHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, itemPixelHeight);
		listPopUp.setLayoutParams(lp);

		RADialerScreenAbstract.PopupMenuAdapter popupMenuAdapter = new RADialerScreenAbstract.PopupMenuAdapter(
				getActivity(), android.R.layout.simple_expandable_list_item_1,
				android.R.id.text1, menu);

		listPopUp.setAdapter(popupMenuAdapter);

		return listPopUp;

	}

	private void addNewBuddies() {
		BuddiesAdapter adapter = null;
		SparseBooleanArray array = null;
		// With rows checked, a missing adapter or an empty checked set means there is nothing to
		// add, so the screen is simply left.
		if (mIsAddBuddiesAllow == ALLOW_ADD_SELECTED_BUDDIES) {
			adapter = (BuddiesAdapter) mBudiesListView.getAdapter();
			if (adapter == null) {
				backToPreviousScreen();
				return;
			}
			array = mBudiesListView.getCheckedItemPositions();
			if (array.size() == 0) {
				backToPreviousScreen();
				return;
			}
		}

		// Build a list of addNewApiBuddiesList
		ArrayList<PeApiBuddy> addNewApiBuddiesList = new ArrayList<PeApiBuddy>();
		// Each checked result that already matches a known buddy by URI gets that buddy's UI id as
		// its handle, so later steps can address the existing entry.
		if (mIsAddBuddiesAllow == ALLOW_ADD_SELECTED_BUDDIES) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (array.get(i)) {
					PeApiBuddy peApiBuddy = (PeApiBuddy) adapter.getItem(i);
					PeUIBuddy peUIBuddy = mUIEngine.findBuddyByUri(peApiBuddy.getUri());
					if (peUIBuddy!=null) {
						peApiBuddy.setBuddyHandle(peUIBuddy.getUiID());	
					}
					
					addNewApiBuddiesList.add(peApiBuddy);
				}
			}
		} else if (mIsAddBuddiesAllow == ALLOW_ADD_EMAIL_FORMAT_BUDDY) {
			// The typed address becomes both the URI and the display name of a single new buddy.
			String uri = mSearchUIPeBuddiesEditText.getText().toString().trim();
			PeApiBuddy apiBuddy = new PeApiBuddy();
			apiBuddy.setUri(uri);
			apiBuddy.setDisplayName(uri);
			addNewApiBuddiesList.add(apiBuddy);
		}

		//Select groups for added buddies
		if (mGroupsLayout.getVisibility() == View.GONE) {
			mContext.displaySoftKeyBoard(mIMethodManager, mSearchUIPeBuddiesEditText, false);
			
			mBuddiesLayout.setVisibility(View.GONE);
			mGroupsLayout.setVisibility(View.VISIBLE);
			mSelectedCountTextView.setVisibility(View.GONE);

			mActionBar.setTextViewText(R.id.tv_primary_title,R.string.buddy_add_to_groups_screen_title);

			// A new adapter is made each time the picker opens; it may append the placeholder
			// Contacts entry to the group list it is given.
			mAddToGroupsAdapter = new GroupsSelectionAdapter(mUIEngine.getGroups());
			mGroupsListView.setAdapter(mAddToGroupsAdapter);
			boolean atleastOneChecked = false;
			
			//select the same groups of existing buddy if only one selected
			if (addNewApiBuddiesList.size() == 1) {
				PeApiBuddy peApiBuddy = addNewApiBuddiesList.get(0);
				for (int pos = 0; pos < mGroupsListView.getCount(); pos++) {
					PeUIGroup peUIGroup = (PeUIGroup)mGroupsListView.getItemAtPosition(pos);
					//check whether at least belongs to one group, if yes, select it.
					if (peUIGroup.findBuddy(peApiBuddy.getDisplayName())!=null) {
						mGroupsListView.setItemChecked(pos, true);
						atleastOneChecked = true;
					}
				}
			}

			// If nothing was pre-checked, the first group named Favorites, ignoring case, is
			// checked as the default; if there is none, nothing is checked.
			if (!atleastOneChecked) {
				for (int pos = 0; pos < mGroupsListView.getCount(); pos++) {
					PeUIGroup peUIGroup = (PeUIGroup)mGroupsListView.getItemAtPosition(pos);
					if (peUIGroup.getDisplayName().equalsIgnoreCase("Favorites")) {
						mGroupsListView.setItemChecked(pos, true);
						break;
					}
				}
			}
		} else { //Check the number of selected groups, then add the buddies
			// Second call: checked positions index the adapter's group list, which is the list the
			// picker shows, including any placeholder entry.
			SparseBooleanArray selectedPosition = mGroupsListView.getCheckedItemPositions();

			List<PeUIGroup> groups = mAddToGroupsAdapter.getGroups();
			List<Short> newGroupIDs = new ArrayList<Short>();
			for (int i = 0; i < groups.size(); i++) {
				if (selectedPosition.get(i)) {
					newGroupIDs.add(Short.valueOf((short)groups.get(i).getGroupID()));
				}
			}

			// Zero groups or more than 20 keeps the picker open with a toast; the limit of 20
			// matches the fixed slot count built by extractGroupIDs.
			if (newGroupIDs.size() == 0) {
				Toast t = Toast.makeText(mContext, getString(R.string.none_of_group_selection_when_add_buddy), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return;
			} else if (newGroupIDs.size() > 20) {
				Toast t = Toast.makeText(mContext, getString(R.string.exceed_of_group_selection_when_add_buddy,20), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return;
			} else {
				// Checking the placeholder entry means no Contacts group exists yet. Its id -2 is
				// removed, each buddy is given the remaining real group ids, and one addGroup call
				// creates Contacts with all of them.
				if (newGroupIDs.contains(GroupsSelectionAdapter.GHOST_CONTACTS_GROUP_ID)) {
					//process ghost group
					//1. remove ghost groupID from local list.
					newGroupIDs.remove(new Short(GroupsSelectionAdapter.GHOST_CONTACTS_GROUP_ID));

					//2.create ghost group "contacts" with first buddy, and then add remaining buddy
					//into this new group.
					ArrayList<PeUIBuddy> buddiesOfContactsGroup = new ArrayList<PeUIBuddy>();
					for (PeApiBuddy peApiBuddy : addNewApiBuddiesList) {
						PeUIBuddy peUIBuddy = PeUIBuddy.initWithPeApiBuddy(peApiBuddy);
						peUIBuddy.setGroups(newGroupIDs);
						buddiesOfContactsGroup.add(peUIBuddy);
					}

					
					Runnable createContactsGroup = new Runnable() {
                        @Override
                        public void run() {
                            mUIEngine.addGroup("Contacts", buddiesOfContactsGroup);

                        }
                    };
                    // Post the group creation to the handler instead of running it inline
                    android.os.Handler handler = new Handler();
                    // A new Handler binds to the current thread's looper, so even with zero delay
                    // addGroup runs only after this method and backToPreviousScreen have returned.
                    handler.postDelayed(createContactsGroup, 0);

				} else {
					// Without the placeholder entry, existing buddies are regrouped and new ones
					// are added through executeAddBuddiesToGroups.
					executeAddBuddiesToGroups(addNewApiBuddiesList, newGroupIDs);
				}

				// Reached only after a valid group selection; the early returns above keep the
				// picker open instead.
				backToPreviousScreen();
			}
		}
	}

	
	/**
	 * Splits the list by URI lookup. Buddies the engine already knows get their handle set and
	 * their group list replaced by newGroups, with one setGroups call each. Unknown buddies each
	 * get the 20-slot group array and are sent together in one addBuddys call, even when there are
	 * none. An empty input list does nothing.
	 */
	private void executeAddBuddiesToGroups(List<PeApiBuddy> addNewApiBuddiesList, List<Short> newGroups) {
		int buddiesSize = addNewApiBuddiesList.size();
		if (buddiesSize > 0) {
			List<PeApiBuddy> existingBuddies = new ArrayList<PeApiBuddy>();
			List<PeApiBuddy> newBuddies = new ArrayList<PeApiBuddy>();

			Iterator<PeApiBuddy> iterator = addNewApiBuddiesList.iterator();
			while (iterator.hasNext()) {
				PeApiBuddy peApiBuddy = iterator.next();

				PeUIBuddy peUIBuddy = mUIEngine.findBuddyByUri(peApiBuddy.getUri());
				if (peUIBuddy != null) {
					// Already exist
					peApiBuddy.setBuddyHandle(peUIBuddy.getUiID());
					existingBuddies.add(peApiBuddy);
				} else {
					// New buddy
					newBuddies.add(peApiBuddy);
				}
			}

			//Reset the groups for existing buddy, then add existingBuddies into
			//newly selected groups
			iterator = existingBuddies.iterator();
			while (iterator.hasNext()) {
				PeApiBuddy existingBuddy = iterator.next();
				mUIEngine.setGroups(existingBuddy.getBuddyHandle(),newGroups);
			}

			//now add new buddy into new groups
			//1. build the group ID array based on newGroups
			//2. set this group into each newBuddy
			//3. call addBuddys(newBuddies)
			iterator = newBuddies.iterator();
			while (iterator.hasNext()) {
				PeApiBuddy newBuddy = iterator.next();
				newBuddy.setGroup(extractGroupIDs(newGroups));
			}
			mUIEngine.addBuddys(newBuddies);
		}
	}

	//Fixed array of 20 group IDs, unused slots set to -1.
	private short[] extractGroupIDs(List<Short> newGroups) {
		// For example, [3, 7] becomes {3, 7, -1, ..., -1} with 18 trailing -1 entries; the caller
		// caps the list at 20, so no id is dropped.
		int newGroupsSize = newGroups.size();

		final int buddyGroupsSize = 20;
		short[] newGroupsArray = new short[buddyGroupsSize];

		for (int i = 0 ; i < buddyGroupsSize; i++) {
			if (i < newGroupsSize) {
				newGroupsArray[i] = newGroups.get(i).shortValue();
			} else {
				newGroupsArray[i] = -1;
			}
		}

		return newGroupsArray;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Ids other than the two dialog constants return null.
		Dialog dialog = null;
		if (id == SEARCH_RESULT_EMPTY) {
			dialog = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_dialog_presence_error)
			.setMessage(R.string.search_result_empty)
			.setPositiveButton(R.string.alert_dialog_cancel_ok, null)
			.create();
		} else if (id == DIALOG_PROGRESS) {
			// Kept in mDialogProgress so onKey can tell a spinner is showing and onSearchResult
			// can remove it.
			mDialogProgress = new ProgressDialog(getActivity());
			if (mDialogProgress != null) {
				mDialogProgress.setTitle(R.string.alert_dialog_sending);
				mDialogProgress.setMessage(getActivity().getString(R.string.alert_dialog_please_wait));
				mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			dialog = mDialogProgress;
		}
		return dialog;
	}


	/* Empty callback, need implement if needed. */
	@Override
	public void onPeDataChangedListener(int id, Object arg) {

	}

	@Override
	public void onPresenceStateChanged(int paramInt) {

	}

	@Override
	public void onSearchResult( List<PeApiBuddy> buddiesList) {
		// Drops the signed-in user from the given list in place. When the configured name contains
		// @, it is compared with the full URI; otherwise it is compared with the short URI,
		// ignoring case in both cases. Only the first match is removed.
		if (currentUser != null) {
			int position = -1;
			boolean isMT = currentUser.contains("@");
			for (int i=0; i<buddiesList.size(); i++) {
				if (isMT) {
					if (buddiesList.get(i).getUri().equalsIgnoreCase(currentUser)) {
						position = i;
						break;
					}
				} else {
					if (buddiesList.get(i).getShortUri().equalsIgnoreCase(currentUser)) {
						position = i;
						break;
					}
				}
			}
			if (position != -1) {
				buddiesList.remove(position);
			}
		}
		// Checks are cleared only for a user search, because the same positions then refer to
		// different buddies; a refresh keeps them. An empty list leaves the old rows in place and
		// shows the empty-result alert.
		if (buddiesList.size() != 0) {
			if (isUserSearch) {
				mBudiesListView.clearChoices();
			}
			mBuddiesListAdapter.changeBuddyList(buddiesList);
		} else {
			DialogFragmentWrapper.showDialog(getFragmentManager(), this,
					SEARCH_RESULT_EMPTY);
		}
		// Runs in both branches, so the count and the add permission follow any cleared choices.
		updateSelectedCountTextView();

		// Finishing a user search hides the keyboard and removes the spinner, and resetting
		// mDialogProgress lets the next Enter show a new one.
		if (isUserSearch) {
			isUserSearch = false;

			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && mSearchUIPeBuddiesEditText != null) {
				imm.hideSoftInputFromWindow(
						mSearchUIPeBuddiesEditText.getWindowToken(), 0);
			}

			if (mDialogProgress != null) {
				DialogFragmentWrapper.removeDialog(getFragmentManager(),
						DIALOG_PROGRESS);
				mDialogProgress = null;
			}
		}
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// The screen is left whenever the engine is not logged in or is paused, falling back to
		// main view 6 when there is no previous screen.
		if ((!mUIEngine.isLoggedIn() || mUIEngine.isPausePeUIEngine())) {
			if (!backToPreviousScreen()) {
				mContext.openMainView(6);
			} else {
				updateSelectedCountTextView();
			}
		} else {
			updateSelectedCountTextView();
		}
	}
	
	@Override
	public void onPresenceStatePaused(boolean paused) {
		AxUtils.axLog(Log.INFO, 11,"BuddiesAddScreen: onPresenceStatePaused: "+ paused +"\n");
		// Any pause notification leaves the screen, whatever the value of paused.
		if(!backToPreviousScreen())
			mContext.openMainView(6);
	}

	@Override
	public void onScreenSlidingCompleted() {
		if(mSearchUIPeBuddiesEditText != null){
			// The first slide after construction starts with an empty field and no checks. Later
			// slides repeat the search for the current text to refresh results, and checks are
			// kept because isUserSearch stays false.
			if (mJustConstructed) {
				mJustConstructed = false;
				mSearchUIPeBuddiesEditText.setText("");
				mBudiesListView.clearChoices();
			} else {
				mUIEngine.search(mSearchUIPeBuddiesEditText.getText().toString().trim());
			}
			mSearchUIPeBuddiesEditText.requestFocus();
			mContext.displaySoftKeyBoard(mIMethodManager, mSearchUIPeBuddiesEditText, true);			
		}
	}
	

	/**
	 * Backs the group picker with the given group list, adding a placeholder Contacts entry when
	 * no contacts-like group is present.
	 */
	private class GroupsSelectionAdapter extends BaseAdapter {
        /**
         * Placeholder id that addNewBuddies looks for, so it creates the Contacts group instead of
         * assigning buddies to an existing one.
         */
        public static final short GHOST_CONTACTS_GROUP_ID = -2;
        public static final String GHOST_CONTACTS_GROUP_NAME = "Contacts";
        
        private List<PeUIGroup> groups;
        
		public GroupsSelectionAdapter(List<PeUIGroup> appGroups) {
			this.groups = appGroups;
			checkAndCreateGhostContactsGroup();
		}
		
		//Check if ghost contacts group exists
        private void checkAndCreateGhostContactsGroup() {        
            boolean contactsGroupExists = false;
            for (PeUIGroup peUIGroup : groups) {
                if (peUIGroup.getDisplayName().equalsIgnoreCase(getResources().getString(R.string.other_contacts)) 
                		|| peUIGroup.getDisplayName().equalsIgnoreCase("Contacts")) {
                    contactsGroupExists = true;
                    break;
                }
            }
            if (!contactsGroupExists) {
                PeUIGroup contactsGroup = new PeUIGroup();
                contactsGroup.setDisplayName(GHOST_CONTACTS_GROUP_NAME);
                contactsGroup.setGroupID(GHOST_CONTACTS_GROUP_ID);
                groups.add(contactsGroup);
                Collections.sort(groups);
            }
        }

		@Override
		public int getCount() {
            return groups.size();
		}

		@Override
		public Object getItem(int i) {
			// Out-of-range positions return null instead of throwing.
			return (i >= 0 && i < groups.size()) ? groups.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0; the picker works by position, not by id.
			return 0;
		}

		public List<PeUIGroup> getGroups() {
            return groups;
        }

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled rows are reused, and the inflated layout's root is cast directly to
			// TextView.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.simple_list_item_single_choice,
						viewGroup, false);
			}

			TextView textView = (TextView) view;
			PeUIGroup group = groups.get(i);			
			textView.setText(group.getDisplayName());

			return view;
		}
    }
}
