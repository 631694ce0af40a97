/*
 * Lets the user search presence buddies, check several of them and add the checked ones to a
 * single group. Each edit to the search field starts a buddies search through GlobalSearchManager.
 * The results arrive in onSearchResults, which replaces the adapter's list and refreshes the
 * selected count in the header. Row taps copy the ListView's checked state into the adapter, and
 * the adapter's selection set is what both the count and addNewBuddies read. The back arrow and
 * the Add menu item both save through addNewBuddies and leave the screen only when it returns
 * true.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService;
import com.belneza.RADialer.search.adapter.BuddiesSearchAdapter;
import com.belneza.RADialer.search.service.BuddiesSearchManager;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupAddBuddiesScreen extends RADialerMainScreenAbstract implements RADialerUIEngine.ContactManagerListener, DialogFragmentWrapper.OnCreateDialogFragmentListener,AdapterView.OnItemClickListener ,TextWatcher,GlobalSearchManager.SearchObserver
{
    /**
     * Dialog id handled by onCreateDialog, which builds an alert saying the search found nothing.
     */
    private static final int SEARCH_RESULT_EMPTY = 1;

	private RADialerUIEngine mUIEngine;

	private Activity mActivity;

	private PresenceUIEngine mPeEngine;

	/**
	 * Static, so the value loaded in onCreate is shared by every instance; the popup listener
	 * compares the tapped row's text against mMenuAddString to pick its action.
	 */
	private static String mMenuCancelString;

	private static String mMenuAddString;
	
	/**
	 * Set by the constructor and cleared on the first onScreenSlidingCompleted, so the search text
	 * and checked rows are reset only once for each new instance.
	 */
	private boolean mJustConstructed = false;

	private ListView mMenuLV;
	
	private ImageView mMenuImg;

	private BuddiesSearchAdapter mBuddiesSearchAdapter;

	private EditText mSearchUIPeBuddiesEditText;

	private InputMethodManager mIMethodManager;

	private ListView mBudiesListView;

	private ContactPhotoManager mContactPhotoManager;

	private TextView mSelectedCountTextView;

	String tag = "BuddiesAddScreen";

	/**
	 * Group id appended, converted to short, to each selected buddy's group list by
	 * addBuddyToGroup.
	 */
	private int mGroupID;
	
	public GroupAddBuddiesScreen(int screenRes, SlidingBaseActivity context, int groupId) {
		super(GroupAddBuddiesScreen.class, screenRes, context);
		
		// Keeps this fragment instance across configuration changes, so fields such as mGroupID
		// and mJustConstructed persist.
		setRetainInstance(true);
		mGroupID=groupId;
		mJustConstructed = true;
	}

	@Override
	public void loadHeader() 
	{
		super.createHeader(R.layout.edit_buddies_screen_header);
	}

	@Override
	public void setContentMenu() 
	{
		mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
			
			@Override
			public void doAction() {
						// Back saves first and stays on this screen when addNewBuddies returns
						// false, which happens when a buddy would exceed the group limit.
						if(addNewBuddies())
								backToPreviousScreen();
				}

		});

		mActionBar.setMenuImageViewCallBack(R.id.img_menu, R.drawable.ic_action_overflow, new ActionBar.MenuCallBack() {

			@Override
			public void doAction() {
				showOptionsMenu();
				
			}
		});

		View headerRootView = mActionBar.getRootView();
		// Looked up only here, so mSelectedCountTextView stays null until the header menu is set,
		// which updateSelectedCountTextView checks.
		mSelectedCountTextView = (TextView) headerRootView.findViewById(R.id.selected_count);
		mMenuImg =  (ImageView)headerRootView.findViewById(R.id.img_menu);

		mActionBar.setTitle(R.id.tv_primary_title);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        AxUtils.axLog(4, 11, "BuddiesAddScreen: onCreateContentView");

		mActivity = getActivity();
		mRootView = inflater.inflate(R.layout.add_buddies_list, container, false);
		
		mSearchUIPeBuddiesEditText = (EditText)mRootView.findViewById(R.id.edittext_search_buddies);
		mSearchUIPeBuddiesEditText.addTextChangedListener(this);
		mSearchUIPeBuddiesEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mBudiesListView = (ListView)mRootView.findViewById(R.id.buddies_list);
		// Multiple choice mode makes the ListView track checked positions itself; onItemClick
		// reads them back.
		mBudiesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mBudiesListView.setOnItemClickListener(this);
		mIMethodManager= (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Touching the list hides the soft keyboard; returning false lets the list still scroll
		// and deliver item clicks.
		mBudiesListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mContext.displaySoftKeyBoard(mIMethodManager, mSearchUIPeBuddiesEditText, false);
				
				return false;
			}
		} );
		
		mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
		
		// The adapter starts with no buddies; the list is filled only when search results arrive.
		mBuddiesSearchAdapter = new BuddiesSearchAdapter(mActivity, null, mContactPhotoManager, true, true, mBuddiesSearchAdapter);
		mBudiesListView.setAdapter(mBuddiesSearchAdapter);
		
						
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        AxUtils.axLog(4, 11, "BuddiesAddScreen: onCreate");

		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		
		Resources res = getResources();
		mMenuAddString = res.getString(R.string.presence_activity_menu_add_buddies);
		mMenuCancelString = res.getString(R.string.cancel);
		
		// When the service or its UI engine is absent, mUIEngine and mPeEngine stay null and no
		// observer is registered.
		if(RegisterService.getService() != null)
		{
			mUIEngine = RegisterService.getService().getUIEngine();

			if(mUIEngine != null)
			{
				mPeEngine = mUIEngine.getPeUIEngine();
				// Registered here and removed in onDestroy, so onChangeContactManager is delivered
				// for the fragment's whole lifetime.
				mUIEngine.addContactManagerObserver(this);
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	
		mContactPhotoManager.resume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		mContactPhotoManager.pause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mUIEngine != null)
		{
			mUIEngine.removeContactManagerObserver(this);
		}
	}
	
	@Override
	protected boolean onViewLayoutDidLoad() 
	{
		mBudiesListView.setFocusableInTouchMode(true);
		mBudiesListView.requestFocus();

		return super.onViewLayoutDidLoad();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{		
		// When using listview with CHOICE_MODE_MULTIPLE get the CheckedItemPositions list, which will tell us which items are checked.
		SparseBooleanArray array = mBudiesListView.getCheckedItemPositions();
		// according to position get the state will be true for checked/selected.
		
		boolean isSelected = array.get(position);
		// The adapter's own selection state feeds getFilteredSelections; for example, tapping row
		// 3 when unchecked gives array.get(3) true, marks that buddy selected and raises the count
		// by one.
		mBuddiesSearchAdapter.setItemSelected(position,isSelected);
		
		BuddiesSearchAdapter.BuddyHolderView holder = (BuddiesSearchAdapter.BuddyHolderView) view.getTag();
		// The visible row's holder is updated directly so the row shows its new state without
		// waiting for the adapter to rebind it.
		holder.setSelected(isSelected);
		
		updateSelectedCountTextView();
	}

	
	private void updateSelectedCountTextView() 
	{
		if(mSelectedCountTextView != null)
		{
			int selectedCount = mBuddiesSearchAdapter.getFilteredSelections().size();
			
			// With 3 selections the header shows " - 3 " followed by the selected string; with
			// none it is cleared.
			mSelectedCountTextView.setText(selectedCount > 0 ? " - " + selectedCount + " " +mContext.getString(R.string.selected) : "");
		}
	}

	
	private void showOptionsMenu() 
	{
		// With at least one selection the menu is [Add, Cancel], otherwise just [Cancel]; Cancel
		// is always the last entry, at size - 1.
		int size = mBuddiesSearchAdapter.getFilteredSelections().size() > 0 ?  2 : 1;
			
		String[] arrayMenu = new String[size];
			
		arrayMenu[size - 1] = mMenuCancelString;
		
		if(size > 1)
		{
			arrayMenu[0] = mMenuAddString;
		}

		mMenuLV = createPopup(arrayMenu);

		setMenuOptionListener();
		
		// The popup is offset by the header menu image height plus the notification bar height so
		// it opens below the action bar.
		showPopupMenu(mMenuLV,mMenuImg.getMeasuredHeight()+ mNotificationBarHeight, false);
	}

	private void setMenuOptionListener() {
		mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				mPopup.dismiss();
				
				LinearLayout layout = (LinearLayout)view;
				// The action is chosen by the row's label rather than its position, since Cancel
				// sits at index 0 or 1 depending on the menu size.
				final TextView tv = (TextView)layout.getChildAt(0);	
				
				String menuStr = tv.getText().toString();
				if(menuStr.equals(mMenuAddString))
				{
					if(addNewBuddies())		
						backToPreviousScreen();
				}
				else
				{
					// Any other label, which is Cancel, leaves without saving.
					backToPreviousScreen();
				}
			}
		});
	}

	private ListView createPopup(String[] menu)
	{
		ListView listPopUp = new ListView(mActivity);

		// 50dp converted to pixels for this display; at density 2.0 that is 100 pixels.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

		listPopUp.setLayoutParams(lp);

		RADialerScreenAbstract.PopupMenuAdapter popupMenuAdapter = new RADialerScreenAbstract.PopupMenuAdapter(getActivity(),
				android.R.layout.simple_expandable_list_item_1, android.R.id.text1, menu);

		listPopUp.setAdapter(popupMenuAdapter);

		return listPopUp;
	}
	
	public boolean addNewBuddies()
	{
		boolean success = false;
		// All new group lists are built before any is written, so if one buddy fails the limit no
		// buddy is changed.
		ArrayMap<PeUIBuddy,List<Short>> actions =  new ArrayMap<PeUIBuddy,List<Short>>();
		HashSet<PeUIBuddy> selections = mBuddiesSearchAdapter.getFilteredSelections();
		for(PeUIBuddy buddy : selections)
		{
			List<Short> listGroups = buddy.getGroups();
			List<Short> newGroups = new ArrayList<Short>(listGroups);
			addBuddyToGroup(newGroups);
			// At most 20 groups per buddy: a buddy already in 20 groups would reach 21, so a toast
			// names the buddy and the method returns false before any setGroups call.
			if(newGroups.size() > 20 )
			{
				Toast toast = Toast.makeText(mContext, getString(R.string.exceed_of_group_selection_when_add_buddy_to_group, buddy.getDisplayName(), 20), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return success;
			}
			
			actions.put(buddy,newGroups);
		}

		for(int i=0; i < actions.size();i++)
		{
			PeUIBuddy buddy = actions.keyAt(i);
			
	        AxUtils.axLog(4, 11, "GroupAddBuddiesScreen: addGroup groupID=" + mGroupID + " name="  + buddy.getDisplayName() + " uiid="+buddy.getUiID() +" uri= "+buddy.getUri());
	        
			// Sends the buddy's complete new group list, the old groups plus this group, to the
			// presence engine.
			mPeEngine.setGroups(buddy.getUiID(), actions.valueAt(i));
		}
	
		success = true;
		
		return success;
	}	
	
	private void addBuddyToGroup(List<Short> listGroups)
	{
		// A leading 0 entry is dropped before the group is added; for group 5, [0] becomes [5]
		// while [2, 3] becomes [2, 3, 5].
		if(listGroups.get(0) == 0)
			listGroups.remove(0);
		
		// The int goes through its decimal string to a short, so an id outside the short range
		// makes parseShort throw NumberFormatException.
		listGroups.add(Short.parseShort(String.valueOf(mGroupID)));
		
	}

	@Override
	public Dialog onCreateDialog(int id) 
	{
	    Dialog dialog = null;
	    // Only SEARCH_RESULT_EMPTY produces a dialog; any other id returns null.
	    switch(id) 
	    {
	    case SEARCH_RESULT_EMPTY:
	        dialog = new AlertDialog.Builder(mActivity)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle(R.string.alert_dialog_presence_error)
	            .setMessage(R.string.search_result_empty)
	            .setPositiveButton(R.string.alert_dialog_cancel_ok, null)
	            .create();
	        break;

	    default:
	        break;
	    }
	    return dialog;
	}
	@Override
	public void onPageSelected()
	{
		super.onPageSelected();
		
		// When the engine is logged in and not paused, only the count is refreshed; otherwise
		// backToPreviousScreen is tried, and main view 6 opens only if that returns false.
		if((mPeEngine.isLoggedIn() && !mPeEngine.isPausePeUIEngine()) || backToPreviousScreen())
		{
			updateSelectedCountTextView();
		}
		else
		{
			mContext.openMainView(6);
		}
	}
	
	@Override
	public void onChangeContactManager(int reasonCode) 
	{
		// The check and screen switch are posted to the UI thread because they change the visible
		// screen.
		RADialer.getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				if(mPeEngine != null && mPeEngine.isPausePeUIEngine())
				{
					((RADialer)mActivity).openMainView(6);
				}				
			}
		});
	}

	@Override
	public void onScreenSlidingCompleted() 
	{
		// After the slidding complete, please remember call this method, it will popup the system keyboard.
		if(mSearchUIPeBuddiesEditText != null)
		{
			// A retained instance that slides in again keeps its text and checks; only the first
			// completion after construction clears them.
			if (mJustConstructed)
			{
				mJustConstructed = false;
				mSearchUIPeBuddiesEditText.setText("");
				mBudiesListView.clearChoices();
			}
			
			mSearchUIPeBuddiesEditText.requestFocus();
			
			// Focus is requested before the keyboard is shown so that the keyboard types into the
			// search field.
			mContext.displaySoftKeyBoard(mIMethodManager, mSearchUIPeBuddiesEditText, true);

		}
		
	}

	@Override
	public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> results,
			SearchError error) {
		
		// A null result set leaves the current list in place, but the count is still refreshed.
		BuddiesSearchManager.BuddiesSearchResultSet rs = (BuddiesSearchManager.BuddiesSearchResultSet)results;
		
		if (rs != null) {
			ArrayList<PeUIBuddy> buddies = rs.getBuddies();
			mBuddiesSearchAdapter.changeBuddiesList(buddies);
		}
		
		updateSelectedCountTextView();
		
		if (results != null) {
			// Closed only after the adapter has been handed the buddy list taken from it.
			results.close();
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
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Every text change starts a new query, and startQuery cancels the one still running.
		startQuery(s.toString());
	}

	private void startQuery(String searchText) {
		// Run the search, cancelling any search still pending for this screen.
		final GlobalSearchManager gsm = GlobalSearchManager.getInstance();
		gsm.cancelSearch(this);
		
		// This screen is passed as the observer, so the results come back through onSearchResults.
		gsm.search(this.mContext, this, SearchableService.SearchType.BUDDIES_SEARCH, searchText);
		
	}
	
	
}
