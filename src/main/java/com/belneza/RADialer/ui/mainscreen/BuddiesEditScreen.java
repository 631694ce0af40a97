/*
 * Screen for editing the presence buddy list. It shows each group with its buddies in a
 * drag-and-drop expandable list, where the user can tick buddies per group for removal, drag a
 * buddy into another group, or open the add and group screens. Group data comes from the presence
 * UI engine taken in onCreate. reloadListView filters that data and pushes the visible groups to
 * the inner adapter, and updateGroupsCollapse replays each group's stored collapsed state.
 * Selections are (group id, buddy UI id) pairs in mRemoveBuddiesList, which the adapter, the
 * child-click handler and deleteBuddiesInGroup all share. Contact-manager callbacks and sliding
 * completion switch between normal and offline mode, and each switch rebuilds the list.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.DrapNDrop.DragListener;
import com.belneza.RADialer.ui.DrapNDrop.DragNDropExpandableListView;
import com.belneza.RADialer.ui.DrapNDrop.DropListener;
import com.belneza.RADialer.ui.DrapNDrop.RemoveListener;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BuddiesEditScreen extends RADialerMainScreenAbstract implements View.OnClickListener, DialogFragmentWrapper.OnCreateDialogFragmentListener, ExpandableListView.OnChildClickListener,
															 RADialerUIEngine.ContactManagerListener,
															 ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
															 AdapterView.OnItemLongClickListener {	
	
	public static final String LOGIN_EVENT = "login_event";
	
	/**
	 * Modes held in mMode. OFFLINE_MODE disables the main layout in switchMode.
	 */
	public static final int NORMAL_MODE = 0;
	public static final int OFFLINE_MODE = 1;
		
	private int mMode = NORMAL_MODE;
    private int mSortOrder;
    /**
     * Filter value read from preferences in onPageSelected and passed, with mBuddyNameFilter, to
     * filterBuddies on each reload.
     */
    private int mFilter;
    private String mBuddyNameFilter;
	
	private DragNDropExpandableListView mBuddiesListView;
	private BuddyItemListAdapter mBuddyItemListAdapter;
	/**
	 * Starts as the list handed to the constructor. Each reloadListView replaces it with the
	 * engine's visible groups.
	 */
	private ArrayList<PeUIGroup> mBuddiesGroup;
	private RADialerUIEngine mUIEngine;
	private PresenceUIEngine mPeEngine = null;
	
	private ImageView mAdd;
	private ImageView mRemove;
	private ImageView mGroup;
	
	private ContactPhotoManager mPhotoLoader;
	
	private TextView mSelectedCountTextView;
	
	private SharedPreferences sharedPreference;
	
	
	//Keep a list of which buddies are selected for remove
	private class BuddyInGroup{
		/**
		 * A buddy is tracked per group, so the same buddy can be ticked separately in two groups
		 * and removed from only those.
		 */
		int groupId;
		int buddyUiId;
		public BuddyInGroup(int gId, int uiid){
			groupId = gId;
			buddyUiId = uiid;
		}
	}
	
	/**
	 * At most one entry per (group, buddy) pair, because editRemoveBuddiesList looks the pair up
	 * before adding it.
	 */
	private List<BuddyInGroup> mRemoveBuddiesList = new ArrayList<BuddyInGroup>();
		
	/**
	 * Dialog id handled by onCreateDialog and removed in onPause while a request is still running.
	 */
	public final static int DIALOG_PROGRESS = 0;
		
	private LinearLayout mMainLayout;
	
	/**
	 * Set on a buddy long-click and cleared in onStopDrag. While it is set, getChildView hides the
	 * matching row.
	 */
	private BuddyInGroup mMovedBuddy; 
	
	/**
	 * The groups list is cast to ArrayList, so callers must pass an ArrayList or the cast throws.
	 * Retaining the instance keeps the selection list and adapter across configuration changes.
	 */
	public BuddiesEditScreen(int titleId, SlidingBaseActivity mContext, List<PeUIGroup> mDisplayGroup) {	
		super(BuddiesEditScreen.class, titleId, mContext);		
		setRetainInstance(true);
		mBuddiesGroup = (ArrayList<PeUIGroup>)mDisplayGroup;	
	}

	@Override
	public void loadHeader() {
		super.createHeader(R.layout.edit_buddies_screen_header);
	}
	
	@Override
	public void setContentMenu() {		
	        // The header's previous arrow leaves this screen through the base class's back
	        // navigation.
	        mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
	            @Override
	            public void doAction() 
	            {
	            	BuddiesEditScreen.this.backToPreviousScreen();
	            }
	        });

	        View headerRootView = mActionBar.getRootView();
	    	// Stays null until the header exists, which is why updateSelectedCountTextView checks
	    	// it.
	    	mSelectedCountTextView = (TextView)headerRootView.findViewById(R.id.selected_count);
	    	
	    	ImageView menuBt = (ImageView) headerRootView.findViewById(R.id.img_menu);
	    	menuBt.setVisibility(View.GONE);
	    	
	    	mActionBar.setTitle(R.id.tv_primary_title);
	    	
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onCreateContentView");
		
		mRootView = inflater.inflate(R.layout.edit_buddies_list, container, false);	
		//layout that takes the focus
		mMainLayout = (LinearLayout) mRootView.findViewById(R.id.buddies_list_main_layout);
		
		mAdd = (ImageView) mRootView.findViewById(R.id.img_add);
		mRemove = (ImageView) mRootView.findViewById(R.id.img_remove);
		mGroup = (ImageView) mRootView.findViewById(R.id.img_group);
		
		mAdd.setOnClickListener(this);
		mRemove.setOnClickListener(this);
		mGroup.setOnClickListener(this);
		
		setupListView(mRootView);
		
		// The initial mode follows the login state. This needs mPeEngine, which onCreate sets only
		// when the service and its UI engine exist.
		mMode = mPeEngine.isLoggedIn() ? NORMAL_MODE : OFFLINE_MODE;
		return mRootView;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {  
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onCreate");
		
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);	
	    
	    // The photo loader is created only for non-Cosmo servers. Every later use of mPhotoLoader
	    // is behind the same check.
	    if (!configMgr.isServerCosmo()){
	    	mPhotoLoader = ContactPhotoManager.getInstance(mContext);
	    }
		
		// Registers for contact-manager changes, which arrive in onChangeContactManager. onDestroy
		// unregisters it.
		if (RegisterService.getService() != null) {
	        mUIEngine = RegisterService.getService().getUIEngine();
	        if (mUIEngine != null) {
				mUIEngine.addContactManagerObserver(this);
	    		mPeEngine = mUIEngine.getPeUIEngine();
	        }
		}

	    sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);	
	}    
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onSaveInstanceState");
		
		super.onSaveInstanceState(outState);
        // On API 11 and above, setRetainInstance is looked up by reflection (getMethod also finds
        // inherited public methods) and called again. Any exception is swallowed, which leaves the
        // retain state unchanged.
        if (Build.VERSION.SDK_INT >= 11)
        {
            try
            {
                Method method = BuddiesEditScreen.class.getMethod("setRetainInstance", boolean.class);
                method.invoke(this, true);
            }
            catch (Exception e)
            {
            }
        }
	}
	
	@Override
	public void onDestroy() {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onDestroy");
		super.onDestroy();
		
		// The photo loader is paused and the observer removed, so the engine stops calling back
		// into this destroyed screen.
		if (!configMgr.isServerCosmo()){
			mPhotoLoader.pause();
		}
		if (mUIEngine != null){
			mUIEngine.removeContactManagerObserver(this);
		}
	}
	
	@Override
	public void onResume() {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onPause");
		super.onPause();

		if (!configMgr.isServerCosmo()){
			mPhotoLoader.pause();
		}
		// The shared static task is detached from this fragment. If it has no request in flight it
		// is cancelled and cleared. Otherwise it keeps running and only its progress dialog is
		// removed.
		if(m_requestTask != null)
		{
			m_requestTask.setFragment(null);
			RAMRRequest request = m_requestTask.getRequest();
			//No request is being executed
			if (request == null )
			{
				destroyTask();
			}
			else
			{
				DialogFragmentWrapper.removeDialog(getFragmentManager(), BuddiesEditScreen.DIALOG_PROGRESS);
			}
		}
	}
	
	@Override
	protected boolean onViewLayoutDidLoad() {
		// Gives the main layout touch focus once the view layout is loaded.
		mMainLayout.setFocusableInTouchMode(true);
		mMainLayout.requestFocus();
		return super.onViewLayoutDidLoad();
	}

	/**
	 * Stores the mode and rebuilds the list. The main layout is enabled only when the mode is not
	 * offline and the engine is not paused.
	 */
	private void switchMode(int mode) {
		mMode = mode;
		reloadListView();
		boolean enabled = (mMode != OFFLINE_MODE && !mPeEngine.isPausePeUIEngine());
		
		mMainLayout.setEnabled(enabled);
	}
	
	/**
	 * Example: a buddy in groups [3, 5] dropped from 3 onto 7 becomes [5, 7]. Dropped onto group
	 * 0, it ends up with only [0]. The engine receives the final list through setGroups.
	 */
	private void moveBuddyToGroup(PeUIBuddy buddy, int fromGroup_id, int toGroup_id){
		List<Short> listGroups;
		if (toGroup_id != 0){
			//buddy is dropped to a valid group, just remove them from old group and add them to new one
			listGroups = new ArrayList<Short>(buddy.getGroups());
			
			removeBuddyOfGroup(listGroups, fromGroup_id);
		}
		else{
			//buddy is dropped to the group undefined => remove them from all groups
			listGroups = new ArrayList<Short>();
		}
		
		//update the new group to buddy
		listGroups.add((short)toGroup_id);
		mPeEngine.setGroups(buddy.getUiID(), listGroups);		
	}
	
	/**
	 * Removes only the first matching pair. The break also stops the loop from reading past the
	 * list after the removal shrinks it.
	 */
	private void removeBuddyInGroupList(int buddyUiId, int groupId){
		for (int i = 0, n = mRemoveBuddiesList.size(); i < n; i++){
			if (mRemoveBuddiesList.get(i).groupId == groupId && mRemoveBuddiesList.get(i).buddyUiId == buddyUiId){
				mRemoveBuddiesList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Groups the selections by buddy and sends one group update or one batch delete per buddy.
	 * Example: entries [(3,A), (5,B), (5,A)] with A in groups [3, 5]. At i=0, group 3 is removed,
	 * then j finds (5,A), removes group 5 and deletes that entry, so A has no groups left and is
	 * queued for deletion. At i=1, B is handled alone.
	 */
	private void deleteBuddiesInGroup(){
		//handle delete mutiple buddies in mutiple groups.
		
		int size = mRemoveBuddiesList.size();
		List<PeApiBuddy> needDeleteBuddiesList = new ArrayList<PeApiBuddy>();
		for (int i = 0; i < size ; i++){
			//get buddy belong to remove i
			BuddyInGroup removeI = mRemoveBuddiesList.get(i);
			// Selections whose buddy no longer exists in the engine are skipped and then dropped
			// when the list is cleared.
			PeUIBuddy buddy = mPeEngine.getPeUIBuddyByUIID(removeI.buddyUiId); 
			if (buddy != null){
				List<Short> listGroups = new ArrayList<Short>(buddy.getGroups());
				
				//remove buddy in remove I group
				removeBuddyOfGroup(listGroups, removeI.groupId);
				
				//check for other group need to remove which has the same buddyId
				for (int j = i + 1; j < size; j++){
					BuddyInGroup removeJ = mRemoveBuddiesList.get(j);
					//if we found remove the same buddy with remove I then remove the buddy group with remove j
					if (removeI.buddyUiId == removeJ.buddyUiId){
						removeBuddyOfGroup(listGroups, removeJ.groupId);
						
						//remove removeJ from list
						mRemoveBuddiesList.remove(j);
						
						//Reset j
						j--;
						//Reset size
						size = mRemoveBuddiesList.size();
					}					
				}
				
				// A buddy that keeps at least one group is only regrouped. A buddy with none left
				// is marked and deleted.
				if (listGroups.size() > 0){
					//update new groups for buddy
					mPeEngine.setGroups(removeI.buddyUiId, listGroups);
				}
				else{
					//just need remove it completely
					needDeleteBuddiesList.add(buddy.apiBuddy());
					buddy.setMarkForDelete(true);
					
				}
			}
		}
		
		//Clear the selection
		mRemoveBuddiesList.clear();
		// The selection ends up empty whether or not any engine call was made.
		mRemoveBuddiesList = new ArrayList<BuddyInGroup>();
		
		if (needDeleteBuddiesList.size() > 0){
			// All buddies left without groups go to the engine in one deleteBuddys call, and only
			// when there is at least one.
			mPeEngine.deleteBuddys(needDeleteBuddiesList);
		}
	}
	
	/**
	 * Removes the first occurrence of groupId. The Short element is unboxed for the == compare,
	 * and remove(j) removes by index, not by value.
	 */
	private void removeBuddyOfGroup(List<Short> listGroups, int groupId){
		for (int j = 0, s = listGroups.size(); j < s; j++){
			if (listGroups.get(j) == groupId){
				listGroups.remove(j);
				break;
			}
		}
	}
	
	/**
	 * Replaces the current content with a new groups screen.
	 */
	private void openGroupMainScreen(){
		int fragmentID = R.string.groups;
		Fragment copy = new GroupsMainScreen(fragmentID,mContext);
		mContext.switchContentView((RADialerScreenAbstract) copy, "GroupMainScreen", 
	                               true, true, false);
	}
	
	/**
	 * Wires drag, drop, remove, click and long-click handlers. The expand and collapse listeners
	 * are attached only by updateGroupsCollapse.
	 */
	private void setupListView(View mainView) {
		mBuddiesListView = (DragNDropExpandableListView) mainView.findViewById(R.id.buddies_list_view);
		
		mBuddiesListView.setDropListener(mDropListener);
		mBuddiesListView.setRemoveListener(mRemoveListener);
		mBuddiesListView.setDragListener(mDragListener);
		mBuddiesListView.setOnChildClickListener(this);
		mBuddiesListView.setOnItemLongClickListener(this);
	}
	
	public void openBuddiesAddScreen(){
		int fragmentID = R.string.buddies_add_screen_tittle;
		// Replaces the current content with a new buddy-add screen.
		Fragment copy = new BuddiesAddScreen(fragmentID, mContext);
		mContext.switchContentView((RADialerScreenAbstract) copy, "BuddiesAdd", 
				                   true, true, false);
	}
		
	@Override
	public void onClick(View v) {
		// Buttons do nothing while the presence engine is paused. Remove acts on whatever pairs
		// are currently ticked.
		if(mPeEngine != null && mPeEngine.isPausePeUIEngine())
		{
			return;
		}
		
		switch (v.getId()) {
		case R.id.img_add:
			openBuddiesAddScreen();
			break;

		case R.id.img_remove:
			deleteBuddiesInGroup();
			break;
		case R.id.img_group:			
			openGroupMainScreen();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		if(mPeEngine != null && mPeEngine.isPausePeUIEngine())
		{
			return false;
		}
		
		// The holder is the tag set in getChildView. Its flag is toggled first, then the shared
		// selection list, the header count and the row icon are brought into line with it.
		ChildViewHolder holder = (ChildViewHolder) v.getTag();
		holder.isSelected = !holder.isSelected;
		boolean isSelected = holder.isSelected;
		
		PeUIGroup group = (PeUIGroup)mBuddyItemListAdapter.getGroup(groupPosition);
		PeUIBuddy buddy = group.getBuddys().get(childPosition);
		editRemoveBuddiesList(group, buddy, isSelected);
		
		updateSelectedCountTextView();
		updateSelectionStatus(holder);
		
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// move a buddy
		//get the buddy child 
		if (parent.getId() == R.id.buddies_list_view)
		{
			// Only child rows start a drag. The flat position is mapped back to a buddy and its
			// owning group through the adapter's row walk.
			int type = ExpandableListView.getPackedPositionType(id);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			{
				Object obj = mBuddyItemListAdapter.getValueAtPosition(position);
				if (obj instanceof PeUIBuddy){

					PeUIBuddy buddy = (PeUIBuddy)obj;
					PeUIGroup group = mBuddyItemListAdapter.getNearestUpperGroupByPosition(position);
					mMovedBuddy = new BuddyInGroup(group.getGroupID(), buddy.getUiID());
					
					// limit dragging to the visible height of the list
					if (!mBuddiesListView.isLimitTopAndBottomSet()){
						int limitTop = 0;
						int limitBottom = mBuddiesListView.getHeight();
						
						mBuddiesListView.setLimitTopAndBottom(limitTop, limitBottom);
					}
					mBuddiesListView.enableDragMode();
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Persists the user's collapse in the engine. updateGroupsCollapse detaches this listener
	 * while it replays states, so that replay is not written back.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		if (mBuddyItemListAdapter != null){
			PeUIGroup group = (PeUIGroup)mBuddyItemListAdapter.getGroup(groupPosition);
			if (group != null){
				mPeEngine.setGroupCollapsed(group, true);
			}
		}
	}

	/**
	 * Persists the user's expand in the engine, like onGroupCollapse.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		if (mBuddyItemListAdapter != null){
			PeUIGroup group = (PeUIGroup)mBuddyItemListAdapter.getGroup(groupPosition);
			if (group != null){
				mPeEngine.setGroupCollapsed(group, false);
			}
		}
	}

	/**
	 * Returns null for any id other than DIALOG_PROGRESS.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = createDialogProgress();
			break;
		default:
			break;
		}
		
		return dialog;
	}	

	@Override
	public void onChangeContactManager(int reasonCode) {
		// The change callback is reposted to the UI thread, because switchMode reloads the list
		// and enables views.
		RADialer.getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mPeEngine.isLoggedIn()) {
					switchMode(NORMAL_MODE);
				}
				else {
					switchMode(OFFLINE_MODE);
				}
			}
		});	
    }

	@Override
	public void onPageSelected()
	{
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onPageSelected");
		
		super.onPageSelected();
				
		// backToPreviousScreen is called only when the user is logged out or the engine is paused
		// (short-circuit). If neither branch holds, the main view is opened instead. Preference
		// defaults apply when a key is missing.
		if ((mPeEngine.isLoggedIn() && !mPeEngine.isPausePeUIEngine()) || backToPreviousScreen())
		{
			mSortOrder = sharedPreference.getInt("buddy_sort_order", 1);
			mFilter = sharedPreference.getInt("buddy_filter", 4);
			mBuddyNameFilter = mPeEngine.getBuddyNameFilter();
			
			//re-active photo loader
			if (!configMgr.isServerCosmo()){
				mPhotoLoader.resume();
			}
			
			updateSelectedCountTextView();
		}
		else mContext.openMainView(6);  
	}
	
	/**
	 * The engine filters first and then returns the visible groups. An adapter already attached
	 * gets the new list; otherwise a fresh adapter is created and attached.
	 */
	private void reloadListView() {
    	// reload the buddy list with the latest updates
        mPeEngine.filterBuddies(mFilter, mBuddyNameFilter);
        ArrayList<PeUIGroup> groups = mPeEngine.getVisibleGroups();
        mBuddiesGroup = groups;

		if (mBuddyItemListAdapter != null && mBuddiesListView.getAdapter() != null) {
			mBuddyItemListAdapter.changeGroups(mBuddiesGroup);
		} else {
			mBuddyItemListAdapter = new BuddyItemListAdapter(mContext, mBuddiesGroup);
	        mBuddiesListView.setAdapter(mBuddyItemListAdapter);
		}
		updateGroupsCollapse();
		
		updateSelectedCountTextView();
	}

	/**
	 * Does nothing before the view exists. Otherwise it creates an adapter, reattaches the
	 * existing one, or swaps in mBuddiesGroup, then restores collapse states.
	 */
	private void loadListView() {
		if (mBuddiesListView == null)
			return;
		if (mBuddyItemListAdapter == null) {
			mBuddyItemListAdapter = new BuddyItemListAdapter(mContext, mBuddiesGroup);
	        mBuddiesListView.setAdapter(mBuddyItemListAdapter);			
		} else {
			if (mBuddiesListView.getAdapter() == null) {
				mBuddiesListView.setAdapter(mBuddyItemListAdapter);
			} else {
				mBuddyItemListAdapter.changeGroups(mBuddiesGroup);
			}					
		}
		updateGroupsCollapse();
	}
	
    private void updateGroupsCollapse() {
       	// Runs only while this page is active. Listeners are detached first, so collapseGroup and
       	// expandGroup do not fire the handlers that write state back to the engine.
       	if (RADialer.viewManager.isPageActive(this)) {
           	mBuddiesListView.setOnGroupExpandListener(null);
           	mBuddiesListView.setOnGroupCollapseListener(null);
           	
            if (mBuddiesListView.getExpandableListAdapter() != null) {
            	List<PeUIGroup> groups = mBuddyItemListAdapter.getGroups();            	
           		// If the counts differ, only a warning is logged and the listeners stay detached,
           		// so user expand and collapse actions go unsaved until a later call succeeds.
           		if (groups.size() != mBuddiesListView.getExpandableListAdapter().getGroupCount()) {
           			AxLog.w("BuddiesEditScreen.updateGroupsCollapse(): Failed. Group count out-of-synch. groups.size=%d groupCount=%d\n", 
           					groups.size(), mBuddiesListView.getExpandableListAdapter().getGroupCount());
           		} else {
                	for (int i = 0, n = groups.size(); i < n; i++) {
                		if (mPeEngine.isGroupCollapsed(groups.get(i))) {
                			mBuddiesListView.collapseGroup(i);
                		} else {
                			mBuddiesListView.expandGroup(i);
                		}
                	}        
                   	
                   	mBuddiesListView.setOnGroupExpandListener(this);
                   	mBuddiesListView.setOnGroupCollapseListener(this);        		           			
           		}
            }
       	}
    }
	
	/**
	 * Serves the groups as headers and their buddies as children. It also maps flat list positions
	 * to rows for drag and drop.
	 */
	private final class BuddyItemListAdapter extends BaseExpandableListAdapter {
		
		private List<PeUIGroup> mGroups;
		private LayoutInflater mLayoutInflater;
		
		public BuddyItemListAdapter(Context context, List<PeUIGroup> groups) {
			super();
			
			mGroups = groups;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			PeUIGroup group = (PeUIGroup)getGroup(groupPosition);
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
			// The group is packed above the child index. Example: group 2, child 5 gives (2<<16)|5
			// = 131077.
			return (groupPosition << 16) | childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view;
			ChildViewHolder holder;
			
			// Two layouts depending on server type. photoHolder is filled only in the non-Cosmo
			// layout and imSts only in the Cosmo one, matching their uses below.
			if (convertView == null) {
				holder = new ChildViewHolder();
				
				if (!configMgr.isServerCosmo()){
					view = mLayoutInflater.inflate(R.layout.buddies_list_item_view, parent, false);
					holder.selectionIcon = (ImageView)view.findViewById(R.id.status_participant_icon);
					holder.selectionIcon.setVisibility(View.VISIBLE);
					
					holder.displayNameView = (TextView)view.findViewById(R.id.buddy_name);
					holder.displayNameView.setSelected(true);
					
					holder.photoHolder = new PhotoHolder();
					holder.photoHolder.imgStatus = (ImageView) view.findViewById(R.id.img_status);
					holder.photoHolder.imgLocation = (ImageView) view.findViewById(R.id.img_location);
					holder.photoHolder.qcbContactPhoto = (ImageView) view.findViewById(R.id.contact_photo);
				}else{
					view = mLayoutInflater.inflate(R.layout.new_buddy_item_view, parent, false);
					holder.selectionIcon = (ImageView)view.findViewById(R.id.status_participant_icon);
					holder.selectionIcon.setVisibility(View.VISIBLE);
					
					holder.displayNameView = (TextView)view.findViewById(R.id.buddy_name);
					holder.displayNameView.setSelected(true);
					
					holder.imSts = (ImageView)view.findViewById(R.id.buddy_state);
				}
				
				view.setTag(holder);
			} else {
				view = convertView;
			}
			
			holder = (ChildViewHolder) view.getTag();
			
			PeUIGroup group = (PeUIGroup)getGroup(groupPosition);
			if (group != null) {
				List<PeUIBuddy> buddies = group.getBuddys();
				if (buddies.size() > childPosition) {
					PeUIBuddy buddy = buddies.get(childPosition);
					
					//set select check boxes for buddies
					BuddyInGroup btg = new BuddyInGroup(group.getGroupID(), buddy.getUiID());
					int idx;
					idx = getBuddyInRemoveBuddiesList(btg);
					holder.isSelected = idx > -1;
					
					updateSelectionStatus(holder);
					
					holder.displayNameView.setText(buddy.getDisplayName());
					
					if (configMgr.isServerCosmo()){
						//update the buddy state: IM states 0..5 show the chat presence icon, any other the offline one
						int imSts = buddy.getImState();
						if(imSts == 0 ||
								imSts == 1 ||
								imSts == 2 ||
								imSts == 3 ||
								imSts == 4 ||
								imSts == 5){
							
								holder.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
						}else{							
								holder.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
						}
					}else{
						// Non-Cosmo rows load the buddy photo by display name through the shared
						// photo loader.
						mPhotoLoader.bindPhoto(holder.photoHolder, buddy.getDisplayName());
					}					 
					
					// Hides the row of the buddy being dragged, matched by both group id and UI
					// id.
					if (mMovedBuddy != null && mMovedBuddy.groupId == group.getGroupID()
							&& mMovedBuddy.buddyUiId == buddy.getUiID()) {
						view.setVisibility(View.INVISIBLE);
					} else
						view.setVisibility(View.VISIBLE);
				}
			}
			
			

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			PeUIGroup group = (PeUIGroup)getGroup(groupPosition);
			return group != null ? group.getBuddys().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groupPosition >= 0 && groupPosition < mGroups.size()) {
				return mGroups.get(groupPosition);
			}
			
			return null;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view;
			GroupViewHolder holder;
			
			int childrenCount = getChildrenCount(groupPosition);
			// A group with no buddies returns null as its view.
			if (childrenCount <= 0) {
				view = null;
			} else {
				if (convertView == null) {
					view = mLayoutInflater.inflate(R.layout.buddies_list_group_item_view, parent, false);
					
					holder = new GroupViewHolder();
					holder.groupNameView = (TextView)view.findViewById(R.id.buddy_group_text);
					holder.groupNameView.setSelected(true);
					holder.groupIndicator = (ImageView)view.findViewById(R.id.buddy_group_indicator);
					
					view.setTag(holder);
				} else {
					view = convertView;
				}
				
				PeUIGroup group = (PeUIGroup)getGroup(groupPosition);
				holder = (GroupViewHolder) view.getTag();
				
				holder.groupNameView.setText(group.getDisplayName());
				// The indicator image follows isExpanded.
				holder.groupIndicator.setImageResource(isExpanded ? R.drawable.list_groupclosed_tri : R.drawable.list_groupopen_tri);
			}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public void changeGroups(ArrayList<PeUIGroup> groups) {
			mGroups = groups;
			notifyDataSetChanged();
		}
		
		public List<PeUIGroup> getGroups() {
			return mGroups;
		}
		
		/**
		 * Walks groups counting one row per group plus its buddies when expanded. Example: G0
		 * expanded with 2 buddies, then G1 collapsed: 0=G0, 1 and 2 are G0's buddies, 3=G1, and 4
		 * returns null. For position 2, idx becomes 1 and 2<3, so the result is buddies[2-1].
		 */
		public Object getValueAtPosition(int position){	
			int size = mGroups.size();
			int idx = 0;

			for (int i = 0; i < size; ++i){
				PeUIGroup group = mGroups.get(i);
				if (idx == position){
					return group;
				}
				
				int buddySize = 0;
				if (!mPeEngine.isGroupCollapsed(group)){
					buddySize = group.getBuddys().size();
				}
				//add +1 for group row
				++idx;

				if (position < (idx + buddySize)){
					//the position is a buddy row of this group
					return (group.getBuddys().get(position - idx));
				}
				
				idx += buddySize;
				//cannot found buddy in this group, skip to find in next groups
			}
			
			//position not found.
			return null;
		}
		
		/**
		 * Same row walk as getValueAtPosition, but a buddy row yields its owning group.
		 */
		public PeUIGroup getNearestUpperGroupByPosition(int position){
			int size = mGroups.size();
			int idx = 0;

			for (int i = 0; i < size; ++i){
				PeUIGroup group = mGroups.get(i);
				if (idx == position){
					return group;
				}
				
				int buddySize = 0;
				if (!mPeEngine.isGroupCollapsed(group)){
					buddySize = group.getBuddys().size();
				}
				//add +1 for group row
				++idx;

				if (position < (idx + buddySize)){
					//the position is a buddy row of this group
					return group;
				}
				
				idx += buddySize;
				//cannot found buddy in this group, skip to find in next groups
			}
			
			//position not found.
			return null;
		}
		
		public void onRemove(int which) {
		}
		
		/**
		 * Ignored while the engine is paused. Dropping within the same group, or onto a group that
		 * already holds the buddy, changes nothing.
		 */
		public void onDrop(int from, int to) {
			//no sense to do it when we are pause
			if(mPeEngine != null && mPeEngine.isPausePeUIEngine())
			{
				return;
			}
			
			Object objFrom = getValueAtPosition(from);
			if (objFrom != null 
					&& objFrom instanceof PeUIBuddy){
				
				//moving a buddy from a group to another group
				PeUIBuddy movedBuddy = (PeUIBuddy)objFrom;
				
				PeUIGroup fromGroup = getNearestUpperGroupByPosition(from);
				PeUIGroup toGroup = getNearestUpperGroupByPosition(to);
				
				if (fromGroup == toGroup){
					//do nothing, not yet support moving item inside a group.
					return;
				}
				else{
					if (toGroup.findBuddy(movedBuddy.getUiID()) == null){
						// The UI groups are updated at once, and the engine is synced below.
						fromGroup.removeBuddy(movedBuddy);
						toGroup.addUIBuddy(movedBuddy);
					}
					else{
						//this buddy is already in group you want to move - do nothing
						return;
					}
				}
				
				//sync with Presence engine
				//remove buddy from old group
				removeBuddyInGroupList(movedBuddy.getUiID(), fromGroup.getGroupID());
				moveBuddyToGroup(movedBuddy, fromGroup.getGroupID(), toGroup.getGroupID());				
			}					
		}
	}
	
	/**
	 * Per-row views plus the row's current selection flag, which onChildClick toggles.
	 */
	private class ChildViewHolder {
		public TextView displayNameView;
		public ImageView selectionIcon;
		PhotoHolder photoHolder;
		public boolean isSelected = false;
		public ImageView imSts; //icon to display participant state
	}
		
	private class GroupViewHolder {
		public TextView groupNameView;
		public ImageView groupIndicator;
	}
	
	/**
	 * Spinner dialog with an updating title and a please-wait message.
	 */
	private Dialog createDialogProgress() {
		ProgressDialog dialog = new ProgressDialog(mContext);
		
		dialog.setTitle(R.string.alert_dialog_updating);
		dialog.setMessage(getString(R.string.alert_dialog_please_wait));	
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		return dialog;
	}

	/**
	 * Static, so it outlives any one screen instance. onPause and destroyTask manage it.
	 */
	public static RAMPRequestTask m_requestTask;
	
	/**
	 * Cancels with true and clears the reference, so later calls do nothing.
	 */
	public static void destroyTask()
	{
		if(m_requestTask != null)
		{
			//Cancel the task
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}

	@Override
	public void onScreenSlidingCompleted() {
		AxUtils.axLog(4, 11, "BuddiesEditScreen: onScreenSlidingCompleted");
		
		// If this bit of the presence state is set, the current mode is kept. Otherwise the screen
		// is forced offline. Either way the list is rebuilt.
		if ((mPeEngine.getPresenceState() & 2) != 0) {
			switchMode(mMode);
		} else {
			switchMode(OFFLINE_MODE);
		}
		
	}
	
	/**
	 * Two entries are equal when both group id and buddy UI id match.
	 */
	private boolean isTwoBuddyInGroupTheSame(BuddyInGroup btgl, BuddyInGroup btgr){
		return (btgl.groupId == btgr.groupId && btgl.buddyUiId == btgr.buddyUiId); 
	}
	
	/**
	 * Linear search that returns the first matching index, or -1.
	 */
	private int getBuddyInRemoveBuddiesList(BuddyInGroup info){
		int idx = -1;
		//find the index of info in the buddies to remove list
		
		int n = mRemoveBuddiesList.size();
		for (int i = 0; i < n; ++i){
			BuddyInGroup btg = mRemoveBuddiesList.get(i);
			if (isTwoBuddyInGroupTheSame(info,btg)){
				return i;
			}
		}
		//not found in remove list
		return idx;
	}
	
	/**
	 * Returns true only when the list changed. Adding a pair already present, or removing one that
	 * is absent, returns false.
	 */
	private boolean editRemoveBuddiesList(PeUIGroup group, PeUIBuddy buddy, boolean addToList){
		BuddyInGroup newInfo = new BuddyInGroup(group.getGroupID(), buddy.getUiID());
		int idx = getBuddyInRemoveBuddiesList(newInfo);
		if (addToList){
			if (idx == -1){
				mRemoveBuddiesList.add(newInfo);
				return true;
			}
		}else{
			if (idx >= 0){
				mRemoveBuddiesList.remove(idx);
				return true;
			}
		}

		return false;
	}
	
	private void updateSelectedCountTextView(){
		if (mSelectedCountTextView != null){
			int size = 0;
			if (mRemoveBuddiesList != null){
				size = mRemoveBuddiesList.size();
			}
			// Example: 3 selections show " - 3 " followed by the selected string. Zero shows an
			// empty string.
			mSelectedCountTextView.setText(size > 0 ? (" - " + size + " " + mContext.getString(R.string.selected)) : "");
		}
	}
	
	/**
	 * Filled circle when selected, plus circle otherwise.
	 */
	private void updateSelectionStatus(ChildViewHolder holder) {
		if (holder.isSelected) {
			holder.selectionIcon.setImageResource(R.drawable.circle_selected);
		} else {
			holder.selectionIcon.setImageResource(R.drawable.circle_plus);
		}
	}
	
	/**
	 * After the adapter moves the buddy, the whole list is rebuilt from the engine's filtered
	 * groups.
	 */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			mBuddyItemListAdapter.onDrop(from, to);
			reloadListView();
		}
	};

	/**
	 * Forwards to the adapter and then redraws the list.
	 */
	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			mBuddyItemListAdapter.onRemove(which);
			mBuddyItemListAdapter.notifyDataSetChanged();
		}
	};
	
	private DragListener mDragListener = new DragListener() {

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			// Hides the dragged row's view. onStopDrag shows it again and clears mMovedBuddy, so
			// getChildView stops hiding it.
			itemView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStopDrag(View itemView) {
			mMovedBuddy = null;
			
			if (itemView != null) {
				itemView.setVisibility(View.VISIBLE);
			}
		}
		
	};
}
